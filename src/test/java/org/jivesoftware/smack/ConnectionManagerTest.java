package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.MessageInfo;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.CMMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Two users of one install, one after the other: the app's connection and its CMPacketListener
 * serve whichever user UserConfig holds, so the test switches UserConfig between the steps; both
 * users' rows are in the one MessageDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private static final String ANN = "447700900001", BOB = "447700900002";
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(5222, 8080, System.out);
        server.start();
        UserConfig.loadConfig();
    }

    @After
    public void stopServer() {
        ConnectionManager.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void textReachesTheOtherUserAndItsDeliveryReportComesBack() throws Exception {
        createAccount(ANN, "annpw");
        createAccount(BOB, "bobpw");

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
        MessageInfo delivery = MessageDatabase.getInstance().singleMessageReadDel(message.getMessageID());
        assertEquals(BOB, delivery.jid);
        assertTrue(delivery.deleveryDate > 0);
    }

    /** As UserNameActivity does it: a connection of its own, made from the settings. */
    private void createAccount(String jid, String password) throws Exception {
        ConnectionManager connection = new ConnectionManager(new ConnectionConfiguration(
                ApplicationLoader.applicationContext.getString(R.string.host),
                Integer.parseInt(ApplicationLoader.applicationContext.getString(R.string.port)),
                ApplicationLoader.applicationContext.getString(R.string.resource)));
        AccountManager accountManager = new AccountManager(connection);
        connection.connect();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("nm", "User " + jid);
        attributes.put("resource", "a");
        try {
            assertTrue(accountManager.supportsAccountCreation());
            assertTrue(accountManager.createAccount(jid, password, attributes));
            assertFalse(accountManager.createAccount(jid, "another", attributes));
        } finally {
            connection.disconnect();
        }
    }

    private void logIn(String jid, String password) throws Exception {
        UserConfig.setJid(jid);
        UserConfig.setPassword(password);
        ConnectionManager.getInstance().initPushConnection();
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
