// Stand-in for the host application's SecretStrategyChoiceConfig: options of the password strategy chooser.
package io.miraria.app.secret;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SecretStrategyChoiceConfig {

    boolean allowNone;
}
