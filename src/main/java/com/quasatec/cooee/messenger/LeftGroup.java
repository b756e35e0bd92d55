/*
 * Leaves a group chat in the background behind a non-cancelable progress dialog and reports true
 * or false to an optional delegate. When the user owns the group, it first sends a MUC admin IQ
 * handing ownership to newAdminJid and waits up to 30 s. A reply of type IQ.Type.j aborts the
 * task; a reply of type rs records the new owner locally. It then sends a leave notice to the
 * group and waits up to 30 s for a reply. Next it marks the group as left in the local roster and
 * message tables. Only when the reply carries a leave media type does it send a presence to the
 * conference address and return true.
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
import org.jivesoftware.smack.packet.Presence;

public class LeftGroup  extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private String groupJid,newAdminJid;
    private MemberLeftDelegate delegate;
    private boolean isSelfOwner;
    /**
     * Use this constructor when the user owns the group, so a successor JID is available for the
     * ownership transfer.
     */
    public LeftGroup(Activity activity, boolean isSelfOwner,String groupJid,String newAdminJid){
        this.activity = activity;
        this.groupJid = groupJid;
        this.newAdminJid = newAdminJid;
        this.isSelfOwner = isSelfOwner;
    }
    /**
     * newAdminJid stays null here, so with isSelfOwner true doInBackground returns false before
     * sending anything.
     */
    public LeftGroup(Activity activity, boolean isSelfOwner,String groupJid){
        this.activity = activity;
        this.groupJid = groupJid;
        this.isSelfOwner = isSelfOwner;
    }

    private ProgressDialog progressDialog;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("please wait");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try{

            CMMessage.MessageType messageType;
            if(isSelfOwner){
                // An owner cannot leave without a successor. A null or empty newAdminJid returns
                // false before any network call.
                if(TextUtils.isEmpty(newAdminJid)){
                    return false;
                }
                org.jivesoftware.smackx.packet.MUCAdmin iq = new org.jivesoftware.smackx.packet.MUCAdmin();
                iq.setMessageTo(groupJid+ UserConfig.getConference());
                iq.setType(org.jivesoftware.smack.packet.IQ.Type.se);
                org.jivesoftware.smackx.packet.MUCAdmin.Item item;

                // The item is built with the roles "ow" and "mr" as they stand, targeting the
                // domain-qualified successor JID.
                item = new org.jivesoftware.smackx.packet.MUCAdmin.Item("ow", "mr");
                item.setJid(newAdminJid+ UserConfig.getDomainName());
                iq.addItem(item);
                IQ response = (IQ) ConnectionManager.getInstance().sendAndWait(iq, 30000L);
                // A timeout (null reply) is not treated as failure: the leave still goes ahead.
                // Reply types other than j and rs also continue, without updating the local owner.
                if (response != null) {
                    if(response.getType() == IQ.Type.j)
                        return false;
                    else if(response.getType() == IQ.Type.rs){
                        ContactDatabase.getInstance().updateGroupMemberDetails(new GroupDetails(groupJid,newAdminJid,"owner"));
                    }
                }
                // Owners announce their departure with media type al and other members with ml. A
                // reply of either type counts as confirmation below.
                messageType = CMMessage.MessageType.al;
            }
            else{
                messageType = CMMessage.MessageType.ml;
            }
            CMMessage cmMessageLeft = new CMMessage(groupJid+ UserConfig.getConference(), CMMessage.Type.f);
            cmMessageLeft.setMessageMediaType(messageType);
            cmMessageLeft.setMessageContent(UserConfig.getJid()+ UserConfig.getDomainName());
            // Without an authenticated connection nothing is sent and nothing local changes, so
            // the result is false. Any ownership transfer made above stays in effect.
            if(ConnectionManager.getInstance().isAuthenticated()) {
                CMMessage response = (CMMessage) ConnectionManager.getInstance().sendAndWait(cmMessageLeft, 30000L);
                // Local records are marked as left right after the wait, whether or not a reply
                // came. A false result can therefore still leave the group shown as left.
                removeMember();
                if( response != null && (response.getMediaType() == CMMessage.MessageType.ml || response.getMediaType() == CMMessage.MessageType.al)){
                    // The presence of type r is sent only after a confirming reply, addressed to
                    // the group's conference address.
                    Presence presence = new Presence(Presence.Type.r);
                    presence.setMessageTo(groupJid+UserConfig.getConference());
                    ConnectionManager.getInstance().sendPacket(presence);
                    return true;

                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return false;
    }

    public void setDelegate(MemberLeftDelegate delegate) {
        this.delegate = delegate;
    }

    public interface MemberLeftDelegate{
        void didMemberLeft(final Boolean isLeft);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The dialog is dismissed only if it is still showing, then the result goes to the
        // delegate if one was set.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if(delegate != null)
            delegate.didMemberLeft(result);
    }

    /**
     * Marks the group as left in the roster and message tables.
     */
    private void removeMember(){
        try{

            // update roster entry and add a left-group message.
            RosterDetails rosterDetails = ContactDatabase.getInstance().getRosterInfo(groupJid);
            // If the group has no roster row, neither the roster update nor the local message is
            // written.
            if(rosterDetails !=null) {
                rosterDetails.setMessage("You left group.");
                rosterDetails.setTime(CMTimeStamp.getCurrentTime());
                // The message ID is the current timestamp as a string. The stored message reuses
                // it, so both records share one ID.
                rosterDetails.setMessageid(""+CMTimeStamp.getCurrentTime());
                ContactDatabase.getInstance().updateRosterMessage(rosterDetails);

                CMMessage cmMessage = new CMMessage();
                // The stored message always uses media type ml, even when an owner left with al.
                cmMessage.setMessageMediaType(CMMessage.MessageType.ml);
                cmMessage.setMessageContent(UserConfig.getJid());
                cmMessage.setMessageID(rosterDetails.getMessageid());
                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                cmMessage.setMessageTo(groupJid);
                cmMessage.setMessageMine(true);
                cmMessage.setMessageFrom(UserConfig.getJid());
                cmMessage.setGroupUserName(UserConfig.getJid());
                MessageDatabase.getInstance().addMessages(cmMessage);
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
}
