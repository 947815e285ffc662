/*
 * This test sends a print request with a name and HTML. The app loads the HTML into an off-screen
 * printView WebView and replies only once that view finishes loading and the job goes to the print
 * service. A second print is refused while the first is pending. Afterwards the print job must
 * carry the given label and A4 paper, the printView field must be cleared, and the view must be
 * destroyed.
 */
package it.gallerel.trypnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    @Test public void printHandsTheLoadedPageToThePrintService() throws Exception {
        Page page = new Page();
        // The job count is taken before the request, and the new job is read at that index rather
        // than assumed to be first.
        int jobs = ShadowPrintManager.jobs.size();
        int id = page.send("print", new JSONObject().put("name", "Lisbon trip").put("html", "<h1>Lisbon</h1>"));
        page.idle();
        // After idling, the off-screen view exists and is loading the HTML. The test keeps a
        // reference because the field is cleared later.
        WebView printView = ReflectionHelpers.getField(page.activity, "printView");

        JSONArray second = page.request("print", new JSONObject().put("name", "Again").put("html", "<p>"));
        // While the first print is pending, the next one gets an error at once.
        assertEquals("Finish the current print job.", second.getString(2));

        // The engine's part: the off-screen page has finished loading.
        shadowOf(printView).getWebViewClient().onPageFinished(printView, "https://trypnote.local/");
        // The first request's reply only arrives once the page has finished loading.
        JSONArray reply = page.reply();
        assertEquals(id, reply.getInt(0));
        assertTrue(reply.getBoolean(1));
        assertEquals(jobs + 1, ShadowPrintManager.jobs.size());
        PrintJobInfo job = ShadowPrintManager.jobs.get(jobs);
        assertEquals("Lisbon trip", job.getLabel());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.getAttributes().getMediaSize());
        // Once the job is handed over, the field is cleared and the off-screen view is destroyed.
        assertNull(ReflectionHelpers.getField(page.activity, "printView"));
        assertTrue(shadowOf(printView).wasDestroyCalled());
    }
}
