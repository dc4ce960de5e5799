/*
 * Turns s3 launcher URLs into a serializable action that, when executed, rewrites the URI into a
 * quick-connect query and hands it to the quick-connect launcher. The provider claims the s3
 * scheme, and the action carries only the URI.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.hub.comp.StoreQuickConnect;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

import java.net.URI;

@Value
public class GenericS3UrlActionProvider implements LauncherUrlProvider {

    @Override
    public String getScheme() {
        return "s3";
    }

    @Override
    public AbstractAction createAction(URI uri) {
        // The action is created through the Jacksonized super builder, so the same type can also
        // be rebuilt from JSON with just its uri set.
        return Action.builder().uri(uri).build();
    }

    @Override
    public String getId() {
        return "openS3Url";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends SerializableAction {

        URI uri;

        @Override
        public void executeImpl() {
            if (uri == null) {
                return;
            }

            StoreQuickConnect.launchQuickConnect(uri.toString().replace("s3://", "s3 "));
        }
    }
}
