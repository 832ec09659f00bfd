/*
 * Accepts a supplied address only if it matches a configured one, and opens HTTP connections only
 * to addresses that pass. Both must be https with a host and no user info or fragment. Hosts must
 * match ignoring case, and ports must match, with a missing port counting as 443. Path and query
 * are not compared. A parse error and a mismatch end in the same IOException.
 */
package ir.jalderex.cornellnotes;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

final class ProcessingEndpoint {
    private ProcessingEndpoint() {
    }

    static URI checkedAddress(String configured, String supplied) throws IOException {
        try {
            URI trusted = new URI(configured);
            URI candidate = new URI(supplied);
            boolean sameOrigin = isHttps(trusted)
                    && isHttps(candidate)
                    && trusted.getHost().equalsIgnoreCase(candidate.getHost())
                    && port(trusted) == port(candidate);
            if (sameOrigin) {
                return candidate;
            }
        } catch (URISyntaxException ignored) {
        }
        throw new IOException("Unexpected processing endpoint");
    }

    private static boolean isHttps(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getRawUserInfo() == null
                && uri.getRawFragment() == null;
    }

    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    static HttpURLConnection open(String configured, String supplied) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) checkedAddress(configured, supplied)
                .toURL()
                .openConnection();
        // With redirects off, a redirect response is returned to the caller instead of being
        // followed to an address that was never checked.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
