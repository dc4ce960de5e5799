// Stand-in for the host application's SshIdentityStrategy: which key or agent an SSH login uses (JSON "type").
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(NoIdentityStrategy.class),
    @JsonSubTypes.Type(KeyFileStrategy.class),
    @JsonSubTypes.Type(InPlaceKeyStrategy.class),
    @JsonSubTypes.Type(OpenSshAgentStrategy.class),
    @JsonSubTypes.Type(CustomAgentStrategy.class),
    @JsonSubTypes.Type(GpgAgentStrategy.class),
    @JsonSubTypes.Type(OtherExternalAgentStrategy.class),
    @JsonSubTypes.Type(PageantStrategy.class),
    @JsonSubTypes.Type(CustomPkcs11LibraryStrategy.class),
    @JsonSubTypes.Type(YubikeyPivStrategy.class)
})
public interface SshIdentityStrategy {

    static List<Class<?>> getSubclasses() {
        return List.of(
                NoIdentityStrategy.class,
                KeyFileStrategy.class,
                InPlaceKeyStrategy.class,
                OpenSshAgentStrategy.class,
                CustomAgentStrategy.class,
                GpgAgentStrategy.class,
                OtherExternalAgentStrategy.class,
                PageantStrategy.class,
                CustomPkcs11LibraryStrategy.class,
                YubikeyPivStrategy.class);
    }

    default void checkComplete() throws Exception {}

    /** How a key passphrase is obtained; none by default. */
    default io.miraria.app.secret.SecretRetrievalStrategy getAskpassStrategy() {
        return new io.miraria.app.secret.SecretNoneStrategy();
    }

    /** Prepares the machine that runs ssh (e.g. an agent); nothing by default. */
    default void prepareParent(io.miraria.app.process.ShellControl parent) {}

    /** Adds the strategy's own ssh arguments; none by default. */
    default void buildCommand(io.miraria.app.process.CommandBuilder builder) {}

    /** ssh config options (e.g. IdentityFile) of the strategy; none by default. */
    default List<io.miraria.core.KeyValue> configOptions() {
        return List.of();
    }
}
