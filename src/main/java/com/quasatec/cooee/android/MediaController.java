/*
 * Keeps one shared instance for recording and playback, while gallery loading is static and keeps
 * no state. Gallery reading runs on Utilities.stageQueue and posts its lists back through
 * CMPacketListener on the UI thread. Recording and playback each own one Android object
 * (MediaRecorder, MediaPlayer) plus a Runnable that reposts itself on the UI thread. A null object
 * means idle, and each Runnable stops once its field no longer points to it. Starting a recording
 * first stops any playback. Each stopped, cancelled or failed recording ends in releaseRecorder,
 * which tells any timer listener onRecordCompleted.
 */
package com.quasatec.cooee.android;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.CMPacketListener;

import org.jivesoftware.smack.packet.CMMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The device's media: the photo and video albums of the gallery, voice recording and voice
 * message playback.
 */
public class MediaController {

    /**
     * One gallery folder, or the combined All album with bucketId 0. loadAlbums reads rows newest
     * first, so coverPhoto is the newest item and photos keeps that order.
     */
    public static class AlbumEntry {
        public int bucketId;
        public String bucketName;
        public PhotoEntry coverPhoto;
        public ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();

        public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.coverPhoto = coverPhoto;
        }
    }

    /**
     * One image or video row from the media store; orientation is left at 0 for videos because
     * their projection has no orientation column.
     */
    public static class PhotoEntry {
        public int bucketId;
        public Integer imageId;
        public long dateTaken;
        public String path;
        public int orientation;
        public boolean isVideo;
        /** the edited (cropped) copy of the photo, when there is one */
        public String imagePath;
        public String imageCaption;

        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation) {
            this.bucketId = bucketId;
            this.imageId = imageId;
            this.dateTaken = dateTaken;
            this.path = path;
            this.orientation = orientation;
        }
    }

    /**
     * onTimerChanged gets whole seconds since the start, truncated, first about 1 s in.
     * onRecordCompleted fires on every release, including a cancel and a failed start.
     */
    public interface OnTimerChangedListener {
        void onTimerChanged(int seconds);

        void onRecordCompleted();
    }

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile MediaController Instance = null;

    /**
     * Non-null exactly while recording; startRecording refuses to start a second one.
     */
    private MediaRecorder recorder;
    /**
     * Owned here until stopRecording hands its path to the chat or deleteRecording removes the
     * file.
     */
    private File recordingFile;
    private long recordStartTime;
    private OnTimerChangedListener timerChangedListener;
    /**
     * The live timer; replacing or clearing it makes any earlier posted copy return without
     * reposting.
     */
    private Runnable recordTimer;

    private MediaPlayer player;
    /**
     * The message whose views show progress; stopAudioPlaying resets those views before clearing
     * it.
     */
    private CMMessage playingMessage;
    private Runnable playProgress;

    /**
     * Once the instance exists, the unsynchronised read serves every later call. The re-read under
     * the lock stops two racing threads from each creating an instance.
     */
    public static MediaController getInstance() {
        MediaController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MediaController();
                }
            }
        }
        return localInstance;
    }

    /**
     * Reads the gallery on a background queue, newest first: "All Photos" then one album per
     * folder, and likewise "All Videos" and the video folders. The lists reach the screen that
     * registered with CMPacketListener as on_albumsDidLoaded(guid, photo albums, camera album id,
     * video albums, camera video album id). Without the storage permission the lists are empty.
     */
    public static void loadGalleryPhotosAlbums(final int guid) {
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Photos and then videos are read in turn on the queue thread, so the UI thread
                // only delivers the finished lists.
                final ArrayList<AlbumEntry> albumsSorted = loadAlbums(false);
                final ArrayList<AlbumEntry> videoAlbumsSorted = loadAlbums(true);
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // If no screen is registered when the lists arrive, they are dropped.
                        if (CMPacketListener.getInstance().packetsRecieverCenterInterface != null) {
                            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_albumsDidLoaded(guid, albumsSorted, null, videoAlbumsSorted, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Groups the rows by BUCKET_ID. Example: rows from folders A, B, A, newest first, give
     * [All(3), A(2), B(1)], so folders are ordered by their newest item. On a query error, the
     * albums built so far are returned.
     */
    private static ArrayList<AlbumEntry> loadAlbums(boolean video) {
        ArrayList<AlbumEntry> albumsSorted = new ArrayList<AlbumEntry>();
        HashMap<Integer, AlbumEntry> albums = new HashMap<Integer, AlbumEntry>();
        AlbumEntry allAlbum = null;
        String[] projection = video
                ? new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN}
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = null;
        try {
            // The indices used below follow the projection: 0 _ID, 1 BUCKET_ID, 2
            // BUCKET_DISPLAY_NAME, 3 DATA, 4 DATE_TAKEN, 5 ORIENTATION (images only).
            cursor = ApplicationLoader.applicationContext.getContentResolver().query(
                    video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(3);
                // Rows without a file path are skipped, so every entry has a path to open.
                if (path == null || path.length() == 0) {
                    continue;
                }
                int bucketId = cursor.getInt(1);
                PhotoEntry photoEntry = new PhotoEntry(bucketId, cursor.getInt(0), cursor.getLong(4), path, video ? 0 : cursor.getInt(5));
                photoEntry.isVideo = video;
                if (allAlbum == null) {
                    allAlbum = new AlbumEntry(0, video ? "All Videos" : "All Photos", photoEntry);
                    // Index 0 keeps the All album first; it is made from the first usable row, so
                    // it also gets the newest cover.
                    albumsSorted.add(0, allAlbum);
                }
                allAlbum.photos.add(photoEntry);
                AlbumEntry albumEntry = albums.get(bucketId);
                if (albumEntry == null) {
                    albumEntry = new AlbumEntry(bucketId, cursor.getString(2), photoEntry);
                    albums.put(bucketId, albumEntry);
                    albumsSorted.add(albumEntry);
                }
                albumEntry.photos.add(photoEntry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return albumsSorted;
    }

    public void setOnTimerChangedListener(OnTimerChangedListener listener) {
        timerChangedListener = listener;
    }

    /**
     * Records the microphone into a new file of the audio media folder; the listener hears the
     * elapsed seconds once a second.
     */
    public void startRecording() {
        // Playback is stopped even when a recording is already running and the call then returns
        // early.
        stopAudioPlaying();
        if (recorder != null) {
            return;
        }
        try {
            File directory = FileUtils.getInstance().getDirectory(FileUtils.MEDIA_DIR_AUDIO);
            if (directory == null) {
                // Falls back to the cache folder when FileUtils has no audio folder.
                directory = AndroidUtilities.getCacheDir();
            }
            recordingFile = new File(directory, "CM_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            // MediaRecorder needs source, format, encoder and output set in this order before
            // prepare, or it throws IllegalStateException. The catch then releases the recorder
            // and deletes the partial file.
            recorder.prepare();
            recorder.start();
            recordStartTime = System.currentTimeMillis();
            recordTimer = new Runnable() {
                @Override
                public void run() {
                    // Exits once recording has stopped or a newer timer has replaced this one,
                    // which ends the once-a-second chain.
                    if (recorder == null || recordTimer != this) {
                        return;
                    }
                    if (timerChangedListener != null) {
                        timerChangedListener.onTimerChanged((int) ((System.currentTimeMillis() - recordStartTime) / 1000));
                    }
                    AndroidUtilities.runOnUIThread(this, 1000);
                }
            };
            // The elapsed time is truncated to whole seconds, so a tick at 1 999 ms reports 1 and
            // one at 2 000 ms reports 2.
            AndroidUtilities.runOnUIThread(recordTimer, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            deleteRecording();
        }
    }

    /**
     * Ends the recording and hands the file and its length in milliseconds to the open chat, as
     * on_recordStopped(path, duration). A recording too short to be stored is dropped.
     */
    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        boolean stored = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, as
            // with a stop right after start; that file is then deleted.
            recorder.stop();
        } catch (RuntimeException e) {
            stored = false;
        }
        // Measured before releaseRecorder, so the listener callback isn't counted. Example: a
        // start at 10 000 ms and a stop at 13 500 ms pass "3500".
        long duration = System.currentTimeMillis() - recordStartTime;
        releaseRecorder();
        if (!stored) {
            deleteRecording();
            return;
        }
        String path = recordingFile.getAbsolutePath();
        // Clearing the field hands the file over, so no later cancel or failed start deletes it.
        recordingFile = null;
        if (CMPacketListener.getInstance().packetsRecieverCenterInterface != null) {
            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_recordStopped(path, String.valueOf(duration));
        }
    }

    public void cancelRecording() {
        if (recorder == null) {
            return;
        }
        try {
            // Stop errors are only logged, since the file is deleted right after anyway.
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        releaseRecorder();
        deleteRecording();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Clearing the timer field makes the posted tick return at its next run.
        recordTimer = null;
        if (timerChangedListener != null) {
            timerChangedListener.onRecordCompleted();
        }
    }

    private void deleteRecording() {
        if (recordingFile != null) {
            recordingFile.delete();
            recordingFile = null;
        }
    }

    /**
     * Plays the voice message's file, showing the progress in the views the message's cell gave
     * it. A second call for the message that is playing stops it.
     */
    public void startAudioPlaying(CMMessage message, Context context) {
        // Compared before stopAudioPlaying, which clears playingMessage. A message without an ID
        // never counts as the same, so it restarts instead of toggling off.
        boolean samePlaying = playingMessage != null && playingMessage.getMessageID() != null
                && playingMessage.getMessageID().equals(message.getMessageID());
        stopAudioPlaying();
        if (samePlaying) {
            return;
        }
        try {
            player = new MediaPlayer();
            // prepare is synchronous, so a missing or unreadable local file throws here and the
            // catch releases the player.
            player.setDataSource(message.getMediaLocalURL());
            player.prepare();
            // Set only after prepare succeeds. On an earlier failure, stopAudioPlaying has no
            // message views to reset.
            playingMessage = message;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopAudioPlaying();
                }
            });
            if (message.getProgressBar() != null) {
                // The max is in milliseconds, matching the getCurrentPosition values that
                // showProgress passes to setProgress.
                message.getProgressBar().setMax(player.getDuration());
            }
            player.start();
            playProgress = new Runnable() {
                @Override
                public void run() {
                    if (player == null || playProgress != this) {
                        return;
                    }
                    showProgress(playingMessage, player.getCurrentPosition());
                    AndroidUtilities.runOnUIThread(this, 200);
                }
            };
            // The first update runs at once, then one every 200 ms until the player or this
            // runnable is replaced.
            AndroidUtilities.runOnUIThread(playProgress);
        } catch (Exception e) {
            e.printStackTrace();
            stopAudioPlaying();
        }
    }

    public void stopAudioPlaying() {
        if (player != null) {
            try {
                // stop can throw IllegalStateException in some player states; release below must
                // still run.
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
        playProgress = null;
        if (playingMessage != null) {
            // Finished, stopped and failed playback all leave the views at 00 : 00 with the play
            // icon.
            showProgress(playingMessage, 0);
            ImageView playButton = playingMessage.getImageProgress();
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ic_media_play);
            }
            playingMessage = null;
        }
    }

    private static void showProgress(CMMessage message, int millis) {
        ProgressBar progressBar = message.getProgressBar();
        if (progressBar != null) {
            progressBar.setProgress(millis);
        }
        TextView textView = message.getTextProgress();
        if (textView != null) {
            int seconds = millis / 1000;
            // Example: 83 500 ms gives 83 s and "01 : 23". Minutes are not capped, so an hour
            // shows "60 : 00".
            textView.setText(String.format("%02d : %02d", seconds / 60, seconds % 60));
        }
    }
}
