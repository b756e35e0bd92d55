/*
 * Parses a history reply straight into local storage and returns no packet. Each b element inside
 * messages is parsed as a message and passed to historyData. historyData rewrites sender and
 * recipient from this user's side and builds a preview text. For the first handled message in each
 * messages block, it also creates or updates the conversation's contact row in ContactDatabase.
 * Every handled message is then stored in MessageDatabase, and non-text ones are stored as media
 * as well. The flag, roster and lastMessage fields live on the instance, so their state carries
 * from one message to the next.
 */
package com.quasatec.cooee.messenger;

import android.text.TextUtils;

import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.MessageDatabase;

import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class CMLoadHistoryProvider implements IQProvider {

	/**
	 * Becomes true once a message in the current messages block has written the contact row. It is
	 * reset at the closing messages tag, so each block updates the row once.
	 */
	boolean flag = false;
	private RosterDetails roster = null;
	/**
	 * Holds the preview text for the current message and is cleared at the start of every
	 * historyData call.
	 */
	private StringBuffer lastMessage = new StringBuffer();
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		boolean Done = false;
		try {
			// Reads tokens until the closing qr tag. Only messages elements are searched for b
			// children.
			while(!Done) {
				int token = parser.next();
				if (token == XmlPullParser.START_TAG) {
					if(parser.getName().equals("messages")) {
						
						
						boolean qrDone = false;
						
						while(!qrDone) {
							
							int msgToken = parser.next();
							
							if (msgToken == XmlPullParser.START_TAG) {
								
								if(parser.getName().equals("b")) {
									
									Packet message = PacketParserUtils.parseMessage(parser);
									historyData(message);									
								}	
							} else if (msgToken == XmlPullParser.END_TAG) {
								
								if(parser.getName().equals("messages")) {
									flag = false;
									qrDone = true;
								}							
								
							}
							
						}
						
						
					}
					
				} else if (token == XmlPullParser.END_TAG) {
					
					if(parser.getName().equals("qr")) {
						Done = true;
					}					
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		// Always returns null. The reply's only effect is the database writes made in historyData.
		return null;
	}
	
	
	private void historyData(Packet message) {
		try {
			CMMessage msg = (CMMessage)message;
			
			lastMessage.delete(0,lastMessage.length());
			
			// Only messages of type f or g are handled. Any other type is skipped entirely.
			if(msg.getType()==CMMessage.Type.f||msg.getType()==CMMessage.Type.g) {							
				
				boolean mine = false;						
				String from = StringUtils.parseName(msg.getMessageFrom());
				String to = StringUtils.parseName(msg.getMessageTo());
				
				// For a type f message from someone else, the sides are swapped. For example,
				// alice to g123 becomes from g123 to this user, with the preview "alice : ". A
				// type g message keeps its sides and always counts as mine.
				if(msg.getType()==CMMessage.Type.f){							
					if(UserConfig.getJid().equals(from)){
						msg.setGroupUserName(UserConfig.getJid());
						mine = true;
					}else{
						msg.setGroupUserName(from);
						lastMessage.append(from).append(" : ");										
						to = UserConfig.getJid();
						from = StringUtils.parseName(msg.getMessageTo());							
					}
										
				}else{
					msg.setGroupUserName(null);
					mine = true;
				}
				
				if(msg.getMediaType()==CMMessage.MessageType.t) {
					lastMessage.append(msg.getMessageContent());
				}else{
					// Non-text messages use a label from StringUtils.parseMType as the preview
					// instead of their content.
					lastMessage.append(StringUtils.parseMType(msg.getMediaType()));
				}
				
				msg.setMessageFrom(from);
				msg.setMessageTo(to);
																	
				// Uses the rewritten from. In the swapped case it is the original recipient, so
				// the message is not mine unless that recipient was this user.
				if(UserConfig.getJid().equals(from)) {
					msg.setMessageMine(true);
				}else{
					msg.setMessageMine(false);
				}
					
				if(!flag) {
					
					String fetch = null;
					// Picks the conversation key. A recipient containing "g" is used as is.
					// Otherwise the key is the side that is not this user, or null when neither
					// side is this user, in which case no contact row is touched.
					if(msg.getMessageTo().contains("g")){
						fetch = msg.getMessageTo();
					}else{
						if(UserConfig.getJid().equals(msg.getMessageFrom())){
							fetch = msg.getMessageTo();
						}else{
							fetch = null;							
						}
						if(UserConfig.getJid().equals(msg.getMessageTo())){
							fetch = msg.getMessageFrom();	
						}
					}							
																		
					// An existing row is updated and a missing one is created. Both get count 0,
					// status 4, this message's time, the preview and a message id taken from the
					// current time in milliseconds.
					if(fetch!=null) {
													
						roster = ContactDatabase.getInstance().getRosterInfo(fetch);									
						
						if(roster!=null){
									
							if(mine)
								roster.setMine("1");
							else
								roster.setMine("0");
							
							roster.setCount("0");
							roster.setTime(msg.getMessageTime());
							roster.setMessage(lastMessage.toString());
							roster.setMessageid(""+System.currentTimeMillis());
							roster.setMessageStatus("4");
							
							ContactDatabase.getInstance().updateRosterMessage(roster);
							
						}else{

							roster = new RosterDetails();
							roster.setJid(fetch);
							roster.setCount("0");
							roster.setTime(msg.getMessageTime());
							roster.setMessage(lastMessage.toString());
							roster.setMessageid(""+System.currentTimeMillis());
							roster.setMessageStatus("4");
							
							if(mine){
								roster.setMine("1");
							}else{
								roster.setMine("0");
							}
							
							ContactDatabase.getInstance().addRoster(roster);										
						}															
						
						flag = true;
					}
				}
				
				// Every handled message is added first. Text messages stop there. An image with no
				// server URL has its raw bytes saved to a file, and if that yields a path the
				// raster is replaced by the file's base64 encoding before the media row is
				// written. All other media go straight to addMediaMessage.
				try {
					MessageDatabase.getInstance().addMessages(msg);		
					
					if(msg.getMediaType()==CMMessage.MessageType.t) {
						return;
					}
					
					if(msg.getMediaType().equals(CMMessage.MessageType.i)) {
						if (msg.getServerURL() == null) {
							String path = FileUtils.getInstance().saveBytesToFile(msg.getRaster());
							if(!TextUtils.isEmpty(path)) {
								msg.setRaster(FileUtils.getInstance().encodeTobase64(path));
								msg.setMediaLocalURL(path);
								msg.setMediaUDStatus(true);
							}
						}
						// The image's media user is the rewritten from, which in the swapped case
						// is the conversation rather than the author.
						msg.setMediaUserName(from);
						MessageDatabase.getInstance().addMediaMessage(msg);
					}else{
						MessageDatabase.getInstance().addMediaMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}	
	
}
