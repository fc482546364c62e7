/*
 * Checks the chat market component on a screen where data.chat_room_me is 'bob', against a
 * Moquette broker started on a free port before each test and stopped after it. An intercept
 * handler counts subscriptions, which lets chatScreen wait until both the component and the
 * script's own MQTT client have subscribed to room1. The send helper posts a message to
 * /api/chat/room1 and then publishes a '/chat/<account>' notice on room1. The rows on screen come
 * from the market's message script, which fetches the room's list and maps each entry to 'account:
 * text'. The tests cover messages from alice, bob's own notices, read notices, a quick pause and
 * resume, an unreachable broker and a broker that goes away.
 */
package kr.co.ralnodor.devil.market.chat;

import static host.Phone.run;
import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import host.Phone;
import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.mqtt.DevilMqtt;

/**
 * The chat market component (DevilChat) on a screen as user "bob", next to the screen script's
 * MQTT client that speaks for "alice", both through a Moquette broker in this JVM; messages are
 * kept by the stand-in server's /api/chat route.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    Server broker;
    int port;
    /**
     * Counts every subscribe the broker sees from any client; it is atomic because the broker's
     * threads increment it while the test thread reads it.
     */
    final AtomicInteger subscribed = new AtomicInteger();

    @Before
    public void startBroker() throws Exception {
        // A fresh port per test, so each test gets its own broker.
        port = Phone.freePort();
        broker = Phone.mqttBroker(port);
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscribed.incrementAndGet();
            }
        });
    }

    @After
    public void stopBroker() {
        // The MQTT client singleton is released before the broker stops, so the next test starts
        // with no connection.
        DevilMqtt.getInstance().release();
        // The broker is null when lostBrokerShowsTheChatToast has already stopped it.
        if (broker != null) {
            broker.stopServer();
        }
    }

    /** A screen of bob in room1 with the chat component (its list shows "account: text" rows). */
    static String project(String mqttUri) throws Exception {
        // The message script reads data.chat_room_id when it runs, so it fetches whichever room
        // the screen is in at that moment.
        JSONObject market = new JSONObject().put("type", "kr.co.ralnodor.chat").put("mqtt_uri", mqttUri)
                .put("message", "Jevil.getThen('/api/chat/' + data.chat_room_id, function(res) {"
                        + " data.chat_list = res.list.map(function(m) { return {line: m.account + ': ' + m.text}; }); Jevil.update(); });")
                .put("read", "data.read = 'read by the other'; Jevil.update();");
        JSONObject cloud = new JSONObject("{'_class':'group','name':'chat','frame':{'x':0,'y':0,'w':360,'h':640},'backgroundColor':'#FFFFFF','layers':["
                + "{'name':'read','_class':'text','frame':{'x':20,'y':10,'w':320,'h':30},'textSpec':{'text':'read','textColor':'#222222','textSize':14,'alignment':3},'textContent':'read'},"
                + "{'name':'chat_box','_class':'group','frame':{'x':0,'y':50,'w':360,'h':500},'layers':["
                + " {'name':'chat_list','_class':'group','frame':{'x':0,'y':0,'w':360,'h':500},'arrayContent':{'targetNode':'row','targetJson':'chat_list','repeatType':'5'},'layers':["
                + "  {'name':'row','_class':'group','frame':{'x':0,'y':0,'w':360,'h':40},'layers':["
                + "   {'name':'line','_class':'text','frame':{'x':20,'y':5,'w':320,'h':30},'textSpec':{'text':'line','textColor':'#222222','textSize':16,'alignment':3},'textContent':'line'}]}]}]}]}");
        // The market goes on layer 1, chat_box, which holds the repeated chat_list rows.
        cloud.getJSONArray("layers").getJSONObject(1).put("market", market);
        // chat_list starts empty, so the list has no rows until the first fetch.
        String script = "data.chat_room_id = 'room1'; data.chat_room_me = 'bob'; data.chat_list = [];";
        return Phone.project("Chat project", "chat", cloud, script);
    }



    /** Bob's chat screen, once both the chat and alice's script client have subscribed to room1. */
    Activity chatScreen() throws Exception {
        Activity a = Phone.startProject("1820000000001", project("mqtt://127.0.0.1:" + port));
        run(a, "Jevil.mqttConnect({url: 'mqtt://127.0.0.1:" + port + "', topic: 'room1'}, function(res) { data.connected = res.r; });");
        // Two subscriptions are the component's and the script client's; waiting for both keeps a
        // publish from reaching room1 before the component listens.
        waitFor(() -> subscribed.get() == 2);
        return a;
    }

    /** Alice sends: the message goes to the server, then its notice to the room. */
    static void send(Activity a, String account, String text) throws Exception {
        // data.sent is cleared first, so the wait below sees this send's publish result and not an
        // earlier one.
        run(a, "data.sent = null; Jevil.postThen('/api/chat/room1', {account: '" + account + "', text: '" + text + "'}, function(res) {"
                + " Jevil.mqttPublish({topic: 'room1', message: '/chat/" + account + "'}, function(p) { data.sent = p.r; }); });");
        waitFor(() -> ((DevilActivity) a).data.get("sent") != null);
    }

    @Test
    public void messagesFromTheOtherClientShowInTheChatList() throws Exception {
        Activity a = chatScreen();
        send(a, "alice", "Hello Bob");
        waitFor(() -> Phone.texts(a).contains("alice: Hello Bob"));
        send(a, "alice", "Are you there?");
        waitFor(() -> Phone.texts(a).contains("alice: Are you there?"));
        // The first message is still listed after the list was rebuilt for the second.
        assertTrue(Phone.texts(a).contains("alice: Hello Bob"));
    }

    @Test
    public void ownMessagesAreSkippedAndReadNoticesRunTheReadScript() throws Exception {
        Activity a = chatScreen();
        // The notice names bob, the screen's own account, so the component is expected not to show
        // the row.
        send(a, "bob", "Hi Alice");
        run(a, "Jevil.mqttPublish({topic: 'room1', message: '/chat/read/bob'}, function(p) {});");
        // The read notice naming bob is the screen's own; only the one naming alice should run the
        // read script.
        run(a, "Jevil.mqttPublish({topic: 'room1', message: '/chat/read/alice'}, function(p) {});");
        waitFor(() -> Phone.texts(a).contains("read by the other"));
        // Checked once alice's read notice has arrived, after bob's earlier notices have been
        // published on the same topic.
        assertFalse(Phone.texts(a).contains("bob: Hi Alice"));
    }

    @Test
    public void aQuickPauseAndResumeKeepsTheChatConnected() throws Exception {
        Activity a = chatScreen();
        // The screen is covered and shown again before the chat's disconnect has gone through.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        // A third subscription shows the component subscribed again after the resume.
        waitFor(() -> subscribed.get() == 3);
        send(a, "alice", "Back again");
        waitFor(() -> Phone.texts(a).contains("alice: Back again"));
    }

    @Test
    public void theRoomChangesWhileTheChatServerIsUnreachable() throws Exception {
        // A free port with no broker listening on it, so the chat cannot connect.
        Activity a = Phone.startProject("1820000000001", project("mqtt://127.0.0.1:" + Phone.freePort()));
        // Keeps the latest dialog from before the room change; seeing the same one afterwards
        // means no new dialog came up.
        Dialog shown = ShadowDialog.getLatestDialog();
        run(a, "data.chat_room_id = 'room2'; Jevil.update();");
        Phone.settle();
        // No error alert comes up over the screen.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void lostBrokerShowsTheChatToast() throws Exception {
        chatScreen();
        broker.stopServer();
        broker = null;
        // Waits until the chat's connection-failure toast is the latest toast shown.
        waitFor(() -> "채팅 서버 접속에 실패하였습니다".equals(ShadowToast.getTextOfLatestToast()));
    }
}
