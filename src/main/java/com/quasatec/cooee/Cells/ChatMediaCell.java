/*
 * Draws one chat bubble for an image or video message and drives the overlay controls for sending
 * or fetching its media. setPhotoImage binds a CMMessage and merges in the stored media row. It
 * picks a thumbnail from the ImageLoader cache or decodes the Base64 raster, and places the bubble
 * on the right for the user's own messages and on the left otherwise. It then sets the overlay
 * from the shared FileUtils upload and download task maps. The click listeners start or cancel
 * transfers through FileUtils and those maps, and updateMessageState, updateFileUploadProgress and
 * updateFileDownloadProgress later move the status icon and overlay. Each of these acts only when
 * its ID matches the bound message. The listeners and update methods all read the message stored
 * by setPhotoImage, so it has to be bound first.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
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
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileDownload;
import com.quasatec.cooee.android.FileUpload;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.component.CircleProgress;
import com.quasatec.cooee.component.LayoutHelper;
import com.quasatec.cooee.messenger.NetworkUtil;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

public class ChatMediaCell extends LinearLayout {

    /**
     * Bubble that holds the photo and caption. setPhotoImage swaps its background between
     * message_in and message_out.
     */
    private LinearLayout linearLayout;
    /**
     * Stacks the bubble and the centred overlay controls. Children added later draw over earlier
     * ones, so progressBar ends up on top.
     */
    private FrameLayout frameLayout;
    public ImageView photoImage;
    public TextView photoTime;
    public TextView photoCaption;
    public TextView groupUserName;
    /**
     * Message bound by setPhotoImage. Both click listeners, setChatDate and the update methods
     * read it.
     */
    private CMMessage cmMessage;

    /**
     * Indeterminate spinner. It is shown while an upload runs, and for a download until its
     * progress passes 2.
     */
    public ProgressBar progressBar;
    /**
     * Main action button. Its icon switches between abd_file_upload, abd_file_download and
     * video_play, and its click handler chooses an action from the bound message and the task
     * maps.
     */
    public ImageView imageUploadDownload;
    /**
     * Cancel button shown while a transfer runs. It is centred at the same spot as the action
     * button, and every state change shows at most one of the two.
     */
    public ImageView imageCancle;
    /**
     * Kept so setPhotoImage can move the bubble left or right for each message without looking the
     * params up again.
     */
    private LinearLayout.LayoutParams parentLayoutParams;
    /**
     * Params of the time and name row. Kept so each bind can set its side and margin.
     */
    private LinearLayout.LayoutParams timeLayoutParams;
    private WeakReference<Bitmap> weakReference;
    /**
     * Determinate ring with range 0 to 100. Only the download paths make it visible, so uploads
     * never show a percentage here.
     */
    public CircleProgress circleProgress;

    /**
     * Builds a vertical layout: first the frame holding the bubble and overlays, then a horizontal
     * row with the time and the group member name. All four overlays start hidden.
     */
    public ChatMediaCell(Context context) {
        super(context);
        setOrientation(VERTICAL);

        frameLayout = new FrameLayout(context);
        // The frame is added with frame-style params. The parent LinearLayout converts them into
        // its own type, which is why the cast on the next line works.
        addView(frameLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The size and margins are replaced by wrap-content with 10dp on the left, top and right.
        // The same params object is kept so its gravity can be changed per message.
        parentLayoutParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        parentLayoutParams.width = LayoutParams.WRAP_CONTENT;
        parentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        parentLayoutParams.rightMargin = AndroidUtilities.dp(10f);
        parentLayoutParams.leftMargin = AndroidUtilities.dp(10f);
        parentLayoutParams.topMargin = AndroidUtilities.dp(10f);
        frameLayout.setLayoutParams(parentLayoutParams);

        linearLayout = new LinearLayout(context);
        // Incoming style by default. setPhotoImage sets the real background on every bind.
        linearLayout.setBackgroundResource(R.drawable.message_in);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The height of 16 passed here is replaced just below by wrap-content at a fixed 220dp
        // width.
        frameLayout.addView(linearLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT,
                16, Gravity.BOTTOM | Gravity.LEFT));

        FrameLayout.LayoutParams linearLayoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
        linearLayoutParams.width = AndroidUtilities.dp(220);
        linearLayoutParams.height = LayoutParams.WRAP_CONTENT;
        linearLayoutParams.gravity = Gravity.TOP;
        linearLayout.setLayoutParams(linearLayoutParams);

        photoImage = new ImageView(context);
        // The minimum width matches the 220dp bubble, so small thumbnails still fill it. With
        // adjustViewBounds the height follows the image's aspect ratio.
        photoImage.setMinimumWidth(AndroidUtilities.dp(220));
        photoImage.setAdjustViewBounds(true);
        photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        linearLayout.addView(photoImage, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT,
                16, Gravity.BOTTOM | Gravity.LEFT));
        LinearLayout.LayoutParams photoParams = (LinearLayout.LayoutParams) photoImage.getLayoutParams();
        photoParams.width = LayoutParams.MATCH_PARENT;
        photoParams.height = LayoutParams.WRAP_CONTENT;
        photoImage.setLayoutParams(photoParams);

        photoCaption = new TextView(context);
        // Caption width is capped at 210dp, which with the 5dp side margins set below fills the
        // 220dp bubble exactly (210 + 5 + 5 = 220).
        photoCaption.setMaxWidth(AndroidUtilities.dp(210));
        photoCaption.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        photoCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        linearLayout.addView(photoCaption, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 4, 0, 0, 1));
        LinearLayout.LayoutParams captionParams = (LinearLayout.LayoutParams) photoCaption.getLayoutParams();
        captionParams.width = LayoutParams.WRAP_CONTENT;
        captionParams.height = LayoutParams.WRAP_CONTENT;
        captionParams.rightMargin = AndroidUtilities.dp(5);
        captionParams.leftMargin = AndroidUtilities.dp(5);
        captionParams.gravity = Gravity.BOTTOM;
        photoCaption.setLayoutParams(captionParams);

        // Horizontal progress style with max 100, so the percent values sent to
        // updateFileDownloadProgress can be passed straight to setProgress.
        circleProgress = new CircleProgress(context, null, android.R.attr.progressBarStyleHorizontal);
        circleProgress.setProgress(0);
        circleProgress.setMax(100);
        circleProgress.setVisibility(View.GONE);
        // The overlays are added to the frame after the bubble, so they draw over the photo. Each
        // is centred with a 5dp bottom margin.
        frameLayout.addView(circleProgress);
        FrameLayout.LayoutParams circularProgressBar = (FrameLayout.LayoutParams) circleProgress.getLayoutParams();
        circularProgressBar.width = AndroidUtilities.dp(60f);
        circularProgressBar.height = AndroidUtilities.dp(60f);
        circularProgressBar.bottomMargin = AndroidUtilities.dp(5f);
        circularProgressBar.gravity = Gravity.CENTER;
        circleProgress.setLayoutParams(circularProgressBar);

        // 62dp cancel button with a round background, matching the action button's size.
        imageCancle = new ImageView(context);
        imageCancle.setClickable(true);
        imageCancle.setVisibility(View.GONE);
        imageCancle.setImageResource(R.drawable.ic_search_clear);
        imageCancle.setBackgroundResource(R.drawable.chat_upload_background);
        frameLayout.addView(imageCancle);
        FrameLayout.LayoutParams cancleImage = (FrameLayout.LayoutParams) imageCancle.getLayoutParams();
        cancleImage.width = AndroidUtilities.dp(62f);
        cancleImage.height = AndroidUtilities.dp(62f);
        cancleImage.bottomMargin = AndroidUtilities.dp(5);
        cancleImage.gravity = Gravity.CENTER;
        imageCancle.setLayoutParams(cancleImage);

        imageUploadDownload = new ImageView(context);
        imageUploadDownload.setClickable(true);
        imageUploadDownload.setVisibility(View.GONE);
        imageUploadDownload.setImageResource(R.drawable.abd_file_upload);
        imageUploadDownload.setBackgroundResource(R.drawable.chat_upload_background);
        frameLayout.addView(imageUploadDownload);
        FrameLayout.LayoutParams uploadImageParams = (FrameLayout.LayoutParams) imageUploadDownload.getLayoutParams();
        uploadImageParams.width = AndroidUtilities.dp(62f);
        uploadImageParams.height = AndroidUtilities.dp(62f);
        uploadImageParams.bottomMargin = AndroidUtilities.dp(5);
        uploadImageParams.gravity = Gravity.CENTER;
        imageUploadDownload.setLayoutParams(uploadImageParams);

        // The spinner is added last, so it draws over the 62dp cancel button when both are
        // visible.
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        frameLayout.addView(progressBar);
        FrameLayout.LayoutParams progressBarParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        progressBarParams.width = AndroidUtilities.dp(60f);
        progressBarParams.height = AndroidUtilities.dp(60f);
        progressBarParams.bottomMargin = AndroidUtilities.dp(5);
        progressBarParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressBarParams);

        // Row under the bubble for the time and group name. Its side and margin are set per
        // message through timeLayoutParams.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        addView(layout);
        timeLayoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        timeLayoutParams.width = LayoutParams.WRAP_CONTENT;
        timeLayoutParams.height = LayoutParams.WRAP_CONTENT;
        timeLayoutParams.gravity = Gravity.BOTTOM;
        layout.setLayoutParams(timeLayoutParams);

        photoTime = new TextView(context);
        // White text with a black shadow, so the time stays readable over any chat background.
        photoTime.setTextColor(0xffffffff);
        photoTime.setShadowLayer(5.5f, 1, 2, 0xff000000);
        photoTime.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        layout.addView(photoTime);
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) photoTime.getLayoutParams();
        layoutParams3.width = LayoutParams.WRAP_CONTENT;
        layoutParams3.height = LayoutParams.WRAP_CONTENT;
        layoutParams3.gravity = Gravity.LEFT;
        layoutParams3.leftMargin = AndroidUtilities.dp(1);
        layoutParams3.rightMargin = AndroidUtilities.dp(1);
        photoTime.setLayoutParams(layoutParams3);

        groupUserName = new TextView(context);
        groupUserName.setTextColor(0xffffffff);
        groupUserName.setShadowLayer(5.5f, 1, 2, 0xff000000);
        groupUserName.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        layout.addView(groupUserName);
        LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) groupUserName.getLayoutParams();
        layoutParams4.width = LayoutParams.WRAP_CONTENT;
        layoutParams4.height = LayoutParams.WRAP_CONTENT;
        layoutParams4.gravity = Gravity.CENTER;
        layoutParams4.rightMargin = AndroidUtilities.dp(1);
        layoutParams4.leftMargin = AndroidUtilities.dp(4);
        groupUserName.setLayoutParams(layoutParams4);


        // All overlays are hidden until a message is bound. setPhotoImage then decides which ones
        // to show.
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        imageUploadDownload.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);

        // The action button plays a finished video, refuses when disconnected, and otherwise
        // toggles a transfer. For the user's own messages the toggle cancels or starts an upload;
        // for others it cancels or starts a download.
        imageUploadDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (cmMessage.isMediaUDStatus() && cmMessage.getMediaType() == CMMessage.MessageType.v) {
                    try {
                        // A missing local file gives a toast and stops, so no intent is sent for a
                        // path that is not there.
                        File file = new File(cmMessage.getMediaLocalURL());
                        if(!file.exists())
                        {
                            Toast.makeText(ApplicationLoader.applicationContext, "File dose not exist", Toast.LENGTH_SHORT).show();
                            return;

                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(cmMessage.getMediaLocalURL())));
                        intent.setDataAndType(Uri.fromFile(new File(cmMessage.getMediaLocalURL())), "video/*");
                        getContext().startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                    return;
                }

                // Starting or cancelling a transfer needs the messaging connection. Without it the
                // click only shows a toast.
                if (!ConnectionManager.getInstance().isConnected()) {
                    Toast.makeText(imageUploadDownload.getContext(), "No internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isOwnMessage()) {
                    // A running upload task for this message ID means the click acts as cancel.
                    // The overlay returns to the upload button first, then the task is cancelled
                    // with interruption.
                    if (FileUtils.mediaUploadTaskHashMap.containsKey(cmMessage.getMessageID())) {

                        cancelUploadProgress();
                        final FileUpload fileUpload = FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID());

                        try {
                            fileUpload.cancel(true);
                            fileUpload.isCancelled();
                            // The entry is removed through the iterator, which avoids a concurrent
                            // modification error. Keys are compared ignoring case, so an ID stored
                            // in different case is removed too.
                            for (Iterator<Map.Entry<String, FileUpload>> i = FileUtils.mediaUploadTaskHashMap.entrySet().iterator(); i.hasNext(); ) {
                                if (i.next().getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                    i.remove();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A connectivity status of 0 is treated as no network, and the click then
                        // does nothing.
                        if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {
                            FileUpload fileUpload = FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID());
                            if (fileUpload != null) {
                                cancelUploadProgress();
                                fileUpload.cancel(false);
                            } else {
                                // The spinner and cancel button show at once. The result arrives
                                // later through updateFileUploadProgress with the same message ID.
                                startUploadProgress();
                                FileUtils.getInstance().uploadFile(cmMessage);
                            }

                        }
                    }
                } else {
                    // Mirrors the upload branch for incoming media, using the download task map
                    // and the download icon.
                    if (FileUtils.mediaDownloadTaskHashMap.containsKey(cmMessage.getMessageID())) {
                        cancelDownloadProgress();
                        FileDownload fileDownload = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID());
                        if (fileDownload != null) {
                            fileDownload.cancel(true);
                            try {
                                for (Iterator<Map.Entry<String, FileDownload>> i = FileUtils.mediaDownloadTaskHashMap.entrySet().iterator(); i.hasNext(); ) {
                                    if (i.next().getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                        i.remove();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {
                            FileDownload fileDownload = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID());
                            if (fileDownload != null) {
                                cancelDownloadProgress();
                                fileDownload.cancel(false);
                            } else {
                                // After this, progress comes back through
                                // updateFileDownloadProgress as a percent string, or as "c" or
                                // "f".
                                startDownloadProgress();
                                FileUtils.getInstance().downloadFile(cmMessage);
                            }

                        }
                    }
                }
            }
        });

        // The cancel button stops whichever transfer matches the message's direction. It needs no
        // connection check, and the overlay is reset before the task is cancelled.
        imageCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                try {
                    if (isOwnMessage()) {
                        cancelUploadProgress();
                        // When no task is stored, only the overlay is reset and nothing else
                        // happens.
                        FileUpload fileUpload = FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID());
                        if (fileUpload != null) {
                            try {

                                fileUpload.cancel(true);
                                fileUpload.isCancelled();
                                // Same case-insensitive removal by iterator as in the action
                                // button's cancel branch.
                                for (Iterator<Map.Entry<String, FileUpload>> i = FileUtils.mediaUploadTaskHashMap.entrySet().iterator(); i.hasNext(); ) {
                                    if (i.next().getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                        i.remove();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    } else {
                        cancelDownloadProgress();
                        FileDownload fileDownload = FileUtils.mediaDownloadTaskHashMap.get(cmMessage.getMessageID());
                        if (fileDownload != null) {
                            fileDownload.cancel(true);
                            fileDownload.isCancelled();
                            try {
                                for (Iterator<Map.Entry<String, FileDownload>> i = FileUtils.mediaDownloadTaskHashMap.entrySet().iterator(); i.hasNext(); ) {
                                    if (i.next().getKey().equalsIgnoreCase(cmMessage.getMessageID())) {
                                        i.remove();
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
     * Upload in progress: the action button is hidden, and the spinner and cancel button are
     * shown. The ring is left as it is.
     */
    public void startUploadProgress() {
        imageUploadDownload.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        imageCancle.setVisibility(View.VISIBLE);
    }

    /**
     * Back to the idle upload state. The icon is set again because a previous bind may have left
     * the download or play icon. Failed uploads ("f") also end here.
     */
    public void cancelUploadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        imageUploadDownload.setImageResource(R.drawable.abd_file_upload);
        imageUploadDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every overlay. For type v the play button appears only when the transfer flag is set.
     */
    public void completeUploadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        imageUploadDownload.setVisibility(View.GONE);
        if(cmMessage.getMediaType() == CMMessage.MessageType.v){
            imageUploadDownload.setVisibility(cmMessage.isMediaUDStatus() ? View.VISIBLE : View.GONE);
            imageUploadDownload.setImageResource(R.drawable.video_play);
        }
    }

    /**
     * Download in progress at 2 percent or less: only the spinner and cancel button are visible.
     * Unlike startUploadProgress, this also hides the ring.
     */
    private void startDownloadProgress() {
        imageUploadDownload.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        imageCancle.setVisibility(View.VISIBLE);
    }

    /**
     * Back to the idle download state with the download icon. Used for cancelling, for a failed
     * download ("f") and for an untransferred message with no running task.
     */
    private void cancelDownloadProgress() {
        imageCancle.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        imageUploadDownload.setImageResource(R.drawable.abd_file_download);
        imageUploadDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Whether the bound message is the user's own. Smack's parseName keeps only the part before
     * "@", so a full JID can be compared with the bare own ID. A sender without "@" is compared
     * as it is.
     */
    private boolean isOwnMessage() {
        // For example, a sender "alice@host/res" becomes "alice" before it is compared with
        // UserConfig.getJid().
        String messageFrom = cmMessage.getMessageFrom().contains("@") ? StringUtils.parseName(cmMessage.getMessageFrom()) : cmMessage.getMessageFrom();
        return UserConfig.getJid().equals(messageFrom);
    }

    /**
     * Binds a message: it merges stored media fields, sets the caption, time and thumbnail, then
     * chooses the side and the overlay state. The overlay depends on whether the message is the
     * user's own, on the stored transfer flag and on the running task maps.
     */
    public void setPhotoImage(CMMessage message) {
        // A null message or message ID returns at once and leaves the views as they were.
        if (message == null){
            return;
        }

        if (message.getMessageID() == null){
            return;
        }

        // The transfer flag used below comes from this stored row, or from the passed message when
        // no row is stored yet. The passed message's flag is overwritten with it first.
        CMMessage dbMessage = MessageDatabase.getInstance().getSingleMediaRow(message.getMessageID());
        if (dbMessage == null) {
            dbMessage = message;
        }

        message.setMediaUDStatus(dbMessage.isMediaUDStatus());

        // The user's own JID is loaded when empty, because isOwnMessage compares against it below.
        if(TextUtils.isEmpty(UserConfig.getJid()))
        {
            UserConfig.loadConfig();
        }


        BitmapDrawable bitmapDrawable = null;
        try
        {
            // Without a raster, the media location, server URL, raster, transfer flag and size are
            // copied from the stored row, so a message that arrived bare can still show its
            // thumbnail.
            if(message.getRaster() == null)
            {
                CMMessage cmMessage =   MessageDatabase.getInstance().getSingleMediaRow(message.getMessageID());
                if(cmMessage != null){
                    message.setMediaLocalURL(cmMessage.getMediaLocalURL());
                    message.setMediaServerURL(cmMessage.getServerURL());
                    message.setRaster(cmMessage.getRaster());
                    message.setMediaUDStatus(cmMessage.isMediaUDStatus());
                    message.setMediaSize(cmMessage.getMediaSize());
                }

            }


            // Stored before the views are set, because setChatDate and isOwnMessage below read the
            // field.
            cmMessage = message;
            cmMessage.setMediaUDStatus(message.isMediaUDStatus());
            // The caption is hidden first and shown only when the message has one. This way a
            // reused cell never keeps a previous message's caption.
            photoCaption.setVisibility(GONE);
            photoTime.setCompoundDrawablePadding(AndroidUtilities.dp(6));
            // CMTimeStamp.getTime formats the message time for the row below the bubble.
            photoTime.setText(CMTimeStamp.getTime(message.getMessageTime()));

            if(!TextUtils.isEmpty(message.getMediaCapt())) {
                photoCaption.setText(message.getMediaCapt());
                photoCaption.setVisibility(VISIBLE);
            }

            // Thumbnail lookup order: the cache entry under the local file path, then the entry
            // under the message ID, and otherwise a Base64 decode of the raster. When the
            // local-path image is used, the entry under the message ID is removed from the cache.
            if(message.getMessageID() != null && message.getRaster() != null){
                if (message.getMediaLocalURL() != null && ImageLoader.getInstance().isInCache(message.getMediaLocalURL())) {
                    bitmapDrawable = ImageLoader.getInstance().getImageFromMemory(message.getMediaLocalURL());
                    ImageLoader.getInstance().removeImage(message.getMessageID());
                } else if (ImageLoader.getInstance().isInCache(message.getMessageID())) {
                    bitmapDrawable = ImageLoader.getInstance().getImageFromMemory(message.getMessageID());
                } else {
                    // getDimension returns pixels as a float and is truncated to int. The same
                    // value is the target for width and height when the raster is sampled down.
                    int imageSize = (int) ApplicationLoader.applicationContext.getResources().getDimension(R.dimen.rosterImage);
                    Bitmap mPlaceHolderBitmap = ImageLoader.decodeSampledBitmapFromBytes(Base64.decode(message.getRaster(), Base64.DEFAULT), imageSize, imageSize);
                    if (mPlaceHolderBitmap != null) {
                        bitmapDrawable = new BitmapDrawable(mPlaceHolderBitmap);
                        // The decoded bitmap is cached under the message ID, so the next bind of
                        // this message takes the second branch instead of decoding again.
                        ImageLoader.getInstance().putImageToCache(bitmapDrawable, message.getMessageID());
                    }
                }

                // When nothing could be decoded, the image view is cleared.
                photoImage.setImageDrawable(bitmapDrawable);
            } else {
                photoImage.setImageDrawable(null);
            }


            // The user's own message: light caption, no member name, status icon on the time,
            // outgoing background, and bubble and time on the right with a 122dp right margin.
            if (isOwnMessage()) {
                photoCaption.setTextColor(0xfff5f5f5);
                groupUserName.setVisibility(GONE);
                setChatDate();
                if (linearLayout != null) {
                    linearLayout.setBackgroundResource(R.drawable.message_out);
                }

                if (parentLayoutParams != null) {
                    parentLayoutParams.gravity = Gravity.RIGHT;
                }

                if (timeLayoutParams != null) {
                    timeLayoutParams.gravity = Gravity.RIGHT;
                    timeLayoutParams.rightMargin = AndroidUtilities.dp(122f);
                }

                // Status "0" (not yet confirmed) looks at the upload map. Any other status takes
                // the completed layout. The flag block below sets all four overlays again, so its
                // result is the one shown.
                if (message.getMessageStatus().equals("0")) {
                    if (FileUtils.mediaUploadTaskHashMap.containsKey(message.getMessageID())) {
                        imageUploadDownload.setVisibility(View.VISIBLE);
                    } else {
                        imageUploadDownload.setImageResource(R.drawable.abd_file_upload);
                        cancelUploadProgress();
                    }
                } else {
                    completeUploadProgress();
                }


                // The stored flag decides the final overlay. A running upload shows the spinner
                // and cancel button, a missing task shows the upload button, and a transferred
                // message shows the completed layout.
                if (!dbMessage.isMediaUDStatus()) {
                    if (FileUtils.mediaUploadTaskHashMap.containsKey(message.getMessageID())) {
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
                // Incoming message: download icon, grey caption, no status icon on the time,
                // incoming background, and bubble and time on the left with a 15dp left margin.
                imageUploadDownload.setImageResource(R.drawable.abd_file_download);
                photoCaption.setTextColor(0xff9e9e9e);

                photoTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                if (linearLayout != null) {
                    linearLayout.setBackgroundResource(R.drawable.message_in);
                }

                if (parentLayoutParams != null) {
                    parentLayoutParams.gravity = Gravity.LEFT;
                }

                if (timeLayoutParams != null) {
                    timeLayoutParams.gravity = Gravity.LEFT;
                    timeLayoutParams.leftMargin = AndroidUtilities.dp(15f);
                }

                // In group chats the member's contact name is shown next to the time; for
                // individual chats it is hidden.
                if (!StringUtils.isindivisualJid(message.getMessageFrom())) {
                    groupUserName.setVisibility(VISIBLE);
                    groupUserName.setText(ContactDatabase.getInstance().contactName(message.getGroupUserName()));
                } else {
                    groupUserName.setVisibility(GONE);
                }

                // Not yet downloaded with a task running: the task's progress picks the overlay.
                // For example, 1 shows the spinner, while 40 shows the ring at 40 of 100. With no
                // task, the download button is shown.
                if (!dbMessage.isMediaUDStatus()) {
                    if (FileUtils.mediaDownloadTaskHashMap.containsKey(message.getMessageID())) {
                        imageCancle.setImageResource(R.drawable.ic_search_clear);
                        int progress = FileUtils.mediaDownloadTaskHashMap.get(message.getMessageID()).getProgress();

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
                        cancelDownloadProgress();
                    }

                } else {
                    // In this branch the flag is true, so for type v the play button is always
                    // visible. Other types show no overlay at all.
                    imageCancle.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    imageUploadDownload.setVisibility(View.GONE);
                    circleProgress.setVisibility(View.GONE);
                    if(message.getMediaType() == CMMessage.MessageType.v) {
                        imageUploadDownload.setVisibility(dbMessage.isMediaUDStatus() ? View.VISIBLE : View.GONE);
                        imageUploadDownload.setImageResource(R.drawable.video_play);
                    }
                }


            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Sets the status icon for an own message from the bound status. "1" shows message_sent, "2"
     * message_delivered and "3" no icon. Any other value, including "0", shows message_sending. A
     * null status leaves the icon unchanged.
     */
    private void setChatDate() {

        if (photoTime == null){
            return;
        }

        if (cmMessage == null){
            return;
        }

        try {
            if (cmMessage.getMessageStatus() != null) {
                if (cmMessage.getMessageStatus().equals("1")) {
                    photoTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sent, 0);
                } else if (cmMessage.getMessageStatus().equals("2")) {
                    photoTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_delivered, 0);
                } else if (cmMessage.getMessageStatus().equals("3")) {
                    photoTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    photoTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sending, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }



    /**
     * Applies a status change for the message whose ID equals packetID; other IDs and a null
     * status are ignored. Unlike setChatDate, an unknown status value here leaves the current icon
     * in place instead of showing message_sending.
     */
    public void updateMessageState(String packetID, String packetStatus) {
        if (photoTime == null){
            return;
        }

        if (cmMessage == null){
            return;
        }

        if (packetStatus == null)
            return;

        try {
            if (cmMessage.getMessageID() != null && cmMessage.getMessageID().equals(packetID)) {
                // The new status is stored on the bound message, so a later setChatDate or
                // setPhotoImage of the same object sees it.
                cmMessage.setMessageStatus(packetStatus);
                if (cmMessage.getMessageStatus() != null) {
                    if (cmMessage.getMessageStatus().equals("0")) {
                        photoTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sending, 0);
                    } else if (cmMessage.getMessageStatus().equals("1")) {
                        photoTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sent, 0);
                    } else if (cmMessage.getMessageStatus().equals("2")) {
                        photoTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_delivered, 0);
                    } else if (cmMessage.getMessageStatus().equals("3")) {
                        photoTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    }

                    cmMessage.getMessageStatus().equals("0");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * accessKey must equal the bound message ID. "f" resets to the upload button, and "c" sets
     * status "1" and the transfer flag on the bound message before showing the completed layout.
     * Any other value, for example "37", just keeps the spinner and cancel button shown.
     */
    public void updateFileUploadProgress(String accessKey, String uploadPercentage) {
        try {
            if (TextUtils.isEmpty(accessKey))
                return;

            if (uploadPercentage == null)
                return;

            if (cmMessage.getMessageID() != null && cmMessage.getMessageID().equals(accessKey)) {

                // "f" marks a failed upload, "c" a completed one
                if (uploadPercentage.equals("f")) {
                    cancelUploadProgress();
                } else if (uploadPercentage.equals("c")) {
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
     * Download progress for the bound message, matched by message ID. "f" clears the transfer flag
     * and shows the download button again, and "c" hides the overlays. Anything else is parsed as
     * a percent.
     */
    public void updateFileDownloadProgress(String accessKey, String downloadPercentage) {
        try {
            if (TextUtils.isEmpty(accessKey))
                return;

            if (downloadPercentage == null)
                return;

            if (cmMessage.getMessageID() != null && cmMessage.getMessageID().equals(accessKey)) {
                if (downloadPercentage.equals("f")) {

                    cmMessage.setMediaUDStatus(false);
                    cancelDownloadProgress();

                } else if (downloadPercentage.equals("c")) {
                    // "c" does not set the transfer flag here. For type v, the play button appears
                    // only if the bound message already had the flag set.
                    imageCancle.setVisibility(GONE);
                    imageUploadDownload.setVisibility(GONE);
                    circleProgress.setVisibility(GONE);
                    progressBar.setVisibility(GONE);

                    if(cmMessage.getMediaType() == CMMessage.MessageType.v) {
                        imageUploadDownload.setVisibility(cmMessage.isMediaUDStatus() ? View.VISIBLE : View.GONE);
                        imageUploadDownload.setImageResource(R.drawable.video_play);
                    }

                } else {
                    // A non-numeric value throws NumberFormatException, which the catch below
                    // prints. At 2 or less the spinner is shown, so "2" gives the spinner and "3"
                    // shows the ring at 3 of 100.
                    int intProgress = Integer.valueOf(downloadPercentage);

                    if (intProgress <= 2) {
                        imageUploadDownload.setVisibility(View.GONE);
                        circleProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        imageCancle.setVisibility(View.VISIBLE);
                    } else {
                        imageUploadDownload.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        circleProgress.setVisibility(View.VISIBLE);
                        circleProgress.setProgress(intProgress);
                        imageCancle.setVisibility(View.VISIBLE);

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the message from the last successful setPhotoImage. It is null before any bind.
     */
    public CMMessage getCmMessage() {
        return cmMessage;
    }

}
