/*
 * Opens the "notes" database, builds and fills a table in one batch, checks that a failing batch
 * leaves no partial change, reads the rows back, and closes the database twice to get the
 * not-found error.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import calsator.android.core.R;

import org.junit.Test;

public class SQLitePluginTest extends PluginTest {

    @Test
    public void openBatchSelectClose() {
        WebView view = start();
        call(view, "c1", "SQLite", "open", "notes");
        call(view, "c2", "SQLite", "executeSqlBatch", "notes",
                "[\"CREATE TABLE note(id INTEGER, text TEXT)\", \"INSERT INTO note VALUES(1, 'a')\", \"INSERT INTO note VALUES(2, 'b')\"]");
        // Replies are matched by id, so both are checked after both calls.
        assertArrayEquals(ok("[]"), answer(view, "c1"));
        assertArrayEquals(ok("[]"), answer(view, "c2"));

        // one transaction: the insert before the failing statement is rolled back
        call(view, "c3", "SQLite", "executeSqlBatch", "notes", "[\"INSERT INTO note VALUES(3, 'c')\", \"INSERT INTO nothing VALUES(4)\"]");
        assertEquals("E22004", answer(view, "c3")[0]);

        call(view, "c4", "SQLite", "executePragmaStatement", "notes", "SELECT id, text FROM note ORDER BY id");
        // Rows come back as arrays of column values; only ids 1 and 2 appear, so the insert of id
        // 3 from the failed batch did not stay.
        assertArrayEquals(ok("[[[1,\"a\"],[2,\"b\"]]]"), answer(view, "c4"));

        call(view, "c5", "SQLite", "close", "notes");
        call(view, "c6", "SQLite", "close", "notes");
        assertArrayEquals(ok("[]"), answer(view, "c5"));
        // Once closed, "notes" is no longer found, so the second close answers E22004.
        assertArrayEquals(error("E22004", R.string.sqlite_not_found_db), answer(view, "c6"));
    }
}
