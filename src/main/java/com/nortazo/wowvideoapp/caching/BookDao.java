package com.nortazo.wowvideoapp.caching;

import java.util.List;

/**
 * Data access for Book rows. getAll returns the full list through a Single, read when subscribed.
 */
public interface BookDao {
    io.reactivex.Single<List<Book>> getAll();

    /**
     * Returns the row directly rather than through a Single as getAll does.
     */
    Book getById(int bookId);

    void insert(Book... books);

    void insert(Book book);
}
