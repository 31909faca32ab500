/*
 * Plays Preference get, set and remove calls on one key and checks each reply, including the error
 * for removing a key that is already gone.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;

import android.webkit.WebView;

import calsator.android.core.R;

import org.junit.Test;

public class PreferencePluginTest extends PluginTest {

    @Test
    public void getSetRemove() {
        WebView view = start();
        call(view, "c1", "Preference", "get", "color", "blue");
        // An unset key answers with the default passed as the second parameter.
        assertArrayEquals(ok("[\"blue\"]"), answer(view, "c1"));

        call(view, "c2", "Preference", "set", "color", "red");
        call(view, "c3", "Preference", "get", "color", "blue");
        // Replies are found by callback id, so they can be checked after both calls; set answers
        // an empty array.
        assertArrayEquals(ok("[]"), answer(view, "c2"));
        assertArrayEquals(ok("[\"red\"]"), answer(view, "c3"));

        call(view, "c4", "Preference", "remove", "color");
        call(view, "c5", "Preference", "remove", "color");
        assertArrayEquals(ok("[]"), answer(view, "c4"));
        // The second remove finds no key and answers E22005 with the key-not-found message.
        assertArrayEquals(error("E22005", R.string.preference_key_not_found), answer(view, "c5"));
    }
}
