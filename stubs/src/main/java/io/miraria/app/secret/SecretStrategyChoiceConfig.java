// Stand-in for the host application's SecretStrategyChoiceConfig: options of the password strategy chooser.
package io.miraria.app.secret;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SecretStrategyChoiceConfig {

    boolean allowNone;
    // Label key of the in-place password row (e.g. "passphrase"); null for the default
    String passwordKey;
}
