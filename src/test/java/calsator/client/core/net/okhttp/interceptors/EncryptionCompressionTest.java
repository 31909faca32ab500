package calsator.client.core.net.okhttp.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import calsator.client.core.CalsaTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import support.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EncryptionCompressionTest {

    /** The stand-in takes only encrypted, compressed operations requests here. */
    @Test
    public void startRunsThroughKeyExchangeWithEncryptedCompressedBodies() throws Exception {
        try (StandIn standIn = new StandIn()) {
            StandIn.replace(standIn.data.resolve("server.properties"), "networkEncryption=false", "networkEncryption=true");
            StandIn.replace(standIn.data.resolve("server.properties"), "networkCompression=false", "networkCompression=true");
            standIn.start(text -> text.replace("\"enabled\": false", "\"enabled\": true")
                    .replace("\"responseCompression\": \"gzip\"", "\"responseCompression\": \"deflate\""));

            assertNull(StandIn.alert());
            assertNotNull(CalsaTor.get().auth().getAuthToken("operations"));
            assertEquals(15000, CalsaTor.get().config().json().getLauncher().getNetworkTimeout());
        }
    }
}
