/*
 * Builds local Book records from backend book models, stores them through the CacheDatabase book
 * DAO and reads them back, wrapping the work in RxJava Singles. Fresh backend data goes through
 * observeFreshBook or observeFreshBooks into toCachedBook and is then inserted. Subscription dates
 * are stored as strings encrypted by ContextCipher under subDateKey plus the book id, and
 * getSubscriptionDate or parseSubscriptionDate turn them back into Date values.
 */
package com.nortazo.wowvideoapp.caching

import android.content.Context
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel
import com.nortazo.wowvideoapp.download.backendapi.WOWApiResourceResolver
import com.nortazo.wowvideoapp.crypto.ContextCipher
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.Date

class CachedBookRepository(private val context: Context) {
    private val subDateKey = "BookSubDate"
    /**
     * Encrypts and decrypts subscription timestamps; the book id is part of the key, so reading
     * must use the same id as writing.
     */
    private val dateCodec = ContextCipher(context)
    private fun loadCachedBook(bookId: Int): Book =
        CacheDatabase.getInstance(context.applicationContext)
            .bookDao()
            .getById(bookId)

    /**
     * fromCallable defers the database read until subscription, so the subscriber's scheduler
     * decides which thread runs it.
     */
    fun observeCachedBook(bookId: Int): Single<Book> =
        Single.fromCallable { loadCachedBook(bookId) }

    fun observeCachedBooks(): Single<List<Book>> =
        CacheDatabase.getInstance(context.applicationContext)
            .bookDao()
            .getAll()

    fun getSubscriptionDate(book: Book): Date? {
        val raw = book.subscriptionDate ?: return null
        return try {
            // The key appends the book id to subDateKey, for example BookSubDate7 for book 7,
            // matching the key formatSubscribedDate used when writing.
            Date(dateCodec.decryptLong(raw, subDateKey + book.bookId))
        } catch (e: Exception) {
            // Values that were not encrypted hold the plain timestamp
            Date(raw.toLong())
        }
    }

    fun parseSubscriptionDate(date: String, bookId: Int): Date {
        return try {
            Date(dateCodec.decryptLong(date, subDateKey + bookId))
        } catch (e: Exception) {
            // Same fallback as getSubscriptionDate; a string that is neither ciphertext nor a
            // number makes toLong throw NumberFormatException to the caller.
            Date(date.toLong())
        }
    }

    private fun toCachedBooks(cloudBooks: List<WOWApiModel.Book>): List<Book> =
        cloudBooks.map(::toCachedBook)

    private fun toCachedBook(cloudBook: WOWApiModel.Book): Book {
        // A missing id becomes 0, and formatSubscribedDate uses the same 0 so the date key matches
        // the stored id.
        val cloudBookId: Int = cloudBook.BookId ?: 0
        val bookIcon: String? = WOWApiResourceResolver.extractPictureUri(context.applicationContext, cloudBook.IconURIs)
        val bookTitle: String? = cloudBook.BookTitle
        val subDate = formatSubscribedDate(cloudBook)
        // A missing position becomes Int.MAX_VALUE, larger than any given position.
        val bookPosition: Int = cloudBook.Position ?: Int.MAX_VALUE
        val bookColor: String? = cloudBook.BookColor
        return Book(cloudBookId, bookIcon, bookTitle, subDate, bookPosition, bookColor)
    }

    private fun formatSubscribedDate(cloudBook: WOWApiModel.Book): String? {
        val subDateTicks = cloudBook.Subscribed
        return if (subDateTicks != null) {
            val subDate = WOWApiModel.parseBackendDate(cloudBook.Subscribed)
            val subDateTimestamp: Long? = subDate?.time
            if (subDateTimestamp != null) {
                try {
                    // Example: a timestamp of 1000 for book 7 is encrypted under BookSubDate7; if
                    // encryption throws, the string 1000 is stored instead, which the readers
                    // parse back to Date(1000).
                    dateCodec.encryptLong(subDateTimestamp, subDateKey + (cloudBook.BookId ?: 0))
                } catch (e: Exception) {
                    subDateTimestamp.toString()
                }
            } else {
                null
            }
        } else {
            null
        }
    }

    private fun cacheBook(cloudBook: WOWApiModel.Book): Book {
        val db = CacheDatabase.getInstance(context.applicationContext)
        val book = toCachedBook(cloudBook)
        db.bookDao()
            .insert(book)
        return book
    }

    fun observeFreshBook(freshBookInfo: WOWApiModel.Book): Single<Book> =
        Single.fromCallable { cacheBook(freshBookInfo) }

    private fun cacheBooks(list: List<WOWApiModel.Book>): List<Book> {
        val db: CacheDatabase = CacheDatabase.getInstance(context.applicationContext)
        val cachedBooks = toCachedBooks(list).toTypedArray()
        // All converted books go to the DAO in one vararg insert, and the same entities are
        // returned.
        db.bookDao().insert(*cachedBooks)
        return cachedBooks.toMutableList()
    }

    fun observeFreshBooks(freshBooksList: List<WOWApiModel.Book>): Single<List<Book>> =
        Single.fromCallable { cacheBooks(freshBooksList) }
}
