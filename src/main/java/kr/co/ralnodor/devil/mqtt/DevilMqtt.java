/*
 * Keeps one shared MQTT callback connection for the app, and opens, subscribes, publishes and
 * closes it using JSON parameter objects. connect closes any live link through release before
 * connectCore builds a fresh client and connection; once connected, connectCore either answers the
 * caller directly or passes the topic on to subscribe. Caller replies are JSON objects with a
 * boolean "r", while incoming messages and drops reach the stored listener as JSON with a "type"
 * field. Every DevilMqttCallback reply and listener event is posted to the Android main looper, so
 * those run on the UI thread. All methods share the connection field, and it is cleared on
 * disconnect, so subscribe and publish depend on a connect having succeeded first.
 */
package kr.co.ralnodor.devil.mqtt;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONObject;

public class DevilMqtt {
    public static final String TAG = "DevilMqtt";
    /**
     * Replaced by a new client on every connectCore, so host, credentials and timing from an
     * earlier connect never carry over.
     */
    MQTT mqtt = new MQTT();
    /**
     * Set by connectCore and set to null by release and by the current connection's disconnect or
     * failure; callbacks compare it with the connection they were created for.
     */
    CallbackConnection connection;
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static DevilMqtt instance = null;
    /**
     * release sets this to null, and connect calls release when a link is live, so a caller must
     * call setListener again after reconnecting to keep receiving events.
     */
    DevilMqttListener listener;

    public interface DevilMqttListener {
        void onEvent(JSONObject res);
    }

    public interface DevilMqttCallback {
        void onCallback(JSONObject res);
    }

    public interface DevilReleaseCallback {
        void onCallback();
    }

    public static DevilMqtt getInstance() {
        if (instance == null) {
            instance = new DevilMqtt();
        }
        return instance;
    }

    /**
     * Counts as connected only when a connection exists and its transport reports connected, so a
     * connection that is still connecting or has dropped counts as not connected.
     */
    public boolean isConnected() {
        return connection != null && connection.transport() != null && connection.transport().isConnected();
    }

