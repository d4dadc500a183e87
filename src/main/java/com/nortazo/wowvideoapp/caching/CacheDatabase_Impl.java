/*
 * Concrete database that builds Room's open helper for schema version 2. A fresh file gets both
 * tables created. An older file is migrated or, during destructive migration, dropped. The on-disk
 * schema is then checked against the expected column definitions before use. `onOpen` stores the
 * database and starts the invalidation tracker, which watches both tables so observing queries
 * re-run after writes. DAO instances are created lazily and cached in volatile fields.
 */
package com.nortazo.wowvideoapp.caching;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CacheDatabase_Impl extends CacheDatabase {
    /**
     * Volatile so the unlocked null check in `bookDao()` sees a fully constructed instance.
     */
    private volatile BookDao bookDao;
    private volatile VideoCacheDao videoDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // These table names must match the CREATE TABLE statements; a new table also needs adding
        // here and in `performClear`.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "books","videos");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 2 is the schema version; it must equal the target of CacheDatabase's 1→2 migration,
        // or opening an older file would find no migration path.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // `colour` is the last column and nullable TEXT, the same as the ALTER TABLE in
                // the migration adds, so fresh and migrated databases pass the same validation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `books` (`book_id` INTEGER NOT NULL, `icon_uri` TEXT, `book_title` TEXT, `subscription_date` TEXT, `position` INTEGER NOT NULL, `colour` TEXT, PRIMARY KEY(`book_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `videos` (`video_id` INTEGER NOT NULL, `book_id` INTEGER NOT NULL, `book_title` TEXT, `unit_id` INTEGER NOT NULL, `unit_part_id` INTEGER NOT NULL, `unit_number` INTEGER NOT NULL, `unit_part_number` INTEGER NOT NULL, `unit_type` TEXT, `type` TEXT, `thumbnail_uri` TEXT, `hls_uri` TEXT, `download_uri` TEXT, `download_size_bytes` INTEGER NOT NULL, `actual_download_size_bytes` INTEGER NOT NULL, `partially_downloaded` INTEGER NOT NULL, `downloaded` INTEGER NOT NULL, `downloaded_date` INTEGER, `position` INTEGER NOT NULL, PRIMARY KEY(`video_id`))");
                // The hash written here is the same string passed as the first hash argument
                // below, which lets Room notice when the stored schema belongs to another
                // definition.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e9daa5413a609fac6dff691b03d4c266')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs during destructive migration: both tables are dropped, and each registered
                // callback is told afterwards.
                _db.execSQL("DROP TABLE IF EXISTS `books`");
                _db.execSQL("DROP TABLE IF EXISTS `videos`");
                // `mCallbacks` is null when the builder registered no callbacks; the builder in
                // CacheDatabase adds only a migration.
                if (CacheDatabase_Impl.this.mCallbacks != null) {
                    int _size = CacheDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        CacheDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (CacheDatabase_Impl.this.mCallbacks != null) {
                    int _size = CacheDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        CacheDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored before the invalidation tracker is initialised on it, and
                // before callbacks see the open.
                CacheDatabase_Impl.this.mDatabase = _db;
                CacheDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (CacheDatabase_Impl.this.mCallbacks != null) {
                    int _size = CacheDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        CacheDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Runs before any migration such as the `colour` ALTER TABLE; neither table
                // declared here is an FTS table.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Column arguments are name, type, not-null, primary-key position (1 for the key,
                // 0 otherwise), default value and origin. For example, book_id is INTEGER NOT NULL
                // PRIMARY KEY, so it is true, 1.
                final HashMap<String, TableInfo.Column> _columnsBooks = new HashMap<>(6);
                _columnsBooks.put("book_id", new TableInfo.Column("book_id", "INTEGER", true, 1, null, 1));
                _columnsBooks.put("icon_uri", new TableInfo.Column("icon_uri", "TEXT", false, 0, null, 1));
                _columnsBooks.put("book_title", new TableInfo.Column("book_title", "TEXT", false, 0, null, 1));
                _columnsBooks.put("subscription_date", new TableInfo.Column("subscription_date", "TEXT", false, 0, null, 1));
                _columnsBooks.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                _columnsBooks.put("colour", new TableInfo.Column("colour", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBooks = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesBooks = new HashSet<>(0);
                final TableInfo _infoBooks = new TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks);
                final TableInfo _existingBooks = TableInfo.read(_db, "books");
                // A file whose books table differs, for example one still lacking `colour`, fails
                // here. Room then refuses to open it and reports the expected and found table
                // descriptions.
                if (!_infoBooks.equals(_existingBooks)) {
                    return new RoomOpenHelper.ValidationResult(false, "books(com.nortazo.wowvideoapp.caching.CachedBook).\n"
                            + " Expected:\n" + _infoBooks + "\n"
                            + " Found:\n" + _existingBooks);
                }
                // Eighteen columns, matching the videos CREATE TABLE one for one; only the TEXT
                // columns and `downloaded_date` are nullable.
                final HashMap<String, TableInfo.Column> _columnsVideos = new HashMap<>(18);
                _columnsVideos.put("video_id", new TableInfo.Column("video_id", "INTEGER", true, 1, null, 1));
                _columnsVideos.put("book_id", new TableInfo.Column("book_id", "INTEGER", true, 0, null, 1));
                _columnsVideos.put("book_title", new TableInfo.Column("book_title", "TEXT", false, 0, null, 1));
                _columnsVideos.put("unit_id", new TableInfo.Column("unit_id", "INTEGER", true, 0, null, 1));
                _columnsVideos.put("unit_part_id", new TableInfo.Column("unit_part_id", "INTEGER", true, 0, null, 1));
                _columnsVideos.put("unit_number", new TableInfo.Column("unit_number", "INTEGER", true, 0, null, 1));
                _columnsVideos.put("unit_part_number", new TableInfo.Column("unit_part_number", "INTEGER", true, 0, null, 1));
                _columnsVideos.put("unit_type", new TableInfo.Column("unit_type", "TEXT", false, 0, null, 1));
                _columnsVideos.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsVideos.put("thumbnail_uri", new TableInfo.Column("thumbnail_uri", "TEXT", false, 0, null, 1));
                _columnsVideos.put("hls_uri", new TableInfo.Column("hls_uri", "TEXT", false, 0, null, 1));
                _columnsVideos.put("download_uri", new TableInfo.Column("download_uri", "TEXT", false, 0, null, 1));
                _columnsVideos.put("download_size_bytes", new TableInfo.Column("download_size_bytes", "INTEGER", true, 0, null, 1));
                _columnsVideos.put("actual_download_size_bytes", new TableInfo.Column("actual_download_size_bytes", "INTEGER", true, 0, null, 1));
                _columnsVideos.put("partially_downloaded", new TableInfo.Column("partially_downloaded", "INTEGER", true, 0, null, 1));
                _columnsVideos.put("downloaded", new TableInfo.Column("downloaded", "INTEGER", true, 0, null, 1));
                _columnsVideos.put("downloaded_date", new TableInfo.Column("downloaded_date", "INTEGER", false, 0, null, 1));
                _columnsVideos.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysVideos = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesVideos = new HashSet<>(0);
                final TableInfo _infoVideos = new TableInfo("videos", _columnsVideos, _foreignKeysVideos, _indicesVideos);
                final TableInfo _existingVideos = TableInfo.read(_db, "videos");
                // Checked only after books has passed; the first mismatching table decides the
                // error message.
                if (!_infoVideos.equals(_existingVideos)) {
                    return new RoomOpenHelper.ValidationResult(false, "videos(com.nortazo.wowvideoapp.caching.CachedVideo).\n"
                            + " Expected:\n" + _infoVideos + "\n"
                            + " Found:\n" + _existingVideos);
                }
                // Reached only when both tables match exactly.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "e9daa5413a609fac6dff691b03d4c266", "c19f9957286690a7199a232dd2527b05");
        // The SQLite configuration takes its name and context from Room's config and uses the
        // callback above, and the configured factory builds the actual helper.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Deletes all rows from both tables but keeps the schema; false means no foreign keys need
        // disabling, and none are declared.
        super.performClear(false, "books", "videos");
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations; the 1→2 step comes only from the manual migration added in
        // CacheDatabase.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // BookDao is served by BookDaoImpl and VideoCacheDao by VideoDaoImpl, the same pairing
        // used by bookDao() and videoDao() below.
        _typeConvertersMap.put(BookDao.class, BookDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(VideoCacheDao.class, VideoDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public BookDao bookDao() {
        // Double-checked locking: after first creation the DAO is returned without taking the
        // lock, and the second check stops two threads from creating two instances.
        if (bookDao != null) return bookDao;
        synchronized (this) {
            if (bookDao == null) bookDao = new BookDaoImpl(this);

            return bookDao;
        }
    }

    @Override
    public VideoCacheDao videoDao() {
        // Same lazy, locked creation as `bookDao()`, sharing the database instance as its lock.
        if (videoDao != null) return videoDao;
        synchronized (this) {
            if (videoDao == null) videoDao = new VideoDaoImpl(this);

            return videoDao;
        }
    }
}
