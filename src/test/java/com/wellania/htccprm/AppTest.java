package com.wellania.htccprm;

import android.Manifest;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellania.htccprm.common.CustomProgressDialog;

import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.ActionBase;
import calsator.client.core.interfaces.IActionController;
import calsator.client.core.interfaces.IWebView;
import calsator.client.core.interfaces.LoadingDialogBase.HspProgressDialog;
import calsator.client.window.WindowBase;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import operations.OperationsServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: serves a copy of the operations stand-in's data (stubs/operations) on port 18080,
 * where the app's configuration points, launches MainActivity as Android does, and plays the
 * host's and the page's part (no JavaScript runs under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    public static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /** The stand-in's data folder for this test; a test may change it. */
    protected Path data;
    protected OperationsServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // each test is a new process: no singleton outlives it
        ReflectionHelpers.setStaticField(CalsaTor.class, "mInst", null);
        ReflectionHelpers.setStaticField(CustomProgressDialog.class, "mDialog", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);

        data = Files.createTempDirectory("standin");
        Path source = Paths.get("stubs/operations/data");
        try (Stream<Path> files = Files.walk(source, FileVisitOption.FOLLOW_LINKS)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path copy = data.resolve(source.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy);
            }
        }
        server = new OperationsServer(data);
        server.start(18080);
    }

    @After
    public void stopApp() throws IOException {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        idle();
        server.stop();
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Collections.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    /** Launches MainActivity with the app's permissions granted; the start-up flow runs on. */
    protected MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches MainActivity and waits for the launcher bizapp's window. */
    protected WebView start() {
        launch();
        waitFor(() -> currentWindow() != null && webView(currentWindow()).getUrl() != null);
        return webView(currentWindow());
    }

    /** Starts to the launcher and plays its hideSplash call: that WebView then loads the portal. */
    protected WebView portal() {
        WebView view = start();
        call(view, "splash", "Splash", "hideSplash");
        waitFor(() -> "https://bps.portal.example/Account/MobileLogin".equals(shadowOf(view).getLastLoadedUrl()));
        return view;
    }

    /** Runs one action of the start-up flow as a flow of its own; waits for its end or an alert. */
    protected void run(Class<? extends ActionBase> action) {
        IActionController controller = CalsaTor.get().actionflow().find(true, action.getName());
        AtomicBoolean ended = new AtomicBoolean();
        ActionBase.setActionFlow(Collections.singletonList(controller));
        ActionBase.setOnActionFlowEnd(() -> ended.set(true));
        ((ActionBase) controller).doNextAction(activity);
        waitFor(() -> ended.get() || dialog() instanceof android.support.v7.app.AlertDialog && !(dialog() instanceof HspProgressDialog));
    }

    protected static WindowBase currentWindow() {
        return CalsaTor.get().window() == null ? null : CalsaTor.get().window().currentWindow();
    }

    protected static WebView webView(WindowBase window) {
        return ((IWebView) window).getWebView();
    }

    /** Runs the main looper until the condition holds, letting the app's own threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void replace(Path file, String from, String to) throws IOException {
        Files.write(file, new String(Files.readAllBytes(file), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    /** Makes the call the page's bridge (common/hone.js) makes through prompt(). */
    public static void call(WebView view, String callbackId, String plugin, String action, Object... params) {
        String json = new JSONArray().put(callbackId).put(plugin).put(action).put("N")
                .put(new JSONArray(Arrays.asList(params)).toString()).toString();
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
            }
        });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), "hone://hone/" + plugin + "/" + action, json, result);
    }

    /** A request for url as the WebView reports it: for the main frame, with a gesture. */
    public static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().startsWith("is") ? true : null);
    }

    /** The scripts the app evaluated in the page, oldest first. */
    public static List<String> scripts(WebView view) {
        return ((RecordingWebView) Shadow.extract(view)).scripts;
    }

    /** Waits for the latest reply to callbackId and returns it. */
    public static String reply(WebView view, String callbackId) {
        String[] found = new String[1];
        waitFor(() -> {
            for (String script : scripts(view)) {
                if (script.contains("\"" + callbackId + "\"")) {
                    found[0] = script;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The latest dialog if it is up, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button of an alert dialog as the user does. */
    public static void click(Dialog dialog, int which) {
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    public static String dialogText(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** ShadowWebView that keeps every script evaluated in the page, and whether debugging is on. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static boolean debugging;
        final List<String> scripts = new ArrayList<>();

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
