/*
 * Hosts a bundled web app in a full-screen WebView and serves its files from app assets under a
 * private https origin. The page calls native features through the TrypNoteAndroid bridge: it
 * stages files in chunks, then asks for save, preview, print, OCR or PDF rendering by numbered
 * request. Work runs on one background executor, and UI steps hop to the main thread. Each request
 * ends with a single reply(id, …) call, which runs window.tryNoteAndroidReply on the page.
 * Activity results for the file picker, camera, save picker and notification permission come back
 * through onActivityResult and onRequestPermissionsResult.
 */
package it.gallerel.trypnote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String HOST = "trypnote.local";
    private static final String ORIGIN = "https://" + HOST;
    private static final String HOME = ORIGIN + "/index.html";
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell the pending
     * flows apart.
     */
    private static final int PICK_FILE = 1;
    private static final int TAKE_PHOTO = 2;
    private static final int SAVE_FILE = 3;
    private static final int REPORT_PERMISSION = 4;
    /**
     * 150 MiB (157,286,400 bytes) caps a staged export; DOCUMENT_LIMIT is 20 MiB (20,971,520
     * bytes) for files sent to readDocument.
     */
    private static final long EXPORT_LIMIT = 150L * 1024 * 1024;
    private static final int DOCUMENT_LIMIT = 20 * 1024 * 1024;
    /**
     * Paths relative to the site root, without a leading slash; siteResponse answers 404 for
     * anything not listed here.
     */
    private static final Set<String> SITE = new HashSet<>(Arrays.asList(
        "index.html", "android-bridge.js", "app.js", "backup.js", "imports.js", "settings.js", "language.js",
        "style.css", "languages/catalogs.js", "languages/it.js", "languages/en.js", "images/logo.png",
        "images/trypnote/ardesia-giorno.png", "images/trypnote/ardesia-notte.png",
        "vendor/libsodium-sumo-0.8.4.js", "vendor/jszip-3.10.1.min.js"));

    /**
     * A single thread, so bridge requests run one at a time in the order they arrive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a token from beginFile to its staged file. The map is touched from the bridge thread,
     * the io thread and the main thread, so it must stay concurrent.
     */
    private final Map<String, File> staged = new ConcurrentHashMap<>();
    private WebView browser;
    private ValueCallback<Uri[]> filePicker;
    /**
     * cameraFile receives the current capture. pendingFile is the staged file waiting on the save
     * picker, and pendingSave holds its reply id.
     */
    private File cameraFile, pendingFile;
    private int pendingSave;
    private WebView printView;
    /**
     * printing allows one print job at a time. openReportOnLoad and reportPageReady must both be
     * true before the report is opened.
     */
    private boolean printing, openReportOnLoad, reportPageReady;
    /**
     * Reply id of the page request waiting on the notification permission dialog; null when none
     * is waiting.
     */
    private Integer reportPermissionRequest;
    /**
     * Any device language other than Italian starts in English until the page sends a "language"
     * request; volatile because it is written on the io thread and read on the main thread.
     */
    private volatile boolean english = !Locale.getDefault().getLanguage().equals("it");

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(240, 239, 246));
        // Keep the page clear of system bars, cutouts and the keyboard
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // API 30 and later expose the keyboard inset separately, so bottom padding takes the
            // larger of the nav bar and the keyboard, e.g. max(48, 900) = 900 when the keyboard is
            // open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        browser = new WebView(this);
        configure(browser);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.addJavascriptInterface(new Bridge(), "TrypNoteAndroid");
        browser.setWebChromeClient(new Chrome());
        root.addView(browser, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Only remembers the request here; openPendingReport acts once the home page reports it
        // has finished loading.
        openReportOnLoad = ReportReminderReceiver.OPEN_REPORT.equals(getIntent().getAction());
        browser.loadUrl(HOME);
    }

    @Override protected void onResume() {
        super.onResume();
        ReportReminderReceiver.refresh(this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ReportReminderReceiver.OPEN_REPORT.equals(intent.getAction())) {
            openReportOnLoad = true;
            openPendingReport();
        }
    }

    private void openPendingReport() {
        // Needs both the page loaded and a pending request, whichever arrives last. The flag is
        // cleared first so the click happens once per intent; optional chaining makes it a no-op
        // if the badge or button is missing.
        if (!reportPageReady || !openReportOnLoad) return;
        openReportOnLoad = false;
        browser.evaluateJavascript("document.querySelector('#report-nav-badge')?.closest('button')?.click()", null);
    }

    private void requestReportPermission(int id) {
        // Below API 33, or when the permission is already granted, the page is answered true
        // without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences preferences = getSharedPreferences("report-reminders", MODE_PRIVATE);
            // Ask the system only once; later requests answer without prompting
            if (preferences.getBoolean("permissionAsked", false)) {
                reply(id, false, null);
                return;
            }
            preferences.edit().putBoolean("permissionAsked", true).apply();
            reportPermissionRequest = id;
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REPORT_PERMISSION);
            return;
        }
        reply(id, true, null);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != REPORT_PERMISSION || reportPermissionRequest == null) return;
        // A cancelled or interrupted dialog can return an empty results array, which counts as not
        // granted.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // An interrupted request leaves no answer, so allow asking again
        if (results.length == 0)
            getSharedPreferences("report-reminders", MODE_PRIVATE).edit().remove("permissionAsked").apply();
        // Answers the stored id and then clears it, so a later stray callback is ignored by the
        // null check above.
        reply(reportPermissionRequest, granted, null);
        reportPermissionRequest = null;
    }

    private String text(String italian, String englishText) {
        return english ? englishText : italian;
    }

    private void configure(WebView view) {
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(true);
        view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView page, String url) {
                // Only the main view loading exactly HOME marks the report page ready; the print
                // view and other URLs do not.
                if (page == browser && HOME.equals(url)) {
                    reportPageReady = true;
                    openPendingReport();
                }
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView page, WebResourceRequest request) {
                return siteResponse(request);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView page, WebResourceRequest request) {
                // Only a main-frame mailto link leaves the app, handed to an email app through
                // ACTION_SENDTO.
                if (page == browser && request.isForMainFrame() && "mailto".equals(request.getUrl().getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_SENDTO, request.getUrl()));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this,
                            text("Configura un\u2019app di posta.", "Set up an email app."), Toast.LENGTH_LONG).show();
                    }
                }
                // Returning true for every URL keeps the WebView from ever navigating away from
                // the bundled site.
                return true;
            }
        });
    }

    /**
     * Answers every request from assets, so the page never reaches the network; any failed check
     * returns an empty 404.
     */
    private WebResourceResponse siteResponse(WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        // "/app.js" becomes "app.js". A null path or "/" becomes "" or a name not in SITE, which
        // fails the checks below. A port of -1 means the URL named no explicit port.
        String asset = path != null && path.startsWith("/") ? path.substring(1) : "";
        // Serve only the bundled site, and only index.html as a top-level page
        if (!"https".equals(url.getScheme()) || !HOST.equals(url.getHost()) || url.getPort() != -1
            || !"GET".equals(request.getMethod()) || !SITE.contains(asset)
            || (request.isForMainFrame() && !"index.html".equals(asset)))
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), null);
        try {
            InputStream body = getAssets().open(asset);
            String mime;
            if (asset.endsWith(".js")) mime = "application/javascript";
            else if (asset.endsWith(".css")) mime = "text/css";
            else if (asset.endsWith(".png")) mime = "image/png";
            else mime = "text/html";
            // If index.html lacks the exact text <script src="language.js", replace changes
            // nothing and the page is served without android-bridge.js.
            if ("index.html".equals(asset)) {
                String html;
                try (InputStream input = body; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    copy(input, buffer);
                    html = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
                // Load the Android bridge before the rest of the page scripts
                html = html.replace("<script src=\"language.js\"",
                    "<script src=\"android-bridge.js\" defer></script>\n<script src=\"language.js\"");
                body = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
            }
            // PNG is binary, so it gets no charset. Every text asset carries the same
            // Content-Security-Policy, which keeps scripts to this origin plus WebAssembly.
            return new WebResourceResponse(mime, "image/png".equals(mime) ? null : "UTF-8", 200, "OK",
                Collections.singletonMap("Content-Security-Policy",
                    "default-src 'self'; img-src 'self' data: blob:; style-src 'self' 'unsafe-inline'; frame-src blob:; object-src 'none'; script-src 'self' 'wasm-unsafe-eval'"),
                body);
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), null);
        }
    }

    /**
     * Handles the save picker first, then the file chooser and camera, which share the WebView's
     * filePicker callback.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == SAVE_FILE) {
            if (pendingFile == null) return;
            File source = pendingFile;
            int id = pendingSave;
            pendingFile = null;
            Uri target = data == null ? null : data.getData();
            // The staged file is deleted both on cancel and after copying, so each staged file is
            // used by at most one save.
            if (result != RESULT_OK || target == null) {
                DocumentProvider.remove(source);
                reply(id, false, null);
                return;
            }
            io.execute(() -> {
                // "wt" opens the destination for writing and truncates it, so an existing file
                // chosen in the picker is overwritten rather than appended to.
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
                    if (output == null) throw new IOException("Cannot open destination.");
                    copy(input, output);
                    reply(id, true, null);
                } catch (IOException | SecurityException e) {
                    reply(id, null, text("Impossibile salvare il file.", "Could not save the file."));
                } finally {
                    DocumentProvider.remove(source);
                }
            });
            return;
        }
        if (request != PICK_FILE && request != TAKE_PHOTO) return;
        ValueCallback<Uri[]> callback = filePicker;
        filePicker = null;
        if (callback == null) return;
        if (request == TAKE_PHOTO) {
            // A zero-length capture file counts as no photo, so a cancelled camera gives the page
            // null rather than an empty image.
            callback.onReceiveValue(result == RESULT_OK && cameraFile != null && cameraFile.length() > 0
                ? new Uri[] {DocumentProvider.uri(this, cameraFile)} : null);
            return;
        }
        // One bad URI rejects the whole selection: the page gets null, not a filtered list.
        Uri[] picked = WebChromeClient.FileChooserParams.parseResult(result, data);
        if (picked != null) {
            for (Uri uri : picked) {
                // Accept only content from other providers, never this app's own documents
                if (!"content".equals(uri.getScheme())
                    || (getPackageName() + ".documents").equals(uri.getAuthority())) {
                    callback.onReceiveValue(null);
                    return;
                }
            }
        }
        callback.onReceiveValue(picked);
    }

    /**
     * Builds the reply script. An error wins over a value, and strings are JSON-quoted. Other
     * values use their JSON text, so reply(7, true, null) runs
     * window.tryNoteAndroidReply(7,true,null), and a JSONObject is embedded as an object literal.
     */
    private void reply(int id, Object value, String error) {
        String script;
        if (error != null)
            script = "window.tryNoteAndroidReply(" + id + ",null," + JSONObject.quote(error) + ")";
        else if (value instanceof String)
            script = "window.tryNoteAndroidReply(" + id + "," + JSONObject.quote((String) value) + ",null)";
        else
            script = "window.tryNoteAndroidReply(" + id + "," + JSONObject.wrap(value) + ",null)";
        // evaluateJavascript must run on the main thread. The isDestroyed check drops replies that
        // finish after the activity is gone.
        runOnUiThread(() -> {
            if (!isDestroyed()) browser.evaluateJavascript(script, null);
        });
    }

    /**
     * Removing the token makes each staged file usable by one operation only; a reused or unknown
     * token throws, and request turns that into the generic failure reply.
     */
    private File takeStage(String token) throws IOException {
        File file = staged.remove(token);
        if (file == null) throw new IOException("Missing temporary file.");
        return file;
    }

    /**
     * Runs on the io thread and hands off to the main thread, where pendingFile is read and
     * written; only one save picker can be open at a time.
     */
    private void save(int id, String token, String mime) throws IOException {
        File source = takeStage(token);
        runOnUiThread(() -> {
            // The new request is refused and its own staged file deleted; the save already waiting
            // is left alone.
            if (pendingFile != null) {
                DocumentProvider.remove(source);
                reply(id, null, text("Chiudi il selettore già aperto.", "Close the open file picker."));
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                // A blank mime such as "  " falls back to application/octet-stream. The staged
                // file's name becomes the suggested title.
                intent.setType(mime.trim().isEmpty() ? "application/octet-stream" : mime);
                intent.putExtra(Intent.EXTRA_TITLE, source.getName());
                pendingFile = source; pendingSave = id;
                startActivityForResult(intent, SAVE_FILE);
            } catch (ActivityNotFoundException e) {
                pendingFile = null;
                DocumentProvider.remove(source);
                reply(id, null, text("Selettore file non disponibile.", "File picker unavailable."));
            }
        });
    }

    /**
     * Opens the staged file in another app through a read-only URI grant. On success the file is
     * kept so the viewer can still read it.
     */
    private void preview(int id, String token, String mime) throws IOException {
        File source = takeStage(token);
        runOnUiThread(() -> {
            Uri uri = DocumentProvider.uri(this, source);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
                reply(id, true, null);
            } catch (ActivityNotFoundException e) {
                DocumentProvider.remove(source);
                reply(id, false, null);
            }
        });
    }

    /**
     * Handles three operations: "/photo-preview" makes a downscaled JPEG; "/ocr" extracts text
     * from a PDF or an image; "/pdf-pages" renders each PDF page to JPEG. Problems the user should
     * see come back as an "error" key in the result rather than as an exception.
     */
    private JSONObject readDocument(String path, File source, String mime) throws IOException, JSONException {
        JSONObject value = new JSONObject();
        if ("/photo-preview".equals(path)) {
            Bitmap image = ImageDecoder.decodeBitmap(ImageDecoder.createSource(source), (decoder, info, imageSource) -> {
                int size = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                // Sample size is the long side divided by 2000, rounded up: 4500 px gives
                // (4500+1999)/2000 = 3, about 1500 px; 1500 px gives 1, full size. The software
                // allocator gives a bitmap that can be compressed.
                decoder.setTargetSampleSize(Math.max(1, (size + 1999) / 2000));
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
            try { return value.put("image", jpeg(image)); } finally { image.recycle(); }
        }
        if (!"/ocr".equals(path) && !"/pdf-pages".equals(path))
            throw new IOException("Unknown document operation.");
        // A PDF is recognized by mime type or by a .pdf name in any case; anything else goes on to
        // image handling.
        if ("application/pdf".equals(mime) || source.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    source, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                // Returned as a value, not thrown, so the page gets the message through the normal
                // reply.
                if (renderer.getPageCount() > 40)
                    return value.put("error", text("Il PDF supera 40 pagine.", "The PDF exceeds 40 pages."));
                if ("/ocr".equals(path)) {
                    StringBuilder recognized = new StringBuilder();
                    TextRecognizer recognizer = null;
                    try {
                        for (int index = 0; index < renderer.getPageCount(); index += 1) {
                            try (PdfRenderer.Page page = renderer.openPage(index)) {
                                // On API 35 and later, text already in the PDF is used. OCR runs
                                // only for pages that have none, and the recognizer is created the
                                // first time one needs it.
                                String direct = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                                    ? embeddedPdfText(page) : "";
                                if (direct.trim().isEmpty()) {
                                    if (recognizer == null) recognizer = newTextRecognizer();
                                    Bitmap bitmap = renderPdfPage(page, 2800f);
                                    try { direct = recognizeImage(recognizer, bitmap); }
                                    finally { bitmap.recycle(); }
                                }
                                recognized.append(direct).append("\n\n");
                            }
                        }
                    } finally {
                        if (recognizer != null) recognizer.close();
                    }
                    // Pages are joined with a blank line. If every page is empty after trimming,
                    // recognizedText returns an error instead.
                    return recognizedText(recognized.toString());
                }
                JSONArray pages = new JSONArray();
                for (int index = 0; index < renderer.getPageCount(); index += 1) {
                    try (PdfRenderer.Page page = renderer.openPage(index)) {
                        Bitmap bitmap = renderPdfPage(page, 1400f);
                        try { pages.put(jpeg(bitmap)); } finally { bitmap.recycle(); }
                    }
                }
                return value.put("pages", pages);
            }
        }
        if (!"/ocr".equals(path)) return value.put("error", text("Il documento non è un PDF.", "The document is not a PDF."));
        Bitmap image = ImageDecoder.decodeBitmap(ImageDecoder.createSource(source), (decoder, info, imageSource) -> {
            // Caps the long side at 3200 px and never enlarges: 6400×4800 scales by 0.5 to
            // 3200×2400, while 1000×800 keeps scale 1.
            float scale = Math.min(1f, 3200f / Math.max(info.getSize().getWidth(), info.getSize().getHeight()));
            int width = Math.max(1, Math.round(info.getSize().getWidth() * scale));
            int height = Math.max(1, Math.round(info.getSize().getHeight() * scale));
            decoder.setTargetSize(width, height);
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
        try (TextRecognizer recognizer = newTextRecognizer()) {
            return recognizedText(recognizeImage(recognizer, image));
        } finally { image.recycle(); }
    }

    private static TextRecognizer newTextRecognizer() {
        return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    /**
     * Tasks.await blocks until ML Kit finishes and must not run on the main thread; readDocument
     * runs on the io thread. Both failure kinds become IOException, and an interrupt keeps the
     * thread's interrupt flag set.
     */
    private String recognizeImage(TextRecognizer recognizer, Bitmap image) throws IOException {
        try {
            return Tasks.await(recognizer.process(InputImage.fromBitmap(image, 0))).getText();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            throw new IOException(e);
        }
    }

    private static String embeddedPdfText(PdfRenderer.Page page) {
        StringBuilder text = new StringBuilder();
        // Each text block ends with a newline, so a page whose blocks are all blank still trims to
        // empty and falls back to OCR.
        for (PdfPageTextContent content : page.getTextContents()) text.append(content.getText()).append('\n');
        return text.toString();
    }

    private JSONObject recognizedText(String text) throws JSONException {
        JSONObject value = new JSONObject();
        return text.trim().isEmpty()
            ? value.put("error", text("Nessun testo riconosciuto nel documento.", "No text recognized in the document."))
            : value.put("text", text);
    }

    private static Bitmap renderPdfPage(PdfRenderer.Page page, float targetWidth) {
        // Scale is the smaller of target/700 and target over the page's long side. A 612×792 page
        // at 1400 gives min(2, 1.768) → 1082×1400. A 300×400 page is held to scale 2 → 600×800, so
        // small pages are not blown up to the full target.
        float scale = Math.min(targetWidth / 700f,
            targetWidth / Math.max(page.getWidth(), page.getHeight()));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
            Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        try {
            // The bitmap is painted white first, because pages render onto it and transparent
            // areas would otherwise turn black in JPEG. If rendering fails, the bitmap is recycled
            // before rethrowing.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (RuntimeException e) {
            bitmap.recycle();
            throw e;
        }
    }

    /**
     * Does not close either stream; callers own them through try-with-resources.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32_768];
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
    }

    private String jpeg(Bitmap image) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Quality 82. NO_WRAP keeps the Base64 on one line so it sits in a JSON string without
        // line breaks.
        image.compress(Bitmap.CompressFormat.JPEG, 82, buffer);
        return Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Renders the page-supplied HTML in a separate, off-screen WebView and hands it to the system
     * print service. Only one print runs at a time, and it ends through finishPrint, which clears
     * the printing flag.
     */
    private void print(int id, String name, String html) {
        runOnUiThread(() -> {
            if (printing) {
                reply(id, null, text("Concludi la stampa in corso.", "Finish the current print job."));
                return;
            }
            printing = true;
            printView = new WebView(this);
            configure(printView);
            // This client replaces the one configure set, so the print view never touches
            // reportPageReady and blocks every navigation.
            printView.setWebViewClient(new WebViewClient() {
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return siteResponse(request); }
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
                @Override public void onPageFinished(WebView view, String url) {
                    if (view != printView) return;
                    try {
                        PrintManager service = getSystemService(PrintManager.class);
                        if (service == null) throw new IllegalStateException("Print service unavailable.");
                        PrintJob job = service.print(name, view.createPrintDocumentAdapter(name),
                            new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                        watchPrint(id, job);
                    } catch (RuntimeException e) {
                        finishPrint(id, false, text("Stampa non disponibile.", "Printing unavailable."));
                    }
                }
            });
            // Using ORIGIN as the base URL makes relative links in the HTML resolve to the bundled
            // site, so they load through siteResponse.
            printView.loadDataWithBaseURL(ORIGIN + "/", html, "text/html", "UTF-8", null);
        });
    }

    /**
     * Polls the job every 750 ms until it completes, is cancelled or fails. A cancelled job
     * replies false with no error message; onDestroy removes any pending poll.
     */
    private void watchPrint(int id, PrintJob job) {
        if (job.isCompleted() || job.isCancelled() || job.isFailed()) {
            finishPrint(id, job.isCompleted(),
                job.isFailed() ? text("Stampa non riuscita.", "Printing failed.") : null);
        } else handler.postDelayed(() -> watchPrint(id, job), 750);
    }

    private void finishPrint(int id, boolean success, String error) {
        if (printView != null) printView.destroy();
        printView = null; printing = false;
        reply(id, success, error);
    }

    /**
     * The page script closes the last open dialog, or leaves the country page. The system back
     * action runs only when the script's result does not serialize to exactly "true".
     */
    @Override public void onBackPressed() {
        browser.evaluateJavascript("""
            (() => {
              const dialogs = document.querySelectorAll('dialog[open]');
              if (dialogs.length) { dialogs[dialogs.length - 1].requestClose(); return true; }
              const back = document.querySelector('#tryp-country-back');
              if (!document.querySelector('#tryp-country-page').hidden) { back.click(); return true; }
              return false;
            })()
            """, value -> { if (!"true".equals(value)) MainActivity.super.onBackPressed(); });
    }

    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Deletes staged files never consumed; shutdown still lets io tasks already queued finish,
        // and their replies are dropped by reply's isDestroyed check.
        for (File file : staged.values()) DocumentProvider.remove(file);
        staged.clear();
        io.shutdown();
        if (printView != null) printView.destroy();
        if (browser != null) browser.destroy();
        super.onDestroy();
    }

    /**
     * Exposed to the page as TrypNoteAndroid; its methods are called on a WebView background
     * thread, not the main thread.
     */
    public final class Bridge {
        @JavascriptInterface public int buildNumber() { return BuildConfig.VERSION_CODE; }
        @JavascriptInterface public String versionName() { return BuildConfig.VERSION_NAME; }

        /**
         * The token is the name of the new file's parent directory. An empty string tells the page
         * staging failed.
         */
        @JavascriptInterface public String beginFile(String name) {
            try {
                File file = DocumentProvider.newDocument(MainActivity.this, name);
                String token = file.getParentFile().getName();
                staged.put(token, file);
                return token;
            } catch (IOException e) { return ""; }
        }

        /**
         * Appends one Base64 chunk to a staged file. Chunks over 400,000 characters (about 300,000
         * bytes) are refused, as is any chunk that would push the file past EXPORT_LIMIT; bad
         * Base64 returns false.
         */
        @JavascriptInterface public boolean appendFile(String token, String base64) {
            File file = staged.get(token);
            if (file == null || base64.length() > 400_000) return false;
            try {
                byte[] chunk = Base64.decode(base64, Base64.DEFAULT);
                if (file.length() + chunk.length > EXPORT_LIMIT) return false;
                try (FileOutputStream output = new FileOutputStream(file, true)) { output.write(chunk); }
                return true;
            } catch (IOException | IllegalArgumentException e) { return false; }
        }

        @JavascriptInterface public void discardFile(String token) {
            DocumentProvider.remove(staged.remove(token));
        }

        /**
         * Parses the payload and dispatches on the io thread. Each branch replies itself or hands
         * off to a method that will; any parse, I/O or runtime failure gets the generic failure
         * reply.
         */
        @JavascriptInterface public void request(int id, String type, String rawPayload) {
            io.execute(() -> {
                try {
                    JSONObject payload = new JSONObject(rawPayload);
                    switch (type) {
                        case "save" -> save(id, payload.getString("token"), payload.getString("mime"));
                        case "preview" -> preview(id, payload.getString("token"), payload.getString("mime"));
                        case "print" -> print(id, payload.getString("name"), payload.getString("html"));
                        case "language" -> { english = "en".equals(payload.getString("language")); reply(id, true, null); }
                        // Moved to the main thread, where the permission flow keeps its state.
                        case "requestReportBadge" -> handler.post(() -> requestReportPermission(id));
                        case "updateReportBadge" -> {
                            ReportReminderReceiver.update(MainActivity.this, payload, english);
                            reply(id, true, null);
                        }
                        case "document" -> {
                            File source = takeStage(payload.getString("token"));
                            try {
                                // The staged file is deleted in finally whether reading succeeds,
                                // fails or is refused for size.
                                if (source.length() > DOCUMENT_LIMIT) throw new IOException("Document too large.");
                                reply(id, readDocument(payload.getString("path"), source,
                                    payload.getString("mime")), null);
                            } finally { DocumentProvider.remove(source); }
                        }
                        default -> reply(id, null, text("Operazione non disponibile.", "Operation unavailable."));
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    reply(id, null, text("Operazione non riuscita.", "Operation failed."));
                }
            });
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override public boolean onShowFileChooser(
            WebView view, ValueCallback<Uri[]> callback, FileChooserParams parameters) {
            // The earlier chooser gets null so its page-side request ends before the new one
            // replaces it.
            if (filePicker != null) filePicker.onReceiveValue(null);
            filePicker = callback;
            if (parameters.isCaptureEnabled()) {
                try {
                    DocumentProvider.remove(cameraFile);
                    cameraFile = DocumentProvider.newDocument(MainActivity.this, "ricevuta.jpg");
                    Uri output = DocumentProvider.uri(MainActivity.this, cameraFile);
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
                    // ClipData plus the grant flags give the camera app write access to the output
                    // URI.
                    camera.setClipData(ClipData.newRawUri("TrypNote", output));
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(camera, TAKE_PHOTO);
                    return true;
                } catch (IOException | ActivityNotFoundException e) {
                    DocumentProvider.remove(cameraFile);
                    cameraFile = null;
                }
            }
            // Fallback when capture is not requested or the camera cannot start. If no picker app
            // exists, the callback is answered null at once so the page does not wait.
            try { startActivityForResult(parameters.createIntent()
                .addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE); }
            catch (ActivityNotFoundException e) {
                filePicker = null; callback.onReceiveValue(null);
            }
            return true;
        }

        /**
         * Shows the page's confirm() as a native dialog. Confirm, cancel and dismissal each settle
         * the JsResult exactly once, so the page script is never left blocked.
         */
        @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton(text("Conferma", "Confirm"), (dialog, choice) -> result.confirm())
                .setNegativeButton(android.R.string.cancel, (dialog, choice) -> result.cancel())
                .setOnCancelListener(dialog -> result.cancel())
                .show();
            return true;
        }
    }
}
