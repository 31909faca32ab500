/*
 * Tests the device login step of the start-up flow. A successful login stores an operations auth
 * token, a device id and two different 16-byte keys. A login the server refuses stores no token
 * and offers retry or exit.
 */
package calsator.client.actionflow.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import calsator.android.core.R;
import calsator.client.core.CalsaTor;

import com.wellania.htccprm.AppTest;

import java.util.Arrays;

import org.junit.Test;

public class RequestLoginActionTest extends AppTest {

    @Test
    public void loginKeepsTokenDeviceIdAndKeys() {
        start();

        assertNotNull(CalsaTor.get().auth().getAuthToken("operations"));
        assertNotNull(CalsaTor.get().preference("deviceId"));
        byte[] resourceKey = CalsaTor.get().encryption().getKeyProvider("resourceKeyProvider").getKey();
        byte[] bizAppKey = CalsaTor.get().encryption().getKeyProvider("bizAppKeyProvider").getKey();
        assertEquals(16, resourceKey.length);
        assertEquals(16, bizAppKey.length);
        // The resource and bizapp keys must differ; a single shared key would still pass the
        // length checks.
        assertFalse(Arrays.equals(resourceKey, bizAppKey));
    }

    @Test
    public void refusedLoginShowsTheErrorWithRetryOrExit() throws Exception {
        // Changing the launcherAppId the server accepts makes it refuse the app's own id.
        replace(data.resolve("server.properties"), "launcherAppId=htccprm", "launcherAppId=another");
        launch();
        waitFor(() -> dialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) dialog();
        // The server's error code must appear in the dialog text.
        assertTrue(dialogText(dialog).contains("E41001"));
        assertEquals(activity.getString(R.string.button_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.button_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(CalsaTor.get().auth().getAuthToken("operations"));
    }
}
