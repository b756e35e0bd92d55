/*
 * Parses an IQ that lists sent message ids. For each i element it sets that message's state to
 * "1": it posts a notification, calls the listener callback if one is set, and updates both the
 * contact and the message databases. It reads events until the closing qr tag. Errors are printed
 * and reported through ExceptionHandlers rather than thrown, and the method returns null in every
 * case.
 */
package org.jivesoftware.smackx;

import android.util.Log;

import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.messenger.CMPacketListener;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessageSent implements IQProvider {

	public IQ parseIQ(final XmlPullParser parser) throws Exception {
		try {
			boolean full_xml = true;
			while (full_xml) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					// each "i" element carries the id of a message that was sent
					if (parser.getName().equals("i")) {
						String messageId = parser.nextText();
						MessageNotificationCenter.getInstance().postNotificationName(
								MessageNotificationCenter.messageState, messageId, "1");
						// The callback interface is optional. The notification and the database
						// updates run whether or not it is set.
						if (CMPacketListener.getInstance().packetsRecieverCenterInterface != null) {
							CMPacketListener.getInstance().packetsRecieverCenterInterface.on_messageState(messageId, "1");
						}
						Log.e("MessageSent", "MessageSent");
						ContactDatabase.getInstance().updateRosterMessageStatus(messageId, "1");
						MessageDatabase.getInstance().updateMessageStatus(messageId, "1");
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// nextText leaves the parser on the i end tag, so only other end tags reach
					// this check.
					if (parser.getName().equals("qr")) {
						full_xml = false;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		return null;

	}

}
