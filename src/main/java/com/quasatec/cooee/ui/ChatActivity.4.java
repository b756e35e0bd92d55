package com.quasatec.cooee.ui;

import android.os.Build;
import android.view.View;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.AnimationCompat.AnimatorSetProxy;
import com.quasatec.cooee.AnimationCompat.ObjectAnimatorProxy;
import com.quasatec.cooee.Cells.ChatAudioCell;
import com.quasatec.cooee.Cells.ChatDocumentCell;
import com.quasatec.cooee.Cells.ChatLocationCell;
import com.quasatec.cooee.Cells.ChatMediaCell;
import com.quasatec.cooee.Cells.ChatTextCell;
import com.quasatec.cooee.Cells.ContactCell;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.component.NumberTextView;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.jivesoftware.smack.packet.CMMessage;

/*
 * Selecting chat messages, the action mode that goes with the selection,
 * and refreshing the visible rows so they show their selected state.
 */
public class ChatActivity extends BaseFragment implements AvatarEventListener, PacketsRecieverCenter {
    /**
     * Index 0 is slid in and the rest are scaled in when a selection starts.
     */
    private ArrayList<View> actionModeViews = new ArrayList<View>();
    private LayoutListView chatListView;

    private NumberTextView selectedMessagesCountTextView;
    /**
     * Media type name of the first selected message. It starts as "t", which matches the name of
     * CMMessage.MessageType.t.
     */
    private String initialMessageType = "t";
    /**
     * Message ID used by action mode item 5. It stays null unless a single selected message
     * qualifies.
     */
    private String messageInfoPacketId = null;
    /**
     * The selected messages in selection order. It holds the same messages as selectedMessagesIds.
     */
    private ArrayList<CMMessage> tempInfoList = new ArrayList<CMMessage>();
    /**
     * Selected messages keyed by message ID. An empty map means nothing is selected.
     */
    private HashMap<String, CMMessage> selectedMessagesIds = new HashMap<String, CMMessage>();

    /**
     * Selected messages of type t only. It is emptied when any other type is added.
     */
    private HashMap<String, CMMessage> selectedMessagesCanCopyIds = new HashMap<String, CMMessage>();

