/*
 * Drives each attachment flow of the chat screen end to end. A test signs the user in, has a
 * TestPeer send a greeting so the conversation appears on Home, opens that chat, and acts through
 * touch events, clicks or simulated activity results. It then polls until the current peer has
 * received a media message of the expected type. Sent files are checked by downloading the
 * message's server URL and comparing the bytes with the local file recorded in the message
 * database. Nested shadows and a list-backed content provider supply the device's recorder,
 * geocoder, gallery and phone book.
 */
package com.quasatec.cooee.attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.messenger.UserConfig;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.ChatActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.jivesoftware.smack.packet.CMMessage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * The attachments of the chat screen between the app's user (Ann) and a second user on a
 * connection of its own; files go through the stand-in server's upload and download API.
 * Each test has a peer of its own: the phone's databases live on across the tests of a run.
 */
public class AttachmentTest extends AppTestCase {

    /**
     * The user's account id. It serves as the sign-in name, and with the domain appended it is the
     * address of every message the peer sends.
     */
    private static final String ANN = "447700900210";

    /**
     * Kept so that comeBack can take Home through the lifecycle of leaving for another app and
     * returning.
     */
    private ActivityController<CMHomeActivity> controller;
    private CMHomeActivity app;
    /**
     * The current counterpart. chatWith replaces it, the broadcast checks step it through each
     * member in turn, and waitForMedia always reads whichever peer is set at the time.
     */
    private TestPeer peer;

    /**
     * Runs before each test. setupContentProvider registers a fresh Rows for the media authority,
     * so the gallery only lists photos inserted by the test that is running.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as at a process start with the permission granted
        FileUtils.getInstance().createMediaPaths();
        Robolectric.setupContentProvider(Rows.class, MediaStore.AUTHORITY);
        // the device's player reads every media file as 65.432 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65432, 0));
    }

    /**
     * Three photos go in: two in the Camera album and one in Screenshots. Only the Camera pair
     * should appear once that album is opened, which is why exactly two check frames are expected.
     */
    @Test
    public void sendsPhotosFromTheGalleryWithACaption() throws Exception {
        photo("Camera", "beach.jpg", 1);
        photo("Camera", "dunes.jpg", 2);
        photo("Screenshots", "screen.jpg", 3);
        ChatActivity chat = chatWith("447700900220");
        attachButton(chat, R.drawable.ic_abd_gallery).performClick();
        waitFor(() -> shows(screen(), "Share with"));
        // The album's label is not itself clickable, so click climbs to the enclosing view that
        // has a listener.
        click(findText(screen(), "Camera"));
        waitFor(() -> !(topScreen(app) instanceof ChatActivity) && shows(screen(), "Camera"));
        // tick both photos of the album
        List<View> checks = new ArrayList<View>();
        collectChecks(topScreen(app).fragmentView, checks);
        assertEquals(2, checks.size());
        for (View check : checks) {
            check.performClick();
        }
        assertTrue(shows(screen(), "2 Selected"));
        // Menu item 0 of the picker's action bar confirms the ticked photos; the wait that follows
        // requires the caption and preview screen.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(0);
        waitFor(() -> shows(screen(), "Selected photos..."));
        find(topScreen(app).fragmentView, EditText.class).setText("low tide");
        // crop the one shown to its left half: drag the frame's bottom right corner to the middle
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
        waitFor(() -> shows(screen(), "Crop image"));
        View crop = topScreen(app).fragmentView;
        // padding is 14 dp in pixels; scale fits the 64 x 48 photo inside the padded view. For a
        // 1000 x 800 view at density 2: padding is 28, scale is min(944/64, 744/48) = 14.75, and
        // the frame's corner sits at (500 + 472, 400 + 354) = (972, 754), from where it is dragged
        // to (500, 400).
        float padding = 14 * crop.getResources().getDisplayMetrics().density;
        float scale = Math.min((crop.getWidth() - 2 * padding) / 64, (crop.getHeight() - 2 * padding) / 48);
        drag(crop, (crop.getWidth() + 64 * scale) / 2, (crop.getHeight() + 48 * scale) / 2, crop.getWidth() / 2f, crop.getHeight() / 2f);
        // Menu item 1 now applies the crop; the wait confirms a return to the preview screen.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
        waitFor(() -> shows(screen(), "Selected photos..."));
        findText(screen(), "SEND").performClick();

        // Each of the two images must match its upload byte for byte. Only the cropped one comes
        // out narrower than the original 64 px, and the caption is checked on that one alone.
        List<CMMessage> photos = waitForMedia(CMMessage.MessageType.i, 2);
        int cropped = 0;
        for (CMMessage sent : photos) {
            byte[] bytes = assertSameBytes(sent);
            if (BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth() < 64) {
                cropped++;
                assertEquals("low tide", sent.getMediaCapt());
            }
        }
        assertEquals(1, cropped);
    }

