package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;

public class FileRepositoryPluginTest extends PluginTest {

    @Test
    public void saveFindRemove() throws Exception {
        WebView view = start();
        File source = new File(activity.getCacheDir(), "source.txt");
        Files.write(source.toPath(), "hello".getBytes("UTF-8"));
        // Parameters are repository, source address, target name and the unzip flag; with "false"
        // the reply describes the single saved file.
        call(view, "c1", "FileRepository", "save", "docs", "file://" + source, "a.txt", "false");
        JSONArray saved = new JSONArray(answer(view, "c1")[1]);
        assertEquals("a.txt", saved.getJSONObject(0).getString("fileName"));
        // 5 is the byte length of "hello" in UTF-8.
        assertEquals(5, saved.getJSONObject(0).getLong("fileSize"));

        // a content:// address is read where its provider's data column points
        Uri picked = Uri.parse("content://media.test/files/7");
        // The cursor has one row and answers every column lookup with index 0 and every getString
        // with the source path, so whichever data column the plugin reads yields the file written
        // above.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndexOrThrow(String column) { return 0; }
            public String getString(int column) { return source.getPath(); }
            public void close() { }
        });
        call(view, "c2", "FileRepository", "save", "docs", picked.toString(), "b.txt", "false");
        assertEquals("b.txt", new JSONArray(answer(view, "c2")[1]).getJSONObject(0).getString("fileName"));

        // an http:// address is downloaded from the hub, then unzipped
        Files.createDirectories(data.resolve("hub"));
        // The archive goes under the served data folder's hub directory, where
        // download?name=pack.zip finds it; its single entry sits in a pack/ folder.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(data.resolve("hub/pack.zip")))) {
            zip.putNextEntry(new ZipEntry("pack/one.txt"));
            zip.write("one".getBytes("UTF-8"));
        }
        call(view, "c3", "FileRepository", "save", "docs", "http://127.0.0.1:18080/hub/api/download?name=pack.zip", "pack", "true");
        // With the unzip flag the first element is an array of extracted files; the entry
        // pack/one.txt comes back with file name one.txt.
        JSONArray unzipped = new JSONArray(answer(view, "c3")[1]).getJSONArray(0);
        assertEquals("one.txt", unzipped.getJSONObject(0).getString("fileName"));

        // Only the unzipped file matches "one"; a.txt and b.txt do not, so exactly one result is
        // expected.
        call(view, "c4", "FileRepository", "find", "docs", "one");
        JSONArray found = new JSONArray(answer(view, "c4")[1]).getJSONArray(0);
        assertEquals(1, found.length());
        assertEquals(unzipped.getJSONObject(0).getString("filePath"), found.getJSONObject(0).getString("filePath"));

        String path = saved.getJSONObject(0).getString("filePath");
        // The path comes from the first save's reply; removal must answer [true] and delete the
        // file on disk.
        call(view, "c5", "FileRepository", "remove", path);
        assertArrayEquals(ok("[true]"), answer(view, "c5"));
        assertFalse(new File(path).exists());
    }
}