    /**
     * Starts a selection from a long-pressed cell. It does nothing if action mode is already shown
     * or the view is not a known message cell. With single set to true, action mode is not shown,
     * so the title and menu items are left unchanged.
     */
    public void createMenu(View v, boolean single) {
        if (actionBar.isActionModeShowed()) {
            return;
        }
        CMMessage message = null;

        if (v instanceof ChatTextCell) {
            ChatTextCell cell = (ChatTextCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ChatMediaCell) {
            ChatMediaCell cell = (ChatMediaCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ChatAudioCell) {
            ChatAudioCell cell = (ChatAudioCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ContactCell) {
            ContactCell cell = (ContactCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ChatLocationCell) {
            ChatLocationCell cell = (ChatLocationCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ChatDocumentCell) {
            ChatDocumentCell cell = (ChatDocumentCell) v;
            message = cell.getCmMessage();
        }
        if (message == null) {
            return;
        }
        if (!single) {
            actionBar.showActionMode();
        }
        // The property animation API needs API level 11. On older versions the action mode views
        // appear without animation.
        if (Build.VERSION.SDK_INT >= 11) {
            AnimatorSetProxy animatorSet = new AnimatorSetProxy();
            ArrayList<Object> animators = new ArrayList<Object>();
            for (int a = 0; a < actionModeViews.size(); a++) {
                View view = actionModeViews.get(a);
                // Clears any drawable animation left on the view before the new animators start.
                AndroidUtilities.clearDrawableAnimation(view);
                // The first action mode view slides in from 56dp to the left. The others grow
                // vertically from 10% to full height. All run together for 250 ms.
                if (a < 1) {
                    animators.add(ObjectAnimatorProxy.ofFloat(view, "translationX", -AndroidUtilities.dp(56), 0));
                } else {
                    animators.add(ObjectAnimatorProxy.ofFloat(view, "scaleY", 0.1f, 1.0f));
                }
            }
            animatorSet.playTogether(animators);
            animatorSet.setDuration(250);
            animatorSet.start();
        }
        // Stored before the first toggle so that processRowSelect can compare every later row
        // against the type of the message that started the selection.
        initialMessageType = message.getMediaType().name();
        addToSelectedMessages(message);
        updateActionModeTitle();
        updateVisibleRow();
    }
    
    /**
     * Toggles a tapped row while a selection is in progress. Rows whose cell type is not listed,
     * or that hold no message, are ignored.
     */
    private void processRowSelect(View view) {
        CMMessage message = null;

        if (view instanceof ChatTextCell) {
            ChatTextCell cell = (ChatTextCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            // Rows of a different media type than the first selected message are ignored, so a
            // selection always holds one type.
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ChatMediaCell) {
            ChatMediaCell cell = (ChatMediaCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ChatAudioCell) {
            ChatAudioCell cell = (ChatAudioCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ChatLocationCell) {
            ChatLocationCell cell = (ChatLocationCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ContactCell) {
            ContactCell cell = (ContactCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ChatDocumentCell) {
            ChatDocumentCell cell = (ChatDocumentCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        }

        if (message == null) {
            return;
        }

        addToSelectedMessages(message);

        updateActionModeTitle();
        updateVisibleRow();
        // After the toggle, the one message left in the list may not be the one just toggled, so
        // the visibility of item 5 set by addToSelectedMessages is recomputed here from the
        // remaining message. messageInfoPacketId is set here without the status check that
        // addToSelectedMessages applies.
        if(!tempInfoList.isEmpty()){
    		if(tempInfoList.size() == 1){
    			if( tempInfoList.get(0).getMessageFrom().equals(UserConfig.getJid())){
    				messageInfoPacketId = tempInfoList.get(0).getMessageID();
    				actionBar.createActionMode().getItem(5).setVisibility(View.VISIBLE);
    			}
    			else{
    				actionBar.createActionMode().getItem(5).setVisibility(View.GONE);
    			}
    		}
    	}
    }
    
    /**
     * Toggles one message in or out of the selection, keyed by message ID. A second call with the
     * same ID removes it. The map, tempInfoList and the copy map are changed together so they stay
     * in step.
     */
    private void addToSelectedMessages(CMMessage message) {
        if (selectedMessagesIds.containsKey(message.getMessageID())) {
        	tempInfoList.remove(message);
            selectedMessagesIds.remove(message.getMessageID());
            if (message.getMediaType() == CMMessage.MessageType.t) {
                selectedMessagesCanCopyIds.remove(message.getMessageID());
            }
        } else {
            selectedMessagesIds.put(message.getMessageID(), message);
            tempInfoList.add(message);
            if (message.getMediaType() == CMMessage.MessageType.t) {
                selectedMessagesCanCopyIds.put(message.getMessageID(), message);
            } else {
                // Adding any message whose type is not t empties the copy map, so item 1 hides.
                // Removing that message later does not refill the map.
                selectedMessagesCanCopyIds.clear();
            }
        }
        // Menu items are updated only while action mode is shown. A selection made with single set
        // to true never reaches this block.
        if (actionBar.isActionModeShowed()) {
            // Deselecting the last message closes action mode.
            if (selectedMessagesIds.isEmpty()) {
                actionBar.hideActionMode();
            }
            // Item 1 is shown only while at least one selected message of type t is in the copy
            // map.
            actionBar.createActionMode().getItem(1).setVisibility(selectedMessagesCanCopyIds.size() != 0 ? View.VISIBLE : View.GONE);
            // Cleared on every toggle. It is set again only when exactly one message is selected,
            // that message was sent by the current user, and its status is non-null and not "0".
            messageInfoPacketId = null;
            if(message.getMessageFrom() != null){
            	// Item 5 is shown only when exactly one message is selected and the toggled
            	// message was sent by the current user. A message with no sender always hides it.
            	if ( message.getMessageFrom().equals(UserConfig.getJid()) && selectedMessagesIds.size() == 1 ) {
	            	if (message.getMessageStatus() != null && !message.getMessageStatus().equals("0")) {
	            		messageInfoPacketId = message.getMessageID();
	            	}
	            	actionBar.createActionMode().getItem(5).setVisibility(View.VISIBLE);
            	}
            	else {
                    actionBar.createActionMode().getItem(5).setVisibility(View.GONE);
                }
            }else{
            	actionBar.createActionMode().getItem(5).setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The count is not updated for an empty selection, because addToSelectedMessages has already
     * hidden action mode in that case.
     */
    private void updateActionModeTitle() {
        if (!actionBar.isActionModeShowed()) {
            return;
        }
        if (!selectedMessagesIds.isEmpty()) {
            selectedMessagesCountTextView.setNumber(selectedMessagesIds.size(), false);
        }
    }
    
    /**
     * Repaints only the rows currently attached to the list, from selectedMessagesIds. Rows
     * scrolled out of view pick up their state when they are bound again. When action mode is off,
     * every visible row is drawn unselected.
     */
    private void updateVisibleRow() {
        if (chatListView == null) {
            return;
        }
        try {
            int count = chatListView.getChildCount();
            for (int a = 0; a < count; a++) {
                View view = chatListView.getChildAt(a);
                if (view instanceof ChatTextCell) {
                    ChatTextCell cell = (ChatTextCell) view;

                    if (actionBar.isActionModeShowed()) {
                        if (cell.getCmMessage() == null) {
							// This return ends the whole pass, not just this row, so rows after it
							// keep their old highlight.
							return;
						}
						if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                            // Translucent ARGB highlight. Alpha 0x66 is 102/255, about 40% opacity
                            // over the colour 0x33b5e5.
                            view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                            view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                        view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
            		}
        		} else if(view instanceof ChatAudioCell){
            		ChatAudioCell cell = (ChatAudioCell) view;
            		if (actionBar.isActionModeShowed()) {
            			if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                    	cell.setSelectedVisible(false);
                    	cell.getCmMessage().setIsRowSelected(false);
                    }
        		}else if (view instanceof ChatMediaCell){
            		ChatMediaCell cell = (ChatMediaCell) view;
            		if(cell == null) {
						return;
					}
        			// The message held by the cell may not have its local path yet. The stored row
        			// is read again, and the image is loaded only if the file is on disk. Failures
        			// are caught here so the rest of the pass still runs.
        			if(cell.getCmMessage() == null || cell.getCmMessage().getMediaLocalURL() == null){
        				try {
	            			CMMessage cmM = MessageDatabase.getInstance().getSingleMediaRow(cell.getCmMessage().getMessageID());
	            			if(cmM.getMediaLocalURL() != null) {
	            				cell.getCmMessage().setMediaLocalURL(cmM.getMediaLocalURL());
	            				if (cell.getCmMessage().getMediaType() == CMMessage.MessageType.i) {
		                    		if(new File(cell.getCmMessage().getMediaLocalURL()).exists()){
		                    			ImageLoader.getInstance().loadImage(cell.getCmMessage().getMediaLocalURL(), R.drawable.empty_photo, 3, cell.photoImage);
		                    		}
		                    	}
	            			}
	            		}catch (Exception e) {
	            			e.printStackTrace();
	            		}
        			}else if(cell.getCmMessage().getMessageID() != null && cell.getCmMessage().getMediaLocalURL() != null && cell.getCmMessage().getMediaType() == CMMessage.MessageType.i && cell.photoImage != null){
        				// The in-memory path is overwritten with the stored value, so the database
        				// row is the source of truth for the path shown.
        				CMMessage cmM = MessageDatabase.getInstance().getSingleMediaRow(cell.getCmMessage().getMessageID());
        				cell.getCmMessage().setMediaLocalURL(cmM.getMediaLocalURL());
            			if(cell.getCmMessage().getMediaLocalURL() == null){
                            if(cmM != null) {
                            	if(cmM.getMediaLocalURL() != null) {
                            		cell.getCmMessage().setMediaLocalURL(cmM.getMediaLocalURL());
                            		if (cell.getCmMessage().getMediaType() == CMMessage.MessageType.i) {
    		                    		if(new File(cmM.getMediaLocalURL()).exists()){
    		                    			ImageLoader.getInstance().loadImage(cell.getCmMessage().getMediaLocalURL(), R.drawable.empty_photo, 3, cell.photoImage);
    		                    		}
    		                    	}
                            	}
                            }
            			}else{
                			if (cell.getCmMessage().getMediaType() == CMMessage.MessageType.i) {
	                    		if(new File(cell.getCmMessage().getMediaLocalURL()).exists()){
	                    			ImageLoader.getInstance().loadImage(cell.getCmMessage().getMediaLocalURL(), R.drawable.empty_photo, 3, cell.photoImage);
	                    		}
	                    	}
            			}
        			}
                    // Media rows show selection through the background colour only.
                    // setSelectedVisible is not called for them.
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                        	cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
            			}
                    } else {
                    	view.setBackgroundColor(0);
                    	cell.getCmMessage().setIsRowSelected(false);
            		}
                    MessageDatabase.getInstance().getSingleMediaRow(cell.getCmMessage().getMessageID());
                } else if (view instanceof ChatLocationCell) {
                    ChatLocationCell cell = (ChatLocationCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if (view instanceof ContactCell) {
                    ContactCell cell = (ContactCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if (view instanceof ChatDocumentCell) {
                    ChatDocumentCell cell = (ChatDocumentCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                }
            }
        }catch (Exception e) {
        	e.printStackTrace();
        	ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
    
    /**
     * Same selection pass as updateVisibleRow, but without reading media paths from
     * MessageDatabase, so it does no database reads.
     */
    private void updateRow() {
        if (chatListView == null) {
            return;
        }
        try {
            int count = chatListView.getChildCount();
            for (int a = 0; a < count; a++) {
                View view = chatListView.getChildAt(a);
                if (view instanceof ChatTextCell) {
                    ChatTextCell cell = (ChatTextCell) view;

                    if (actionBar.isActionModeShowed()) {
                        if (cell.getCmMessage() == null) {
							return;
						}
						if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                            view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                            view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                        view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if(view instanceof ChatAudioCell){
            		ChatAudioCell cell = (ChatAudioCell) view;
            		if (actionBar.isActionModeShowed()) {
            			if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                    	cell.setSelectedVisible(false);
                    	cell.getCmMessage().setIsRowSelected(false);
                    }
        		}else if (view instanceof ChatMediaCell){
            		ChatMediaCell cell = (ChatMediaCell) view;
            		if(cell == null) {
						return;
					}
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                        	cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
            			}
                    } else {
                    	view.setBackgroundColor(0);
                    	cell.getCmMessage().setIsRowSelected(false);
            		}
                } else if (view instanceof ChatLocationCell) {
                    ChatLocationCell cell = (ChatLocationCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if (view instanceof ContactCell) {
                    ContactCell cell = (ContactCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if (view instanceof ChatDocumentCell) {
                    ChatDocumentCell cell = (ChatDocumentCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                }
            }
        }catch (Exception e) {
        	e.printStackTrace();
        	ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
}
