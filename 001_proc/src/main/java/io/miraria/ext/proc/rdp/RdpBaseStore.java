/*
 * Launches an RDP connection or a single remote application for a stored connection entry, using
 * an external RDP client. Subclasses supply the base RdpConfig, the display name and the password
 * strategy. runDesktopApplication adds remote-application keys to that config and passes it to
 * launchConfig. launchConfig then picks the client, prompts for a missing user name, retrieves the
 * password when that needs no prior interaction, and starts the client.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.rdp.ExternalRdpClient;
import io.miraria.app.rdp.RdpLaunchConfig;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.util.AsktextAlert;
import io.miraria.app.util.RdpConfig;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;

import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@ToString
public abstract class RdpBaseStore implements SelfReferentialStore, DesktopBaseStore {

    protected abstract SecretRetrievalStrategy getPassword();

    /**
     * The config is never changed in place: each added value comes from overlay, which returns a
     * new RdpConfig. If the user name prompt is dismissed, the method returns without launching
     * and without throwing.
     */
    protected void launchConfig(RdpConfig config, boolean app) {
        // Application launches (app true) use the dedicated application launcher rather than the
        // client type chosen in the preferences, so either source can be null.
        var rdpClient = app
                ? ExternalRdpClient.getApplicationLauncher()
                : AppPrefs.get().rdpClientType().getValue();
        if (rdpClient == null) {
            throw ErrorEventFactory.expected(new IllegalStateException("No external RDP client has been configured in the settings."));
        }

        // If no user name has been specified, prompt for it
        var user = config.get("username");
        if (user.isEmpty()) {
            var username = AsktextAlert.query(AppI18n.get("rdpAskpassUser", getDisplayName()), null);
            if (username.isPresent()) {
                var typed = RdpConfig.TypedValue.string(username.get());
                config = config.overlay(Map.of("username", typed));
                user = Optional.of(typed);
            }
        }

        // Connection cancelled
        if (user.isEmpty()) {
            return;
        }

        // Without a stored strategy, a plain prompt strategy is used, so a password query is still
        // possible.
        var pw = getPassword() != null ? getPassword() : new SecretPromptStrategy();
        // We only want to query if we don't need user interaction before this
        var fetchPw = pw.expectsQuery() && !pw.query().requiresUserInteraction();
        // The secret stays null when it is not fetched. The client then receives no password, and
        // nothing is copied to the clipboard afterwards.
        var secret = fetchPw
                ? SecretManager.retrieve(
                        pw,
                        AppI18n.get(
                                "rdpAskpassPassword", user.map(RdpConfig.TypedValue::getValue).orElseThrow()),
                        getSelfEntry().getUuid(),
                        0,
                        true)
                : null;

        RdpLaunchConfig launchConfig = new RdpLaunchConfig(
                getDisplayName(),
                config,
                getSelfEntry().getUuid(),
                secret);

        rdpClient.launch(launchConfig);
        // The clipboard copy runs only after launch, and only for a fetched secret the client
        // cannot accept directly.
        if (fetchPw && !rdpClient.supportsPasswordPassing()) {
            ClipboardHelper.copyPassword(secret, false);
        }
    }

    @Override
    public void runDesktopApplication(String name, DesktopApplicationStore app) {
        var content = retrieveConfig();
        // Forward slashes become backslashes to match the CMD dialect below; for example
        // "C:/Tools/app.exe" becomes "C:\Tools\app.exe".
        var config = createLaunchAppConfig(name, app.getPath().replaceAll("/", "\\\\"), app.getArguments(), content);
        launchConfig(config, true);
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        return ShellDialects.CMD;
    }

    protected abstract RdpConfig retrieveConfig();

    protected abstract String getDisplayName();

    /**
     * Overlaying an empty map returns the content unchanged in value; subclasses can override this
     * to add connection keys.
     */
    protected RdpConfig createLaunchConnectionConfig(RdpConfig content) {
        var config = Map.<String, RdpConfig.TypedValue>of();
        return content.overlay(config);
    }

    /**
     * Entries whose keys already exist in content are replaced by these values. The command-line
     * key is added only for non-null, non-blank arguments, so empty arguments leave any existing
     * value in content untouched.
     */
    protected RdpConfig createLaunchAppConfig(String name, String program, String arguments, RdpConfig content) {
        var launch = Map.of(
                "remoteapplicationmode",
                new RdpConfig.TypedValue("i", "1"),
                "remoteapplicationname",
                new RdpConfig.TypedValue("s", name),
                "remoteapplicationprogram",
                new RdpConfig.TypedValue("s", program),
                "remoteapplicationicon",
                new RdpConfig.TypedValue("s", AppInstallation.ofCurrent().getLogoPath().toString()));
        var newContent = content.overlay(launch);
        if (arguments != null && !arguments.isBlank()) {
            newContent = newContent.overlay(
                    Map.of("remoteapplicationcmdline", new RdpConfig.TypedValue("s", arguments)));
        }

        return newContent;
    }
}
