/*
 * Runs once the parental guard is passed and asks whether to allow downloads until the user leaves
 * or for this one video only. Either answer starts the storage check through the adapter, with the
 * holder, item and position taken from the DownloadClickListener that created this runnable.
 */
package com.nortazo.wowvideoapp.adapters;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.ui.DialogHelper;

class DownloadGuardRunnable implements Runnable {
    final DownloadClickListener clickListener;
    final FragmentActivity activity;

    DownloadGuardRunnable(DownloadClickListener clickListener, FragmentActivity activity) {
        this.clickListener = clickListener;
        this.activity = activity;
    }

    private void allowAndDownload(final VideoListAdapter.VideoViewHolder holder, final VideoItem video, final int position) {
        // Setting the flag first makes later taps on any download button of this adapter skip the
        // guard, until updateDownloadSettings sets the flag again from the preferences.
        clickListener.adapter.allowDownloads = true;
        clickListener.adapter.checkLimitAndDownload(holder, video, position);
    }

    private void downloadOnce(final VideoListAdapter.VideoViewHolder holder, final VideoItem video, final int position) {
        // Leaves the flag unchanged, so the next tap shows the guard again.
        clickListener.adapter.checkLimitAndDownload(holder, video, position);
    }

    @Override
    public void run() {
        // The click listener only creates this runnable for an AppCompatActivity, so the cast
        // holds.
        AppCompatActivity activity = (AppCompatActivity) this.activity;
        VideoListAdapter.VideoViewHolder holder = clickListener.holder;
        VideoItem video = clickListener.video;
        int position = clickListener.position;

        DialogHelper.showConfirmDialog(activity,
                R.string.download_guard_dialog_title,
                R.string.download_guard_dialog_text,
                R.string.download_guard_dialog_allow_until_leaving,
                R.string.download_guard_dialog_allow_one,
                () -> { allowAndDownload(holder, video, position); },
                () -> { downloadOnce(holder, video, position); },
                false
        );
    }
}
