// Stand-in for the host application's EncryptionToken: which key a saved secret belongs to (vault or user).
package io.miraria.app.util;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EncryptionToken {

    boolean vault;
    boolean user;
}
