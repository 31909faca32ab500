/*
 * Tests the Camera plugin's takePicture through the bridge. The camera source sends an image
 * capture intent whose output is a FileProvider address, and the answer is a file URI. The library
 * source answers with base64 JPEG data. Other cases covered are a cancelled capture, an unknown
 * source, and a device with no app to handle the intent. Each result is delivered with
 * receiveResult on the intent the plugin started.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import calsator.android.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CameraPluginTest extends PluginTest {

    private static void writePicture(OutputStream out) throws Exception {
        // The stream is closed by try-with-resources, so the file is complete before the plugin
        // reads it. The picture is a 40 by 20 bitmap, compressed as JPEG at quality 90.
        try (OutputStream picture = out) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        }
    }

    @Test
    public void takePictureFromCameraAndLibrary() throws Exception {
        WebView view = start();
        call(view, "c1", "Camera", "takePicture", "80", "20", "20", "camera", "file");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes where the app's FileProvider address points
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("image/jpeg", activity.getContentResolver().getType(output));
        // The picture is written under the app's external Pictures folder, using the output
        // address's last path segment as the file name.
        writePicture(new FileOutputStream(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())));
        // The capture result carries no data intent; the picture is found at the output address.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        String saved = new JSONArray(answer(view, "c1")[1]).getString(0);
        assertTrue(saved.startsWith("file://") && new File(saved.substring(7)).isFile());

        File gallery = new File(activity.getCacheDir(), "gallery.jpg");
        writePicture(new FileOutputStream(gallery));
        call(view, "c2", "Camera", "takePicture", "80", "20", "20", "library", "base64");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picked picture's address comes back as the result intent's data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        byte[] jpeg = Base64.decode(new JSONArray(answer(view, "c2")[1]).getString(0), Base64.DEFAULT);
        // A JPEG starts with the byte 0xFF, so the decoded base64 must begin with it.
        assertEquals((byte) 0xFF, jpeg[0]);
    }

    @Test
    public void cancelBadParametersAndNoApp() {
        WebView view = start();
        call(view, "c1", "Camera", "takePicture", "80", "20", "20", "camera", "file");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture answers E22004 with the message cancel and false as the third entry.
        assertArrayEquals(new String[]{"E22004", "[{\"message\":\"cancel\"}]", "false"}, answer(view, "c1"));

        call(view, "c2", "Camera", "takePicture", "80", "20", "20", "scanner", "file");
        // An unknown source, scanner, is refused as an invalid parameter.
        assertArrayEquals(error("E22001", R.string.plugin_invalid_parameter), answer(view, "c2"));

        // With checkActivities(true), starting an intent that no activity resolves fails, and the
        // plugin answers E22004.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call(view, "c3", "Camera", "takePicture", "80", "20", "20", "library", "file");
        assertEquals("E22004", answer(view, "c3")[0]);
    }
}
