/*
 * Holds in memory the units, unit parts and per-unit videos of the selected book, plus the book
 * itself. Each is loaded from its REST client on first request, and the stored copy is served
 * after that. Stores happen in doOnNext, so a list is kept only once the returned Observable is
 * subscribed and emits. The unit-part lists are built from the unit lists in the same step, which
 * is why the part getters go through the unit getters. Callers use needsRefresh to see when the
 * selected book or the loaded lists no longer match, and clear to drop everything before
 * reloading.
 */
package com.nortazo.wowvideoapp.data;

import android.content.Context;

import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWUnitsRestClient;
import com.nortazo.wowvideoapp.download.backendapi.WOWVideosRestClient;

import io.reactivex.Observable;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Repository for accessing units and unit parts.
 */
public final class UnitRepository {
   /**
    * Videos per unit id, each list already sorted; filled by fetchUnitPartVideos and emptied only
    * by clear.
    */
   private HashMap<Integer, List<WOWApiModel.Video>> unitVideoCache;
   private List<WOWApiModel.Unit> bookUnits;
   private List<WOWApiModel.UnitPart> bookUnitParts;
   private List<WOWApiModel.Unit> bonusUnits;
   private List<WOWApiModel.UnitPart> bonusUnitParts;
   /**
    * The book last emitted through getBookWithChangeFlag or getCachedBook; isBookChanged compares
    * it with the selected book id.
    */
   private Book cachedBook;
   private final BookRepository bookRepository;
   private final Context context;

   private final Observable<List<WOWApiModel.Video>> fetchUnitPartVideos(Integer unitId) {
      List<WOWApiModel.Video> list = this.unitVideoCache.get(unitId);
      Observable<List<WOWApiModel.Video>> observable;
      String expression;
      // A fetch happens only when nothing is stored for this unit id and the id is not null; the
      // sorted result is stored under that id.
      if (list == null && unitId != null) {
         WOWVideosRestClient client = new WOWVideosRestClient(this.context);
         observable = client.getUnitVideos(unitId)
            .map(videos -> this.sortVideos(videos))
            .doOnNext(videos -> this.unitVideoCache.put(unitId, videos));
         expression = "{\n\n            val video\u2026t\n            }\n        }";
      } else {
         observable = Observable.just(list);
         expression = "{\n            Observable\u2026unitPartVideos)\n        }";
      }

      Intrinsics.checkNotNullExpressionValue(observable, expression);
      return observable;
   }

   private final List<WOWApiModel.Video> sortVideos(List<WOWApiModel.Video> videos) {
      ContentSorter sorter = ContentSorter.INSTANCE;
      // The position sort runs first, and the type sort is applied to its result.
      return sorter.sortVideosByType(sorter.sortVideosByPosition(videos));
   }

   /**
    * Returns the first unit whose id equals the part's unit id, or null when the list is null or
    * has no match.
    */
   private final WOWApiModel.Unit findUnitById(List<WOWApiModel.Unit> units, WOWApiModel.UnitPart unitPart) {
      if (units != null) {
         for (WOWApiModel.Unit unit : units) {
            if (Intrinsics.areEqual(unit.getUnitId(), unitPart.getUnitId())) {
               return unit;
            }
         }
      }

      return null;
   }

   private final List<WOWApiModel.UnitPart> toUnitParts(List<WOWApiModel.Unit> units) {
      List<WOWApiModel.UnitPart> parts = new ArrayList<>();

      // Each part is changed in place to carry its parent's unit number, id and availability, so
      // later lookups by unit id or number work on parts alone.
      for (WOWApiModel.Unit unit : units) {
         List<WOWApiModel.UnitPart> unitParts = unit.getUnitParts();
         if (unitParts != null && !unitParts.isEmpty()) {
            for (WOWApiModel.UnitPart part : unit.getUnitParts()) {
               part.setUnitNumber(unit.getUnitNumber());
               part.setUnitId(unit.getUnitId());
               part.setAvailable(unit.getAvailable());
               parts.add(part);
            }
         } else {
            // a unit without parts is listed as a single part of its own
            parts.add(this.unitToPart(unit));
         }
      }

      return parts;
   }

   private final WOWApiModel.UnitPart unitToPart(WOWApiModel.Unit unit) {
      Integer zero = 0;
      // The synthesized part takes the unit's pictures, number, id, bonus flag and availability,
      // and its first two arguments are zero.
      return new WOWApiModel.UnitPart(zero, zero, unit.getPictureURIs(), unit.getUnitNumber(), unit.getUnitId(), unit.isBonus(), unit.getAvailable());
   }

