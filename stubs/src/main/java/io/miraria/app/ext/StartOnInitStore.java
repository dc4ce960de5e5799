// Stand-in for the host application's StartOnInitStore: a store that the host starts (startOnInit) once the saved entries are loaded.
package io.miraria.app.ext;

public interface StartOnInitStore extends DataStore {

    void startOnInit();
}
