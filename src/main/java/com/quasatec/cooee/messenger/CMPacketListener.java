/*
 * Receives packets through processPacket and routes them by class. IQ packets carry profile cards
 * and an offline count, Presence packets move contacts between RosterController's online and away
 * sets, and CMMessage packets are split by media type and message type into control messages,
 * typing signals, receipts, group invites and stored chat messages. Each handler writes to
 * ContactDatabase, MessageDatabase or the TinyDB string lists ("youblock", "myblock", "left"),
 * then announces the change through MessageNotificationCenter and through the
 * PacketsRecieverCenter callback. Replies are delivery or read reports built in sendDelivery and
 * sendDeliveryBlockedUser, sent only while ConnectionManager reports an authenticated session. The
 * parse methods wrap their work in try blocks that report exceptions to ExceptionHandlers, so a
 * bad packet stops only its own handling.
 */
package com.quasatec.cooee.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.EventDispatcher;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.GroupEventDispatcher;
import com.quasatec.cooee.Model.Logs;
import com.quasatec.cooee.Model.NotificationMessage;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.NotificationController;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.TextMessageNotification;
import com.quasatec.cooee.android.Utilities;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.packet.OfflineMessage;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Vcard;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Chat;
import org.jivesoftware.smackx.ChatClose;
import org.jivesoftware.smackx.MessageDeliveryReport;
import org.jivesoftware.smackx.MessageReadReport;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Singleton listener whose one instance is created when the class loads; the private constructor
 * keeps others from being made, so isOfflineMessageCalled and the callback field are shared by
 * every caller of getInstance.
 */
public class CMPacketListener implements PacketListener {

    /**
     * Callback target for UI-side events. Several paths call it without a null check, so
     * setInterface must run before packets arrive for those paths to complete.
     */
    public PacketsRecieverCenter packetsRecieverCenterInterface = null;
    /**
     * Lets sendDelayMessage run once after the user's own presence of type w arrives;
     * parsePresence clears it when the user's own presence carries mode o, so the next cycle can
     * send again.
     */
    private boolean isOfflineMessageCalled = false;

    private static CMPacketListener ourInstance = new CMPacketListener();

    /**
     * Returns the eagerly created shared instance; no locking is needed because static
     * initialisation ran when the class loaded.
     */
    public static CMPacketListener getInstance() {
        return ourInstance;
    }

    private CMPacketListener() {
    }

    /**
     * Replaces any earlier listener, so only one receiver is held at a time.
     */
    public void setInterface(PacketsRecieverCenter packetsRecieverCenterInterface) {
        this.packetsRecieverCenterInterface = packetsRecieverCenterInterface;
    }

    @Override
    public void processPacket(Packet packet) {
        // Class tests run in a fixed order, so a packet that is an IQ goes to parseIQ before the
        // Presence or CMMessage tests are tried; null packets and any other class are dropped
        // without effect.
        if (packet != null) {
            if (packet instanceof IQ) {
                parseIQ(packet);
            } else if (packet instanceof Presence) {
                parsePresence(packet);
            } else if (packet instanceof CMMessage) {
                parseMessage(packet);
            } else if (packet instanceof LoadGroupMember) {
                // group member packets are not handled here
            }
        }
    }

