package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.Model.MessageInfo;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.packet.CMMessage;
import org.junit.Test;

/**
 * Two users of one install, one after the other: the app's connection and its CMPacketListener
 * serve whichever user UserConfig holds, so the test switches UserConfig between the steps; both
 * users' rows are in the one MessageDatabase.
 */
public class ConnectionManagerTest extends AppTestCase {

    private static final String ANN = "447700900001", BOB = "447700900002";

    @Test
    public void textReachesTheOtherUserAndItsDeliveryReportComesBack() throws Exception {
        TestPeer.createAccount(ANN, "annpw", "Ann");
        TestPeer.createAccount(BOB, "bobpw", "Bob");
        try {
            TestPeer.createAccount(ANN, "another", "Ann");
            fail("an account taken with another password");
        } catch (AssertionError expected) {
        }

        // Ann sends while Bob is offline; the server's ack marks the row sent ("1")
        logIn(ANN, "annpw");
        final CMMessage message = new CMMessage(BOB + UserConfig.getDomainName(), CMMessage.Type.g);
        message.setMessageFrom(ANN);
        message.setMessageContent("hello Bob");
        message.setMessageMine(true);
        message.setMessageStatus("0");
        message.setMessageMediaType(CMMessage.MessageType.t);
        message.setMessageTime(CMTimeStamp.getCurrentTime());
        MessageDatabase.getInstance().addMessages(message);
        ConnectionManager.getInstance().sendPacket(message);
        waitFor(() -> "1".equals(MessageDatabase.getInstance().readSingleMessage(message.getMessageID()).getMessageStatus()));
        ConnectionManager.getInstance().disconnect();
        // Bob's phone has no copy of Ann's row
        MessageDatabase.getInstance().deleteParticularMessage(message.getMessageID());

        // Bob logs in: the queued message comes in through CMPacketListener, which reports it
        // delivered and stores it
        logIn(BOB, "bobpw");
        waitFor(() -> MessageDatabase.getInstance().readSingleMessage(message.getMessageID()) != null);
        CMMessage received = MessageDatabase.getInstance().readSingleMessage(message.getMessageID());
        assertEquals("hello Bob", received.getMessageContent());
        assertEquals(ANN, received.getMessageFrom());
        assertEquals(BOB, received.getMessageTo());
        ConnectionManager.getInstance().disconnect();

        // Ann logs in again: Bob's delivery report marks the message delivered ("2") to Bob
        logIn(ANN, "annpw");
        waitFor(() -> "2".equals(MessageDatabase.getInstance().readSingleMessage(message.getMessageID()).getMessageStatus()));
        boolean deliveredToBob = false;
        for (MessageInfo delivery : MessageDatabase.getInstance().groupMessageInfo(message.getMessageID(), false)) {
            deliveredToBob |= BOB.equals(delivery.jid) && delivery.deleveryDate > 0;
        }
        assertTrue(deliveredToBob);
    }

    private void logIn(String jid, String password) throws Exception {
        UserConfig.setJid(jid);
        UserConfig.setPassword(password);
        ConnectionManager.getInstance().initPushConnection();
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
    }
}
