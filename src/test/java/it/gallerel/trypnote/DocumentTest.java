/*
 * These tests cover the "document" request. Each test builds a PDF with PDFBox or a bitmap with
 * Android graphics, stages it through the bridge, and asks for a path: /pdf-pages returns one
 * Base64 JPEG per page, /ocr returns recognized text or an error field, and /photo-preview returns
 * a scaled Base64 image. Refused inputs either carry an error field inside the value or fail the
 * whole request. In both cases the staged file must be gone afterwards.
 */
package it.gallerel.trypnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.google.mlkit.common.internal.MlKitInitProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "document" request: PDF pages, OCR of PDFs and images, photo previews. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    /** ML Kit's context outlives a test: it is set up once. */
    private static boolean mlKitStarted;
    /**
     * A new Page is built before each test, so every test starts with a fresh activity and bridge.
     */
    private Page page;

    /**
     * The static flag keeps MlKitInitProvider from being set up a second time in later tests.
     */
    @Before public void launch() {
        // The host creates ML Kit's provider from the manifest at app start.
        if (!mlKitStarted)
            Robolectric.setupContentProvider(MlKitInitProvider.class, "it.gallerel.trypnote.mlkitinitprovider");
        mlKitStarted = true;
        page = new Page();
    }

    /**
     * This builds a PDF of Letter-sized pages. With null text the pages stay blank, which the
     * page-limit and no-text cases rely on.
     */
    private static byte[] pdf(int pages, String text) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            for (int index = 0; index < pages; index++) {
                PDPage pdfPage = new PDPage(PDRectangle.LETTER);
                document.addPage(pdfPage);
                // Blank pages skip the content stream, so they carry no text at all.
                if (text == null) continue;
                try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 36);
                    // PDF coordinates start at the bottom-left corner, so 72 points in and 600 up
                    // places the text in the upper part of the 612 by 792 point page.
                    content.newLineAtOffset(72, 600);
                    content.showText(text);
                    content.endText();
                }
            }
            document.save(output);
            return output.toByteArray();
        }
    }

    /**
     * This draws black 72-pixel text on a white bitmap with its baseline at y 130, which keeps it
     * inside a 200-pixel-high image. Empty text gives a blank image.
     */
    private static byte[] image(int width, int height, String text, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(72);
        new Canvas(bitmap).drawText(text, 40, 130, paint);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 90 applies to JPEG. PNG is lossless and ignores it.
        bitmap.compress(format, 90, output);
        return output.toByteArray();
    }

    /**
     * The helper stages the bytes, sends the request, and returns the value object at index 1.
     * Error fields are read from that object.
     */
    private JSONObject document(String name, byte[] bytes, String path, String mime) throws Exception {
        JSONArray reply = page.request("document", new JSONObject()
            .put("token", page.stage(name, bytes)).put("path", path).put("mime", mime));
        return reply.getJSONObject(1);
    }

    @Test public void pdfPagesRendersEachPageToAJpeg() throws Exception {
        JSONArray pages = document("trip.pdf", pdf(2, "Lisbon"), "/pdf-pages", "application/pdf").getJSONArray("pages");
        assertEquals(2, pages.length());
        for (int index = 0; index < 2; index++) {
            byte[] jpeg = Base64.decode(pages.getString(index), Base64.DEFAULT);
            Bitmap rendered = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // Letter is 612 by 792 points. At 1400 pixels high the scale is 1400/792, about 1.768,
            // and 612 times that is about 1081.8, which rounds to the expected width of 1082.
            assertEquals(1082, rendered.getWidth());
            assertEquals(1400, rendered.getHeight());
        }
    }

    @Test public void ocrOfAPdfReadsTheTextOnItsPage() throws Exception {
        // With the upper-case name TRIP.PDF and an empty mime type, the file is still read as a
        // PDF and OCR'd.
        assertTrue(document("TRIP.PDF", pdf(1, "Lisbon harbour tour"), "/ocr", "")
            .getString("text").contains("Lisbon harbour tour"));
    }

    @Test public void ocrOfAnImageReadsItsWords() throws Exception {
        String text = document("scan.png", image(900, 200, "TRIP NOTES", Bitmap.CompressFormat.PNG), "/ocr", "image/png")
            .getString("text");
        // The recognized text is passed as the assertion message, so a failure shows what was
        // read.
        assertTrue(text, text.contains("TRIP NOTES"));
    }

    @Test public void ocrWithoutTextAnswersNoTextRecognized() throws Exception {
        String none = "No text recognized in the document.";
        assertEquals(none, document("blank.png", image(400, 200, "", Bitmap.CompressFormat.PNG), "/ocr", "image/png")
            .getString("error"));
        // A PDF page with no text gives the same no-text error as a blank image.
        assertEquals(none, document("blank.pdf", pdf(1, null), "/ocr", "application/pdf").getString("error"));
    }

    @Test public void photoPreviewScalesALargeImageDown() throws Exception {
        byte[] jpeg = Base64.decode(document("photo.jpg", image(4500, 300, "", Bitmap.CompressFormat.JPEG),
            "/photo-preview", "image/jpeg").getString("image"), Base64.DEFAULT);
        // For this 4500 by 300 JPEG the preview is expected to be 1500 wide, one third of the
        // width.
        assertEquals(1500, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test public void refusedDocumentsAnswerAnErrorAndLeaveNoFile() throws Exception {
        // 41 pages is one more than the 40-page limit named in the error.
        assertEquals("The PDF exceeds 40 pages.",
            document("long.pdf", pdf(41, null), "/pdf-pages", "application/pdf").getString("error"));
        assertEquals("The document is not a PDF.",
            document("notes.txt", "notes".getBytes(), "/pdf-pages", "text/plain").getString("error"));

        // The file is made large without writing data: setLength gives 20 × 1024 × 1024 + 1 =
        // 20,971,521 bytes, one byte over 20 MiB.
        String large = page.bridge.beginFile("large.pdf");
        File directory = new File(new File(page.activity.getCacheDir(), "documents"), large);
        try (RandomAccessFile file = new RandomAccessFile(new File(directory, "large.pdf"), "rw")) {
            file.setLength(20 * 1024 * 1024 + 1);
        }
        // A valid one-page PDF is staged so that the failure can come only from the unsupported
        // /resize path.
        String unknownPath = page.stage("trip.pdf", pdf(1, null));
        for (JSONObject payload : new JSONObject[] {
                new JSONObject().put("token", large).put("path", "/pdf-pages").put("mime", "application/pdf"),
                new JSONObject().put("token", unknownPath).put("path", "/resize").put("mime", "application/pdf"),
                new JSONObject().put("token", "missing").put("path", "/ocr").put("mime", "application/pdf")})
            assertEquals("Operation failed.", page.request("document", payload).getString(2));
        // Failed requests still remove their staged files.
        assertFalse(directory.exists());
        assertFalse(new File(new File(page.activity.getCacheDir(), "documents"), unknownPath).exists());
    }
}
