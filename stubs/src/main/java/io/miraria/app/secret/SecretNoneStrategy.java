// Stand-in for the host application's SecretNoneStrategy: no password.
package io.miraria.app.secret;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.EqualsAndHashCode;

@JsonTypeName("none")
@EqualsAndHashCode
public final class SecretNoneStrategy implements SecretRetrievalStrategy {}
