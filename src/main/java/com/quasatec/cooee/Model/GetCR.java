/*
 * A Smack IQ whose child element is always the empty qr element in the cr namespace. It holds a
 * response string that starts empty.
 */
package com.quasatec.cooee.Model;

import org.jivesoftware.smack.packet.IQ;

public class GetCR extends IQ {
    public String responsce = "";

    public String getVcard() {
        return responsce;
    }

    public void setVcard(String responsce) {
        this.responsce = responsce;
    }

    @Override
    public String getChildElementXML() {
        return "<qr xmlns='cr'/>";
    }
}