   private final Integer unitNumberAt(List<WOWApiModel.UnitPart> unitParts, int index) {
      Integer unitNumber;
      if (unitParts == null) {
         unitNumber = null;
      } else {
         // An index at or past the end gives null; the index must not be negative.
         unitNumber = index < unitParts.size() ? unitParts.get(index).getUnitNumber() : null;
      }

      return unitNumber;
   }

   private final boolean isBookChanged() {
      Integer lastBookId = this.bookRepository.getLastSelectedBookId();
      if (lastBookId != null) {
         Book book = this.cachedBook;
         // True when a book is selected but none is held yet, or the held one has another id; with
         // no selected book nothing counts as changed.
         return book == null || book.getBookId() != lastBookId.intValue();
      }

      return false;
   }

   public final Observable<List<WOWApiModel.Video>> getPartVideos(WOWApiModel.UnitPart unitPart) {
      Intrinsics.checkNotNullParameter(unitPart, "unitPart");
      Observable<List<WOWApiModel.Video>> observable = this.fetchUnitPartVideos(unitPart.getUnitId()).map(videosList -> {
         // keep the videos of this part and those not bound to any part
         List<WOWApiModel.Video> filteredVideos = new ArrayList<>();
         for (WOWApiModel.Video video : videosList) {
            // Example: for part number 2, videos with part number 2 or with none are kept, and
            // those with part number 1 are dropped.
            if (Intrinsics.areEqual(video.getUnitPartNumber(), unitPart.getPartNumber()) || video.getUnitPartNumber() == null) {
               filteredVideos.add(video);
            }
         }

         return filteredVideos;
      });
      Intrinsics.checkNotNullExpressionValue(observable, "unitVideosObservable(uni\u2026      }\n                }");
      return observable;
   }

   public final Observable<List<WOWApiModel.Unit>> getBookUnits(int bookId) {
      List<WOWApiModel.Unit> units = this.bookUnits;
      Observable<List<WOWApiModel.Unit>> observable;
      String expression;
      // Once stored, this list is returned for any bookId until clear resets it.
      if (units == null) {
         WOWUnitsRestClient client = new WOWUnitsRestClient(this.context);
         observable = client.getBookUnits(bookId).doOnNext(list -> {
            this.bookUnits = list;
            // Parts are derived right away, so getBookUnitParts can read them after this list
            // emits.
            this.bookUnitParts = this.toUnitParts(list);
         });
         expression = "{\n\n            val units\u2026              }\n        }";
      } else {
         observable = Observable.just(units);
         expression = "{\n            Observable.just(unitsList)\n        }";
      }

      Intrinsics.checkNotNullExpressionValue(observable, expression);
      return observable;
   }

   public final Observable<List<WOWApiModel.Unit>> getBonusUnits(int bookId) {
      List<WOWApiModel.Unit> units = this.bonusUnits;
      Observable<List<WOWApiModel.Unit>> observable;
      String expression;
      if (units == null) {
         WOWUnitsRestClient client = new WOWUnitsRestClient(this.context);
         observable = client.getBonusUnits(bookId).doOnNext(pUnitsList -> {
            // Units are marked as bonus before conversion, so parts that unitToPart makes from
            // them carry the bonus flag too.
            for (WOWApiModel.Unit unit : pUnitsList) {
               unit.setBonus(true);
            }

            this.bonusUnits = pUnitsList;
            this.bonusUnitParts = this.toUnitParts(pUnitsList);
         });
         expression = "{\n            val unitsR\u2026)\n            }\n        }";
      } else {
         observable = Observable.just(units);
         expression = "{\n            Observable.just(unitsList)\n        }";
      }

      Intrinsics.checkNotNullExpressionValue(observable, expression);
      return observable;
   }

   public final Observable<List<WOWApiModel.UnitPart>> getBookUnitParts(int bookId) {
      List<WOWApiModel.UnitPart> parts = this.bookUnitParts;
      Observable<List<WOWApiModel.UnitPart>> observable;
      String expression;
      if (parts == null) {
         // loading the units fills bookUnitParts as a side effect
         observable = this.getBookUnits(bookId).map(unitsList -> this.bookUnitParts);
         expression = "{\n\n            bookUnits\u2026             }\n\n        }";
      } else {
         observable = Observable.just(parts);
         expression = "{\n            Observable\u2026(unitPartsList)\n        }";
      }

      Intrinsics.checkNotNullExpressionValue(observable, expression);
      return observable;
   }

