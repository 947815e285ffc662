/*
 * These tests drive the JavaScript bridge of MainActivity through the Page helper. Bytes are
 * staged with beginFile and appendFile under a token, and save and preview requests then name that
 * token. Each reply is read as [id, value, error]. A save replies only after the document picker
 * returns, so the test sends the request, idles, and then feeds the activity result. Other tests
 * cover the language that error texts use, the build's version, and how destroying the activity
 * removes staged directories that no request consumed.
 */
package it.gallerel.trypnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Staged files, save, preview, language, version and clean-up, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Page page = new Page();
    private final byte[] bytes = "%PDF trip notes".getBytes();

    /**
     * Each staged file lives in cacheDir/documents/<token>, so tests check whether this directory
     * exists to see whether the app kept or dropped the file.
     */
    private File directory(String token) {
        return new File(new File(page.activity.getCacheDir(), "documents"), token);
    }

    /**
     * The request is sent without waiting for a reply, because the reply only comes after the
     * picker result. Idling runs the queued work so that the picker intent has already been
     * started.
     */
    private Intent save(String token, String mime) throws Exception {
        page.send("save", new JSONObject().put("token", token).put("mime", mime));
        page.idle();
        return shadowOf(page.activity).getNextStartedActivityForResult().intent;
    }

    @Test public void saveWritesTheStagedFileWhereThePickerPoints() throws Exception {
        Intent picker = save(page.stage("trip.pdf", bytes), "application/pdf");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("trip.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/pdf", picker.getType());

        // While the first picker is still open, a second save is answered at once with an error
        // text at index 2.
        JSONArray busy = page.request("save", new JSONObject().put("token", page.stage("b.pdf", bytes)).put("mime", ""));
        assertEquals("Close the open file picker.", busy.getString(2));

        File target = new File(page.activity.getFilesDir(), "chosen.pdf");
        // Returning a file Uri as the picker's result makes the app write the staged bytes there,
        // and only then does the pending save reply true.
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertTrue(page.reply().getBoolean(1));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    @Test public void cancelledSaveRepliesFalseAndDropsTheFile() throws Exception {
        String token = page.stage("trip.bin", bytes);
        // A mime type of only spaces counts as none, so the picker falls back to the generic
        // octet-stream type.
        Intent picker = save(token, "  ");
        assertEquals("application/octet-stream", picker.getType());
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(page.reply().getBoolean(1));
        // A cancelled picker still consumes the token, and its staged directory is deleted.
        assertFalse(directory(token).exists());
    }

    @Test public void appendFileRefusesBadChunks() {
        String token = page.bridge.beginFile("trip.pdf");
        // The chunks are refused in this order: a lone "A" is not a whole Base64 group, the token
        // is unknown, and 400,004 characters is more than one chunk may carry. A valid
        // four-character group on a known token succeeds.
        assertFalse(page.bridge.appendFile(token, "A"));
        assertFalse(page.bridge.appendFile("unknown", "QUJD"));
        assertFalse(page.bridge.appendFile(token, "A".repeat(400_004)));
        assertTrue(page.bridge.appendFile(token, "QUJD"));
    }

    @Test public void previewOpensTheFileInAViewerThatCanReadIt() throws Exception {
        assertTrue(page.request("preview", new JSONObject()
            .put("token", page.stage("trip.pdf", bytes)).put("mime", "application/pdf")).getBoolean(1));
        Intent viewer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer gets a content Uri from the app's own documents authority with a read grant,
        // so an outside app can open the file without file-system access.
        assertEquals("it.gallerel.trypnote.documents", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver returns the staged bytes, which shows that the Uri
        // resolves to the staged file.
        try (InputStream input = page.activity.getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(bytes, input.readAllBytes());
        }
    }

    @Test public void languageChoosesTheRepliesLanguage() throws Exception {
        assertTrue(page.request("language", new JSONObject().put("language", "it")).getBoolean(1));
        // An unknown request type gets an error text in whichever language the last language
        // request chose.
        assertEquals("Operazione non disponibile.", page.request("unknown", new JSONObject()).getString(2));
        assertTrue(page.request("language", new JSONObject().put("language", "en")).getBoolean(1));
        assertEquals("Operation unavailable.", page.request("unknown", new JSONObject()).getString(2));
    }

    @Test public void versionIsTheBuildsOwn() {
        assertEquals(BuildConfig.VERSION_CODE, page.bridge.buildNumber());
        assertEquals(BuildConfig.VERSION_NAME, page.bridge.versionName());
    }

    @Test public void destroyDeletesFilesNoRequestTook() {
        String token = page.stage("left.pdf", bytes);
        // The lifecycle is driven in its normal order up to destroy, which is where the
        // staged-file clean-up is expected to happen.
        page.controller.pause().stop().destroy();
        assertFalse(directory(token).exists());
    }
}
