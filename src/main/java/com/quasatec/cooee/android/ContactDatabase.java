/*
 * Persists the messenger's local state in one SQLite database: phone contacts, user and group
 * profiles with avatar blobs, the chat list with each conversation's last message and unread
 * counter, group membership with roles, per-chat notification settings and per-chat translation
 * settings. One shared instance from getInstance holds a single writable handle that the methods
 * use directly. Reads either return model objects or fill static collections on RosterController
 * and the avatar map of MessagesAdapter, and those loaders clear and refill the shared
 * collections. Writes follow insert-then-update patterns keyed on each table's primary or unique
 * key, and most methods report failures through ExceptionHandlers instead of throwing.
 */
package com.quasatec.cooee.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.quasatec.cooee.Adapter.MessagesAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.util.StringUtils;

public class ContactDatabase extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;
    // Database Name
    public static final String DATABASE_NAME = "CMContactInfoDataBase";
    /**
     * Per-chat translation settings: KEY_ROSTER holds the chat JID, KEY_LANG the chosen language
     * and KEY_STATE a state text that getTranslaterLang compares with 'on'.
     */
    private static final String TABLE_LANG_TRANS = "CMTranslation";
    // All Table Name
    private static final String TABLE_ALL_PROFILE = "CMUserProfile";
    private static final String TABLE_GROUP_MEMBER = "CMGroupMember";
    // KEY Column
    private static final String KEY_ROSTER = "roster";
    private static final String KEY_LANG = "lang";
    private static final String KEY_STATE = "state";
    /**
     * Created lazily by getInstance; all callers share it and its single database handle.
     */
    private static ContactDatabase ourInstance;
    /**
     * Writable handle opened once in the constructor and used by every method except getData,
     * which asks the helper again.
     */
    private SQLiteDatabase db;

    public ContactDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the writable database here runs onCreate on first use, so the tables exist
        // before any query in this class runs.
        db = this.getWritableDatabase();
    }

    /**
     * Synchronized so concurrent first calls create only one helper; it is built from
     * ApplicationLoader.applicationContext, which must already be set when the first call happens.
     */
    public static synchronized ContactDatabase getInstance() {
        if (ourInstance == null) {
            ourInstance = new ContactDatabase(ApplicationLoader.applicationContext);
        }
        return ourInstance;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates all six tables in sequence; if one statement throws, the remaining ones are
        // skipped and the error is reported rather than rethrown, so SQLiteOpenHelper still
        // records the database as created.
        try {
            String CREATE_TRANSLATION_TABLE = " CREATE TABLE " + TABLE_LANG_TRANS + " (id INTEGER PRIMARY KEY ,"
                    + KEY_ROSTER + " TEXT," + KEY_LANG + " TEXT," + KEY_STATE + " TEXT )";

            // Column order matters: readers take positions 1 (MobileNumber), 3 (Name) and 4
            // (IsReg) from SELECT *. The unique pair allows one number to appear under several
            // names.
            String CREATE_CONTACTS_TABLE = "CREATE TABLE CMContacts(id INTEGER PRIMARY KEY,MobileNumber TEXT,AltNo TEXT,Name TEXT,IsReg boolean, UNIQUE(MobileNumber,Name))";
            // UserJid is the key, so addUserProfileData's insert fails with a constraint error for
            // an existing JID and then falls back to an update.
            String CREATE_UserProfile_TABLE = "CREATE TABLE CMUserProfile(UserJid TEXT PRIMARY KEY ,UserNickName TEXT,UserStatus TEXT,UPProfileImage BLOB," +
                    "nickNameModified TEXT,statusModified TEXT," +
                    "LastModified TEXT,profileServerURL TEXT,profileLocalURL TEXT)";
            // CMJid is the primary key, so each chat has exactly one row holding only its latest
            // message; id is a plain integer that no method here writes. TimeStamp orders the chat
            // list in getAllRosters.
            String CREATE_ROSTER_TABLE = "CREATE TABLE CMRoster( id INTEGER ,CMJid TEXT PRIMARY KEY,LastMessage TEXT,MessageID TEXT,TimeStamp INTEGER,IsMine TEXT,MsgStatus TEXT,MCounter TEXT )";
            // The unique pair makes addGroupMember's REPLACE overwrite a member's role rather than
            // add a second row for the same member.
            String CREATE_GROUP_MEMBER_LIST = "CREATE TABLE " + TABLE_GROUP_MEMBER + "( Groupname TEXT,MemberJID TEXT,Role TEXT, " +
                    " UNIQUE( Groupname,MemberJID ) )";
            // jid keys one row per chat; state holds the mute time that checkMuted reads back as a
            // long.
            String CREATE_NOTE_TABLE = "CREATE TABLE CMNotification(jid TEXT PRIMARY KEY,tone TEXT,showNote TEXT,state INTEGER )";

            db.execSQL(CREATE_TRANSLATION_TABLE);
            db.execSQL(CREATE_CONTACTS_TABLE);
            db.execSQL(CREATE_UserProfile_TABLE);
            db.execSQL(CREATE_ROSTER_TABLE);
            db.execSQL(CREATE_GROUP_MEMBER_LIST);
            db.execSQL(CREATE_NOTE_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }


    /**
     * REPLACE on the unique (MobileNumber, Name) pair rewrites the row with the same number and
     * name; a contact under a new name produces a second row for that number. The key isReg
     * reaches the IsReg column because SQLite column names ignore case. A null argument or null
     * JID writes nothing.
     */
    public void addContacts(RosterDetails rosterDetails) {
        ContentValues values = new ContentValues();
        try {
            if (rosterDetails != null && rosterDetails.getJid() != null) {
                Log.e("addContacts", "addContacts" + rosterDetails.getJid());
                values.put("MobileNumber", rosterDetails.getJid()); // contact Jid
                values.put("Name", rosterDetails.getName()); // contact Name
                values.put("AltNo", rosterDetails.getAltNo());
                values.put("isReg", rosterDetails.getRegistered());
                Log.e("ContactDB +isReg", rosterDetails.getRegistered() + "");
                // Inserting Row
                db.insertWithOnConflict("CMContacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            values.clear();
        }
    }


    // translation part
    public String getTranslaterState(String jid) {
        // Only rows whose lang is set count here, so after addTranslater alone this returns null
        // until updateTranslater has stored a language. String.valueOf turns a null jid into the
        // text "null", which is then looked up literally.
        String selectQuery = "SELECT " + KEY_STATE + " FROM " + TABLE_LANG_TRANS + " WHERE " + KEY_ROSTER + " = ? AND " + KEY_LANG + " NOT NULL";


        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(jid)});
        try {
            if (c.moveToFirst()) {

                return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Returns the language only while the state text is exactly 'on'; for example after
     * addTranslater(jid, "on") and updateTranslater(jid, "fr") it yields "fr", while any other
     * state yields null.
     */
    public String getTranslaterLang(String jid) {
        String selectQuery = "SELECT " + KEY_LANG + " FROM " + TABLE_LANG_TRANS + " WHERE " + KEY_ROSTER + " = ? AND " + KEY_STATE
                + "= 'on'";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(jid)});

        try {
            if (c.moveToFirst()) {

                return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Writes only the state: a new row gets roster and state with lang left null, an existing row
     * keeps its lang. checkisPresent runs first, so this path does not add a second row for the
     * same jid.
     */
    public void addTranslater(String jid, String state) {

        try {
            // created Content values to perform Insert Operation
            ContentValues values = new ContentValues();
            if (checkisPresent(jid) == 0) {
                // Inserting Row
                values.put(KEY_ROSTER, jid);
                values.put(KEY_STATE, state);
                db.insertOrThrow(TABLE_LANG_TRANS, "", values);
            } else {

                values.put(KEY_STATE, state);
                String whereClause = KEY_ROSTER + " = ?";
                db.update(TABLE_LANG_TRANS, values, whereClause, new String[]{String.valueOf(jid)});
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Updates the language on existing rows only; when no row exists for the jid nothing is
     * stored, so addTranslater must have run first.
     */
    public void updateTranslater(String jid, String lang) {

        try {
            ContentValues values = new ContentValues();

            values.put(KEY_LANG, lang);
            String whereClause = KEY_ROSTER + " = ?";
            db.update(TABLE_LANG_TRANS, values, whereClause, new String[]{String.valueOf(jid)});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Returns how many translation rows exist for the jid, or 0 when the query fails;
     * addTranslater treats any non-zero value as present.
     */
    public int checkisPresent(String jid) {
        try {
            String countQuery = "SELECT COUNT(*) FROM " + TABLE_LANG_TRANS + " WHERE " + KEY_ROSTER + " = ?";

            Cursor c = db.rawQuery(countQuery, new String[]{String.valueOf(jid)});
            try {
                if (c.moveToFirst())
                    return c.getInt(0);
            } finally {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return 0;
    }

    /**
     * Rebuilds RosterController's contact index: contacts maps an upper-case first letter to that
     * letter's contacts, sortedContacts lists letters in the order first met, and contactList gets
     * the JIDs without a stored image when isCall is set. Rows arrive sorted by Name ignoring
     * case, so letters come out alphabetical; e.g. names "Bob", "Alice", "bert" give
     * sortedContacts [A, B] and B's list [bert, Bob].
     */
    public void getAllContacts(boolean isCall) {
        ArrayList<String> jid = new ArrayList<>();
        String selectQuery = "SELECT * FROM CMContacts ORDER BY Name COLLATE NOCASE";


        Cursor c = db.rawQuery(selectQuery, null);
        try {
            // All three collections are cleared before reading, so repeated calls do not pile up
            // duplicate entries.
            RosterController.contacts.clear();
            RosterController.contactList.clear();
            RosterController.sortedContacts.clear();
            if (c.moveToFirst()) {
                do {
                    RosterDetails rosterDetails = new RosterDetails();
                    rosterDetails.setJid(c.getString(1));
                    rosterDetails.setName(c.getString(3));
                    if (TextUtils.isEmpty(rosterDetails.getName())) {
                        // continue inside a do-while jumps to the moveToNext check, so nameless
                        // rows are skipped without ending the loop, and they never reach
                        // substring(0, 1), which needs at least one character.
                        continue;
                    }
                    String key = rosterDetails.getName().substring(0, 1);

                    // loadStatus returns "" for blocked users and null without a profile row; both
                    // become a single space below.
                    String status = loadStatus(rosterDetails.getJid());
                    // ContactsAdapter's convention: a matched contact (IsReg 1) carries false.
                    rosterDetails.setRegistered(c.getInt(4) != 1);
                    if (!TextUtils.isEmpty(status)) {
                        rosterDetails.setStatus(status);
                    } else
                        rosterDetails.setStatus(" ");
                    // getProfile is null only when there is no profile row or its image is null;
                    // blocked individuals get an empty array, so they are not collected here.
                    if (getProfile(rosterDetails.getJid()) == null && isCall)
                        jid.add(rosterDetails.getJid());

                    // Keys are upper-cased so "alice" and "Anna" land in the same group A.
                    ArrayList<RosterDetails> rosterDetailsesList = RosterController.contacts.get(key.toUpperCase());
                    if (rosterDetailsesList == null) {
                        rosterDetailsesList = new ArrayList<>();
                        rosterDetailsesList.add(rosterDetails);
                        RosterController.contacts.put(key.toUpperCase(), rosterDetailsesList);
                        RosterController.sortedContacts.add(key.toUpperCase());
                    } else {
                        rosterDetailsesList.add(rosterDetails);
                        RosterController.contacts.put(key.toUpperCase(), rosterDetailsesList);

                    }

                } while (c.moveToNext());
                // contactList was cleared at the top, so after this call it holds only the JIDs
                // collected in this run.
                RosterController.contactList.addAll(jid);


            }
            Log.e("getAllContacts", "Coontacttts Adadddpeter");

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
    }


    public void getAllRegisteredContacts(boolean isCall) {
        String selectQuery = "SELECT * FROM CMContacts where ISReg= 1 ORDER BY Name COLLATE NOCASE";


        Cursor c = db.rawQuery(selectQuery, null);
        try {
            if (c.moveToFirst()) {
                do {

                    RosterDetails rosterDetails = new RosterDetails();
                    rosterDetails.setJid(c.getString(1));
                    rosterDetails.setName(c.getString(3));
                    if (TextUtils.isEmpty(rosterDetails.getName())) {
                        continue;
                    }
                    String key = rosterDetails.getName().substring(0, 1);

                    String status = loadStatus(rosterDetails.getJid());
                    rosterDetails.setRegistered(true);
                    if (!TextUtils.isEmpty(status)) {
                        rosterDetails.setStatus(status);
                    } else
                        rosterDetails.setStatus(" ");

                } while (c.moveToNext());


            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
    }


    /**
     * Unlike getAllContacts, this leaves RosterController.contacts and sortedContacts untouched
     * and does not clear contactList; with isCall set it only appends the JIDs of named contacts
     * without a stored image.
     */
    public void getContacts(boolean isCall) {
        ArrayList<String> jid = new ArrayList<>();
        String selectQuery = "SELECT * FROM CMContacts ORDER BY Name COLLATE NOCASE";


        Cursor c = db.rawQuery(selectQuery, null);
        try {
            if (c.moveToFirst()) {
                do {

                    RosterDetails rosterDetails = new RosterDetails();
                    rosterDetails.setJid(c.getString(1));
                    rosterDetails.setName(c.getString(3));
                    if (TextUtils.isEmpty(rosterDetails.getName())) {
                        continue;
                    }
                    String key = rosterDetails.getName().substring(0, 1);

                    String status = loadStatus(rosterDetails.getJid());

                    if (!TextUtils.isEmpty(status)) {
                        rosterDetails.setStatus(status);
                    } else
                        rosterDetails.setStatus(" ");
                    if (getProfile(rosterDetails.getJid()) == null && isCall)
                        jid.add(rosterDetails.getJid());

                } while (c.moveToNext());
                RosterController.contactList.addAll(jid);


            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Returns named contacts in case-insensitive name order as a new list without touching shared
     * state; setUserStatus is called only when the looked-up status is non-empty, so blocked users
     * and contacts without a profile get none.
     */
    public ArrayList<RosterDetails> getAllForwardContacts() {
        ArrayList<RosterDetails> rosterDetailses = new ArrayList<>();
        String selectQuery = "SELECT * FROM CMContacts ORDER BY Name COLLATE NOCASE";


        Cursor c = db.rawQuery(selectQuery, null);
        try {
            if (c.moveToFirst()) {
                do {

                    RosterDetails rosterDetails = new RosterDetails();
                    rosterDetails.setJid(c.getString(1));
                    rosterDetails.setName(c.getString(3));
                    if (TextUtils.isEmpty(rosterDetails.getName())) {
                        continue;
                    }
                    String key = rosterDetails.getName().substring(0, 1);

                    String status = loadStatus(rosterDetails.getJid());

                    if (!TextUtils.isEmpty(status)) {
                        rosterDetails.setUserStatus(status);
                    }

                    rosterDetailses.add(rosterDetails);

                } while (c.moveToNext());


            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return rosterDetailses;
    }

    /**
     * Rebuilds RosterController.rosterDetailsArrayList newest chat first and caches each chat's
     * decoded avatar in MessagesAdapter's map; callers read those shared collections, since the
     * method itself returns null. The signed-in user's own JID is left out of the list.
     */
    public ArrayList<RosterDetails> getAllRosters() {

        String selectQuery = "SELECT * FROM CMRoster ORDER BY TimeStamp DESC";
        Cursor c = db.rawQuery(selectQuery, null);
        try {
            if (!RosterController.rosterDetailsArrayList.isEmpty())
                RosterController.rosterDetailsArrayList.clear();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Positions follow the CMRoster schema: 1 CMJid, 2 LastMessage, 3
                        // MessageID, 4 TimeStamp, 5 IsMine, 6 MsgStatus, 7 MCounter.
                        if (!c.getString(1).equals(UserConfig.getJid())) {
                            RosterDetails rosterDetails = new RosterDetails();
                            rosterDetails.setJid(c.getString(1));
                            rosterDetails.setMessage(c.getString(2));
                            rosterDetails.setMessageid(c.getString(3));
                            rosterDetails.setTime(c.getLong(4));
                            rosterDetails.setMine(c.getString(5));
                            rosterDetails.setMessageStatus(c.getString(6));
                            rosterDetails.setCount(c.getString(7));
                            String rname = null;
                            // Group chats take their name from the profile nickname, where
                            // rosterName falls back to the JID itself; individual chats take it
                            // from the contact book, where contactName falls back to the formatted
                            // number.
                            if (!StringUtils.isindivisualJid(rosterDetails.getJid())) {

                                rname = rosterName(rosterDetails.getJid());

                            } else {
                                rname = contactName(rosterDetails.getJid());
                            }
                            if (!TextUtils.isEmpty(rosterDetails.getJid())) {

                                // rname is empty only when a stored nickname or name is empty;
                                // then individuals show their formatted number and other chats
                                // their raw JID. All three branches add the chat and cache its
                                // avatar the same way.
                                if (rname != null && !TextUtils.isEmpty(rname)) {
                                    rosterDetails.setName(rname);
                                    RosterController.rosterDetailsArrayList.add(rosterDetails);
                                    byte[] imageSource = getInstance().getProfile(rosterDetails.getJid());
                                    if (imageSource != null) {
                                        // decodeByteArray returns null for the empty arrays stored
                                        // for blocked or cleared avatars, so the map can hold a
                                        // null bitmap for such a JID.
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageSource, 0, imageSource.length);
                                        MessagesAdapter.getHashMap().put(rosterDetails.getJid(), bitmap);
                                    }
                                } else {
                                    if (StringUtils.isindivisualJid(rosterDetails.getJid())) {
                                        rosterDetails.setName(PhoneUtils.numberFormat(rosterDetails.getJid()));
                                        RosterController.rosterDetailsArrayList.add(rosterDetails);
                                        byte[] imageSource = getInstance().getProfile(rosterDetails.getJid());
                                        if (imageSource != null) {
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageSource, 0, imageSource.length);
                                            MessagesAdapter.getHashMap().put(rosterDetails.getJid(), bitmap);
                                        }


                                    } else {
                                        rosterDetails.setName(rosterDetails.getJid());
                                        RosterController.rosterDetailsArrayList.add(rosterDetails);
                                        byte[] imageSource = getInstance().getProfile(rosterDetails.getJid());
                                        if (imageSource != null) {
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageSource, 0, imageSource.length);
                                            MessagesAdapter.getHashMap().put(rosterDetails.getJid(), bitmap);
                                        }

                                    }
                                }
                                // A group whose name still equals its JID has no stored nickname
                                // yet, so while authenticated the group name is requested from the
                                // server; JIDs containing "br_" are excluded from that request.
                                if (!StringUtils.isindivisualJid(rosterDetails.getJid()) && !rosterDetails.getJid().contains("br_")) {
                                    if (rname != null && rname.equals(rosterDetails.getJid())) {
                                        if (ConnectionManager.getInstance().isAuthenticated()) {
                                            ConnectionManager.getInstance().loadGroupName(rosterDetails.getJid());
                                        }
                                    }
                                }

                            }
                        }
                    } while (c.moveToNext());

                }
                // Closing here and again in finally is harmless, because closing a cursor a second
                // time has no effect.
                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return null;

    }

    /**
     * Refreshes one JID's cached avatar in MessagesAdapter's map; with no stored image the
     * existing entry stays as it is.
     */
    public void updatePerticularRoster(String jid) {
        try {
            byte[] imageSource = getInstance().getProfile(jid);
            if (imageSource != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageSource, 0, imageSource.length);
                MessagesAdapter.getHashMap().put(jid, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Returns the stored nickname, the JID itself when no profile row exists, and null only for a
     * null JID or a stored null nickname. getAllRosters relies on the JID fallback to detect
     * groups that have no name yet.
     */
    public String rosterName(String jid) {
        if (jid == null) {
            return null;
        }
        String selectQuery = "SELECT " + "UserNickName" + " FROM " + TABLE_ALL_PROFILE + " WHERE " + "UserJid" + "= ?";


        Cursor c = db.rawQuery(selectQuery, new String[]{jid});

        try {
            if (c != null) {

                if (c.moveToFirst())
                    return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jid;
    }

    /**
     * Same row shape as addContacts but with IGNORE on the (MobileNumber, Name) pair, so an
     * existing entry keeps its AltNo and IsReg, where addContacts would overwrite them.
     */
    public void addDefaultContacts(RosterDetails rosterDetails) {
        ContentValues values = new ContentValues();
        Log.e("addContacts", "contact" + rosterDetails.getJid() + "Name" + rosterDetails.getName());
        try {
            if (rosterDetails != null && rosterDetails.getJid() != null) {
                values.put("MobileNumber", rosterDetails.getJid()); // contact Jid
                values.put("Name", rosterDetails.getName()); // contact Name
                values.put("AltNo", rosterDetails.getAltNo());
                values.put("isReg", rosterDetails.getRegistered());
                // Inserting Row
                db.insertWithOnConflict("CMContacts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            values.clear();
        }
    }

    /**
     * Returns the first stored Name for the number, or PhoneUtils.numberFormat of the JID when no
     * contact row matches; a null JID gives null. When one number has several rows, which name
     * comes first is up to SQLite.
     */
    public String contactName(String jid) {
        if (jid == null) {
            return null;
        }
        String selectQuery = "SELECT " + "Name" + " FROM " + "CMContacts" + " WHERE " + "MobileNumber" + "= ?";

        StringUtils.isindivisualJid(jid);

        Cursor c = db.rawQuery(selectQuery, new String[]{jid});

        try {
            if (c != null) {

                if (c.moveToFirst())
                    return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return PhoneUtils.numberFormat(jid);
    }

    /**
     * Returns null for a null JID or when no profile row exists. For an individual JID reported by
     * Utilities.otheresBlockedUsers, local URL, image and server URL are blanked and only
     * LastModified is kept; groups and unblocked users get all four columns in the order of the
     * select.
     */
    public RosterDetails loadUserProfile(String jid) {
        if (jid == null)
            return null;
        String selectQuery = "SELECT profileLocalURL, UPProfileImage, profileServerURL, LastModified FROM CMUserProfile WHERE UserJid= ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{jid});
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    RosterDetails rosterDetails;
                    byte[] bytes = new byte[0];
                    if (StringUtils.isindivisualJid(jid)) {

                        if (Utilities.otheresBlockedUsers(jid)) {

                            rosterDetails = new RosterDetails(jid, "", bytes, "", c.getString(3));

                        } else {
                            rosterDetails = new RosterDetails(jid, c.getString(0), c.getBlob(1),
                                    c.getString(2), c.getString(3));


                        }

                    } else {
                        rosterDetails = new RosterDetails(jid, c.getString(0), c.getBlob(1),
                                c.getString(2), c.getString(3));


                    }
                    return rosterDetails;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Matches on UserNickName rather than UserJid, so the argument must equal the stored nickname;
     * returns that row's local profile URL or null.
     */
    public String loadGroupProfile(String groupJid) {
        if (groupJid == null)
            return null;
        String selectQuery = "SELECT profileLocalURL FROM CMUserProfile WHERE UserNickName= ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{groupJid});
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Three outcomes: null without a profile row, "" for a blocked user, otherwise the stored
     * status, which may itself be null.
     */
    public String loadStatus(String jid) {
        if (jid == null)
            return null;
        String selectQuery = "SELECT UserStatus FROM CMUserProfile WHERE UserJid= ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{jid});
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    if (Utilities.otheresBlockedUsers(jid))
                        return "";
                    else
                        return c.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Unlike rosterName, this returns null when no profile row exists, so callers can tell a
     * missing name from a stored one.
     */
    public String loadGroupName(String jid) {
        if (jid == null)
            return null;
        String selectQuery = "SELECT UserNickName FROM CMUserProfile WHERE UserJid= ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{jid});
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Builds an HTML fragment listing, in red with a line break after each, the nicknames of
     * groups whose member rows include the JID; e.g. groups "Family" and "Work" give " <font
     * color="red">Family</font> <br/> <font color="red">Work</font> <br/>". Returns "" with no
     * groups and null for a null JID. A name is skipped when it already occurs anywhere in the
     * text built so far.
     */
    public String loadCommonGroups(String jid) {
        String result = "";
        if (jid == null)
            return null;
        String groupListQuery = "SELECT  Groupname FROM CMGroupMember where MemberJID = ?";
        String selectQuery = "SELECT " + "UserNickName" + " FROM " + TABLE_ALL_PROFILE + " WHERE " + "UserJid" + " IN ( "
                + groupListQuery + " )";

        Cursor c = db.rawQuery(selectQuery, new String[]{jid});

        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (!result.contains(c.getString(0))) {
                            result = result + " <font color=\"red\">" + c.getString(0) + "</font> <br/>";
                        }
                    } while (c.moveToNext());
                }
                c.close();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Insert first, update on a key clash: returns true only when a new row was inserted, and
     * false for an update, a failed write or an empty JID. Optional fields are put only when
     * non-empty, so an update leaves the others as stored; profileLocalURL is always put, so an
     * update without a local URL writes null there.
     */
    public boolean addUserProfileData(RosterDetails rosterDetails) {
        if (rosterDetails == null)
            return false;
        try {
            if (TextUtils.isEmpty(rosterDetails.getJid())) {
                return false;
            }

            boolean result = false;
            ContentValues values = new ContentValues();
            values.put("UserJid", rosterDetails.getJid()); // contact Jid
            values.put("profileLocalURL", rosterDetails.getLocalUrl());

            if (!TextUtils.isEmpty(rosterDetails.getServerUlr())) {
                values.put("profileServerURL", rosterDetails.getServerUlr());
            }

            if (!TextUtils.isEmpty(rosterDetails.getNickName())) {
                values.put("UserNickName", rosterDetails.getNickName());
            }

            if (!TextUtils.isEmpty(rosterDetails.getStatus())) {
                values.put("UserStatus", rosterDetails.getStatus());
            }

            if (rosterDetails.getBytes() != null) {
                values.put("UPProfileImage", rosterDetails.getBytes());
            }

            try {
                db.insertOrThrow(TABLE_ALL_PROFILE, null, values);
                result = true;
            } catch (SQLiteConstraintException ex) {
                // Row already exists, update it instead
                String whereClause = "UserJid" + " = ?";
                db.update(TABLE_ALL_PROFILE, values, whereClause, new String[]{rosterDetails.getJid()});
            } catch (Exception ex) {
                ex.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(ex);
            }

            values.clear();
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return false;
    }


    /**
     * Stores the number as text. A non-zero value updates only the jid's row; zero leaves the
     * where clause null, which makes SQLite set LastModified to "0" on every profile row.
     */
    public void updateUserLastModified(int LastModified, String jid) {
        ContentValues values = new ContentValues();

        try {
            values.put("LastModified", "" + LastModified);
            String whereClause = null;
            String[] whereArgs = null;
            if (LastModified != 0) {
                whereClause = "UserJid" + " = ?";
                whereArgs = new String[]{String.valueOf(jid)};
            }

            db.update(TABLE_ALL_PROFILE, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * Returns null with no profile row, an empty array for a blocked individual, and the stored
     * blob otherwise, including for blocked groups. getAllContacts and getContacts treat any
     * non-null result as an existing image record.
     */
    public byte[] getProfile(String jid) {
        if (jid == null)
            return null;
        String selectQuery = "SELECT UPProfileImage FROM CMUserProfile WHERE UserJid= ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{jid});
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    byte[] img = new byte[0];
                    if (Utilities.otheresBlockedUsers(jid)) {
                        if (StringUtils.isindivisualJid(jid)) {
                            img = new byte[0];
                        } else {
                            img = c.getBlob(0);
                        }
                    } else
                        img = c.getBlob(0);

                    return img;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }


    public void deleteAllContacts() {

        try {
            String selectQuery = "DELETE FROM CMContacts WHERE MobileNumber NOT IN (" + UserConfig.getJid() + ")";
            db.execSQL(selectQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the chat row for a JID with REPLACE on CMJid: the old row is removed and this one
     * written, so LastMessage, TimeStamp or IsMine end up null when not given. Missing MessageID,
     * MsgStatus and MCounter get a time-based ID, "5" and "0".
     */
    public void addRoster(RosterDetails rosterDetails) {

        if (rosterDetails == null) {
            return;
        }

        try {
            if (rosterDetails.getJid() == null) {
                return;
            } else {
                if (rosterDetails != null && rosterDetails.getJid() != null) {
                    ContentValues values = new ContentValues();
                    values.put("CMJid", rosterDetails.getJid()); //  contact jid
                    if (rosterDetails.getMessage() != null)
                        values.put("LastMessage", rosterDetails.getMessage());
                    // TimeStamp goes into an INTEGER column so getAllRosters can sort chats by it.
                    if (rosterDetails.getTime() != null)
                        values.put("TimeStamp", rosterDetails.getTime());
                    if (rosterDetails.getMine() != null)
                        values.put("IsMine", rosterDetails.getMine());
                    // SystemClock.currentThreadTimeMillis is the calling thread's running time in
                    // milliseconds, not wall-clock time; it only fills the column when no message
                    // ID is given.
                    values.put("MessageID", rosterDetails.getMessageid() != null ? rosterDetails.getMessageid() : "" + SystemClock.currentThreadTimeMillis());
                    values.put("MsgStatus", rosterDetails.getMessageStatus() != null ? rosterDetails.getMessageStatus() : "5");
                    values.put("MCounter", rosterDetails.getCount() != null ? rosterDetails.getCount() : "0");

                    // Inserting Row
                    db.insertWithOnConflict("CMRoster", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        } catch (Exception e) {

            // If the insert throws, the existing row is updated with just the non-null fields, so
            // values not given keep their stored content.
            try {
                ContentValues values = new ContentValues();

                if (rosterDetails.getMessage() != null)
                    values.put("LastMessage", rosterDetails.getMessage());
                if (rosterDetails.getTime() != null)
                    values.put("TimeStamp", rosterDetails.getTime());
                if (rosterDetails.getMine() != null)
                    values.put("IsMine", rosterDetails.getMine());
                if (rosterDetails.getCount() != null)
                    values.put("MCounter", rosterDetails.getCount());
                if (rosterDetails.getMessageid() != null)
                    values.put("MessageID", rosterDetails.getMessageid());
                if (rosterDetails.getMessageStatus() != null)
                    values.put("MsgStatus", rosterDetails.getMessageStatus());

                String whereClause = "CMJid" + " = ?";
                db.update("CMRoster", values, whereClause, new String[]{rosterDetails.getJid()});
            } catch (Exception ex) {
                ex.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }


            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }


    /**
     * Returns JID, unread counter and last message ID for a chat, or null when the JID is null or
     * has no row; the two-argument constructor receives CMJid then MCounter.
     */
    public RosterDetails getRosterInfo(String jid) {

        if (jid != null) {
            String rosterQuery = "SELECT CMJid , MCounter , MessageID FROM " + "CMRoster" + " WHERE " + "CMJid" + "= ?";
            Cursor c = db.rawQuery(rosterQuery, new String[]{jid});

            try {
                if (c.moveToFirst()) {

                    RosterDetails rosterDetails = new RosterDetails(c.getString(0), c.getString(1));
                    rosterDetails.setMessageid(c.getString(2));
                    return rosterDetails;
                }

            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return null;
    }

    /**
     * Also returns last message and time. The timestamp is read as text and parsed, so a row
     * without a TimeStamp fails parsing and the method reports the error and returns null.
     */
    public RosterDetails getRosterUInfo(String jid) {

        if (jid != null) {
            String rosterQuery = "SELECT CMJid , MCounter , MessageID,LastMessage,TimeStamp FROM " + "CMRoster" + " WHERE " + "CMJid" + "= ?";
            Cursor c = db.rawQuery(rosterQuery, new String[]{jid});

            try {
                if (c.moveToFirst()) {

                    RosterDetails rosterDetails = new RosterDetails(c.getString(0), c.getString(1));
                    rosterDetails.setMessageid(c.getString(2));
                    rosterDetails.setMessage(c.getString(3));
                    rosterDetails.setTime(Long.parseLong(c.getString(4)));
                    return rosterDetails;
                }

            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            } finally {

                c.close();

            }
        }
        return null;
    }

    /**
     * Matches on MessageID, so only a chat whose stored last message has this packet ID changes; a
     * status for an older message changes nothing. Null arguments are ignored.
     */
    public void updateRosterMessageStatus(String packetId, String msgStatus) {
        Log.e("updateRosterMessus", "packetID" + packetId + "msgStatus" + msgStatus);
        if (packetId == null || msgStatus == null) {
            return;
        } else {
            try {
                ContentValues values = new ContentValues();
                values.put("MsgStatus", msgStatus);
                String whereClause = "MessageID" + " = ?";
                db.update("CMRoster", values, whereClause, new String[]{packetId});
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }

    /**
     * Returns one item per group the JID belongs to that also has a profile row: the group
     * nickname as name, the group JID as member JID, a fixed "member" role and a status such as "3
     * members " from loadCount. An empty JID or a query error gives null; no groups gives an empty
     * list.
     */
    public ArrayList<LoadGroupMember.Item> loadcommonGroups(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }

        ArrayList<LoadGroupMember.Item> items = new ArrayList<>();
        String groupListQuery = "SELECT  Groupname FROM CMGroupMember where MemberJID = ?";
        String selectQuery = "SELECT " + "UserNickName,UserJid" + " FROM " + TABLE_ALL_PROFILE + " WHERE " + "UserJid" + " IN ( "
                + groupListQuery + " )";
        Cursor c = db.rawQuery(selectQuery, new String[]{jid});


        try {
            if (c.moveToFirst()) {
                do {
                    LoadGroupMember.Item item = new LoadGroupMember.Item();
                    item.setName(c.getString(0));
                    item.setMemberJid(c.getString(1));
                    item.setRole("member");
                    item.setStatus(loadCount(c.getString(1)) + " members ");
                    items.add(item);


                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            return null;
        } finally {
            if (c != null)
                c.close();
        }

        return items;

    }

    /**
     * COUNT(*) yields exactly one row, so count is the number of member rows for the group; an
     * unknown group gives 0 and a null JID gives null.
     */
    public Integer loadCount(String jid) {
        if (jid == null) {
            return null;
        }
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_GROUP_MEMBER + " where Groupname = ?";

        int count = 0;
        Cursor c = db.rawQuery(selectQuery, new String[]{jid});
        try {
            if (c != null) {
                if (c.moveToFirst())
                    do {
                        count = c.getInt(0);
                    } while (c.moveToNext());
                c.close();
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return count;
    }

    /**
     * Resets the unread counter to the text "0", matching how MCounter is stored by addRoster.
     */
    public void clearRosterMessageCounter(String jid) {

        if (jid != null) {
            try {
                ContentValues values = new ContentValues();

                values.put("MCounter", "0");

                String whereClause = "CMJid" + " = ?";
                db.update("CMRoster", values, whereClause, new String[]{jid});
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }


    /**
     * Blanks the last-message text but keeps the chat row with its time, status and counter.
     */
    public void clearRosterMessage(String jid) {

        if (jid != null) {
            try {
                ContentValues values = new ContentValues();

                values.put("LastMessage", "");

                String whereClause = "CMJid" + " = ?";

                db.update("CMRoster", values, whereClause, new String[]{jid});
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }


    /**
     * Update-only counterpart of addRoster: writes just the non-null fields, and when the chat has
     * no row nothing is stored.
     */
    public void updateRosterMessage(RosterDetails rosterDetails) {

        if (rosterDetails == null) {
            return;
        } else {
            if (rosterDetails.getJid() == null) {
                return;
            } else {
                try {

                    ContentValues values = new ContentValues();
                    if (rosterDetails.getMessage() != null)
                        values.put("LastMessage", rosterDetails.getMessage());
                    if (rosterDetails.getTime() != null)
                        values.put("TimeStamp", rosterDetails.getTime());
                    if (rosterDetails.getMine() != null)
                        values.put("IsMine", rosterDetails.getMine());
                    if (rosterDetails.getCount() != null)
                        values.put("MCounter", rosterDetails.getCount());
                    if (rosterDetails.getMessageid() != null)
                        values.put("MessageID", rosterDetails.getMessageid());
                    if (rosterDetails.getMessageStatus() != null)
                        values.put("MsgStatus", rosterDetails.getMessageStatus());

                    String whereClause = "CMJid" + " = ?";
                    db.update("CMRoster", values, whereClause, new String[]{rosterDetails.getJid()});


                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }

            }

        }
    }

    /**
     * Returns the MobileNumber of every contact row in name order, including rows with IsReg 0 or
     * no name, and a number once per name it is stored under.
     */
    public ArrayList<String> getRegisteredContact() {
        ArrayList<String> jid = new ArrayList<>();
        String selectQuery = "SELECT * FROM CMContacts ORDER BY Name COLLATE NOCASE";


        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {

                    RosterDetails rosterDetails = new RosterDetails();
                    rosterDetails.setJid(c.getString(1));
                    rosterDetails.setName(c.getString(3));


                    jid.add(rosterDetails.getJid());

                } while (c.moveToNext());


            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }

        return jid;
    }

    /**
     * Changes the role of an existing (group, member) row only; an unknown pair or an empty member
     * JID writes nothing.
     */
    public void updateGroupMemberDetails(GroupDetails groupDetails) {
        if (groupDetails == null)
            return;

        try {
            if (groupDetails.getGroupJid() == null)
                return;

            if (!TextUtils.isEmpty(groupDetails.getUserJid()) && groupDetails.getUserJid() != null) {
                ContentValues values = new ContentValues();
                values.put("Role", groupDetails.getRole());
                String whereClause = "Groupname" + " = ? AND MemberJID = ?";

                db.update(TABLE_GROUP_MEMBER, values, whereClause, new String[]{groupDetails.getGroupJid(), groupDetails.getUserJid()});
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * A null argument empties the whole member table; otherwise one (group, member) row is
     * removed, with a null id matched as the text "null".
     */
    public void deleteGroupMember(GroupDetails groupDetails) {
        try {
            if (groupDetails == null) {
                db.delete(TABLE_GROUP_MEMBER, null, null);
            } else {
                db.delete(TABLE_GROUP_MEMBER, "Groupname= ? AND MemberJID= ?",
                        new String[]{String.valueOf(groupDetails.getGroupJid()), String.valueOf(groupDetails.getUserJid())});
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Drops every member row of the group but keeps its chat row and profile.
     */
    public void leftGroup(String groupJid) {
        try {
            db.delete(TABLE_GROUP_MEMBER, "Groupname= ?", new String[]{String.valueOf(groupJid)});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Same member cleanup as leftGroup, then asks RosterController to remove the group's chat as
     * well.
     */
    public void deletGroup(String jid) {
        try {

            db.delete(TABLE_GROUP_MEMBER, "Groupname= ?", new String[]{String.valueOf(jid)});


            RosterController.getInstance().removeRoster(jid);


        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }


    /**
     * REPLACE on the unique (Groupname, MemberJID) pair stores a member's role, replacing an older
     * one. A missing member JID leaves MemberJID null, and since SQLite treats nulls as distinct
     * in a UNIQUE constraint, such rows are never replaced but added.
     */
    public void addGroupMember(GroupDetails groupDetails) {

        try {
            if (groupDetails != null && groupDetails.getGroupJid() != null) {
                ContentValues values = new ContentValues();
                values.put("Groupname", groupDetails.getGroupJid());

                if (groupDetails.getUserJid() != null) {
                    values.put("MemberJID", groupDetails.getUserJid());
                }

                if (groupDetails.getRole() != null)
                    values.put("Role", groupDetails.getRole());

                try {
                    // Inserting Row
                    db.insertWithOnConflict(TABLE_GROUP_MEMBER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (Exception e) {

                    // The fallback update puts only the role, so the group and member JIDs serve
                    // just as the where clause for the existing pair.
                    values.clear();

                    if (groupDetails.getRole() != null)
                        values.put("Role", groupDetails.getRole());

                    String whereClause = "Groupname" + " = ?  AND "
                            + "MemberJID" + " = ?";

                    db.update(TABLE_GROUP_MEMBER, values, whereClause,
                            new String[]{groupDetails.getGroupJid(), String.valueOf(groupDetails.getUserJid())});
                } finally {
                    values.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }


    }

    /**
     * Builds a group's member list from CMGroupMember, columns 1 MemberJID and 2 Role, filling
     * each item's name from the contact book and status from the profile table. The result goes to
     * RosterController even when empty; the CMPacketListener callback fires and the object is
     * returned only when members exist, otherwise null.
     */
    public LoadGroupMember loadGroupMembers(String groupJid) {

        if (TextUtils.isEmpty(groupJid)) {
            return null;
        }
        LoadGroupMember loadGroupMember = new LoadGroupMember();
        loadGroupMember.setGroupJid(groupJid);

        String selectQuery = "SELECT * FROM " + TABLE_GROUP_MEMBER + " WHERE Groupname = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{groupJid});

        try {
            if (c.moveToFirst()) {

                do {
                    LoadGroupMember.Item item = new LoadGroupMember.Item();
                    item.setMemberJid(c.getString(1));
                    item.setRole(c.getString(2));
                    loadGroupMember.addMemberItem(item);

                    String jid = item.getMemberJid();

                    // Members stored as full JIDs in the own domain are reduced with
                    // StringUtils.parseName before the contact and status lookups.
                    if (jid.contains(UserConfig.getDomainName())) {
                        jid = StringUtils.parseName(jid);
                    }

                    String name = contactName(jid);
                    if (!TextUtils.isEmpty(name)) {
                        // contactName falls back to the formatted number, so members usually each
                        // add an entry, giving text like "Ann, Bob, " with a trailing separator.
                        loadGroupMember.getAllMemberNames().append(name + ", ");
                        item.setName(name);
                    }

                    String status = loadStatus(jid);
                    if (!TextUtils.isEmpty(status)) {
                        item.setStatus(status);
                    }

                } while (c.moveToNext());
            }

            // Published before the emptiness check, so RosterController always holds the latest
            // load even when it has no members.
            RosterController.getInstance().setLoadGroupMember(loadGroupMember);
            if (loadGroupMember.getMemberItems().isEmpty())
                return null;

            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didLoadGroupMembers(groupJid);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return loadGroupMember;
    }

    /**
     * Returns true only when the pair exists and its role is exactly "owner"; an empty argument or
     * a missing row gives false.
     */
    public boolean loadSingleGroupMembers(String groupJid, String memberJid) {

        if (TextUtils.isEmpty(groupJid)) {
            return false;
        }

        if (TextUtils.isEmpty(memberJid)) {
            return false;
        }
        String selectQuery = "SELECT * FROM " + TABLE_GROUP_MEMBER + " WHERE Groupname = ? AND MemberJID= ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{groupJid, memberJid});

        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    return c.getString(2).equals("owner");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }
        return false;
    }

    /**
     * Lists contacts whose number is not in unWanted and regroups RosterController.contacts and
     * sortedContacts by first letter. Unlike getAllContacts, keys keep their case, rows have no
     * ORDER BY and contactList is left alone. An empty unWanted array makes makePlaceholders throw
     * before the query runs.
     */
    public ArrayList<RosterDetails> getParticularContacts(String unWanted[]) {


        ArrayList<RosterDetails> rosterDetailses = new ArrayList<>();
        // One ? per excluded number keeps the values bound instead of spliced into the SQL; three
        // numbers give NOT IN (?,?,?).
        String selectQuery = "SELECT * FROM CMContacts WHERE MobileNumber NOT IN (" + makePlaceholders(unWanted.length) + ")";
        Cursor c = db.rawQuery(selectQuery, unWanted);
        RosterController.contacts.clear();
        RosterController.sortedContacts.clear();

        try {
            if (c.moveToFirst()) {
                do {

                    RosterDetails rosterDetails = new RosterDetails();
                    rosterDetails.setJid(c.getString(1));
                    rosterDetails.setName(c.getString(3));
                    if (TextUtils.isEmpty(rosterDetails.getName())) {
                        continue;
                    }
                    String key = rosterDetails.getName().substring(0, 1);

                    String status = loadStatus(rosterDetails.getJid());

                    if (!TextUtils.isEmpty(status)) {
                        rosterDetails.setStatus(status);
                    }

                    ArrayList<RosterDetails> rosterDetailsesList = RosterController.contacts.get(key);
                    if (rosterDetailsesList == null) {
                        rosterDetailsesList = new ArrayList<>();
                        RosterController.contacts.put(key, rosterDetailsesList);
                        RosterController.sortedContacts.add(key);
                    }

                    rosterDetailsesList.add(rosterDetails);

                    rosterDetailses.add(rosterDetails);


                } while (c.moveToNext());

            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (c != null)
                c.close();
        }

        return rosterDetailses;
    }

    /**
     * Deletes the chat's notification row, so checkMuted returns null for that JID afterwards.
     */
    public void deleteMutedNoti(String jid) {
        try {
            db.delete("CMNotification", "jid= ?", new String[]
                    {jid});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * Builds len comma-separated question marks; the capacity len*2-1 is exact, e.g. len 3 gives
     * "?,?,?" of length 5.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    // for deleting whole roster from table
    public void deleteSingleRoster(String jid) {
        // Removes only the chat-list row; group members, profile and contact rows stay.
        try {
            db.delete("CMRoster", "CMJid= ?", new String[]{jid});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    // for deleting whole user profile from table
    public void deleteUserProfile(String jid) {
        // Without the profile row, rosterName falls back to the JID and loadStatus and getProfile
        // return null.
        try {
            db.delete(TABLE_ALL_PROFILE, "UserJid= ?", new String[]{jid});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    // for deleting deleted user profile

    public void deleteUserDProfile(String jid) {
        // Keeps the profile row but stores an empty image, so getProfile returns an empty array
        // instead of null and getAllContacts no longer counts the JID as lacking an image.
        try {
            ContentValues values = new ContentValues();
            byte[] bytes = new byte[0];
            values.put("UPProfileImage", bytes);

            String whereClause = "UserJid" + " = ?";
            db.update(TABLE_ALL_PROFILE, values, whereClause, new String[]{String.valueOf(jid)});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Stores an empty image on every profile row except the given JID's.
     */
    public void deleteAllUserDProfile(String jid) {
        try {
            ContentValues values = new ContentValues();
            byte[] bytes = new byte[0];
            values.put("UPProfileImage", bytes);

            String whereClause = "UserJid" + " != ?";
            db.update(TABLE_ALL_PROFILE, values, whereClause, new String[]{String.valueOf(jid)});
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Renames every contact row with that number; because (MobileNumber, Name) is unique, the
     * update fails with a reported constraint error when another row already pairs the number with
     * the new name.
     */
    public void updateContactName(String jid, String name) {

        if (jid == null || name == null) {
            return;
        } else {
            try {

                ContentValues values = new ContentValues();
                values.put("Name", name);
                String whereClause = "MobileNumber" + " = ?";
                db.update("CMContacts", values, whereClause, new String[]{jid});


            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }

        }
    }

    /**
     * Insert-or-update keyed on jid: state is always written from getMuteTime, tone and showNote
     * only when non-null, so an update otherwise keeps the stored ones.
     */
    public void changeNotificationMute(RosterNotificationDetails rosterNotificationDetails) {

        if (rosterNotificationDetails == null) {
            return;
        } else {
            if (rosterNotificationDetails.getJid() == null) {
                return;
            } else {
                try {

                    ContentValues values = new ContentValues();
                    values.put("jid", rosterNotificationDetails.getJid()); //  contact jid
                    values.put("state", rosterNotificationDetails.getMuteTime());
                    if (rosterNotificationDetails.getTone() != null) {
                        values.put("tone", rosterNotificationDetails.getTone());
                    }

                    if (rosterNotificationDetails.getShowNotification() != null) {
                        values.put("showNote", rosterNotificationDetails.getShowNotification());
                    }


                    try {
                        // Inserting Row
                        db.insertOrThrow("CMNotification", null, values);
                    } catch (SQLiteConstraintException ex) {
                        // Row already exists, update it instead
                        String whereClause = "jid" + " = ?";
                        db.update("CMNotification", values, whereClause, new String[]{rosterNotificationDetails.getJid()});
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }

            }

        }
    }

    /**
     * Returns the stored mute time, tone and show flag, or null when the JID is null or has no
     * row.
     */
    public RosterNotificationDetails checkMuted(String jid) {

        if (jid != null) {
            String rosterQuery = "SELECT state , tone , showNote FROM " + "CMNotification" + " WHERE " + "jid" + "= ?";
            Cursor c = db.rawQuery(rosterQuery, new String[]{jid});

            try {
                if (c.moveToFirst()) {

                    RosterNotificationDetails rosterDetails = new RosterNotificationDetails();
                    rosterDetails.setMuteTime(c.getLong(0));
                    rosterDetails.setTone(c.getString(1));
                    rosterDetails.setShowNotification(c.getString(2));
                    return rosterDetails;
                }

            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            } finally {

                c.close();

            }
        }
        return null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Runs any SQL text and returns two cursors: index 0 holds the result cursor positioned on its
     * first row, or null when there are no rows; index 1 is a one-column cursor holding "Success"
     * or the exception message. Cursors returned in the list stay open for the caller to close.
     */
    public ArrayList<Cursor> getData(String Query) {
        //get writable database
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        String[] columns = new String[]{"mesage"};
        //an array list of cursor to save two cursors one has results from the query
        //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
        MatrixCursor Cursor2 = new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);

        String maxQuery = Query;
        //execute the query results will be save in Cursor c
        Cursor c = sqlDB.rawQuery(maxQuery, null);
        try {
            //add value to cursor2
            Cursor2.addRow(new Object[]{"Success"});
            alc.set(1, Cursor2);
            if (null != c && c.getCount() > 0) {
                alc.set(0, c);
                c.moveToFirst();
                return alc;
            }
            return alc;
        } catch (Exception ex) {
            Cursor2.addRow(new Object[]{"" + ex.getMessage()});
            alc.set(1, Cursor2);
            return alc;
        }
        finally {
            // Closes only cursors that were not handed back in the list, such as a result cursor
            // with no rows.
            if (alc.get(1) != Cursor2)
                Cursor2.close();
            if (c != null && alc.get(0) != c)
                c.close();
        }
    }
}