    public void parseIQ(Packet packet) {
        try {
            // The full XML is logged at error level for every IQ, before any type test.
            Log.e("parseIQ", packet.toXML());

            // Only the Vcard and OfflineMessage subclasses are acted on; any other IQ is logged
            // and otherwise ignored.
            if (packet instanceof Vcard) {
                parseVcards(packet);
            } else if (packet instanceof OfflineMessage) {
                OfflineMessage offlineMessage = (OfflineMessage) packet;
                // The editor is opened before the notifications and committed after them, so if
                // posting or the callback throws, the count is never written.
                SharedPreferences.Editor edit = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();

                // The offline count is stored under the same MyPrefs key that parseSingleMessage
                // later reads as the translation balance.
                edit.putInt("PayPalCredits", offlineMessage.getCount());

                MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.offlineMessage, offlineMessage.getCount());
                packetsRecieverCenterInterface.on_offlineMessage(offlineMessage.getCount());

                edit.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Turns a profile card's JSON payload into a RosterDetails row: username, data, nickname, ss
     * and link map to jid, image bytes, nickname, status and server URL. Cards without a username
     * are dropped before anything is stored.
     */
    private void parseVcards(Packet packet) {
        try {
            Vcard vCard = (Vcard) packet;
            if (vCard.getVcardItems() != null) {
                RosterDetails rosterDetails = new RosterDetails();
                JSONParser parser = new JSONParser();
                // The payload must be a JSON object; anything else throws on the cast inside the
                // try and is reported, storing nothing.
                JSONObject json = (JSONObject) parser.parse(vCard.getVcardItems());
                String jid = (String) json.get("username");
                if (jid == null) return;
                String image = (String) json.get("data");
                String nickname = (String) json.get("nickname");
                String ss = (String) json.get("ss");
                String serverURL = (String) json.get("link");
                // parseName keeps only the name part of the username, and that shortened form is
                // the key for the database row, the bitmap cache and the events below.
                rosterDetails.setJid(StringUtils.parseName(jid));
                rosterDetails.setStatus(ss);
                rosterDetails.setServerUlr(serverURL);

                // The data field is Base64 text: it is decoded to bytes for the database and also
                // handed as text to the roster bitmap cache; without it no image is stored and
                // onVcardLoaded is not fired.
                if (image != null) {
                    rosterDetails.setBytes(Base64.decode(image, Base64.DEFAULT));
                    RosterController.getInstance().addRosterBitmap(image, StringUtils.parseName(jid));
                }

                // Only the user's own card sets the nickname; for other contacts the field stays
                // unset in the stored row.
                if (UserConfig.getJid().equals(StringUtils.parseName(jid)))
                    rosterDetails.setNickName(nickname);

                ContactDatabase.getInstance().addUserProfileData(rosterDetails);
                if (image != null)
                    EventDispatcher.fireonVcardLoaded(StringUtils.parseName(jid));
                // Clearing the map and resetting the parser drop the parse state once the row is
                // stored.
                json.clear();
                parser.reset();

                // This test compares the raw username, not the parsed name, with the user's jid;
                // on a match the main-user notification and callback are posted through
                // AndroidUtilities.runOnUIThread rather than on the current thread.
                if (UserConfig.getJid().equals(jid))
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.mainUserInfoChanged);
                            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_mainUserInfoChanged();
                        }
                    }, 50);

                // didAvatarLoaded is posted for every card that has a username, whether or not it
                // carried an image.
                MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didAvatarLoaded, StringUtils.parseName(jid));
                packetsRecieverCenterInterface.on_didAvatarLoaded(StringUtils.parseName(jid));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Moves contacts between RosterController's online and away sets. Type w marks the sender
     * online, every other type marks it away, and a mode of o then forces the away state again
     * after either branch.
     */
    private void parsePresence(Packet packet) {
        try {
            Log.e("parsePresence", packet.toXML());
            Presence presence = (Presence) packet;
            // The name part of the sender decides the path; a null name ends handling before any
            // roster change.
            String jid = StringUtils.parseName(presence.getMessageFrom());
            if ((jid == null))
                return;
            // Before any roster change, each jid that still has offline read statuses gets them
            // sent through sendReadStatusOffline with its own stored count.
            if (presence.getType() == Presence.Type.w) {
                ArrayList<String> offlineJids = MessageDatabase.getInstance().getOfflineMessageJids();
                if (!offlineJids.isEmpty()) {
                    for (String offline_jid : offlineJids) {
                        int count = MessageDatabase.getInstance().getOfflineReadStatusMessageCount(offline_jid);
                        MessageDatabase.getInstance().sendReadStatusOffline(offline_jid, count);
                    }
                }
                // The user's own presence triggers the delayed-message send only once until
                // isOfflineMessageCalled is cleared.
                if (UserConfig.getJid().equals(jid)) {
                    if (!isOfflineMessageCalled) {
                        MessageDatabase.getInstance().sendDelayMessage();
                        isOfflineMessageCalled = true;
                    }
                } else if (StringUtils.isindivisualJid(jid)) {
                    // A single contact becomes online: added with status "Online", removed from
                    // the away set, and announced with the value 1.
                    RosterController.getInstance().addOnlineUser(jid, "Online");
                    RosterController.getInstance().removeAwayUser(jid);
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didReceiveNewPresence, jid, 1);
                    packetsRecieverCenterInterface.on_didReceiveNewPresence(jid, 1);
                } else {
                    // For an address that isindivisualJid rejects, the key becomes the resource
                    // part of the full sender address instead of the name part; the roster updates
                    // and announcement follow the single-contact order.
                    jid = StringUtils.parseResource(presence.getMessageFrom());
                    RosterController.getInstance().addOnlineUser(jid, "Online");
                    RosterController.getInstance().removeAwayUser(jid);
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didReceiveNewPresence, jid, 1);
                    if (packetsRecieverCenterInterface != null)
                        packetsRecieverCenterInterface.on_didReceiveNewPresence(jid, 1);
                }
            } else {
                // Any type other than w marks the sender away and announces the value 0, using the
                // same name-or-resource split as the online branch.
                if (StringUtils.isindivisualJid(jid)) {
                    RosterController.getInstance().removeOfflineUser(jid);
                    RosterController.getInstance().addAwayUser(jid, "away");
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didReceiveNewPresence, jid, 0);
                    if (packetsRecieverCenterInterface != null)
                        packetsRecieverCenterInterface.on_didReceiveNewPresence(jid, 0);
                } else {
                    jid = StringUtils.parseResource(presence.getMessageFrom());
                    RosterController.getInstance().removeOfflineUser(jid);
                    RosterController.getInstance().addAwayUser(jid, "away");
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didReceiveNewPresence, jid, 0);
                    if (packetsRecieverCenterInterface != null)
                        packetsRecieverCenterInterface.on_didReceiveNewPresence(jid, 0);
                }
            }
            // jid here may already be the resource part chosen above, so both the own-jid test and
            // the single-contact test use that value.
            if (presence.getMode() != null && presence.getMode().equals(Presence.Mode.o)) {
                // Clearing the flag lets the next own presence of type w send delayed messages
                // again.
                if (UserConfig.getJid().equals(jid)) {
                    isOfflineMessageCalled = false;
                }
                // A single contact with mode o is moved to away even if the type branch just
                // marked it online, because this block runs after it.
                if (StringUtils.isindivisualJid(jid)) {
                    RosterController.getInstance().removeOfflineUser(jid);
                    RosterController.getInstance().addAwayUser(jid, "away");
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didReceiveNewPresence, jid, 0);
                    if (packetsRecieverCenterInterface != null)
                        packetsRecieverCenterInterface.on_didReceiveNewPresence(jid, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * Routes a chat message: media types blck, unb, nr and uv are control messages handled and
     * acknowledged here and then end handling, type j is ignored, and everything else goes on to
     * parseSingleMessage, parseNormalMessage or parseChatMessage.
     */
    private void parseMessage(Packet packet) {
        try {
            Log.e("#parseMessage", packet.toXML());
            CMMessage chatMessage = (CMMessage) packet;
            // fromJid is the name part of the sender and is the value used for the blocked-user
            // check below.
            final String fromJid = StringUtils.parseName(chatMessage.getMessageFrom());
            if (chatMessage.getMediaType() == CMMessage.MessageType.blck) {
                RosterDetails rosterDetails = new RosterDetails();
                rosterDetails.setJid(chatMessage.getMessageFrom());
                ContactDatabase.getInstance().deleteUserDProfile(chatMessage.getMessageFrom());
                String from = StringUtils.parseName(chatMessage.getMessageFrom());
                // The sender is added to the "youblock" list only when its name lacks the domain
                // name and is not already present, so repeats leave one entry; the list is written
                // back either way.
                ArrayList<String> userList = ApplicationLoader.getTinyDB().getListString("youblock");
                if (userList == null)
                    userList = new ArrayList<>();
                if (!from.contains(UserConfig.getDomainName()))
                    if (!userList.contains(from))
                        userList.add(from);
                ApplicationLoader.getTinyDB().putListString("youblock", userList);

                // Each control branch acknowledges with a MessageDeliveryReport carrying the
                // original id and the message type as text, sent only when the connection is
                // authenticated; otherwise the ack is dropped here.
                CMMessage sendack = new CMMessage();
                sendack.setMessageTo(from);
                sendack.addExtension(new MessageDeliveryReport(chatMessage.getMessageID(), chatMessage.getType() + ""));

                if (ConnectionManager.getInstance().isAuthenticated())
                    ConnectionManager.getInstance().sendPacket(sendack);

                // You are blocked
                EventDispatcher.fireonBlockedUser(true);
                return;
            } else if (chatMessage.getMediaType() == CMMessage.MessageType.unb) {
                String from = StringUtils.parseName(chatMessage.getMessageFrom());
                // Only the first match of the sender is removed, and an empty or missing list is
                // left unwritten.
                ArrayList<String> userList = ApplicationLoader.getTinyDB().getListString("youblock");
                if (userList != null && userList.size() != 0) {
                    int inde = userList.indexOf(from);
                    if (inde >= 0)
                        userList.remove(inde);
                    ApplicationLoader.getTinyDB().putListString("youblock", userList);
                }

                CMMessage sendack2 = new CMMessage();
                sendack2.setMessageTo(from);
                sendack2.addExtension(new MessageDeliveryReport(chatMessage.getMessageID(), chatMessage.getType() + ""));

                if (ConnectionManager.getInstance().isAuthenticated())
                    ConnectionManager.getInstance().sendPacket(sendack2);
                //Unblock
                EventDispatcher.fireonBlockedUser(false);
                return;
            } else if (chatMessage.getMediaType() == CMMessage.MessageType.nr) {
                String from = StringUtils.parseName(chatMessage.getMessageFrom());
                // The contact's stored name is looked up by the sender's name part; resource gets
                // the domain name appended directly when the name lacks it.
                String name = ContactDatabase.getInstance().contactName(from);
                String resource = "";
                if (from.contains(UserConfig.getDomainName()))
                    resource = from;
                else
                    resource = from + UserConfig.getDomainName();
                // Both values go through escapeXmlText because the string is placed straight into
                // the IQ's XML; a name such as a<b is sent as a&lt;b, and the two values are
                // joined by a comma.
                final String returnString = "<qr xmlns='cr'>" + escapeXmlText(resource) + "," + escapeXmlText(name) + "</qr>";
                IQ iq = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return returnString;
                    }
                };
                // The anonymous IQ supplies only the child XML; its type se and fixed destination
                // are set here, and it is sent without the authentication check applied to the ack
                // below.
                iq.setType(IQ.Type.se);
                iq.setMessageTo("a.chat.example");
                ConnectionManager.getInstance().sendPacket(iq);

                CMMessage sendack3 = new CMMessage();
                sendack3.setMessageTo(resource);
                sendack3.addExtension(new MessageDeliveryReport(chatMessage.getMessageID(), chatMessage.getType() + ""));

                if (ConnectionManager.getInstance().isAuthenticated())
                    ConnectionManager.getInstance().sendPacket(sendack3);

                return;
            } else if (chatMessage.getMediaType() == CMMessage.MessageType.uv) {
                RosterDetails rosterDetails = new RosterDetails();
                // The message content carries the Base64 profile image; a null image deletes the
                // stored profile instead of storing a new one.
                String profImg = chatMessage.getMessageContent();
                String serverURL = chatMessage.getServerURL();
                String from = StringUtils.parseName(chatMessage.getMessageFrom());
                rosterDetails.setJid(from);
                rosterDetails.setServerUlr(serverURL);
                if (profImg != null) {
                    rosterDetails.setBytes(Base64.decode(profImg, Base64.DEFAULT));
                    RosterController.getInstance().addRosterBitmap(profImg, StringUtils.parseName(from));
                } else
                    ContactDatabase.getInstance().deleteUserDProfile(from);

                // The ack address gets the domain name appended when missing, while rosterDetails
                // keeps the bare name set earlier.
                if (!from.contains(UserConfig.getDomainName()))
                    from = from + UserConfig.getDomainName();

                CMMessage sendack4 = new CMMessage();
                sendack4.setMessageTo(from);
                sendack4.addExtension(new MessageDeliveryReport(chatMessage.getMessageID(), chatMessage.getType() + ""));

                if (ConnectionManager.getInstance().isAuthenticated())
                    ConnectionManager.getInstance().sendPacket(sendack4);

                if (profImg != null)
                    ContactDatabase.getInstance().addUserProfileData(rosterDetails);

                // The avatar event fires in both cases, carrying whatever bytes were set on
                // rosterDetails.
                EventDispatcher.fireOnavatarloaded(rosterDetails.getJid(), rosterDetails.getBytes());

                return;
            } else if (chatMessage.getType() == CMMessage.Type.j) {
            } else {
                // Messages of media type st or ma are passed to parseSingleMessage here, before
                // the blocked-user check and the type split below.
                if (chatMessage.getMediaType() == CMMessage.MessageType.st || chatMessage.getMediaType() == CMMessage.MessageType.ma) {
                    parseSingleMessage(chatMessage);
                }

                if ((fromJid.isEmpty() || fromJid == null) && chatMessage.getMediaType() == null)
                    parseNormalMessage(chatMessage);

                // A sender listed by Utilities.otheresBlockedUsers only gets an acknowledgement;
                // nothing is stored or shown for the message.
                if (Utilities.otheresBlockedUsers(fromJid)) {
                    sendDeliveryBlockedUser(chatMessage, fromJid);
                    return;
                }
                // A null type or type nr goes through the extension handling of
                // parseNormalMessage; any other type goes to parseChatMessage.
                if (chatMessage.getType() == null || chatMessage.getType() == CMMessage.Type.nr)
                    parseNormalMessage(chatMessage);
                else
                    parseChatMessage(chatMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Scans the extensions for typing signals: the first Chat or ChatClose extension found sets
     * the sender's status line, is announced and ends handling. A message with neither is passed
     * to parseSingleMessage unless its type is null.
     */
    private void parseChatMessage(CMMessage message) {
        if (message == null) return;
        try {
            Collection<PacketExtension> defaultExtensions = message.getExtensions();
            if (defaultExtensions != null) {
                for (PacketExtension extension : defaultExtensions) {
                    if (extension instanceof Chat) {
                        String jid = StringUtils.parseName(message.getMessageFrom());
                        // Type g uses the plain "typing..." status; any other type needs a group
                        // user name other than the user's own and shows that member's contact name
                        // before "typing...", so signals naming the user's own jid are ignored.
                        if (message.getType().equals(CMMessage.Type.g)) {
                            RosterController.getInstance().addOnlineUser(jid, "typing...");
                            message.setMessageFrom(jid);
                        } else {
                            if (message.getGroupUserName() == null)
                                return;
                            if (UserConfig.getJid().equals(message.getGroupUserName()))
                                return;
                            String name = ContactDatabase.getInstance().contactName(message.getGroupUserName());
                            RosterController.getInstance().addOnlineUser(jid, "" + name + " typing...");
                            message.setMessageFrom(jid);
                        }
                        // Typing is announced with the value 2 and its end with the value 3, keyed
                        // by the sender's name part.
                        MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.typing, jid, 2);
                        if (packetsRecieverCenterInterface != null)
                            packetsRecieverCenterInterface.on_typing(jid, 2);
                        return;
                    }
                    if (extension instanceof ChatClose) {
                        String jid = StringUtils.parseName(message.getMessageFrom());
                        if (message.getType().equals(CMMessage.Type.g))
                            message.setMessageFrom(jid);
                        else
                            message.setMessageFrom(jid);

                        // When typing ends, a single contact goes back to "Online", while a group
                        // address is removed from the offline set instead.
                        if (StringUtils.isindivisualJid(jid))
                            RosterController.getInstance().addOnlineUser(jid, "Online");
                        else
                            RosterController.getInstance().removeOfflineUser(jid);
                        MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.typingClose, jid, 3);
                        if (packetsRecieverCenterInterface != null)
                            packetsRecieverCenterInterface.on_typingClose(jid, 3);
                        return;
                    }
                }
            }
            if (message.getType() == null) return;
            parseSingleMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Handles a content message: acknowledges it, applies group membership and profile changes for
     * the group media types, and for text and media stores it, updates the roster and notifies.
     * Senders in the "myblock" list only receive an acknowledgement through
     * sendDeliveryBlockedUser.
     */
    private void parseSingleMessage(final CMMessage message) {
        try {
            String mfrom;
            // Addresses with "@" are cut to their name part and others are used as they stand;
            // that value is what the "myblock" and "left" lists are matched against.
            if (message.getMessageFrom().contains("@"))
                mfrom = StringUtils.parseName(message.getMessageFrom());
            else {
                mfrom = message.getMessageFrom();
            }
            ArrayList<String> userList = ApplicationLoader.getTinyDB().getListString("myblock");
            String from = StringUtils.parseName(message.getMessageFrom());

            if (!userList.contains(mfrom)) {
                if (message == null) return;
                else if (message.getMediaType() == null) return;
                else if (from == null) return;
                else if (from.equals(UserConfig.getJid())) {
                    // The user's own messages are acknowledged and then dropped, so nothing is
                    // stored for them.
                    sendDelivery(message, from);
                    return;
                } else if (StringUtils.isindivisualJid(from)) {
                    // A single-contact message is acknowledged to the sender; a group message is
                    // acknowledged to the member named in the group user name, and the user's own
                    // group messages stop here.
                    sendDelivery(message, from);
                } else {
                    if (!TextUtils.isEmpty(message.getGroupUserName())) {
                        if (message.getGroupUserName().equals(UserConfig.getJid()))
                            return;
                        else
                            sendDelivery(message, message.getGroupUserName());
                    }
                }
                // A message whose group user name is the user's own only marks that id as status
                // "2" in both tables and sets that name online; nothing else is stored.
                if (message.getGroupUserName() != null && message.getGroupUserName().equals(UserConfig.getJid())) {
                    setMessageStatus(message.getMessageID(), "2");

                    RosterController.getInstance().addOnlineUser(message.getGroupUserName(), "Online");
                    return;
                }
                if (message.getType() == CMMessage.Type.f && from.contains("g")) {
                    // Group ids start with the creator's jid; show who created the group
                    int index = from.indexOf("g");
                    // For a from of u12g7 the first g is at index 3, so admin is u12; the status
                    // reads "Created by You" when admin matches the user's jid, else "Created by"
                    // plus the stored contact name.
                    String admin = from.substring(0, index);
                    if (admin.equals(UserConfig.getJid()))
                        RosterController.getInstance().addOnlineUser(from, "Created by You");
                    else {
                        String name = ContactDatabase.getInstance().contactName(admin);
                        RosterController.getInstance().addOnlineUser(from, "Created by " + name);
                    }
                }
                // From here on the message is rewritten to the sender's name part and addressed to
                // the user, so stored rows and later lookups see these short forms.
                message.setMessageFrom(from);
                message.setMessageTo(UserConfig.getJid());

                // Group name and group picture changes only update group info and end handling; gv
                // also fires an avatar event with an empty jid and no bytes.
                if (message.getMediaType() == CMMessage.MessageType.gn) {
                    RosterController.getInstance().updateGroupInfo(message, from);
                    return;
                } else if (message.getMediaType() == CMMessage.MessageType.gv) {
                    RosterController.getInstance().updateGroupInfo(message, from);
                    EventDispatcher.fireOnavatarloaded("", null);
                    return;
                } else if (message.getMediaType() == CMMessage.MessageType.ma) {
                    // A new membership creates a roster row when none exists: it goes to the front
                    // of the shared rosterDetailsArrayList with the message "You were added", and
                    // a failure while storing it is logged without stopping the group update.
                    RosterDetails details = ContactDatabase.getInstance().getRosterInfo(StringUtils.parseName(message.getMessageFrom()));

                    if (details == null) {
                        try {
                            details = new RosterDetails(StringUtils.parseName(message.getMessageFrom()), "0");
                            RosterController.rosterDetailsArrayList.add(0, details);
                            details.setMessage("You were added");
                            details.setNickName(ContactDatabase.getInstance().contactName(mfrom));
                            details.setTime(message.getMessageTime());
                            ContactDatabase.getInstance().addRoster(details);
                            ContactDatabase.getInstance().updateRosterMessage(details);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ContactDatabase.getInstance().addUserProfileData(details);
                    }
                    // Removing with i-- keeps the index on the element that slid into the freed
                    // slot; for ["x","x","y"] with mfrom x both x entries go and ["y"] is saved.
                    ArrayList<String> leftList = ApplicationLoader.getTinyDB().getListString("left");
                    for (int i = 0; i < leftList.size(); i++) {
                        if (leftList.get(i).equals(mfrom))
                            leftList.remove(i--);
                    }
                    ApplicationLoader.getTinyDB().putListString("left", leftList);
                    Log.e("updateGroupInfo", "updateGroupInfo 2 " + mfrom);
                    RosterController.getInstance().updateGroupInfo(message, mfrom);
                    GroupEventDispatcher.fireonGrouplistener();
                    return;
                } else if (message.getMediaType() == CMMessage.MessageType.md) {
                    // The content names the removed member; when it holds the domain name it is
                    // cut to its name part before being compared with the user's jid.
                    String memberName = message.getMessageContent();
                    String member = memberName;
                    if (memberName.contains(UserConfig.getDomainName()))
                        member = StringUtils.parseName(memberName);
                    // If the user is the one removed, the group is recorded in the "left" list and
                    // a presence of type r is sent to the group address, with the conference
                    // suffix added when the address lacks it.
                    if (UserConfig.getJid().equals(member)) {
                        ArrayList<String> leftList = ApplicationLoader.getTinyDB().getListString("left");
                        leftList.add(message.getMessageFrom());
                        ApplicationLoader.getTinyDB().putListString("left", leftList);
                        Presence groupleave = new Presence(Presence.Type.r);
                        if (!message.getMessageFrom().contains(UserConfig.getConference()))
                            groupleave.setMessageTo(StringUtils.parseBareAddress(message.getMessageFrom()) + UserConfig.getConference());
                        else
                            groupleave.setMessageTo(StringUtils.parseBareAddress(message.getMessageFrom()));
                        ConnectionManager.getInstance().sendPacket(groupleave);
                    }
                    // The member row is deleted and the member list reloaded from the database
                    // before the group info is updated and listeners are fired.
                    GroupDetails gd = new GroupDetails(mfrom, member, "");
                    ContactDatabase.getInstance().deleteGroupMember(gd);
                    RosterController.getInstance().setLoadGroupMember(ContactDatabase.getInstance().loadGroupMembers(mfrom));
                    RosterController.getInstance().updateGroupInfo(message, from);
                    GroupEventDispatcher.fireonGrouplistener();
                    return;
                } else if (message.getMediaType() == CMMessage.MessageType.na) {
                    RosterController.getInstance().updateGroupInfo(message, from);
                    GroupEventDispatcher.fireonGrouplistener();
                    return;
                } else if (message.getMediaType() == CMMessage.MessageType.ml) {
                    RosterController.getInstance().updateGroupInfo(message, from);
                    GroupEventDispatcher.fireonGrouplistener();
                    return;
                } else if (message.getMediaType() == CMMessage.MessageType.al) {
                    RosterController.getInstance().updateGroupInfo(message, from);
                    GroupEventDispatcher.fireonGrouplistener();
                    return;
                } else if (message.getMediaType() == CMMessage.MessageType.t) {
                    Logs.error(" From " + message.getMessageFrom());
                    // The roster status and translator settings are looked up with the sender
                    // already cut to its name part by the rewrite above.
                    int roster_status = ContactDatabase.getInstance().checkisPresent(message.getMessageFrom());
                    // Translation runs only for senders with roster status 1, translation
                    // switched on and a positive balance. Both branches store, notify and update
                    // the roster in the same order.
                    if (roster_status == 1 && "on".equals(ContactDatabase.getInstance().getTranslaterState(message.getMessageFrom()))) {
                        String messagecontent = message.getMessageContent();
                        SharedPreferences localPrefs = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        // The balance is read with a default of 0, so a missing key skips
                        // translation while the message is still stored and shown.
                        int balance = localPrefs.getInt("PayPalCredits", 0);
                        if (balance > 0) {
                            String userLanguage = ContactDatabase.getInstance().getTranslaterLang(message.getMessageFrom());
                            FileUtils.getInstance().translating(message, userLanguage, messagecontent, balance);
                        }
                        MessageDatabase.getInstance().addMessages(message);
                        chatNotifyMessage(message, from);
                        RosterController.getInstance().updateRoster(message, from);
                    } else {
                        MessageDatabase.getInstance().addMessages(message);
                        chatNotifyMessage(message, from);
                        RosterController.getInstance().updateRoster(message, from);
                    }
                    return;
                } else {
                    // Before notifying, each media kind prepares its fields: an image without a
                    // server URL has its raster written to a file, re-encoded from that file and
                    // marked as held locally, and video or file messages without a URL are marked
                    // not held. If saving returns an empty path the image keeps its original
                    // raster.
                    if (message.getMediaType() == CMMessage.MessageType.i) {
                        if (TextUtils.isEmpty(message.getServerURL())) {
                            String localPath = FileUtils.getInstance().saveBytesToFile(message.getRaster());
                            if (!TextUtils.isEmpty(localPath)) {
                                message.setRaster(FileUtils.getInstance().encodeTobase64(localPath));
                                message.setMediaLocalURL(localPath);
                                message.setMediaUDStatus(true);
                            }
                        }
                    } else if (message.getMediaType() == CMMessage.MessageType.v) {
                        if (TextUtils.isEmpty(message.getServerURL()))
                            message.setMediaUDStatus(false);
                    } else if (message.getMediaType() == CMMessage.MessageType.fl) {
                        if (TextUtils.isEmpty(message.getServerURL()))
                            message.setMediaUDStatus(false);
                    } else if (message.getMediaType() == CMMessage.MessageType.cn) {
                        // A card's number is kept where the sender keeps its own: the media path.
                        message.setMediaLocalURL(message.getMobileNumbers());
                    } else if (message.getMediaType() == CMMessage.MessageType.lc) {
                        // The chat table keeps a place's "lat|lng|address" as the text, as its
                        // readers take it; the map picture stays the raster.
                        message.setMessageContent(null);
                        message.setMessageContent(message.getLocation());
                    }
                    // The new message is announced before it is written to the database, then
                    // chatNotifyMessage posts when that chat is the current one; setMediaUserName,
                    // the roster update and both table writes follow.
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didReceivedChatNewMessages, message);
                    packetsRecieverCenterInterface.on_didReceivedChatNewMessages(message);
                    chatNotifyMessage(message, from);

                    message.setMediaUserName(from);

                    RosterController.getInstance().updateRoster(message, from);

                    MessageDatabase.getInstance().addMessages(message);
                    MessageDatabase.getInstance().addMediaMessage(message);

                    // Auto-download applies only to messages with a server URL; the preference key
                    // is the media type's text plus w or m, upper-cased, so a type whose text is i
                    // on wifi reads the key IW, and a missing key means no download.
                    if (!TextUtils.isEmpty(message.getServerURL())) {
                        SharedPreferences localPrefs = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        int connectionStatus = NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext);
                        // 1 = wifi, 2 = mobile data; auto-download depends on the per-type setting
                        if (connectionStatus == 1) {
                            if (localPrefs.getBoolean((message.getMediaType() + "w").toUpperCase(), false))
                                FileUtils.getInstance().downloadFile(message);
                        } else if (connectionStatus == 2) {
                            if (localPrefs.getBoolean((message.getMediaType() + "m").toUpperCase(), false))
                                FileUtils.getInstance().downloadFile(message);
                        }
                    }
                }
            } else {
                sendDeliveryBlockedUser(message, from);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Sends only an acknowledgement for a message from a blocked sender; nothing is stored or
     * notified. The report is a read report when the current chat is the sender's, otherwise a
     * delivery report.
     */
    private void sendDeliveryBlockedUser(CMMessage chatMessage, String from) {
        if (chatMessage == null) return;
        if (from == null) return;
        if (!(ConnectionManager.getInstance().isAuthenticated())) return;
        try {
            String jid = "";
            // from gets the domain name appended directly when missing; no separator is added
            // here.
            if (from.contains(UserConfig.getDomainName()))
                jid = from;
            else
                jid = from + UserConfig.getDomainName();

            CMMessage newMessage = new CMMessage(jid);
            if (UserConfig.getCurrentUserJid() != null && UserConfig.getCurrentUserJid().equals(StringUtils.parseName(chatMessage.getMessageFrom()))) {
                newMessage.addExtension(new MessageReadReport(chatMessage.getMessageID(), chatMessage.getType() + ""));
                if (ConnectionManager.getInstance().isAuthenticated())
                    ConnectionManager.getInstance().sendPacket(newMessage);
            } else {
                newMessage.addExtension(new MessageDeliveryReport(chatMessage.getMessageID(), chatMessage.getType() + ""));
                if (ConnectionManager.getInstance().isAuthenticated())
                    ConnectionManager.getInstance().sendPacket(newMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the new-message event and callback only while the current chat jid equals jid; with
     * another chat or no chat open nothing happens.
     */
    private void chatNotifyMessage(CMMessage message, String jid) {
        try {
            if (UserConfig.getCurrentUserJid() != null && UserConfig.getCurrentUserJid().equals(jid)) {
                MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didReceivedChatNewMessages, message);
                packetsRecieverCenterInterface.on_didReceivedChatNewMessages(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }


    /**
     * Handles extension-only messages: delivery and read reports update message status, a group
     * invite joins the user to a group, and an event element refreshes a contact's profile card.
     * Extensions are handled in turn, except that a report of type f, or an invite failing the
     * address test, ends the scan.
     */
    private void parseNormalMessage(CMMessage message) {
        try {
            String jid = StringUtils.parseName(message.getMessageFrom());
            Collection<PacketExtension> defaultExtensions = message.getExtensions();
            if (jid == null) return;
            if (defaultExtensions == null) return;
            for (PacketExtension extension : defaultExtensions) {
                if (extension instanceof MessageDeliveryReport) {
                    MessageDeliveryReport report = ((MessageDeliveryReport) extension);
                    if (report != null) {
                        // Every delivery report is logged in the delivery-read table with the
                        // message time and read flag false; both branches then set status "2", and
                        // type f also ends the scan.
                        MessageDatabase.getInstance().addDeliveryReadMessage(report.getId(), message.getMessageTime() + "", jid, false);
                        if (report.getType().equals("f")) {
                            setMessageStatus(report.getId(), "2");
                            packetsRecieverCenterInterface.on_messageState(report.getId(), "2");
                            return;
                        } else {
                            setMessageStatus(report.getId(), "2");
                            packetsRecieverCenterInterface.on_messageState(report.getId(), "2");
                        }
                    }
                } else if (extension instanceof MessageReadReport) {
                    MessageReadReport report = ((MessageReadReport) extension);
                    if (report != null) {
                        // A read report is logged with read flag true and moves the message to
                        // status "3", except for type f, which only reaches "2" and ends the scan.
                        MessageDatabase.getInstance().addDeliveryReadMessage(report.getId(), message.getMessageTime() + "", jid, true);
                        if (report.getType().equals("f")) {
                            setMessageStatus(report.getId(), "2");
                            packetsRecieverCenterInterface.on_messageState(report.getId(), "2");
                            return;
                        } else {
                            setMessageStatus(report.getId(), "3");
                            packetsRecieverCenterInterface.on_messageState(report.getId(), "3");
                        }
                    }
                } else if (extension instanceof MUCUser) {
                    MUCUser mucUser = (MUCUser) extension;
                    if (mucUser != null) {
                        MUCUser.Invite invite = mucUser.getInvite();
                        String reason = invite.getReason();
                        String from = invite.getFrom();
                        // The invite is handled only when the sender contains the fixed conference
                        // host string or the recipient contains the conference suffix; the group
                        // jid is the name part of the recipient when it carries the suffix, else
                        // of the sender.
                        if (!message.getMessageFrom().contains("c.a.chat.example") && !message.getMessageTo().contains(UserConfig.getConference()))
                            return;
                        Log.e("MUCUser", "MUCUser");
                        String groupJid;
                        if (message.getMessageTo().contains(UserConfig.getConference())) {
                            groupJid = StringUtils.parseName(message.getMessageTo());
                        } else {
                            groupJid = StringUtils.parseName(message.getMessageFrom());
                        }

                        Log.e("MUCUser jid", "jid" + groupJid);
                        // Presence is resent and the group name requested for every accepted
                        // invite, before the reason test decides whether to join locally.
                        ConnectionManager.getInstance().sendPresence();
                        ConnectionManager.getInstance().loadGroupName(groupJid);
                        // A non-empty reason from a conference address becomes the nickname of the
                        // group's roster row, which is created at the front of the shared list
                        // when missing; the two branches differ only in that creation step.
                        if (reason != null && reason.length() > 0 && message.getMessageFrom().contains(UserConfig.getConference())) {
                            Log.e("setMessage", "1");
                            RosterDetails details = ContactDatabase.getInstance().getRosterInfo(StringUtils.parseName(message.getMessageFrom()));
                            String GroupName = "";
                            if (details == null) {
                                details = new RosterDetails(StringUtils.parseName(message.getMessageFrom()), "0");
                                RosterController.rosterDetailsArrayList.add(0, details);
                                details.setMessage("You were added");
                                details.setNickName(reason);
                                details.setTime(message.getMessageTime());
                                try {
                                    ContactDatabase.getInstance().addRoster(details);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ContactDatabase.getInstance().addUserProfileData(details);
                                // GroupName is the sender's name part with the conference suffix
                                // removed, and every "left" entry containing it is dropped; for
                                // ["g1","g2"] and GroupName g1 the list saved is ["g2"].
                                GroupName = StringUtils.parseName(message.getMessageFrom());
                                if (GroupName.contains(UserConfig.getConference()))
                                    GroupName = GroupName.replace(UserConfig.getConference(), "");
                                ArrayList<String> Newleft = new ArrayList<>();
                                ArrayList<String> leftList = ApplicationLoader.getTinyDB().getListString("left");
                                for (int i = 0; i < leftList.size(); i++) {
                                    if (leftList.get(i).contains(GroupName))
                                        leftList.remove(i--);
                                    else
                                        Newleft.add(leftList.get(i));
                                }
                                ApplicationLoader.getTinyDB().putListString("left", Newleft);
                                EventDispatcher.fireonMemberAdded(GroupName);
                            } else {
                                details.setMessage("You were added");
                                details.setNickName(reason);
                                details.setTime(message.getMessageTime());
                                ContactDatabase.getInstance().addUserProfileData(details);
                                GroupName = StringUtils.parseName(message.getMessageFrom());
                                if (GroupName.contains(UserConfig.getConference()))
                                    GroupName = GroupName.replace(UserConfig.getConference(), "");
                                ArrayList<String> Newleft = new ArrayList<>();
                                ArrayList<String> leftList = ApplicationLoader.getTinyDB().getListString("left");
                                for (int i = 0; i < leftList.size(); i++) {
                                    if (leftList.get(i).contains(GroupName))
                                        leftList.remove(i--);
                                    else
                                        Newleft.add(leftList.get(i));
                                }
                                ApplicationLoader.getTinyDB().putListString("left", Newleft);
                                EventDispatcher.fireonMemberAdded(GroupName);
                            }
                            // The invite is acknowledged to the full sender address with a
                            // delivery report of type f, whether or not the group is joined
                            // locally.
                            CMMessage sendMdid = new CMMessage(message.getMessageFrom());
                            sendMdid.addExtension(new MessageDeliveryReport(message.getMessageID(), "f"));
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                ConnectionManager.getInstance().sendPacket(sendMdid);
                            }
                            // A local membership message of type f and media type ma is built and
                            // stored so the chat records the join; its sender ends up as the
                            // inviter's name part, its content is the user's jid and its group
                            // user name is the inviter.
                            CMMessage sendMdid2 = new CMMessage(StringUtils.parseName(message.getMessageFrom()), CMMessage.Type.f);
                            sendMdid2.setMessageMediaType(CMMessage.MessageType.ma);
                            sendMdid2.setMessageContent(UserConfig.getJid());
                            sendMdid2.setMessageFrom(from);
                            sendMdid2.setMessageTime(CMTimeStamp.getCurrentTime());
                            sendMdid2.setMessageFrom(StringUtils.parseName(sendMdid2.getMessageFrom()));
                            sendMdid2.setGroupUserName(StringUtils.parseName(from));
                            MessageDatabase.getInstance().addMessages(sendMdid2);
                            Log.e("updateGroupInfo", "updateGroupInfo 1" + GroupName);
                            RosterController.getInstance().updateGroupInfo(sendMdid2, GroupName);

                            // The "left" list is filtered again here and saved only after the
                            // roster writes, the delivery ack and the callback below.
                            ArrayList<String> Newleft = new ArrayList<>();
                            ArrayList<String> leftList = ApplicationLoader.getTinyDB().getListString("left");
                            for (int i = 0; i < leftList.size(); i++) {
                                if (leftList.get(i).contains(GroupName))
                                    leftList.remove(i--);
                                else
                                    Newleft.add(leftList.get(i));
                            }
                            // addRoster runs here for both new and existing rows, followed by
                            // updateRosterMessage, and then the invite is acknowledged to the
                            // inviter through sendDelivery.
                            ContactDatabase.getInstance().addRoster(details);
                            ContactDatabase.getInstance().updateRosterMessage(details);
                            sendDelivery(message, StringUtils.parseName(from));

                            packetsRecieverCenterInterface.on_didReceivedChatNewMessages(message);
                            ApplicationLoader.getTinyDB().putListString("left", Newleft);
                            MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didReceivedNewMessages);
                            GroupEventDispatcher.fireonGrouplistener();
                        } else {
                            CMMessage sendMdid = new CMMessage(message.getMessageFrom());
                            sendMdid.addExtension(new MessageDeliveryReport(message.getMessageID(), "f"));
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                ConnectionManager.getInstance().sendPacket(sendMdid);
                            }
                        }
                    }
                } else if (extension instanceof EventElement) {
                    EventElement event = (EventElement) extension;
                    // Only events in the ev namespace act: for any contact other than the user,
                    // the stored profile is deleted and a fresh card is requested with a Vcard IQ
                    // of type ge, whose Vcard reply is handled by parseVcards.
                    if (event != null && event.getNamespace().equals("ev")) {
                        String add_from = StringUtils.parseName(message.getMessageFrom());
                        if (!UserConfig.getJid().equals(add_from)) {
                            ContactDatabase.getInstance().deleteUserProfile(add_from);
                            Vcard vcard = new Vcard(add_from, "all");
                            vcard.setType(IQ.Type.ge);
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                ConnectionManager.getInstance().sendPacket(vcard);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * Escapes the five XML special characters for text placed into raw XML, so "a<b&c" becomes
     * "a&lt;b&amp;c". Null returns null.
     */
    private static String escapeXmlText(String text) {
        if (text == null) return null;
        // The builder starts at the input length and grows as entities lengthen the text;
        // characters other than the five are copied unchanged.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Writes the same status to the roster table and the message table for one id; it posts
     * nothing, so callers send on_messageState themselves where needed.
     */
    private void setMessageStatus(String messageID, String status) {
        ContactDatabase.getInstance().updateRosterMessageStatus(messageID, status);
        MessageDatabase.getInstance().updateMessageStatus(messageID, status);
    }

    /**
     * Acknowledges a received message and, for messages not from the current chat, raises a local
     * notification. It returns early when the message or target is null, when the session is not
     * authenticated, or when NotificationController already holds this id, so a repeated id is
     * neither acknowledged nor notified twice.
     */
    private void sendDelivery(CMMessage chatMessage, String from) {
        if (chatMessage == null) return;
        if (from == null) return;
        if (!(ConnectionManager.getInstance().isAuthenticated())) {
            return;
        }
        try {
            String id = chatMessage.getMessageID();
            if (NotificationController.getInstance().isNotificationExists(id)) {
                return;
            }

            String jid = "";
            if (from.contains(UserConfig.getDomainName()))
                jid = from;
            else
                jid = from + UserConfig.getDomainName();

            CMMessage newMessage = new CMMessage(jid);
            // The current chat's messages get a read report and no notification; others get a
            // delivery report followed by the notification text built below.
            if (UserConfig.getCurrentUserJid() != null && UserConfig.getCurrentUserJid().equals(StringUtils.parseName(chatMessage.getMessageFrom()))) {
                newMessage.addExtension(new MessageReadReport(chatMessage.getMessageID(), chatMessage.getType() + ""));
                if (ConnectionManager.getInstance().isAuthenticated())
                    ConnectionManager.getInstance().sendPacket(newMessage);
            } else {
                newMessage.addExtension(new MessageDeliveryReport(chatMessage.getMessageID(), chatMessage.getType() + ""));
                if (ConnectionManager.getInstance().isAuthenticated())
                    ConnectionManager.getInstance().sendPacket(newMessage);
                String Mtype;
                // The notification text depends on the media type: t uses the content, gn, ma and
                // md pass the content to parseMType, the listed media types pass the sender's
                // name, and any other type looks up a contact name from the content first.
                if (chatMessage.getMediaType() == CMMessage.MessageType.t) {
                    Mtype = chatMessage.getMessageContent();
                } else if (chatMessage.getMediaType() == CMMessage.MessageType.gn) {
                    Mtype = StringUtils.parseMType(chatMessage.getMediaType(), chatMessage.getMessageContent());
                } else if (chatMessage.getMediaType() == CMMessage.MessageType.i
                        || chatMessage.getMediaType() == CMMessage.MessageType.v
                        || chatMessage.getMediaType() == CMMessage.MessageType.au
                        || chatMessage.getMediaType() == CMMessage.MessageType.fl
                        || chatMessage.getMediaType() == CMMessage.MessageType.lc
                        || chatMessage.getMediaType() == CMMessage.MessageType.cn) {
                    String user = StringUtils.parseName(chatMessage.getMessageFrom());
                    Mtype = StringUtils.parseMType(chatMessage.getMediaType(), user);
                } else if (chatMessage.getMediaType() == CMMessage.MessageType.ma
                        || chatMessage.getMediaType() == CMMessage.MessageType.md) {
                    String content = chatMessage.getMessageContent();
                    Mtype = StringUtils.parseMType(chatMessage.getMediaType(), content);
                } else {
                    String numberName = ContactDatabase.getInstance().contactName(StringUtils.parseName(chatMessage.getMessageContent()));
                    Mtype = StringUtils.parseMType(chatMessage.getMediaType(), numberName);
                }
                String user = null;
                String fromUser = "";
                user = StringUtils.parseName(chatMessage.getMessageFrom());
                // nr and uv messages stop after the delivery report, so they never produce a
                // notification.
                if (chatMessage.getMediaType() == CMMessage.MessageType.nr
                        || chatMessage.getMediaType() == CMMessage.MessageType.uv) {
                    return;
                }
                // Single-contact notifications are stored with the sender's contact name and the
                // text joined by a fixed separator, and the system notification is skipped for the
                // user's own jid.
                if (StringUtils.isindivisualJid(user)) {
                    fromUser = ContactDatabase.getInstance().contactName(user);

                    NotificationMessage messageModel = new NotificationMessage(user, fromUser + "@//#/./#//@" + Mtype);
                    MessageDatabase.getInstance().addNotification(messageModel);
                    if (!user.equals(UserConfig.getJid()))
                        TextMessageNotification.notify(user, Mtype);
                } else {
                    // Group notifications need a group user name; the stored title is the group
                    // name and the body joins member name, roster name and text. Only this path
                    // records the id in NotificationController, so only group messages are caught
                    // by the duplicate test above.
                    if (chatMessage.getGroupUserName() != null) {
                        String Gname = ContactDatabase.getInstance().loadGroupName(user);
                        String name = ContactDatabase.getInstance().contactName(chatMessage.getGroupUserName());

                        String roster_name = ContactDatabase.getInstance().rosterName(user);

                        NotificationMessage messageModel = new NotificationMessage(Gname, name + "@" + roster_name + "@//#/./#//@" + Mtype);

                        NotificationController.getInstance().addNotification(chatMessage.getMessageID());
                        MessageDatabase.getInstance().addNotification(messageModel);
                        if (!user.equals(UserConfig.getJid()))
                            TextMessageNotification.notify(user, Mtype);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

}
