// Stand-in for the host application's AbstractAction: one runnable action, run in this thread or in the background.
package io.miraria.app.action;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.ThreadHelper;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public abstract class AbstractAction {

    public abstract void executeImpl() throws Exception;

    /** Fails before the action runs when the licence does not cover it; nothing to check by default. */
    protected void checkLicense() {}

    /** Whether the action changes the connection or what it reaches (asked before it runs in a locked mode). */
    public boolean isMutation() {
        return false;
    }

    /** Whether the host asks the user before running this action, whatever the user's settings. */
    public boolean forceConfirmation() {
        return false;
    }

    /** The licence feature the action needs; null when it needs none. */
    public io.miraria.app.util.LicensedFeature getLicensedFeature() {
        return null;
    }

    /** Refused, as in the host, when the licence does not cover the action or its feature. */
    public void executeSync() throws Exception {
        checkLicense();
        var feature = getLicensedFeature();
        if (feature != null) {
            feature.throwIfUnsupported();
        }
        executeImpl();
    }

    /** Runs in a new thread; a failure is reported. */
    public void executeAsync() {
        ThreadHelper.runAsync(() -> {
            try {
                executeSync();
            } catch (Throwable t) {
                ErrorEventFactory.fromThrowable(t).handle();
            }
        });
    }

    /** The provider class that declares this action's class, as a new initialised instance. */
    public ActionProvider getProvider() {
        for (Class<?> c = getClass(); c != null; c = c.getEnclosingClass()) {
            if (!ActionProvider.class.isAssignableFrom(c)) {
                continue;
            }
            try {
                var ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                var p = (ActionProvider) ctor.newInstance();
                p.init();
                return p;
            } catch (Exception e) {
                throw new IllegalStateException("No provider for " + getClass().getName(), e);
            }
        }
        return null;
    }
}
