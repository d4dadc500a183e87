package com.nortazo.wowvideoapp.utils.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays a sound file from the app's assets once.
 */
public final class AssetAudioPlayer {

    private AssetAudioPlayer() {
    }

    /**
     * Starts playing the asset and returns its player. When playback ends the player is released
     * and onCompletion runs.
     *
     * @throws IOException when the asset cannot be opened or read
     */
    public static MediaPlayer play(Context context, String assetFileName, Runnable onCompletion) throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(assetFileName)) {
            // The offset and length are needed because an asset's descriptor can span the whole
            // package file, not just this asset.
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            mediaPlayer.setOnCompletionListener(player -> {
                // The returned player is released here once playback ends, so callers must not use
                // it after that.
                player.release();
                if (onCompletion != null) {
                    onCompletion.run();
                }
            });
            mediaPlayer.prepare();
        } catch (IOException e) {
            // On failure the player is released before the exception is rethrown, and the caller
            // gets no player to release.
            mediaPlayer.release();
            throw e;
        }
        mediaPlayer.start();
        return mediaPlayer;
    }
}
