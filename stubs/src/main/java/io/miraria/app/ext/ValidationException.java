// Stand-in for the host application's ValidationException: a store's settings are not valid.
package io.miraria.app.ext;

public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }
}
