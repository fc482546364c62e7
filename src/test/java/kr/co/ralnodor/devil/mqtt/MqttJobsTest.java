/*
 * Runs a Moquette broker on a free local port for each test and stops it afterwards, releasing
 * DevilMqtt's shared instance first. Scripts on a one-screen project connect, publish, subscribe
 * and listen through Jevil calls. The tests wait on values the scripts put in the activity's data
 * or on text shown on screen. A second client from the FuseSource library plays the other phone,
 * and the broker's client list shows how many connections stay open.
 */
package kr.co.ralnodor.devil.mqtt;

import static host.Phone.run;
import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import host.Phone;
import io.moquette.broker.Server;
import kr.co.ralnodor.devil.core.DevilActivity;

/** MQTT from a screen's script against a Moquette broker in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest {
    Server broker;
    int port;

    @Before
    public void startBroker() throws Exception {
        port = Phone.freePort();
        broker = Phone.mqttBroker(port);
    }

    @After
    public void stopBroker() {
        // Released before the broker stops, so a connection left by one test is not carried into
        // the next through the shared DevilMqtt instance.
        DevilMqtt.getInstance().release();
        broker.stopServer();
    }

    /** A one-screen project whose block shows data.message, with the given script on create. */
    static String project(String script) throws Exception {
        // The only text layer is named message and shows data.message, which the listener scripts
        // write.
        JSONObject cloud = new JSONObject("{'_class':'group','name':'chat','frame':{'x':0,'y':0,'w':360,'h':640},'backgroundColor':'#FFFFFF','layers':["
                + "{'name':'message','_class':'text','frame':{'x':20,'y':300,'w':320,'h':40},'textSpec':{'text':'message','textColor':'#222222','textSize':18,'alignment':17},'textContent':'message'}]}");
        return Phone.project("MQTT project", "main", cloud, script);
    }



    /**
     * Returns null until the script sets the key, which the waits rely on; String.valueOf turns a
     * script boolean into "true" or "false".
     */
    static String data(Activity a, String key) {
        Object value = ((DevilActivity) a).data.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Test
    public void scriptExchangesMessagesWithAnotherClientThroughTheBroker() throws Exception {
        MQTT other = new MQTT();
        other.setHost("tcp://127.0.0.1:" + port);
        BlockingConnection phone2 = other.blockingConnection();
        phone2.connect();
        // Subscribed before the screen starts, so the script's publish to room1 is already routed
        // to this client.
        phone2.subscribe(new Topic[]{new Topic("room1", QoS.AT_LEAST_ONCE)});

        Activity a = Phone.startProject("1810000000001", project("Jevil.mqttListener(function(e) { data.message = e.type + ': ' + e.message; Jevil.update(); });"
                + "Jevil.mqttConnect({url: 'mqtt://127.0.0.1:" + port + "', topic: 'room1'}, function(res) {"
                + "  data.connected = res.r + ' ' + Jevil.mqttIsConnected();"
                + "  Jevil.mqttPublish({topic: 'room1', message: 'hi from the script'}, function(p) { data.published = p.r; });"
                + "});"));
        waitFor(() -> data(a, "published") != null);
        assertEquals("true true", data(a, "connected"));
        assertEquals("true", data(a, "published"));
        // Waits up to five seconds for the script's message.
        Message got = phone2.receive(5, TimeUnit.SECONDS);
        assertEquals("hi from the script", new String(got.getPayload(), StandardCharsets.UTF_8));
        got.ack();

        phone2.publish("room1", "hi from phone 2".getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false);
        // The listener gets type 'message' and the payload, so the text reads 'message: hi from
        // phone 2'.
        waitFor(() -> Phone.texts(a).contains("message: hi from phone 2"));

        // room2 is added by mqttSubscribe on the live connection rather than named in the connect.
        run(a, "Jevil.mqttSubscribe({topic: 'room2'}, function(res) { data.subscribed = res.r; });");
        waitFor(() -> data(a, "subscribed") != null);
        phone2.publish("room2", "to room 2".getBytes(StandardCharsets.UTF_8), QoS.AT_MOST_ONCE, false);
        waitFor(() -> Phone.texts(a).contains("message: to room 2"));
        phone2.disconnect();

        run(a, "Jevil.mqttRelease();");
        waitFor(() -> !DevilMqtt.getInstance().isConnected());
        // After release, both mqttIsConnected and a publish answer false.
        run(a, "data.released = Jevil.mqttIsConnected(); Jevil.mqttPublish({topic: 'room1', message: 'late'}, function(p) { data.late = p.r; });");
        waitFor(() -> data(a, "late") != null);
        assertEquals("false", data(a, "released"));
        assertEquals("false", data(a, "late"));
    }

    @Test
    public void aSecondConnectWhileTheFirstIsConnectingClosesTheFirst() throws Exception {
        String url = "{url: 'mqtt://127.0.0.1:" + port + "'}";
        Activity a = Phone.startProject("1810000000001", project("Jevil.mqttConnect(" + url + ", function(res) { data.first = res.r; });"
                + "Jevil.mqttConnect(" + url + ", function(res) { data.second = res.r + ' ' + Jevil.mqttIsConnected(); });"));
        waitFor(() -> data(a, "first") != null && data(a, "second") != null);
        // The first connect, answered false, must leave no open client behind, so only one stays
        // at the broker.
        waitFor(() -> broker.listConnectedClients().size() == 1);
        assertEquals("false", data(a, "first"));
        assertEquals("true true", data(a, "second"));
    }

    @Test
    public void refusedConnectionAnswersFalseAndALostBrokerIsReported() throws Exception {
        // A free port with nothing listening, so the connect is refused.
        int closed = Phone.freePort();
        Activity a = Phone.startProject("1810000000001", project("Jevil.mqttConnect({url: 'mqtt://127.0.0.1:" + closed + "'}, function(res) {"
                + "  data.connected = res.r; data.isConnected = Jevil.mqttIsConnected(); });"));
        waitFor(() -> data(a, "connected") != null);
        assertEquals("false", data(a, "connected"));
        assertEquals("false", data(a, "isConnected"));

        // Connected, then the broker goes away: the listener hears of it once, and the connect is answered once.
        run(a, "Jevil.mqttListener(function(e) { data.event = e.type + ' ' + Jevil.mqttIsConnected(); });"
                + "Jevil.mqttConnect({url: 'mqtt://127.0.0.1:" + port + "'}, function(res) { data.answers = (data.answers || '') + res.r; });");
        waitFor(() -> "true".equals(data(a, "answers")));
        broker.stopServer();
        waitFor(() -> data(a, "event") != null);
        // The listener runs after the connection is marked down, so mqttIsConnected reads false
        // inside it.
        assertEquals("disconnect false", data(a, "event"));
        assertEquals("true", data(a, "answers"));
    }
}
