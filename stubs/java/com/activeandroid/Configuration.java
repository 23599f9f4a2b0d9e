// Stand-in for ActiveAndroid's Configuration (ORM, not served): the database name (manifest meta-data AA_DB_NAME) and the model classes.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    private final Context context;
    private final String databaseName;
    private final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, String databaseName, List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.databaseName = databaseName;
        this.modelClasses = modelClasses;
    }

    public Context getContext() {
        return context;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public List<Class<? extends Model>> getModelClasses() {
        return modelClasses;
    }

    public static class Builder {

        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... classes) {
            for (Class<? extends Model> c : classes) {
                modelClasses.add(c);
            }
            return this;
        }

        /**
         * With no addModelClasses call this stub keeps an empty model list, unlike ActiveAndroid,
         * which then reads the AA_MODELS meta-data or scans the app's classes; it also reads no
         * AA_DB_VERSION.
         */
        public Configuration create() {
            String name = null;
            try {
                Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (metaData != null) {
                    name = metaData.getString("AA_DB_NAME");
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no meta-data: the default name below
            }
            return new Configuration(context, name != null ? name : "Application.db", modelClasses);
        }
    }
}
