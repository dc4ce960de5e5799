/*
 * Builds an RDP launch from a subclass-supplied config and hands it to either an inbuilt launcher
 * or the client chosen in preferences. Subclasses supply the base config, display name and
 * password strategy. runDesktopApplication turns a desktop application into remote-application
 * entries through createLaunchAppConfig and passes the result to launchConfig. launchConfig makes
 * sure a username is present, asking the user if needed, then prepares a password retriever and
 * launches. It copies the password to the clipboard when the client cannot take it directly.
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
import io.miraria.app.util.SecretManager;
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

@EqualsAndHashCode
@ToString
@SuperBuilder(toBuilder = true)
public abstract class RdpBaseStore
        implements SelfReferentialStore, DesktopBaseStore {

    protected abstract SecretRetrievalStrategy getPassword();

    /**
     * preferInbuilt selects the application launcher over the client from preferences; fixedSize
     * decides whether a password retriever is built at all, and with it whether the clipboard
     * fallback can run.
     */
    protected void launchConfig(RdpConfig config, boolean preferInbuilt, boolean fixedSize) {
        var external = preferInbuilt ? ExternalRdpClient.getApplicationLauncher() : AppPrefs.get().rdpClientType().getValue();
        // A missing client is raised as an expected error event rather than an ordinary exception.
        if (external == null) {
            throw ErrorEventFactory.expected(new IllegalStateException("No external RDP client has been configured in the settings."));
        }

        var username = config.get("username");
        // When the config carries no username, the user is asked for one, and the answer is
        // overlaid onto config so the launched connection carries it.
        if (username.isEmpty()) {
            var fetchedUser =
                    AsktextAlert.query(AppI18n.get("rdpAskpassUser", getDisplayName()), null);
            if (fetchedUser.isPresent()) {
                var modified = RdpConfig.TypedValue.string(fetchedUser.get());
                config = config.overlay(Map.of("username", modified));
                username = Optional.of(modified);
            }
        }

        // Cancelling the prompt leaves username empty, and the launch is abandoned without an
        // error.
        if (username.isEmpty()) {
            return;
        }

        // With no stored strategy, the password is obtained by prompting instead.
        var password = getPassword() != null ? getPassword() : new SecretPromptStrategy();
        // The early return above guarantees a username here, so orElseThrow cannot fail; the
        // secret is retrieved under this entry's UUID.
        var retriever =
                fixedSize
                        ? SecretManager.retrieve(
                                password,
                                AppI18n.get("rdpAskpassPassword", username.map(RdpConfig.TypedValue::getValue).orElseThrow()),
                                getSelfEntry().getUuid(),
                                0,
                                true)
                        : null;
        external.launch(new RdpLaunchConfig(getDisplayName(), config, getSelfEntry().getUuid(), retriever));

        // A client that cannot receive the password gets it through the clipboard instead.
        if (fixedSize && !external.supportsPasswordPassing()) {
            ClipboardHelper.copyPassword(retriever);
        }
    }

    @Override
    public void runDesktopApplication(String name, DesktopApplicationStore app) {
        // Converts forward slashes to Windows separators, e.g. "C:/Tools/app.exe" becomes
        // "C:\Tools\app.exe"; after regex escaping, the replacement is a single literal backslash.
        var windowsEscaped = app.getPath().replaceAll("/", "\\\\");
        var config = createLaunchAppConfig(name, windowsEscaped, app.getArguments(), retrieveConfig());
        launchConfig(config, true, true);
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        return ShellDialects.CMD;
    }

    protected abstract RdpConfig retrieveConfig();

    protected abstract String getDisplayName();

    protected RdpConfig createLaunchConnectionConfig(RdpConfig base) {
        return base.overlay(Map.of());
    }

    /**
     * Uses RDP file typing, "i" for integer and "s" for string, to switch on remote-application
     * mode with the given name, program and this installation's logo. The command-line entry is
     * added only for non-blank arguments, so null, "" and "   " all leave it out.
     */
    protected RdpConfig createLaunchAppConfig(String app, String windowsLookup, String arguments, RdpConfig base) {
        var config = base.overlay(Map.of(
            "remoteapplicationmode", new RdpConfig.TypedValue("i", "1"),
            "remoteapplicationname", new RdpConfig.TypedValue("s", app),
            "remoteapplicationprogram", new RdpConfig.TypedValue("s", windowsLookup),
            "remoteapplicationicon", new RdpConfig.TypedValue("s", AppInstallation.ofCurrent().getLogoPath().toString())));
        if (arguments != null && !arguments.isBlank()) {
            config = config.overlay(Map.of(
                    "remoteapplicationcmdline", new RdpConfig.TypedValue("s", arguments)));
        }
        return config;
    }
}
