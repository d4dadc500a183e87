/*
 * Stores and reads Book rows in the books table through a Room RoomDatabase. Writes go through one
 * EntityInsertionAdapter whose INSERT OR REPLACE statement overwrites a conflicting row, and each
 * insert call runs in its own transaction. Reads map each cursor row back into a Book by column
 * name, turning SQL NULL into null for the four text columns. getAll defers its query into an
 * RxJava Single, while getById queries on the calling thread and returns at once.
 */
package com.nortazo.wowvideoapp.caching;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class BookDaoImpl implements BookDao {
  private final RoomDatabase database;

  /**
   * Prepared insert shared by both insert overloads; bind fills its placeholders in the same order
   * as the column list in createQuery.
   */
  private final EntityInsertionAdapter<Book> insertionAdapter;

  public BookDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Book>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE makes SQLite delete a row that clashes on a unique or primary key before
        // inserting, so inserting a book that already exists updates it instead of failing.
        return "INSERT OR REPLACE INTO `books` (`book_id`,`icon_uri`,`book_title`,`subscription_date`,`position`,`colour`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Book value) {
        stmt.bindLong(1, value.getBookId());
        if (value.getIconUri() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIconUri());
        }
        if (value.getBookTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBookTitle());
        }
        if (value.getSubscriptionDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSubscriptionDate());
        }
        stmt.bindLong(5, value.getPosition());
        if (value.getColour() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getColour());
        }
      }
    };
  }

  /**
   * No type converters are needed because every column maps directly to an int or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Single<List<Book>> getAll() {
    final String _sql = "SELECT * FROM books";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<Book>>() {
      @Override
      public List<Book> call() {
        // The false and null arguments mean the cursor is not copied and no cancellation signal is
        // used.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Indexes are resolved once by name before the loop, so the column order of SELECT *
          // does not matter; a missing column makes getColumnIndexOrThrow throw.
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfIconUri = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_uri");
          final int _cursorIndexOfBookTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "book_title");
          final int _cursorIndexOfSubscriptionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "subscription_date");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfColour = CursorUtil.getColumnIndexOrThrow(_cursor, "colour");
          // Presizing to the row count avoids regrowing the list while rows are added.
          final List<Book> _result = new ArrayList<Book>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Book _item;
            final int _tmpBookId;
            _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpIconUri;
            if (_cursor.isNull(_cursorIndexOfIconUri)) {
              _tmpIconUri = null;
            } else {
              _tmpIconUri = _cursor.getString(_cursorIndexOfIconUri);
            }
            final String _tmpBookTitle;
            if (_cursor.isNull(_cursorIndexOfBookTitle)) {
              _tmpBookTitle = null;
            } else {
              _tmpBookTitle = _cursor.getString(_cursorIndexOfBookTitle);
            }
            final String _tmpSubscriptionDate;
            if (_cursor.isNull(_cursorIndexOfSubscriptionDate)) {
              _tmpSubscriptionDate = null;
            } else {
              _tmpSubscriptionDate = _cursor.getString(_cursorIndexOfSubscriptionDate);
            }
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final String _tmpColour;
            if (_cursor.isNull(_cursorIndexOfColour)) {
              _tmpColour = null;
            } else {
              _tmpColour = _cursor.getString(_cursorIndexOfColour);
            }
            _item = new Book(_tmpBookId,_tmpIconUri,_tmpBookTitle,_tmpSubscriptionDate,_tmpPosition,_tmpColour);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Book getById(int id) {
    // The id is bound as the only argument at index 1; only the first row returned is read, and
    // null comes back when nothing matches.
    final String _sql = "SELECT * FROM books WHERE book_id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Room's guard that this blocking query is not issued from within a suspending transaction.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
      final int _cursorIndexOfIconUri = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_uri");
      final int _cursorIndexOfBookTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "book_title");
      final int _cursorIndexOfSubscriptionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "subscription_date");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfColour = CursorUtil.getColumnIndexOrThrow(_cursor, "colour");
      final Book _result;
      // moveToFirst returns false on an empty cursor, which leads to the null result below.
      if (_cursor.moveToFirst()) {
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        final String _tmpIconUri;
        if (_cursor.isNull(_cursorIndexOfIconUri)) {
          _tmpIconUri = null;
        } else {
          _tmpIconUri = _cursor.getString(_cursorIndexOfIconUri);
        }
        final String _tmpBookTitle;
        if (_cursor.isNull(_cursorIndexOfBookTitle)) {
          _tmpBookTitle = null;
        } else {
          _tmpBookTitle = _cursor.getString(_cursorIndexOfBookTitle);
        }
        final String _tmpSubscriptionDate;
        if (_cursor.isNull(_cursorIndexOfSubscriptionDate)) {
          _tmpSubscriptionDate = null;
        } else {
          _tmpSubscriptionDate = _cursor.getString(_cursorIndexOfSubscriptionDate);
        }
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final String _tmpColour;
        if (_cursor.isNull(_cursorIndexOfColour)) {
          _tmpColour = null;
        } else {
          _tmpColour = _cursor.getString(_cursorIndexOfColour);
        }
        _result = new Book(_tmpBookId,_tmpIconUri,_tmpBookTitle,_tmpSubscriptionDate,_tmpPosition,_tmpColour);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released here because this statement is used only synchronously within this call.
      _statement.release();
    }
  }

  @Override
  public void insert(Book... books) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.insertionAdapter.insert(books);
      // Must come after the insert and before endTransaction; without it endTransaction discards
      // the writes.
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void insert(Book book) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.insertionAdapter.insert(book);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }
}
