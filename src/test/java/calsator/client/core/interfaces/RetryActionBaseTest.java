/*
 * Tests how an action flow reacts when UpdateConfigurationAction fails, under the skip and retry
 * error policies. runFlow sets the policy, installs a two-action flow and its end callback as
 * static state on ActionBase, removes the operations token and starts the first action. Under skip
 * the flow ends with no dialog. Under retry an error dialog appears, whose positive button runs
 * the action again and whose negative button finishes the activity.
 */
package calsator.client.core.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import calsator.client.actionflow.action.InstallBuiltinBizAppAction;
import calsator.client.actionflow.action.UpdateConfigurationAction;
import calsator.client.core.CalsaTor;

import com.wellania.htccprm.AppTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RetryActionBaseTest extends AppTest {

    /** Without the operations token UpdateConfigurationAction fails with E23004; the flow then ends with InstallBuiltinBizAppAction. */
    private AtomicBoolean runFlow(String errorPolicy) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(ActionBase.KEY_ERR_POLICY, errorPolicy);
        Map<String, Object> builtIns = new HashMap<>();
        builtIns.put("builtInBizAppFileNames", Arrays.asList("bizcommon", "common", "main_launcher"));
        builtIns.put("bizAppLauncherId", "main_launcher");
        ActionBase first = new UpdateConfigurationAction(properties);
        AtomicBoolean ended = new AtomicBoolean();
        // The flow and its end callback are static on ActionBase, so each runFlow call replaces
        // the previous flow.
        ActionBase.setActionFlow(Arrays.asList((IActionController) first, new InstallBuiltinBizAppAction(builtIns)));
        ActionBase.setOnActionFlowEnd(() -> ended.set(true));
        CalsaTor.get().auth().removeAuthToken("operations");
        first.doNextAction(activity);
        return ended;
    }

    @Test
    public void skipGoesOnToTheNextAction() {
        start();
        AtomicBoolean ended = runFlow(ActionBase.KEY_ERR_POLICY_SKIP);
        waitFor(ended::get);
        // Skipping reaches the flow's end without ever showing a dialog.
        assertNull(dialog());
    }

    @Test
    public void retryRunsTheSameActionAgainOrExits() throws Exception {
        start();
        // The token is saved before runFlow removes it, so it can be restored before retrying.
        String token = CalsaTor.get().auth().getAuthToken("operations");
        AtomicBoolean ended = runFlow(ActionBase.KEY_ERR_POLICY_RETRY);
        waitFor(() -> dialog() != null);
        // The error dialog's text ends with the failing code in parentheses.
        assertTrue(dialogText(dialog()).endsWith("(E23004)"));

        CalsaTor.get().auth().setAuthToken("operations", token);
        replace(data.resolve("configuration.json"), "1767225600000", "1767225700000");
        // After the token is restored and the configuration is changed, the retried action
        // succeeds, and the launcher's network timeout reads back 20000.
        replace(data.resolve("configuration.json"), "15000", "20000");
        // The positive button retries the same action.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(ended::get);
        assertNull(dialog());
        assertEquals(20000, CalsaTor.get().config().json().getLauncher().getNetworkTimeout());

        runFlow(ActionBase.KEY_ERR_POLICY_RETRY);
        waitFor(() -> dialog() != null);
        // The negative button exits, and the activity is left finishing.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
