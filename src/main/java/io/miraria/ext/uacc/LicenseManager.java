package io.miraria.ext.uacc;

import io.miraria.app.issue.ErrorEventFactory;

import java.time.Instant;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * Holds the licence in force and the active key. Without a key the free community licence is in
 * force; a key is activated only when the licence server accepts it.
 */
public final class LicenseManager {

    /**
     * Starts with the community licence, so getLicense never yields null.
     */
    private static final ObjectProperty<LicenseInfo> LICENSE = new SimpleObjectProperty<>(new LicenseInfo.LicensedState());
    private static final ObjectProperty<ActiveKey> ACTIVE_KEY = new SimpleObjectProperty<>();
    /**
     * Read and written without the lock. volatile makes a new date visible to other threads at
     * once.
     */
    private static volatile Instant updateDate;

    private LicenseManager() {}

    /**
     * The licence in force, never null.
     */
    public static ObservableValue<LicenseInfo> getLicense() {
        return LICENSE;
    }

    /**
     * The active key, or null while none is active.
     */
    public static ObservableValue<ActiveKey> getActiveKey() {
        return ACTIVE_KEY;
    }

    /**
     * The last date the licence server sent, or null. It is the clock for expiry checks.
     */
    public static Instant getUpdateDate() {
        return updateDate;
    }

    public static void updateDate(Instant date) {
        updateDate = date;
    }

    /**
     * Starts with the free licence: no key is kept between runs.
     */
    public static synchronized void init() {
        ACTIVE_KEY.set(null);
        LICENSE.set(new LicenseInfo.LicensedState());
    }

    /**
     * Activates a key after the licence server has accepted it, and returns whether it did. A null
     * or blank key clears the active key and returns false. A refused key is reported, and the
     * licence in force stays as it was.
     */
    public static synchronized boolean applyKey(String key) {
        if (key == null || key.isBlank()) {
            // A blank key resets to the community licence, even when a key was active.
            init();
            return false;
        }

        // The key is sent stripped, so whitespace around a pasted key does not count.
        var error = LicenseApiHelper.validateLicenseKey(key.strip());
        if (error != null) {
            // The refusal is reported as an expected error. Neither the licence nor the key
            // changes.
            ErrorEventFactory.fromThrowable(error).description("The licence key was not activated").expected().handle();
            return false;
        }

        // The server accepted the key. PROFESSIONAL is the only paid plan.
        var plan = LicensePlan.PROFESSIONAL;
        // A key activated here has no licensee and is not manageable.
        LICENSE.set(new LicenseInfo(plan, true, true, true, null, false));
        ACTIVE_KEY.set(new ActiveKey(key.strip(), plan.getDisplayName(), null, null));
        return true;
    }
}
