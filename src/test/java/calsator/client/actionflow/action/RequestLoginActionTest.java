package calsator.client.actionflow.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import calsator.android.core.R;
import calsator.client.core.CalsaTor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import support.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RequestLoginActionTest {

    @Test
    public void loginKeepsTokenDeviceIdAndKeys() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.start();

            assertNotNull(CalsaTor.get().auth().getAuthToken("operations"));
            assertNotNull(CalsaTor.get().preference("deviceId"));
            byte[] resourceKey = CalsaTor.get().encryption().getKeyProvider("resourceKeyProvider").getKey();
            byte[] bizAppKey = CalsaTor.get().encryption().getKeyProvider("bizAppKeyProvider").getKey();
            assertEquals(16, resourceKey.length);
            assertEquals(16, bizAppKey.length);
            assertFalse(Arrays.equals(resourceKey, bizAppKey));
        }
    }

    @Test
    public void refusedLoginShowsTheErrorWithRetryOrExit() throws Exception {
        try (StandIn standIn = new StandIn()) {
            StandIn.replace(standIn.data.resolve("server.properties"), "launcherAppId=htccprm", "launcherAppId=another");
            StandIn.App app = standIn.start();

            AlertDialog dialog = StandIn.alert();
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("E41001"));
            assertEquals(app.getString(R.string.button_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals(app.getString(R.string.button_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertNull(CalsaTor.get().auth().getAuthToken("operations"));
        }
    }
}
