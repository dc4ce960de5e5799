// Stand-in for the host application's NoIdentityStrategy: no key; ssh uses its own defaults.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.EqualsAndHashCode;

@JsonTypeName("none")
@EqualsAndHashCode
public final class NoIdentityStrategy implements SshIdentityStrategy {}
