// Stand-in for ActiveAndroid's Model (ORM, not served): a row of the @Table table, keyed by "Id", its @Column fields stored by name.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Model {

    private static final Map<Class<?>, List<Field>> columns = new HashMap<>();

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row (first save) or updates it; returns its Id. */
    public final Long save() {
        Class<? extends Model> type = getClass();
        ContentValues values = new ContentValues();
        for (Field field : getColumns(type)) {
            String name = field.getAnnotation(Column.class).name();
            Object value = get(field, this);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Model) {
                values.put(name, ((Model) value).getId());
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                values.put(name, ((Number) value).intValue());
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Enum) {
                values.put(name, ((Enum<?>) value).name());
            } else {
                // Types not handled above are stored as their toString() text, unlike
                // ActiveAndroid, which converts types such as Date and Calendar through its type
                // serializers; load then throws for such fields.
                values.put(name, value.toString());
            }
        }
        // The insert throws SQLException on failure here, unlike ActiveAndroid, whose insert
        // yields an Id of -1; neither branch notifies the content resolver of the change as
        // ActiveAndroid's save does.
        if (mId == null) {
            mId = ActiveAndroid.getDatabase(type).insertOrThrow(getTableName(type), null, values);
            ActiveAndroid.entities.put(key(type, mId), this);
        } else {
            ActiveAndroid.getDatabase(type).update(getTableName(type), values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        Class<? extends Model> type = getClass();
        ActiveAndroid.getDatabase(type).delete(getTableName(type), "Id = ?", new String[]{String.valueOf(mId)});
        ActiveAndroid.entities.remove(key(type, mId));
    }

    /** The rows of type whose foreignKey column holds this row's Id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        if (mId == null) {
            return new ArrayList<>();
        }
        return new Select().from(type).where(foreignKey + " = ?", mId).execute();
    }

    /** The row with this Id (the instance already loaded, if any), or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        Model entity = ActiveAndroid.entities.get(key(type, id));
        if (entity != null) {
            return type.cast(entity);
        }
        List<T> rows = new Select().from(type).where("Id = ?", id).execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Reads every row of the cursor into instances of type. */
    public static <T extends Model> List<T> fromCursor(Class<T> type, Cursor cursor) {
        List<T> rows = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("Id");
        while (cursor.moveToNext()) {
            long id = cursor.getLong(idIndex);
            Model entity = ActiveAndroid.entities.get(key(type, id));
            if (entity == null) {
                try {
                    entity = type.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("cannot create " + type.getName(), e);
                }
                entity.mId = id;
                ActiveAndroid.entities.put(key(type, id), entity);
            }
            entity.load(cursor);
            rows.add(type.cast(entity));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private void load(Cursor cursor) {
        for (Field field : getColumns(getClass())) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            if (index < 0) {
                continue;
            }
            Class<?> t = field.getType();
            Object value;
            if (cursor.isNull(index)) {
                if (t.isPrimitive()) {
                    continue;
                }
                value = null;
            } else if (t == String.class) {
                value = cursor.getString(index);
            } else if (t == int.class || t == Integer.class) {
                value = cursor.getInt(index);
            } else if (t == long.class || t == Long.class) {
                value = cursor.getLong(index);
            } else if (t == short.class || t == Short.class) {
                value = cursor.getShort(index);
            } else if (t == byte.class || t == Byte.class) {
                value = (byte) cursor.getInt(index);
            } else if (t == boolean.class || t == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (t == double.class || t == Double.class) {
                value = cursor.getDouble(index);
            } else if (t == float.class || t == Float.class) {
                value = cursor.getFloat(index);
            } else if (Model.class.isAssignableFrom(t)) {
                value = load((Class<? extends Model>) t, cursor.getLong(index));
            } else if (t.isEnum()) {
                value = Enum.valueOf((Class<Enum>) t, cursor.getString(index));
            } else {
                throw new IllegalArgumentException("unsupported column type " + t.getName());
            }
            try {
                field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** "CREATE TABLE IF NOT EXISTS" with "Id" and one column per @Column field. */
    static String createTableSql(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + getTableName(type)
                + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getColumns(type)) {
            Class<?> t = field.getType();
            String sqlType = "TEXT";
            if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
                    || t == Boolean.class || t == short.class || t == Short.class || t == byte.class
                    || t == Byte.class || Model.class.isAssignableFrom(t)) {
                sqlType = "INTEGER";
            } else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
                sqlType = "REAL";
            }
            // Only the column name and its type are written: any @Column options beyond the name,
            // and the REFERENCES clause that ActiveAndroid adds for Model columns, are ignored in
            // this stub.
            sql.append(", \"").append(field.getAnnotation(Column.class).name()).append("\" ").append(sqlType);
        }
        return sql.append(")").toString();
    }

    /** The @Column fields of type and its superclasses. */
    private static synchronized List<Field> getColumns(Class<?> type) {
        List<Field> fields = columns.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            columns.put(type, fields);
        }
        return fields;
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static String key(Class<?> type, Long id) {
        return getTableName(type) + "@" + id;
    }
}
