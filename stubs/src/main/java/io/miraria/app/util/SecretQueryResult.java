// Stand-in for the host application's SecretQueryResult: the answer to a secret query; a null secret means cancelled.
package io.miraria.app.util;

import io.miraria.core.SecretValue;

import lombok.Value;

@Value
public class SecretQueryResult {

    SecretValue secret;
}
