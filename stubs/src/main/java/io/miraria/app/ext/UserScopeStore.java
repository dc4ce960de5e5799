// Stand-in for the host application's UserScopeStore: a store whose login may be kept per user of a shared vault.
package io.miraria.app.ext;

public interface UserScopeStore extends DataStore {

    boolean isPerUser();
}
