package it.gallerel.trypnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DocumentProvider provider =
        Robolectric.setupContentProvider(DocumentProvider.class, "it.gallerel.trypnote.documents");

    @Test public void servesADocumentByItsUri() throws Exception {
        File file = DocumentProvider.newDocument(context, "trip.pdf");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Uri uri = DocumentProvider.uri(context, file);
        try (ParcelFileDescriptor descriptor = provider.openFile(uri, "r");
             FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
            assertArrayEquals(new byte[] {1, 2, 3}, input.readAllBytes());
        }
        assertEquals("application/pdf", provider.getType(uri));
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("trip.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test public void namesAreCleaned() throws Exception {
        assertEquals("a_b_c_.pdf", DocumentProvider.newDocument(context, " a/b\\c\u0001.pdf ").getName());
        assertEquals("TrypNote", DocumentProvider.newDocument(context, "..").getName());
        String cut = DocumentProvider.newDocument(context, "x".repeat(96) + ".pdf").getName();
        assertEquals(80, cut.length());
        assertEquals("x".repeat(76) + ".pdf", cut);
    }

    @Test public void badUrisAndWritesAreRefused() {
        Uri base = Uri.parse("content://it.gallerel.trypnote.documents");
        Uri badDirectory = base.buildUpon().appendPath("../cache").appendPath("trip.pdf").build();
        Uri badName = base.buildUpon().appendPath("0f8fad5b-d9cb-469f-a165-70867728950e").appendPath("..").build();
        assertThrows(IllegalArgumentException.class, () -> provider.openFile(badDirectory, "r"));
        assertThrows(IllegalArgumentException.class, () -> provider.getType(badName));
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(base, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(base, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(base, null, null));
    }
}
