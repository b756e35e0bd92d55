/*
 * Carries a message id and a type as a packet extension, written as attributes d and e of an <rd
 * xmlns='xe'/> element. ReadProvider parses those attributes back into instances.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MessageReadReport implements PacketExtension {
  private String id;
  private String type;
  
  public MessageReadReport(String id, String type) {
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
	      // Uses the same escaped, single-quoted layout as the delivery report and differs only in
	      // element name and namespace.
	      return "<" + ELEMENT + " xmlns='" + NAMESPACE + "' d='" + StringUtils.escapeForXML(id)+ "' e='"+StringUtils.escapeForXML(type) +"'" + "/>";
  }  
  
  public String getElementName() {
      return ELEMENT;
  }

  public String getNamespace() {
      return NAMESPACE;
  }
  public static final String ELEMENT = "rd";
  public static final String NAMESPACE = "xe";

}
