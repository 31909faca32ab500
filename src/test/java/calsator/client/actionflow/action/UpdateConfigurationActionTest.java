package calsator.client.actionflow.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import calsator.client.core.CalsaTor;
import calsator.client.core.ServiceFactory;
import calsator.client.service.ConfigurationService;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import support.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpdateConfigurationActionTest {

    private static int timeout() {
        return CalsaTor.get().config().json().getLauncher().getNetworkTimeout();
    }

    @Test
    public void newerConfigurationIsAppliedAndKeptOlderOrInvalidIsNot() throws Exception {
        try (StandIn standIn = new StandIn()) {
            StandIn.App app = standIn.start();
            // the stand-in's configuration (timeout 15000) is newer than none: applied, and loaded
            // again at the next start instead of the asset's (10000)
            assertEquals(15000, timeout());
            ConfigurationService next = (ConfigurationService) ServiceFactory.create(app, ConfigurationService.class);
            assertEquals(15000, next.json().getLauncher().getNetworkTimeout());

            Path configuration = standIn.data.resolve("configuration.json");
            StandIn.replace(configuration, "1767225600000", "1767225500000");
            StandIn.replace(configuration, "15000", "20000");
            standIn.run(UpdateConfigurationAction.class);
            assertEquals(15000, timeout());
            assertNull(StandIn.alert());

            StandIn.replace(configuration, "1767225500000", "1767225700000");
            StandIn.replace(configuration, "\"launcher\"", "\"launcherRemoved\"");
            standIn.run(UpdateConfigurationAction.class);
            assertEquals(15000, timeout());
            assertTrue(((TextView) StandIn.alert().findViewById(android.R.id.message)).getText().toString().contains("launcher"));
        }
    }
}
