/*
 * Tests the bizapp update step. publish copies the common bizapp under a new version, and the
 * start-up flow then offers or forces the update; the tests check the installed version, the
 * stored launcherAppVersion, the installed file contents and the progress dialog. A download whose
 * bytes no longer match the listed hash must leave version 1 in place, and resetting the apps must
 * reinstall them all.
 */
package calsator.client.actionflow.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ProgressBar;

import calsator.android.core.R;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.LoadingDialogBase;

import com.wellania.htccprm.AppTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UpdateBizAppActionTest extends AppTest {

    @Test
    public void newerBizAppIsOfferedDownloadedInstalledAndNotFetchedAgain() throws Exception {
        // Keeps the path of the served script so the test can later change its bytes without a new
        // version.
        Path served = publish("common", "2").resolve("WebContent/hone.js");
        launch();
        waitFor(() -> dialog() != null && activity.getString(R.string.updatebizapp_common_update).equals(dialogText(dialog())));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> currentWindow() != null);

        assertEquals("2", CalsaTor.get().resource().bizApp("common").version);
        // The stored launcherAppVersion becomes 4 after the install.
        assertEquals("4", CalsaTor.get().preference("launcherAppVersion"));
        assertTrue(text(installed("common/hone.js")).endsWith("// version 2\n"));
        // Takes the last progress dialog shown and checks that its bar reached its maximum.
        ProgressBar bar = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadingDialogBase.HspProgressDialog)
                .reduce((first, last) -> last).get().findViewById(R.id.horizontal_progress);
        assertTrue(bar.getMax() > 0 && bar.getProgress() == bar.getMax());

        // other bytes under the same version are not fetched
        Files.write(served, "// other\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        // The same version number is still served, so the action must not download again even
        // though the bytes changed.
        run(UpdateBizAppAction.class);
        assertNull(dialog());
        assertTrue(text(installed("common/hone.js")).endsWith("// version 2\n"));
    }

    @Test
    public void downloadWithAnotherHashIsNotInstalled() throws Exception {
        Path changed = publish("common", "2").resolve("WebContent/hone.js");
        launch();
        waitFor(() -> dialog() != null && activity.getString(R.string.updatebizapp_common_update).equals(dialogText(dialog())));
        // the zip changes after 120008 listed its hash
        Files.write(changed, "// changed\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        // Accepting starts the download of the changed archive, which then fails the hash check.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("E32004"));

        assertEquals("1", CalsaTor.get().resource().bizApp("common").version);
        // The default of 3 in the lookup means the value was either left at 3 or never set; both
        // cases pass.
        assertEquals("3", CalsaTor.get().preference("launcherAppVersion", "3"));
        assertFalse(text(installed("common/hone.js")).contains("version 2"));
    }

    @Test
    public void forcedUpdateOrPendingRestoreInstallsWithoutAsking() throws Exception {
        replace(data.resolve("server.properties"), "forcedUpdate=0", "forcedUpdate=1");
        publish("common", "2");
        start();
        assertEquals("2", CalsaTor.get().resource().bizApp("common").version);

        // as after the security alert: the next update reinstalls every bizapp and ends the restore
        CalsaTor.get().resource().resetApps();
        run(UpdateBizAppAction.class);
        assertNull(dialog());
        // All three bizapps are installed again without a dialog, and the restore flag drops to 0.
        assertEquals(3, CalsaTor.get().resource().bizAppList().size());
        assertEquals("0", CalsaTor.get().preference("hsp_restore_app"));
    }

    private static File installed(String path) {
        return new File(CalsaTor.get().resource().resourcePath(), path);
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Places a copy of a bizapp with another version in the stand-in's bizapps folder. */
    private Path publish(String id, String version) throws Exception {
        Path source = data.resolve("bizapps").resolve(id);
        Path copy = data.resolve("bizapps").resolve(id + "_" + version);
        // Copies three files into a sibling folder named id_version.
        for (String file : new String[]{"config.xml", "WebContent/hone.js", "WebContent/index.html"}) {
            Files.createDirectories(copy.resolve(file).getParent());
            Files.copy(source.resolve(file), copy.resolve(file));
        }
        // The version in config.xml and a trailing marker in hone.js make the new copy
        // recognisable once installed.
        replace(copy.resolve("config.xml"), "<version>1</version>", "<version>" + version + "</version>");
        Files.write(copy.resolve("WebContent/hone.js"), ("// version " + version + "\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
        return copy;
    }
}
