/*
 * Plays the video at a path read in the constructor, and the screen is only created if that path
 * names an existing regular file. createView builds a FrameLayout with a VideoView and a play icon
 * centred over it. Taps toggle playback; the icon is hidden while the video plays and shown again
 * on pause, completion or onPause, and onFragmentDestroy stops playback. Sending first calls the
 * delegate and closes the screen, then builds and encodes the thumbnail on stageQueue and delivers
 * the result on the UI thread.
 */
package com.quasatec.cooee.ui;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.LayoutHelper;
import com.quasatec.cooee.messenger.CMPacketListener;

import java.io.File;

/**
 * Shows the video at "videoPath" (a tap plays or pauses it) with a send item. A missing file
 * refuses the screen, so presentFragment returns false. Send tells the delegate, closes the screen
 * and then hands the chat on screen the video's thumbnail (a Base64 raster) and path through
 * on_videoFileDidLoaded.
 */
public class VideoEditorActivity extends BaseFragment {

    public interface VideoEditorDelegate {
        void didVideoSelected();
    }

    /**
     * Menu id of the send item; id -1 closes the screen instead.
     */
    private static final int send_button = 1;

    private VideoEditorDelegate delegate;
    private String videoPath;
    private VideoView videoView;
    private ImageView playButton;

    public VideoEditorActivity(Bundle args) {
        super(args);
        // args is used without a null check, so this screen needs a non-null Bundle.
        videoPath = args.getString("videoPath");
    }

    @Override
    public boolean onFragmentCreate() {
        // isFile is false for a directory or a missing path, so VideoView is only given an
        // existing regular file.
        if (videoPath == null || !new File(videoPath).isFile()) {
            return false;
        }
        return super.onFragmentCreate();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff333333);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Send video");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    } else if (id == send_button) {
                        sendVideo();
                    }
                }
            });
            actionBar.createMenu().addItemWithWidth(send_button, R.drawable.ic_action_send, AndroidUtilities.dp(56));

            fragmentView = new FrameLayout(getParentActivity());
            fragmentView.setBackgroundColor(0xff000000);

            videoView = new VideoView(getParentActivity());
            // Setting the path doesn't start playback; nothing plays until the first tap calls
            // start.
            videoView.setVideoPath(videoPath);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // At the end the icon is shown again; isPlaying is then false, so the next tap
                    // calls start.
                    playButton.setVisibility(View.VISIBLE);
                }
            });
            ((FrameLayout) fragmentView).addView(videoView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

            playButton = new ImageView(getParentActivity());
            playButton.setImageResource(R.drawable.video_play);
            ((FrameLayout) fragmentView).addView(playButton, LayoutHelper.createFrame(64, 64, Gravity.CENTER));

            fragmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The icon follows playback: pausing shows it and starting hides it.
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playButton.setVisibility(View.VISIBLE);
                        } else {
                            videoView.start();
                            playButton.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and shows the icon so the next tap resumes it;
        // nothing restarts playback on return.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFragmentDestroy() {
        if (videoView != null) {
            // Playback is stopped before the base class tears the screen down.
            videoView.stopPlayback();
        }
        super.onFragmentDestroy();
    }

    public void setDelegate(VideoEditorDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The screens under this one (picker, albums) leave through the delegate and this one closes,
     * so the chat is the packet listener's interface again when the thumbnail is ready.
     */
    private void sendVideo() {
        // The delegate is told before finishFragment, and the thumbnail work is queued only after
        // the screen has closed.
        if (delegate != null) {
            delegate.didVideoSelected();
        }
        finishFragment();
        final String path = videoPath;
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Making the thumbnail decodes the video, so it runs on the stage queue rather
                    // than the UI thread.
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                    if (thumb == null) {
                        // a video whose frames can't be read goes with a black thumbnail
                        thumb = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                        thumb.eraseColor(0xff000000);
                    }
                    // Encoding also happens on the queue; only the finished string and the path
                    // reach the UI thread.
                    final String raster = FileUtils.getInstance().encodeTobase64(thumb);
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The interface is checked at delivery time; if no chat has set it,
                            // the thumbnail is dropped.
                            if (CMPacketListener.getInstance().packetsRecieverCenterInterface != null) {
                                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_videoFileDidLoaded(raster, path);
                            }
                        }
                    });
                } catch (Exception e) {
                    // If making or encoding the thumbnail fails, the error is reported and nothing
                    // is delivered; the screen has already closed.
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }
}
