/*
 * Room database for the books and videos tables that hands out their DAOs. `getInstance` builds it
 * lazily once under the class lock and adds a manual migration from version 1 to 2.
 */
package com.nortazo.wowvideoapp.caching;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class CacheDatabase extends RoomDatabase {

    private static CacheDatabase instance;

    public abstract BookDao bookDao();
    public abstract VideoCacheDao videoDao();

    public static synchronized CacheDatabase getInstance(final Context context) {
        if (instance == null) {
            // Version 2 adds the colour column to books
            final Migration migration = new Migration(1, 2) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    // Rows that already exist get NULL in the new column.
                    database.execSQL("ALTER TABLE books ADD COLUMN colour TEXT");
                }
            };

            // Uses the application context so the singleton holds no reference to the caller's
            // Activity or other short-lived context.
            instance =
                Room.databaseBuilder(context.getApplicationContext(), CacheDatabase.class, "cache-database")
                    .addMigrations(migration)
                    .build();
        }

        return instance;
    }
}
