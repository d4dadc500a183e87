/*
 * Handles a tap on a cell's download button. When the adapter already allows downloads the tap
 * goes straight to the storage check; otherwise a parental guard is shown, and
 * DownloadGuardRunnable makes the decision afterwards. The adapter, holder, item and position are
 * captured at bind time, and the guard reads them back from this listener.
 */
package com.nortazo.wowvideoapp.adapters;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.nortazo.wowvideoapp.dialogs.ActionFactory;
import com.nortazo.wowvideoapp.dialogs.PendingAction;
import com.nortazo.wowvideoapp.ui.DialogHelper;

class DownloadClickListener implements View.OnClickListener {
    final VideoListAdapter adapter;
    final VideoListAdapter.VideoViewHolder holder;
    final VideoItem video;
    final int position;

    DownloadClickListener(VideoListAdapter adapter, VideoListAdapter.VideoViewHolder holder, VideoItem video, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.video = video;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (adapter.allowDownloads) {
            adapter.checkLimitAndDownload(holder, video, position);
        } else {
            // getActivity returns null for a detached fragment, and then, as for any activity that
            // isn't an AppCompatActivity, the tap does nothing.
            FragmentActivity activity = adapter.fragment.getActivity();

            if (activity instanceof AppCompatActivity) {
                // Ask the user before downloading
                PendingAction pendingAction = ActionFactory.createParentalGuard(
                        new DownloadGuardRunnable(this, activity)
                );
                DialogHelper.showDialog((AppCompatActivity) activity, pendingAction);
            }
        }
    }
}
