/*
 * These tests play the web engine opening a file input through onShowFileChooser and check what
 * reaches the page's ValueCallback after onActivityResult. Without capture the app starts a
 * content picker, and with capture it starts the camera with an output Uri in its own documents
 * provider. The page gets a Uri array, or null when the result is cancelled, points back into the
 * app's own provider, or brings no photo.
 */
package it.gallerel.trypnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's file input: the picker and the camera answer through onActivityResult. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    private final Page page = new Page();
    private final List<Uri[]> received = new ArrayList<>();
    /**
     * Each delivery, null included, is appended in order, so the index of an entry in received
     * matches the order in which the chooser was opened.
     */
    private final ValueCallback<Uri[]> callback = received::add;

    /** The engine's parameters of an input that accepts any file. */
    private static FileChooserParams params(boolean capture) {
        // Only the mode, the accept types and the capture flag vary what the app starts. Title and
        // filename hint are left null.
        return new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /** Opens the chooser and returns the intent that the app started. */
    private Intent choose(boolean capture) {
        // Returning true means the app takes over the chooser and must later call the callback
        // exactly once.
        assertTrue(shadowOf(page.view).getWebChromeClient().onShowFileChooser(page.view, callback, params(capture)));
        return shadowOf(page.activity).getNextStartedActivityForResult().intent;
    }

    @Test public void pickedFilesOfOtherAppsReachThePage() {
        Uri picked = Uri.parse("content://com.example.files/document/7");
        Intent picker = choose(false);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received.get(0));

        // A pick that points into the app's own documents authority is answered with null, the
        // same as a cancel.
        Uri own = Uri.parse("content://it.gallerel.trypnote.documents/0f8fad5b-d9cb-469f-a165-70867728950e/a.pdf");
        shadowOf(page.activity).receiveResult(choose(false), Activity.RESULT_OK, new Intent().setData(own));
        shadowOf(page.activity).receiveResult(choose(false), Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
        assertNull(received.get(2));
    }

    @Test public void cameraPhotoWrittenToTheDocumentReachesThePage() throws Exception {
        Intent camera = choose(true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write into a Uri of the app's documents provider. The test writes
        // three bytes there in the camera's place.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("it.gallerel.trypnote.documents", output.getAuthority());
        try (OutputStream photo = page.activity.getContentResolver().openOutputStream(output, "w")) {
            photo.write(new byte[] {1, 2, 3});
        }
        // The camera returns no data intent, so the app must answer with the output Uri it chose
        // itself.
        shadowOf(page.activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, received.get(0));

        // When the camera reports success but nothing was written to its output, the page gets
        // null instead of an empty photo.
        shadowOf(page.activity).receiveResult(choose(true), Activity.RESULT_OK, null);
        assertNull(received.get(1));
    }
}
