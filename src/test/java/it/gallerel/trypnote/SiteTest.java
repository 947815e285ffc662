/*
 * Robolectric tests of Page: launching loads the bundled home URL and sets up a bridge, and fetch
 * serves only known site files. Served files are the home page, with a script-src 'self' policy
 * and the bridge script tag placed before language.js, and the bridge script as JavaScript.
 */
package it.gallerel.trypnote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    private static final String HOME = "https://trypnote.local/index.html";

    @Test public void launchLoadsTheBundledPageWithTheBridgeInjected() throws Exception {
        Page page = new Page();
        assertEquals(HOME, shadowOf(page.view).getLastLoadedUrl());
        assertTrue(page.bridge != null);

        WebResourceResponse index = page.fetch(HOME, true, "GET");
        assertEquals(200, index.getStatusCode());
        assertTrue(index.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertTrue(new String(index.getData().readAllBytes(), UTF_8).contains(
            "<script src=\"android-bridge.js\" defer></script>\n<script src=\"language.js\"></script>"));
        WebResourceResponse bridge = page.fetch("https://trypnote.local/android-bridge.js", false, "GET");
        assertEquals(200, bridge.getStatusCode());
        assertEquals("application/javascript", bridge.getMimeType());
    }

    @Test public void anythingOutsideTheSiteIsNotFound() {
        Page page = new Page();
        // Each URL changes one part of a served one: two unknown paths, another host, a
        // non-default port and plain http.
        for (String url : new String[] {"https://trypnote.local/secret.js", "https://trypnote.local/app.js",
                "https://example.com/index.html", "https://trypnote.local:8443/index.html", "http://trypnote.local/index.html"})
            assertEquals(url, 404, page.fetch(url, false, "GET").getStatusCode());
        // The home URL itself gives 404 when the method is POST rather than GET.
        assertEquals(404, page.fetch(HOME, false, "POST").getStatusCode());
        // language.js is referenced by the home page, yet with the second argument true, as used
        // for the home page, it gives 404.
        assertEquals(404, page.fetch("https://trypnote.local/language.js", true, "GET").getStatusCode());
    }
}
