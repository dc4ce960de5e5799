// Stand-in for the host application's PrefsProvider: a plug-in's block of settings.
package io.miraria.app.ext;

public abstract class PrefsProvider {

    public abstract void addPrefs(PrefsHandler handler);

    public abstract void initDefaultValues();

    public void fixLocalValues() {}
}
