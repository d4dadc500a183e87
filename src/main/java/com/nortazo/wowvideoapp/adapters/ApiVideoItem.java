/*
 * Wraps one backend API video record as a VideoItem for the list and the player, reading each
 * value from the wrapped record and turning a null number into 0 and a null type into an empty
 * string. Download size and thumbnail come from the resource resolver, which works on the record's
 * links and thumbnail URIs. Playback is handed to a MediaSourcePreparer through the shared default
 * in VideoItem. The item always reports itself as neither downloaded nor downloading, so a list
 * cell shows it with the play button and, when storage allows, the download button.
 */
package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiResourceResolver;

import kotlin.text.StringsKt;

import java.io.Serializable;

public final class ApiVideoItem implements VideoItem, Serializable {

    private final WOWApiModel.Video video;

    public ApiVideoItem(WOWApiModel.Video video) {
        this.video = video;
    }

    @Override
    public long getDownloadSize(Context context) {
        WOWApiModel.DownloadLinkData downloadData = WOWApiResourceResolver.INSTANCE.extractDownloadData(context, video.getLinks());
        // Missing download data or a missing size gives 0 bytes; checkLimitAndDownload in the
        // adapter only swaps in a fixed size for negative values, so 0 is checked as it is.
        return downloadData == null || downloadData.getSize() == null ? 0L : downloadData.getSize();
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public boolean isDownloading() {
        return false;
    }

    @Override
    public String getThumbnailUri(int thumbScale) {
        return WOWApiResourceResolver.INSTANCE
                .extractVideoThumbnailUri(video.getThumbnailURIs(),
                        thumbScale);
    }

    @Override
    public String getTitle(boolean compact) {
        String unitType = video.getUnitType();
        WOWApiModel.Unit.UnitType bonus = WOWApiModel.Unit.UnitType.Bonus;

        // Bonus units shouldn't include the video number, thus we have a special case
        if (StringsKt.equals(unitType, bonus.getString(), true)) {
            // Bonus units get the capitalised bonus type string and the unit number, the same in
            // compact and full form, so the part number and position are ignored here.
            return StringsKt.capitalize(bonus.getString()) + " " + getUnitNumber();
        }

        // A positive part number wins; otherwise the position is used, so with part number 0 and
        // position 3 the compact title shows 3, and with both 0 the number is left out.
        int number = getUnitPartNumber() > 0 ? getUnitPartNumber() : getPosition();
        // Compact: type, number over 1 and unit, as "Lesson 2 (U4)" for type "lesson" if capitalize
        // capitalises; full: type and position over 1, with a trailing space when the position is
        // omitted.
        return compact ?
            StringsKt.capitalize(getType()) + (number > 1 ?
                        " " + number +  " " : " ") + "(U" + getUnitNumber() + ")":
            StringsKt.capitalize(getType()) + " " + (getPosition() > 1 ? getPosition() : "");
    }

    @Override
    public int getUnitPartNumber() {
        Integer partNumber = video.getUnitPartNumber();
        return partNumber == null ? 0 : partNumber;
    }

    @Override
    public String getId() {
        // The numeric id becomes a string; the adapter keys its position index and its pending set
        // by this string.
        return String.valueOf(video.getVideoId());
    }

    @Override
    public MediaSource prepareMediaSource(MediaSourcePreparer preparer, TransferListener bandwidthMeter) {
        // Forwards to the shared default, so the preparer picks the source by this item's class.
        return VideoItem.VideoItemDefaults.prepareMediaSource(this, preparer, bandwidthMeter);
    }

    public int getPosition() {
        Integer position = video.getPosition();
        return position == null ? 0 : position;
    }

    public String getType() {
        String type = video.getType();
        return type == null ? "" : type;
    }

    public int getUnitNumber() {
        Integer unitNumber = video.getUnitNumber();
        return unitNumber == null ? 0 : unitNumber;
    }

    public final WOWApiModel.Video getVideo() { return video; }

}
