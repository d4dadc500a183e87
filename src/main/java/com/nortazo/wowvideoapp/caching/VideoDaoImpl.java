/*
 * Stores CachedVideo objects in the SQLite table videos and reads them back through Room,
 * implementing VideoCacheDao. Every write goes through one insert adapter or through one of five
 * single-column UPDATE or DELETE statements. Each of these is prepared from the constructor, then
 * acquired per call, bound, executed inside a database transaction and released in a finally
 * block. Every read builds a RoomSQLiteQuery, looks up all eighteen column indexes by name and
 * copies each row into a CachedVideo, using the same null-checked conversions in every query
 * method. Dates cross the boundary as nullable Long values produced and consumed by DateConverter.
 * The two observe methods return Single values whose query runs when the Single is subscribed, not
 * when the method is called.
 */
package com.nortazo.wowvideoapp.caching;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * All methods share one RoomDatabase and one set of statement objects. Because the statement
 * fields are reused across calls, concurrent callers rely on SharedSQLiteStatement handing out a
 * separate compiled statement whenever the shared one is already in use. Each row read path pairs
 * its column names with CachedVideo setters by hand, so adding a column means editing the insert
 * query, the bind method and every read method together.
 */
public final class VideoDaoImpl implements VideoCacheDao {
    /**
     * Source of cursors and transactions, and owner of every statement below; each statement is
     * compiled against this database.
     */
    private final RoomDatabase database;

    /**
     * Writes a whole CachedVideo row at once. The bind order must follow the column list in
     * createQuery one-to-one, because placeholders are matched by position, not by name.
     */
    private final EntityInsertionAdapter<CachedVideo> insertionAdapter;

    /**
     * Used by updateFinished, not by a method with a matching name. It sets partially_downloaded,
     * which is the column getUnfinishedDownloads filters on.
     */
    private final SharedSQLiteStatement updatePartiallyDownloadedStatement;

    /**
     * Used by updateDownloadStatus. It sets downloaded, and the value 1 in that column is what
     * getCompleteDownloads, observeCount and observeAll select on.
     */
    private final SharedSQLiteStatement updateDownloadedStatement;

    /**
     * Used by updateDownloadDate. observeAll drops rows whose downloaded_date is NULL, so this
     * statement decides whether a downloaded row can appear there.
     */
    private final SharedSQLiteStatement updateDownloadedDateStatement;

    /**
     * Used by updateDownloadedBytes to overwrite the byte count stored so far for one video.
     */
    private final SharedSQLiteStatement updateActualDownloadSizeStatement;

    /**
     * Used by deleteById. It removes every row whose video_id matches the bound id under LIKE.
     */
    private final SharedSQLiteStatement deleteStatement;

