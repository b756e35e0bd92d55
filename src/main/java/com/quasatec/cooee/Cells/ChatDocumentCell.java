/*
 * Renders one document message in a chat list as a bubble holding a transfer button, a cancel
 * button, two progress indicators, the file name and the file size, with a row below for the time,
 * a delivery status icon and, in group chats, the sender's name. setDocInfo must be called first:
 * it binds the CMMessage that the update methods and both click listeners read, fills missing
 * media fields from MessageDatabase, and picks outgoing or incoming styling by comparing the
 * sender with UserConfig.getJid(). Outgoing messages drive uploads and incoming ones drive
 * downloads, both through the static task maps in FileUtils. Those maps are also checked when a
 * cell is rebound, so a running transfer's display comes back. Progress arrives through
 * updateFileUploadProgress and updateFileDownloadProgress as a message ID plus a string, and the
 * start, cancel and complete helpers set which of the overlapping controls is visible.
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
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.component.CircleProgress;
import com.quasatec.cooee.messenger.NetworkUtil;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.CMMessage.MessageType;
import org.jivesoftware.smack.util.StringUtils;

public class ChatDocumentCell extends LinearLayout {
    /**
     * Kept so setDocInfo can move the bubble right for outgoing or left for incoming by changing
     * this object, which the frame layout itself holds.
     */
    private LinearLayout.LayoutParams parentLayoutParams;
    /**
     * Same object the time row holds, so setDocInfo can change its gravity without calling
     * setLayoutParams again.
     */
    private LinearLayout.LayoutParams timeLinearLayoutLayoutParams;
    private FrameLayout frameLayout;
    /**
     * This button and the three controls below share one 42dp square at the frame's top left; the
     * helpers show either the button alone or a spinner or ring together with the cancel button.
     */
    public ImageView imageUploadDownload;
    public ImageView imageCancle;
    public CircleProgress circleProgress;
    public ProgressBar progressBar;
    private TextView fileName;
    private TextView fileSize;
    private TextView chatTime;
    private TextView chatGroupUser;
    /**
     * Message bound by setDocInfo and null until then; the update methods write status and
     * completion back into this same object.
     */
    private CMMessage cmMessage;

    public ChatDocumentCell(Context context) {
        super(context);
        // 1 is LinearLayout.VERTICAL, so the bubble stacks above the time row.
        setOrientation(1);
        frameLayout = new FrameLayout(context);
        // Placeholder background; setDocInfo and setSelectedVisible replace it according to
        // direction and selection.
        frameLayout.setBackgroundResource(R.drawable.message_in);
        addView(frameLayout);
        // addView without params gives the child LinearLayout's default params, so this cast
        // holds; they are then set to wrap content.
        parentLayoutParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        parentLayoutParams.width = LayoutParams.WRAP_CONTENT;
        parentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        parentLayoutParams.leftMargin = AndroidUtilities.dp(10);
        parentLayoutParams.rightMargin = AndroidUtilities.dp(10);
        parentLayoutParams.topMargin = AndroidUtilities.dp(10);
        // Right until setDocInfo chooses the side for the bound message.
        parentLayoutParams.gravity = Gravity.RIGHT;
        frameLayout.setLayoutParams(parentLayoutParams);

        imageUploadDownload = new ImageView(context);
        imageUploadDownload.setClickable(true);
        imageUploadDownload.setScaleType(ScaleType.CENTER_INSIDE);
        imageUploadDownload.setImageResource(R.drawable.ic_abd_file);
        imageUploadDownload.setBackgroundResource(R.drawable.chat_upload_background);
        frameLayout.addView(imageUploadDownload);
        // 42dp square; the name and size start 52dp from the left, leaving a 10dp gap (52 - 42)
        // beside the button.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageUploadDownload.getLayoutParams();
        layoutParams.width = AndroidUtilities.dp(42);
        layoutParams.height = AndroidUtilities.dp(42);
        layoutParams.bottomMargin = AndroidUtilities.dp(5);
        imageUploadDownload.setLayoutParams(layoutParams);
        imageCancle = new ImageView(context);
        imageCancle.setClickable(true);
        imageCancle.setScaleType(ScaleType.CENTER_INSIDE);
        imageCancle.setImageResource(R.drawable.ic_search_clear);
        imageCancle.setBackgroundResource(R.drawable.chat_upload_background);
        frameLayout.addView(imageCancle);
        // This is the same params object imageUploadDownload already holds, so both buttons share
        // one instance, and a later change to it moves both.
        FrameLayout.LayoutParams cmd = (FrameLayout.LayoutParams) imageUploadDownload.getLayoutParams();
        cmd.width = AndroidUtilities.dp(42);
        cmd.height = AndroidUtilities.dp(42);
        cmd.bottomMargin = AndroidUtilities.dp(5);
        imageCancle.setLayoutParams(cmd);

        // Determinate ring used once a download passes 2; with a maximum of 100, the values passed
        // in read as percentages. It starts hidden.
        circleProgress = new CircleProgress(context, null, android.R.attr.progressBarStyleHorizontal);
        circleProgress.setVisibility(View.VISIBLE);
        circleProgress.setProgress(70);
        circleProgress.setMax(100);
        circleProgress.setVisibility(View.GONE);
        frameLayout.addView(circleProgress);
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) circleProgress.getLayoutParams();
        layoutParams1.width = AndroidUtilities.dp(42);
        layoutParams1.height = AndroidUtilities.dp(42);
        circleProgress.setLayoutParams(layoutParams1);

        // Indeterminate spinner for uploads and for the start of a download, before the ring takes
        // over.
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        frameLayout.addView(progressBar);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams2.width = AndroidUtilities.dp(42);
        layoutParams2.height = AndroidUtilities.dp(42);
        progressBar.setLayoutParams(layoutParams2);

        // Single line, between 120dp and 180dp wide, so long names are cut rather than widening
        // the bubble.
        fileName = new TextView(getContext());
        frameLayout.addView(fileName);
        fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        fileName.setSingleLine(true);
        fileName.setMinWidth(AndroidUtilities.dp(120));
        fileName.setMaxWidth(AndroidUtilities.dp(180));
        FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) fileName.getLayoutParams();
        layoutParams3.width = LayoutParams.WRAP_CONTENT;
        layoutParams3.height = LayoutParams.WRAP_CONTENT;
        layoutParams3.leftMargin = AndroidUtilities.dp(52);
        fileName.setLayoutParams(layoutParams3);

        fileSize = new TextView(getContext());
        fileSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        frameLayout.addView(fileSize);
        FrameLayout.LayoutParams layoutParams4 = (FrameLayout.LayoutParams) fileSize.getLayoutParams();
        layoutParams4.width = LayoutParams.WRAP_CONTENT;
        layoutParams4.height = LayoutParams.WRAP_CONTENT;
        layoutParams4.gravity = Gravity.LEFT;
        layoutParams4.leftMargin = AndroidUtilities.dp(52);
        // 32dp from the top places the size under the 18sp name line.
        layoutParams4.topMargin = AndroidUtilities.dp(32);
        fileSize.setLayoutParams(layoutParams4);

        // Row under the bubble holding the time and the group sender's name.
        LinearLayout timeLinearLayout = new LinearLayout(getContext());
        timeLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(timeLinearLayout);
        timeLinearLayoutLayoutParams = (LinearLayout.LayoutParams) timeLinearLayout.getLayoutParams();
        timeLinearLayoutLayoutParams.width = LayoutParams.WRAP_CONTENT;
        timeLinearLayoutLayoutParams.height = LayoutParams.WRAP_CONTENT;
        timeLinearLayoutLayoutParams.gravity = Gravity.LEFT;
        timeLinearLayoutLayoutParams.leftMargin = AndroidUtilities.dp(8);
        timeLinearLayoutLayoutParams.rightMargin = AndroidUtilities.dp(8);
        // This second assignment wins, so the row starts right aligned; setDocInfo sets LEFT or
        // RIGHT per message.
        timeLinearLayoutLayoutParams.gravity = Gravity.RIGHT;
        timeLinearLayout.setLayoutParams(timeLinearLayoutLayoutParams);

        chatTime = new TextView(getContext());
        chatTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        chatTime.setTextColor(Color.WHITE);
        chatTime.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        // Gap between the time text and the status icon that setChatDate puts on its right.
        chatTime.setCompoundDrawablePadding(AndroidUtilities.dp(10));
        chatTime.setShadowLayer(5.5f, 1.0f, 2.0f, Color.BLACK);
        timeLinearLayout.addView(chatTime);
        LinearLayout.LayoutParams timeLayoutParams = (LinearLayout.LayoutParams) chatTime.getLayoutParams();
        timeLayoutParams.width = LayoutParams.WRAP_CONTENT;
        timeLayoutParams.height = LayoutParams.WRAP_CONTENT;
        timeLayoutParams.rightMargin = AndroidUtilities.dp(2);
        timeLayoutParams.leftMargin = AndroidUtilities.dp(6);
        chatTime.setLayoutParams(timeLayoutParams);

        chatGroupUser = new TextView(getContext());
        chatGroupUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        chatGroupUser.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        chatGroupUser.setTextColor(Color.WHITE);
        chatGroupUser.setShadowLayer(5.5f, 1.0f, 2.0f, Color.BLACK);
        // TextView applies input filters in setText as well, so a contact name of 20 characters
        // shows only its first 16.
        chatGroupUser.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        timeLinearLayout.addView(chatGroupUser);

        LinearLayout.LayoutParams groupUserLayoutParams = (LinearLayout.LayoutParams) chatGroupUser.getLayoutParams();
        groupUserLayoutParams.width = LayoutParams.WRAP_CONTENT;
        groupUserLayoutParams.height = LayoutParams.WRAP_CONTENT;
        groupUserLayoutParams.rightMargin = AndroidUtilities.dp(2);
        groupUserLayoutParams.leftMargin = AndroidUtilities.dp(5);
        chatGroupUser.setLayoutParams(groupUserLayoutParams);

        // Every transfer control starts hidden; setDocInfo decides which one appears.
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        imageUploadDownload.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);

        // One button for both directions: for the user's own messages it starts or cancels an
        // upload, for others' messages a download.
        imageUploadDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finished transfers ignore taps, so the file icon shown after completion does
                // nothing here.
                if (cmMessage.isMediaUDStatus()) {
                    return;
                } else if (!ConnectionManager.getInstance().isConnected()) {
                    Toast.makeText(imageUploadDownload.getContext(), "No internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (cmMessage.getMessageFrom().equals(UserConfig.getJid())) {
                    // A registered task means a transfer is running, so the tap cancels it instead
                    // of starting a new one.
                    if (FileUtils.mediaUploadTaskHashMap.containsKey(cmMessage.getMessageID())) {
                        // The display is reset before the task is touched, so it shows the upload
                        // button even if cancelling throws.
                        cancelUploadProgress();
                        FileUpload fileUpload = FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID());
                        try {
                            fileUpload.cancel(true);
                            fileUpload.isCancelled();
                            // Removal goes through the iterator, avoiding
                            // ConcurrentModificationException, and matches keys ignoring case, so
                            // an entry whose ID differs only in letter case is removed too.
                            for (Iterator<HashMap.Entry<String, FileUpload>> it = FileUtils.mediaUploadTaskHashMap.entrySet().iterator(); it.hasNext(); ) {
                                Map.Entry<String, FileUpload> pairs = it.next();
                                if (pairs.getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                    it.remove();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {
                        FileUpload fileUpload = FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID());

                        if (fileUpload != null) {
                            cancelUploadProgress();
                            fileUpload.cancel(false);
                            return;
                        }
                        // The spinner is shown before the upload starts, so the cell reflects it
                        // before the first progress callback arrives.
                        startUploadProgress();
                        FileUtils.getInstance().uploadFile(cmMessage);
                    }
                } else {
                    // Incoming message, so the button works on downloads through
                    // mediaDownloadTaskHashMap.
                    if (FileUtils.mediaDownloadTaskHashMap.containsKey(cmMessage.getMessageID())) {
                        cancelDownloadProgress();
                        FileDownload fileDownload = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID());
                        // If the key maps to null, the method returns after the display reset and
                        // leaves that entry in the map.
                        if (fileDownload != null) {
                            fileDownload.cancel(true);
                            try {
                                for (Iterator<HashMap.Entry<String, FileDownload>> it = FileUtils.mediaDownloadTaskHashMap.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, FileDownload> pairs = it.next();
                                    if (pairs.getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                        it.remove();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            return;
                        }
                    } else if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {
                        FileDownload fileDownload = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID());

                        if (fileDownload != null) {
                            cancelDownloadProgress();
                            fileDownload.cancel(false);
                            return;
                        }
                        // Spinner first, then the download, the same order used for uploads.
                        startDownloadProgress();
                        FileUtils.getInstance().downloadFile(cmMessage);
                    }
                }

            }
        });

        // Unlike the main button, this one needs no connection: it resets the display at once,
        // then stops and unregisters the task if one exists.
        imageCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cmMessage.getMessageFrom().equals(UserConfig.getJid())) {
                        cancelUploadProgress();
                        FileUpload fileUpload = FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID());
                        if (fileUpload != null) {
                            try {
                                fileUpload.cancel(true);
                                fileUpload.isCancelled();
                                for (Iterator<HashMap.Entry<String, FileUpload>> it = FileUtils.mediaUploadTaskHashMap.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, FileUpload> pairs = it.next();
                                    if (pairs.getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                        it.remove();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        } else {
                            return;
                        }
                    } else {
                        cancelDownloadProgress();
                        FileDownload fileDownload = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID());
                        if (fileDownload != null) {
                            fileDownload.cancel(true);
                            fileDownload.isCancelled();
                            try {
                                for (Iterator<HashMap.Entry<String, FileDownload>> it = FileUtils.mediaDownloadTaskHashMap.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, FileDownload> pairs = it.next();
                                    if (pairs.getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                        it.remove();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        } else {
                            return;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Picks one of four backgrounds from selection and direction; it does nothing before a message
     * is bound or when the sender is null.
     */
    public void setSelectedVisible(boolean selected) {
        if (cmMessage == null) return;
        try {
            if (cmMessage.getMessageFrom() == null) return;
            if (frameLayout != null) {
                if (selected) {
                    if (cmMessage.getMessageFrom().equals(UserConfig.getJid())) {
                        frameLayout.setBackgroundResource(R.drawable.message_out_selected);
                    } else {
                        frameLayout.setBackgroundResource(R.drawable.message_in_selected);
                    }
                } else {
                    if (cmMessage.getMessageFrom().equals(UserConfig.getJid())) {
                        frameLayout.setBackgroundResource(R.drawable.chat_message_out);
                    } else {
                        frameLayout.setBackgroundResource(R.drawable.chat_message_in);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds a message and rebuilds the whole cell from it; cells can be reused, so each branch
     * sets every control it depends on. Any exception is printed and leaves the rest of the cell
     * as it was.
     */
    public void setDocInfo(CMMessage cmMessage) {
        if (cmMessage == null) return;
        try {
            if (frameLayout == null) return;
            if (parentLayoutParams == null) return;
            if (timeLinearLayoutLayoutParams == null) return;
            if (chatTime != null) {
                chatTime.setText(CMTimeStamp.getTime(cmMessage.getMessageTime()));
            }
            // Stored before setChatDate and the complete helpers below, because they read
            // this.cmMessage rather than the parameter.
            this.cmMessage = cmMessage;
            // A null local path means the media fields were not filled in, so they are copied from
            // the stored row for this message ID, when there is one.
            if (cmMessage.getMediaLocalURL() == null) {
                // The fields are copied into the passed message itself, so binding the same object
                // again skips the database lookup.
                CMMessage message = MessageDatabase.getInstance().getSingleMediaRow(cmMessage.getMessageID());
                if (message != null) {
                    cmMessage.setMediaLocalURL(message.getMediaLocalURL());
                    cmMessage.setMediaServerURL(message.getServerURL());
                    cmMessage.setMediaUDStatus(message.isMediaUDStatus());
                    cmMessage.setMediaDuration(message.getMediaDuration());
                    cmMessage.setMediaSize(message.getMediaSize());
                }
            }
            if (cmMessage.getMediaSize() != null) {
                fileSize.setText(AndroidUtilities.formatFileSize(Long.valueOf(cmMessage.getMediaSize())));
            }
            // The message text is preferred as the displayed name, then the last segment of the
            // local path, then "File". When both text and path are absent, "File" is shown.
            if (!TextUtils.isEmpty(cmMessage.getMessageContent())) {
                fileName.setText(cmMessage.getMessageContent());
            } else if (cmMessage.getMediaLocalURL() != null) {
                // A local path such as /storage/docs/report.pdf shows "report.pdf"; an empty path
                // gives an empty name and falls back to "File".
                File file = new File(cmMessage.getMediaLocalURL());
                if (file.getName() != null && !TextUtils.isEmpty(file.getName())) {
                    fileName.setText(file.getName());
                } else {
                    fileName.setText("File");
                }
            } else {
                fileName.setText("File");
            }
            if (cmMessage.getMessageFrom().equals(UserConfig.getJid())) {
                // The message's own ID always matches here, so this only sets the status icon for
                // the stored status.
                setChatDate(cmMessage.getMessageID(), cmMessage.getMessageStatus());
                frameLayout.setBackgroundResource(R.drawable.chat_message_out);
                // These params objects are the ones the views hold, so the new gravity takes
                // effect on the next layout pass without setLayoutParams.
                parentLayoutParams.gravity = Gravity.RIGHT;
                timeLinearLayoutLayoutParams.gravity = Gravity.RIGHT;
                fileSize.setTextColor(Color.WHITE);
                fileName.setTextColor(Color.WHITE);

                if (chatGroupUser != null) {
                    chatGroupUser.setVisibility(View.GONE);
                }
                // Not finished yet: show the running state if an upload task is registered,
                // otherwise the upload button.
                if (!cmMessage.isMediaUDStatus()) {
                    // Restores a running upload after rebinding: spinner plus cancel, with the
                    // ring hidden because uploads report no percentage to this cell.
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
                    // Finished upload, so only the file icon remains.
                    completeUploadProgress();
                }
            } else {
                fileSize.setTextColor(Color.BLACK);
                fileName.setTextColor(Color.BLACK);
                frameLayout.setBackgroundResource(R.drawable.chat_message_in);
                parentLayoutParams.gravity = Gravity.LEFT;
                timeLinearLayoutLayoutParams.gravity = Gravity.LEFT;
                // Only senders that are not individual JIDs, meaning group messages, get a name
                // label, looked up from the contact database by the group user name.
                if (chatGroupUser != null && !StringUtils.isindivisualJid(cmMessage.getMessageFrom())) {
                    chatGroupUser.setVisibility(View.VISIBLE);
                    chatGroupUser.setText(ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName()));
                } else if (chatGroupUser != null) {
                    chatGroupUser.setVisibility(View.GONE);
                }
                if (!cmMessage.isMediaUDStatus()) {
                    if (FileUtils.mediaDownloadTaskHashMap.containsKey(cmMessage.getMessageID())) {
                        imageCancle.setImageResource(R.drawable.ic_search_clear);
                        // Progress up to 2 shows the spinner; above that the ring shows the value,
                        // so 2 gives the spinner and 45 gives the ring at 45 of 100.
                        int progress = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID()).getProgress();
                        if (progress <= 2) {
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
                        // No registered task for an unfinished download, so the download button is
                        // offered.
                        cancelDownloadProgress();
                    }
                } else {
                    completeDownloadProgress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls for other message IDs are ignored, so a status update can be sent to every visible
     * cell. "0", "1" and "2" show the sending, sent and delivered icons and "3" removes the icon;
     * any other value keeps the previous icon while still being stored.
     */
    public void setChatDate(String currentMessageId, String currentStatus) {
        if (chatTime == null) return;
        if (cmMessage == null) return;
        if (currentStatus == null) return;
        if (currentMessageId == null) return;
        try {
            if (cmMessage.getMessageID().equals(currentMessageId)) {
                cmMessage.setMessageStatus(currentStatus);
                if (cmMessage.getMessageStatus() != null) {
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
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only "f" and "c" are read as values: "f" brings back the upload button, "c" marks the
     * message sent and finished, and any other string just shows the spinner.
     */
    public void updateFileUploadProgress(String currentMessageID, String progress) {
        try {
            if (TextUtils.isEmpty(currentMessageID)) return;
            if (progress == null) return;
            // Before setDocInfo, cmMessage is null; the resulting exception is caught below and
            // nothing changes.
            if (cmMessage.getMessageID() != null && cmMessage.getMessageID().equals(currentMessageID)) {
                if (progress.equals("f")) {
                    cancelUploadProgress();
                } else if (progress.equals("c")) {
                    // Only the stored status changes here; the time row icon updates on the next
                    // setChatDate or setDocInfo.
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

    public void updateFileDownloadProgress(String currentMessageID, String progress) {
        try {
            if (TextUtils.isEmpty(currentMessageID)) return;
            if (progress == null) return;
            if (cmMessage.getMessageID() != null && cmMessage.getMessageID().equals(currentMessageID)) {
                // "f" marks a failed download, "c" a completed one, anything else is the progress value
                if (progress.equals("f")) {
                    // The completion flag is cleared so that a later tap on the download button is
                    // accepted again.
                    cmMessage.setMediaUDStatus(false);
                    cancelDownloadProgress();
                } else if (progress.equals("c")) {
                    // Stored status "2" is the value setChatDate shows as delivered once it is
                    // applied.
                    cmMessage.setMessageStatus("2");
                    cmMessage.setMediaUDStatus(true);
                    completeDownloadProgress();
                } else {
                    // A non-numeric string throws NumberFormatException, which the catch below
                    // prints, leaving the display as it was. "1" shows the spinner and "37" shows
                    // the ring at 37.
                    int phgress = Integer.valueOf(progress);
                    if (phgress <= 2) {
                        imageUploadDownload.setVisibility(View.GONE);
                        circleProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        imageCancle.setVisibility(View.VISIBLE);
                    } else {
                        imageUploadDownload.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        circleProgress.setVisibility(View.VISIBLE);
                        circleProgress.setProgress(phgress);
                        imageCancle.setVisibility(View.VISIBLE);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the message last bound by setDocInfo, or null before the first bind.
     */
    public CMMessage getCmMessage() {
        return cmMessage;
    }

    /**
     * Unlike startDownloadProgress, this leaves circleProgress's visibility as it is.
     */
    public void startUploadProgress() {
        imageUploadDownload.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        imageCancle.setVisibility(View.VISIBLE);
    }

    /**
     * Back to the idle state for an outgoing file: the upload icon is shown so a tap can try
     * again.
     */
    public void cancelUploadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        imageUploadDownload.setImageResource(R.drawable.abd_file_upload);
        imageUploadDownload.setVisibility(View.VISIBLE);
    }

    /**
     * The button is shown first; for other media types it stays visible with whatever image it
     * already had.
     */
    public void completeUploadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        imageUploadDownload.setVisibility(View.VISIBLE);
        // From the callers in this class the completion flag is already true here, so for fl the
        // file icon ends up visible.
        if(cmMessage.getMediaType() == MessageType.fl){
            imageUploadDownload.setVisibility(cmMessage.isMediaUDStatus() ? View.VISIBLE : View.GONE);
            imageUploadDownload.setImageResource(R.drawable.ic_abd_file);
        }
    }

    /**
     * Same display as a running upload, but it also hides the ring left over from an earlier
     * progress value.
     */
    private void startDownloadProgress() {
        imageUploadDownload.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        imageCancle.setVisibility(View.VISIBLE);
    }

    /**
     * Idle state for an incoming file: the download icon invites a tap to start or retry.
     */
    private void cancelDownloadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        imageUploadDownload.setImageResource(R.drawable.abd_file_download);
        imageUploadDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Everything is hidden first, so for media types other than fl a finished download leaves no
     * control in the bubble.
     */
    private void completeDownloadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        imageUploadDownload.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        // The file icon is shown only for fl; callers in this class set the completion flag before
        // calling, so it is visible.
        if(cmMessage.getMediaType() == MessageType.fl){
            imageUploadDownload.setVisibility(cmMessage.isMediaUDStatus() ? View.VISIBLE : View.GONE);
            imageUploadDownload.setImageResource(R.drawable.ic_abd_file);
        }
    }
}
