package calsator.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import calsator.client.core.net.Network;
import calsator.client.core.net.okhttp.BufferReader;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.domain.MessageContainer;

import com.wellania.htccprm.AppTest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;

import org.junit.Test;

public class CalsaTorActivityNetworkTest extends AppTest {

    /** The context of a call to the hub's post service. */
    private static Map<String, Object> hubPost() {
        // A new map is built on each call, so one test cannot change another's context.
        // Network.hub reads the targetName and serviceName entries from it.
        Map<String, Object> context = new HashMap<>();
        context.put("targetName", "hub1");
        context.put("serviceName", "post");
        return context;
    }

    @Test
    public void postAndDownloadReachTheServer() throws Exception {
        start();

        Map<String, Object> context = hubPost();
        Map<String, Object> payload = new HashMap<>();
        // The reply's fields entry must list this payload's keys, here a and b.
        payload.put("b", 2);
        payload.put("a", 1);
        AtomicReference<Object[]> posted = new AtomicReference<>();
        // The callback may run on another thread, so the pair is published through an
        // AtomicReference and the test polls for it.
        activity.post(new MessageContainer(context, new CalsaTorMessage<>(null, payload)), (code, result) -> posted.set(new Object[]{code, result}));
        waitFor(() -> posted.get() != null);
        // Code 1 is what both post and download report when they finish, and the result is a
        // MessageContainer.
        assertEquals(1, posted.get()[0]);
        assertEquals(Arrays.asList("a", "b"), ((Map) ((MessageContainer) posted.get()[1]).getMessage().getPayload()).get("fields"));

        Files.createDirectories(data.resolve("hub"));
        Files.write(data.resolve("hub/notes.txt"), "hello".getBytes("UTF-8"));
        AtomicReference<Object[]> downloaded = new AtomicReference<>();
        // The assertions follow at once with no waitFor. The download must therefore call back
        // before download returns; otherwise downloaded.get() is null and the next line throws
        // NullPointerException.
        activity.download("http://127.0.0.1:18080/hub/api/download?name=notes.txt", false, (code, result) -> downloaded.set(new Object[]{code, result}));
        assertEquals(1, downloaded.get()[0]);
        // The result is a local file path, and its bytes must equal the text written under
        // data/hub.
        assertEquals("hello", new String(Files.readAllBytes(Paths.get((String) downloaded.get()[1])), "UTF-8"));
    }

    @Test
    public void deleteWithoutBodyReachesTheServer() throws Exception {
        start();
        Map<String, Object> context = hubPost();
        // The delete carries the context but no message, and the server's answer must show an
        // empty fields list.
        String deleted = NetworkDelegate.get().net(activity).delete(Network.hub(new MessageContainer(context, null)).build());
        // The answer itself is the assertion message, so a failure prints what the server sent.
        assertTrue(deleted, deleted.contains("\"fields\":[]"));
        // the request log reads no text from a body without a media type, such as OkHttp's empty DELETE body
        assertNull(BufferReader.string(new Request.Builder().url("http://127.0.0.1:18080/").delete().build()));
    }
}
