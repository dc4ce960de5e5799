// Stand-in for the host application's IdentityValue: the login a connection uses; here always kept in place (JSON "type": "inPlace").
package io.miraria.ext.base.identity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.util.Validators;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(IdentityValue.InPlace.class)})
public abstract class IdentityValue {

    /** The category's default login; no category defaults exist here, so: no user, no password. */
    public static IdentityValue ofCategory(DataStoreCategory category) {
        return new InPlace(LocalIdentityStore.builder()
                .username(new UsernameStrategy.None())
                .password(new SecretNoneStrategy())
                .build());
    }

    /** A login with this user name and no password. */
    public static IdentityValue of(String user) {
        return new InPlace(LocalIdentityStore.builder()
                .username(user != null ? new UsernameStrategy.Fixed(user) : new UsernameStrategy.None())
                .password(new SecretNoneStrategy())
                .build());
    }

    /** A login with this user name (null for none) and password strategy. */
    public static IdentityValue of(String user, io.miraria.app.secret.SecretRetrievalStrategy password) {
        return new InPlace(LocalIdentityStore.builder()
                .username(user != null ? new UsernameStrategy.Fixed(user) : new UsernameStrategy.None())
                .password(password != null ? password : new SecretNoneStrategy())
                .build());
    }

    /** A login with this user name (null for none), password strategy and ssh key. */
    public static IdentityValue of(
            String user,
            io.miraria.app.secret.SecretRetrievalStrategy password,
            io.miraria.ext.base.identity.ssh.SshIdentityStrategy sshIdentity) {
        return new InPlace(LocalIdentityStore.builder()
                .username(user != null ? new UsernameStrategy.Fixed(user) : new UsernameStrategy.None())
                .password(password != null ? password : new SecretNoneStrategy())
                .sshIdentity(sshIdentity)
                .build());
    }

    public static IdentityValue of(LocalIdentityStore store) {
        return new InPlace(store);
    }

    /** The login set for entries found below the given one; none is set here (no category logins), so null. */
    public static IdentityValue ofBreakout(io.miraria.app.storage.DataStoreEntry parent) {
        return null;
    }

    /** No user, no password, no key. */
    public static IdentityValue none() {
        return new InPlace(LocalIdentityStore.builder()
                .username(new UsernameStrategy.None())
                .password(new SecretNoneStrategy())
                .build());
    }

    /** The entries this login refers to; a login kept in place refers to none. */
    public java.util.List<io.miraria.app.storage.DataStoreEntryRef<?>> getDependencies() {
        return java.util.List.of();
    }

    /** The user name and password this value stands for. */
    public abstract LocalIdentityStore unwrap();

    @JsonIgnore
    public abstract boolean isPerUser();

    public void checkComplete() {
        Validators.nonNull(unwrap());
        Validators.nonNull(unwrap().getUsername());
    }

    @SneakyThrows
    public void checkCompletePassword() {
        Validators.nonNull(unwrap().getPassword());
        unwrap().getPassword().checkComplete();
    }

    public void checkCompleteUser() {
        Validators.nonNull(unwrap().getUsername());
    }

    @SneakyThrows
    public void checkCompleteSshIdentity() {
        if (unwrap().getSshIdentity() != null) {
            unwrap().getSshIdentity().checkComplete();
        }
    }

    @JsonTypeName("inPlace")
    @Getter
    @EqualsAndHashCode(callSuper = false)
    public static final class InPlace extends IdentityValue {

        private final LocalIdentityStore identity;

        @JsonCreator
        public InPlace(@JsonProperty("identity") LocalIdentityStore identity) {
            this.identity = identity;
        }

        @Override
        public LocalIdentityStore unwrap() {
            return identity;
        }

        /** Kept with the connection, so the same for every user. */
        @Override
        public boolean isPerUser() {
            return false;
        }
    }
}
