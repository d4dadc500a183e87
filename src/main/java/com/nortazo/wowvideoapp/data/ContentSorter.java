package com.nortazo.wowvideoapp.data;

import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the video lists of the backend. Each sort is stable and returns a new list, so chained
 * sorts give the last one applied as the main key: sortVideosByUnitType(sortVideosByUnitNumber(
 * sortVideosByType(sortVideosByPosition(videos)))) orders by unit type, unit number, type and
 * position, the same keys as the downloads query in VideoDaoImpl.observeAll.
 */
public final class ContentSorter {
   /**
    * This is the only instance, since the constructor is private.
    */
   public static final ContentSorter INSTANCE = new ContentSorter();

   /**
    * Ascending position; a video without a position comes first.
    */
   public final List<WOWApiModel.Video> sortVideosByPosition(List<WOWApiModel.Video> videos) {
      // A null position sorts before every number, including 0 and negatives.
      return this.sorted(videos, Comparator.comparing(WOWApiModel.Video::getPosition, Comparator.nullsFirst(Comparator.<Integer>naturalOrder())));
   }

   /**
    * Intro, then Story, then Song, ignoring case; any other type comes before them.
    */
   public final List<WOWApiModel.Video> sortVideosByType(List<WOWApiModel.Video> videos) {
      return this.sorted(videos, Comparator.comparingInt(video -> this.typeRank(video.getType())));
   }

   /**
    * Ascending unit number; a video without a unit number comes first.
    */
   public final List<WOWApiModel.Video> sortVideosByUnitNumber(List<WOWApiModel.Video> videos) {
      return this.sorted(videos, Comparator.comparing(WOWApiModel.Video::getUnitNumber, Comparator.nullsFirst(Comparator.<Integer>naturalOrder())));
   }

   /**
    * Descending unit type, so "education" units come before "bonus" units; a video without a
    * unit type comes last.
    */
   public final List<WOWApiModel.Video> sortVideosByUnitType(List<WOWApiModel.Video> videos) {
      // Strings compare by character, and "education" is greater than "bonus", so reverse order
      // puts education units first.
      return this.sorted(videos, Comparator.comparing(WOWApiModel.Video::getUnitType, Comparator.nullsLast(Comparator.<String>reverseOrder())));
   }

   /**
    * A null or unrecognised type gets rank 0 and sorts before Intro, because
    * equalsIgnoreCase(null) is false.
    */
   private final int typeRank(String type) {
      if (WOWApiModel.Video.VideoType.Intro.getString().equalsIgnoreCase(type)) {
         return 1;
      } else if (WOWApiModel.Video.VideoType.Story.getString().equalsIgnoreCase(type)) {
         return 2;
      } else if (WOWApiModel.Video.VideoType.Song.getString().equalsIgnoreCase(type)) {
         return 3;
      }

      return 0;
   }

   private final List<WOWApiModel.Video> sorted(List<WOWApiModel.Video> videos, Comparator<WOWApiModel.Video> comparator) {
      // List.sort is a stable merge sort, so videos with equal keys keep the order of the
      // previous sort.
      List<WOWApiModel.Video> result = new ArrayList<>(videos);
      result.sort(comparator);
      return result;
   }

   private ContentSorter() {
   }
}