    /**
     * When a link is live, connectCore starts from release's callback, so the new connection is
     * built only after the old one has finished disconnecting.
     */
    public void connect(JSONObject param, DevilMqttCallback callback) {
        try {
            DebugView.log(DebugView.TYPE.MQTT, "Connecting", param);
            if (isConnected()) {
                release(new DevilReleaseCallback() {
                    @Override
                    public void onCallback() {
                        connectCore(param, callback);
                    }
                });
            } else {
                connectCore(param, callback);
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * optString turns a missing key into an empty string, so url, username, password and topic are
     * never null here.
     */
    public void connectCore(JSONObject param, DevilMqttCallback callback) {
        String url = param.optString("url");
        String username = param.optString("username");
        String password = param.optString("password");
        String topic = param.optString("topic");
        try {
            DebugView.log(DebugView.TYPE.MQTT, "Connecting", param);
            if (url.startsWith("mqtt+ssl://")) {
                url = url.replace("mqtt+ssl://", "ssl://");
            } else if (url.startsWith("mqtt://")) {
                url = url.replace("mqtt://", "tcp://");
            }
            mqtt = new MQTT();
            mqtt.setHost(url);

            // Credentials are sent only when both are non-empty, so a username with an empty
            // password connects without credentials.
            if (!username.isEmpty() && !password.isEmpty()) {
                mqtt.setUserName(username);
                mqtt.setPassword(password);
            }

            // Keep-alive is 1 second. Up to 5 attempts are made for the first connect, but none
            // after a drop, so a lost link surfaces through the listener's onFailure instead of
            // being retried.
            mqtt.setKeepAlive((short) 1);
            mqtt.setConnectAttemptsMax(5);
            mqtt.setReconnectAttemptsMax(0);
            // created is captured so that the listener and connect callbacks can tell whether they
            // still belong to the current connection after a later connectCore replaces the field.
            final CallbackConnection created = connection = mqtt.callbackConnection();
            connection.listener(new Listener() {
                @Override
                public void onConnected() {
                    try {
                        DebugView.log(DebugView.TYPE.MQTT, "Connected", param);
                        long connectTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }

                @Override
                public void onDisconnected() {
                    // A connection that a later connect replaced reports nothing and leaves the
                    // newer one in place.
                    if (connection != created) {
                        return;
                    }
                    // Clearing the field first makes isConnected false, so a publish issued in
                    // reaction to the event answers "r": false at once.
                    connection = null;
                    try {
                        DebugView.log(DebugView.TYPE.MQTT, "Disconnected", param);

                        if (listener != null) {
                            callbackMainThread(listener, new JSONObject().put("type", "disconnect"));
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }

                @Override
                public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
                    try {
                        if (listener != null) {
                            // The payload is decoded as UTF-8, giving for example
                            // {"type":"message","topic":"a/b","message":"hi"}.
                            callbackMainThread(listener, new JSONObject().put("type", "message").put("topic", topic.toString()).put("message", new String(body.toByteArray(), StandardCharsets.UTF_8)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The ack runs right after the post, even if building the JSON failed, so the
                    // message is acknowledged without waiting for the listener to run on the main
                    // thread.
                    ack.run();

                }

                @Override
                public void onFailure(Throwable value) {
                    DebugView.log(DebugView.TYPE.MQTT, "Connection Fail", param);
                    // A failure reuses onDisconnected, so it clears the connection and sends the
                    // same "disconnect" event, which again only happens for the current
                    // connection.
                    onDisconnected();
                }
            });

            connection.connect(new Callback<Void>() {
                @Override
                public void onFailure(Throwable value) {
                    try {
                        // Reached once the connect attempts are used up, or through the
                        // replaced-connection path below; the caller gets {"r": false}.
                        callbackMainThread(callback, new JSONObject().put("r", false));
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }

                @Override
                public void onSuccess(Void v) {
                    try {
                        // Replaced by a later connect while still connecting: this one is closed
                        // and answered as not connected.
                        if (connection != created) {
                            created.disconnect(null);
                            onFailure(null);
                            return;
                        }
                        // Because topic comes from optString, the empty check decides: with no
                        // topic the caller gets "r": true at once, otherwise subscribe's result
                        // becomes the answer to connect.
                        if (topic == null || topic.isEmpty()) {
                            callbackMainThread(callback, new JSONObject().put("r", true));
                        } else {
                            subscribe(new JSONObject().put("topic", topic), callback);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Subscribes to one topic at QoS AT_LEAST_ONCE and answers "r" true or false; it uses the
     * connection field without checking isConnected, so it relies on a successful connect, as
     * connectCore ensures.
     */
    public void subscribe(JSONObject param, DevilMqttCallback callback) {
        String topic = param.optString("topic");
        Topic[] topics = {new Topic(topic, QoS.AT_LEAST_ONCE)};
        connection.subscribe(topics, new Callback<byte[]>() {
            @Override
            public void onSuccess(byte[] v) {
                try {
                    callbackMainThread(callback, new JSONObject().put("r", true));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }

            @Override
            public void onFailure(Throwable value) {
                try {
                    callbackMainThread(callback, new JSONObject().put("r", false));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Answers {"r": false} at once when not connected, so a caller always gets exactly one reply.
     */
    public void publish(JSONObject param, DevilMqttCallback callback) {
        if (!isConnected()) {
            try {
                callbackMainThread(callback, new JSONObject().put("r", false));
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
            return;
        }

        String topic = param.optString("topic");
        String message = param.optString("message");

        // The publish runs on the connection's dispatch queue at QoS AT_LEAST_ONCE, not retained,
        // with the message as UTF-8 bytes; the caller is told true or false when the library
        // reports that the publish is done or has failed.
        connection.getDispatchQueue().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.publish(topic, message.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            try {
                                callbackMainThread(callback, new JSONObject().put("r", true));
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            try {
                                callbackMainThread(callback, new JSONObject().put("r", false));
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; while it is null, message and disconnect events are dropped.
     */
    public void setListener(DevilMqttListener listener) {
        this.listener = listener;
    }

    /**
     * Disconnects without a completion callback.
     */
    public void release() {
        release(null);
    }

    /**
     * When connected, the listener is cleared and the disconnect runs on the dispatch queue;
     * success and failure both clear the connection and call the callback on that queue's thread.
     * When not connected, the callback runs at once on the caller's thread, so connect's
     * connectCore can start on either thread.
     */
    public void release(DevilReleaseCallback callback) {
        if (isConnected()) {
            this.listener = null;
            Log.i(TAG, "release");
            connection.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect(new Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                            long disconnectTime = System.currentTimeMillis();
                            connection = null;
                            if (callback != null) {
                                callback.onCallback();
                            }
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            long disconnectTime = System.currentTimeMillis();
                            connection = null;
                            if (callback != null) {
                                callback.onCallback();
                            }
                        }
                    });
                }
            });
        } else {
            if (callback != null) {
                callback.onCallback();
            }
        }
    }

    //region 메인쓰레드 콜백
    public void callbackMainThread(DevilMqttListener listener, JSONObject res) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onEvent(res);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Same as the listener form; a null callback fails inside run, and that exception also goes to
     * DevilExceptionHandler.
     */
    public void callbackMainThread(DevilMqttCallback callback, JSONObject res) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onCallback(res);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }
    //endregion
}
