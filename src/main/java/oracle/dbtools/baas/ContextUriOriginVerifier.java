package oracle.dbtools.baas;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Lets a sign-in flow go on only when its context_uri is one of the origins the server allows
 * (the dynamic.allowed.origins.baas property), so that results are posted back to known origins only.
 */
@Provides
public class ContextUriOriginVerifier implements BAASVerifier {

    static final String ALLOWED_ORIGINS_SOURCE = "dynamic.allowed.origins.baas";

    public ContextUriOriginVerifier() {
    }

    @Override
    public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
        String contextUri = req.getParameter("context_uri");
        // A request without a context_uri passes; only a given one is checked.
        if (contextUri == null || contextUri.isBlank()) {
            return;
        }
        String origin;
        try {
            // Path, query and fragment are dropped, so only the origin is compared.
            origin = normalizeOrigin(contextUri);
        } catch (IllegalArgumentException e) {
            throw new BAASVerifier.Exception(400, "Invalid context_uri");
        }
        if (!dynamicAllowedOrigins(req).contains(origin)) {
            throw new BAASVerifier.Exception(403, "context_uri origin not authorized");
        }
    }

    /** The origins the server enforces now for the dynamic.allowed.origins.baas source, normalised. */
    public static Set<String> dynamicAllowedOrigins(HttpServletRequest req) {
        Set<String> origins = new LinkedHashSet<>();
        Object value = req.getAttribute(ALLOWED_ORIGINS_SOURCE);
        if (value != null) {
            // The attribute is a whitespace-separated list. Entries are normalised the same way so
            // they compare equal to the request's origin.
            for (String origin : value.toString().split("\\s+")) {
                if (!origin.isBlank()) {
                    origins.add(normalizeOrigin(origin));
                }
            }
        }
        return origins;
    }

    /** scheme://host[:port] of an http or https URI, lower case, without a default port; IAE when it has none. */
    public static String normalizeOrigin(String uri) {
        if (uri == null) {
            return null;
        }
        URI parsed;
        try {
            parsed = new URI(uri.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid origin: " + uri, e);
        }
        String scheme = parsed.getScheme() == null ? null : parsed.getScheme().toLowerCase(Locale.ROOT);
        String host = parsed.getHost();
        // Relative URIs, opaque ones such as mailto:, and schemes other than http and https are
        // refused.
        if (host == null || !("http".equals(scheme) || "https".equals(scheme))) {
            throw new IllegalArgumentException("Invalid origin: " + uri);
        }
        int port = parsed.getPort();
        boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + host.toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
    }
}
