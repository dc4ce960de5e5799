package io.miraria.ext.proc.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One vault user as kept in users.json: the name (unique ignoring case, so it is the identity) and the method
 * that unlocks the user's key. The method is replaced when the passphrase changes.
 */
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public final class VaultUser {

    /**
     * Only the name takes part in equals, hashCode and toString, so the auth method never shows in
     * logs.
     */
    @EqualsAndHashCode.Include
    @ToString.Include
    private final String name;

    /**
     * Settable, so a passphrase change replaces the method on the same user object.
     */
    @Setter
    private UserAuthMethod authMethod;

    @JsonCreator
    public VaultUser(@JsonProperty("name") String name, @JsonProperty("authMethod") UserAuthMethod authMethod) {
        this.name = name;
        this.authMethod = authMethod;
    }
}
