/*
 * Stores and reads takes, messages and templates in a local SQLite database through three inner
 * DAO objects that share one helper, one database handle and the column projections defined here.
 * Each DAO method calls open(), runs its query, insert, update or delete, turns any cursor rows
 * into model objects and then calls close(), so callers never open or close anything themselves.
 * Inserts read the new row back by its generated _id, so the returned object carries the schema
 * defaults. Takes can be hidden by a deleted flag or removed by filename, while messages and
 * templates are only ever removed outright.
 */
package dratebex.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import dratebex.app.database.model.Message;
import dratebex.app.database.model.Take;
import dratebex.app.database.model.Template;

import java.util.ArrayList;
import java.util.List;

public class DataSource {

    /**
     * Handle set by open() and used by every DAO method; it is only usable between a method's
     * open() and close() calls, because close() closes the helper that owns it.
     */
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;

    /**
     * Projection for take queries; cursorToTake looks columns up by name, so every column it reads
     * must stay in this list or getColumnIndexOrThrow throws.
     */
    private String[] allTakesColumns = {
            MySQLiteHelper.TakeTable.COLUMN_ID,
            MySQLiteHelper.TakeTable.COLUMN_RECORD_ID,
            MySQLiteHelper.TakeTable.COLUMN_FILENAME,
            MySQLiteHelper.TakeTable.COLUMN_TEMPLATE_ID,
            MySQLiteHelper.TakeTable.COLUMN_MESSAGE_HASH,
            MySQLiteHelper.TakeTable.COLUMN_TIME,
            MySQLiteHelper.TakeTable.COLUMN_DURATION,
            MySQLiteHelper.TakeTable.COLUMN_DELETED
    };

    /**
     * Same rule as the take projection, for cursorToMessage.
     */
    private String[] allMessagesColumns = {
            MySQLiteHelper.MessageTable.COLUMN_ID,
            MySQLiteHelper.MessageTable.COLUMN_APP,
            MySQLiteHelper.MessageTable.COLUMN_NAME,
            MySQLiteHelper.MessageTable.COLUMN_EMAIL,
            MySQLiteHelper.MessageTable.COLUMN_MESSAGE_HASH,
            MySQLiteHelper.MessageTable.COLUMN_FILENAME,
            MySQLiteHelper.MessageTable.COLUMN_NOTES,
            MySQLiteHelper.MessageTable.COLUMN_TIME
    };

    private String[] allTemplatesColumns = {
            MySQLiteHelper.TemplateTable.COLUMN_ID,
            MySQLiteHelper.TemplateTable.COLUMN_TEMPLATE_ID,
            MySQLiteHelper.TemplateTable.COLUMN_NAME
    };

