/*
 * Stand-in for ML Kit's text recognizer, whose native library runs on Android devices alone: a
 * shadow of TextRecognition.getClient whose recognizer hands the image's bitmap to Debian's
 * tesseract (package tesseract-ocr) and answers a completed Task with the text it read. Only
 * process(InputImage) and close work; the members nobody calls throw.
 */
package it.gallerel.trypnote;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TextRecognition.class)
public class ShadowTextRecognition {

    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return (TextRecognizer) Proxy.newProxyInstance(TextRecognizer.class.getClassLoader(),
            new Class<?>[] {TextRecognizer.class}, (recognizer, method, arguments) -> switch (method.getName()) {
                case "process" -> recognize((InputImage) arguments[0]);
                case "close" -> null;
                default -> throw new UnsupportedOperationException(method.getName());
            });
    }

    private static Task<Text> recognize(InputImage image) {
        try {
            File png = File.createTempFile("ocr", ".png");
            try {
                try (OutputStream output = new FileOutputStream(png)) {
                    image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, output);
                }
                Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (tesseract.waitFor() != 0) throw new IOException("tesseract failed");
                return Tasks.forResult(new Text(text, Collections.emptyList()));
            } finally {
                png.delete();
            }
        } catch (IOException | InterruptedException e) {
            return Tasks.forException(e);
        }
    }
}
