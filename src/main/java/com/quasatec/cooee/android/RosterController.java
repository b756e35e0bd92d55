package com.quasatec.cooee.android;

import android.text.TextUtils;
import android.util.Log;

import com.quasatec.cooee.Adapter.LanguageAdapter;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.CMMessage.MessageType;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;

public class RosterController {

    private static volatile RosterController Instance = null;

    public static ArrayList<RosterDetails> rosterDetailsArrayList = new ArrayList<>();
    public LinkedHashMap<String, String> rosterCurrentState = new LinkedHashMap<>();
    public LinkedHashMap<String, String> rosterAwayState = new LinkedHashMap<>();
    private ArrayList<CMMessage> mediaImages;
    private LoadGroupMember loadGroupMember;

    public static HashMap<String, ArrayList<RosterDetails>> contacts = new HashMap<>();
    public static ArrayList<String> sortedContacts = new ArrayList<>();
    public static ArrayList<String> contactList = new ArrayList<>();

    public static RosterController getInstance() {
        RosterController RosterController = Instance;
        if (RosterController == null) {
            synchronized (RosterController.class) {
                RosterController = Instance;
                if (RosterController == null) {
                    Instance = RosterController = new RosterController();
                }
            }
        }
        return RosterController;
    }

    public void updateRosterPosition(RosterDetails rosterDetails) {
        if (rosterDetails == null) return;
        try {
            String name = removeRoster(rosterDetails.getJid());
            if (!TextUtils.isEmpty(name))
                rosterDetails.setName(name);
            rosterDetailsArrayList.add(0, rosterDetails);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void updateRosterPosition(RosterDetails rosterDetails, CMMessage.MessageType message) {
        if (rosterDetails == null) return;
        try {
            String name;
            if (message == CMMessage.MessageType.gn) {
                name = removeRoster(rosterDetails.getJid());
                if (!TextUtils.isEmpty(rosterDetails.getNickName()))
                    rosterDetails.setName(rosterDetails.getNickName());
            } else if (message == CMMessage.MessageType.gv) {
                name = removeRoster(rosterDetails.getJid());
                if (!TextUtils.isEmpty(name))
                    rosterDetails.setName(name);
            } else {
                name = removeRoster(rosterDetails.getJid());
                if (!TextUtils.isEmpty(name))
                    rosterDetails.setName(name);
            }
            rosterDetailsArrayList.add(0, rosterDetails);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void updateRosterActive(CMMessage cmMessage, String jid) {
        try {
            Log.e("updateRosterActive", "updateRosterActive");
            if (cmMessage == null) return;

            if (cmMessage.getMediaType() == MessageType.date) {
                cmMessage.setMessageMediaType(MessageType.t);
                cmMessage.setMessageContent("");
                cmMessage.setMessageTime(0L);
            }
            RosterDetails rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);
            if (rosterDetails == null) {
                rosterDetails = new RosterDetails();
                rosterDetails.setJid(jid);
                if (cmMessage.getMediaType() == MessageType.t | cmMessage.getMediaType() == MessageType.st)
                    rosterDetails.setMessage(cmMessage.getGroupUserName() == null ? cmMessage.getMessageContent() : cmMessage.getGroupUserName() + " : " + cmMessage.getMessageContent());
                else
                    rosterDetails.setMessage(cmMessage.getGroupUserName() == null ? StringUtils.parseMType(cmMessage.getMediaType()) : cmMessage.getGroupUserName() + " : " + StringUtils.parseMType(cmMessage.getMediaType()));
                rosterDetails.setMessageid(cmMessage.getMessageID());
                rosterDetails.setTime(cmMessage.getMessageTime());
                rosterDetails.setCount("0");
                rosterDetails.setMessageStatus("0");
                rosterDetails.setName(ContactDatabase.getInstance().rosterName(jid));

                if (cmMessage.getMediaType() == MessageType.gn) {
                    rosterDetails.setName(cmMessage.getMessageContent());
                }

                Log.e("", "");

                ContactDatabase.getInstance().addRoster(rosterDetails);
                rosterDetailsArrayList.add(0, rosterDetails);
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didReceivedNewMessages();

                if (ConnectionManager.getInstance().isAuthenticated()) {
                    if (rosterDetails.getJid().startsWith("br_")) {
                        return;
                    }
                }
            } else {
                rosterDetails.setJid(jid);
                rosterDetails.setMessageStatus("0");
                rosterDetails.setTime(cmMessage.getMessageTime());
                rosterDetails.setMessageid(cmMessage.getMessageID());
                if (cmMessage.getMediaType() == MessageType.t | cmMessage.getMediaType() == MessageType.st) {
                    if (cmMessage.getGroupUserName() != null && cmMessage.getGroupUserName().length() > 2)
                        rosterDetails.setMessage(ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName()) + " : " + cmMessage.getMessageContent());
                    else
                        rosterDetails.setMessage(cmMessage.getMessageContent());
                } else {
                    if (cmMessage.getGroupUserName() != null && cmMessage.getGroupUserName().length() > 2) {
                        if (TextUtils.equals(UserConfig.getJid(), cmMessage.getGroupUserName()))
                            rosterDetails.setMessage(StringUtils.parseMType(cmMessage.getMediaType()));
                        else
                            rosterDetails.setMessage(ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName()) + " : " + StringUtils.parseMType(cmMessage.getMediaType(), cmMessage.getMessageContent()));
                    } else
                        rosterDetails.setMessage(StringUtils.parseMType(cmMessage.getMediaType()));
                }
                ContactDatabase.getInstance().updateRosterMessage(rosterDetails);
                updateRosterPosition(rosterDetails);
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didReceivedNewMessages();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }


    public String removeRoster(String JID) {
        if (JID == null) return null;
        try {
            for (RosterDetails rosterDetails : rosterDetailsArrayList) {
                if (rosterDetails.getJid().equals(JID)) {
                    rosterDetailsArrayList.remove(rosterDetails);
                    return rosterDetails.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return JID;
    }

    public void updateBroadcastRoster(CMMessage cmMessage, String jid) {
        if (cmMessage == null) return;
        try {
            if (cmMessage.getMediaType() == MessageType.date) {
                cmMessage.setMessageMediaType(MessageType.t);
                cmMessage.setMessageContent("");
                cmMessage.setMessageTime(0L);
            }
            RosterDetails rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);
            if (rosterDetails == null) {
                rosterDetails = new RosterDetails();
                rosterDetails.setJid(jid);
                if (cmMessage.getMediaType() == MessageType.t | cmMessage.getMediaType() == MessageType.st)
                    rosterDetails.setMessage(cmMessage.getGroupUserName() == null ? cmMessage.getMessageContent() : cmMessage.getGroupUserName() + " : " + cmMessage.getMessageContent());
                else
                    rosterDetails.setMessage(cmMessage.getGroupUserName() == null ? StringUtils.parseMType(cmMessage.getMediaType()) : cmMessage.getGroupUserName() + " : " + StringUtils.parseMType(cmMessage.getMediaType()));
                rosterDetails.setMessageid(cmMessage.getMessageID());
                rosterDetails.setTime(cmMessage.getMessageTime());
                rosterDetails.setCount("0");
                rosterDetails.setMessageStatus("0");
                rosterDetails.setName(ContactDatabase.getInstance().rosterName(jid));

                if (cmMessage.getMediaType() == MessageType.gn) {
                    rosterDetails.setName(cmMessage.getMessageContent());
                }

                if (ConnectionManager.getInstance().isAuthenticated()) {
                    if (rosterDetails.getJid().startsWith("br_")) {
                        return;
                    }

                    if (StringUtils.isindivisualJid(jid)) {
                        id = jid;
                        if (!id.contains(UserConfig.getDomainName()))
                            id = jid + UserConfig.getDomainName();

                        name = ContactDatabase.getInstance().contactName(jid);
                        if (TextUtils.isEmpty(name))
                            name = jid;

                        IQ iq = new IQ() {public String getChildElementXML() {return "<qr xmlns='cr'>" + StringUtils.escapeForXML(id) + "," + StringUtils.escapeForXML(name) + "</qr>";}};
                        iq.setType(IQ.Type.se);
                        iq.setMessageTo("admin.messaging.example");
                        ConnectionManager.getInstance().sendPacket(iq);

                        CMMessage message = new CMMessage(id, CMMessage.Type.g);
                        message.setMessageMediaType(MessageType.nr);
                        message.setMessageContent(id);
                        ConnectionManager.getInstance().sendPacket(message);
                    }
                }
            } else {
                rosterDetails.setJid(jid);
                rosterDetails.setMessageStatus("0");
                rosterDetails.setTime(cmMessage.getMessageTime());
                rosterDetails.setMessageid(cmMessage.getMessageID());
                if (cmMessage.getMessageFrom() != null) {
                    String userName = cmMessage.getMessageFrom().contains("@") ? StringUtils.parseName(cmMessage.getMessageFrom()) : cmMessage.getMessageFrom();
                    if (UserConfig.getJid().equals(userName))
                        rosterDetails.setCount("0");
                    else
                        rosterDetails.setCount(Integer.valueOf(rosterDetails.getCount()) + 1 + "");
                }

                if (cmMessage.getMediaType() == MessageType.t | cmMessage.getMediaType() == MessageType.st) {
                    if (cmMessage.getGroupUserName() != null && cmMessage.getGroupUserName().length() > 2)
                        rosterDetails.setMessage(ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName()) + " : " + cmMessage.getMessageContent());
                    else
                        rosterDetails.setMessage(cmMessage.getMessageContent());
                } else {
                    if (cmMessage.getGroupUserName() != null && cmMessage.getGroupUserName().length() > 2) {
                        rosterDetails.setMessage((cmMessage.getGroupUserName().equalsIgnoreCase(UserConfig.getJid()) ? " You " : ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName()))
                                + " : " + StringUtils.parseMType(cmMessage.getMediaType()));
                    } else {
                        rosterDetails.setMessage(StringUtils.parseMType(cmMessage.getMediaType()));
                    }
                }
                ContactDatabase.getInstance().updateRosterMessage(rosterDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void addRosterBitmap(String avatar, String jid) {

    }

    String id, name;

    public void updateRoster(CMMessage cmMessage, String jid) {
        if (cmMessage == null) return;
        try {
            if (cmMessage.getMediaType() == MessageType.date) {
                cmMessage.setMessageMediaType(MessageType.t);
                cmMessage.setMessageContent("");
                cmMessage.setMessageTime(0L);
            }
            RosterDetails rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);
            if (rosterDetails == null) {
                rosterDetails = new RosterDetails();
                rosterDetails.setJid(jid);
                if (cmMessage.getMediaType() == MessageType.t | cmMessage.getMediaType() == MessageType.st)
                    rosterDetails.setMessage(cmMessage.getGroupUserName() == null ? cmMessage.getMessageContent() : cmMessage.getGroupUserName() + " : " + cmMessage.getMessageContent());
                else
                    rosterDetails.setMessage(cmMessage.getGroupUserName() == null ? StringUtils.parseMType(cmMessage.getMediaType()) : cmMessage.getGroupUserName() + " : " + StringUtils.parseMType(cmMessage.getMediaType()));
                rosterDetails.setMessageid(cmMessage.getMessageID());
                rosterDetails.setTime(cmMessage.getMessageTime());
                rosterDetails.setCount(cmMessage.getMessageFrom() == null || UserConfig.getJid().equals(StringUtils.parseName(cmMessage.getMessageFrom())) ? "0" : "1");
                rosterDetails.setMessageStatus("0");
                rosterDetails.setName(ContactDatabase.getInstance().rosterName(jid));

                if (cmMessage.getMediaType() == MessageType.gn) {
                    rosterDetails.setName(cmMessage.getMessageContent());
                }

                ContactDatabase.getInstance().addRoster(rosterDetails);
                rosterDetailsArrayList.add(0, rosterDetails);
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didReceivedNewMessages();

                if (ConnectionManager.getInstance().isAuthenticated()) {
                    if (rosterDetails.getJid().startsWith("br_")) {
                        return;
                    }

                    if (StringUtils.isindivisualJid(jid)) {
                        id = jid;
                        if (!id.contains(UserConfig.getDomainName()))
                            id = jid + UserConfig.getDomainName();

                        name = ContactDatabase.getInstance().contactName(jid);
                        if (TextUtils.isEmpty(name))
                            name = jid;

                        IQ iq = new IQ() {public String getChildElementXML() {return "<qr xmlns='cr'>" + StringUtils.escapeForXML(id) + "," + StringUtils.escapeForXML(name) + "</qr>";}};
                        iq.setType(IQ.Type.se);
                        iq.setMessageTo("admin.messaging.example");
                        ConnectionManager.getInstance().sendPacket(iq);

                        CMMessage message = new CMMessage(id, CMMessage.Type.g);
                        message.setMessageMediaType(MessageType.nr);
                        message.setMessageContent(id);
                        ConnectionManager.getInstance().sendPacket(message);
                    }
                }
            } else {
                rosterDetails.setJid(jid);
                rosterDetails.setMessageStatus("0");
                rosterDetails.setTime(cmMessage.getMessageTime());
                rosterDetails.setMessageid(cmMessage.getMessageID());
                if (cmMessage.getMessageFrom() != null) {
                    String userName = cmMessage.getMessageFrom().contains("@") ? StringUtils.parseName(cmMessage.getMessageFrom()) : cmMessage.getMessageFrom();
                    if (UserConfig.getJid().equals(userName))
                        rosterDetails.setCount("0");
                    else
                        rosterDetails.setCount(Integer.valueOf(rosterDetails.getCount()) + 1 + "");
                }

                if (cmMessage.getMediaType() == MessageType.t | cmMessage.getMediaType() == MessageType.st) {
                    if (cmMessage.getGroupUserName() != null && cmMessage.getGroupUserName().length() > 2)
                        rosterDetails.setMessage(ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName()) + " : " + cmMessage.getMessageContent());
                    else
                        rosterDetails.setMessage(cmMessage.getMessageContent());
                } else {
                    if (cmMessage.getMediaType() == MessageType.na) {
                        String loginName = cmMessage.getMessageContent();
                        if (loginName.contains(UserConfig.getDomainName()))
                            loginName = StringUtils.parseName(loginName);
                        rosterDetails.setMessage(UserConfig.getJid().equals(loginName) ?
                                "You are now an admin." : ContactDatabase.getInstance().contactName(loginName) + " is now an admin.");
                    } else {
                        if (cmMessage.getGroupUserName() != null && cmMessage.getGroupUserName().length() > 2) {
                            rosterDetails.setMessage((UserConfig.getJid().equals(cmMessage.getGroupUserName())?"You" :
                                    ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName())) + ":" +
                                    StringUtils.parseMType(cmMessage.getMediaType()));
                        } else {
                            if (!StringUtils.isindivisualJid(jid)) {
                                if ((UserConfig.getJid().equals(cmMessage.getGroupUserName()))) {
                                    name = "You";
                                } else {
                                    name = ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName());
                                }
                                rosterDetails.setMessage(name + ":" + StringUtils.parseMType(cmMessage.getMediaType()));
                            } else
                                rosterDetails.setMessage(StringUtils.parseMType(cmMessage.getMediaType()));
                        }
                    }
                }
                ContactDatabase.getInstance().updateRosterMessage(rosterDetails);
                updateRosterPosition(rosterDetails);
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didReceivedNewMessages();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public static HashMap<String, ArrayList<LanguageAdapter.Languages>> languages = new HashMap<>();
    public static ArrayList<String> sortedLanguages = new ArrayList<>();
    public static ArrayList<LanguageAdapter.Languages> languageList = new ArrayList<>();

    private String getParsedMessage(String replacementToNormal) {
        replacementToNormal = StringUtils.getStringByLineArray(replacementToNormal);
        replacementToNormal = StringUtils.performReplacementToNormal(replacementToNormal);
        return replacementToNormal;
    }

    private void chatNotifyMessage(CMMessage cmMessage, String jid) {
        try {
            if (UserConfig.getCurrentUserJid() != null && UserConfig.getCurrentUserJid().equals(jid))
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didReceivedChatNewMessages(cmMessage);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void updateGroupInfo(CMMessage cmMessage, String groupjid) {
        if (cmMessage == null) return;
        Log.e("updateGroupInfo","updateGroupInfo"+groupjid+cmMessage.getGroupUserName());
        try {
            RosterDetails rosterDetails = ContactDatabase.getInstance().getRosterInfo(groupjid);
            if (rosterDetails == null) {
                rosterDetails = new RosterDetails();
                rosterDetails.setJid(groupjid);
                if (ConnectionManager.getInstance().isAuthenticated()) {
                    if (StringUtils.isindivisualJid(groupjid)) {
                        id = groupjid;
                        if (!id.contains(UserConfig.getDomainName()))
                            id = groupjid + UserConfig.getDomainName();

                        name = ContactDatabase.getInstance().contactName(groupjid);
                        if (TextUtils.isEmpty(name))
                            name = groupjid;

                        IQ iq = new IQ() {public String getChildElementXML() {return "<qr xmlns='cr'>" + StringUtils.escapeForXML(id) + "," + StringUtils.escapeForXML(name) + "</qr>";}};
                        iq.setType(IQ.Type.se);
                        iq.setMessageTo("admin.messaging.example");
                        ConnectionManager.getInstance().sendPacket(iq);

                        CMMessage message = new CMMessage(id, CMMessage.Type.g);
                        message.setMessageMediaType(MessageType.nr);
                        message.setMessageContent(id);
                        ConnectionManager.getInstance().sendPacket(message);
                    }
                }
            }

            String groupsender = ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName());
            String groupmember = UserConfig.getJid().equals(StringUtils.parseName(cmMessage.getMessageContent())) ? "You " :
                    ContactDatabase.getInstance().contactName(StringUtils.parseName(cmMessage.getMessageContent()));

            if (cmMessage.getMediaType() == MessageType.gn) {
                rosterDetails.setJid(groupjid);
                rosterDetails.setNickName(cmMessage.getMessageContent());
                rosterDetails.setMessage(groupsender + " changed group subject to '" + cmMessage.getMessageContent() + "'.");
                ContactDatabase.getInstance().addUserProfileData(rosterDetails);

            } else if (cmMessage.getMediaType() == MessageType.gv) {
                rosterDetails.setMessage(groupsender + " changed group icon.");
                rosterDetails.setServerUlr(cmMessage.getServerURL());
                rosterDetails.setBytes(Base64.decode(cmMessage.getRaster()));
                rosterDetails.setLocalUrl(null);

                addRosterBitmap(cmMessage.getRaster(), groupjid);
                cmMessage.setMessageContent(cmMessage.getGroupUserName());
                ContactDatabase.getInstance().addUserProfileData(rosterDetails);

            } else if (cmMessage.getMediaType() == MessageType.na) {
                if (UserConfig.getJid().equals(StringUtils.parseName(cmMessage.getMessageContent())))
                    rosterDetails.setMessage("You are now an admin.");

                else
                    rosterDetails.setMessage(groupmember + " is now an admin.");

                cmMessage.setMessageContent(StringUtils.parseName(cmMessage.getMessageContent()));
                ContactDatabase.getInstance().updateGroupMemberDetails(new GroupDetails(rosterDetails.getJid(), cmMessage.getMessageContent(), "admin"));

            } else if (cmMessage.getMediaType() == MessageType.ma) {
                rosterDetails.setMessage(UserConfig.getJid().equals(cmMessage.getMessageContent()) ? "You were added." :
                        (UserConfig.getJid().equals(cmMessage.getGroupUserName()) ? "You" :
                                ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName())) + " added to " + groupmember);
                String jid = StringUtils.parseName(cmMessage.getMessageContent());
                if (UserConfig.getJid().equals(jid))
                    return;
                ContactDatabase.getInstance().addGroupMember(new GroupDetails(rosterDetails.getJid(), jid, "member"));
                cmMessage.setMessageFrom(groupjid);

            } else if (cmMessage.getMediaType() == MessageType.md) {
                rosterDetails.setMessage(UserConfig.getJid().equals(cmMessage.getMessageContent()) ? "You were removed." :
                        (UserConfig.getJid().equals(cmMessage.getGroupUserName()) ? "You" :
                                ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName())) + " removed " + groupmember);

                cmMessage.setMessageContent(StringUtils.parseName(cmMessage.getMessageContent()));
                ContactDatabase.getInstance().deleteGroupMember(new GroupDetails(rosterDetails.getJid(), cmMessage.getMessageContent(), "member"));
                if (UserConfig.getJid().equals(StringUtils.parseName(cmMessage.getMessageContent()))) {
                    unSubscribeGroup(groupjid);
                }
            } else if (cmMessage.getMediaType() == MessageType.ml) {
                rosterDetails.setMessage(groupmember + " was left group.");
                cmMessage.setMessageContent(StringUtils.parseName(cmMessage.getMessageContent()));
                ContactDatabase.getInstance().deleteGroupMember(new GroupDetails(rosterDetails.getJid(), cmMessage.getMessageContent(), "member"));
            } else if (cmMessage.getMediaType() == MessageType.al) {
                rosterDetails.setMessage(groupmember + " was left group.");
                cmMessage.setMessageContent(StringUtils.parseName(cmMessage.getMessageContent()));
                ContactDatabase.getInstance().deleteGroupMember(new GroupDetails(rosterDetails.getJid(), cmMessage.getMessageContent(), "admin"));
            }

            rosterDetails.setMessageStatus("0");
            rosterDetails.setTime(cmMessage.getMessageTime());
            rosterDetails.setMessageid(cmMessage.getMessageID());

            MessageDatabase.getInstance().addMessages(cmMessage);
            ContactDatabase.getInstance().updateRosterMessage(rosterDetails);
            chatNotifyMessage(cmMessage, groupjid);
            updateRosterPosition(rosterDetails, cmMessage.getMediaType());
            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didGroupInfoMessage(cmMessage);
            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didReceivedNewMessages();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private boolean unSubscribeGroup(String groupJid) {
        try {
            if (!ConnectionManager.getInstance().isAuthenticated())
                return false;
            Presence presence = new Presence(Presence.Type.r);
            ConnectionManager.getInstance().sendPacket(presence);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            return false;
        }
    }

    public void addOnlineUser(String rosterJid, String type) {
        try {
            rosterCurrentState.put(rosterJid, type);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void removeOfflineUser(String rosterJid) {
        try {
            rosterCurrentState.remove(rosterJid);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void clearRosterState() {
        try {
            rosterCurrentState.clear();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void addAwayUser(String rosterJid, String type) {
        try {
            rosterAwayState.put(rosterJid, type);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void removeAwayUser(String rosterJid) {
        try {
            rosterAwayState.remove(rosterJid);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void clearAwayUser() {
        try {
            rosterAwayState.clear();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public String getRosterState(String rosterJid) {
        try {
            return rosterCurrentState.get(rosterJid);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            return null;
        }
    }

    public String getAwayRoster(String rosterJid) {
        try {
            return rosterAwayState.get(rosterJid);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            return null;
        }
    }

    public void loadRoster() {
        ContactDatabase.getInstance().getAllRosters();
    }

    public ArrayList<CMMessage> getMediaImages(String jid) {
        try {
            if (mediaImages == null || mediaImages.isEmpty())
                mediaImages = MessageDatabase.getInstance().getPurticularUserRasterImages(jid);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return mediaImages;
    }

    public void clearMediaImages() {
        if (mediaImages != null)
            mediaImages.clear();
    }

    public LoadGroupMember getLoadGroupMember() {
        return loadGroupMember;
    }

    public void setLoadGroupMember(LoadGroupMember loadGroupMember) {
        this.loadGroupMember = loadGroupMember;
    }
}
