package com.nortazo.wowvideoapp.caching;

/**
 * A row of the books table, as BookDaoImpl writes and reads it: book_id, icon_uri, book_title,
 * subscription_date (stored encrypted, see CachedBookRepository), position and colour.
 */
public class Book {
  /**
   * bookId is the key that BookDao.getById looks a row up by.
   */
  private final int bookId;
  private final String iconUri;
  private final String bookTitle;
  private final String subscriptionDate;
  private final int position;
  private final String colour;

  /**
   * All fields are final and there are no setters, so a changed row has to be a new Book.
   */
  public Book(int bookId, String iconUri, String bookTitle, String subscriptionDate,
              int position, String colour) {
    this.bookId = bookId;
    this.iconUri = iconUri;
    this.bookTitle = bookTitle;
    this.subscriptionDate = subscriptionDate;
    this.position = position;
    this.colour = colour;
  }

  public int getBookId() {
    return bookId;
  }

  public String getIconUri() {
    return iconUri;
  }

  public String getBookTitle() {
    return bookTitle;
  }

  public String getSubscriptionDate() {
    return subscriptionDate;
  }

  public int getPosition() {
    return position;
  }

  public String getColour() {
    return colour;
  }
}
