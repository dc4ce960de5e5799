// Stand-in for the host application's IdentityChoiceBuilder: the user name and password rows of a connection form.
package io.miraria.ext.base.identity;

import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.core.InPlaceSecretValue;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

public class IdentityChoiceBuilder {

    private final Property<IdentityValue> identity;
    private final boolean allowUser;
    private final boolean requireUser;
    private final boolean allowPassword;
    private final boolean requirePassword;
    // Kept for the caller's choice; no SSH key row is offered by this stand-in.
    private final boolean allowSshIdentity;
    private final String userKey;
    private final String passwordKey;

    public IdentityChoiceBuilder(
            Property<IdentityValue> identity,
            boolean allowUser,
            boolean requireUser,
            boolean allowPassword,
            boolean requirePassword,
            boolean allowSshIdentity,
            String userKey,
            String passwordKey) {
        this.identity = identity;
        this.allowUser = allowUser;
        this.requireUser = requireUser;
        this.allowPassword = allowPassword;
        this.requirePassword = requirePassword;
        this.allowSshIdentity = allowSshIdentity;
        this.userKey = userKey;
        this.passwordKey = passwordKey;
    }

    /** The rows; editing them sets the identity property to an in-place login. */
    public OptionsBuilder build() {
        var current = identity.getValue() != null ? identity.getValue().unwrap() : null;
        var user = new SimpleStringProperty(
                current != null && current.getUsername() != null
                        ? current.getUsername().getFixedUsername().orElse(null)
                        : null);
        var password = new SimpleStringProperty();
        var b = new OptionsBuilder();
        if (allowUser) {
            b.nameAndDescription(userKey).addComp(new TextFieldComp(user), user);
            if (requireUser) {
                b.nonNull();
            }
        }
        if (allowPassword) {
            b.nameAndDescription(passwordKey).addComp(SecretFieldComp.ofString(password), password);
            if (requirePassword) {
                b.nonNull();
            }
        }
        return b.bind(
                () -> new IdentityValue.InPlace(LocalIdentityStore.builder()
                        .username(user.get() == null || user.get().isBlank()
                                ? new UsernameStrategy.None()
                                : new UsernameStrategy.Fixed(user.get().strip()))
                        .password(password.get() == null || password.get().isEmpty()
                                ? (current != null && current.getPassword() != null
                                        ? current.getPassword()
                                        : new SecretNoneStrategy())
                                : new SecretInPlaceStrategy(InPlaceSecretValue.of(password.get())))
                        .sshIdentity(current != null ? current.getSshIdentity() : null)
                        .build()),
                identity);
    }

    /** User, password and key rows of an ssh login; requireUser makes the user name mandatory. */
    public static OptionsBuilder ssh(Property<IdentityValue> identity, boolean requireUser) {
        return new IdentityChoiceBuilder(identity, true, requireUser, true, false, true, "user", "password").build();
    }

    /** User and password rows of a login into a container or guest system; both optional. */
    public static OptionsBuilder container(Property<IdentityValue> identity) {
        return new IdentityChoiceBuilder(identity, true, false, true, false, false, "user", "password").build();
    }
}
