// Stand-in for androidx.webkit (not served here): routes https requests on one domain to the
// path handler whose prefix the path starts with, handing it the rest of the path.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private final String domain;
    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(String domain, Map<String, PathHandler> handlers) {
        this.domain = domain;
        this.handlers = handlers;
    }

    /** Null for a URL no handler serves. */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        // Only https is served, with no http option; left without setDomain, the domain is null
        // and this throws, where AndroidX uses a default domain.
        if (!"https".equals(url.getScheme()) || !domain.equals(url.getHost()) || path == null) return null;
        for (Map.Entry<String, PathHandler> h : handlers.entrySet()) {
            if (!path.startsWith(h.getKey())) continue;
            WebResourceResponse r = h.getValue().handle(path.substring(h.getKey().length()));
            if (r != null) return r;
        }
        return null;
    }

    public static final class Builder {
        private String domain;
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        public Builder setDomain(String domain) { this.domain = domain; return this; }

        /**
         * Any prefix is taken; AndroidX rejects a path that doesn't start and end with a slash.
         */
        public Builder addPathHandler(String path, PathHandler handler) { handlers.put(path, handler); return this; }

        public WebViewAssetLoader build() { return new WebViewAssetLoader(domain, handlers); }
    }
}