   public final Observable<List<WOWApiModel.UnitPart>> getBonusUnitParts(int bookId) {
      List<WOWApiModel.UnitPart> parts = this.bonusUnitParts;
      Observable<List<WOWApiModel.UnitPart>> observable;
      String expression;
      if (parts == null) {
         // loading the units fills bonusUnitParts as a side effect
         observable = this.getBonusUnits(bookId).map(unitsList -> this.bonusUnitParts);
         expression = "{\n\n            bonusUnit\u2026             }\n\n        }";
      } else {
         observable = Observable.just(parts);
         expression = "{\n            Observable\u2026(unitPartsList)\n        }";
      }

      Intrinsics.checkNotNullExpressionValue(observable, expression);
      return observable;
   }

   public final Observable<Pair<Book, Boolean>> getBookWithChangeFlag() {
      Observable<Pair<Book, Boolean>> bookWithStatus = this.bookRepository.getBookWithStatus();
      Observable<Pair<Book, Boolean>> observable;
      // Null when no book is selected, because BookRepository returns no stream then.
      if (bookWithStatus == null) {
         observable = null;
      } else {
         // Each emitted book becomes the held book, so later getCachedBook(false) calls reuse it.
         observable = bookWithStatus.doOnNext(pair -> this.cachedBook = (Book) pair.getFirst());
      }

      return observable;
   }

   public final Observable<Book> getCachedBook(boolean fetchRemote) {
      Book book = this.cachedBook;
      // The held book is reused only when no remote fetch is asked for.
      if (book != null && !fetchRemote) {
         return Observable.just(book);
      }

      // With fetchRemote, a backend request with a cache fallback is used; otherwise the stored
      // cache entry of the selected book is observed.
      Observable<Book> source = fetchRemote ? this.bookRepository.getRemoteBook() : this.bookRepository.getCachedBook();
      // Both sources are null when no book is selected, and so is the result.
      if (source == null) {
         return null;
      }

      return source.doOnNext(it -> this.cachedBook = it);
   }

   public final List<WOWApiModel.UnitPart> getLoadedBonusUnitParts() {
      // Null until getBonusUnits has emitted.
      return this.bonusUnitParts;
   }

   public final List<WOWApiModel.UnitPart> getLoadedBookUnitParts() {
      // Null until getBookUnits has emitted.
      return this.bookUnitParts;
   }

   public final Book getLoadedBook() {
      return this.cachedBook;
   }

   public final WOWApiModel.Unit findUnitForPart(WOWApiModel.UnitPart unitPart, boolean partIsBonus) {
      Intrinsics.checkNotNullParameter(unitPart, "unitPart");
      List<WOWApiModel.Unit> units;
      // The caller passes in whether the part is a bonus part, and that picks which unit list is
      // searched by unit id.
      if (partIsBonus) {
         units = this.bonusUnits;
      } else {
         units = this.bookUnits;
      }

      return this.findUnitById(units, unitPart);
   }

   public final Integer getUnitNumberAt(int index, boolean partIsBonus) {
      // The index counts parts, not units: a unit with three parts fills three slots.
      return this.unitNumberAt(partIsBonus ? this.bonusUnitParts : this.bookUnitParts, index);
   }

   /**
    * Returns null for a null list, -1 when no part matches, and otherwise the index of the first
    * match; for unit numbers [1, 1, 2] and 2 it gives 2.
    */
   public final Integer indexOfUnitNumber(List<WOWApiModel.UnitPart> bookVideos, Integer unitNumber) {
      if (bookVideos == null) {
         return null;
      }

      int index = 0;
      for (WOWApiModel.UnitPart part : bookVideos) {
         if (Intrinsics.areEqual(part.getUnitNumber(), unitNumber)) {
            return index;
         }

         ++index;
      }

      return -1;
   }

   public final boolean needsRefresh() {
      // Bonus lists are not checked, so a missing bonus load alone does not ask for a refresh.
      return this.isBookChanged() || this.bookUnits == null || this.bookUnitParts == null;
   }

   public final void clear() {
      this.bookUnits = null;
      this.bookUnitParts = null;
      this.bonusUnits = null;
      this.bonusUnitParts = null;
      // Resets every cache, including the held book, so the next calls fetch from the backend
      // again.
      this.unitVideoCache.clear();
      this.cachedBook = null;
   }

   public UnitRepository(Context context) {
      super();
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      // This repository builds its own BookRepository and reads the selected book id from
      // preferences through it.
      this.bookRepository = new BookRepository(this.context);
      this.unitVideoCache = new HashMap<>();
   }
}
