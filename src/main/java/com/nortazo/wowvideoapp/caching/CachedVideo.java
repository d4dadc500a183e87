/*
 * Holds one video's catalogue metadata together with its local download state, and serves it to
 * VideoItem-based lists and players. The create path first fills the metadata from a backend Video
 * and DownloadLinkData, substituting 0 or an empty string for missing values. It then copies the
 * download state from an earlier entry, so refreshing the metadata keeps what was already
 * downloaded. Equality and hashing use only videoId.
 */
package com.nortazo.wowvideoapp.caching;

import android.content.Context;

import com.google.android.exoplayer2.upstream.TransferListener;
import com.nortazo.wowvideoapp.adapters.VideoItem;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class CachedVideo implements Serializable, VideoItem {
  private int videoId;
  private int bookId;
  private String title;
  private String uri;
  private String type;
  private String iconUri;
  private String coverUri;
  private int unitId;
  private int unitNumber;
  private int unitPartId;
  private int unitPartNumber;
  private String unitType;
  private long size;
  private int position;
  private int downloadStatus; // 0=NotDownloaded 1=DOWNLOADED
  private int finished;
  /**
   * Stays 0 until set; getDownloadSize falls back to size while this is zero or negative.
   */
  private long downloadedBytes;
  private Date downloadDate;

  /**
   * Download state always starts cleared here, so a caller holding earlier state must copy it
   * afterwards, as create does; note that the parameter order (unitId, unitPartId, unitNumber,
   * unitPartNumber) differs from the field order.
   */
  public CachedVideo(int videoId, int bookId, String title, int unitId,
                     int unitPartId, int unitNumber, int unitPartNumber,
                     String unitType, String videoType,
                     String uri, String iconUri, String coverUri, long size, int position) {
    this.videoId = videoId;
    this.bookId = bookId;
    this.title = title != null ? title : "";
    this.unitId = unitId;
    this.unitPartId = unitPartId;
    this.unitNumber = unitNumber;
    this.unitPartNumber = unitPartNumber;
    this.unitType = unitType;
    this.type = videoType;
    this.iconUri = iconUri;
    this.coverUri = coverUri;
    this.uri = uri;
    this.size = size;
    this.downloadStatus = 0;
    this.finished = 0;
    this.downloadDate = null;
    this.downloadedBytes = 0;
    this.position = position;
  }

  /**
   * With previousIfExisting null the result is a fresh entry whose download state is cleared.
   */
  static public CachedVideo create(CachedVideo previousIfExisting, WOWApiModel.Video v, String title,
                                   String iconUri, String coverUri, WOWApiModel.DownloadLinkData downloadInfo) {
    CachedVideo newEntity = new CachedVideo(v, title, iconUri, coverUri, downloadInfo);
    if (previousIfExisting != null) {
      newEntity.copyStateFrom(previousIfExisting);
    }
    return newEntity;
  }

  /**
   * Each null Integer becomes 0, and the type is capitalized (for example "video" becomes
   * "Video"); with no downloadInfo the uri is "" and the size 0, and the size is also 0 when
   * getSize is null. unitType, iconUri and coverUri pass through unchanged and may be null.
   */
  public CachedVideo(WOWApiModel.Video v, String title, String iconUri, String coverUri,
                     WOWApiModel.DownloadLinkData downloadInfo) {
    this(v.getVideoId() != null ? v.getVideoId() : 0, v.getBookId() != null ? v.getBookId() : 0, title,
        v.getUnitId() != null ? v.getUnitId() : 0,
        v.getUnitPartId() != null ? v.getUnitPartId() : 0,
        v.getUnitNumber() != null ? v.getUnitNumber() : 0,
        v.getUnitPartNumber() != null ? v.getUnitPartNumber() : 0,
        v.getUnitType(),
        (v.getType() != null ? kotlin.text.StringsKt.capitalize(v.getType()) : ""),
        iconUri,
        coverUri,
        downloadInfo != null ? downloadInfo.getUri() : "",
        (downloadInfo != null && downloadInfo.getSize() != null) ? downloadInfo.getSize() : 0,
        v.getPosition() != null ? v.getPosition() : 0);
  }

  // Downloaded bytes are only carried over when the previous entry had finished downloading
  private void copyStateFrom(CachedVideo previousIfExisting) {
    // The date, status and finished flag are always copied, whatever the previous status.
    this.downloadDate = previousIfExisting.downloadDate;
    this.downloadStatus = previousIfExisting.downloadStatus;
    this.finished = previousIfExisting.finished;
    if (previousIfExisting.downloadStatus == 1) {
      this.downloadedBytes = previousIfExisting.downloadedBytes;
    }
  }

  @Override
  public String toString() {
    // Only the ids, the unit numbers and the type are printed; the title and the uris are left
    // out.
    return "CachedVideo{" +
        "videoId='" + videoId + '\'' +
        ", bookId='" + bookId + '\'' +
        ", unit=" + unitNumber +
        ", unitPart=" + unitPartNumber +
        ", type='" + type + '\'' +
        '}';
  }

  @Override
  public String getId() {
    return Integer.toString(videoId);
  }

  public int getVideoId() {
    return this.videoId;
  }

  @Override
  public String getThumbnailUri(int subscriptionDefaultThumbnail) {
    return this.uri;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CachedVideo)) return false;
    CachedVideo that = (CachedVideo) o;
    // Objects.equals autoboxes the two ints, giving the same result as comparing them with ==.
    return Objects.equals(this.videoId, that.videoId);
  }

  @Override
  public int hashCode() {
    // Hashes only videoId, which keeps it consistent with equals.
    return java.util.Objects.hash(videoId);
  }

  @Override
  public MediaSource prepareMediaSource(MediaSourcePreparer mediaSourcePreparer, TransferListener factory) {
    // Hands this entry to the preparer, which builds the MediaSource.
    return mediaSourcePreparer.prepare(this, factory);
  }

  @Override
  public String getTitle(boolean isLibraryBrowser) {
    // A Bonus unit gives the capitalized Bonus string plus unitNumber. In the library browser,
    // unitPartNumber is used, or position when it is 0, and the number shows only if above 1: type
    // "Video", part 2, unit 5 gives "Video 2 (U5)", and part 1 gives "Video (U5)". Otherwise
    // position 2 gives "Video 2", and a lower position gives the type followed by a space.
    if (unitType.equalsIgnoreCase(WOWApiModel.Unit.UnitType.Bonus.getString())) {
      return kotlin.text.StringsKt.capitalize(WOWApiModel.Unit.UnitType.Bonus.getString())
          + " " + unitNumber;
    } else if (isLibraryBrowser) {
      int unitPartNum = (unitPartNumber > 0 ? unitPartNumber : position);
      return kotlin.text.StringsKt.capitalize(type) +
          (unitPartNum > 1 ? (" " + unitPartNum + " ") : " ") + "(U" + unitNumber + ")";
    } else {
      return kotlin.text.StringsKt.capitalize(type) + " " + (position > 1 ? position : "");
    }
  }

  @Override
  public long getDownloadSize(Context context) {
    // For example, with size 5000 and nothing recorded this returns 5000, and once 3000 bytes are
    // recorded it returns 3000.
    return downloadedBytes <= 0 ? size : downloadedBytes;
  }

  @Override
  public boolean isDownloaded() {
    // Any nonzero status counts, not only 1.
    return downloadStatus != 0;
  }

  @Override
  public boolean isDownloading() {
    // True whenever the finished flag is nonzero.
    return finished != 0;
  }

  @Override
  public int getUnitPartNumber() {
    return unitPartNumber;
  }

  public String getType() {
    return type;
  }

  public String getHlsUri() {
    return iconUri;
  }

  public String getDownloadUri() {
    return coverUri;
  }

  public String getUri() {
    return uri;
  }

  public int getUnitId() {
    return unitId;
  }

  public int getUnitPartId() {
    return unitPartId;
  }

  public int getUnitNumber() {
    return unitNumber;
  }

  public long getSize() {
    return size;
  }

  public String getUnitType() {
    return unitType;
  }

  public long getDownloadedBytes() {
    return downloadedBytes;
  }

  public int getBookId() {
    return bookId;
  }

  public String getTitle() {
    return title;
  }

  public Date getDownloadDate() {
    return this.downloadDate;
  }

  public int getDownloadStatus() {
    return this.downloadStatus;
  }

  public int getFinished() {
    return this.finished;
  }

  public void setDownloadedBytes(long downloadedBytes) {
    this.downloadedBytes = downloadedBytes;
  }

  public void setDownloadDate(Date downloadDate) {
    this.downloadDate = downloadDate;
  }

  public void setDownloadStatus(int downloadStatus) {
    this.downloadStatus = downloadStatus;
  }

  public void setFinished(int finished) {
    this.finished = finished;
  }

  /**
   * Returns the download state to the values the constructor sets, while all metadata is kept.
   */
  public void resetDownload() {
    downloadDate = null;
    downloadStatus = 0;
    finished = 0;
    downloadedBytes = 0;
  }

  public int getPosition() {
    return position;
  }
}
