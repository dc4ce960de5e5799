// Stand-in for the host application's SshIdentityStrategy: which key or agent an SSH login uses (JSON "type").
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(NoIdentityStrategy.class)})
public interface SshIdentityStrategy {

    static List<Class<?>> getSubclasses() {
        return List.of(NoIdentityStrategy.class);
    }

    default void checkComplete() throws Exception {}
}
