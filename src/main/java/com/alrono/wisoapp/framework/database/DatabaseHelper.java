/*
 * Database access for the app, over two paths. Helpers built on ActiveAndroid models (Device,
 * Receiver, DeviceRecord, AlertRecord) read and write the ORM's database. The file-based helpers
 * open SQLCipher databases directly with a key from DateUtils.decryptDatabaseKey and close them
 * before returning. ExportWisoDatabase builds the encrypted database from a bundled asset, and
 * isColumnExist and addColumn let callers patch an existing encrypted file's schema.
 */
package com.alrono.wisoapp.framework.database;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.alrono.wisoapp.Util.DateUtils;
import com.alrono.wisoapp.framework.AbstractFramework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

@SuppressWarnings("unchecked")
public class DatabaseHelper extends AbstractFramework {

    /**
     * Frameworks are created by FrameworkManager; get them from there instead of instantiating them directly.
     */
    public DatabaseHelper(Context context) {
        super(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {

    }

    /**
     * Copies the bundled asset if the plaintext file is missing, adds battery_value to Devices,
     * then copies everything into the encrypted file and deletes the plaintext copy. Only an
     * IOException, which comes from the asset copy, leads to false, and then the plaintext file
     * stays in place.
     */
    public static boolean ExportWisoDatabase(final Context context, File unecryptedDatabase, File encryptedDb) {
        try {
            if (!unecryptedDatabase.exists()) {
               copyAssetDatabase(context,unecryptedDatabase);
            }

            // An empty key opens the file as an ordinary unencrypted SQLite database.
            SQLiteDatabase newDb = SQLiteDatabase.openOrCreateDatabase(unecryptedDatabase, "", null);
            String sql = "ALTER TABLE Devices ADD COLUMN battery_value INTEGER";
            newDb.execSQL(sql);

            String attachSql = String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", encryptedDb.getAbsolutePath(), DateUtils.decryptDatabaseKey("ntsqpB<=A>=owstowp<9=~}osxn"));
            newDb.rawExecSQL(attachSql);
            // sqlcipher_export copies the schema and all rows of the main database into the
            // attached encrypted one, so the column added above is part of the export.
            newDb.rawExecSQL("select sqlcipher_export('encrypted')");
            newDb.rawExecSQL("DETACH DATABASE encrypted");
            newDb.close();
        }catch (IOException e){
            return false;
        }
        // Reached only when no IOException occurred, so the plaintext file is removed only after a
        // completed export.
        unecryptedDatabase.delete();
        return true;
    }

    private static void copyAssetDatabase(final Context context, File targetFile) throws IOException {
        InputStream inputStream = context.getAssets().open("wiso_db");
        FileOutputStream outputStream;
        // make sure the target directory exists
        File parentFile = targetFile.getParentFile();
        parentFile.mkdirs();
        // copy the asset into the target file
        outputStream = new FileOutputStream(targetFile);
        // Transfer bytes from the inputFile to the outputFile
        byte[] buffer = new byte[1024 * 4];
        int length;
        // read returns -1 at end of stream, which ends the loop; data moves in 4 KiB chunks.
        while ((length = inputStream.read(buffer)) > 0 ) {
            outputStream.write(buffer, 0, length);
        }
        inputStream.close();
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Deletes each row as a model inside one transaction; the transaction is marked successful
     * only when the select returned a list, and endTransaction commits or rolls back accordingly.
     */
    private static <T extends Model> void deleteAllRows(Class type) {
        List<T> rows = new Select().from(type).execute();
        ActiveAndroid.beginTransaction();
        try {
            if (rows != null) {
                for (T row : rows) {
                    row.delete();
                }
                ActiveAndroid.setTransactionSuccessful();
            }
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static boolean isColumnExist(File sqlFile,String tableName,String columnName){
        Cursor cursor = null;
        boolean exists = false;
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(sqlFile, DateUtils.decryptDatabaseKey("ntsqpB<=A>=owstowp<9=~}osxn"), null);
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the column names, which is all
            // getColumnIndex needs; it gives -1 for an absent column.
            String query = "SELECT * FROM " + tableName + " LIMIT 0";
            cursor = sqLiteDatabase.rawQuery(query, null);
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                exists = true;
            }
        } catch (Exception e) {
            // Any error, such as a missing table, is logged and the method reports false.
            Log.d("ckj", "When checking whether a column exists in the table, an error occurred: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqLiteDatabase.close();
        }
        return exists;
    }

    public static boolean addColumn(File sqlFile,String tableName,String columnName){
        boolean isSuccess = true;
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(sqlFile,DateUtils.decryptDatabaseKey("ntsqpB<=A>=owstowp<9=~}osxn"),null);
        try {
            // SQLite rejects adding a column that already exists, so this returns false in that
            // case; isColumnExist can be checked first.
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " TEXT";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Log.e("ckj", "extractAssetToDatabaseDirectory error:" + e.toString());
            isSuccess = false;
        }finally {
            sqLiteDatabase.close();
        }
        return isSuccess;
    }

    public static void clearAllTable(){
        // Receivers are deleted before the Devices they reference.
        deleteAllRows(DeviceRecord.class);
        deleteAllRows(Receiver.class);
        deleteAllRows(Device.class);
        deleteAllRows(AlertRecord.class);
    }

    /**
     * Keeps only rows with active set; returns an empty list, never null, when none qualify.
     */
    public List<Device> getAllDevices(){
        List<Device> devices = new Select().from(Device.class)
                .execute();
        List<Device> results = new ArrayList<>();
        if (devices != null){
            for(Device d:devices){
                if (d.active) results.add(d);
            }
        }
        return results;
    }

    /**
     * ActiveAndroid save inserts a new row when the model has no id yet and updates the existing
     * row otherwise.
     */
    public static void insertDevice(Device device){
        device.save();
    }

    public static void deleteDevice(Device device){
        device.delete();
    }

    public static void insertReceiver(Receiver receiver){
        receiver.save();
    }

    public static void deleteReceiver(Receiver receiver){
        receiver.delete();
    }

    public static void insertSentEmergencyEvent(DeviceRecord serverEvent){
        serverEvent.save();
    }

    public static List<DeviceRecord> getSentEmergencyEvents(String group_id){
        List<DeviceRecord> serverEvents = new Select().from(DeviceRecord.class)
                .where("group_id = ?", group_id)
                .execute();
        return serverEvents;
    }

    public static DeviceRecord getLastSentServerEvent(){
        List<DeviceRecord> records = new Select().from(DeviceRecord.class)
                .where("event_state != ?", "audio")
                .orderBy("id DESC")
                .limit(1).execute();
        // The loop returns the first element, the highest id given the DESC ordering and limit 1;
        // null when nothing matches.
        if (records!=null)
            for (DeviceRecord record :records){
                return record;
            }
        return null;
    }

    public static List<UserRecord> getCountryCodes(Context context){
        List<UserRecord> records = new ArrayList<>();

        // Reads the separate wisoencryption.db file directly, not through ActiveAndroid; the
        // UserRecord objects are plain holders and are not saved.
        File sqlFile = context.getDatabasePath("wisoencryption.db");

        final SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(sqlFile,DateUtils.decryptDatabaseKey("ntsqpB<=A>=owstowp<9=~}osxn"),null);
        Cursor result = sqLiteDatabase.rawQuery("select * from country",new String[]{});
        while (result.moveToNext()){
            UserRecord userRecord = new UserRecord();
            // Columns are read by position: 0 is the short name, 1 the long name, 2 the country
            // code, so the table's column order must stay as is.
            userRecord.longName=result.getString(1);
            userRecord.shortName=result.getString(0);
            userRecord.countryCode=result.getString(2);
            records.add(userRecord);
        }
        result.close();
        sqLiteDatabase.close();
        return records;
    }

    public static List<AlertRecord> getAllAAEmergencyEvent(boolean loadAll){
        List<AlertRecord> emergencyEvents = null;
        if (loadAll){
            emergencyEvents = new Select().from(AlertRecord.class).execute();
        }
        else {
            // Without loadAll only rows with one of these eight event types come back; other
            // types, and rows with a NULL type, are left out.
            emergencyEvents = new Select().from(AlertRecord.class).where("event_type IN ('start','update','end','alarm','email','sms','track','call')").execute();
        }
        return emergencyEvents;
    }

    /**
     * Rewrites the placeholder in each stored JSON of the group. For example, "emergency_id":0
     * becomes "emergency_id":57 for id 57. Only that exact spacing matches. All rows are saved in
     * one transaction.
     */
    public static void updateEmergencyId(long actualEmergencyId,String group_id){
        List<AlertRecord> emergencyEvents = new Select().from(AlertRecord.class).where("group_id = ?",group_id).execute();
        ActiveAndroid.beginTransaction();
        try {
            for(AlertRecord event:emergencyEvents) {
                String eventStr = event.eventJson;
                eventStr = eventStr.replace("\"emergency_id\":" + "0", "\"emergency_id\":" + actualEmergencyId);
                event.eventJson = eventStr;
                event.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void deleteAAEmergencyEvent(String db_id){
        // Removes every row with that db_id; no match deletes nothing and does not fail.
        new Delete().from(AlertRecord.class).where("db_id = ?", db_id).execute();
    }

}
