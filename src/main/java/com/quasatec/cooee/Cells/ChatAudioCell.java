/*
 * Renders one audio chat message as a bubble holding a transfer control, a play button, a playback
 * bar and two duration texts, above a row with the send time, delivery icon and group sender name.
 * The constructor builds every view once and leaves all transfer views hidden. setAudioMessage
 * then binds a CMMessage and can be called again on the same cell with another message; it picks
 * the side, colours, backgrounds and which transfer views show. Taps on the transfer and cancel
 * icons start or cancel FileUtils tasks, which live in static maps keyed by message ID that this
 * cell both reads and prunes. Later progress reaches the cell through updateFileUploadProgress and
 * updateFileDownloadProgress, which act only on the bound message's ID and finish through the
 * start, cancel and complete helpers.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.FileDownload;
import com.quasatec.cooee.android.FileUpload;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.component.CircleProgress;
import com.quasatec.cooee.messenger.NetworkUtil;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

/**
 * imageUploadDownload, circleProgress, imageCancle and progressBar all sit at the frame's top-left
 * in a 42dp square, and the helpers below switch them. A running transfer shows the spinner or
 * ring with the cancel icon over it; otherwise the transfer icon shows alone.
 */
public class ChatAudioCell extends LinearLayout {

    private FrameLayout frameLayout;
    private LinearLayout.LayoutParams parentLayoutParams;
    private TextView chatTime, chatGroupUser;
    /**
     * Message currently bound; null until the first setAudioMessage. The constructor's listeners
     * read this field when tapped, so they always act on the message bound last.
     */
    private CMMessage cmMessage;
    /**
     * Shows the upload or download icon while a transfer is pending, and the audio icon once the
     * message's transfer status is true.
     */
    public ImageView imageUploadDownload;
    public ImageView imageCancle;
    private LinearLayout.LayoutParams timeLinearLayoutLayoutParams;
    /**
     * Indeterminate spinner, shown while a transfer is starting, for uploads generally, and for
     * downloads at 2 percent or less.
     */
    public ProgressBar progressBar;
    /**
     * Determinate ring, used only for downloads above 2 percent; its scale is 0 to 100.
     */
    public CircleProgress circleProgress;
    private ImageView playButton;
    /**
     * Drives only the play or pause icon. It is reset to false when a different message is bound,
     * and kept when the same message is bound again.
     */
    private boolean isAudioPlaying = false;
    /**
     * Playback bar; it is stored as playButton's tag and handed to the message on every bind.
     */
    private ProgressBar audioPlayProgress;
    private TextView totalDuration;
    private TextView currentDuration;


