// Stand-in for the host application's RdpLaunchConfig: what an RDP client is started with.
package io.miraria.app.rdp;

import io.miraria.app.util.RdpConfig;
import io.miraria.core.SecretValue;

import java.util.UUID;

/** The password is null when none is handed to the client. */
public record RdpLaunchConfig(String title, RdpConfig config, UUID storeId, SecretValue password) {}
