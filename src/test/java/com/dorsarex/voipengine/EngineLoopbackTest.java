/*
 * Runs the VoIP engine end to end under Robolectric. Before each test it builds the engine from
 * the Android component factory, configures and signs in one account, and waits until the engine
 * has started and the account is registered. The tests then place and answer calls through
 * listener queues, feed a transport report, push a wrongly typed config value and send a chat
 * message. Each test waits on state through the local await helper, which has a 5 s limit.
 */
package com.dorsarex.voipengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;
import com.teltemex.cgphone.core.ComponentFactory;
import com.teltemex.cgphone.platform.AndroidComponentFactory;
import com.teltemex.cgphone.stubs.SystemContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine joined as AppBootstrap joins it (platform factory's config, engine access, media and
 * call managers and name resolver), over the loopback stand-in of its native half.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineLoopbackTest {
    private VoIpEngine engine;
    private Account account;

    @Before
    public void startEngineAndRegister() throws Exception {
        SystemContactsProvider.install();
        final Context context = RuntimeEnvironment.getApplication();
        final ComponentFactory factory = new AndroidComponentFactory(context);
        final EngineConfig engineConfig = factory.createEngineConfig("call-log-key");
        engine = new VoIpEngine(engineConfig, factory.createEngineAccess(), factory.createMediaManager(),
                factory.createCallManager(), factory.createNameResolver());

        final AccountConfig accountConfig = new AccountConfig();
        // The four account parameters are written inside one bulk bracket, which is closed before
        // createAccount receives the config.
        accountConfig.bulkOperationStarts();
        accountConfig.setParameter("accUsername", "1721");
        accountConfig.setParameter("accDomain", "example.org");
        accountConfig.setParameter("accPassword", "secret");
        accountConfig.setParameter("accDisplayName", "Test User");
        accountConfig.bulkOperationEnds();
        account = Account.createAccount(accountConfig, engine);

        // The account is created against the engine before start, but signIn is only called once
        // the engine reports STARTED.
        engine.start();
        await(() -> engine.getState() == VoIpEngine.State.STARTED);
        account.signIn();
        await(() -> account.isRegistered());
    }

    @Test
    public void outgoingCallGoesSecureAndEndsOnHangup() throws Exception {
        final BlockingQueue<Call> outgoing = new LinkedBlockingQueue<>();
        final BlockingQueue<String> callLog = new LinkedBlockingQueue<>();
        // Method references drop each reported call and call-log entry into queues, so the test
        // thread can wait for them with a timeout.
        engine.addOutgoingCallListener(outgoing::add);
        engine.addCallLogEventListener(callLog::add);

        account.makeCall("100");
        final Call call = outgoing.poll(5, TimeUnit.SECONDS);
        await(() -> call.getState() == Call.State.CONFIRMED && call.isSecure());
        assertEquals("sip:100@example.org", call.getRemoteUri());
        assertFalse(call.getSAS().isEmpty());

        // hangup must return 0, and the state is checked right after it returns with no await, so
        // the local hang-up is expected to take effect at once.
        assertEquals(0, call.hangup());
        assertEquals(Call.State.DISCONNECTED, call.getState());
        assertTrue(call.isTerminated());
        assertNotNull(callLog.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void incomingCallIsAnswered() throws Exception {
        final BlockingQueue<Call> incoming = new LinkedBlockingQueue<>();
        engine.addIncomingCallListener(incoming::add);

        // A returned -1 would mean the peer could not place the call; otherwise the same id must
        // come back on the Call the incoming listener receives.
        final int id = LoopbackPeer.callIn("\"Bob\" <sip:200@example.org>");
        assertNotEquals(-1, id);
        final Call call = incoming.poll(5, TimeUnit.SECONDS);
        assertEquals(id, call.getId());
        assertEquals(Call.State.INCOMING, call.getState());
        assertNull(Call.getRemoteNameFromRemoteInfo(""));

        call.answer();
        await(() -> call.getState() == Call.State.CONFIRMED && call.isSecure());
        // Besides the call state, the switching state records that this side answered.
        assertEquals(Call.SwitchingState.ANSWERED, call.getSwitchingState());

        assertTrue(LoopbackPeer.hangUp(id));
        await(() -> call.getState() == Call.State.DISCONNECTED);
    }

    @Test
    public void transportFollowsEachReport() {
        assertTrue(engine.getTransport().isConnected());
        // A freshly constructed report, with nothing set, is enough to turn the connected
        // transport to disconnected.
        engine.onTlsTransportState(new TlsTransportInfo());
        assertFalse(engine.getTransport().isConnected());
    }

    @Test
    public void configValueOfAnotherTypeIsRefused() {
        // An int is passed where regTimeout is expected in another type, and the field must keep
        // its REG_TIMEOUT default.
        account.getConfig().setParameter("regTimeout", 300);
        assertEquals(AccountConfig.REG_TIMEOUT, account.getConfig().regTimeout);
    }

    /** A chat front end for another peer than the registered one still gets its send answered. */
    @Test
    public void sendForAnotherPeerReturns() throws Exception {
        final Esim esim = new Esim(SipUri.create("1999", "example.org"), engine);
        final EsimMessage message = new EsimMessage();
        message.setPeerUri(SipUri.create("200", "example.org"));
        message.setMessageText("hello");
        // send runs on its own thread, so a send that blocks is cut off by the 5 s get timeout
        // instead of hanging the test; the expected result is 200.
        assertEquals(200, (int) Executors.newSingleThreadExecutor().submit(() -> esim.send(message))
                .get(5, TimeUnit.SECONDS));
        esim.shutdown();
    }

    /**
     * Polls every 10 ms; the condition is checked before the deadline, so one already true passes
     * at once, and one still false after 5 s fails with timed out.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
