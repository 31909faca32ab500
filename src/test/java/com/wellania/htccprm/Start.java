/*
 * Runs the app once under Robolectric and prints what is on screen at two points: after start(),
 * and after the launcher page's hideSplash call followed by the portal page's start and finish
 * callbacks. print lists every dialog Robolectric has recorded with its visible texts, each child
 * of main_layout with the URL of those that hold a WebView, and whether base_layout still has more
 * than one child.
 */
package com.wellania.htccprm;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import calsator.client.core.interfaces.IWebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (build/start.sh): the host's part only. It serves the operations
 * stand-in, launches MainActivity as a user would with the permissions granted, plays the launcher
 * page's call and the portal page's load (no JavaScript runs here), and prints what the user sees.
 */
public class Start extends AppTest {
    private static final String PORTAL = "https://bps.portal.example/Account/MobileLogin";

    @Test
    public void run() {
        WebView launcher = start();
        print("The launcher is up");

        call(launcher, "cb1", "Splash", "hideSplash");
        // The portal is loaded only after hideSplash, so the test waits for that URL before
        // playing the page callbacks on it.
        waitFor(() -> PORTAL.equals(shadowOf(launcher).getLastLoadedUrl()));
        WebViewClient client = shadowOf(launcher).getWebViewClient();
        client.onPageStarted(launcher, PORTAL, null);
        client.onPageFinished(launcher, PORTAL);
        // Advances the main looper by a simulated second, so main-thread work scheduled within
        // that time runs before printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("The launcher page called hideSplash and the portal page loaded");
    }

    private void print(String title) {
        System.out.println("== " + title);
        // getShownDialogs also returns dialogs already dismissed, which is why each one is
        // labelled showing or closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog (" + (dialog.isShowing() ? "showing" : "closed") + "): " + texts(dialog.getWindow().getDecorView()));
        }
        ViewGroup main = activity.findViewById(R.id.main_layout);
        for (int i = 0; i < main.getChildCount(); i++) {
            View window = main.getChildAt(i);
            String address = window instanceof IWebView ? ((IWebView) window).getWebView().getUrl() : "";
            System.out.println("window " + i + ": " + window.getClass().getSimpleName() + " " + address);
        }
        ViewGroup base = activity.findViewById(R.id.base_layout);
        // More than one child counts as the splash still being up; StartUpTest expects two
        // children before hideSplash and one after the portal finishes.
        System.out.println("splash: " + (base.getChildCount() > 1 ? "up" : "gone"));
    }

    /**
     * Walks the views depth-first and joins the non-empty text of every TextView as "[text] "; for
     * example, a title and a button give "[Title] [OK] ", and other leaf views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text == null || text.length() == 0 ? "" : "[" + text + "] ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
