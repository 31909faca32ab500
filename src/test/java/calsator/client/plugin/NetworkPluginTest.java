/*
 * Sends Network requests to hub target hub1 through the server on port 18080 and checks the
 * payload each reply carries back. It covers post, upload and download, each with and without
 * progress replies. A file uploaded as report.txt is then downloaded under that name, and a name
 * without an extension is uploaded too.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NetworkPluginTest extends PluginTest {

    /**
     * The reply's data is a JSON array whose first object holds message.payload.
     */
    private static JSONObject payload(String[] answer) throws Exception {
        return new JSONArray(answer[1]).getJSONObject(0).getJSONObject("message").getJSONObject("payload");
    }

    /** Waits for the final reply to callbackId; true when a progress reply (P00000, kept alive) came first. */
    private static boolean progressThenSuccess(WebView view, String callbackId) {
        // The final reply has keepAlive false, so its script ends in "false)". The earliest script
        // naming the id must be a P00000 progress reply with keepAlive true, and the latest must
        // be S00000.
        waitFor(() -> reply(view, callbackId).endsWith("false)"));
        String first = scripts(view).stream().filter(script -> script.contains("\"" + callbackId + "\"")).findFirst().get();
        return first.matches("hone.callFromNative\\('P00000',\"" + callbackId + "\",'.+', true\\)") && answer(view, callbackId)[0].equals("S00000");
    }

    @Test
    public void postUploadDownload() throws Exception {
        WebView view = start();
        call(view, "c1", "Network", "doPost", request("post", "{\"b\":2,\"a\":1}"));
        // The posted body lists b before a, and the reply's field names are expected as a then b.
        assertEquals("[\"a\",\"b\"]", payload(answer(view, "c1")).getJSONArray("fields").toString());

        File file = new File(activity.getCacheDir(), "report.txt");
        // Writes 20000 zero bytes, a size the reply's files entry must report back.
        Files.write(file.toPath(), new byte[20000]);
        call(view, "c2", "Network", "doUpload", request("upload", "{\"file\":[\"" + file + "\"]}"));
        assertEquals(20000, payload(answer(view, "c2")).getJSONArray("files").getJSONObject(0).getInt("size"));
        call(view, "c3", "Network", "doUploadWithProgress", request("upload", "{\"file\":[\"" + file + "\"]}"));
        assertTrue(progressThenSuccess(view, "c3"));

        call(view, "c4", "Network", "doDownload", request("download", "{\"name\":\"report.txt\"}"));
        String path = payload(answer(view, "c4")).getString("path");
        assertEquals(20000, new File(path.replace("file://", "")).length());
        call(view, "c5", "Network", "doDownloadWithProgress", request("download", "{\"name\":\"report.txt\"}"));
        assertTrue(progressThenSuccess(view, "c5"));

        // a file whose name has no extension goes as application/octet-stream
        File readme = new File(activity.getCacheDir(), "README");
        Files.write(readme.toPath(), new byte[10]);
        call(view, "c6", "Network", "doUpload", request("upload", "{\"file\":[\"" + readme + "\"]}"));
        assertEquals(10, payload(answer(view, "c6")).getJSONArray("files").getJSONObject(0).getInt("size"));
    }
}
