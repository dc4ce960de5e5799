// Stand-in for the host application's SecretQueryState: whether a secret query was answered or cancelled.
package io.miraria.app.secret;

public enum SecretQueryState {
    NORMAL,
    CANCELLED
}
