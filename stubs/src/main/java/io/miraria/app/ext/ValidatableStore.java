// Stand-in for the host application's ValidatableStore: a store that the creation dialog checks against the real system (validate) before saving.
package io.miraria.app.ext;

public interface ValidatableStore extends DataStore {

    void validate() throws Exception;
}
