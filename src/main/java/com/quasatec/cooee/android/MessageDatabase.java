/*
 * Keeps the app's local SQLite store behind one shared helper: eight tables hold chat messages,
 * media metadata, pending messages, per-sender notifications, preset and status texts,
 * per-recipient delivery and read dates, sent contact cards and offline read reports. Callers
 * reach it through getInstance, and the CRUD methods share the single writable database opened in
 * the constructor; getData fetches its own handle. Conversation queries first call setQueryType,
 * which sets the shared type field spliced into their WHERE clauses. Several methods also send
 * packets through ConnectionManager or pass media to FileUtils, and most report exceptions to
 * ExceptionHandlers.ServerExceptionNotifier instead of throwing.
 */
package com.quasatec.cooee.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.MessageInfo;
import com.quasatec.cooee.Model.NotificationMessage;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.MessageReadReport;

public class MessageDatabase extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    public static final String DATABASE_NAME = "CMMessageDataBase";

    // Chat message table name
    private static final String TABLE_CMChatMessages = "CMChatMessages";
    /**
     * Media rows reuse the chat row's key: MediaMessageID holds the same value as
     * CMChatMessages.MessageID. sendForwardMessage, deleteImageFromMessageDB and the resend
     * helpers rely on this to join a message to its media row by one ID.
     */
    private static final String TABLE_CMChatMEDIA = "CMChatMedia";
    // Table Columns names
    private static final String KEY_CHAT_ID = "id";
    /**
     * Readers fetch columns by index, so the column order in onCreate matters: id 0, MessageID 1,
     * MFrom 2, MTo 3, MediaType 4, Message 5, MDateTime 6, IsMine 7, MessageStatus 8,
     * FromGroupUserJID 9. Reordering the CREATE TABLE shifts every cursor.getString(n) in
     * readAllMessages, readSingleMessage, readRecentMessages, emailChat and sendForwardMessage.
     */
    private static final String KEY_CHAT_MESSGE_ID = "MessageID";
    private static final String KEY_CHAT_FROM = "MFrom";
    private static final String KEY_CHAT_TO = "MTo";
    private static final String KEY_CHAT_MESSAGE = "Message";
    private static final String KEY_CHAT_MEDIA_TYPE = "MediaType";
    /**
     * Status values are plain strings: rows with '0' are picked up by sendDelayMessage for
     * resending, sendForwardMessage builds messages with '0', and updateAllMessageRead writes '3';
     * other values come from callers of updateStatus and updateMessageStatus.
     */
    private static final String KEY_CHAT_MESSGE_STATUS = "MessageStatus";
    /**
     * Holds the long from getMessageTime; readAllMessages and emailChat order by it, and
     * CMTimeStamp turns it into the day label and the transcript date.
     */
    private static final String KEY_CHAT_DATE_TIME = "MDateTime";
    private static final String KEY_CHAT_MINE = "IsMine";
    /**
     * For rows where sendReadStatus takes the non-individual branch, this value plus the domain
     * name becomes the address the read report is sent to.
     */
    private static final String KEY_CHAT_MESSGE_GROUP_USER_NAME = "FromGroupUserJID";

    // Media Table Columns names
    private static final String KEY_MEDIA_ID = "id";
    /**
     * Media column positions used by index-based readers: id 0, MediaMessageID 1, UserJID 2,
     * MediaLocalURL 3, ThumbnailImage 4, isMine 5, MediaType 6, MediaServerFilePath 7, Timestamp
     * 8, UDStatus 9, Size 10, Duration 11, groupUserName 12. getSingleMediaRow, getPUserImage and
     * reSendFailedImageToServer depend on this order.
     */
    private static final String KEY_MEDIA_MESSAGE_ID = "MediaMessageID";
    private static final String KEY_MEDIA_JID = "UserJID";
    /**
     * For contact messages this column carries phone numbers instead of a path: sendForwardMessage
     * and reSendContactToServer copy it into setMobileNumbers. updateMediaDeleted sets it to NULL,
     * which removes the row from both gallery queries.
     */
    private static final String KEY_MEDIA_LOCAL_FILE_PATH = "MediaLocalURL";
    private static final String KEY_MEDIA_THUMBNAIL = "ThumbnailImage";
    private static final String KEY_MEDIA_MINE = "isMine";
    private static final String KEY_MEDIA_MSGTYPE = "MediaType";
    private static final String KEY_MEDIA_SERVER_FILE_PATH = "MediaServerFilePath";
    private static final String KEY_MEDIA_TIMESTAMP = "Timestamp";
    /**
     * Stored as 1 or 0 from a Boolean; retryMediaDownload selects rows with 0, and getPUserImage
     * only returns rows with 1.
     */
    private static final String KEY_MEDIA_UDSTATUS = "UDStatus";
    private static final String KEY_MEDIA_SIZE = "Size";
    private static final String KEY_MEDIA_DURATION = "Duration";
    private static final String KEY_MEDIA_GROUP_USER_NAME = "groupUserName";

    // Chat private message table name
    private static final String TABLE_PENDING_MSG = "Pending_Message";

    /**
     * KEY_PMID is declared INTEGER PRIMARY KEY in onCreate, so SQLite treats it as the rowid and
     * fills it in when an insert omits it.
     */
    private static final String KEY_PMID = "id";
    private static final String KEY_PMTO = "MTo";
    private static final String KEY_PMMESSAGE = "Message";
    private static final String KEY_PMMSG_TYPE = "MsgType";
    private static final String KEY_PM_TYPE = "Type";
    private static final String KEY_PM_PACKETID = "PacketID";

    // Notification message table name
    private static final String TABLE_NOTIFICATION_MSG = "NotificationMessage";

    /**
     * Primary key of the notification table, so there is at most one row per sender and
     * addNotification's replace keeps only the latest text for that sender.
     */
    private static final String KEY_NJID = "messageFrom";
    private static final String KEY_NMSG = "Message";

    // Table Name for Preset Message
    private static final String TABLE_CMCHAT_PRESETSTATUS = "PresetMessage";
    // Table Column Name for Preset Message
    private static final String KEY_SP_PRESET = "Preset";
    /**
     * A preset row stores its text in either Preset or Status, chosen by IsPreset ("1" or "0") in
     * addPresetMessage; the other column stays NULL, which is how getPresetMessage and
     * getStatusMessages tell them apart.
     */
    private static final String KEY_SP_STATUS = "Status";
    private static final String KEY_SP_IS_PRESET = "IsPreset";

    // Table Name Delivery and Read Table
    private static final String TABLE_DELIVERED_READ = "DeliveredRead";
    /**
     * Together with the packet ID this forms the UNIQUE pair of the DeliveredRead table, giving
     * one row per message per recipient so group messages can hold many rows.
     */
    private static final String KEY_DR_JID = "Jid";
    private static final String KEY_DR_PACKETID = "PacketID";
    private static final String KEY_DR_DELIVERED_DATE = "Delivered";
    /**
     * Delivered and Read hold date strings that the readers convert with Long.valueOf; a NULL is
     * read as 0, and a non-numeric value throws and is reported by their catch blocks.
     */
    private static final String KEY_DR_READ_DATE = "Read";

    // table for registering contact names and numbers send
    private static final String TABLE_CONTACTS_SENT = "ContactsSend";
    /**
     * Keyed by message ID, so one contact card per sent message; a second insert for the same ID
     * fails in insertOrThrow.
     */
    private static final String KEY_CN_MSG_ID = "msg_id";
    private static final String KEY_CN_NAME = "cn_name";
    private static final String KEY_CN_NUMBER = "cn_number";
    private static final String KEY_CN_EMAIL = "cn_email";
    private static final String KEY_CN_RASTER = "cn_raster";

    /**
     * Read reports recorded while a message could not be acknowledged; sendReadStatusOffline later
     * sends reports for a jid and deletes that jid's rows here.
     */
    private static final String TABLE_OFFLINE_READ = "OfflineRead";
    private static final String KEY_RS_JID = "Jid";
    private static final String KEY_RS_PACKETID = "PacketID";
    private static final String KEY_RS_READ_DATE = "read";
    private static final String KEY_RS_IS_PENDING = "pending";

    // and operator type for conditional queries
    private String type = "OR";
    /**
     * Scratch reference reassigned by getContactSent, readSingleMessage, readRecentMessages,
     * getSingleMediaRow, readAllMessages and the send loops. Each call puts a new CMMessage in it,
     * so objects already returned are not changed, but the field itself is shared by all callers
     * of the singleton.
     */
    private CMMessage cm = null;
    /**
     * readAllMessages replaces this field with a fresh list on each call and returns it, so a
     * caller holding the previous list keeps that older list.
     */
    private ArrayList<CMMessage> messages = null;

    private int cursorPosition = 0;

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static MessageDatabase messageDatabaseInstance = null;


    /**
     * Opened once in the constructor and used by the CRUD methods; SQLiteOpenHelper returns the
     * same open database, so getData's own getWritableDatabase call reaches the same file.
     */
    private SQLiteDatabase db;

    /**
     * getWritableDatabase here runs onCreate on a fresh install or onUpgrade when the stored
     * version is below DATABASE_VERSION, so the schema is ready before the first query.
     */
    private MessageDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.db = getWritableDatabase();
    }

    /**
     * Synchronized so that two threads making the first call cannot build two helpers;
     * ApplicationLoader.applicationContext must already be set when the first call happens.
     */
    public static synchronized MessageDatabase getInstance() {
        if (messageDatabaseInstance == null) {
            messageDatabaseInstance = new MessageDatabase(ApplicationLoader.applicationContext);
        }
        return messageDatabaseInstance;
    }

    /**
     * Sets type for a query on jid's conversation, loading the config first if needed: AND for
     * the user's own jid, OR for anyone else. A null jid keeps the previous type.
     */
    private void setQueryType(String jid) {
        // If no jid is loaded yet, UserConfig.loadConfig runs first so the comparison below sees
        // the user's own jid; any exception is only reported and type keeps its previous value.
        try {
            if (UserConfig.getJid() == null) {
                UserConfig.loadConfig();
            }
            if (jid != null) {
                // Example: for jid "alice" with own jid "bob" the clause becomes "MFrom = 'alice'
                // OR MTo = 'alice'", matching both directions of the chat; for "bob" it becomes
                // AND, matching only rows both from and to the user.
                type = jid.equals(UserConfig.getJid()) ? "AND" : "OR";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // All eight tables are created inside one try: if one CREATE fails, the tables after it
        // are not created and the exception is only reported.
        try {
            // MessageID, not id, is the primary key, which lets addMessages replace a row by
            // message ID. IsMine is BOOLEAN, so a Boolean from ContentValues lands as 1 or 0 and
            // readAllMessages compares the string "1".
            String CREATE_MESSAGES = "CREATE TABLE " + TABLE_CMChatMessages + "("
                    + KEY_CHAT_ID + " INTEGER ,"
                    + KEY_CHAT_MESSGE_ID + " TEXT PRIMARY KEY,"
                    + KEY_CHAT_FROM + " TEXT,"
                    + KEY_CHAT_TO + " TEXT,"
                    + KEY_CHAT_MEDIA_TYPE + " TEXT,"
                    + KEY_CHAT_MESSAGE + " TEXT,"
                    + KEY_CHAT_DATE_TIME + " INTEGER,"
                    + KEY_CHAT_MINE + " BOOLEAN," // true - yours false - friends
                    + KEY_CHAT_MESSGE_STATUS + " TEXT,"
                    + KEY_CHAT_MESSGE_GROUP_USER_NAME + " TEXT" + ")";

            // Create Chat Database table
            db.execSQL(CREATE_MESSAGES);

            // MediaMessageID is the primary key, so addMediaMessage's plain insert fails for a
            // second row with the same ID and the first row is kept.
            String CREATE_CHAT_MEDIA = "CREATE TABLE " + TABLE_CMChatMEDIA + "("
                    + KEY_MEDIA_ID + " INTEGER,"
                    + KEY_MEDIA_MESSAGE_ID + " TEXT PRIMARY KEY,"
                    + KEY_MEDIA_JID + " TEXT,"
                    + KEY_MEDIA_LOCAL_FILE_PATH + " TEXT,"
                    + KEY_MEDIA_THUMBNAIL + " TEXT,"
                    + KEY_MEDIA_MINE + " BOOLEAN,"
                    + KEY_MEDIA_MSGTYPE + " TEXT,"
                    + KEY_MEDIA_SERVER_FILE_PATH + " TEXT,"
                    + KEY_MEDIA_TIMESTAMP + " INTEGER,"
                    + KEY_MEDIA_UDSTATUS + " BOOLEAN"
                    + "," + KEY_MEDIA_SIZE
                    + " TEXT," + KEY_MEDIA_DURATION + " TEXT, "
                    + KEY_MEDIA_GROUP_USER_NAME + " TEXT " + ")";

            // Create Media Database table
            db.execSQL(CREATE_CHAT_MEDIA);

            // Created and dropped with the other tables so that onUpgrade's recreate leaves the
            // schema complete.
            String CREATE_PENDING_MESSAGES = "CREATE TABLE " + TABLE_PENDING_MSG + "("
                    + KEY_PMID + " INTEGER PRIMARY KEY,"
                    + KEY_PMTO + " TEXT,"
                    + KEY_PMMESSAGE + " TEXT,"
                    + KEY_PMMSG_TYPE + " TEXT, "
                    + KEY_PM_TYPE + " TEXT, "
                    + KEY_PM_PACKETID + " TEXT" + ")";

            // Create Private Chat Database table
            db.execSQL(CREATE_PENDING_MESSAGES);

            // Create Notification Chat Database table
            String CREATE_NOTIFICATION = "CREATE TABLE " + TABLE_NOTIFICATION_MSG + "("
                    + KEY_NJID + " TEXT PRIMARY KEY,"
                    + KEY_NMSG + " TEXT" + ")";

            // Notification rows are keyed by sender, see KEY_NJID.
            db.execSQL(CREATE_NOTIFICATION);

            // Create Preset Message table
            String CREATE_PRESET_MESSAGE = "CREATE TABLE " + TABLE_CMCHAT_PRESETSTATUS + "("
                    + KEY_SP_PRESET + " TEXT PRIMARY KEY,"
                    + KEY_SP_STATUS + " TEXT,"
                    + KEY_SP_IS_PRESET + " TEXT" + ")";

            // Preset is the primary key, so the same preset text cannot be inserted twice.
            db.execSQL(CREATE_PRESET_MESSAGE);

            // Create Delivered and Read Table
            String CREATE_DELIVERED_READ_TABLE = "CREATE TABLE " + TABLE_DELIVERED_READ + "("
                    + KEY_DR_PACKETID + " TEXT,"
                    + KEY_DR_JID + " TEXT,"
                    + KEY_DR_DELIVERED_DATE + " TEXT,"
                    + KEY_DR_READ_DATE + " TEXT,"
                    + " UNIQUE(" + KEY_DR_PACKETID + "," + KEY_DR_JID + "))";

            // UNIQUE(PacketID, Jid) makes a second delivery insert for the same message and
            // recipient throw in addDeliveryReadMessage, where it is caught, so the first
            // delivered date is kept.
            db.execSQL(CREATE_DELIVERED_READ_TABLE);

            String CREATE_CONTACTS_SEND_TABLE_DATE = "CREATE TABLE " + TABLE_CONTACTS_SENT + " ( "
                    + KEY_CN_MSG_ID + " TEXT PRIMARY KEY ,"
                    + KEY_CN_NAME + " TEXT," + KEY_CN_NUMBER
                    + " TEXT," + KEY_CN_EMAIL
                    + " TEXT ," + KEY_CN_RASTER
                    + " TEXT )";

            // Contact cards sent by the user, looked up by getContactSent.
            db.execSQL(CREATE_CONTACTS_SEND_TABLE_DATE);

            String CREATE_OFFLINE_READ_TABLE = "CREATE TABLE " + TABLE_OFFLINE_READ + "("
                    + KEY_RS_PACKETID + " TEXT,"
                    + KEY_RS_JID + " TEXT,"
                    + KEY_RS_READ_DATE + " TEXT,"
                    + KEY_RS_IS_PENDING + " BOOLEAN,"
                    + " UNIQUE(" + KEY_RS_PACKETID + "))";
            // Unlike DeliveredRead, uniqueness is on PacketID alone, so a second offline read for
            // the same message fails in addOfflineReadStatus even if the jid differs.
            db.execSQL(CREATE_OFFLINE_READ_TABLE);

        } catch (SQLException e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every table and recreates it through onCreate, so all stored
        // messages, media records and receipts are lost on upgrade; nothing is migrated.
        try {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CMChatMessages);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CMChatMEDIA);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION_MSG);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PENDING_MSG);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CMCHAT_PRESETSTATUS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELIVERED_READ);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS_SENT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_READ);
            // Create tables again
            onCreate(db);
        } catch (SQLException e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new message
    public void addMessages(CMMessage msg) {
        // Stores or replaces one chat row. A null message, or one with no sender or recipient, is
        // skipped without a write.
        if (msg == null) {
            return;
        }
        // Logs the group user name, content and sender at error level for each stored message.
        Log.e("#$getGroupUserName", "getGroupUserName" + msg.getGroupUserName() + "getMessageContent" + msg.getMessageContent() + "getMessageFrom" + msg.getMessageFrom());
        String msgContent = msg.getMessageContent();
        // Content that contains the domain name is replaced by StringUtils.parseName(content)
        // before storing; this adjusted text is what the text branch and the file branch save.
        if (!TextUtils.isEmpty(msgContent) && msgContent.contains(UserConfig.getDomainName())) {
            msgContent = StringUtils.parseName(msgContent);
        }
        try {
            // Checked inside the try so that an exception from either getter is reported instead
            // of thrown.
            if (msg.getMessageFrom() == null || msg.getMessageTo() == null) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put(KEY_CHAT_FROM, msg.getMessageFrom());
            // The recipient is stored through StringUtils.parseName when it contains "@", so MTo
            // usually holds the bare name; sendDelayMessage relies on this when it appends the
            // domain or conference suffix again.
            if (msg.getMessageTo().contains("@")) {
                values.put(KEY_CHAT_TO, StringUtils.parseName(msg.getMessageTo()));
            } else {
                values.put(KEY_CHAT_TO, msg.getMessageTo());
            }

            // Written as a Boolean, which SQLite keeps as 1 or 0; readers compare the string "1".
            values.put(KEY_CHAT_MINE, msg.isMessagemine());
            if (msg.getMessageTime() != null) {
                values.put(KEY_CHAT_DATE_TIME, msg.getMessageTime());
            }
            if (msg.getMessageStatus() != null) {
                values.put(KEY_CHAT_MESSGE_STATUS, msg.getMessageStatus());
            }
            // With CONFLICT_REPLACE below, a second add with the same MessageID deletes the old
            // row and inserts this one, so re-adding a message overwrites every column, including
            // ones this call leaves unset.
            if (msg.getMessageID() != null) {
                values.put(KEY_CHAT_MESSGE_ID, msg.getMessageID());
            }
            if (msg.getMediaType() != null) {
                values.put(KEY_CHAT_MEDIA_TYPE, msg.getMediaType().toString());
            }
            if (msg.getGroupUserName() != null) {
                values.put(KEY_CHAT_MESSGE_GROUP_USER_NAME, msg.getGroupUserName());
            }

            // Text-like types store the (possibly reduced) content in Message. For cn a non-null
            // contact name overrides the content, so the chat list shows the name instead of the
            // raw card.
            if (msg.getMediaType() == CMMessage.MessageType.t
                    | msg.getMediaType() == CMMessage.MessageType.gn
                    | msg.getMediaType() == CMMessage.MessageType.na
                    | msg.getMediaType() == CMMessage.MessageType.gv
                    | msg.getMediaType() == CMMessage.MessageType.ma
                    | msg.getMediaType() == CMMessage.MessageType.md
                    | msg.getMediaType() == CMMessage.MessageType.ml
                    | msg.getMediaType() == CMMessage.MessageType.al
                    | msg.getMediaType() == CMMessage.MessageType.lc
                    | msg.getMediaType() == CMMessage.MessageType.cn
                    | msg.getMediaType() == CMMessage.MessageType.st) {
                if (msgContent != null)
                    values.put(KEY_CHAT_MESSAGE, msgContent);
                if (msg.getMediaType() == CMMessage.MessageType.cn && msg.getContactName() != null) {
                    values.put(KEY_CHAT_MESSAGE, msg.getContactName());
                }
            } else {
                // For every other type the caption wins if present; fl without a caption stores
                // the content, and the remaining types without a caption leave Message NULL.
                if (msg.getMediaCapt() != null) {
                    values.put(KEY_CHAT_MESSAGE, msg.getMediaCapt());
                } else if (msg.getMediaType() == CMMessage.MessageType.fl) {
                    values.put(KEY_CHAT_MESSAGE, msgContent);
                }

            }
            // Replace on conflict is keyed on MessageID, the only constraint on this table.
            db.insertWithOnConflict(TABLE_CMChatMessages, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            values.clear();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    // Updating message
    public void updateMessage(CMMessage message) {
        // Overwrites both content and status of the row whose MessageID matches; a null message
        // throws inside the try and is reported.
        try {
            ContentValues values = new ContentValues();

            values.put(KEY_CHAT_MESSAGE, message.getMessageContent()); // Message
            values.put(KEY_CHAT_MESSGE_STATUS, message.getMessageStatus());

            // String.valueOf turns a null ID into the text "null", so the update then matches only
            // a row whose ID is literally that string.
            String whereClause = KEY_CHAT_MESSGE_ID + " = ?";
            // updating row
            db.update(TABLE_CMChatMessages, values, whereClause, new String[]{String.valueOf(message.getMessageID())});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Like updateMessage but writes only the status, leaving the stored content unchanged.
     */
    public void updateStatus(CMMessage message) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_CHAT_MESSGE_STATUS, message.getMessageStatus());

            String whereClause = KEY_CHAT_MESSGE_ID + " = ?";
            // updating row
            db.update(TABLE_CMChatMessages, values, whereClause, new String[]{String.valueOf(message.getMessageID())});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    // adding contact names sent --------------//
    public void addContactSent(CMMessage msg) {
        // Records the card fields of a sent contact under the message ID; a repeat ID makes
        // insertOrThrow fail, the exception is reported and the first row stays.
        if (msg == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();

            values.put(KEY_CN_MSG_ID, msg.getMessageID());
            values.put(KEY_CN_NAME, msg.getContactName());
            values.put(KEY_CN_NUMBER, msg.getMobileNumbers());
            values.put(KEY_CN_EMAIL, msg.getEmailID());
            values.put(KEY_CN_RASTER, msg.getRaster());

            db.insertOrThrow(TABLE_CONTACTS_SENT, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Records that a message from a sender was read but its report is still owed; all three
     * required values must be non-null or nothing is written.
     */
    public void addOfflineReadStatus(CMMessage msg) {
        if (msg == null || msg.getMessageID() == null || msg.getMessageFrom() == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_RS_PACKETID, msg.getMessageID());
            values.put(KEY_RS_JID, msg.getMessageFrom());
            // The read date is taken now, not from the message, so it reflects when the read was
            // recorded.
            values.put(KEY_RS_READ_DATE, CMTimeStamp.getCurrentTime());

            // PacketID is unique in OfflineRead, so a second call for the same message throws here
            // and is reported.
            db.insertOrThrow(TABLE_OFFLINE_READ, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Returns each sender jid that has at least one pending offline read row.
     */
    public ArrayList<String> getOfflineMessageJids() {
        ArrayList<String> users = new ArrayList<String>();

        // GROUP BY Jid collapses the rows to one per jid; index 1 below is the Jid column because
        // PacketID comes first in the table.
        String SELECT_QUERY = "SELECT  * FROM " + TABLE_OFFLINE_READ + " GROUP BY "
                + KEY_RS_JID;

        Cursor cursor = db.rawQuery(SELECT_QUERY, null);

        try {

            if (cursor.moveToFirst()) {
                do {
                    users.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return users;
    }

    // Getting Read Status message Count
    public int getOfflineReadStatusMessageCount(String jid) {
        // Counts OfflineRead rows for the jid by running the select and taking the cursor's row
        // count; a null jid is bound as "null" and normally yields 0.
        int count = 0;

        String SELECT_QUERY = "SELECT  * FROM " + TABLE_OFFLINE_READ + " WHERE " + KEY_RS_JID +
                " =? ";

        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(jid)});

        try {
            count = cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }


        return count;
    }

    // Deleting offline Read Sent Messages of a user
    public boolean deleteOfflineReadStatusSentMessage(String jid) {
        boolean bOK = false;
        try {
            // Returns true when at least one row was removed, false when none matched or the
            // delete failed.
            bOK = db.delete(TABLE_OFFLINE_READ, KEY_RS_JID + "=?", new String[]{String.valueOf(jid)}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

        return bOK;
    }

    // getting A single Contact Send By Me
    public CMMessage getContactSent(String packetID) {
        // Rebuilds the stored contact card for a sent message, or returns null when the ID is
        // null, no row exists or reading fails.
        if (packetID == null) {
            return null;
        }
        CMMessage msg;
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS_SENT + " WHERE "
                + KEY_CN_MSG_ID + " =? ";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{packetID});

        try {
            if (cursor.moveToFirst()) {
                cm = new CMMessage();

                cm.setMessageID(packetID);
                // Indices follow ContactsSend's column order: 1 name, 2 numbers, 3 email, 4
                // raster; the ID comes from the argument rather than column 0.
                cm.setContactName(cursor.getString(1));
                cm.setMobileNumbers(cursor.getString(2));
                cm.setEmailID(cursor.getString(3));
                cm.setRaster(cursor.getString(4));
                msg = cm;
            } else {
                msg = null;
            }


        } catch (Exception e) {
            e.printStackTrace();
            msg = null;
            ExceptionHandlers.ServerExceptionNotifier(e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return msg;
    }

    /**
     * Loads the latest readQuantity messages of one conversation, oldest first, and inserts
     * display-only entries: a date separator of type date when the day changes (only if
     * dateSplitter is not 0) and one unread marker of type un when unreadCount is positive. The
     * marker is dropped again if any of the unread rows is the user's own.
     */
    public ArrayList<CMMessage> readAllMessages(String fromJid, int readQuantity, int dateSplitter, int unreadCount) {
        setQueryType(fromJid);
        // The inner query takes the newest readQuantity rows by time, the outer one puts them back
        // in ascending order. Example: with 80 stored rows and readQuantity 50, rows 31 to 80 by
        // time come back oldest first.
        String SELECT_QUERY = "SELECT  * FROM (" + "SELECT  * FROM " + TABLE_CMChatMessages + " WHERE "
                + KEY_CHAT_FROM + " =? " + type + " " + KEY_CHAT_TO + " =?"
                + " ORDER BY " + KEY_CHAT_DATE_TIME + " DESC LIMIT " + readQuantity + ") ORDER BY " + KEY_CHAT_DATE_TIME;


        // The same jid is bound twice, once for MFrom and once for MTo, combined by the type set
        // in setQueryType just above.
        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(fromJid), String.valueOf(fromJid)});

        int count;
        int unreadMsgIndex = 0;
        Long lastEpochTime = 0L;
        boolean unreadMsgMine = false;
        try {
            lastEpochTime = 0l;
            // count is the number of rows actually returned, which may be less than readQuantity;
            // the unread position below is measured against it.
            count = cursor.getCount();
            messages = new ArrayList<CMMessage>();
            boolean add;
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    int cursorPos = cursor.getPosition();

                    add = false;


                    // IsMine is column 7 and was written as 1 or 0, so its string form "1" marks
                    // the user's own message.
                    if (cursor.getString(7) != null && cursor.getString(7).equals("1")) {

                        add = true;
                    }


                    cm = new CMMessage();
                    cm.setMessageContent(cursor.getString(5));
                    cm.setMessageFrom(cursor.getString(2));
                    cm.setMessageTime(cursor.getLong(6));

                    // Insert a date separator when the day changes
                    if (!CMTimeStamp.getChatDate(lastEpochTime).equals(CMTimeStamp.getChatDate(cm.getMessageTime()))) {
                        // lastEpochTime starts at 0, so the first message's day is compared with
                        // the day of time 0 and a separator normally appears before the first
                        // message; later separators appear only when consecutive rows fall on
                        // different days.
                        if (dateSplitter != 0) {
                            CMMessage cmSplitter = new CMMessage();
                            cmSplitter.setMessageMediaType(CMMessage.MessageType.date);
                            cmSplitter.setMessageTime(cm.getMessageTime());
                            messages.add(cmSplitter);
                        }
                    }
                    //Add new messages Identifier
                    if (unreadCount != 0 && unreadCount > 0) {
                        // Example: 20 rows and unreadCount 3 put the marker before cursor position
                        // 17, the first of the last three rows; unreadMsgIndex keeps the marker's
                        // index in the list. If unreadCount exceeds count, no position matches and
                        // no marker is added.
                        if (cursorPos == (count - unreadCount)) {

                            cm.setUnreaded("true");
                            unreadMsgIndex = messages.size();
                            CMMessage cmUnread = new CMMessage();
                            cmUnread.setMessageMediaType(CMMessage.MessageType.un);
                            cmUnread.setUnreaded(cm.getUnreaded());
                            cmUnread.setUnreadCount(unreadCount);
                            messages.add(cmUnread); // adding unreadcount message

                        }
                        // Any of the last unreadCount rows that is the user's own sets
                        // unreadMsgMine; with 20 rows and unreadCount 3, an own message at
                        // position 18 triggers the removal after the loop.
                        if ((count - unreadCount) <= cursorPos && add) {
                            unreadMsgMine = true;
                        }
                    }

                    // Media type "i" also copies the Message column into the caption, since
                    // addMessages stores the caption there for media rows.
                    if (cursor.getString(4).equals("i")) {
                        cm.setMediaCapt(cursor.getString(5));
                    }
                    lastEpochTime = cm.getMessageTime();
                    // A stored type that is not a MessageType constant makes valueOf throw; the
                    // outer catch reports it and the list built up to that row is returned.
                    cm.setMessageMediaType(CMMessage.MessageType.valueOf(cursor.getString(4)));
                    cm.setMessageMine(add);
                    cm.setMessageID(cursor.getString(1));
                    cm.setMessageTo(cursor.getString(3));
                    cm.setMessageStatus(cursor.getString(8));
                    cm.setGroupUserName(cursor.getString(9));

                    messages.add(cm);

                } while (cursor.moveToNext());
                // Clears the shared scratch reference once the last row has been added.
                cm = null;
                System.gc();
            }

            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);

            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Removes the list entry at unreadMsgIndex, which is where the unread marker was inserted
        // when one was added.
        if (unreadMsgMine) {
            messages.remove(unreadMsgIndex);
        }
        return messages;
    }

    /**
     * Writes the whole conversation with one jid as a text file named after fromName in the
     * FileUtils database backup directory, then opens a send chooser with that file attached. A
     * null jid or name returns without a file; with no rows the file is created empty and no
     * chooser opens.
     */
    public void emailChat(String from, String fromName, Activity activity) {
        setQueryType(from);
        // Same conversation clause as readAllMessages but without a limit, in ascending time
        // order.
        String SELECT_QUERY = "SELECT  * FROM " + TABLE_CMChatMessages + " WHERE "
                + KEY_CHAT_FROM + " =? " + type + " " + KEY_CHAT_TO + " =?"
                + " ORDER BY " + KEY_CHAT_DATE_TIME;


        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(from), String.valueOf(from)});
        Long lastEpochTime;
        FileWriter fileWriter = null;

        try {
            if (from == null) {

                return;
            }
            if (fromName == null) {

                return;
            }

            lastEpochTime = 0l;
            // FileWriter opens without append, so an earlier transcript with the same name is
            // overwritten.
            File file = new File(FileUtils.getInstance().getDirectory(FileUtils.DATABASE_BACKUP),
                    fromName + ".txt");

            fileWriter = new FileWriter(file);

            StringBuilder fileString = new StringBuilder();
            //adding to email string

            if (cursor.moveToFirst()) {
                do {

                    // Each line begins with the formatted date and a dash, e.g. "<date>-You :
                    // hello".
                    fileString.append(CMTimeStamp.getDateTime(cursor.getLong(6)) + "-");
                    // This local type shadows the field of the same name inside the loop; it is
                    // the message type, not the AND/OR operator.
                    CMMessage.MessageType type = CMMessage.MessageType.valueOf(cursor.getString(4));
                    if (type == CMMessage.MessageType.t) {

                        // The sender label is "You" when MFrom equals the user's own jid,
                        // otherwise fromName.
                        if (UserConfig.getJid().equals(cursor.getString(2))) {
                            fileString.append("You : ");
                        } else {
                            fileString.append(fromName + " : ");
                        }

                        fileString.append(cursor.getString(5) + "\n");

                    } else {
                        if (UserConfig.getJid().equals(cursor.getString(2))) {
                            fileString.append("You : ");
                        } else {
                            fileString.append(fromName + " : ");
                        }
                        // Non-text rows are written as StringUtils.parseMType(type) instead of
                        // their stored content, so media paths and captions do not appear in the
                        // transcript.
                        fileString.append(StringUtils.parseMType(type) + "\n");
                    }
                } while (cursor.moveToNext());

                // The text is flushed and the writer closed before the intent is built, so the
                // file is complete when the receiving app reads it.
                try {
                    fileWriter.append(fileString);

                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }

                // NEW_TASK lets the chooser start even when the given activity is not in the
                // foreground task.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("vnd.android.cursor.dir/email");
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The attachment is a file Uri pointing at the transcript just written.
                Uri uri = Uri.fromFile(file);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Cooee chat with " + fromName);
                activity.startActivity(Intent.createChooser(sendIntent,
                        "Send email..."));
            }

            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);

            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null)
                cursor.close();
            // Closes the writer again on every path, including early returns and failures before
            // the explicit close above.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Getting messages count
    public int getTotalMessageCount(String fromJid) {
        // Counts all rows of the conversation using the same clause as readAllMessages but without
        // a limit; a null jid returns 0.
        int count = 0;
        setQueryType(fromJid);

        String SELECT_QUERY = "SELECT  * FROM " + TABLE_CMChatMessages + " WHERE "
                + KEY_CHAT_FROM + " =? " + type + " " + KEY_CHAT_TO + " =?";


        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(fromJid), String.valueOf(fromJid)});

        try {
            // The query has already run by this point; the null check only decides whether its
            // count is used.
            if (fromJid == null)
                return count;
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return count;
    }


    // Getting single Chat after sending new CMChatMessage
    public CMMessage readSingleMessage(String packetID) {
        // Returns the chat row for one message ID, or null when the ID is null, no row exists or
        // reading fails; IsMine is not read, so the returned message does not carry it.
        if (packetID == null) {
            return null;
        }
        CMMessage msg;
        String selectQuery = "SELECT  * FROM " + TABLE_CMChatMessages + " WHERE " + KEY_CHAT_MESSGE_ID
                + " =? ";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{packetID});

        try {
            if (cursor.moveToFirst()) {
                cm = new CMMessage();

                // A type string that is not a MessageType constant throws here and the method
                // returns null after reporting.
                cm.setMessageMediaType(CMMessage.MessageType.valueOf(cursor.getString(4)));
                cm.setMessageContent(cursor.getString(5));
                cm.setMessageFrom(cursor.getString(2));
                cm.setMessageTime(cursor.getLong(6));
                cm.setMessageID(cursor.getString(1));
                cm.setMessageTo(cursor.getString(3));
                cm.setMessageStatus(cursor.getString(8));
                cm.setGroupUserName(cursor.getString(9));

                msg = cm;
            } else {
                msg = null;
            }


        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            msg = null;


        } finally {
            cursor.close();
        }
        return msg;
    }

    /**
     * Looks up one row by message ID and maps the same columns as readSingleMessage; the size
     * argument does not enter the query.
     */
    public CMMessage readRecentMessages(String packetID, int size) {

        if (packetID == null) {
            return null;
        }
        CMMessage msg;
        String selectQuery = "SELECT  * FROM " + TABLE_CMChatMessages + " WHERE "
                + KEY_CHAT_MESSGE_ID + " =? ";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{packetID});

        try {
            if (cursor.moveToFirst()) {
                cm = new CMMessage();

                cm.setMessageMediaType(CMMessage.MessageType.valueOf(cursor.getString(4)));
                cm.setMessageContent(cursor.getString(5));
                cm.setMessageFrom(cursor.getString(2));
                cm.setMessageTime(cursor.getLong(6));
                cm.setMessageID(cursor.getString(1));
                cm.setMessageTo(cursor.getString(3));
                cm.setMessageStatus(cursor.getString(8));
                cm.setGroupUserName(cursor.getString(9));

                msg = cm;
            } else {
                msg = null;
            }


        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            msg = null;


        } finally {
            cursor.close();
        }
        return msg;
    }
    /**
     * CRUD for Media Files in Chat
     */

    // Adding new Media
    public void addMediaMessage(CMMessage msg) {

        if (msg == null) {
            return;
        }
        try {
            // Adds the media record for a message; a missing sender or message ID skips the write.
            if (msg == null || msg.getMessageFrom() == null || msg.getMessageID() == null) {
                return;
            }
            ContentValues values = new ContentValues();
            // The media row is keyed by the chat message's ID, so both tables can be joined by
            // that ID.
            values.put(KEY_MEDIA_MESSAGE_ID, msg.getMessageID());
            values.put(KEY_MEDIA_MINE, msg.isMessagemine());
            // UDStatus is written as 1 or 0; rows written with 0 are what retryMediaDownload later
            // picks up.
            values.put(KEY_MEDIA_UDSTATUS, msg.isMediaUDStatus());

            if (msg.getMessageTime() != null) {
                values.put(KEY_MEDIA_TIMESTAMP, msg.getMessageTime());
            }
            if (msg.getMediaType() != null) {
                values.put(KEY_MEDIA_MSGTYPE, msg.getMediaType().toString());
            }
            if (msg.getRaster() != null) {
                values.put(KEY_MEDIA_THUMBNAIL, msg.getRaster());
            }
            if (msg.getMediaLocalURL() != null) {
                values.put(KEY_MEDIA_LOCAL_FILE_PATH, msg.getMediaLocalURL());
            }
            if (msg.getServerURL() != null) {
                values.put(KEY_MEDIA_SERVER_FILE_PATH, msg.getServerURL());
            }
            if (msg.getMediaSize() != null) {
                values.put(KEY_MEDIA_SIZE, msg.getMediaSize());
            }

            if (msg.getMediaDuration() != null) {
                values.put(KEY_MEDIA_DURATION, msg.getMediaDuration());
            }
            if (msg.getMediaUserName() != null) {
                // UserJID comes from getMediaUserName and is the column that
                // getPurticularUserRasterImages, getPUserImage and clearSingleUserConversation
                // filter on.
                values.put(KEY_MEDIA_JID, msg.getMediaUserName());
            }
            if (msg.getGroupUserName() != null) {
                values.put(KEY_MEDIA_GROUP_USER_NAME, msg.getGroupUserName());
            }
            // SQLiteDatabase.insert returns -1 instead of throwing when the ID already exists, so
            // a duplicate leaves the first row unchanged without reaching the catch.
            db.insert(TABLE_CMChatMEDIA, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }


    // Getting single Media Row
    public CMMessage getSingleMediaRow(String packetID) {
        // A null or empty ID returns null without querying.
        if (packetID != null && packetID.length() > 0) {
            String selectQuery = "SELECT * FROM " + TABLE_CMChatMEDIA + " WHERE "
                    + KEY_MEDIA_MESSAGE_ID + "= ? ";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{packetID});
            if (cursor == null) {
                if (cursor != null)
                    cursor.close();
                return null;
            }
            boolean hasObject = false;
            try {
                // Maps thumbnail column 4 to the raster, 3 to the local path, 7 to the server
                // path, 10 to size and 11 to duration; message ID, type and sender are not filled
                // in.
                if (cursor.moveToFirst()) {
                    cm = new CMMessage();
                    cm.setRaster(cursor.getString(4));
                    cm.setMediaLocalURL(cursor.getString(3));
                    cm.setMediaServerURL(cursor.getString(7));
                    cm.setMediaSize(cursor.getString(10));
                    cm.setMediaDuration(cursor.getString(11));

                    // UDStatus is stored as 1 or 0, so any value above 0 is taken as true.
                    hasObject = cursor.getInt(9) > 0;
                    cm.setMediaUDStatus(hasObject);
                    return cm;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Sets only the status of the row with this message ID; a null ID or null status leaves the
     * database untouched.
     */
    public void updateMessageStatus(String packetID, String msgStatus) {
        Log.e("updateRosterMessus", "packetID" + packetID + "msgStatus" + msgStatus);
        if (packetID == null) {
            return;
        }
        if (msgStatus != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_CHAT_MESSGE_STATUS, msgStatus);

                String whereClause = KEY_CHAT_MESSGE_ID + " =  ? ";

                // updating row
                db.update(TABLE_CMChatMessages, values, whereClause, new String[]{packetID});
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }

    public void updateMediaUDStatus(CMMessage msg) {
        try {
            // A message without an ID is ignored.
            if (msg != null && msg.getMessageID() != null) {
                ContentValues values = new ContentValues();
                Log.e("updateMediaUDStatus", "updateMediaUDStatus" + msg.isMediaUDStatus() + "getMessageID " + msg.getMessageID());
                values.put(KEY_MEDIA_UDSTATUS, msg.isMediaUDStatus());
                // Paths are written only when non-null, so an update that carries just the status
                // keeps the stored local and server paths.
                if (msg.getMediaLocalURL() != null) {
                    values.put(KEY_MEDIA_LOCAL_FILE_PATH, msg.getMediaLocalURL());
                }
                if (msg.getServerURL() != null) {
                    values.put(KEY_MEDIA_SERVER_FILE_PATH, msg.getServerURL());
                }

                String whereClause = KEY_MEDIA_MESSAGE_ID + " =  ? ";

                // updating row
                db.update(TABLE_CMChatMEDIA, values, whereClause, new String[]{msg.getMessageID()});
                values.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public ArrayList<CMMessage> getPurticularUserRasterImages(String chatHistoryId) {
        // Returns the local path and thumbnail of image and video media for one UserJID, newest
        // first; null input returns null rather than an empty list.
        if (chatHistoryId == null) {
            return null;
        }
        ArrayList<CMMessage> messages = new ArrayList<CMMessage>();
        // Only columns 0 (local path) and 1 (thumbnail) are selected, which is what the
        // index-based reads below refer to.
        String selectQuery = "SELECT  " + KEY_MEDIA_LOCAL_FILE_PATH + ", " + KEY_MEDIA_THUMBNAIL + " FROM " + TABLE_CMChatMEDIA + " WHERE "
                + KEY_MEDIA_JID + " =? AND" + "" + " (" + KEY_MEDIA_MSGTYPE + "='i' " +
                "OR " + KEY_MEDIA_MSGTYPE + "='v') ORDER BY " + KEY_MEDIA_TIMESTAMP + " DESC";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{chatHistoryId});

        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CMMessage message = new CMMessage();
                    message.setMediaLocalURL(cursor.getString(0));

                    // A null path fails both sides of the OR, so no File is built for it; an empty
                    // or stale path fails the exists check. Either way the row is skipped, so only
                    // media still on disk is returned.
                    if ((cursor.getString(0) != null || !TextUtils.isEmpty(cursor.getString(0)))
                            && new File(message.getMediaLocalURL()).exists()) {
                        message.setRaster(cursor.getString(1));
                        // Adding image to list
                        messages.add(message);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * CRUD for Notification Table in Chat
     */

    // Adding new message
    public void addNotification(NotificationMessage note) {

        // Stores the latest text per sender; a null note or sender is skipped.
        if (note == null || note.getTo() == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_NJID, note.getTo());
            values.put(KEY_NMSG, note.getMessage());

            // Replace on the sender key overwrites that sender's earlier notification instead of
            // adding a row.
            db.insertWithOnConflict(TABLE_NOTIFICATION_MSG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    // To delete entire rows from Notification
    public void deleteNotificationMessage() {

        try {
            // Null where clause removes every notification row.
            db.delete(TABLE_NOTIFICATION_MSG, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    // Getting All Message
    public ArrayList<NotificationMessage> getNotificationMsg() {
        ArrayList<NotificationMessage> msgList = new ArrayList<NotificationMessage>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NOTIFICATION_MSG;

        // Column 0 is the sender key and column 1 the text, following the notification table's
        // column order.
        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    NotificationMessage cm = new NotificationMessage();
                    cm.setTo(cursor.getString(0));
                    cm.setMessage(cursor.getString(1));

                    // Adding message to list
                    msgList.add(cm);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // return message list
        return msgList;
    }

    /**
     * Sets status "3" on every message row whose status is not already '3'.
     */
    public void updateAllMessageRead() {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_CHAT_MESSGE_STATUS, "3");
            // Rows whose status is NULL are not updated, because NULL != '3' is not true in SQL.
            db.update(TABLE_CMChatMessages, values, KEY_CHAT_MESSGE_STATUS + "!=" + "'3'", null);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public List<CMMessage> getPUserImage(String user) {
        // Returns the user's image and video media rows whose UDStatus is 1 and whose local path
        // is not null, newest first.
        List<CMMessage> usersFullName = new ArrayList<CMMessage>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CMChatMEDIA + " WHERE "
                + KEY_MEDIA_JID + " =?  AND ("
                + KEY_MEDIA_MSGTYPE + "='i' OR "
                + KEY_MEDIA_MSGTYPE + "='v') AND UDStatus = 1 ORDER BY " + KEY_MEDIA_TIMESTAMP + " DESC ";


        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(user)});

        // A null user returns null after the query has already run with "null" bound.
        if (user == null) {
            if (cursor != null)
                cursor.close();
            return null;
        }
        try {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CMMessage message = new CMMessage();
                    message.setMessageID(cursor.getString(1));
                    message.setMediaUserName(cursor.getString(2));
                    message.setMediaLocalURL(cursor.getString(3));

                    // Column 6 is MediaType; since the query filters to 'i' and 'v', one of the
                    // two branches always sets the type.
                    if (cursor.getString(6).equals("i")) {
                        message.setMessageMediaType(CMMessage.MessageType.i);
                    } else if (cursor.getString(6).equals("v")) {
                        message.setMessageMediaType(CMMessage.MessageType.v);
                    }
                    message.setMessageTime(cursor.getLong(8));
                    // Column 9 is UDStatus, already restricted to 1 by the query, so this branch
                    // sets true for the returned rows.
                    if (cursor.getString(9).equals("1")) {
                        message.setMediaUDStatus(true);
                    } else {
                        message.setMediaUDStatus(false);
                    }
                    message.setGroupUserName(cursor.getString(12));
                    // Column 5 is isMine, written as 1 or 0 by addMediaMessage.
                    if (cursor.getString(5).equals("1")) {

                        message.setMessageMine(true);
                    } else {
                        message.setMessageMine(false);
                    }
                    // Rows cleared by updateMediaDeleted have a NULL path and are left out here.
                    if (message.getMediaLocalURL() != null) {
                        usersFullName.add(message);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return usersFullName;
    }

    /**
     * Forwards a stored message to another recipient
     */
    public CMMessage sendForwardMessage(String messageID, String messageTo, CMMessage.Type type) {
        // Builds a new outgoing message from a stored one, addressed to messageTo and sent from
        // the user's jid with the current time. Returns the new message, or null when an argument
        // is null, no row exists, the media row is missing or the type has no branch below.
        if (messageID == null || messageTo == null) {
            return null;
        }
        CMMessage message = null;
        String SELECT_QUERY = "SELECT * FROM " + TABLE_CMChatMessages + " WHERE " + KEY_CHAT_MESSGE_ID
                + " =?";
        // MessageID is the primary key, so the loop sees at most one row.
        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{messageID});
        CMMessage messageShow = null;

        try {
            if (cursor.moveToFirst()) {
                do {
                    message = new CMMessage();
                    message.setType(type);
                    message.setMessageTo(messageTo);
                    message.setMessageFrom(UserConfig.getJid());
                    message.setMessageTime(CMTimeStamp.getCurrentTime());
                    // Status "0" is the value sendDelayMessage selects, so the new message carries
                    // the not-yet-sent status.
                    message.setMessageStatus("0");
                    message.setMessageMediaType(CMMessage.MessageType.valueOf(cursor.getString(4)));
                    // Text is copied and sent directly; when not authenticated the message is
                    // still returned without being sent.
                    if (message.getMediaType() == CMMessage.MessageType.t) {
                        message.setMessageContent(cursor.getString(5));
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            ConnectionManager.getInstance().sendPacket(message);
                        }
                        return message;
                    } else {
                        // Every non-text type needs the media row under the same ID; without it
                        // none of the branches below match and null is returned.
                        messageShow = getSingleMediaRow(messageID);
                        if (messageShow != null && (message.getMediaType() == CMMessage.MessageType.i | message.getMediaType() == CMMessage.MessageType.v)) {
                            Log.e("messageTo", "TO" + message.getMessageTo());
                            // Images and videos are uploaded only when both thumbnail and local
                            // path are present; the stored Message column becomes the caption and
                            // the thumbnail becomes the content passed to FileUtils.uploadFile.
                            if (!TextUtils.isEmpty(messageShow.getRaster()) && !TextUtils.isEmpty(messageShow.getMediaLocalURL())) {
                                message.setMediaLocalURL(messageShow.getMediaLocalURL());
                                message.setMediaServerURL(messageShow.getServerURL());
                                message.setRaster(messageShow.getRaster());
                                message.setMediaCapt(cursor.getString(5));
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    message.setMessageContent(messageShow.getRaster());
                                    FileUtils.getInstance().uploadFile(message);
                                }
                            }
                            return message;
                        } else if (messageShow != null && message.getMediaType() == CMMessage.MessageType.cn) {
                            // For contact messages the media row's local path column holds the
                            // phone numbers, which is why it is copied into both fields.
                            message.setMobileNumbers(messageShow.getMediaLocalURL());
                            message.setMediaLocalURL(messageShow.getMediaLocalURL());
                            message.setContactName(cursor.getString(5));
                            message.setMessageContent("");
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                message.setMessageContent(messageShow.getRaster());
                                ConnectionManager.getInstance().sendPacket(message);
                            }
                            return message;
                        } else if (messageShow != null && message.getMediaType() == CMMessage.MessageType.fl) {
                            // A file is only resent when both local and server paths exist,
                            // reusing the server path so the file itself is not uploaded again.
                            if (messageShow.getMediaLocalURL() != null && messageShow.getServerURL() != null) {
                                message.setMediaSize(messageShow.getMediaSize());
                                message.setMediaLocalURL(messageShow.getMediaLocalURL());
                                message.setMediaServerURL(messageShow.getServerURL());
                                message.setMediaUDStatus(true);
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    message.setMessageContent(cursor.getString(5));
                                    ConnectionManager.getInstance().sendPacket(message);
                                }
                            }
                            return message;
                        } else if (messageShow != null && message.getMediaType() == CMMessage.MessageType.lc) {
                            // The thumbnail becomes the content and the stored Message column the
                            // location text.
                            message.setMessageContent(messageShow.getRaster());
                            message.setLocation(cursor.getString(5));

                            message.setRaster(messageShow.getRaster());
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                message.setMessageContent(messageShow.getRaster());
                                ConnectionManager.getInstance().sendPacket(message);
                            }
                            return message;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    // Sends read reports for the latest messages received from the given jid
    public void sendReadStatus(String jid, String readQuantity) {
        // Sends a read report for each of the newest readQuantity messages received from jid;
        // nothing is sent while not authenticated, and nothing is recorded for later.
        if (jid == null || readQuantity == null) {
            return;
        }

        // Select-list indices below are 0 ROWID, 1 MessageID, 2 FromGroupUserJID. readQuantity is
        // placed straight into LIMIT, e.g. "5" yields the five most recently inserted rows from
        // that sender.
        String SELECT_QUERY = "SELECT ROWID, " + KEY_CHAT_MESSGE_ID + "," + KEY_CHAT_MESSGE_GROUP_USER_NAME + " FROM " + TABLE_CMChatMessages + " WHERE " + KEY_CHAT_FROM
                + " =?  ORDER BY ROWID DESC" + " LIMIT " + readQuantity;

        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{jid});
        MessageReadReport messageReadReport;
        try {

            if (cursor.moveToFirst()) {
                do {
                    cm = new CMMessage();
                    // When StringUtils.isindivisualJid(jid) is true, the report of kind "g" goes
                    // to jid plus the domain; otherwise a report of kind "f" goes to the row's
                    // group user name plus the domain.
                    if (StringUtils.isindivisualJid(jid)) {
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            cm.setMessageTo(jid + UserConfig.getDomainName());
                            messageReadReport = new MessageReadReport(cursor.getString(1), "g");
                            cm.addExtension(messageReadReport);
                            ConnectionManager.getInstance().sendPacket(cm);
                        }

                    } else {
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            cm.setMessageTo(cursor.getString(2) + UserConfig.getDomainName());
                            messageReadReport = new MessageReadReport(cursor.getString(1), "f");
                            cm.addExtension(messageReadReport);
                            Log.e("addExtension", "addExtension" + messageReadReport.getElementName() + messageReadReport.getId());
                            ConnectionManager.getInstance().sendPacket(cm);
                        }

                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public void sendReadStatusOffline(String jid, int readQuantity) {
        // Same sending loop as sendReadStatus with an int limit; 0 returns early, and a negative
        // value gives LIMIT -1, which SQLite treats as no limit.
        if (jid == null || readQuantity == 0) {
            return;
        }

        String SELECT_QUERY = "SELECT ROWID, " + KEY_CHAT_MESSGE_ID + "," + KEY_CHAT_MESSGE_GROUP_USER_NAME + " FROM " + TABLE_CMChatMessages + " WHERE " + KEY_CHAT_FROM
                + " =?  ORDER BY ROWID DESC" + " LIMIT " + readQuantity;

        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{jid});
        MessageReadReport messageReadReport;
        try {

            if (cursor.moveToFirst()) {
                do {
                    cm = new CMMessage();
                    if (StringUtils.isindivisualJid(jid)) {
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            cm.setMessageTo(jid + UserConfig.getDomainName());
                            messageReadReport = new MessageReadReport(cursor.getString(1), "g");
                            cm.addExtension(messageReadReport);
                            ConnectionManager.getInstance().sendPacket(cm);
                        }

                    } else {
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            cm.setMessageTo(cursor.getString(2) + UserConfig.getDomainName());
                            messageReadReport = new MessageReadReport(cursor.getString(1), "f");
                            cm.addExtension(messageReadReport);
                            Log.e("addExtension", "addExtension" + messageReadReport.getElementName() + messageReadReport.getId());
                            ConnectionManager.getInstance().sendPacket(cm);
                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
            // After the loop the OfflineRead rows for jid are deleted through the same singleton,
            // whether or not the authentication checks inside the loop let any report go out.
            MessageDatabase.getInstance().deleteOfflineReadStatusSentMessage(jid);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Send sending_messages to xmpp server
     */
    public void sendDelayMessage() {
        // Resends every chat row whose status is '0'; select-list indices are 0 MessageID, 1 MTo,
        // 2 MediaType, 3 Message, 4 MFrom.
        String selectQuery = "SELECT " + KEY_CHAT_MESSGE_ID + "," + KEY_CHAT_TO + "," +
                KEY_CHAT_MEDIA_TYPE + "," + KEY_CHAT_MESSAGE + "," + KEY_CHAT_FROM + " FROM " + TABLE_CMChatMessages
                + " WHERE " + KEY_CHAT_MESSGE_STATUS + " = " + "'0'";

        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    cm = new CMMessage();
                    cm.setMessageID(cursor.getString(0));
                    cm.setMessageTo(cursor.getString(1));
                    cm.setMessageContent(cursor.getString(3));
                    // MFrom was stored without the domain, so the domain name is appended to
                    // rebuild the full sender address.
                    cm.setMessageFrom(cursor.getString(4) + UserConfig.getDomainName());
                    Log.e("sendDelayMessage", "#######sendDelayMessage#######");
                    Log.e("setMessageContent", "setMessageTo" + cm.getMessageTo() + " : " + cm.getMessageTo() + "setMessageFrom" + cm.getMessageFrom());

                    String type = cursor.getString(2);
                    // When StringUtils.isindivisualJid is true the message gets type g and the
                    // domain is appended unless the stored value already has "@"; otherwise it
                    // gets type f and the conference suffix.
                    if (StringUtils.isindivisualJid(cm.getMessageTo())) {
                        cm.setType(CMMessage.Type.g);
                        if (cm.getMessageTo().contains("@")) {
                            cm.setMessageTo(cm.getMessageTo());
                        } else {
                            cm.setMessageTo(cm.getMessageTo() + UserConfig.getDomainName());
                        }

                    } else {
                        cm.setType(CMMessage.Type.f);
                        cm.setMessageTo(cm.getMessageTo() + UserConfig.getConference());
                    }

                    // Text rows are sent directly; i and v go through reSendFailedImageToServer,
                    // lc through reSendLocationToServer and cn through reSendContactToServer;
                    // other types are left untouched.
                    if (type.equals(CMMessage.MessageType.t.name())) {
                        cm.setMessageMediaType(CMMessage.MessageType.t);
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            if (cm.getMessageTo().startsWith("br_")) {
                                // This skips only this row. Later rows with status '0' are still
                                // processed in this pass. The same holds
                                // for the media, location and contact branches below.
                                continue;
                            }
                            ConnectionManager.getInstance().sendPacket(cm);
                        }
                    } else if (type.equals(CMMessage.MessageType.i.name())) {
                        if (cm.getMessageTo().startsWith("br_")) {
                            continue;
                        }
                        cm.setMessageMediaType(CMMessage.MessageType.i);
                        reSendFailedImageToServer(cm);
                    } else if (type.equals(CMMessage.MessageType.v.name())) {
                        if (cm.getMessageTo().startsWith("br_")) {
                            continue;
                        }
                        cm.setMessageMediaType(CMMessage.MessageType.v);
                        reSendFailedImageToServer(cm);
                    } else if (type.equals(CMMessage.MessageType.lc.name())) {
                        if (cm.getMessageTo().startsWith("br_")) {
                            continue;
                        }
                        cm.setMessageMediaType(CMMessage.MessageType.lc);
                        reSendLocationToServer(cm);
                    } else if (type.equals(CMMessage.MessageType.cn.name())) {
                        if (cm.getMessageTo().startsWith("br_")) {
                            continue;
                        }
                        cm.setMessageMediaType(CMMessage.MessageType.cn);
                        reSendContactToServer(cm);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    //false status fetch
    public void retryMediaDownload() {
        // Restarts downloads for every media row whose UDStatus is 0; select-list indices are 0
        // message ID, 1 UserJID, 2 isMine, 3 server path.
        String selectQuery = "SELECT " + KEY_MEDIA_MESSAGE_ID + "," + KEY_MEDIA_JID
                + "," + KEY_MEDIA_MINE + "," + KEY_MEDIA_SERVER_FILE_PATH
                + " FROM " + TABLE_CMChatMEDIA + " WHERE " + KEY_MEDIA_UDSTATUS + " = " + "'0'";

        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    cm = new CMMessage();
                    cm.setMessageID(cursor.getString(0));
                    // The media row's UserJID is used as the recipient of the rebuilt message.
                    cm.setMessageTo(cursor.getString(1));
                    // Comparing against "1" from the constant side turns a NULL isMine into false
                    // instead of throwing.
                    cm.setMessageMine("1".equals(cursor.getString(2)));
                    cm.setMediaServerURL(cursor.getString(3));
                    // The sender is the user's own jid plus the domain.
                    cm.setMessageFrom(UserConfig.getJid() + UserConfig.getDomainName());

                    Log.e("retryMediaDownload", "#######retryMediaDownload#######" + cm.getServerURL());
                    Log.e("retryMediaDownload", "retryMediaDownload" + cm.getMessageTo() + " : " + cm.getMessageTo() + "retryMediaDownload" + cm.getMessageFrom());

                    FileUtils.getInstance().downloadFile(cm);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void reSendFailedImageToServer(CMMessage message) {

        // Fills the message from its media row and hands it to FileUtils.uploadFile; column 4 is
        // the thumbnail, 3 the local path, 7 the server path, 10 size, 11 duration.
        String selectQuery = "SELECT * FROM " + TABLE_CMChatMEDIA + " WHERE "
                + KEY_MEDIA_MESSAGE_ID + "= ? ";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(message.getMessageID())});
        if (cursor == null) {
            if (cursor != null)
                cursor.close();
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                // The existing content moves into the caption before the thumbnail replaces it, so
                // a caption stored in the Message column survives the resend.
                if (message.getMessageContent() != null)
                    message.setMediaCapt(message.getMessageContent());
                message.setMessageContent(cursor.getString(4));
                message.setMediaLocalURL(cursor.getString(3));
                message.setMediaServerURL(cursor.getString(7));
                message.setMediaSize(cursor.getString(10));
                message.setMediaDuration(cursor.getString(11));
                message.setMessageMine(true);
                message.setMediaUDStatus(true);
            }
            // The upload is started whether or not a media row was found; without one the message
            // goes out with only the fields the caller set.
            FileUtils.getInstance().uploadFile(message);

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Resend a pending location message
    public void reSendLocationToServer(CMMessage msg) {
        // Fills a location message from its media row and sends it when authenticated.
        String selectQuery = "SELECT * FROM " + TABLE_CMChatMEDIA + " WHERE "
                + KEY_MEDIA_MESSAGE_ID + "= ? ";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(msg.getMessageID())});

        if (cursor == null) {
            if (cursor != null)
                cursor.close();
            return;
        }

        try {
            if (cursor.moveToFirst()) {
                // The incoming content becomes the location text and the thumbnail becomes the
                // content, mirroring sendForwardMessage's lc branch.
                if (msg.getMessageContent() != null)
                    msg.setLocation(msg.getMessageContent());
                msg.setMessageContent(cursor.getString(4));
                msg.setMediaLocalURL(cursor.getString(3));
                msg.setMediaServerURL(cursor.getString(7));
                msg.setMessageMine(true);
                msg.setMediaUDStatus(true);
            }

            if (ConnectionManager.getInstance().isAuthenticated()) {
                if (msg.getMessageTo().startsWith("br_")) {
                    // Returning inside the try still runs the finally block, so the cursor is
                    // closed.
                    return;
                }
                ConnectionManager.getInstance().sendPacket(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Resend a pending contact message
    public void reSendContactToServer(CMMessage msg) {
        // Fills a contact message from its media row and sends it when authenticated.
        String selectQuery = "SELECT * FROM " + TABLE_CMChatMEDIA + " WHERE "
                + KEY_MEDIA_MESSAGE_ID + "= ? ";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(msg.getMessageID())});

        if (cursor == null) {
            if (cursor != null)
                cursor.close();
            return;
        }

        try {
            if (cursor.moveToFirst()) {
                // The incoming content becomes the contact name and content is cleared; column 3,
                // the local path column, holds the phone numbers for contact rows.
                if (msg.getMessageContent() != null)
                    msg.setContactName(msg.getMessageContent());
                msg.setMessageContent("");
                msg.setMobileNumbers(cursor.getString(3));
                msg.setMessageMine(true);
                msg.setMediaUDStatus(true);
            }

            if (ConnectionManager.getInstance().isAuthenticated()) {
                if (msg.getMessageTo().startsWith("br_")) {
                    return;
                }
                ConnectionManager.getInstance().sendPacket(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * CRUD for Creating Status for User
     */

    // Adding new PresetMessage
    public void addPresetMessage(String text, String isPreset) {
        // Stores a preset or a status text; null or empty text is ignored.
        if (text == null) {
            return;
        }
        try {
            if (text != null && text.length() > 0) {
                ContentValues values = new ContentValues();
                // "1" puts the text in Preset and "0" in Status; any other value stores only
                // IsPreset, and a null isPreset throws and is reported.
                if (isPreset.equals("1"))
                    values.put(KEY_SP_PRESET, text);
                else if (isPreset.equals("0"))
                    values.put(KEY_SP_STATUS, text);

                values.put(KEY_SP_IS_PRESET, isPreset);
                // Inserting Row
                db.insert(TABLE_CMCHAT_PRESETSTATUS, null, values);
            }
        } catch (Exception e) {

            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    // Getting Preset Messages
    public ArrayList<String> getPresetMessage() {
        // Returns the non-null Preset column values in cursor order, so rows that only hold a
        // status are skipped.
        ArrayList<String> lstPresetMessages = new ArrayList<String>();

        String selectQuery = "SELECT * FROM " + TABLE_CMCHAT_PRESETSTATUS;

        Cursor cursor = db.rawQuery(selectQuery, null);


        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null)
                        lstPresetMessages.add("" + cursor.getString(0));
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return lstPresetMessages;
    }

    // Deleting Preset
    public boolean deletePreset(String text, String isStaus) {
        // isStaus "1" deletes by Preset text and "0" by Status text; other values delete nothing
        // and return false, and a null value throws and is reported.
        boolean bOK = false;
        try {
            if (isStaus.equals("1")) {
                bOK = db.delete(TABLE_CMCHAT_PRESETSTATUS, KEY_SP_PRESET + "=?",
                        new String[]{text}) > 0;
            } else if (isStaus.equals("0")) {
                bOK = db.delete(TABLE_CMCHAT_PRESETSTATUS, KEY_SP_STATUS + "=?",
                        new String[]{text}) > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

        return bOK;
    }

    // Getting Status Messages Only
    public ArrayList<String> getStatusMessages() {
        // Returns the non-null Status values; each is inserted at index 0, so the list is the
        // reverse of cursor order, e.g. rows A, B, C give [C, B, A].
        ArrayList<String> lstPresetMessages = new ArrayList<String>();

        String selectQuery = "SELECT * FROM " + TABLE_CMCHAT_PRESETSTATUS;

        Cursor cursor = db.rawQuery(selectQuery, null);


        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(1) != null)
                        lstPresetMessages.add(0, "" + cursor.getString(1));

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return lstPresetMessages;
    }

    //For Chat Window
    public boolean deleteParticularMessage(String messageID) {
        // Removes only the chat row; a media row with the same ID stays, unlike
        // deleteImageFromMessageDB.
        boolean bOK = false;
        try {
            bOK = db.delete(TABLE_CMChatMessages, KEY_CHAT_MESSGE_ID + "=?", new String[]{messageID}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return bOK;
    }

    public void updateMediaDeleted(String packetID) {
        // Clears the local path but keeps the media row, so the server path and status remain for
        // later use.
        if (packetID == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.putNull(KEY_MEDIA_LOCAL_FILE_PATH);
            String whereClause = KEY_MEDIA_MESSAGE_ID + " =  ? ";
            db.update(TABLE_CMChatMEDIA, values, whereClause, new String[]{packetID});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public boolean deleteImageFromMessageDB(String messageID) {
        // Deletes the media row and the chat row for one ID; returns true even when neither
        // existed, false only for a null ID or a failed delete.
        try {
            if (messageID != null) {
                db.delete(TABLE_CMChatMEDIA, KEY_MEDIA_MESSAGE_ID + " = ?", new String[]{String.valueOf(messageID)});
                db.delete(TABLE_CMChatMessages, KEY_CHAT_MESSGE_ID + " = ?", new String[]{String.valueOf(messageID)});
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            return false;
        }
        return true;
    }

    public void clearSingleUserConversation(String jid) {


        try {
            if (jid == null) {
                return;
            }
            setQueryType(jid);

            // Uses the same AND/OR clause as the conversation queries, so for another user's jid
            // both directions are removed.
            db.delete(TABLE_CMChatMessages, KEY_CHAT_TO + " = ? " + type + " "
                    + KEY_CHAT_FROM + " = ?", new String[]{String.valueOf(jid), String.valueOf(jid)});

            // Media rows are removed by UserJID, the same key the gallery queries use.
            db.delete(TABLE_CMChatMEDIA, KEY_MEDIA_JID + " = ?", new String[]{String.valueOf(jid)});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Delivery and Read Table CRUD
     */

    // Hanlding deliveredDate, readDate, JD, MessageID
    public void addDeliveryReadMessage(String mId, String date, String from, boolean isRead) {
        // Records delivery or read for one message and recipient; a null ID, date or sender
        // returns without writing.
        if (mId == null || from == null || date == null) return;

        ContentValues deliveryValues = new ContentValues();
        try {
            // A read first tries to update the existing pair. If no row matched, the read arrived
            // before any delivery, so a row is inserted with the same date as both delivered and
            // read time.
            if (isRead) {
                deliveryValues.put(KEY_DR_READ_DATE, date);

                String whereClause = KEY_DR_PACKETID + " =  ? AND " + KEY_DR_JID + " =  ? ";

                // updating row
                if (db.update(TABLE_DELIVERED_READ, deliveryValues, whereClause, new String[]{mId, from}) == 0) {

                    deliveryValues.put(KEY_DR_JID, from);
                    deliveryValues.put(KEY_DR_PACKETID, mId);
                    deliveryValues.put(KEY_DR_DELIVERED_DATE, date);
                    db.insertOrThrow(TABLE_DELIVERED_READ, null, deliveryValues);
                }
            } else {
                // A delivery always inserts; if the pair already exists the UNIQUE constraint
                // throws, the exception is reported and the earlier delivered date is kept.
                deliveryValues.put(KEY_DR_JID, from);
                deliveryValues.put(KEY_DR_PACKETID, mId);
                deliveryValues.put(KEY_DR_DELIVERED_DATE, date);
                db.insertOrThrow(TABLE_DELIVERED_READ, null, deliveryValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            deliveryValues.clear();
        }

    }


    public MessageInfo singleMessageReadDel(String packetId) {
        // Returns the first DeliveredRead row for the packet, whichever recipient it belongs to;
        // with no row the new MessageInfo is returned unfilled.
        MessageInfo messageInfo = new MessageInfo();
        String SELECT_QUERY = "SELECT * FROM " + TABLE_DELIVERED_READ + " WHERE "
                + KEY_DR_PACKETID + "= ? ";

        Cursor c = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(packetId)});
        try {
            if (c != null && c.getCount() >= 1 && c.moveToFirst()) {

                Log.e("singleMessageReadDel", "0 :" + c.getString(0));
                Log.e("singleMessageReadDel", "1 :" + c.getString(1));

                messageInfo.packetId = c.getString(0);
                messageInfo.jid = c.getString(1);

                // A NULL date becomes 0; e.g. a row delivered but not yet read gives readDate 0.
                messageInfo.deleveryDate = Long.valueOf(c.getString(2) == null ? "0" : c.getString(2));
                messageInfo.readDate = Long.valueOf(c.getString(3) == null ? "0" : c.getString(3));
            }
        } catch (CursorIndexOutOfBoundsException e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            c.close();
        }
        return messageInfo;
    }

    public ArrayList<MessageInfo> readGroupReadDel(String packetId, boolean read) {
        // With read true, returns the recipients of the packet that have a non-zero read date;
        // with read false the list is always empty.
        ArrayList<MessageInfo> messageDelInfo = new ArrayList<MessageInfo>();

        String SELECT_QUERY = "SELECT * FROM " + TABLE_DELIVERED_READ + " WHERE "
                + KEY_DR_PACKETID + "= ? ";
        Cursor c = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(packetId)});
        try {
            if (c.moveToFirst()) {
                do {

                    Log.e("TABLE_DELIVERED_READ", "packetId" + c.getString(0) + "   jid" + c.getString(1));
                    MessageInfo messageInfo = new MessageInfo();
                    messageInfo.packetId = c.getString(0);
                    messageInfo.jid = c.getString(1);
                    messageInfo.deleveryDate = Long.valueOf(c.getString(2) == null ? "0" : c.getString(2));
                    messageInfo.readDate = Long.valueOf(c.getString(3) == null ? "0" : c.getString(3));

                    if (read && messageInfo.readDate != 0L) {
                        messageDelInfo.add(messageInfo);
                    }

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return messageDelInfo;
    }

    public ArrayList<MessageInfo> groupMessageInfo(String packetId, boolean read) {
        // With read false, returns the recipients whose read date is 0, including those with a
        // delivery date; with read true the list is always empty.
        ArrayList<MessageInfo> messageDelInfo = new ArrayList<MessageInfo>();

        String SELECT_QUERY = "SELECT * FROM " + TABLE_DELIVERED_READ + " WHERE "
                + KEY_DR_PACKETID + "= ? ";
        Cursor c = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(packetId)});
        try {
            if (c.moveToFirst()) {
                do {

                    MessageInfo messageInfo = new MessageInfo();
                    messageInfo.packetId = c.getString(0);
                    messageInfo.jid = c.getString(1);
                    messageInfo.deleveryDate = Long.valueOf(c.getString(2) == null ? "0" : c.getString(2));
                    messageInfo.readDate = Long.valueOf(c.getString(3) == null ? "0" : c.getString(3));

                    if (read == false && messageInfo.readDate == 0L) {
                        messageDelInfo.add(messageInfo);
                    }

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return messageDelInfo;
    }

    public ArrayList<Cursor> getData(String Query) {

        // Runs an arbitrary SQL string and returns two cursors: slot 0 holds the result,
        // positioned on its first row, or null when there are no rows; slot 1 is a one-column
        // cursor with "Success" or the exception message.
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = new String[]{"mesage"};
        //an array list of cursor to save two cursors one has results from the query
        //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
        // This one-column cursor carries the status text back to the caller alongside the result
        // cursor.
        MatrixCursor Cursor2 = new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);

        //execute the query results will be save in Cursor c
        Cursor c = db.rawQuery(Query, null);
        try {
            //Cursor2 used to temporal hold error message and to pass to the caller
            Cursor2.addRow(new Object[]{"Success"});
            alc.set(1, Cursor2);
            // An empty result leaves slot 0 null, so callers check for null before reading rows.
            if (null != c && c.getCount() > 0) {

                alc.set(0, c);
                c.moveToFirst();
                return alc;
            }
            return alc;
        } catch (Exception ex) {
            // A failure after the query is prepared, such as while counting rows, adds its message
            // as a second row of the status cursor.
            Cursor2.addRow(new Object[]{"" + ex.getMessage()});
            alc.set(1, Cursor2);
            return alc;
        } finally {
            // Only cursors not handed back in the list are closed; the caller owns and must close
            // the ones returned.
            if (null != c && alc.get(0) != c) {
                c.close();
            }
            if (null != Cursor2 && alc.get(1) != Cursor2) {
                Cursor2.close();
            }
        }
    }
}
