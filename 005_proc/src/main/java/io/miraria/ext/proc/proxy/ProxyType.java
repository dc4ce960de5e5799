/*
 * Lists the two supported proxy kinds, each supplying the scheme shown in entry summaries, the
 * port the dialog pre-fills, and a translated label for the type chooser.
 */
package io.miraria.ext.proc.proxy;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.miraria.app.core.AppI18n;
import io.miraria.app.util.Translatable;

import javafx.beans.value.ObservableValue;

public enum ProxyType implements Translatable {
    /**
     * Stored in JSON as the lowercase name, so renaming a constant does not change saved stores.
     */
    @JsonProperty("http")
    HTTP {
        @Override
        public String getScheme() {
            return "https";
        }

        @Override
        public int getDefaultPort() {
            // Used by the dialog only when no port has been entered.
            return 8080;
        }

        @Override
        public ObservableValue<String> toTranslatedString() {
            return AppI18n.observable("http");
        }
    },
    @JsonProperty("socks5")
    SOCKS5 {
        @Override
        public String getScheme() {
            return "socks5";
        }

        @Override
        public int getDefaultPort() {
            return 1080;
        }

        @Override
        public ObservableValue<String> toTranslatedString() {
            return AppI18n.observable("socks5");
        }
    };

    public abstract String getScheme();

    public abstract int getDefaultPort();
}
