/*
 * Reads an incoming extension's d and e attributes into a MessageReadReport as id and type. A
 * missing attribute gives null for that field.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ReadProvider implements PacketExtensionProvider {

  public ReadProvider() {
      super();
  }

  public PacketExtension parseExtension(XmlPullParser parser)
          throws Exception {

      String id = parser.getAttributeValue("", "d");
      String type = parser.getAttributeValue("", "e");
      return new MessageReadReport(id, type);
  }

}