    /**
     * Builds the helper and the three DAOs but opens no database; the DAOs are inner classes, so
     * they reach this instance's helper, handle and projections directly.
     */
    public DataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
        takeDAO = new TakeDAO();
        messageDAO = new MessageDAO();
        templateDAO = new TemplateDAO();
    }

    /**
     * The helper creates the tables on the first open of a new file, and the call throws if the
     * database cannot be opened.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes the handle in database, so each DAO method must call open()
     * again before its next query.
     */
    public void close() {
        dbHelper.close();
    }

    public TakeDAO takeDAO;
    public MessageDAO messageDAO;
    public TemplateDAO templateDAO;

    // TAKE
    public class TakeDAO {

        /**
         * Returns the first row whose filename matches, or null when none does; the deleted flag
         * is not checked, so soft-deleted takes are found too.
         */
        public Take getTakeByFilename(String filename) {
            Take newTake = null;
            open();
            Cursor cursor = database.query(MySQLiteHelper.TakeTable.TABLE_TAKES,
                    allTakesColumns, MySQLiteHelper.TakeTable.COLUMN_FILENAME + " = ?",
                    new String[]{String.valueOf(filename)}, null, null, null);

            if(cursor.moveToFirst()){
                newTake = cursorToTake(cursor);
            }
            cursor.close();
            close();

            return newTake;
        }

        /**
         * Inserts only filename, time and duration, then reads the row back by the id insert
         * returned, so the returned Take also carries the schema defaults, e.g. template id -5 and
         * deleted false.
         */
        public Take createTake(String filename, long time, long duration) {
            open();
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.TakeTable.COLUMN_FILENAME, filename);
            values.put(MySQLiteHelper.TakeTable.COLUMN_TIME, time);
            values.put(MySQLiteHelper.TakeTable.COLUMN_DURATION, duration);
            long insertId = database.insert(MySQLiteHelper.TakeTable.TABLE_TAKES, null,
                    values);
            Cursor cursor = database.query(MySQLiteHelper.TakeTable.TABLE_TAKES,
                    allTakesColumns, MySQLiteHelper.TakeTable.COLUMN_ID + " = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();
            Take newTake = cursorToTake(cursor);
            cursor.close();
            close();
            return newTake;
        }

        /**
         * Removes every row with this filename permanently, unlike deleteTake, which only flags
         * one row by _id.
         */
        public void deleteTakeByFilename(String filename) {
            open();
            database.delete(MySQLiteHelper.TakeTable.TABLE_TAKES, MySQLiteHelper.TakeTable.COLUMN_FILENAME
                    + " = ?", new String[]{String.valueOf(filename)});
            close();
        }

        /**
         * Soft delete: sets deleted to 1 on the row with this take's _id, so getAllTakes skips it
         * while getTakeByFilename still finds it.
         */
        public void deleteTake(Take take) {
            open();
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.TakeTable.COLUMN_DELETED, 1);
            long id = take.get_id();
            // The id is quoted as text, but SQLite applies the _id column's integer affinity to
            // the literal, so '7' still matches row 7; the other id-based updates and deletes rely
            // on the same rule.
            database.update(MySQLiteHelper.TakeTable.TABLE_TAKES, values, MySQLiteHelper.TakeTable.COLUMN_ID
                    + " = '" + id + "'", null);
            close();
        }

        /**
         * Returns takes whose deleted flag is 0, newest time first; on an empty result moveToFirst
         * leaves the cursor after its last row, so the loop never runs and the list is empty.
         */
        public List<Take> getAllTakes() {
            open();
            List<Take> takes = new ArrayList<Take>();

            String orderBy = MySQLiteHelper.TakeTable.COLUMN_TIME + " DESC";
            // The 0 is bound as the string "0"; the deleted column's integer affinity compares it
            // as a number, so rows set to 1 by deleteTake are left out.
            Cursor cursor = database.query(MySQLiteHelper.TakeTable.TABLE_TAKES,
                    allTakesColumns, MySQLiteHelper.TakeTable.COLUMN_DELETED + "=?", new String[]{String.valueOf(0)}, null, null, orderBy);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Take take = cursorToTake(cursor);
                takes.add(take);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            close();
            return takes;
        }

        /**
         * Sets record_id on the row with this _id; an id that matches no row changes nothing and
         * raises no error.
         */
        public void updateRecId(long id, long recId) {
            open();
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.TakeTable.COLUMN_RECORD_ID, recId);

            database.update(MySQLiteHelper.TakeTable.TABLE_TAKES, values, MySQLiteHelper.TakeTable.COLUMN_ID
                    + " = '" + id + "'", null);
            close();
        }

        public void updateMessageHash(long id, String hash) {
            open();
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.TakeTable.COLUMN_MESSAGE_HASH, hash);

            database.update(MySQLiteHelper.TakeTable.TABLE_TAKES, values, MySQLiteHelper.TakeTable.COLUMN_ID
                    + " = '" + id + "'", null);
            close();
        }

        /**
         * Maps the cursor's current row without moving the cursor, so callers position it first;
         * lookups by name make the projection's column order irrelevant.
         */
        private Take cursorToTake(Cursor cursor) {
            Take take = new Take();

            take.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(MySQLiteHelper.TakeTable.COLUMN_ID)));
            take.setRecId(cursor.getLong(cursor.getColumnIndexOrThrow(MySQLiteHelper.TakeTable.COLUMN_RECORD_ID)));
            take.setTemplateId(cursor.getLong(cursor.getColumnIndexOrThrow(MySQLiteHelper.TakeTable.COLUMN_TEMPLATE_ID)));
            take.setFilename(cursor.getString(cursor.getColumnIndexOrThrow(MySQLiteHelper.TakeTable.COLUMN_FILENAME)));
            take.setMessageHash(cursor.getString(cursor.getColumnIndexOrThrow(MySQLiteHelper.TakeTable.COLUMN_MESSAGE_HASH)));
            take.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(MySQLiteHelper.TakeTable.COLUMN_TIME)));
            take.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MySQLiteHelper.TakeTable.COLUMN_DURATION)));
            // Any stored value above 0 counts as deleted, e.g. the 1 written by deleteTake gives
            // true.
            take.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(MySQLiteHelper.TakeTable.COLUMN_DELETED)) > 0);
            return take;
        }
    }

    // MESSAGE
    public class MessageDAO {

        /**
         * Returns every message, newest time first; there is no deleted flag here, and an empty
         * table gives an empty list.
         */
        public List<Message> getAllMessages() {
            open();
            List<Message> messages = new ArrayList<Message>();

            String orderBy = MySQLiteHelper.MessageTable.COLUMN_TIME + " DESC";

            Cursor cursor = database.query(MySQLiteHelper.MessageTable.TABLE_MESSAGES,
                    allMessagesColumns, null, null, null, null, orderBy);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message message = cursorToMessage(cursor);
                messages.add(message);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            close();
            return messages;
        }

        /**
         * App, name, email and notes stay NULL until the update methods below fill them in.
         */
        public Message createMessage(String hash, long time, String filename) {
            open();
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.MessageTable.COLUMN_MESSAGE_HASH, hash);
            values.put(MySQLiteHelper.MessageTable.COLUMN_TIME, time);
            values.put(MySQLiteHelper.MessageTable.COLUMN_FILENAME, filename);

            long insertId = database.insert(MySQLiteHelper.MessageTable.TABLE_MESSAGES, null,
                    values);
            Cursor cursor = database.query(MySQLiteHelper.MessageTable.TABLE_MESSAGES,
                    allMessagesColumns, MySQLiteHelper.MessageTable.COLUMN_ID + " = "
                            + insertId, null, null, null, null);
            cursor.moveToFirst();
            Message newMessage = cursorToMessage(cursor);
            cursor.close();
            close();
            return newMessage;
        }

        public void updateApp(long id, String app) {
            open();
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.MessageTable.COLUMN_APP, app);

            database.update(MySQLiteHelper.MessageTable.TABLE_MESSAGES, values, MySQLiteHelper.MessageTable.COLUMN_ID + " = '" + id + "'", null);
            close();
        }

        /**
         * Writes firstname into the name column together with email in one update for the matching
         * _id.
         */
        public void updateNameEmail(long id, String firstname, String email) {
            open();
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.MessageTable.COLUMN_NAME, firstname);
            values.put(MySQLiteHelper.MessageTable.COLUMN_EMAIL, email);

            database.update(MySQLiteHelper.MessageTable.TABLE_MESSAGES, values, MySQLiteHelper.MessageTable.COLUMN_ID + " = '" + id + "'", null);
            close();
        }

        public void updateNotes(long id, String notes) {
            open();
            ContentValues values = new ContentValues();

            values.put(MySQLiteHelper.MessageTable.COLUMN_NOTES, notes);

            database.update(MySQLiteHelper.MessageTable.TABLE_MESSAGES, values, MySQLiteHelper.MessageTable.COLUMN_ID
                    + " = '" + id + "'", null);
            close();
        }

        /**
         * Only the passed object's _id is used; the row is removed permanently.
         */
        public void deleteMessage(Message message) {
            open();
            long id = message.get_id();

            database.delete(MySQLiteHelper.MessageTable.TABLE_MESSAGES, MySQLiteHelper.MessageTable.COLUMN_ID
                    + " = '" + id + "'", null);
            close();
        }

        private Message cursorToMessage(Cursor cursor) {
            Message message = new Message();

            message.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(MySQLiteHelper.MessageTable.COLUMN_ID)));
            message.setApp(cursor.getString(cursor.getColumnIndexOrThrow(MySQLiteHelper.MessageTable.COLUMN_APP)));
            message.setName(cursor.getString(cursor.getColumnIndexOrThrow(MySQLiteHelper.MessageTable.COLUMN_NAME)));
            message.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(MySQLiteHelper.MessageTable.COLUMN_EMAIL)));
            message.setMessageHash(cursor.getString(cursor.getColumnIndexOrThrow(MySQLiteHelper.MessageTable.COLUMN_MESSAGE_HASH)));
            message.setFilename(cursor.getString(cursor.getColumnIndexOrThrow(MySQLiteHelper.MessageTable.COLUMN_FILENAME)));
            message.setNotes(cursor.getString(cursor.getColumnIndexOrThrow(MySQLiteHelper.MessageTable.COLUMN_NOTES)));
            message.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(MySQLiteHelper.MessageTable.COLUMN_TIME)));
            return message;
        }
    }

    // TEMPLATE
    public class TemplateDAO {

        /**
         * No ORDER BY is given, so rows come back in whatever order SQLite returns them; an empty
         * table gives an empty list.
         */
        public List<Template> getAllTemplates() {
            open();
            List<Template> templates = new ArrayList<Template>();

            Cursor cursor = database.query(MySQLiteHelper.TemplateTable.TABLE_TEMPLATES,
                    allTemplatesColumns, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Template template = cursorToTemplate(cursor);
                templates.add(template);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            close();
            return templates;
        }

        /**
         * Because templateId is UNIQUE, CONFLICT_REPLACE deletes any row with the same templateId
         * before inserting, so two calls with templateId 3 leave one row whose _id is new and
         * whose name comes from the second call.
         */
        public Template createTemplate(long templateId, String name) {
            open();
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.TemplateTable.COLUMN_TEMPLATE_ID, templateId);
            values.put(MySQLiteHelper.TemplateTable.COLUMN_NAME, name);
            long insertId = database.insertWithOnConflict(MySQLiteHelper.TemplateTable.TABLE_TEMPLATES, null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
            Cursor cursor = database.query(MySQLiteHelper.TemplateTable.TABLE_TEMPLATES,
                    allTemplatesColumns, MySQLiteHelper.TemplateTable.COLUMN_ID + " = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();
            Template newTemplate = cursorToTemplate(cursor);
            cursor.close();
            close();
            return newTemplate;
        }

        /**
         * Deletes every template and then clears the table's AUTOINCREMENT counter in
         * sqlite_sequence, so the next inserted template gets _id 1 instead of continuing from the
         * old highest value.
         */
        public void truncateTemplates() {
            open();
            database.delete(MySQLiteHelper.TemplateTable.TABLE_TEMPLATES, null, null);
            database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='" + MySQLiteHelper.TemplateTable.TABLE_TEMPLATES + "';");
            close();
        }

        /**
         * Maps the current row by column name without moving the cursor.
         */
        private Template cursorToTemplate(Cursor cursor) {
            Template template = new Template();

            template.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(MySQLiteHelper.TemplateTable.COLUMN_ID)));
            template.setName(cursor.getString(cursor.getColumnIndexOrThrow(MySQLiteHelper.TemplateTable.COLUMN_NAME)));
            template.setTemplateId(cursor.getLong(cursor.getColumnIndexOrThrow(MySQLiteHelper.TemplateTable.COLUMN_TEMPLATE_ID)));

            return template;
        }
    }
}
