/*
 * Shows the details of one stored message. The message itself is drawn as a chat cell over the
 * wallpaper. Below it comes either the single recipient's read and delivery times or, for a group,
 * lists of members who read or received it. The arguments "jid" and "id" pick the conversation and
 * the message. Both onFragmentCreate and createView read them and register this fragment with
 * CMPacketListener. Of the packet callbacks, only on_messageState does any work: it reloads
 * messages into a fresh ChatAdapter and updates the status of the message whose id matches.
 */
package com.quasatec.cooee.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.Adapter.MessageInfoAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Cells.ChatDocumentCell;
import com.quasatec.cooee.Cells.ChatLocationCell;
import com.quasatec.cooee.Cells.ChatMediaCell;
import com.quasatec.cooee.Cells.ChatTextCell;
import com.quasatec.cooee.Cells.ContactCell;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.MessageInfo;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.messenger.CMPacketListener;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

public class MessageInfoActivity extends BaseFragment implements PacketsRecieverCenter{
	/**
	 * For one-to-one chats linearLayoutSinglleUserRD is the read/delivered time panel; for groups
	 * it is reassigned to the delivered section, while lenear holds the read section.
	 */
	private LinearLayout  linearLayoutSinglleUserRD,lenear;
	/**
	 * cmMessages and chatAdapter are filled only inside on_messageState; currentMessages is the
	 * limit passed to readAllMessages there.
	 */
	private ArrayList<CMMessage> cmMessages = new ArrayList<CMMessage>();
	private LayoutListView chatListView;
	private TextView readTime,delTime;
	private ChatAdapter chatAdapter;
	/**
	 * When this stays null, createView inflates nothing and returns a null fragmentView.
	 */
	private String packetID = null;
	private String jid;
	private int currentMessages = 25;
	private MessageInfoAdapter infoAdapter;
	private ListView lvReadList,lvDeliveredList;
	private RelativeLayout rlParentInclude;

	public MessageInfoActivity(Bundle args){
		super(args);
		this.arguments = args;
	}


	@Override
	public boolean onFragmentCreate() {
		// With null arguments jid and packetID stay null here.
		if(arguments!=null){
			jid = arguments.getString("jid");
			packetID = arguments.getString("id");
		}
		// Registering this fragment is what routes the on_ callbacks below to it.
		CMPacketListener.getInstance().setInterface(this);
		return super.onFragmentCreate();
	}