    /**
     * The constructor only builds and places views; nothing message-specific is set until
     * setAudioMessage runs.
     */
    public ChatAudioCell(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        /* Main frame layout*/
        frameLayout = new FrameLayout(context);
        // message_in is just a starting background; setAudioMessage and setSelectedVisible replace
        // it according to who sent the message.
        frameLayout.setBackgroundResource(R.drawable.message_in);
        addView(frameLayout);

        // Each child is added before its params are read because addView assigns the parent's
        // default params; read before addView, they would be null and the cast would fail.
        parentLayoutParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        parentLayoutParams.width = LayoutParams.WRAP_CONTENT;
        parentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        parentLayoutParams.leftMargin = AndroidUtilities.dp(10);
        parentLayoutParams.rightMargin = AndroidUtilities.dp(10);
        parentLayoutParams.topMargin = AndroidUtilities.dp(10);
        // Gravity starts at RIGHT; setAudioMessage rewrites it on this same params object for each
        // bound message.
        parentLayoutParams.gravity = Gravity.RIGHT;
        frameLayout.setLayoutParams(parentLayoutParams);

        /* Image upload download icon*/
        imageUploadDownload = new ImageView(context);
        imageUploadDownload.setClickable(true);
        imageUploadDownload.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageUploadDownload.setImageResource(R.drawable.audio_active);
        imageUploadDownload.setBackgroundResource(R.drawable.chat_upload_background);
        frameLayout.addView(imageUploadDownload);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageUploadDownload.getLayoutParams();
        layoutParams.width = AndroidUtilities.dp(42);
        layoutParams.height = AndroidUtilities.dp(42);
        layoutParams.bottomMargin = AndroidUtilities.dp(5);
        imageUploadDownload.setLayoutParams(layoutParams);

        /* progress bar*/
        circleProgress = new CircleProgress(context, null, android.R.attr.progressBarStyleHorizontal);
        circleProgress.setVisibility(View.VISIBLE);
        circleProgress.setProgress(70);
        // A maximum of 100 matches the percentages that the bind and download-progress paths pass
        // to setProgress.
        circleProgress.setMax(100);
        circleProgress.setVisibility(View.GONE);
        frameLayout.addView(circleProgress);

        FrameLayout.LayoutParams circleLayoutParams = (FrameLayout.LayoutParams) circleProgress.getLayoutParams();
        circleLayoutParams.width = AndroidUtilities.dp(42);
        circleLayoutParams.height = AndroidUtilities.dp(42);
        circleProgress.setLayoutParams(circleLayoutParams);

        /* Cancel upload image*/
        imageCancle = new ImageView(context);
        imageCancle.setClickable(true);
        imageCancle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageCancle.setImageResource(R.drawable.ic_search_clear);
        imageCancle.setBackgroundResource(R.drawable.chat_upload_background);
        frameLayout.addView(imageCancle);

        FrameLayout.LayoutParams cancelLayoutParams = (FrameLayout.LayoutParams) imageUploadDownload.getLayoutParams();
        cancelLayoutParams.width = AndroidUtilities.dp(42);
        cancelLayoutParams.height = AndroidUtilities.dp(42);
        cancelLayoutParams.bottomMargin = AndroidUtilities.dp(5);
        imageCancle.setLayoutParams(cancelLayoutParams);

        /* Progress bar */
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        frameLayout.addView(progressBar);

        FrameLayout.LayoutParams progressLayoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        progressLayoutParams.width = AndroidUtilities.dp(42);
        progressLayoutParams.height = AndroidUtilities.dp(42);
        progressBar.setLayoutParams(progressLayoutParams);

        /* Play button */
        playButton = new ImageButton(getContext());
        frameLayout.addView(playButton);
        playButton.setImageResource(R.drawable.ic_media_play);

        FrameLayout.LayoutParams playLayoutParams = (FrameLayout.LayoutParams) playButton.getLayoutParams();
        playLayoutParams.width = AndroidUtilities.dp(30);
        playLayoutParams.height = AndroidUtilities.dp(30);
        playLayoutParams.bottomMargin = AndroidUtilities.dp(5);
        // A 42dp left margin puts the play button just past the 42dp transfer square in the same
        // frame.
        playLayoutParams.leftMargin = AndroidUtilities.dp(42);
        playButton.setLayoutParams(playLayoutParams);
        // Resource 0 removes the ImageButton's default background, so only the icon draws.
        playButton.setBackgroundResource(0);

        /* Audio play progressBar */
        audioPlayProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        playButton.setTag(audioPlayProgress); /* Progress bar kept as the play button's tag */
        frameLayout.addView(audioPlayProgress);

        FrameLayout.LayoutParams audioProgressLayoutParams = (FrameLayout.LayoutParams) audioPlayProgress.getLayoutParams();
        // 138dp wide and starting 75dp in, which is past the transfer square and play button (42 +
        // 30 = 72dp), so the bar sits to their right.
        audioProgressLayoutParams.width = AndroidUtilities.dp(138);
        audioProgressLayoutParams.topMargin = AndroidUtilities.dp(8);
        audioProgressLayoutParams.height = LayoutParams.WRAP_CONTENT;
        audioProgressLayoutParams.leftMargin = AndroidUtilities.dp(75);
        audioPlayProgress.setLayoutParams(audioProgressLayoutParams);

        /* Current duration */
        currentDuration = new TextView(getContext());
        frameLayout.addView(currentDuration);
        // Starts at zero; the message receives this view through setTextProgress on each bind.
        currentDuration.setText("00:00");
        currentDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        FrameLayout.LayoutParams currentLayoutParams = (FrameLayout.LayoutParams) currentDuration.getLayoutParams();
        currentLayoutParams.width = LayoutParams.WRAP_CONTENT;
        currentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        // Both duration texts sit 32dp down, below the bar: the current time 40dp from the left,
        // the total pinned right.
        currentLayoutParams.leftMargin = AndroidUtilities.dp(40);
        currentLayoutParams.topMargin = AndroidUtilities.dp(32);
        currentDuration.setLayoutParams(currentLayoutParams);

        /* total duration */
        totalDuration = new TextView(getContext());
        totalDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        frameLayout.addView(totalDuration);

        FrameLayout.LayoutParams totalLayoutParams = (FrameLayout.LayoutParams) totalDuration.getLayoutParams();
        totalLayoutParams.width = LayoutParams.WRAP_CONTENT;
        totalLayoutParams.height = LayoutParams.WRAP_CONTENT;
        // Gravity RIGHT pins the total to the frame's right edge, 6dp in, across from the current
        // time.
        totalLayoutParams.gravity = Gravity.RIGHT;
        totalLayoutParams.rightMargin = AndroidUtilities.dp(6);
        totalLayoutParams.topMargin = AndroidUtilities.dp(32);
        totalDuration.setLayoutParams(totalLayoutParams);



        /* Date Linear layout */
        LinearLayout timeLinearLayout = new LinearLayout(getContext());
        timeLinearLayout.setOrientation(HORIZONTAL);
        addView(timeLinearLayout);
        // The row's params are kept in a field so setAudioMessage can switch the row's side for
        // each message without looking them up again.
        timeLinearLayoutLayoutParams = (LinearLayout.LayoutParams) timeLinearLayout.getLayoutParams();
        timeLinearLayoutLayoutParams.width = LayoutParams.WRAP_CONTENT;
        timeLinearLayoutLayoutParams.height = LayoutParams.WRAP_CONTENT;
        timeLinearLayoutLayoutParams.gravity = Gravity.LEFT;
        timeLinearLayoutLayoutParams.leftMargin = AndroidUtilities.dp(8);
        timeLinearLayoutLayoutParams.rightMargin = AndroidUtilities.dp(8);
        timeLinearLayoutLayoutParams.gravity = Gravity.RIGHT;
        timeLinearLayout.setLayoutParams(timeLinearLayoutLayoutParams);

        /* Chat time text view */
        chatTime = new TextView(getContext());
        chatTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        chatTime.setTextColor(Color.WHITE);
        chatTime.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        // The padding spaces the delivery icon that setChatDate draws to the right of the time.
        chatTime.setCompoundDrawablePadding(AndroidUtilities.dp(10));
        chatTime.setShadowLayer(5.5f, 1, 2, 0xff000000);
        timeLinearLayout.addView(chatTime);

        LinearLayout.LayoutParams timeLayoutParams = (LinearLayout.LayoutParams) chatTime.getLayoutParams();
        timeLayoutParams.width = LayoutParams.WRAP_CONTENT;
        timeLayoutParams.height = LayoutParams.WRAP_CONTENT;
        timeLayoutParams.rightMargin = AndroidUtilities.dp(2);
        timeLayoutParams.leftMargin = AndroidUtilities.dp(6);
        chatTime.setLayoutParams(timeLayoutParams);

        /* Chat group user name */
        chatGroupUser = new TextView(getContext());
        chatGroupUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        chatGroupUser.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        chatGroupUser.setTextColor(Color.WHITE);
        chatGroupUser.setShadowLayer(5.5f, 1, 2, 0xff000000);
        // A TextView applies its filters in setText too, so a group sender name longer than 16
        // characters is cut to 16.
        chatGroupUser.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        timeLinearLayout.addView(chatGroupUser);

        LinearLayout.LayoutParams groupUserLayoutParams = (LinearLayout.LayoutParams) chatGroupUser.getLayoutParams();
        groupUserLayoutParams.width = LayoutParams.WRAP_CONTENT;
        groupUserLayoutParams.height = LayoutParams.WRAP_CONTENT;
        groupUserLayoutParams.rightMargin = AndroidUtilities.dp(2);
        groupUserLayoutParams.leftMargin = AndroidUtilities.dp(5);
        chatGroupUser.setLayoutParams(groupUserLayoutParams);

        /* Setting default views */
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        imageUploadDownload.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);

