/*
 * Promotes a group member to admin in the background behind a non-cancelable progress dialog.
 * doInBackground validates its inputs, then sends a MUC owner IQ with an "ad" item for the member
 * to the group's conference address and waits up to 30 s. Only a reply of type rs leads on: it
 * broadcasts an na message to the group, stores a local copy, updates the group's roster row and
 * sets the member's local role to "admin". It then returns "0". Every other path returns null, and
 * onPostExecute passes the result to the delegate given at construction.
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
import org.jivesoftware.smackx.packet.MUCOwner;

public class MakeAdmin extends AsyncTask <Void, Void, String>{
    private Activity activity;
    private String getGroupJid;
    private LoadGroupMember.Item memberDetails;
    private MakeAdminDelegate makeAdminDelegate;
    /**
     * Unlike the other group tasks, the delegate comes in through the constructor and may be null.
     */
    public MakeAdmin(Activity activity, String getGroupJid, LoadGroupMember.Item memberDetails,MakeAdminDelegate makeAdminDelegate){
        this.activity = activity;
        this.getGroupJid = getGroupJid;
        this.memberDetails = memberDetails;
        this.makeAdminDelegate = makeAdminDelegate;
    }


    private ProgressDialog progressDialog;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    @Override
    protected String doInBackground(Void... params) {

        try{

            // An empty group JID, a missing member or an empty member JID returns null before any
            // network call.
            if(TextUtils.isEmpty(getGroupJid))
                return null;
            if(memberDetails == null)
                return null;
            if(TextUtils.isEmpty(memberDetails.getMemberJid()))
                return null;

            if(ConnectionManager.getInstance().isAuthenticated()){
                MUCOwner mucOwner = new MUCOwner();
                mucOwner.setMessageTo(getGroupJid+ UserConfig.getConference());
                mucOwner.setType(IQ.Type.se);
                MUCOwner.Item ad = new MUCOwner.Item("ad");
                ad.setJid(memberDetails.getMemberJid()+ UserConfig.getDomainName());
                mucOwner.addItem(ad);

                // Waits up to 30 s for the reply matched by ID.
                IQ response = (IQ) ConnectionManager.getInstance().sendAndWait(mucOwner, 30000L);
                // A null reply means the 30 s wait ran out. A reply of any type other than rs
                // skips the branch and returns the final null.
                if((response == null))
                    return null;
                else if(response!= null && response.getType().equals(IQ.Type.rs)){


                    // The broadcast carries the domain-qualified member JID. The local copy below
                    // stores the bare JID under the same message ID.
                    CMMessage cmMessage = new CMMessage(getGroupJid+ UserConfig.getConference(), CMMessage.Type.f);
                    cmMessage.setMessageMediaType(CMMessage.MessageType.na);
                    cmMessage.setMessageContent(memberDetails.getMemberJid()+ UserConfig.getDomainName());
                    ConnectionManager.getInstance().sendPacket(cmMessage);

                    CMMessage cmMessageMadeAdmin = new CMMessage();
                    cmMessageMadeAdmin.setMessageMediaType(CMMessage.MessageType.na);
                    cmMessageMadeAdmin.setMessageContent(memberDetails.getMemberJid());
                    cmMessageMadeAdmin.setMessageID(cmMessage.getMessageID());
                    cmMessageMadeAdmin.setMessageTime(CMTimeStamp.getCurrentTime());
                    cmMessageMadeAdmin.setMessageTo(getGroupJid);
                    cmMessageMadeAdmin.setMessageMine(true);
                    cmMessageMadeAdmin.setMessageFrom(UserConfig.getJid());
                    cmMessageMadeAdmin.setGroupUserName(UserConfig.getJid());
                    MessageDatabase.getInstance().addMessages(cmMessageMadeAdmin);

                    RosterDetails rosterDetails = new RosterDetails();
                    rosterDetails.setJid(getGroupJid);
                    rosterDetails.setTime(CMTimeStamp.getCurrentTime());
                    // The roster text uses the member's name from memberDetails directly, with no
                    // contact lookup.
                    rosterDetails.setMessage(memberDetails.getName()+" is now an admin.");
                    rosterDetails.setMessageStatus("4");
                    ContactDatabase.getInstance().updateRosterMessage(rosterDetails);

                    ContactDatabase.getInstance().updateGroupMemberDetails(new GroupDetails(getGroupJid,memberDetails.getMemberJid(), "admin"));
                    // Here "0" signals success, whereas GroupRemoveMember uses "1" for success and
                    // "0" for a timeout.
                    return "0";
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The body is wrapped in a try so that an exception from the dialog or the delegate is
        // reported instead of escaping on the main thread.
        try{
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if(makeAdminDelegate != null)
                makeAdminDelegate.didMakeAdmin(s);
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    public interface MakeAdminDelegate{
        void didMakeAdmin(String s);
    }
}
