// Stand-in for the host application's LocalIdentityStore: a user name, password and ssh key kept with the connection itself.
package io.miraria.ext.base.identity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class LocalIdentityStore {

    UsernameStrategy username;
    SecretRetrievalStrategy password;
    SshIdentityStrategy sshIdentity;

    public static class LocalIdentityStoreBuilder {

        @JsonProperty("username")
        public LocalIdentityStoreBuilder username(UsernameStrategy username) {
            this.username = username;
            return this;
        }

        /** A plain user name; null for none. */
        @JsonIgnore
        public LocalIdentityStoreBuilder username(String username) {
            return username(username != null ? new UsernameStrategy.Fixed(username) : new UsernameStrategy.None());
        }

        @JsonProperty("sshIdentity")
        public LocalIdentityStoreBuilder sshIdentity(SshIdentityStrategy sshIdentity) {
            this.sshIdentity = sshIdentity;
            return this;
        }

        @JsonIgnore
        public LocalIdentityStoreBuilder sshIdentity(EncryptedValue<? extends SshIdentityStrategy> sshIdentity) {
            return sshIdentity(sshIdentity != null ? (SshIdentityStrategy) sshIdentity.getValue() : null);
        }
    }
}
