/*
 * Defines the SQLite schema for takes, messages and templates, plus the table and column name
 * constants that DataSource builds its queries from. SQLiteOpenHelper calls onCreate the first
 * time the file is opened and onUpgrade when the stored version is lower than DATABASE_VERSION,
 * which drops all three tables and recreates them, losing their data.
 */
package dratebex.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static final String DATABASE_NAME = "italk.db";
    /**
     * Raising this makes the next open run onUpgrade and wipe every table; a stored version above
     * it makes SQLiteOpenHelper refuse to open by default.
     */
    private static final int DATABASE_VERSION = 1;

    public interface TakeTable {
        String TABLE_TAKES = "takes";
        String COLUMN_ID = "_id";
        String COLUMN_RECORD_ID = "record_id";
        String COLUMN_FILENAME = "filename";
        String COLUMN_MESSAGE_HASH = "messageHash";
        String COLUMN_TEMPLATE_ID = "templateId";
        String COLUMN_TIME = "time";
        String COLUMN_DURATION = "duration";
        String COLUMN_DELETED = "deleted";
    }
    /**
     * Inserts that leave out the template id get -5 and those that leave out deleted get 0, which
     * keeps new takes visible in getAllTakes; a missing filename, time or duration makes the
     * insert fail.
     */
    private static final String TABLE_TAKES_CREATE =
            "CREATE TABLE " + TakeTable.TABLE_TAKES + "(" +
                    TakeTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    TakeTable.COLUMN_RECORD_ID + " INTEGER, " +
                    TakeTable.COLUMN_TEMPLATE_ID + " INTEGER DEFAULT -5, " +
                    TakeTable.COLUMN_FILENAME + " TEXT NOT NULL, " +
                    TakeTable.COLUMN_MESSAGE_HASH + " TEXT, " +
                    TakeTable.COLUMN_TIME + " INTEGER NOT NULL, " +
                    TakeTable.COLUMN_DURATION + " INTEGER NOT NULL, " +
                    TakeTable.COLUMN_DELETED + " INTEGER DEFAULT 0);";

    public interface MessageTable {
        String TABLE_MESSAGES = "messages";
        String COLUMN_ID = "_id";
        String COLUMN_APP = "app";
        String COLUMN_NAME = "name";
        String COLUMN_EMAIL = "email";
        String COLUMN_MESSAGE_HASH = "messageHash";
        String COLUMN_FILENAME = "filename";
        String COLUMN_NOTES = "notes";
        String COLUMN_TIME = "time";
    }
    /**
     * Only filename and time are required; the other text columns are filled later by DataSource's
     * update methods.
     */
    private static final String TABLE_MESSAGES_CREATE =
            "CREATE TABLE " + MessageTable.TABLE_MESSAGES + "(" +
                    MessageTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    MessageTable.COLUMN_APP + " TEXT, " +
                    MessageTable.COLUMN_NAME + " TEXT, " +
                    MessageTable.COLUMN_EMAIL + " TEXT, " +
                    MessageTable.COLUMN_MESSAGE_HASH + " TEXT, " +
                    MessageTable.COLUMN_FILENAME + " TEXT NOT NULL, " +
                    MessageTable.COLUMN_NOTES + " TEXT, " +
                    MessageTable.COLUMN_TIME + " INTEGER NOT NULL);";

    public interface TemplateTable {
        String TABLE_TEMPLATES = "templates";
        String COLUMN_ID = "_id";
        String COLUMN_TEMPLATE_ID = "templateId";
        String COLUMN_NAME = "name";
    }
    /**
     * The UNIQUE constraint on templateId is what makes createTemplate's replace-on-conflict swap
     * out an existing row.
     */
    private static final String TABLE_TEMPLATES_CREATE =
            "CREATE TABLE " + TemplateTable.TABLE_TEMPLATES + "(" +
                    TemplateTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    TemplateTable.COLUMN_TEMPLATE_ID + " INTEGER UNIQUE NOT NULL, " +
                    TemplateTable.COLUMN_NAME + " TEXT);";

    /**
     * All three tables use AUTOINCREMENT, which makes SQLite keep the sqlite_sequence table that
     * truncateTemplates clears.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_TAKES_CREATE);
        database.execSQL(TABLE_MESSAGES_CREATE);
        database.execSQL(TABLE_TEMPLATES_CREATE);
    }

    /**
     * Runs the same drops for any pair of versions and rebuilds through onCreate, so the schema
     * matches a fresh install; IF EXISTS keeps a missing table from failing the drop.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TakeTable.TABLE_TAKES);
        db.execSQL("DROP TABLE IF EXISTS " + MessageTable.TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TemplateTable.TABLE_TEMPLATES);
        onCreate(db);
    }
}
