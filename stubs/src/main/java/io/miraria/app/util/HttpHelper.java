// Stand-in for the host application's HttpHelper: the shared HTTP client and a status check.
package io.miraria.app.util;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class HttpHelper {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private HttpHelper() {}

    public static HttpClient client() {
        return CLIENT;
    }

    public static void checkOrThrow(HttpResponse<?> response) throws IOException {
        if (response.statusCode() >= 400) {
            throw new IOException("HTTP " + response.statusCode() + " from " + response.uri() + (response.body() instanceof String s && !s.isBlank() ? ": " + s : ""));
        }
    }
}
