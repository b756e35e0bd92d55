/*
 * Creates a multi-user chat group through a chain of blocking request-and-reply steps on the
 * background thread. The steps are: ask the server for a group id, join the room with an initial
 * presence, submit the room configuration form when the room reports it was just created (status
 * 201), then register the group with a cr query. When registration succeeds, rosterResultParse
 * subscribes to the group, invites each selected jid and stores the group locally. onPostExecute
 * then requests the member list, uploads a pending group image saved under GroupImageURL,
 * dismisses the dialog and notifies the delegate. The gid and presence fields carry state between
 * steps and are read by the IQ builders, so those builders only work after the matching step has
 * run.
 */
package com.quasatec.cooee.messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.ImageResizer;
import com.quasatec.cooee.android.UploadProfile;
import com.quasatec.cooee.android.Utilities;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.packet.MUCName;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.SetOwnProfile;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCUser;

public class CreateGroup extends AsyncTask<Void, Void, String> {
	
	private ProgressDialog progressDialog;
	private String groupName, gid;
	private ArrayList<String> jidList;
	private Activity mContext;
	private CreateGroupDelegate delegate;
	private Presence presence;
	
	public CreateGroup(Activity context,String groupName,ArrayList<String> jidList){
		this.mContext = context;
		this.jidList = jidList;
		this.groupName = groupName;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressDialog  = new ProgressDialog(mContext);
		progressDialog.setMessage("please wait...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Returns an empty string when the connection is found unauthenticated at any checkpoint, and
	 * null when a reply is missing or of type j. Every other path returns "1", including a caught
	 * exception, an empty gid, a first reply of another type, or a room that does not report 201.
	 */
	@Override
	protected String doInBackground(Void... params) {
		try {

			if(!ConnectionManager.getInstance().isAuthenticated()) {
				return "";
			}
			
			MUCName mucName = new MUCName();
			mucName.setType(IQ.Type.ge);
			mucName.setMessageTo(UserConfig.getDomainName().substring(1));
			mucName.setMessageFrom(UserConfig.getJid()+UserConfig.getDomainName());
			
			// Each wait lasts up to 20 seconds. cancel() then removes the collector whether or not
			// a reply came.
			PacketCollector collector = ConnectionManager.getInstance().createPacketCollector(new PacketIDFilter(mucName.getMessageID()));		
			
			if(!ConnectionManager.getInstance().isAuthenticated()) {
				return "";
			}
			
			ConnectionManager.getInstance().sendPacket(mucName);
			MUCName result = (MUCName)collector.nextResult(20000L);
			collector.cancel();
				
			if(result==null){
				return null;
			}else if(result.getType()==IQ.Type.j){
				return null;
			}else if(result.getType()==IQ.Type.rs){
				if(!TextUtils.isEmpty(result.getGid())){
					
					// The room address is the returned id plus the conference suffix. For example,
					// an id abc becomes abc followed by UserConfig.getConference().
					gid = result.getGid() + UserConfig.getConference();
					
					// This local presence hides the field. The reply stored in this.presence is
					// what groupConfigureIQ and rosterResultParse read later.
					Presence presence = new Presence();
				    presence.addExtension(new MUCInitialPresence());
				    // Joins the room with this user's jid as the nickname resource.
				    presence.setMessageTo(gid+"/"+UserConfig.getJid());
					
					if(!ConnectionManager.getInstance().isAuthenticated()) {
						return "";
					}
					
					collector = ConnectionManager.getInstance().createPacketCollector(new PacketIDFilter(presence.getMessageID()));												
					ConnectionManager.getInstance().sendPacket(presence);
					this.presence = (Presence) collector.nextResult(20000L);
					collector.cancel();
					
					if(this.presence == null) {
						return null;
					}
					
					MUCUser mucUser = getMUCUserExtension(this.presence);
					
					// In multi-user chat, status code 201 means the room was just created and
					// still needs configuring. Any other status skips configuration and
					// registration.
					if((mucUser != null) && (mucUser.getStatus() != null) && "201".equals(mucUser.getStatus().getCode())) {
						
						// Sent to the bare room address taken from the sender of the join reply.
						groupConfigureIQ.setMessageTo(StringUtils.parseBareAddress(this.presence.getMessageFrom()));
						groupConfigureIQ.setType(IQ.Type.se);
						
						if(!ConnectionManager.getInstance().isAuthenticated()) {
							return "";
						}
									
						collector = ConnectionManager.getInstance().createPacketCollector(new PacketIDFilter(groupConfigureIQ.getMessageID()));												
						ConnectionManager.getInstance().sendPacket(groupConfigureIQ);
						IQ response = (IQ) collector.nextResult(20000L);
						collector.cancel();
						
						if(response == null) {
							return null;
						}
						
						if(response.getType() == IQ.Type.j) {
							return null;
						}
						
						if(response.getType()==IQ.Type.rs) {
							
							// The registration body is the gid and the escaped group name joined
							// by a comma, for example "gid,Team &amp; Co".
							IQ createIQ = new IQ() {								
								@Override
								public String getChildElementXML() {
									return "<qr xmlns=\"cr\">"+gid+","+escapedGroupName()+"</qr>";
								}
							};
							
							createIQ.setType(IQ.Type.se);
							createIQ.setMessageTo(UserConfig.getDomainName().substring(1));
							
							// the collector must exist before sending, or a fast reply is missed
							collector = ConnectionManager.getInstance().createPacketCollector(new PacketIDFilter(createIQ.getMessageID()));
							ConnectionManager.getInstance().sendPacket(createIQ);
							
							IQ iq = (IQ)collector.nextResult(20000L);
							collector.cancel();		
							
							if(iq == null) {
								return null;
							}
							
							if(iq.getType()==IQ.Type.rs){
								// Only an rs reply runs the follow-up. Any other type still ends
								// with "1".
								rosterResultParse();				
							}
							
						}
						
					}					
					
				}			
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		return "1";
	}

	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			
			// Runs whenever a gid was obtained, even if a later step failed.
			if(gid!=null){
				LoadGroupMember load = new LoadGroupMember();
				// Adds the conference suffix only when gid does not already contain it.
				if(gid.contains(UserConfig.getConference())){
					load.setGroupJid(gid);
				}else{
					load.setGroupJid(gid+UserConfig.getConference());
				}
				
				if(ConnectionManager.getInstance().isAuthenticated()) {
					ConnectionManager.getInstance().sendPacket(load);
				}
			}
			
			SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			// The pending image path is removed before the upload starts. So when a gid exists,
			// the image is tried at most once whether or not the upload succeeds.
			final String path = preferences.getString("GroupImageURL", null);					
			if(path!=null && gid!=null){
				preferences.edit().remove("GroupImageURL").commit();
				// Uploads only when the file exists and NetworkUtil reports a status other than 0.
				if(new File(path).exists() && NetworkUtil.getConnectivityStatus(mContext) != 0){
					UploadProfile upd = new UploadProfile(path);
					upd.setUploadProfileDelegate(new UploadProfile.UploadProfileDelegate() {
						@Override
						public void didUploadProfile(final String uploadResult) {
							if(uploadResult==null){
								Toast.makeText(mContext, "Failed to update profile, Try again", Toast.LENGTH_LONG).show();
							}else {
								// updateProfile blocks while waiting for a reply, so it is posted
								// to Utilities.stageQueue rather than run in the callback.
								Utilities.stageQueue.postRunnable(new Runnable() {
									@Override
									public void run() {
										updateProfile(uploadResult, path);
									}
								});
							}
						}
					});
					// From API 11 on, the upload runs on the thread pool instead of queueing
					// behind other AsyncTasks on the default serial executor.
					if (Build.VERSION.SDK_INT >= 11){
						upd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
					}else{
						upd.execute(new Void[]{});
					}		
				}				
			}
			
			if(progressDialog!=null&&progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// The delegate receives the doInBackground result ("", null or "1") and is then told
			// the task is done.
			if(delegate!=null) {
				delegate.didGroupCreate(result);
				delegate.didTaskDone();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}
	
	

	public interface CreateGroupDelegate {
		public void didGroupCreate(String result);
		public void didTaskDone();
	}
	public void setDelegate(CreateGroupDelegate delegate) {
		this.delegate = delegate;
	}
	
	// group name escaped for use inside XML
	private String escapedGroupName() {
		return groupName == null ? null : TextUtils.htmlEncode(groupName);
	}
	
	/**
	 * Builds the configuration form: the room name is the local part of the join reply's sender,
	 * and the description is the escaped group name after a leading space. The form also sets the
	 * room non-public, persistent and open to invites. It needs the presence field set before it
	 * is serialised.
	 */
	private IQ groupConfigureIQ = new IQ() {
		
		@Override
		public String getChildElementXML() {
			return "<qr xmlns='jo'><x xmlns='xdt' e='submit'><field var='FORM_TYPE' type='hidden'><value>jr</value></field><field var='muc#roomconfig_roomname' type='text-single'><value>"
					+ StringUtils.parseName(presence.getMessageFrom())
					+ "</value></field><field var='muc#roomconfig_roomdesc' type='text-single'><value> "
					+ escapedGroupName()
					+ "</value></field><field var='muc#roomconfig_publicroom' type='boolean'><value>0</value></field><field var='muc#roomconfig_persistentroom' type='boolean'><value>1</value></field><field var='muc#roomconfig_allowinvites' type='boolean'><value>1</value></field></x></qr>";
		}
	};
	
	/**
	 * Called only after the cr registration succeeds. It sends a presence of type scd to the
	 * group, then an invite and a membership message for each selected jid. Finally it saves the
	 * group as a local contact and profile, using the pending image path if that file still
	 * exists.
	 */
	private void  rosterResultParse(){
		try {
			
			if(gid!=null) {
				
				if(ConnectionManager.getInstance().isAuthenticated()) {
					
					org.jivesoftware.smack.packet.Presence sendSubscription = new org.jivesoftware.smack.packet.Presence(Presence.Type.scd);
					sendSubscription.setMessageTo(gid);					
					ConnectionManager.getInstance().sendPacket(sendSubscription);
					
					if(jidList!=null&&!jidList.isEmpty()){
						
						for (String jid : jidList) {
								
							CMMessage sendInvite = new CMMessage(StringUtils.parseBareAddress(presence.getMessageFrom()));
							// The message id is the current time in milliseconds, so invites sent
							// within the same millisecond share an id.
							sendInvite.setMessageID(""+System.currentTimeMillis());
							
							MUCUser mucUser = new MUCUser();
							MUCUser.Invite invite = new MUCUser.Invite();
							
							// For example, bob becomes bob plus the domain name. A jid that
							// already contains the domain is kept as it is.
							if(!jid.contains(UserConfig.getDomainName())){
								jid = jid+UserConfig.getDomainName();
							}
							
							invite.setTo(jid);
							invite.setReason(groupName);
							
							mucUser.setInvite(invite);
							
							sendInvite.addExtension(mucUser);
							
							Log.e("PCK_cr", ""+sendInvite.toXML());
							ConnectionManager.getInstance().sendPacket(sendInvite);
							
							// A type f message with media type ma carries the invited jid as its
							// content, sent to the room's bare address.
							CMMessage sendMucGroup = new CMMessage(StringUtils.parseBareAddress(presence.getMessageFrom()),CMMessage.Type.f);
							sendMucGroup.setMessageMediaType(CMMessage.MessageType.ma);
							sendMucGroup.setMessageContent(jid);
							
							Log.e("PCK_ma", ""+sendMucGroup.toXML());
							ConnectionManager.getInstance().sendPacket(sendMucGroup);	
							
						}						
					}
					
					RosterDetails roster = new RosterDetails();
					SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
					String path = preferences.getString("GroupImageURL", null);
					if(path!=null){
						if(new File(path).exists()){
							roster.setLocalUrl(path);
						}
					}
					
					// The group is stored under the local part of gid.
					roster.setJid(StringUtils.parseName(gid));
					roster.setName(groupName);
					roster.setNickName(groupName);
					roster.setTime(CMTimeStamp.getCurrentTime());
					roster.setMessage("You were created group");
					
					ContactDatabase.getInstance().addRoster(roster);
					ContactDatabase.getInstance().addUserProfileData(roster);
				}
				// The listener is notified even when the connection was unauthenticated and
				// nothing was sent or stored.
				CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didGroupCreate();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}
	
	/**
	 * Returns early on an empty url, path or gid. If not authenticated it calls
	 * initPushConnection, then sends regardless. SetOwnProfile carries the group's base64 image
	 * and url, and the reply wait lasts up to 21 seconds. The local profile, with the image path
	 * and decoded bytes, is saved only on an rs reply.
	 */
	private void updateProfile(final String url,final String path){
		try {
			if(TextUtils.isEmpty(url)){
				return;
			}
			
			if(TextUtils.isEmpty(path)) {
				return;
			}
			
			if(TextUtils.isEmpty(gid)) {
				return;
			}			
			
			if(!ConnectionManager.getInstance().isAuthenticated()) {
				ConnectionManager.getInstance().initPushConnection();
			}			
			
			if(UserConfig.getJid()!=null){
				
				SetOwnProfile iq = new SetOwnProfile();
				iq.setType(IQ.Type.se);
				iq.setJid(gid);
				iq.setIsnew("n=\"1\"");
								
				RosterDetails details = new RosterDetails(StringUtils.parseName(gid),"0");
				// path was already checked as non-empty above, so this branch always runs here.
				// Image data and bytes are set only when ImageResizer returns a base64 string.
				if(!TextUtils.isEmpty(path)){
					String base64 = ImageResizer.convertIntoBase(path);
					if(base64!=null){
						iq.setImageData(base64);
					}					
					iq.setUrl(url);					
					details.setLocalUrl(path);
					if(base64!=null){
						details.setBytes(Base64.decode(base64));
					}
				}					
				
				PacketCollector collector = ConnectionManager.getInstance().createPacketCollector(new PacketIDFilter(iq.getMessageID()));						
				ConnectionManager.getInstance().sendPacket(iq);
				IQ result = (IQ)collector.nextResult(21000L);
				collector.cancel();
				
				if(result!=null&&result.getType()==IQ.Type.rs){					
					ContactDatabase.getInstance().addUserProfileData(details);					
				}				
			}			
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}
	
	/**
	 * Returns the x extension in namespace mu, or null for a null packet or when there is no such
	 * extension.
	 */
	private MUCUser getMUCUserExtension(Packet packet) {
        if (packet != null) {
            return (MUCUser) packet.getExtension("x",
                    "mu");
        }
        return null;
    }

}
