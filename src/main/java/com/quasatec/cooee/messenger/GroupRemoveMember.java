/*
 * Removes a member from a group chat in the background while a non-cancelable progress dialog
 * blocks the activity. doInBackground sends a MUC admin IQ to the group's conference address and
 * waits up to 15 s. On any reply it broadcasts a removal message to the group, stores a matching
 * local message, updates the group's roster row and deletes the member from the local member
 * table. onPostExecute closes the dialog and hands the result to the optional delegate: "1" after
 * a reply, "0" on timeout, and null on bad input, no authenticated connection or an exception.
 */
package com.quasatec.cooee.messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageDatabase;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoadGroupMember;

public class GroupRemoveMember extends AsyncTask <Void, Void, String> {
    private Activity activity;
    private String groupJid;
    private LoadGroupMember.Item memberDetails;
    private GroupMemberRemoveDelegate delegate;
    /**
     * The delegate is not a constructor argument and must be set through setDelegate before the
     * task finishes.
     */
    public GroupRemoveMember(Activity activity, String groupJid, LoadGroupMember.Item memberDetails){
        this.activity = activity;
        this.groupJid = groupJid;
        this.memberDetails = memberDetails;
    }


    private ProgressDialog progressDialog;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void setDelegate(GroupMemberRemoveDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Without a delegate the result string is simply dropped.
        if(delegate !=null)
            delegate.didRemovedMember(result);
    }

    public interface GroupMemberRemoveDelegate{
        void didRemovedMember(String result);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try{


            // Missing member, member JID or group JID ends the task with null before any network
            // use. An unauthenticated connection also reaches the final null.
            if(memberDetails == null)
                return null;
            if(memberDetails.getMemberJid() == null){
                return null;
            }
            if(groupJid == null){
                return null;
            }
            if(ConnectionManager.getInstance().isAuthenticated()) {

                {
                    org.jivesoftware.smackx.packet.MUCAdmin iq = new org.jivesoftware.smackx.packet.MUCAdmin();
                    // The group address is the bare group JID plus the conference suffix; the
                    // member's JID gets the domain suffix below.
                    iq.setMessageTo(groupJid+ UserConfig.getConference());
                    iq.setType(org.jivesoftware.smack.packet.IQ.Type.se);
                    org.jivesoftware.smackx.packet.MUCAdmin.Item item;

                    // Item arguments "nn" and null are passed as they stand to build the admin
                    // change.
                    item = new org.jivesoftware.smackx.packet.MUCAdmin.Item("nn", null);
                    item.setJid(memberDetails.getMemberJid()+ UserConfig.getDomainName());
                    iq.addItem(item);
                    // Waits at most 15000 ms for the reply with this IQ's ID.
                    IQ response = (IQ) ConnectionManager.getInstance().sendAndWait(iq, 15000L);
                    // A null reply means nothing with this IQ's ID arrived within the timeout. Any
                    // non-null reply, whatever its type, takes the success path.
                    if (response == null) {
                        return "0";
                    } else {


                        // The group broadcast carries the domain-qualified member JID as its
                        // content.
                        CMMessage cmMessage = new CMMessage(groupJid+ UserConfig.getConference(), CMMessage.Type.f);
                        cmMessage.setMessageMediaType(CMMessage.MessageType.md);
                        cmMessage.setMessageContent(memberDetails.getMemberJid()+ UserConfig.getDomainName());
                        ConnectionManager.getInstance().sendPacket(cmMessage);

                        // The local copy reuses the sent message's ID, so the stored record and
                        // the outgoing packet share one ID. The stored copy holds bare JIDs and is
                        // marked as sent by this user.
                        CMMessage cmMessageGroupRemove = new CMMessage();
                        cmMessageGroupRemove.setMessageMediaType(CMMessage.MessageType.md);
                        cmMessageGroupRemove.setMessageContent(memberDetails.getMemberJid());
                        cmMessageGroupRemove.setMessageID(cmMessage.getMessageID());
                        cmMessageGroupRemove.setMessageTime(CMTimeStamp.getCurrentTime());
                        cmMessageGroupRemove.setMessageTo(groupJid);
                        cmMessageGroupRemove.setMessageMine(true);
                        cmMessageGroupRemove.setMessageFrom(UserConfig.getJid());
                        cmMessageGroupRemove.setGroupUserName(UserConfig.getJid());
                        MessageDatabase.getInstance().addMessages(cmMessageGroupRemove);

                        RosterDetails rosterDetails = new RosterDetails();

                        rosterDetails.setJid(groupJid);
                        rosterDetails.setTime(CMTimeStamp.getCurrentTime());
                        // If the contact name looked up for the member contains the domain suffix,
                        // the literal "@xmpp.example" is stripped from it. Otherwise the bare
                        // member JID is used. That value is looked up again to get the display
                        // name for the roster text.
                        String memberJid = ContactDatabase.getInstance().contactName(memberDetails.getMemberJid());
                        if(!TextUtils.isEmpty(memberJid) && memberJid.contains(UserConfig.getDomainName()))
                            memberJid = memberJid.replace("@xmpp.example","");
                        else {
                            memberJid = memberDetails.getMemberJid();
                        }
                        String username = ContactDatabase.getInstance().contactName(memberJid);
                        rosterDetails.setMessage("You removed to "+username+".");
                        // The roster row is written with message status "4", the same value
                        // MakeAdmin uses.
                        rosterDetails.setMessageStatus("4");
                        ContactDatabase.getInstance().updateRosterMessage(rosterDetails);


                        // The local member row is removed by group and member JID, with "admin"
                        // passed as the role argument.
                        ContactDatabase.getInstance().deleteGroupMember(new GroupDetails(groupJid,memberDetails.getMemberJid(),"admin"));
                        return "1";
                    }
                }
            }


        }catch (Exception e){
            // Failures are printed and reported, then fall through to a null result, just like an
            // unauthenticated connection.
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return null;
    }
}
