package com.nortazo.wowvideoapp.caching;

import java.util.List;

/**
 * Data access for Book rows. getAll returns the full list as a stream rather than a single result.
 */
public interface VideoDao {
    e.a.n<List<Book>> getAll();

    Book getById(int bookId);

    void insert(Book... books);

    void delete(Book book);
}
