package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import calsator.client.configuration.Config;
import calsator.client.configuration.PreConfig;
import calsator.client.core.CalsaTor;
import calsator.client.core.CalsaTorActivity;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.interfaces.ActionBase;
import calsator.client.core.interfaces.IActionController;
import calsator.client.core.interfaces.LoadingDialogBase;
import calsator.client.util.CalsaTorUtils;
import calsator.client.util.JsonUtils;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import operations.OperationsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app against the operations stand-in (stubs/operations) on this machine's loopback:
 * the stand-in serves a copy of its data folder on a free port, and the app's configuration is
 * pointed at that port.
 */
public final class StandIn implements AutoCloseable {

    /** A CalsaTorActivity that leaves the start to the test. */
    public static class App extends CalsaTorActivity {
        @Override
        protected void checkPermission() {
        }
    }

    /** The stand-in's data folder; a test may change it. */
    public final Path data;
    public final int port;
    private final OperationsServer mServer;
    private ActivityController<App> mController;

    public StandIn() throws Exception {
        data = Files.createTempDirectory("standin");
        Path source = Paths.get("stubs/operations/data");
        try (Stream<Path> files = Files.walk(source, FileVisitOption.FOLLOW_LINKS)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path copy = data.resolve(source.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        mServer = new OperationsServer(data);
        port = mServer.start(0);
        replace(data.resolve("configuration.json"), "\"18080\"", "\"" + port + "\"");
    }

    /**
     * Builds the activity, initializes CalsaTor (preInit, configuration pointed here, postInit) as
     * CalsaTorActivity's start does, and waits until the start-up action flow has ended or stops at
     * an alert. The edit may change the preConfiguration's text first.
     */
    public App start(UnaryOperator<String> preConfiguration) throws Exception {
        CalsaTor.get().setContext(RuntimeEnvironment.getApplication());
        // a device with free storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        mController = Robolectric.buildActivity(App.class).create();
        App app = mController.get();

        if (!CalsaTor.get().preInit(app)) {
            throw new IllegalStateException("preInit");
        }
        mController.start().postCreate(null).resume().visible();
        CalsaTor.get().preConfig().setJson(JsonUtils.unmarshal(preConfiguration.apply(asset(app, "preConfiguration.json")), PreConfig.class));
        CalsaTor.get().setConfiguration(JsonUtils.unmarshal(asset(app, "configuration.json"), Config.class));

        AtomicBoolean ended = new AtomicBoolean();
        ActionBase.setOnActionFlowEnd(() -> ended.set(true));
        CalsaTor.get().postInit(app);
        await(() -> ended.get() || alert() != null);
        return app;
    }

    public App start() throws Exception {
        return start(text -> text);
    }

    /** The alert or confirm dialog showing, if any (loading dialogs aside). */
    public static AlertDialog alert() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof LoadingDialogBase.HspProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Runs one action of the start-up flow as a flow of its own and waits for its end or an alert. */
    public void run(Class<? extends ActionBase> action) {
        IActionController controller = CalsaTor.get().actionflow().find(true, action.getName());
        AtomicBoolean ended = new AtomicBoolean();
        ActionBase.setActionFlow(Collections.singletonList(controller));
        ActionBase.setOnActionFlowEnd(() -> ended.set(true));
        ((ActionBase) controller).doNextAction(mController.get());
        await(() -> ended.get() || alert() != null);
    }

    /** Idles the main looper until the condition holds; fails after 30 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void replace(Path file, String from, String to) throws IOException {
        Files.write(file, new String(Files.readAllBytes(file), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    private String asset(App app, String name) throws IOException {
        return CalsaTorUtils.readConfigFileString(app, name).replace("\"18080\"", "\"" + port + "\"");
    }

    @Override
    public void close() {
        if (mController != null) {
            ActionBase.setActionFlow(null);
            mController.pause().stop().destroy();
            CalsaTor.get().destroy();
            NetworkDelegate.get().reset();
        }
        mServer.stop();
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Collections.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
