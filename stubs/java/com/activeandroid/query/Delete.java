// Stand-in for ActiveAndroid's Delete (ORM, not served): deletes the rows of a model's table matching a WHERE clause.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class Delete {

    private Class<? extends Model> type;
    private String where;
    private final List<String> args = new ArrayList<>();

    public Delete from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Delete where(String clause, Object... args) {
        where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        From.addArgs(this.args, args);
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase(type).delete(Model.getTableName(type), where, args.toArray(new String[0]));
    }
}
