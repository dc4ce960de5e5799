/*
 * Lists the kinds of compose project restriction; each constant's JSON name and translation key
 * share one lowercase string.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum DockerComposeRestriction {
    @JsonProperty("portainer")
    PORTAINER("portainer"),
    @JsonProperty("wsl")
    WSL("wsl");

    @Getter
    private final String translationKey;
}
