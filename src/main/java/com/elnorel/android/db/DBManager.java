package com.elnorel.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@code Synchronized} database manager sharing one writable database.
 * The database is opened on the first {@link #getDatabase()} call and closed
 * once every caller has called {@link #closeDatabase()}.
 */
public class DBManager {
    public static DBManager instance;
    public static SQLiteOpenHelper openHelper;

    public SQLiteDatabase database;
    public AtomicInteger openCount = new AtomicInteger();

    /**
     * Only the first call creates the instance and helper. Later calls ignore their context.
     */
    public static synchronized void initializeInstance(Context context) {
        if (DBManager.instance == null) {
            DBManager.instance = new DBManager();
            DBManager.openHelper = new DBOpenHelper(context);
        }
    }

    /**
     * Throws until initializeInstance has run.
     */
    public static synchronized DBManager getInstance() {
        if (DBManager.instance == null)
            throw new IllegalStateException(DBManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");

        return DBManager.instance;
    }

    /**
     * The first caller opens the database and later callers share the same object. Each call must
     * be matched by one closeDatabase.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (openCount.incrementAndGet() == 1)
            this.database = openHelper.getWritableDatabase();

        return this.database;
    }

    /**
     * Closes only when the count returns to zero. An unmatched call makes the count negative, and
     * then the next getDatabase does not reopen the database.
     */
    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0)
            this.database.close();
    }
}