	@Override
	public View createView(LayoutInflater inflater, final ViewGroup container) {
		// The view is built once; on later calls it is detached from its old parent so it can be
		// attached to the new container, since an Android view may have only one parent.
		if (fragmentView == null) {
			jid =arguments.getString("jid");
			packetID =arguments.getString("id");
			CMPacketListener.getInstance().setInterface(this);
			/****************** Action Bar *********************/
			actionBar.setBackgroundColor(0xFF4DB6AC);
			actionBar.setItemsBackground(R.drawable.bar_selector);
			actionBar.setBackButtonImage(R.drawable.ic_action_back);
			actionBar.setTitle("Message Info");
			actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
				@Override
				public void onItemClick(final int id) {
					// Only id -1 is handled, and it closes the fragment; any other menu id is
					// ignored.
					if (id == -1) {
						finishFragment();
					} 
				}
			});
			try {
				if(packetID !=null){
					fragmentView = inflater.inflate(R.layout.activity_msg_info, container, false);
					rlParentInclude = (RelativeLayout) fragmentView.findViewById(R.id.relativeLayoutInclude);
					rlParentInclude.setBackground(ApplicationLoader.getCachedWallpaper());
					// Must run after rlParentInclude is found and its wallpaper set, because
					// loadChatMessage adds the message cell into that layout.
					loadChatMessage();
					// isindivisualJid chooses between the single-recipient time panel and the two
					// group lists.
					if(StringUtils.isindivisualJid(jid)){

						linearLayoutSinglleUserRD = (LinearLayout) fragmentView.findViewById(R.id.linearLayoutSinglleUserRD);
						readTime = (TextView) fragmentView.findViewById(R.id.readTime);
						delTime = (TextView) fragmentView.findViewById(R.id.delTime);
						linearLayoutSinglleUserRD.setVisibility(View.VISIBLE);
						// A null result leaves both TextViews with their layout text; a date of 0
						// means the event has not happened and is shown as "----".
						MessageInfo reda = MessageDatabase.getInstance().singleMessageReadDel(packetID);
						if (reda!=null) {
							if(reda.readDate == 0){
								readTime.setText("----");
							}else{
								readTime.setText(CMTimeStamp.getMessageInfoTime(Long.valueOf(reda.readDate)));    			}
							if(reda.deleveryDate == 0){
								delTime.setText("----");
							}else{
								delTime.setText(CMTimeStamp.getMessageInfoTime(Long.valueOf(reda.deleveryDate)));	
							}
						}
					} else{
						// The same field now points at the group delivered section so loadRead can
						// hide it when no member has received the message.
						linearLayoutSinglleUserRD = (LinearLayout) fragmentView.findViewById(R.id.linearLayoutGroup);
						lenear = (LinearLayout) fragmentView.findViewById(R.id.linearLayoutGroupRead);
						lvReadList = (ListView) fragmentView.findViewById(R.id.listViewRead);
						lvDeliveredList = (ListView) fragmentView.findViewById(R.id.listViewDeli);
						linearLayoutSinglleUserRD.setVisibility(View.VISIBLE);
						lenear.setVisibility(View.VISIBLE);
						loadRead();
					}
				}}catch(Exception e){
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
		} else {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}
		return fragmentView;
	}
	

	/**
	 * Fills the group lists: readGroupReadDel(packetID, true) supplies the read list and
	 * groupMessageInfo(packetID, false) the delivered list. An empty result hides its section
	 * instead of showing an empty list. Each filled list is then stretched to the full height of
	 * its rows.
	 */
	private void loadRead() {
		ArrayList<MessageInfo> readOnly =	 MessageDatabase.getInstance().readGroupReadDel(packetID, true);
		if (!readOnly.isEmpty()) {
			// infoAdapter is overwritten by the delivered list below, so after loadRead it holds
			// the delivered adapter when that list is non-empty.
			infoAdapter = new MessageInfoAdapter(getParentActivity(), R.layout.message_read_row, readOnly);	
			lvReadList.setAdapter(infoAdapter); 
			setListViewHeightBasedOnChildren(lvReadList);
		} else
			lenear.setVisibility(View.GONE);
		
		ArrayList<MessageInfo> readDel =	 MessageDatabase.getInstance().groupMessageInfo(packetID, false);
		if (!readDel.isEmpty()) {
			infoAdapter = new MessageInfoAdapter(getParentActivity(), R.layout.message_read_row, readDel);	
			lvDeliveredList.setAdapter(infoAdapter); 
			setListViewHeightBasedOnChildren(lvDeliveredList);
		} else
			linearLayoutSinglleUserRD.setVisibility(View.GONE);
		
		
	}


	/**
	 * Sets the list's height to the measured height of all rows plus the dividers between them, so
	 * every row shows at once. For example, 3 rows of 60 px with a 2 px divider give 180 + 2 × 2 =
	 * 184 px.
	 */
	private void setListViewHeightBasedOnChildren(ListView infoListView) {
		try{
			ListAdapter listAdapter = infoListView.getAdapter();

			// Without an adapter there are no rows to measure, so the list keeps its current
			// height.
			if (listAdapter == null){
				// pre-condition
				return;
			}

			int totalHeight = 0;
			// The width comes from the list's current width, which can still be 0 before the first
			// layout pass; the mode is UNSPECIFIED either way.
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(infoListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
			View listItem = null;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				// The previous row view is passed back as convertView, so the adapter may reuse
				// one view for every measurement.
				listItem = listAdapter.getView(i, listItem, infoListView);
				// Layout params are set only on the first row; a reused view keeps them for the
				// later rows.
				if (i == 0)
					listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = infoListView.getLayoutParams();
			// n rows have n - 1 dividers between them.
			params.height = totalHeight + infoListView.getDividerHeight() * (listAdapter.getCount() - 1);
			infoListView.setLayoutParams(params);
			// requestLayout makes the new height take effect on the next layout pass.
			infoListView.requestLayout();
		}catch(Exception e){
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}

	}

	/**
	 * Reads the message stored under packetID and builds a cell that matches its media type. The
	 * cell is inserted at index 0 of rlParentInclude, so it is drawn beneath the layout's other
	 * children.
	 */
	private void loadChatMessage() {
		try{
			if(packetID == null)
				return;

			CMMessage message = MessageDatabase	 .getInstance() .readSingleMessage( packetID );
			if(message!=null){

				// Cases i and v share the media cell; a media type not listed here adds no cell at
				// all.
				switch (message.getMediaType()) {
				case t:
					ChatTextCell chatTextCell = new ChatTextCell(getParentActivity());
					chatTextCell.setCmMessage(message);
					rlParentInclude.addView(chatTextCell, 0);
					break;
				case i:
				case v:

					ChatMediaCell mediaCell = new ChatMediaCell(getParentActivity());
					mediaCell.setPhotoImage(message);
					rlParentInclude.addView(mediaCell, 0);
					break;
				case cn:
					ContactCell contactCell = new ContactCell(getParentActivity());
					contactCell.setContactInfo(message);
					rlParentInclude.addView(contactCell, 0);
					break;
				case lc:
					ChatLocationCell mediaLocation = new ChatLocationCell(getParentActivity());
					mediaLocation.setLocation(message);
					rlParentInclude.addView(mediaLocation, 0);
					break;
				case fl:
					ChatDocumentCell documentCell = new ChatDocumentCell(getParentActivity());
					documentCell.setDocInfo(message);
					rlParentInclude.addView(documentCell, 0);
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}




	@Override
	public void onResume() {
		// Runs before super.onResume().
		AndroidUtilities.requestAdjustResize(getParentActivity(), 1);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	};

	/**
	 * This and the other empty on_ callbacks are required by PacketsRecieverCenter and do nothing
	 * in this fragment.
	 */
	@Override
	public void on_didLoadGroupMembers(final Object... args) {

	}


	@Override
	public void on_contactsDidLoaded(Object... args) {

	}


	@Override
	public void on_updateInterfaces(Object... args) {

	}


	@Override
	public void on_fileDidLoaded(Object... args) {

	}

	@Override
	public void on_fileNewChunkAvailable(Object... args) {

	}

	@Override
	public void on_filePreparingFailed(Object... args) {

	}


	@Override
	public void on_fileUploadProgressChanged(Object... args) {

	}


	@Override
	public void on_fileDidFailUpload(Object... args) {

	}


	@Override
	public void on_filePreparingStarted(Object... args) {

	}


	@Override
	public void on_albumsDidLoaded(Object... args) {

	}

	@Override
	public void on_didReceiveNewPresence(Object... args) {

	}


	@Override
	public void on_stopEncodingService(Object... args) {

	}


	@Override
	public void on_videoFileDidLoaded(Object... args) {

	}


	@Override
	public void on_didUpdatedConnectionState(Object... args) {

	}


	@Override
	public void on_chatDidCreated(Object... args) {

	}


	@Override
	public void on_didReceiveSmsCode(Object... args) {

	}

	@Override
	public void on_restoreCompleted(Object... args) {

	}


	@Override
	public void on_offlineMessage(Object... args) {

	}

	/**
	 * Expects args[0] to be a message id and args[1] a status, both turned into strings; a shorter
	 * args array throws inside the try and is only reported.
	 */
	@Override
	public void on_messageState(final Object... args) {
		AndroidUtilities.runOnUIThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Reloads up to currentMessages messages for jid, 25 unless changed, and
					// replaces any list from an earlier callback.
					cmMessages = MessageDatabase
							.getInstance()
							.readAllMessages(jid,
									currentMessages,
									1, 0);
					// A new adapter is built on each call rather than refilling the old one.
					chatAdapter = new ChatAdapter(getParentActivity(), cmMessages);

					String jidChatList = args[0].toString();
					String ststus = args[1].toString();
					// updateMessageList posts a second runnable, so the status change is applied
					// after this run() finishes, which is after the notifyDataSetChanged call
					// below.
					updateMessageList(jidChatList, ststus);
					chatAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}

			}
		});
	}


	/**
	 * Scans the adapter in order for the first message whose id equals jidChatList, ignoring case.
	 * It then sets that message's status, hands it back to the adapter at its position and
	 * refreshes the list. No match leaves every message unchanged.
	 */
	private void updateMessageList(final String jidChatList,
			final String ststus) {
		AndroidUtilities.runOnUIThread(new Runnable() {

			@Override
			public void run() {
				try {
					for (int i = 0; i < chatAdapter.getCount(); i++) {
						CMMessage cmMessage = (CMMessage) chatAdapter
								.getItem(i);
						// Jids starting with "br_" and all other jids go through identical
						// match-and-update steps.
						if(jid.startsWith("br_")){
							if (cmMessage.getMessageID()
									.equalsIgnoreCase(
											jidChatList)) {
								cmMessage.setMessageStatus(ststus);
								chatAdapter.updateListview(cmMessage, i);
								chatAdapter.notifyDataSetChanged();
								// Stops after the first match, so a repeated id updates only its
								// earliest entry.
								break;
							}
						}else{
							if (cmMessage.getMessageID()
									.equalsIgnoreCase(
											jidChatList)) {
								cmMessage.setMessageStatus(ststus);
								chatAdapter.updateListview(cmMessage, i);
								chatAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			}
		});
	}


	@Override
	public void on_chatBackgroundChanged(Object... args) {

	}


	@Override
	public void on_onContactSelect(Object... args) {

	}


	@Override
	public void on_onTranslation(Object... args) {

	}


	@Override
	public void on_emojiDidLoaded(Object... args) {

	}


	@Override
	public void on_hideEmojiKeyboard(Object... args) {

	}


	@Override
	public void on_recentImagesDidLoaded(Object... args) {

	}


	@Override
	public void on_typing(Object... args) {

	}


	@Override
	public void on_typingClose(Object... args) {

	}


	@Override
	public void on_didGroupContact(Object... args) {

	}


	@Override
	public void on_closeChats(Object... args) {

	}


	@Override
	public void on_didAvatarLoaded(Object... args) {

	}


	@Override
	public void on_didNotificationSettingChanged(Object... args) {

	}


	@Override
	public void on_didLeftGroup(Object... args) {

	}


	@Override
	public void on_didGroupCreate(Object... args) {

	}


	@Override
	public void on_didLoadGroupName(Object... args) {

	}


	@Override
	public void on_didGroupInfoMessage(Object... args) {

	}


	@Override
	public void on_recordStopped(Object... args) {

	}


	/**
	 * Left empty, so new incoming messages do not refresh this screen.
	 */
	@Override
	public void on_didReceivedNewMessages(Object... args) {

	}


	@Override
	public void on_mainUserInfoChanged(Object... args) {

	}


	@Override
	public void on_didReceivedChatNewMessages(Object... args) {

	}


}
