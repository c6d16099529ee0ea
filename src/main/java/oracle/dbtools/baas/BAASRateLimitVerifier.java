package oracle.dbtools.baas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Limits how often one client may call a sign-up or email route: at most {@link #MAX_REQUESTS} requests in each
 * window of {@link #WINDOW_MILLIS} for the same route and client address.
 */
@Provides
public class BAASRateLimitVerifier implements BAASVerifier {

    static final int MAX_REQUESTS = 10;
    static final long WINDOW_MILLIS = 60_000L;

    /**
     * Static because a new verifier is built for each request, so the windows must outlive it.
     */
    private static final Map<String, long[]> WINDOWS = new ConcurrentHashMap<>();

    public BAASRateLimitVerifier() {
    }

    @Override
    public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
        String key = req.getRequestURI() + "|" + req.getRemoteAddr();
        long now = System.currentTimeMillis();
        // compute runs atomically per key, so concurrent requests don't lose counts. The 11th
        // request within 60 s of a window's first gets 429. From 60 s after that first request,
        // the count restarts at 1.
        long[] window = WINDOWS.compute(key, (k, w) -> {
            if (w == null || now - w[0] >= WINDOW_MILLIS) {
                return new long[] { now, 1 };
            }
            w[1]++;
            return w;
        });
        if (window[1] > MAX_REQUESTS) {
            throw new BAASVerifier.Exception(429, "Too many requests");
        }
    }
}