    @Test
    public void takesAndSendsACameraPhoto() throws Exception {
        ChatActivity chat = chatWith("447700900221");
        button(chat.fragmentView, R.drawable.ic_chat_camera).performClick();
        // the camera app writes the photo where it was asked to, then answers
        ShadowActivity.IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written to the file named in EXTRA_OUTPUT before the result arrives. The
        // result carries no data, so the app has to read the file it asked for.
        jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 4);
        comeBack(camera, null);
        waitFor(() -> shows(screen(), "Captured photo"));
        find(topScreen(app).fragmentView, EditText.class).setText("new bike");
        findText(screen(), "SEND").performClick();

        CMMessage sent = waitForMedia(CMMessage.MessageType.i, 1).get(0);
        assertEquals("new bike", sent.getMediaCapt());
        assertSameBytes(sent);
    }

    @Test
    public void recordsAVideoAndSendsIt() throws Exception {
        ChatActivity chat = chatWith("447700900222");
        attachButton(chat, R.drawable.ic_abd_video).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        Uri video = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 3000 bytes of noise at the requested output path; the result below also hands back the
        // same URI as data.
        Files.write(new File(video.getPath()).toPath(), noise(3000));
        comeBack(camera, new Intent().setData(video));
        waitFor(() -> shows(screen(), "Send video"));
        // Menu item 1 of the "Send video" screen sends it.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);

        CMMessage sent = waitForMedia(CMMessage.MessageType.v, 1).get(0);
        // The duration is the player's 65432 ms in whole seconds, and the size is the 3000 bytes
        // written above.
        assertEquals("65", sent.getMediaDuration());
        assertEquals("3000", sent.getMediaSize());
        assertSameBytes(sent);
    }

    @Test
    @Config(shadows = Microphone.class)
    public void recordsAVoiceMessageAndPlaysIt() throws Exception {
        // The Microphone shadow is active for this test only, so stopping the recorder leaves a
        // 2000-byte file that can be uploaded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = chatWith("447700900223");
        button(chat.fragmentView, R.drawable.ic_action_mic).performClick();
        View record = button(chat.fragmentView, R.drawable.record_inactive);
        // a recording dragged off the button is dropped
        touch(record, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(shows(chat.fragmentView, "Drag the button out to cancel"));
        touch(record, MotionEvent.ACTION_MOVE, 10, -500);
        touch(record, MotionEvent.ACTION_UP, 10, -500);
        // a recording held for two seconds is sent
        touch(record, MotionEvent.ACTION_DOWN, 10, 10);
        // Once the timer shows neither 00:00 nor 00:01, at least two seconds have passed, which
        // the duration check of 2000 ms or more relies on.
        waitFor(() -> !shows(chat.fragmentView, "00:00") && !shows(chat.fragmentView, "00:01"));
        touch(record, MotionEvent.ACTION_UP, 10, 10);

        CMMessage sent = waitForMedia(CMMessage.MessageType.au, 1).get(0);
        assertTrue(Long.parseLong(sent.getMediaDuration()) >= 2000);
        assertSameBytes(sent);
        // Still exactly one voice message, so the first, cancelled recording never went out.
        assertEquals(1, waitForMedia(CMMessage.MessageType.au, 1).size());
        // The upload task must be gone from the map before playback, so that the row being played
        // is the finished one.
        waitFor(() -> !FileUtils.mediaUploadTaskHashMap.containsKey(sent.getMessageID()));

        View play = button(chat.fragmentView, R.drawable.ic_media_play);
        play.performClick();
        // Playing swaps the button's drawable to the pause icon; the check reads the resource the
        // drawable was created from.
        assertEquals(R.drawable.ic_media_pause, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
        // the played position moves on (the row shows the length, "00 : 02", from the start)
        waitFor(() -> shows(chat.fragmentView, "00 : 01"));
    }

    @Test
    public void sharesADocument() throws Exception {
        // The file picker lists folders first, so the test picks Documents and then the file
        // itself.
        File notes = new File(Environment.getExternalStorageDirectory(), "Documents/notes.pdf");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), noise(5000));
        ChatActivity chat = chatWith("447700900224");
        attachButton(chat, R.drawable.ic_abd_file).performClick();
        waitFor(() -> shows(screen(), "Select file"));
        pick("Documents");
        pick("notes.pdf");

        CMMessage sent = waitForMedia(CMMessage.MessageType.fl, 1).get(0);
        // A document message carries the file name as its content and its byte count as the size.
        assertEquals("notes.pdf", sent.getMessageContent());
        assertEquals("5000", sent.getMediaSize());
        assertSameBytes(sent);
        waitFor(() -> topScreen(app) == chat && shows(chat.fragmentView, "notes.pdf"));
    }

    @Test
    @Config(shadows = StreetNames.class)
    public void sharesTheLocation() throws Exception {
        // the device: Google Maps installed, the GPS on with a fix
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // An installed package with the maps app's name, so the app finds that app present.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.125);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        ChatActivity chat = chatWith("447700900225");
        attachButton(chat, R.drawable.ic_abd_place).performClick();
        waitFor(() -> shows(screen(), "Send your current location"));
        // the nearby places can't be fetched here: the list keeps showing its progress
        findText(screen(), "Send your current location").performClick();

        CMMessage sent = waitForMedia(CMMessage.MessageType.lc, 1).get(0);
        // The location string joins latitude, longitude and the geocoder's three address lines,
        // the lines separated by " , ". The address comes from the StreetNames shadow, whatever
        // the fix.
        assertEquals("51.5|-0.125|Trafalgar Square , London , WC2N 5DN", sent.getLocation());
        // The raster is the map image sent with the place; only its presence is checked.
        assertTrue(sent.getRaster().length() > 0);
        waitFor(() -> topScreen(app) == chat);
        // my own place shows its address, and a tap opens navigation to it
        tapRow(find(chat.fragmentView, ListView.class), "Trafalgar Square , London , WC2N 5DN");
        assertEquals("google.navigation:q=51.5,-0.125", shadowOf(app).getNextStartedActivity().getDataString());

        // the same share in a broadcast list reaches each member as a place
        TestPeer.createAccount("447700900235", "peerpw", "Cy");
        TestPeer cy = TestPeer.logIn("447700900235", "peerpw");
        attachButton(openList(chat, cy), R.drawable.ic_abd_place).performClick();
        waitFor(() -> shows(screen(), "Send your current location"));
        findText(screen(), "Send your current location").performClick();
        // peer is reassigned so that waitForMedia reads each member's inbox in turn. openList
        // cleared the first peer's inbox, so the place found there is the list's copy and not the
        // earlier one-to-one share.
        for (TestPeer member : new TestPeer[]{peer, cy}) {
            peer = member;
            CMMessage place = waitForMedia(CMMessage.MessageType.lc, 1).get(0);
            assertEquals("51.5|-0.125|Trafalgar Square , London , WC2N 5DN", place.getLocation());
            assertTrue(place.getRaster().length() > 0);
        }
    }

    @Test
    public void sharesAPhoneContact() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A second Rows, this one for the contacts authority; the insert returns a URI with the
        // row number appended, which the picker below hands back.
        Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
        ContentValues dora = new ContentValues();
        dora.put(ContactsContract.Data.DISPLAY_NAME, "Dora Baker");
        dora.put(Phone.NUMBER, "+44 7700 900999");
        Uri picked = RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, dora);
        ChatActivity chat = chatWith("447700900226");
        attachButton(chat, R.drawable.ic_abd_contact).performClick();
        // the phone book app hands back the number the user picked
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The app resolves the returned URI through Rows.query, which matches the single inserted
        // row by its stored uri.
        comeBack(picker, new Intent().setData(picked));

        CMMessage sent = waitForMedia(CMMessage.MessageType.cn, 1).get(0);
        assertEquals("Dora Baker", sent.getContactName());
        assertEquals("+44 7700 900999", sent.getMobileNumbers());
        waitFor(() -> shows(chat.fragmentView, "Dora Baker"));

        // the same share in a broadcast list reaches each member as a card
        TestPeer.createAccount("447700900236", "peerpw", "Cy");
        TestPeer cy = TestPeer.logIn("447700900236", "peerpw");
        attachButton(openList(chat, cy), R.drawable.ic_abd_contact).performClick();
        // The picker's result comes back the same way, this time to the broadcast list's screen.
        comeBack(shadowOf(app).getNextStartedActivityForResult(), new Intent().setData(picked));
        for (TestPeer member : new TestPeer[]{peer, cy}) {
            peer = member;
            CMMessage card = waitForMedia(CMMessage.MessageType.cn, 1).get(0);
            assertEquals("Dora Baker", card.getContactName());
            assertEquals("+44 7700 900999", card.getMobileNumbers());
        }
    }

    @Test
    public void savesAReceivedContactCard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        Rows phoneBook = Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
        // A contact card without a file, so no server URL; chatWith sends it before the greeting.
        CMMessage card = received(CMMessage.MessageType.cn, null);
        card.setContactName("Eve Stone");
        card.setMobileNumbers("+447700900888");
        card.setMessageContent("Eve Stone");
        ChatActivity chat = chatWith("447700900227", card);
        waitFor(() -> shows(chat.fragmentView, "Eve Stone"));
        tapRow(find(chat.fragmentView, ListView.class), "Eve Stone");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("+447700900888", ((TextView) dialog.findViewById(R.id.textViewMNo)).getText().toString());
        // The dialog's button with the id declineButton is the one that saves the card here, as
        // the toast and the row check below show.
        dialog.findViewById(R.id.declineButton).performClick();

        assertEquals("Contact Saved", ShadowToast.getTextOfLatestToast());
        // The save may write several rows under the Data URI. Only rows of the phone item type are
        // collected, and there must be exactly one, holding the card's number.
        Cursor saved = phoneBook.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.MIMETYPE, Phone.NUMBER}, null, null, null);
        List<String> numbers = new ArrayList<String>();
        while (saved.moveToNext()) {
            if (Phone.CONTENT_ITEM_TYPE.equals(saved.getString(0))) {
                numbers.add(saved.getString(1));
            }
        }
        assertEquals(Collections.singletonList("+447700900888"), numbers);
    }

    @Test
    public void downloadsAndOpensReceivedAttachments() throws Exception {
        // Without this mapping MimeTypeMap would not know the pdf extension, and the viewer intent
        // would carry no type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        byte[] photo = jpeg(6);
        CMMessage image = received(CMMessage.MessageType.i, upload("sunset.jpg", photo));
        image.setMediaCapt("sunset");
        // The photo's own bytes, Base64-encoded, serve as the message content and thumbnail. The
        // video and the place reuse the same raster as their preview.
        image.setMessageContent(Base64.encodeToString(photo, Base64.DEFAULT));
        image.setRaster(image.getMessageContent());
        byte[] clip = noise(3000);
        CMMessage video = received(CMMessage.MessageType.v, upload("clip.mp4", clip));
        video.setMessageContent(image.getRaster());
        byte[] pdf = noise(4000);
        CMMessage document = received(CMMessage.MessageType.fl, upload("report.pdf", pdf));
        document.setMessageContent("report.pdf");
        document.setMediaSize("4000");
        CMMessage place = received(CMMessage.MessageType.lc, null);
        place.setLocation("51.5|-0.125|Trafalgar Square , London , WC2N 5DN");
        place.setMessageContent(image.getRaster());
        ChatActivity chat = chatWith("447700900228", image, video, document, place);
        ListView list = find(chat.fragmentView, ListView.class);

        // the photo came down by itself (sign-up turns that on): in the viewer with the video,
        // share it, delete it
        waitFor(() -> MessageDatabase.getInstance().getSingleMediaRow(image.getMessageID()).isMediaUDStatus());
        File saved = new File(MessageDatabase.getInstance().getSingleMediaRow(image.getMessageID()).getMediaLocalURL());
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        tapRow(list, "sunset");
        // The viewer holds both the photo and the video; either may be shown first, so either
        // position counts.
        waitFor(() -> shows(screen(), "1 of 2") || shows(screen(), "2 of 2"));
        topScreen(app).fragmentView.findViewById(R.id.full_image_share_button).performClick();
        // Sharing starts a chooser, and the ACTION_SEND intent sits inside it as EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
        topScreen(app).fragmentView.findViewById(R.id.full_image_delete_button).performClick();
        // Confirming the delete leaves only the video in the viewer and removes the saved file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(screen(), "1 of 1"));
        assertTrue(!saved.exists());
        app.onBackPressed();
        waitFor(() -> topScreen(app) == chat);

        // the video came down too: it plays in the device's player
        waitFor(() -> MessageDatabase.getInstance().getSingleMediaRow(video.getMessageID()).isMediaUDStatus());
        // The video's row may be above the visible rows, so the list is scrolled up until its play
        // button shows.
        scrollUntil(list, () -> buttonOrNull(list, R.drawable.video_play) != null);
        buttonOrNull(list, R.drawable.video_play).performClick();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals("video/*", player.getType());
        // The player receives a file URI, and the file behind it holds exactly the uploaded clip.
        assertArrayEquals(clip, Files.readAllBytes(new File(player.getData().getPath()).toPath()));

        // the document: download it and open it in a viewer for its type
        button(row(list, "report.pdf"), R.drawable.abd_file_download).performClick();
        // The download counts as finished only when the database status is set and the row no
        // longer shows the cancel icon.
        waitFor(() -> MessageDatabase.getInstance().getSingleMediaRow(document.getMessageID()).isMediaUDStatus()
                && buttonOrNull(row(list, "report.pdf"), R.drawable.ic_search_clear) == null);
        assertArrayEquals(pdf, Files.readAllBytes(new File(MessageDatabase.getInstance()
                .getSingleMediaRow(document.getMessageID()).getMediaLocalURL()).toPath()));
        tapRow(list, "report.pdf");
        // The document opens through startActivityForResult, so it is read from the for-result
        // queue.
        Intent view = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", view.getType());

        // the place: navigation in the maps app
        tapRow(list, "Trafalgar Square , London , WC2N 5DN");
        Intent navigation = shadowOf(app).getNextStartedActivity();
        assertEquals("google.navigation:q=51.5,-0.125", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    @Test
    public void resumesACancelledDownloadAndRetriesAnUploadTheServerMissed() throws Exception {
        // 8 << 20 is 8,388,608 bytes, large enough for the download to be cancelled part way.
        byte[] film = noise(8 << 20);
        CMMessage big = received(CMMessage.MessageType.fl, upload("film.bin", film));
        big.setMessageContent("film.bin");
        big.setMediaSize(String.valueOf(film.length));
        File minutes = new File(Environment.getExternalStorageDirectory(), "Documents/minutes.txt");
        minutes.getParentFile().mkdirs();
        Files.write(minutes.toPath(), noise(3000));
        ChatActivity chat = chatWith("447700900229", big);
        ListView list = find(chat.fragmentView, ListView.class);

        // a download cancelled part way goes on from where it stopped
        View row = row(list, "film.bin");
        button(row, R.drawable.abd_file_download).performClick();
        File part = new File(FileUtils.getInstance().getDirectory(FileUtils.MEDIA_DIR_DOCUMENT), "film.bin");
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 s for the first bytes to reach the partial file before cancelling.
        while (part.length() == 0) {
            assertTrue("download not started", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        buttonOrNull(row, R.drawable.ic_search_clear).performClick();
        long stopped;
        // The partial file counts as stopped once its length stays the same across 300 ms.
        do {
            stopped = part.length();
            Thread.sleep(300);
        } while (part.length() != stopped);
        assertTrue(stopped < film.length);
        button(row(list, "film.bin"), R.drawable.abd_file_download).performClick();
        waitFor(() -> MessageDatabase.getInstance().getSingleMediaRow(big.getMessageID()).isMediaUDStatus());
        // The whole file matches after the second download, so the bytes already written were kept
        // and the rest appended correctly.
        assertArrayEquals(film, Files.readAllBytes(part.toPath()));

        // while the server is down a shared document can't go; once it is back, retry sends it
        server.stop();
        waitFor(() -> !ConnectionManager.getInstance().isConnected());
        attachButton(chat, R.drawable.ic_abd_file).performClick();
        pick("Documents");
        pick("minutes.txt");
        waitFor(() -> topScreen(app) == chat && buttonOrNull(row(list, "minutes.txt"), R.drawable.abd_file_upload) != null);
        startServer();
        // Both accounts are created on the restarted server and the peer logs in again. The
        // connection runnable is then run directly, so the app reconnects without waiting.
        TestPeer.createAccount(ANN, "annpw", "Ann");
        TestPeer.createAccount(peer.jid, "peerpw", "Bob");
        peer = TestPeer.logIn(peer.jid, "peerpw");
        ConnectionManager.getInstance().initConnectionRunnable.run();
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
        button(row(list, "minutes.txt"), R.drawable.abd_file_upload).performClick();
        assertSameBytes(waitForMedia(CMMessage.MessageType.fl, 1).get(0));
    }

    // ---- steps ----

    /** Ann signed in with a chat from the peer open, as a user reaches it from Home; the peer sent before first. */
    private ChatActivity chatWith(String jid, CMMessage... before) throws Exception {
        // Order matters here. The peer sends the earlier messages and the greeting before Home is
        // built and the connection is started, and open then waits for the greeting's text to show
        // the conversation on Home.
        signIn(ANN, "annpw", "Ann");
        TestPeer.createAccount(jid, "peerpw", "Bob");
        peer = TestPeer.logIn(jid, "peerpw");
        for (CMMessage message : before) {
            peer.send(message);
        }
        // Type g addresses the user; media type t makes it a plain text greeting.
        CMMessage hello = new CMMessage(ANN + UserConfig.getDomainName(), CMMessage.Type.g);
        hello.setMessageMediaType(CMMessage.MessageType.t);
        hello.setMessageContent("send it over");
        peer.send(hello);
        controller = Robolectric.buildActivity(CMHomeActivity.class).setup();
        app = controller.get();
        ConnectionManager.getInstance().initConnectionRunnable.run();
        return open(jid, "send it over");
    }

    /** Back on Home, Ann's broadcast list "Map Walk" of the peer and the member, opened. */
    private ChatActivity openList(ChatActivity chat, TestPeer member) throws Exception {
        // broadcastList comes from AppTestCase and returns the list's id, which open looks up on
        // Home.
        String list = broadcastList("Map Walk", peer.jid, member.jid);
        // Item -1 of the chat's action bar leads back to Home, as the wait that follows confirms.
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        waitFor(() -> !(topScreen(app) instanceof ChatActivity));
        // The inbox is cleared under its own lock, so waitForMedia later counts only messages sent
        // to the list.
        synchronized (peer.received) {
            peer.received.clear();
        }
        return open(list, "Map Walk");
    }

    /** Taps the conversation's row on Home, once Home shows text and all the roster holds. */
    private ChatActivity open(String jid, String text) throws Exception {
        // A one-element array, so the lambda can leave the found roster position for the click
        // after the wait.
        int[] row = {-1};
        waitFor(() -> {
            // Searches the roster from the end. If the jid is missing, row[0] ends at -1 and the
            // poll returns false, so the wait goes on.
            for (row[0] = RosterController.rosterDetailsArrayList.size() - 1; row[0] >= 0; row[0]--) {
                if (RosterController.rosterDetailsArrayList.get(row[0]).getJid().equals(jid)) {
                    // the list shows what the roster holds now
                    return shows(topScreen(app).fragmentView, text) && find(topScreen(app).fragmentView,
                            ListView.class).getCount() == RosterController.rosterDetailsArrayList.size();
                }
            }
            return false;
        });
        // The roster position is used as the list position. That only holds because the wait
        // required the list's row count to equal the roster size.
        find(topScreen(app).fragmentView, ListView.class).performItemClick(null, row[0], 0);
        waitFor(() -> topScreen(app) instanceof ChatActivity);
        return (ChatActivity) topScreen(app);
    }

    /** The outside app the screen started answers OK; the app was in the background meanwhile. */
    private void comeBack(ShadowActivity.IntentForResult started, Intent data) {
        // Pause, stop and restart, then deliver the result and resume last. The result thus
        // reaches onActivityResult before the activity resumes, in the order the system uses on
        // returning from another app.
        controller.pause().stop();
        controller.restart();
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, data);
        controller.resume();
    }

    private View screen() {
        return app.getWindow().getDecorView();
    }

    /**
     * At the newest message an upward swipe, in an empty chat a tap, shows the attach bar; returns
     * its button with that icon.
     */
    private static View attachButton(ChatActivity chat, int icon) throws Exception {
        // A drag whose start and end are the same point acts as a tap on the empty chat's panel.
        if (shows(chat.fragmentView, "Chat not available")) {
            drag((View) findText(chat.fragmentView, "Chat not available").getParent(), 10, 10, 10, 10);
        } else {
            ListView list = find(chat.fragmentView, ListView.class);
            // The list is scrolled to its last row and the test waits until that row is visible,
            // because the swipe only opens the attach bar at the newest message.
            list.setSelection(list.getCount() - 1);
            waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
            // A 400 px upward swipe, from y 600 to y 200.
            drag(list, 100, 600, 100, 200);
        }
        // Only an ImageButton counts here, not every ImageView with the same drawable.
        waitFor(() -> buttonOrNull(chat.fragmentView, icon, ImageButton.class) != null);
        return buttonOrNull(chat.fragmentView, icon, ImageButton.class);
    }

    /** The shown button with that icon, once there is one. */
    private static View button(View root, int icon) throws Exception {
        waitFor(() -> buttonOrNull(root, icon) != null);
        return buttonOrNull(root, icon);
    }

    private static View buttonOrNull(View view, int icon) {
        return buttonOrNull(view, icon, ImageView.class);
    }

    /**
     * Depth first in child order, returning the first match. A view that is not visible hides its
     * whole subtree. Views are matched on the resource their drawable was created from, so a view
     * whose drawable was set by other means never matches.
     */
    private static View buttonOrNull(View view, int icon, Class<? extends ImageView> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == icon) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = buttonOrNull(group.getChildAt(i), icon, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // The three events share one down time and are 20 ms apart; with equal from and to points
        // the gesture is a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each call starts a new down time. The caller sends the down, move and up of a gesture as
        // separate calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the row of the screen's list that shows text. */
    private void pick(String text) throws Exception {
        tapRow(find(topScreen(app).fragmentView, ListView.class), text);
    }

    private static void tapRow(ListView list, String text) throws Exception {
        View row = row(list, text);
        // getPositionForView needs the list's direct child, which row supplies.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** The list's row that shows text, scrolled to. */
    private static View row(ListView list, String text) throws Exception {
        scrollUntil(list, () -> shows(list, text));
        View row = findText(list, text);
        // Climbs from the text view to the list's direct child, which is the row view itself.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Scrolls up from the newest row until the condition holds. */
    private static void scrollUntil(ListView list, Callable<Boolean> condition) throws Exception {
        // Starts one past the last row. Each poll that fails moves the selection up one row: with
        // 5 rows the selection goes to 4, 3, 2, 1, 0 and then stays at 0 until waitFor gives up.
        int[] position = {list.getCount()};
        waitFor(() -> {
            if (!condition.call() && position[0] > 0) {
                list.setSelection(--position[0]);
            }
            // The condition is evaluated again after the scroll, so a row brought into view counts
            // in the same poll.
            return condition.call();
        });
    }

    /** A media message of the peer's to Ann, with the URL its file was uploaded to (if any). */
    private static CMMessage received(CMMessage.MessageType type, String url) {
        CMMessage message = new CMMessage(ANN + UserConfig.getDomainName(), CMMessage.Type.g);
        message.setMessageMediaType(type);
        // url is null for messages that carry no file, such as contact cards and places.
        message.setMediaServerURL(url);
        return message;
    }

    /** The peer's phone uploads a file as the app does; returns the URL the server keeps it at. */
    private static String upload(String name, byte[] bytes) throws Exception {
        // The upload URL is read from the app's own string resource, so the peer posts to the same
        // endpoint as the app.
        HttpURLConnection http = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.fileUploadAPI)).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=peerboundary");
        try (OutputStream out = http.getOutputStream()) {
            // A multipart body with a single part named file, framed by the peerboundary boundary
            // declared in the header.
            out.write(("--peerboundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
            out.write(bytes);
            out.write("\r\n\r\n--peerboundary--\r\n".getBytes());
        }
        // The server answers with JSON whose url field is where the file can be downloaded.
        return new JSONObject(new String(http.getInputStream().readAllBytes())).getString("url");
    }

    /** Clicks the nearest view that listens for clicks, from view up. */
    private static void click(View view) {
        // Climbs from the given view until a view has a click listener; this relies on such an
        // ancestor existing.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void collectChecks(View view, List<View> checks) {
        // Collects each picker cell's check frame and does not descend into the cell.
        if (view instanceof com.quasatec.cooee.Cells.PhotoPickerPhotoCell) {
            checks.add(((com.quasatec.cooee.Cells.PhotoPickerPhotoCell) view).checkFrame);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectChecks(group.getChildAt(i), checks);
            }
        }
    }

    /** A noisy JPEG in a folder of the shared storage, listed in the gallery as the system lists it. */
    private File photo(String album, String name, int id) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album + "/" + name);
        jpeg(file, id);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media._ID, id);
        // The bucket id is the album name's hash, so the two Camera photos share a bucket and the
        // gallery groups them into one album.
        row.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // A distinct time per id gives the gallery a fixed order.
        row.put(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L + id);
        row.put(MediaStore.Images.Media.ORIENTATION, 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    private static byte[] noise(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so equal sizes always give equal bytes and runs repeat exactly.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** A 64 x 48 JPEG of noise, as a camera writes one. */
    private static void jpeg(File file, int id) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpeg(id));
    }

    private static byte[] jpeg(int id) {
        // Fixed at 64 x 48, the size the crop test's arithmetic and its width check assume.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Seeded with id, so each photo differs from the others but stays the same across runs.
        Random random = new Random(id);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Quality 95.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The media messages of this type that reached the peer, once there are count of them. */
    private List<CMMessage> waitForMedia(CMMessage.MessageType type, int count) throws Exception {
        List<CMMessage> found = new ArrayList<CMMessage>();
        // found is rebuilt on each poll. The list returned holds at least count messages, and may
        // hold more.
        waitFor(() -> {
            found.clear();
            for (CMMessage message : peer.receivedOf(CMMessage.class)) {
                if (message.getMediaType() == type) {
                    found.add(message);
                }
            }
            return found.size() >= count;
        });
        return found;
    }

    /** What the peer downloads from the message's URL is the file the app stored and uploaded. */
    private static byte[] assertSameBytes(CMMessage message) throws Exception {
        // The local file is taken from the message database's media row for this message id. The
        // returned bytes let the photo test decode the image.
        File sent = new File(MessageDatabase.getInstance().getSingleMediaRow(message.getMessageID()).getMediaLocalURL());
        try (InputStream in = new URL(message.getServerURL()).openStream()) {
            byte[] bytes = in.readAllBytes();
            assertArrayEquals(Files.readAllBytes(sent.toPath()), bytes);
            return bytes;
        }
    }

    /** The device's microphone: the recorder leaves its file where it was told to. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                // Runs after the recorder has stopped: 2000 noise bytes at the output path stand
                // in for the recording, and an IOException is rethrown unchecked.
                Files.write(new File(getOutputPath()).toPath(), noise(2000));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The device's geocoder: it knows the street of any position. */
    @Implements(Geocoder.class)
    public static class StreetNames {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, "Trafalgar Square");
            address.setAddressLine(1, "London");
            address.setAddressLine(2, "WC2N 5DN");
            return Collections.singletonList(address);
        }
    }

    /** Rows kept as the system's providers keep them (the gallery, the phone book). */
    public static class Rows extends ContentProvider {
        /**
         * Each row keeps its own item URI under the extra key "uri", which query uses to match
         * rows.
         */
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // With no projection, the columns are the union of every row's keys in first-seen
            // order, the "uri" key included.
            if (projection == null) {
                Set<String> columns = new LinkedHashSet<String>();
                for (ContentValues row : rows) {
                    columns.addAll(row.keySet());
                }
                projection = columns.toArray(new String[0]);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                String item = row.getAsString("uri");
                // A row matches when its item URI equals the queried URI or lies beneath it. A
                // query on a table URI thus lists all its items, and a query on an item URI lists
                // that one row.
                if (item.equals(uri.toString()) || item.startsWith(uri + "/")) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // Ids run from 1 in insertion order across every URI of this provider, so the first
            // insert returns the given URI with /1 appended.
            Uri item = ContentUris.withAppendedId(uri, rows.size() + 1);
            row.put("uri", item.toString());
            rows.add(row);
            return item;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
