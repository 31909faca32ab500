/*
 * Tests the configuration update: the served configuration.json replaces the bundled one when it
 * is newer and passes validation. The network timeout read from the active configuration shows
 * which configuration is in force.
 */
package calsator.client.actionflow.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import calsator.client.core.CalsaTor;
import calsator.client.core.ServiceFactory;
import calsator.client.service.ConfigurationService;

import com.wellania.htccprm.AppTest;

import java.nio.file.Path;

import org.junit.Test;

public class UpdateConfigurationActionTest extends AppTest {

    private static int timeout() {
        return CalsaTor.get().config().json().getLauncher().getNetworkTimeout();
    }

    @Test
    public void newerConfigurationIsAppliedAndKeptOlderOrInvalidIsNot() throws Exception {
        start();
        // the stand-in's configuration (timeout 15000) is newer than none: applied, and loaded
        // again at the next start instead of the asset's (10000)
        assertEquals(15000, timeout());
        // A freshly created ConfigurationService also reads 15000, so the applied configuration
        // was stored, not only held in memory.
        ConfigurationService next = (ConfigurationService) ServiceFactory.create(activity, ConfigurationService.class);
        assertEquals(15000, next.json().getLauncher().getNetworkTimeout());

        Path configuration = data.resolve("configuration.json");
        // Lowering this value makes the served file count as older, so its timeout of 20000 is
        // ignored without a dialog.
        replace(configuration, "1767225600000", "1767225500000");
        replace(configuration, "15000", "20000");
        run(UpdateConfigurationAction.class);
        assertEquals(15000, timeout());
        assertNull(dialog());

        // A higher value makes the file newer, but renaming the launcher section makes it invalid,
        // so it is rejected with a dialog naming launcher.
        replace(configuration, "1767225500000", "1767225700000");
        replace(configuration, "\"launcher\"", "\"launcherRemoved\"");
        run(UpdateConfigurationAction.class);
        assertEquals(15000, timeout());
        assertTrue(dialogText(dialog()).contains("launcher"));
    }
}