    /**
     * Only builds the statement holders; no SQL runs here. Each createQuery string is compiled
     * later, when its statement is first acquired.
     */
    public VideoDaoImpl(final RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<CachedVideo>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that conflicts with the table's key is replaced whole.
                // Re-inserting a known video therefore also overwrites actual_download_size_bytes,
                // partially_downloaded, downloaded and downloaded_date with whatever the passed
                // entity holds, which can reset recorded progress.
                return "INSERT OR REPLACE INTO `videos` (`video_id`,`book_id`,`book_title`,`unit_id`,`unit_part_id`,`unit_number`,`unit_part_number`,`unit_type`,`type`,`thumbnail_uri`,`hls_uri`,`download_uri`,`download_size_bytes`,`actual_download_size_bytes`,`partially_downloaded`,`downloaded`,`downloaded_date`,`position`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final CachedVideo entity) {
                // Placeholders are 1-based and follow the column list above. For example, index 13
                // is download_size_bytes, taken from getSize, and index 14 is
                // actual_download_size_bytes, taken from getDownloadedBytes.
                statement.bindLong(1, entity.getVideoId());
                statement.bindLong(2, entity.getBookId());
                // Each nullable String is routed to bindNull when absent, so the column stores SQL
                // NULL. The read side turns that NULL back into a null field.
                if (entity.getTitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getTitle());
                }
                // Int and long getters are bound directly as numbers, so those columns always
                // receive a value, never NULL.
                statement.bindLong(4, entity.getUnitId());
                statement.bindLong(5, entity.getUnitPartId());
                statement.bindLong(6, entity.getUnitNumber());
                statement.bindLong(7, entity.getUnitPartNumber());
                if (entity.getUnitType() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getUnitType());
                }
                if (entity.getType() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getType());
                }
                // getUri fills thumbnail_uri. The read methods pass the same column back as the
                // constructor's tenth argument, so the value round-trips through that column.
                if (entity.getUri() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getUri());
                }
                if (entity.getHlsUri() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getHlsUri());
                }
                if (entity.getDownloadUri() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getDownloadUri());
                }
                statement.bindLong(13, entity.getSize());
                statement.bindLong(14, entity.getDownloadedBytes());
                // getFinished is stored in partially_downloaded and getDownloadStatus in
                // downloaded. The read methods undo exactly this pairing through setFinished and
                // setDownloadStatus, so both sides must change together.
                statement.bindLong(15, entity.getFinished());
                statement.bindLong(16, entity.getDownloadStatus());
                final Long _tmp;
                // The entity's date goes through DateConverter as a nullable Long. A null result
                // stores NULL in downloaded_date, which keeps the row out of observeAll until a
                // date is written.
                _tmp = DateConverter.toTimestamp(entity.getDownloadDate());
                if (_tmp == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindLong(17, _tmp);
                }
                statement.bindLong(18, entity.getPosition());
            }
        };
        // Parameter 1 is the new value and parameter 2 is the id, compared to video_id with LIKE.
        // The four update statements below share this same two-parameter layout.
        this.updatePartiallyDownloadedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Bound by updateFinished with the value passed as finished.
                final String query = "UPDATE videos SET partially_downloaded = ?  WHERE video_id LIKE ?";
                return query;
            }
        };
        this.updateDownloadedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Bound by updateDownloadStatus with the value passed as downloaded.
                final String query = "UPDATE videos SET downloaded = ?  WHERE video_id LIKE ?";
                return query;
            }
        };
        this.updateDownloadedDateStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Bound by updateDownloadDate with the timestamp from DateConverter, or with NULL.
                final String query = "UPDATE videos SET downloaded_date = ? WHERE video_id LIKE ?";
                return query;
            }
        };
        this.updateActualDownloadSizeStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Bound by updateDownloadedBytes with the byte count passed in.
                final String query = "UPDATE videos SET actual_download_size_bytes = ?  WHERE video_id LIKE ?";
                return query;
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Single parameter: the id to remove, compared with LIKE.
                final String query = "DELETE FROM videos WHERE video_id LIKE ?";
                return query;
            }
        };
    }

    /**
     * Returns no converter classes. DateConverter is called through its class name, so no
     * converter instance has to be supplied to this DAO.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<CachedVideo> getAll() {
        final String _sql = "SELECT * FROM videos";
        // Takes a pooled query with zero arguments. The finally block below must release it, or
        // the pool entry is never returned.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Room's check that this blocking read is not being made from inside a suspending
        // transaction; the check runs before the query executes.
        database.assertNotSuspendingTransaction();
        // The cursor is read directly rather than copied, and no cancellation signal is passed, so
        // the query cannot be cancelled once started.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Indexes are resolved once by column name before the loop. If any of these names
            // disappears from the schema, the lookup throws before a single row is read.
            final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
            final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "book_title");
            final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
            final int _cursorIndexOfUnitPartId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_id");
            final int _cursorIndexOfUnitNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_number");
            final int _cursorIndexOfUnitPartNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_number");
            final int _cursorIndexOfUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_type");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_uri");
            final int _cursorIndexOfHlsUri = CursorUtil.getColumnIndexOrThrow(_cursor, "hls_uri");
            final int _cursorIndexOfIconUri = CursorUtil.getColumnIndexOrThrow(_cursor, "download_uri");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "download_size_bytes");
            final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_download_size_bytes");
            final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "partially_downloaded");
            final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
            final int _cursorIndexOfDownloadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded_date");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
            // The list is presized to the cursor's row count, so adding rows does not grow it.
            final List<CachedVideo> _result = new ArrayList<CachedVideo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CachedVideo _item;
                final int _tmpVideoId;
                // video_id is read as an int here, although the lookup and update methods bind the
                // id as a String for their LIKE match.
                _tmpVideoId = _cursor.getInt(_cursorIndexOfVideoId);
                final int _tmpBookId;
                _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final int _tmpUnitId;
                _tmpUnitId = _cursor.getInt(_cursorIndexOfUnitId);
                final int _tmpUnitPartId;
                _tmpUnitPartId = _cursor.getInt(_cursorIndexOfUnitPartId);
                final int _tmpUnitNumber;
                _tmpUnitNumber = _cursor.getInt(_cursorIndexOfUnitNumber);
                final int _tmpUnitPartNumber;
                _tmpUnitPartNumber = _cursor.getInt(_cursorIndexOfUnitPartNumber);
                final String _tmpUnitType;
                if (_cursor.isNull(_cursorIndexOfUnitType)) {
                    _tmpUnitType = null;
                } else {
                    _tmpUnitType = _cursor.getString(_cursorIndexOfUnitType);
                }
                final String _tmpType;
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _tmpType = null;
                } else {
                    _tmpType = _cursor.getString(_cursorIndexOfType);
                }
                final String _tmpUri;
                if (_cursor.isNull(_cursorIndexOfUri)) {
                    _tmpUri = null;
                } else {
                    _tmpUri = _cursor.getString(_cursorIndexOfUri);
                }
                final String _tmpHlsUri;
                if (_cursor.isNull(_cursorIndexOfHlsUri)) {
                    _tmpHlsUri = null;
                } else {
                    _tmpHlsUri = _cursor.getString(_cursorIndexOfHlsUri);
                }
                final String _tmpIconUri;
                if (_cursor.isNull(_cursorIndexOfIconUri)) {
                    _tmpIconUri = null;
                } else {
                    _tmpIconUri = _cursor.getString(_cursorIndexOfIconUri);
                }
                final long _tmpSize;
                _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                // The constructor takes fourteen values. The four download-tracking fields are not
                // constructor arguments, so they are applied afterwards through setters.
                _item = new CachedVideo(_tmpVideoId,_tmpBookId,_tmpTitle,_tmpUnitId,_tmpUnitPartId,_tmpUnitNumber,_tmpUnitPartNumber,_tmpUnitType,_tmpType,_tmpUri,_tmpHlsUri,_tmpIconUri,_tmpSize,_tmpPosition);
                // Columns go to setters in the reverse of the bind pairing:
                // actual_download_size_bytes to setDownloadedBytes, partially_downloaded to
                // setFinished, downloaded to setDownloadStatus.
                _item.setDownloadedBytes(_cursor.getLong(_cursorIndexOfDownloadedBytes));
                _item.setFinished(_cursor.getInt(_cursorIndexOfFinished));
                _item.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
                // A NULL downloaded_date is passed to DateConverter.toDate as null, not as 0, so a
                // missing date is never confused with a timestamp of zero.
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDownloadDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDownloadDate);
                }
                _item.setDownloadDate(DateConverter.toDate(_tmp));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public CachedVideo getById(final String id) {
        final String _sql = "SELECT * FROM videos WHERE video_id LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null id binds SQL NULL. `video_id LIKE NULL` is never true, so no row matches and the
        // method returns null.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
            final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "book_title");
            final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
            final int _cursorIndexOfUnitPartId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_id");
            final int _cursorIndexOfUnitNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_number");
            final int _cursorIndexOfUnitPartNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_number");
            final int _cursorIndexOfUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_type");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_uri");
            final int _cursorIndexOfHlsUri = CursorUtil.getColumnIndexOrThrow(_cursor, "hls_uri");
            final int _cursorIndexOfIconUri = CursorUtil.getColumnIndexOrThrow(_cursor, "download_uri");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "download_size_bytes");
            final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_download_size_bytes");
            final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "partially_downloaded");
            final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
            final int _cursorIndexOfDownloadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded_date");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
            final CachedVideo _result;
            // moveToFirst is false on an empty result, which selects the null branch below instead
            // of building a CachedVideo.
            if (_cursor.moveToFirst()) {
                final int _tmpVideoId;
                _tmpVideoId = _cursor.getInt(_cursorIndexOfVideoId);
                final int _tmpBookId;
                _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final int _tmpUnitId;
                _tmpUnitId = _cursor.getInt(_cursorIndexOfUnitId);
                final int _tmpUnitPartId;
                _tmpUnitPartId = _cursor.getInt(_cursorIndexOfUnitPartId);
                final int _tmpUnitNumber;
                _tmpUnitNumber = _cursor.getInt(_cursorIndexOfUnitNumber);
                final int _tmpUnitPartNumber;
                _tmpUnitPartNumber = _cursor.getInt(_cursorIndexOfUnitPartNumber);
                final String _tmpUnitType;
                if (_cursor.isNull(_cursorIndexOfUnitType)) {
                    _tmpUnitType = null;
                } else {
                    _tmpUnitType = _cursor.getString(_cursorIndexOfUnitType);
                }
                final String _tmpType;
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _tmpType = null;
                } else {
                    _tmpType = _cursor.getString(_cursorIndexOfType);
                }
                final String _tmpUri;
                if (_cursor.isNull(_cursorIndexOfUri)) {
                    _tmpUri = null;
                } else {
                    _tmpUri = _cursor.getString(_cursorIndexOfUri);
                }
                final String _tmpHlsUri;
                if (_cursor.isNull(_cursorIndexOfHlsUri)) {
                    _tmpHlsUri = null;
                } else {
                    _tmpHlsUri = _cursor.getString(_cursorIndexOfHlsUri);
                }
                final String _tmpIconUri;
                if (_cursor.isNull(_cursorIndexOfIconUri)) {
                    _tmpIconUri = null;
                } else {
                    _tmpIconUri = _cursor.getString(_cursorIndexOfIconUri);
                }
                final long _tmpSize;
                _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                _result = new CachedVideo(_tmpVideoId,_tmpBookId,_tmpTitle,_tmpUnitId,_tmpUnitPartId,_tmpUnitNumber,_tmpUnitPartNumber,_tmpUnitType,_tmpType,_tmpUri,_tmpHlsUri,_tmpIconUri,_tmpSize,_tmpPosition);
                _result.setDownloadedBytes(_cursor.getLong(_cursorIndexOfDownloadedBytes));
                _result.setFinished(_cursor.getInt(_cursorIndexOfFinished));
                _result.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDownloadDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDownloadDate);
                }
                _result.setDownloadDate(DateConverter.toDate(_tmp));
            } else {
                // Callers must handle null here, because no exception signals a missing video.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int updateDownloadDate(final String id, final Date date) {
        database.assertNotSuspendingTransaction();
        // The shared statement is acquired before binding and always released in the finally block
        // after the transaction ends.
        final SupportSQLiteStatement _stmt = updateDownloadedDateStatement.acquire();
        final Long _tmp;
        // A null conversion result binds NULL, which clears downloaded_date and removes the row
        // from observeAll.
        _tmp = DateConverter.toTimestamp(date);
        if (_tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindLong(1, _tmp);
        }
        if (id == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, id);
        }
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the change back. The exception still propagates to the caller.
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            // The release happens after endTransaction so the next caller can reuse the same
            // compiled statement.
            updateDownloadedDateStatement.release(_stmt);
        }
    }

    @Override
    public int updateDownloadStatus(final String id, final int downloaded) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = updateDownloadedStatement.acquire();
        // The status value is bound first because it is placeholder 1; the id follows as
        // placeholder 2.
        _stmt.bindLong(1, downloaded);
        if (id == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, id);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            updateDownloadedStatement.release(_stmt);
        }
    }

    @Override
    public int updateFinished(final String id, final int finished) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = updatePartiallyDownloadedStatement.acquire();
        _stmt.bindLong(1, finished);
        if (id == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, id);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            updatePartiallyDownloadedStatement.release(_stmt);
        }
    }

    @Override
    public int updateDownloadedBytes(final String id, final long downloadedSoFar) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = updateActualDownloadSizeStatement.acquire();
        _stmt.bindLong(1, downloadedSoFar);
        if (id == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, id);
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            updateActualDownloadSizeStatement.release(_stmt);
        }
    }

    @Override
    public void insert(final CachedVideo video) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The adapter acquires its statement, binds all eighteen values, executes the insert
            // and releases the statement by itself.
            insertionAdapter.insert(video);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<CachedVideo> getCompleteDownloads() {
        final String _sql = "SELECT * FROM videos WHERE downloaded = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
            final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "book_title");
            final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
            final int _cursorIndexOfUnitPartId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_id");
            final int _cursorIndexOfUnitNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_number");
            final int _cursorIndexOfUnitPartNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_number");
            final int _cursorIndexOfUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_type");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_uri");
            final int _cursorIndexOfHlsUri = CursorUtil.getColumnIndexOrThrow(_cursor, "hls_uri");
            final int _cursorIndexOfIconUri = CursorUtil.getColumnIndexOrThrow(_cursor, "download_uri");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "download_size_bytes");
            final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_download_size_bytes");
            final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "partially_downloaded");
            final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
            final int _cursorIndexOfDownloadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded_date");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
            final List<CachedVideo> _result = new ArrayList<CachedVideo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CachedVideo _item;
                final int _tmpVideoId;
                _tmpVideoId = _cursor.getInt(_cursorIndexOfVideoId);
                final int _tmpBookId;
                _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final int _tmpUnitId;
                _tmpUnitId = _cursor.getInt(_cursorIndexOfUnitId);
                final int _tmpUnitPartId;
                _tmpUnitPartId = _cursor.getInt(_cursorIndexOfUnitPartId);
                final int _tmpUnitNumber;
                _tmpUnitNumber = _cursor.getInt(_cursorIndexOfUnitNumber);
                final int _tmpUnitPartNumber;
                _tmpUnitPartNumber = _cursor.getInt(_cursorIndexOfUnitPartNumber);
                final String _tmpUnitType;
                if (_cursor.isNull(_cursorIndexOfUnitType)) {
                    _tmpUnitType = null;
                } else {
                    _tmpUnitType = _cursor.getString(_cursorIndexOfUnitType);
                }
                final String _tmpType;
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _tmpType = null;
                } else {
                    _tmpType = _cursor.getString(_cursorIndexOfType);
                }
                final String _tmpUri;
                if (_cursor.isNull(_cursorIndexOfUri)) {
                    _tmpUri = null;
                } else {
                    _tmpUri = _cursor.getString(_cursorIndexOfUri);
                }
                final String _tmpHlsUri;
                if (_cursor.isNull(_cursorIndexOfHlsUri)) {
                    _tmpHlsUri = null;
                } else {
                    _tmpHlsUri = _cursor.getString(_cursorIndexOfHlsUri);
                }
                final String _tmpIconUri;
                if (_cursor.isNull(_cursorIndexOfIconUri)) {
                    _tmpIconUri = null;
                } else {
                    _tmpIconUri = _cursor.getString(_cursorIndexOfIconUri);
                }
                final long _tmpSize;
                _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                _item = new CachedVideo(_tmpVideoId,_tmpBookId,_tmpTitle,_tmpUnitId,_tmpUnitPartId,_tmpUnitNumber,_tmpUnitPartNumber,_tmpUnitType,_tmpType,_tmpUri,_tmpHlsUri,_tmpIconUri,_tmpSize,_tmpPosition);
                _item.setDownloadedBytes(_cursor.getLong(_cursorIndexOfDownloadedBytes));
                _item.setFinished(_cursor.getInt(_cursorIndexOfFinished));
                // Every item built here gets a download status of 1, because the WHERE clause
                // admits only those rows.
                _item.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDownloadDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDownloadDate);
                }
                _item.setDownloadDate(DateConverter.toDate(_tmp));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteById(final String id) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        if (id == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, id);
        }
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteStatement.release(_stmt);
        }
    }

    @Override
    public Single<Integer> observeCount() {
        // COUNT(downloaded) counts non-NULL values, and the WHERE clause already requires
        // downloaded = 1, so the result equals the number of matching rows.
        final String _sql = "SELECT COUNT(downloaded) FROM videos WHERE downloaded = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createSingle(new Callable<Integer>() {
            @Override
            public Integer call() {
                // A new cursor is opened and closed on each run, but the statement is kept so
                // later subscriptions can reuse it.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    // No row or a NULL value fails the Single
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The query cannot be released after the first run because later subscriptions reuse
            // it, so it is returned to the pool only when this Callable is garbage-collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public List<CachedVideo> getUnfinishedDownloads() {
        final String _sql = "SELECT * FROM videos WHERE partially_downloaded = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
            final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "book_title");
            final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
            final int _cursorIndexOfUnitPartId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_id");
            final int _cursorIndexOfUnitNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_number");
            final int _cursorIndexOfUnitPartNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_number");
            final int _cursorIndexOfUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_type");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_uri");
            final int _cursorIndexOfHlsUri = CursorUtil.getColumnIndexOrThrow(_cursor, "hls_uri");
            final int _cursorIndexOfIconUri = CursorUtil.getColumnIndexOrThrow(_cursor, "download_uri");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "download_size_bytes");
            final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_download_size_bytes");
            final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "partially_downloaded");
            final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
            final int _cursorIndexOfDownloadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded_date");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
            final List<CachedVideo> _result = new ArrayList<CachedVideo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CachedVideo _item;
                final int _tmpVideoId;
                _tmpVideoId = _cursor.getInt(_cursorIndexOfVideoId);
                final int _tmpBookId;
                _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final int _tmpUnitId;
                _tmpUnitId = _cursor.getInt(_cursorIndexOfUnitId);
                final int _tmpUnitPartId;
                _tmpUnitPartId = _cursor.getInt(_cursorIndexOfUnitPartId);
                final int _tmpUnitNumber;
                _tmpUnitNumber = _cursor.getInt(_cursorIndexOfUnitNumber);
                final int _tmpUnitPartNumber;
                _tmpUnitPartNumber = _cursor.getInt(_cursorIndexOfUnitPartNumber);
                final String _tmpUnitType;
                if (_cursor.isNull(_cursorIndexOfUnitType)) {
                    _tmpUnitType = null;
                } else {
                    _tmpUnitType = _cursor.getString(_cursorIndexOfUnitType);
                }
                final String _tmpType;
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _tmpType = null;
                } else {
                    _tmpType = _cursor.getString(_cursorIndexOfType);
                }
                final String _tmpUri;
                if (_cursor.isNull(_cursorIndexOfUri)) {
                    _tmpUri = null;
                } else {
                    _tmpUri = _cursor.getString(_cursorIndexOfUri);
                }
                final String _tmpHlsUri;
                if (_cursor.isNull(_cursorIndexOfHlsUri)) {
                    _tmpHlsUri = null;
                } else {
                    _tmpHlsUri = _cursor.getString(_cursorIndexOfHlsUri);
                }
                final String _tmpIconUri;
                if (_cursor.isNull(_cursorIndexOfIconUri)) {
                    _tmpIconUri = null;
                } else {
                    _tmpIconUri = _cursor.getString(_cursorIndexOfIconUri);
                }
                final long _tmpSize;
                _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                _item = new CachedVideo(_tmpVideoId,_tmpBookId,_tmpTitle,_tmpUnitId,_tmpUnitPartId,_tmpUnitNumber,_tmpUnitPartNumber,_tmpUnitType,_tmpType,_tmpUri,_tmpHlsUri,_tmpIconUri,_tmpSize,_tmpPosition);
                _item.setDownloadedBytes(_cursor.getLong(_cursorIndexOfDownloadedBytes));
                // setFinished receives partially_downloaded, so every item returned here has a
                // finished value of 1.
                _item.setFinished(_cursor.getInt(_cursorIndexOfFinished));
                _item.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDownloadDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDownloadDate);
                }
                _item.setDownloadDate(DateConverter.toDate(_tmp));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Single<List<CachedVideo>> observeAll() {
        // Sort keys: book_id ascending, unit_type descending, unit_number ascending, then type
        // ranked Intro 1, Story 2, Song 3, then position. Any other type gets a NULL rank, which
        // SQLite sorts first in ascending order, so it comes before Intro. Example: three rows in
        // one book, unit type and unit number with Song at position 0, Intro at 2 and Story at 1
        // come out Intro, Story, Song. The matching uses LIKE, so 'intro' ranks like 'Intro' for
        // ASCII letters.
        final String _sql = "SELECT * FROM videos WHERE downloaded = 1 AND downloaded_date IS NOT NULL ORDER BY book_id, unit_type DESC, unit_number, (case when type LIKE 'Intro' then 1 when type LIKE 'Story' then 2 when type like 'Song' then 3 end) asc, position";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createSingle(new Callable<List<CachedVideo>>() {
            @Override
            public List<CachedVideo> call() {
                // Each subscription opens its own cursor. An empty result gives an empty list
                // here, not the error that observeCount raises on a missing value.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
                    final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "book_title");
                    final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
                    final int _cursorIndexOfUnitPartId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_id");
                    final int _cursorIndexOfUnitNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_number");
                    final int _cursorIndexOfUnitPartNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_part_number");
                    final int _cursorIndexOfUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_type");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_uri");
                    final int _cursorIndexOfHlsUri = CursorUtil.getColumnIndexOrThrow(_cursor, "hls_uri");
                    final int _cursorIndexOfIconUri = CursorUtil.getColumnIndexOrThrow(_cursor, "download_uri");
                    final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "download_size_bytes");
                    final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_download_size_bytes");
                    final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "partially_downloaded");
                    final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
                    final int _cursorIndexOfDownloadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded_date");
                    final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
                    final List<CachedVideo> _result = new ArrayList<CachedVideo>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final CachedVideo _item;
                        final int _tmpVideoId;
                        _tmpVideoId = _cursor.getInt(_cursorIndexOfVideoId);
                        final int _tmpBookId;
                        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
                        final String _tmpTitle;
                        if (_cursor.isNull(_cursorIndexOfTitle)) {
                            _tmpTitle = null;
                        } else {
                            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        }
                        final int _tmpUnitId;
                        _tmpUnitId = _cursor.getInt(_cursorIndexOfUnitId);
                        final int _tmpUnitPartId;
                        _tmpUnitPartId = _cursor.getInt(_cursorIndexOfUnitPartId);
                        final int _tmpUnitNumber;
                        _tmpUnitNumber = _cursor.getInt(_cursorIndexOfUnitNumber);
                        final int _tmpUnitPartNumber;
                        _tmpUnitPartNumber = _cursor.getInt(_cursorIndexOfUnitPartNumber);
                        final String _tmpUnitType;
                        if (_cursor.isNull(_cursorIndexOfUnitType)) {
                            _tmpUnitType = null;
                        } else {
                            _tmpUnitType = _cursor.getString(_cursorIndexOfUnitType);
                        }
                        final String _tmpType;
                        if (_cursor.isNull(_cursorIndexOfType)) {
                            _tmpType = null;
                        } else {
                            _tmpType = _cursor.getString(_cursorIndexOfType);
                        }
                        final String _tmpUri;
                        if (_cursor.isNull(_cursorIndexOfUri)) {
                            _tmpUri = null;
                        } else {
                            _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        }
                        final String _tmpHlsUri;
                        if (_cursor.isNull(_cursorIndexOfHlsUri)) {
                            _tmpHlsUri = null;
                        } else {
                            _tmpHlsUri = _cursor.getString(_cursorIndexOfHlsUri);
                        }
                        final String _tmpIconUri;
                        if (_cursor.isNull(_cursorIndexOfIconUri)) {
                            _tmpIconUri = null;
                        } else {
                            _tmpIconUri = _cursor.getString(_cursorIndexOfIconUri);
                        }
                        final long _tmpSize;
                        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                        final int _tmpPosition;
                        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                        _item = new CachedVideo(_tmpVideoId,_tmpBookId,_tmpTitle,_tmpUnitId,_tmpUnitPartId,_tmpUnitNumber,_tmpUnitPartNumber,_tmpUnitType,_tmpType,_tmpUri,_tmpHlsUri,_tmpIconUri,_tmpSize,_tmpPosition);
                        _item.setDownloadedBytes(_cursor.getLong(_cursorIndexOfDownloadedBytes));
                        _item.setFinished(_cursor.getInt(_cursorIndexOfFinished));
                        // Every item here has a download status of 1 and a non-null value in the
                        // date column, because the WHERE clause requires both.
                        _item.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfDownloadDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfDownloadDate);
                        }
                        _item.setDownloadDate(DateConverter.toDate(_tmp));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Same reason as in observeCount: the query is shared by every subscription, so it is
            // returned to the pool only when this Callable is collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
