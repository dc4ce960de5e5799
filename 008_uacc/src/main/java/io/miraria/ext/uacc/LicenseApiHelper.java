/*
 * Posts JSON requests to the licensing API and returns the response body together with the
 * server's Date header as an Instant. validateLicenseKey wraps postJson and turns any failure into
 * a returned exception rather than a thrown one. postJson reads the Date header before
 * HttpHelper.checkOrThrow runs on the response.
 */
package io.miraria.ext.uacc;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.HttpHelper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.Value;

public final class LicenseApiHelper {

    public static final String API_BASE_URL = "https://api.appsuite.example";

    /**
     * Returns null when the post succeeds and the caught exception otherwise, so callers test the
     * result for null instead of catching. A null key is embedded as the bare text null.
     */
    public static Exception validateLicenseKey(String key) {
        try {
            // Escape the key so that it cannot break out of the JSON string
            var escapedKey = key != null ? key.replace("\\", "\\\\").replace("\"", "\\\"") : null;
            postJson(API_BASE_URL + "/license/validate", "{ \"licenseKey\": \"" + escapedKey + "\" }");
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @SneakyThrows
    public static Result postJson(String url, String request) {
        var httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(request))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(5))
                .build();
        var httpResponse = HttpHelper.client().send(httpRequest, HttpResponse.BodyHandlers.ofString());
        var dateString = httpResponse.headers().firstValue("Date");
        var instant = getDate(dateString);
        HttpHelper.checkOrThrow(httpResponse);
        return new Result(httpResponse.body(), instant);
    }

    // Parses the server's HTTP Date header, if present
    private static Instant getDate(Optional<String> headerField) {
        // An empty Optional and an unparseable value both yield null. A parse failure is also
        // reported as an omitted error event rather than thrown.
        if (headerField.isPresent()) {
            try {
                var format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                var d = format.parse(headerField.get());
                return d.toInstant();
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).omit().handle();
                return null;
            }
        }
        return null;
    }

    @Value
    public static class Result {
        String body;
        Instant date;
    }
}
