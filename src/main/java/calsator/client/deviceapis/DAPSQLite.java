/*
 * Keeps named SQLite connections in one static map and gives callers a small API over them: open
 * or reopen a database file, run one statement, run a batch inside a transaction, and close one or
 * all connections. A database must be opened with open before either execute method can find it by
 * name. The execute methods report through OnResultListener with code 1 for success and code 0 for
 * failure, along with a message, query rows or null.
 */
package calsator.client.deviceapis;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import calsator.android.core.R;
import calsator.client.core.listener.OnResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DeviceAPI - SQLITE<br>
 */
public class DAPSQLite {

    private static final Logger mLog = LoggerFactory.getLogger(DAPSQLite.class);

    /**
     * Shared by every method; it is null until initMap runs and becomes null again after closeAll,
     * so readers go through get, which treats a null map as having no database.
     */
    private static HashMap<String, SQLiteDatabase> mDbMap;

    private static void initMap() {
        if (mDbMap == null) {
            mDbMap = new HashMap<>();
        }
    }

    public static boolean open(Context context, String dbName, String location) {
        initMap();

        // Reopening a name closes the existing handle first, so each name maps to at most one open
        // connection.
        if (get(dbName) != null)
            close(dbName);

        // HoneMobile에서는 db 파일명에 .db를 붙임
        File dbFile = context.getDatabasePath(dbName + ".db");

        if (mLog.isDebugEnabled()) {
            mLog.trace("Open sqlite db: " + dbFile.getAbsolutePath());
        }

        // openOrCreateDatabase creates the file if it does not exist, so opening a new name
        // succeeds and yields an empty database.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null) {
            return false;
        }

        mDbMap.put(dbName, db);
        return true;
    }

    public static boolean close(String dbName) {
        SQLiteDatabase db = get(dbName);
        // Closing a name that was never opened, or was already closed, does nothing and returns
        // false.
        if (db == null) {
            return false;
        }

        db.close();
        mDbMap.remove(dbName);
        return true;
    }

    public static void executePragmaStatement(Context context, String dbName, String statement, OnResultListener<Object> handler) {
        initMap();

        SQLiteDatabase db = get(dbName);
        if (db == null) {
            handler.onResult(0, context.getString(R.string.sqlite_not_found_db));
            return;
        }

        try {
            String errorMessage = null;
            // A statement counts as a query only if its lowercased text starts with "select", with
            // no leading whitespace; everything else goes to the execSQL branch.
            if (statement.toLowerCase().startsWith("select")) { // SELECT 사용하는 경우
                Cursor cursor = db.rawQuery(statement, null);

                JSONArray query = new JSONArray();
                try {
                    // Each row becomes a JSONArray of its column values in column order. For
                    // example, two rows of (INTEGER 1, TEXT "a") and (INTEGER 2, TEXT "b") give
                    // [[1,"a"],[2,"b"]].
                    while (cursor.moveToNext()) {
                        int columnCount = cursor.getColumnCount();
                        JSONArray row = new JSONArray();
                        for (int i = 0; i < columnCount; i++) {
                            int type = cursor.getType(i);
                            switch (type) {
                                case Cursor.FIELD_TYPE_NULL:
                                    // The cast picks the put(Object) overload, so a SQL NULL is
                                    // stored as a null entry and the column positions stay
                                    // aligned.
                                    row.put((String) null);
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    row.put(cursor.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row.put(cursor.getDouble(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    row.put(cursor.getString(i));
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    row.put(cursor.getBlob(i));
                                    break;
                            }
                        }
                        query.put(row);
                    }
                } finally {
                    cursor.close();
                }
                handler.onResult(1, query);
            } else {
                // endTransaction commits only if setTransactionSuccessful was reached, so a
                // statement that throws is rolled back.
                db.beginTransaction();

                try {
                    db.execSQL(statement);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    mLog.error("ERROR: " + e.getMessage());

                    errorMessage = e.getMessage();
                } finally {
                    db.endTransaction();
                }

                // The result code comes from the message text: code 0 with the message when it is
                // non-empty, otherwise code 1 with null.
                if (!TextUtils.isEmpty(errorMessage)) { // 오류 발생한 경우
                    handler.onResult(0, errorMessage);
                } else { // 오류 발생하지 않은 경우
                    handler.onResult(1, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLog.error("ERROR: " + e.getMessage());
            handler.onResult(0, e.getMessage());
        }
    }

    public static void executeSqlBatch(Context context, String dbName, JSONArray sqlArr, OnResultListener<Object> handler) {
        initMap();

        SQLiteDatabase db = get(dbName);
        if (db == null) {
            handler.onResult(0, context.getString(R.string.sqlite_not_found_db));
            return;
        }

        String errorMessage = null;
        try {
            // All entries share one transaction. For example, with [INSERT, bad SQL, UPDATE], the
            // second entry throws, the loop stops before the UPDATE, the INSERT is rolled back,
            // and the handler gets code 0.
            db.beginTransaction();

            // INSERT, DELETE, UPDATE 에 사용
            for (int i = 0; i < sqlArr.length(); i++) {
                String sql = sqlArr.getString(i);
                if (sql != null) {
                    db.execSQL(sql);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            mLog.error("ERROR: " + e.getMessage());

            errorMessage = e.getMessage();
        } finally {
            db.endTransaction();
        }

        if (!TextUtils.isEmpty(errorMessage)) { // 오류 발생한 경우
            handler.onResult(0, errorMessage);
        } else { // 오류 발생하지 않은 경우
            handler.onResult(1, null);
        }
    }

    /**
     * Returns null before the first open, after closeAll, or for a name that is not registered.
     */
    public static SQLiteDatabase get(String dbName) {
        if (mDbMap == null) {
            return null;
        }

        return mDbMap.get(dbName);
    }

    public static void closeAll() {
        if (mDbMap == null) {
            return;
        }

        // close()가 맵에서 항목을 제거하므로 키 목록의 복사본을 순회
        for (String dbName : new ArrayList<>(mDbMap.keySet())) {
            close(dbName);
            mDbMap.remove(dbName);
        }

        // Resetting the map to null lets the next open or execute call start with a fresh map.
        mDbMap = null;
    }

}
