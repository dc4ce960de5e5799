// Stand-in for the host application's PrefsProvider: a plug-in's block of settings.
package io.miraria.app.ext;

public abstract class PrefsProvider {

    // Every created provider registers itself; the latest one of a class is the one get() returns.
    private static final java.util.Map<Class<?>, PrefsProvider> ALL = new java.util.concurrent.ConcurrentHashMap<>();

    protected PrefsProvider() {
        ALL.put(getClass(), this);
    }

    /** The loaded provider of that class, null when none was created. */
    public static <T extends PrefsProvider> T get(Class<T> c) {
        return c.cast(ALL.get(c));
    }

    public abstract void addPrefs(PrefsHandler handler);

    public abstract void initDefaultValues();

    public void fixLocalValues() {}
}
