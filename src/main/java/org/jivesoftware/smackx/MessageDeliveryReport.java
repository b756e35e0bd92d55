/*
 * Carries a message id and a type as a packet extension, written as attributes d and e of an <re
 * xmlns='xr'/> element. The nested Provider reads those same two attributes back into a new
 * report, so output and parsing match.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessageDeliveryReport implements PacketExtension {
  private String id;
  private String type;
  
  public MessageDeliveryReport(String id, String type) {
      this.id = id;
      this.type = type;
  }
  
  /**
   * Returns the ID.
   * 
   * @return the ID
   */
  public String getId() {
      return id;
  }
  
  /**
   * Returns the type.
   * 
   * @return the type
   */
  public String getType() {
      return type;
  }

  public String toXML() {
	      // Both values are escaped and single-quoted; for example, id 42 and type 1 give <re
	      // xmlns='xr' d='42' e='1'/>.
	      return "<" + ELEMENT + " xmlns='" + NAMESPACE + "' d='" + StringUtils.escapeForXML(id)+ "' e='"+StringUtils.escapeForXML(type) +"'" + "/>";
  }  
  
  public String getElementName() {
      return ELEMENT;
  }

  public String getNamespace() {
      return NAMESPACE;
  }
  public static final String ELEMENT = "re";
  public static final String NAMESPACE = "xr";


public static class Provider implements PacketExtensionProvider {

  public PacketExtension parseExtension(XmlPullParser parser)
          throws Exception {

      // getAttributeValue returns null when the attribute is absent, so either field of the report
      // may be null.
      String id = parser.getAttributeValue("", "d");
      String type = parser.getAttributeValue("", "e");
      return new MessageDeliveryReport(id, type);
  }

}
}
