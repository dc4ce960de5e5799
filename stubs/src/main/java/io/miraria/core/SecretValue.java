// Stand-in for the host application's SecretValue: a secret that can be read as text.
package io.miraria.core;

public interface SecretValue {

    String getSecretValue();

    default InPlaceSecretValue inPlace() {
        return InPlaceSecretValue.of(getSecretValue());
    }
}
