// Stand-in for ActiveAndroid's entry point (ORM, not served): opens the configured database through android.database.sqlite, creates missing model tables, runs transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ActiveAndroid {

    private static SQLiteDatabase database;
    /** Tables known to exist in the open database. */
    private static final Set<Class<?>> tables = new HashSet<>();
    /** One instance per row ("table@id"), as long as the database stays open. */
    static final Map<String, Model> entities = new HashMap<>();

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        initialize(new Configuration.Builder(context).create());
    }

    /** A second call on the same database keeps it open and only registers the model classes. */
    public static synchronized void initialize(Configuration configuration) {
        Context context = configuration.getContext();
        String path = context.getDatabasePath(configuration.getDatabaseName()).getPath();
        if (database == null || !database.isOpen() || !path.equals(database.getPath())) {
            if (database != null && database.isOpen()) {
                database.close();
            }
            database = context.openOrCreateDatabase(configuration.getDatabaseName(), Context.MODE_PRIVATE, null);
            tables.clear();
            entities.clear();
        }
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            getDatabase(type);
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return database;
    }

    /** The database, with the model's table created if it is missing. */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = getDatabase();
        if (tables.add(type)) {
            db.execSQL(Model.createTableSql(type));
        }
        return db;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
