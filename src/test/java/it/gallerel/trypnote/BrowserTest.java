/*
 * These tests check how the app's WebChromeClient and WebViewClient stand in for browser
 * behaviour: a native dialog answers JavaScript confirm(), clicked links are handed to other apps
 * instead of being loaded, and the back key is offered to the page before it closes the activity.
 */
package it.gallerel.trypnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What the page does in the browser: confirm(), links and the back key. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private final Page page = new Page();

    @Test public void confirmShowsADialogThatSettlesTheResult() {
        boolean[] confirmed = {false};
        // The JsResult's receiver flips the flag when it is called. Pressing the positive button
        // must confirm the result, which notifies this receiver.
        JsResult accepted = new JsResult(result -> confirmed[0] = true);
        assertTrue(shadowOf(page.view).getWebChromeClient().onJsConfirm(page.view, "", "Delete the trip?", accepted));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the trip?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click handling runs on the main looper, so the looper must be idled before
        // the result can be checked.
        ShadowLooper.idleMainLooper();
        assertTrue(confirmed[0]);

        JsResult refused = new JsResult(result -> { });
        shadowOf(page.view).getWebChromeClient().onJsConfirm(page.view, "", "Delete the trip?", refused);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button must cancel the result, not confirm it.
        assertTrue(shadowOf(refused).wasCancelled());
    }

    @Test public void mailLinksGoToAnEmailAppAndTheViewNeverNavigates() {
        WebViewClient client = shadowOf(page.view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page.view, Page.resource("mailto:trips@example.com", true, "GET")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(page.activity).getNextStartedActivity().getAction());
        // An https link also returns true, so the view never navigates away from the app's page on
        // a click.
        assertTrue(client.shouldOverrideUrlLoading(page.view, Page.resource("https://example.com/", true, "GET")));

        // With checkActivities on, Robolectric fails startActivity when no app resolves the
        // intent. This pushes the mailto link onto its fallback toast.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(page.view, Page.resource("mailto:trips@example.com", true, "GET"));
        assertEquals("Set up an email app.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backKeyFinishesOnlyWhenThePageDidNotHandleIt() {
        page.activity.onBackPressed();
        // Back first asks the page through evaluateJavascript. A callback value of "true" means
        // the page handled it, so the activity keeps running, and "false" lets it finish.
        shadowOf(page.view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(page.activity.isFinishing());
        page.activity.onBackPressed();
        shadowOf(page.view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
    }
}
