package com.quasatec.cooee.Model;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks when a user was last online: <qr xmlns="ls"><z>JID</z></qr>. The reply adds <t>, 0 while
 * online, -1 when unknown, else the time in ms, and <s>open|closed</s>.
 */
public class LastSeenIQ extends IQ {

    private String jid;

    /**
     * A new request, with a new id, for every call.
     */
    public static LastSeenIQ getInstance(String jid) {
        LastSeenIQ lastSeenIQ = new LastSeenIQ();
        lastSeenIQ.jid = jid;
        return lastSeenIQ;
    }

    @Override
    public String getChildElementXML() {
        return "<qr xmlns=\"ls\"><z>" + StringUtils.escapeForXML(jid) + "</z></qr>";
    }

    /**
     * Hands the reply to EventDispatcher.fireonLastSeenUser and returns null.
     */
    public static class Provider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            String jid = null, when = null, status = null;
            int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("z")) {
                    jid = parser.nextText();
                } else if (parser.getName().equals("t")) {
                    when = parser.nextText();
                } else if (parser.getName().equals("s")) {
                    status = parser.nextText();
                }
            }
            if (jid != null && when != null) {
                EventDispatcher.fireonLastSeenUser(Long.valueOf(when.trim()), StringUtils.parseName(jid), status);
            }
            return null;
        }
    }
}
