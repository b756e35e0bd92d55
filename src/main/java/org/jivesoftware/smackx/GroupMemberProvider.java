/*
 * Parses a member-list reply into the contact database. The <z> child names the group and
 * leftGroup is called for it, then each later <m> adds a member with its role. The stored list is
 * then reloaded and passed to EventDispatcher.fireOnMembersLoaded. Returning null makes the caller
 * build a plain IQ.
 */
package org.jivesoftware.smackx;

import com.quasatec.cooee.Model.EventDispatcher;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.android.ContactDatabase;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stores a group's member list, <qr xmlns="gm"><z>GID@conference</z><m j="JID" r="ROLE"/>...</qr>,
 * in place of the old one, and hands it on as loadGroupMembers reads it back. Returns null.
 */
public class GroupMemberProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		String groupJid = null;
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("z")) {
				// parseName drops the domain, so "GID@conference" stores "GID".
				groupJid = StringUtils.parseName(parser.nextText());
				ContactDatabase.getInstance().leftGroup(groupJid);
			} else if (parser.getName().equals("m") && groupJid != null) {
				ContactDatabase.getInstance().addGroupMember(new GroupDetails(groupJid,
						StringUtils.parseName(parser.getAttributeValue("", "j")), parser.getAttributeValue("", "r")));
			}
		}
		// With no <z> child, groupJid is still null and is passed on as is.
		LoadGroupMember loadGroupMember = ContactDatabase.getInstance().loadGroupMembers(groupJid);
		if (loadGroupMember != null) {
			EventDispatcher.fireOnMembersLoaded(loadGroupMember);
		}
		return null;
	}
}
