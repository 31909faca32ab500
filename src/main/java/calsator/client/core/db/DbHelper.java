/*
 * Keeps one lazily created SQLite helper for the BizApp entity in calsator.db, built on the
 * context from CalsaTor. Closing it also clears the instance, so the next get() opens a fresh one.
 */
package calsator.client.core.db;

import android.content.Context;

import calsator.client.core.CalsaTor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single helper for the BizApp table stored in calsator.db.
 */
public class DbHelper extends DbHelperBase<BizApp> {
    private static final String DATABASE_NAME = "calsator.db";
    /**
     * Raising this makes the base class drop and recreate the table, and stored rows are lost.
     */
    private static final int DATABASE_VERSION = 2;

    private static final Logger mLog = LoggerFactory.getLogger(DbHelper.class);
    private static DbHelper mInst = null;

    public static DbHelper get() {
        if (mInst == null) {
            mInst = new DbHelper(CalsaTor.get().context());
            if (mLog.isDebugEnabled()) mLog.debug("== INIT DB ==");
        }

        return mInst;
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void close() {
        super.close();
        // Clearing the instance after super.close() keeps get() from handing out a closed helper.
        mInst = null;
    }

}
