/*
 * Declares the storage operations for CachedVideo entries keyed by a String video id: whole and
 * filtered reads, insert and delete, RxJava Single reads, and updates that each change one
 * download-state value and return an int.
 */
package com.nortazo.wowvideoapp.caching;

import io.reactivex.Single;

import java.util.Date;
import java.util.List;

public interface VideoCacheDao {
  List<CachedVideo> getAll();

  CachedVideo getById(String videoId);

  List<CachedVideo> getCompleteDownloads();

  List<CachedVideo> getUnfinishedDownloads();

  void insert(CachedVideo cachedVideo);

  void deleteById(String videoId);

  Single<List<CachedVideo>> observeAll();

  Single<Integer> observeCount();

  int updateDownloadStatus(String videoId, int downloadStatus);

  int updateDownloadedBytes(String videoId, long downloadedBytes);

  int updateFinished(String videoId, int finished);

  int updateDownloadDate(String videoId, Date date);
}
