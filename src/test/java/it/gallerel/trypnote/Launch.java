/*
 * This is not an assertion test. It builds the activity as a launcher would, reports that the page
 * has finished loading, and prints the loaded URL, the bridge object and the full response that
 * the WebViewClient serves for a main-frame GET of that URL: status, reason, mime type, headers
 * and body.
 */
package it.gallerel.trypnote;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does and prints what it shows (not a test):
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Page page = new Page();
        String url = shadowOf(page.view).getLastLoadedUrl();
        page.finishLoad();
        System.out.println("Loaded: " + url);
        System.out.println("Bridge: TrypNoteAndroid = " + page.bridge);
        // The request is made as the engine would make it for the top-level page, so it takes the
        // main-frame path of shouldInterceptRequest.
        WebResourceResponse response = page.fetch(url, true, "GET");
        System.out.println(response.getStatusCode() + " " + response.getReasonPhrase() + " " + response.getMimeType());
        response.getResponseHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
        System.out.println();
        System.out.println(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
    }
}
