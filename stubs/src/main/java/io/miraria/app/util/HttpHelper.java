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

    /**
     * A client that goes through the given HTTP proxy (with its login, if any). The JDK client
     * cannot speak SOCKS, so a SOCKS5 setting is refused.
     */
    public static HttpClient client(HttpProxy proxy, boolean followRedirects) {
        if (proxy.isSocks5()) {
            throw new IllegalArgumentException("SOCKS5 proxies cannot be used for HTTP requests here");
        }
        var b = HttpClient.newBuilder()
                .followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofSeconds(5))
                .proxy(java.net.ProxySelector.of(new java.net.InetSocketAddress(proxy.getHost(), proxy.getPort())));
        if (proxy.getUser() != null) {
            var pw = proxy.getPassword() != null ? proxy.getPassword().getSecretValue().toCharArray() : new char[0];
            b.authenticator(new java.net.Authenticator() {
                @Override
                protected java.net.PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY
                            ? new java.net.PasswordAuthentication(proxy.getUser(), pw)
                            : null;
                }
            });
        }
        return b.build();
    }

    public static void checkOrThrow(HttpResponse<?> response) throws IOException {
        if (response.statusCode() >= 400) {
            throw new IOException("HTTP " + response.statusCode() + " from " + response.uri() + (response.body() instanceof String s && !s.isBlank() ? ": " + s : ""));
        }
    }
}