        /* Upload / download button click listener */
        imageUploadDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guards run in order: no bound message, transfer already done (the audio icon
                // then ignores taps), and no connection, which shows a toast; only after all three
                // does a tap act.
                if (cmMessage == null) {
                    return;
                }
                if (cmMessage.isMediaUDStatus()) {
                    return;
                }
                if (!ConnectionManager.getInstance().isConnected()) {
                    Toast.makeText(imageUploadDownload.getContext(), "No internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The own JID as sender means the tap concerns an upload; any other sender means a
                // download.
                if (cmMessage.getMessageFrom().equals(UserConfig.getJid())) {
                    // A task already in the map means this tap cancels: the views reset first,
                    // then the task is cancelled with interruption and its entry removed.
                    if (FileUtils.mediaUploadTaskHashMap.containsKey(cmMessage.getMessageID())) {
                        cancelUploadProgress();
                        FileUpload upload = FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID());
                        try {
                            upload.cancel(true);
                            upload.isCancelled();
                            // Removal goes through the iterator so the map can be changed while it
                            // is walked; the key match ignores case, so an entry whose ID differs
                            // only in case is dropped too.
                            for (Iterator<Map.Entry<String, FileUpload>> it = FileUtils.mediaUploadTaskHashMap.entrySet().iterator(); it.hasNext(); ) {
                                Map.Entry<String, FileUpload> item = it.next();
                                if (item.getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                    it.remove();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // When getConnectivityStatus returns 0, the tap does nothing and no toast
                        // is shown.
                        if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {
                            FileUpload upload = FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID());
                            if (upload != null) {              /* Process is running so invoke the cancel operation */
                                cancelUploadProgress();
                                upload.cancel(false);
                                return;
                            }
                            // The spinner and cancel icon show before uploadFile runs;
                            // updateFileUploadProgress moves the views on from here.
                            startUploadProgress();
                            FileUtils.getInstance().uploadFile(cmMessage);
                        }
                    }
                } else { /* Download */
                    // The download branch mirrors the upload one: an existing entry means cancel,
                    // no entry means start.
                    if (FileUtils.mediaDownloadTaskHashMap.containsKey(cmMessage.getMessageID())) {
                        cancelDownloadProgress();
                        FileDownload download = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID());
                        if (download != null) {                   /* Process is running so invoke the cancel operation */
                            download.cancel(true);
                            try {
                                for (Iterator<Map.Entry<String, FileDownload>> it = FileUtils.mediaDownloadTaskHashMap.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, FileDownload> item = it.next();
                                    if (item.getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                        it.remove();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A key mapped to null cancels nothing and leaves the views already
                            // reset.
                            return;
                        }
                    } else {
                        if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {
                            FileDownload download = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID());
                            if (download != null) {               /* Process is running so invoke the cancel operation */
                                cancelDownloadProgress();
                                download.cancel(false);
                                return;
                            }
                            // The spinner shows until updateFileDownloadProgress reports more than
                            // 2 percent.
                            startDownloadProgress();
                            FileUtils.getInstance().downloadFile(cmMessage);
                        }
                    }
                }
            }
        });

        /* Cancel click listener */
        imageCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Unlike the transfer icon, this listener has no connection or status guard.
                    // It always resets the views, then cancels and prunes any task stored for the
                    // ID. With no bound message the first call throws, and the outer catch
                    // swallows it.
                    if (cmMessage.getMessageFrom().equals(UserConfig.getJid())) {
                        cancelUploadProgress();
                        FileUpload upload = FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID());
                        if (upload != null) {
                            try {
                                upload.cancel(true);
                                upload.isCancelled();
                                for (Iterator<Map.Entry<String, FileUpload>> it = FileUtils.mediaUploadTaskHashMap.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, FileUpload> item = it.next();
                                    if (item.getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                        it.remove();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else { /* From the download */
                        cancelDownloadProgress();
                        FileDownload download = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID());
                        if (download != null) {
                            download.cancel(true);
                            // isCancelled is read but its result is not used; the entry is removed
                            // either way.
                            download.isCancelled();
                            try {
                                for (Iterator<Map.Entry<String, FileDownload>> it = FileUtils.mediaDownloadTaskHashMap.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, FileDownload> item = it.next();
                                    if (item.getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                        it.remove();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Binds a message, possibly onto a cell that showed another, and rewrites every visible state.
     * One try covers the whole body, so an exception stops the bind part-way and leaves the views
     * partly updated.
     */
    public void setAudioMessage(final CMMessage cmMessage) {
        if (cmMessage == null) {
            return;
        }

        try {
            if (frameLayout == null) {
                return;
            }
            if (parentLayoutParams == null) {
                return;
            }
            if (timeLinearLayoutLayoutParams == null) {
                return;
            }

            if (chatTime != null) {
                // The send time is set before anything that could throw, so it shows even when a
                // later step fails.
                String time = CMTimeStamp.getTime(cmMessage.getMessageTime());
                chatTime.setText(time);
            }

            // Computed before the field is replaced: true only when the old and new messages share
            // an ID. A first bind, or a bind over a message with another ID, gives false.
            boolean sameMessage = this.cmMessage != null && cmMessage.getMessageID() != null
                    && cmMessage.getMessageID().equals(this.cmMessage.getMessageID());
            this.cmMessage = cmMessage;

            /* Set the views for the message */
            this.cmMessage = cmMessage;
            // Each bind hands this cell's playback views to the message, so whatever reads them
            // from the message updates the cell that currently shows it.
            cmMessage.setImageProgress(playButton);
            cmMessage.setTextProgress(currentDuration);
            cmMessage.setProgressBar(audioPlayProgress);
            // A rebind of the message being played keeps its playing state.
            if (!sameMessage) {
                isAudioPlaying = false;
                playButton.setImageResource(R.drawable.ic_media_play);
            }

            /* Load the media details from the database when they are missing */
            if (cmMessage.getMediaLocalURL() == null) {
                // A missing local path marks the message as not yet loaded, so the local and
                // server URLs, transfer status and duration are copied from the stored row. If
                // there is no row, they stay as they were.
                CMMessage cmMessageDB = MessageDatabase.getInstance().getSingleMediaRow(cmMessage.getMessageID());
                if (cmMessageDB != null) {
                    cmMessage.setMediaLocalURL(cmMessageDB.getMediaLocalURL());
                    cmMessage.setMediaServerURL(cmMessageDB.getServerURL());
                    cmMessage.setMediaUDStatus(cmMessageDB.isMediaUDStatus());
                    cmMessage.setMediaDuration(cmMessageDB.getMediaDuration());
                }
            } else {
                // The transfer may have ended while no cell showed the message: the stored row
                // knows.
                CMMessage stored = MessageDatabase.getInstance().getSingleMediaRow(cmMessage.getMessageID());
                if (stored != null) {
                    cmMessage.setMediaUDStatus(stored.isMediaUDStatus());
                }
            }

            /* Play button click listener */
            playButton.setOnClickListener(new OnClickListener() {
                // Set on each tap from the message's local path; it exists only to test whether
                // the file is still there.
                File file;

                @Override
                public void onClick(View view) {
                    try {
                        // The parameter captured here is the message of this bind; the listener is
                        // replaced on the next bind. Taps are ignored until the transfer status is
                        // true.
                        if (!cmMessage.isMediaUDStatus()) {
                            return;
                        }
                        // The flag and icon flip before the file check, and the same
                        // startAudioPlaying call follows whether the icon now shows play or pause.
                        if (isAudioPlaying) {
                            isAudioPlaying = !isAudioPlaying;
                            playButton.setImageResource(R.drawable.ic_media_play);
                        } else {
                            isAudioPlaying = !isAudioPlaying;
                            playButton.setImageResource(R.drawable.ic_media_pause);
                        }
                        /* Check file exist or deleted */
                        file = new File(cmMessage.getMediaLocalURL());
                        if (!file.exists()) {
                            Toast.makeText(getContext(), "Sorry, media file deleted " + cmMessage.getMediaLocalURL(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        MediaController.getInstance().startAudioPlaying(cmMessage, getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            /* Total duration of audio message */
            if (cmMessage.getMediaDuration() != null) {
                // The duration is a string of milliseconds. For example, 125000 gives 2 minutes
                // and 125 - 120 = 5 seconds, shown as "02 : 05". A non-numeric string throws
                // NumberFormatException and, through the outer catch, skips the rest of the bind.
                long millis = Integer.valueOf(cmMessage.getMediaDuration());
                totalDuration.setText(String.format("%02d : %02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));
            }

            /* Login user chat messages */
            if (cmMessage.getMessageFrom().equals(UserConfig.getJid())) {
                // The field is already set at this point, so setChatDate's ID check matches and
                // the delivery icon follows the message's status.
                this.setChatDate(cmMessage.getMessageID(), cmMessage.getMessageStatus());
                frameLayout.setBackgroundResource(R.drawable.chat_message_out);
                // Gravity is written into the params objects the frame and row already hold, so no
                // setLayoutParams call follows.
                parentLayoutParams.gravity = Gravity.RIGHT;
                timeLinearLayoutLayoutParams.gravity = Gravity.RIGHT;
                totalDuration.setTextColor(Color.WHITE);
                currentDuration.setTextColor(Color.WHITE);

                if (chatGroupUser != null) {
                    // Outgoing messages never show a sender name.
                    chatGroupUser.setVisibility(View.GONE);
                }

                // Pending upload: a task in the map shows the spinner and cancel icon. No task
                // shows the upload icon, and tapping it calls uploadFile again.
                if (!cmMessage.isMediaUDStatus()) {
                    if (FileUtils.mediaUploadTaskHashMap.containsKey(cmMessage.getMessageID())) {
                        imageCancle.setImageResource(R.drawable.ic_search_clear);
                        imageUploadDownload.setVisibility(View.GONE);
                        circleProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        imageCancle.setVisibility(View.VISIBLE);
                    } else {
                        cancelUploadProgress();
                    }
                } else {
                    completeUploadProgress();
                }
            } else {
                // Incoming bubbles get dark text on the incoming background, placed on the left.
                this.totalDuration.setTextColor(Color.BLACK);
                currentDuration.setTextColor(Color.BLACK);
                frameLayout.setBackgroundResource(R.drawable.chat_message_in);
                parentLayoutParams.gravity = Gravity.LEFT;
                timeLinearLayoutLayoutParams.gravity = Gravity.LEFT;
                // Incoming messages carry no delivery icon, so one left over from an outgoing
                // message bound earlier is cleared.
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                if (chatGroupUser != null) {
                    // Only senders that isindivisualJid rejects get the name row, filled with the
                    // contact name looked up from getGroupUserName.
                    if (!StringUtils.isindivisualJid(cmMessage.getMessageFrom())) {
                        chatGroupUser.setVisibility(View.VISIBLE);
                        chatGroupUser.setText(ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName()));
                    } else {
                        chatGroupUser.setVisibility(View.GONE);
                    }
                }

                if (!cmMessage.isMediaUDStatus()) {
                    if (FileUtils.mediaDownloadTaskHashMap.containsKey(cmMessage.getMessageID())) {
                        imageCancle.setImageResource(R.drawable.ic_search_clear);
                        /* Up to 2 percent the spinner is shown instead of the circle progress */
                        int progress = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID()).getProgress();
                        int progressCal = progress;
                        // For example, progress 2 keeps the spinner, while 3 shows the ring at 3
                        // out of 100. A key mapped to null throws on getProgress and ends the bind
                        // in the catch.
                        if (progressCal <= 2) {
                            imageUploadDownload.setVisibility(View.GONE);
                            circleProgress.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            imageCancle.setVisibility(View.VISIBLE);
                        } else {
                            imageUploadDownload.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            circleProgress.setVisibility(View.VISIBLE);
                            circleProgress.setProgress(progress);
                            imageCancle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A pending download with no task shows the download icon; a tap then
                        // calls downloadFile.
                        cancelDownloadProgress();
                    }
                } else {
                    // The transfer is done, so only the audio icon shows.
                    imageCancle.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    imageUploadDownload.setVisibility(View.VISIBLE);
                    circleProgress.setVisibility(View.GONE);
                    imageUploadDownload.setImageResource(R.drawable.audio_active);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* Set the chat date */
    public void setChatDate(String messageID, String status) {
        // Updates the status only when messageID matches the bound message, so callers can pass
        // any message's update to any cell. The status is stored for incoming messages too, but
        // only outgoing ones get an icon.
        if (chatTime == null) {
            return;
        }
        /* Update the delivered status */
        if (cmMessage == null) {
            return;
        }
        if (status == null) {
            return;
        }
        if (messageID == null) {
            return;
        }
        try {
            if (cmMessage.getMessageID().equals(messageID)) {
                cmMessage.setMessageStatus(status);
                if (cmMessage.getMessageFrom().equals(UserConfig.getJid())) {
                    if (cmMessage.getMessageStatus() != null) {
                        // Status "0" to "2" selects the sending, sent and delivered icons to the
                        // right of the time. "3" removes the icon, and any other value leaves the
                        // previous icon in place.
                        if (cmMessage.getMessageStatus().equals("0")) {
                            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sending, 0);
                        } else if (cmMessage.getMessageStatus().equals("1")) {
                            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sent, 0);
                        } else if (cmMessage.getMessageStatus().equals("2")) {
                            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_delivered, 0);
                        } else if (cmMessage.getMessageStatus().equals("3")) {
                            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * perc is a code, not a number: "f" means failure, "c" means completion, and anything else
     * means still running, which only shows the spinner because the value itself is unused. With
     * no bound message the ID check throws and the catch swallows it.
     */
    public void updateFileUploadProgress(String messageid, String perc) {
        try {
            if (TextUtils.isEmpty(messageid)) {
                return;
            }
            if (perc == null) {
                return;
            }
            if (cmMessage.getMessageID() == null) {
                return;
            }
            if (cmMessage.getMessageID().equals(messageid)) {
                if (perc.equals("f")) {  /* Failed */
                    cancelUploadProgress();
                } else if (perc.equals("c")) {  /* Complete # success */
                    // Completion marks the message sent ("1") and transferred, which also enables
                    // the play button and makes the transfer icon ignore taps.
                    cmMessage.setMessageStatus("1");
                    cmMessage.setMediaUDStatus(true);
                    completeUploadProgress();
                } else {
                    startUploadProgress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same ID matching as the upload variant. Here the value is either "f", "c" or an integer
     * percentage.
     */
    public void updateFileDownloadProgress(String messageid, String progress) {
        try {
            if (TextUtils.isEmpty(messageid)) {
                return;
            }
            if (progress == null) {
                return;
            }
            if (cmMessage.getMessageID() == null) {
                return;
            }
            if (cmMessage.getMessageID().equals(messageid)) {
                if (progress.equals("f")) { /* Failed */
                    // Clearing the transfer status keeps the play button ignoring taps and lets
                    // the download icon start a new download.
                    cmMessage.setMediaUDStatus(false);
                    cancelDownloadProgress();
                } else if (progress.equals("c")) { /* Complete */
                    cmMessage.setMediaUDStatus(true);
                    completeDownloadProgress();
                } else {
                    // Any other value must parse as an int; non-numeric text throws and is
                    // swallowed, leaving the views unchanged. The 2 percent threshold matches the
                    // one setAudioMessage uses.
                    int progressCal = Integer.valueOf(progress);
                    if (progressCal <= 2) {
                        imageUploadDownload.setVisibility(View.GONE);
                        circleProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        imageCancle.setVisibility(View.VISIBLE);
                    } else {
                        imageUploadDownload.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        circleProgress.setVisibility(View.VISIBLE);
                        circleProgress.setProgress(progressCal);
                        imageCancle.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets callers check which message this cell holds, for example before routing a progress
     * update.
     */
    public CMMessage getCmMessage() {
        return cmMessage;
    }

    /**
     * Chooses between the selected and normal backgrounds by sender, using the same own-JID test
     * as setAudioMessage.
     */
    public void setSelectedVisible(boolean selected) {
        if (cmMessage == null) {
            return;
        }
        try {
            if (cmMessage.getMessageFrom() == null) {
                return;
            }
            if (frameLayout != null) {
                if (selected) {
                    frameLayout.setBackgroundResource(cmMessage.getMessageFrom().equals(UserConfig.getJid()) ? R.drawable.message_out_selected : R.drawable.message_in_selected);
                } else {
                    frameLayout.setBackgroundResource(cmMessage.getMessageFrom().equals(UserConfig.getJid()) ? R.drawable.chat_message_out : R.drawable.chat_message_in);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner and cancel icon over a hidden transfer icon and leaves circleProgress as
     * it is.
     */
    public void startUploadProgress() {
        imageUploadDownload.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        imageCancle.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every progress view and shows the upload icon; the transfer listener turns a tap on it
     * into a new uploadFile call.
     */
    public void cancelUploadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        imageUploadDownload.setImageResource(R.drawable.abd_file_upload);
        imageUploadDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Used once the upload is done: only the audio icon remains, and taps on it are ignored
     * because the status is true.
     */
    public void completeUploadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        imageUploadDownload.setVisibility(View.VISIBLE);
        imageUploadDownload.setImageResource(R.drawable.audio_active);
    }

    /**
     * Called only from the transfer listener; updateFileDownloadProgress takes over once
     * percentages arrive.
     */
    private void startDownloadProgress() {
        imageUploadDownload.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        imageCancle.setVisibility(View.VISIBLE);
    }

    /**
     * Same as cancelUploadProgress, but shows the download icon.
     */
    private void cancelDownloadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        imageUploadDownload.setImageResource(R.drawable.abd_file_download);
        imageUploadDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner and cancel icon and restores the audio icon; circleProgress visibility is
     * not touched here.
     */
    public void completeDownloadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        imageUploadDownload.setVisibility(View.VISIBLE);
        imageUploadDownload.setImageResource(R.drawable.audio_active);
    }

}
