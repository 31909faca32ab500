/*
 * ORMLite open helper for a database holding one table. The subclass's type argument picks the
 * entity class, which is used to create the table, to drop and recreate it on upgrade, and to
 * build a cached DAO keyed by integer id. Errors in these steps are logged, not rethrown.
 */
package calsator.client.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.reflect.ParameterizedType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must extend this directly with a concrete type argument, as in DbHelperBase<BizApp>;
 * otherwise the constructor's cast to ParameterizedType fails.
 */
public abstract class DbHelperBase<T> extends OrmLiteSqliteOpenHelper {
    private static final Logger mLog = LoggerFactory.getLogger(DbHelperBase.class);

    private Class<T> mType;
    private Dao<T, Integer> mDao = null;

    @SuppressWarnings("unchecked")
    protected DbHelperBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // entity type is taken from the subclass's generic argument
        mType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * Creates the DAO on the first call and reuses it after that. If getDao throws, the error is
     * logged and null is returned, and the next call tries again.
     */
    public Dao<T, Integer> dao() {
        try {
            if (mDao == null) {
                mDao = getDao(mType);
            }
        }
        catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }

        return mDao;
    }

    @Override
    public void close() {
        // Dropping the cached DAO makes dao() fetch a new one once the helper is reopened.
        mDao = null;

        if (mLog.isDebugEnabled()) mLog.debug("== DB CLOSE ==");

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, mType);
        }
        catch (Exception e) {
            e.printStackTrace();
            mLog.error("ERROR: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The drop ignores errors and is followed by a fresh create, so every stored row is
            // lost whatever the old and new versions are.
            TableUtils.dropTable(connectionSource, mType, true);
            onCreate(database, connectionSource);
        }
        catch (Exception e) {
            e.printStackTrace();
            mLog.error("ERROR: " + e.getMessage());
        }
    }
}
