// Stand-in for ActiveAndroid's From (ORM, not served): the table, WHERE (ANDed), ORDER BY and LIMIT of a Select; execute loads the rows.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class From {

    private final Class<? extends Model> type;
    private String where;
    private final List<String> args = new ArrayList<>();
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From where(String clause, Object... args) {
        where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        addArgs(this.args, args);
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String sql = "SELECT * FROM " + Model.getTableName(type)
                + (where != null ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "")
                + (limit != null ? " LIMIT " + limit : "");
        Cursor cursor = ActiveAndroid.getDatabase(type).rawQuery(sql, args.toArray(new String[0]));
        try {
            return (List<T>) Model.fromCursor(type, cursor);
        } finally {
            cursor.close();
        }
    }

    /** Arguments as SQLite sees them: booleans 1/0, models their Id. */
    static void addArgs(List<String> out, Object[] args) {
        for (Object arg : args) {
            if (arg instanceof Boolean) {
                out.add((Boolean) arg ? "1" : "0");
            } else if (arg instanceof Model) {
                out.add(String.valueOf(((Model) arg).getId()));
            } else {
                out.add(String.valueOf(arg));
            }
        }
    }
}
