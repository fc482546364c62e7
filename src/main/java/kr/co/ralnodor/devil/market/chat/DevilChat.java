/*
 * Connects a chat screen to an MQTT broker and turns incoming chat messages into script runs,
 * while resizing the chat list when the soft keyboard opens. initialize copies the broker address
 * and credentials from the component JSON into one MQTT settings object, and each resume builds a
 * connection from it. pause and destory close it. update records the room topic and the local
 * account, and the connection subscribes to that topic once it is up. Each delivered payload is
 * handed to the main thread, where onMessage runs the "read" or "message" script unless the local
 * account sent it.
 */
package kr.co.ralnodor.devil.market.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.RepeatRuleRecyclerViewAdapter;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilChat extends MarketComponent {
    MQTT mqtt;
    CallbackConnection connection;
    final int QOS = 0;
    /**
     * Only the settings object is made here; initialize fills it in and connectMqtt builds
     * connections from it, so initialize has to run before the first resume.
     */
    public DevilChat(Context context, JSONObject marketJson, WildCardMeta correspond, WildCardFrameLayout androidCorrespond) {
        super(context, marketJson, correspond, androidCorrespond);
        mqtt = new MQTT();
    }

    @Override
    public void initialize() {
        super.initialize();
        String mqtt_uri = this.marketJson.optString("mqtt_uri");
        try {

            Uri mqttUri = Uri.parse(mqtt_uri);
            if(mqtt_uri.startsWith("mqtt+ssl://"))mqtt_uri = mqtt_uri.replace("mqtt+ssl://", "ssl://");
            else if(mqtt_uri.startsWith("mqtt://"))mqtt_uri = mqtt_uri.replace("mqtt://", "tcp://");
            mqtt.setHost(mqtt_uri);
            // Credentials are set only for a non-empty username. The password comes from
            // optString, so a missing password is sent as an empty string.
            if(marketJson.has("username") && !"".equals(this.marketJson.optString("username"))) {
                mqtt.setUserName(marketJson.optString("username"));
                mqtt.setPassword(marketJson.optString("password"));
            }
            // The keep-alive interval is set to 1. The client may try up to five connects and will
            // not reconnect on its own, so a lost link is rebuilt only by the next resume.
            mqtt.setKeepAlive((short) 1);
            mqtt.setConnectAttemptsMax(5);
            mqtt.setReconnectAttemptsMax(0);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
    public void disconnect(){
        final CallbackConnection closing = connection;
        if(closing == null)
            return;
        // Cleared at once, so a resume before the disconnect completes builds a new connection
        // instead of reusing the closing one.
        connection = null;
        // The close runs on the connection's own dispatch queue, where the callback client expects
        // its calls to be made.
        closing.getDispatchQueue().execute(new Runnable() {
            @Override
            public void run() {
                closing.disconnect(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        System.currentTimeMillis();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        System.currentTimeMillis();
                    }
                });
            }
        });
    }
    @Override
    public void created(){
        super.created();
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        View rootView = activity.getWindow().getDecorView();
        // Detects the soft keyboard through the visible frame and shrinks the chat list while it is shown
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DevilActivity activity = ((DevilActivity)JevilInstance.getCurrentInstance().getActivity());
                View footer = activity.findViewById(R.id.footer);
                Rect r=new Rect();
                footer.getWindowVisibleDisplayFrame(r);
                // The first visible-frame bottom measured is taken as the keyboard-down position.
                // The first different bottom seen after it is stored as the keyboard-up position
                // and is never updated later.
                if (footerDown == -1){
                    footerDown= r.bottom;
                }
                else if(footerDown !=r.bottom){
                    if(footerUp==-1){
                        footerUp = r.bottom;
                    }
                }
                WildCardFrameLayout cardTarget = (WildCardFrameLayout) meta.getView("chat_list");
                RecyclerView list = meta.getListView("chat_list");
                RepeatRuleRecyclerViewAdapter cardTargetAdapter = (RepeatRuleRecyclerViewAdapter) list.getAdapter();
                // For example, with footerDown 2000 and footerUp 1200, the keyboard is 800 tall. A
                // 1500-high chat list then shrinks to 700.
                boolean checkKeyboardUp = footerUp == r.bottom;
                // The list is resized only on a change of state, so repeated layout passes while
                // the keyboard stays up do not shrink it again.
                if(!keyboardUp&& checkKeyboardUp){
                    oheight = cardTarget.getHeight();
                    omatch_parent = cardTarget.match_parent;
                    ViewGroup.LayoutParams layoutParams = cardTarget.getLayoutParams();
                    FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)layoutParams);
                    int targetHeight = cardTarget.getHeight();
                    int keyboardHeight = footerDown -footerUp;

                    params.height =  targetHeight- keyboardHeight;
                    cardTarget.match_parent =false;
                    cardTarget.requestLayout();
                    // After shrinking, the list jumps to its last item so the newest message stays
                    // visible above the keyboard.
                    list.scrollToPosition(cardTargetAdapter.getItemCount()-1);
                }
                else if(keyboardUp&& !checkKeyboardUp){
                    ViewGroup.LayoutParams layoutParams = cardTarget.getLayoutParams();
                    FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)layoutParams);
                    // The height and match_parent flag saved when the keyboard opened are put
                    // back.
                    params.height =  oheight;
                    cardTarget.match_parent =omatch_parent;
                    oheight = -1;
                    cardTarget.requestLayout();
                }
                keyboardUp = checkKeyboardUp;
            }
        });
    }

    @Override
    public void pause() {
        super.pause();
        disconnect();
    }
    public void subscribe(){
        try {
            // The topic is the room id itself. In the shown code this runs only after isConnected
            // is true or from onConnected, so connection is set. A failed subscribe drops the
            // connection, and the next resume connects again.
            final Topic [] topics = {new Topic(chat_room_id, QoS.AT_LEAST_ONCE)};
            connection.subscribe(topics, new Callback<byte[]>() {
                @Override
                public void onSuccess(byte[] qoses) {
                    System.currentTimeMillis();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    disconnect();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public boolean isConnected(){
        // All three checks are needed, because a connection that exists may still have no
        // transport yet.
        return connection!=null&&connection.transport()!=null&&connection.transport().isConnected();
    }
    String chat_room_id,chat_room_me;
    @Override
    public void update(Context context, NativeObject data) {
        super.update(context, data);
        // This local shadows the field, so a change can be compared against the stored room id.
        // chat_room_me is overwritten on every update, even with null.
        String chat_room_id = JevilUtil.getString(data,"chat_room_id");
        chat_room_me = JevilUtil.getString(data,"chat_room_me");
        if(chat_room_id!=null &&!chat_room_id.isEmpty() && !chat_room_id.equals(this.chat_room_id)){
            this.chat_room_id = chat_room_id;
            // When the client is not connected yet, the subscribe is left to onConnected, which
            // reads the stored room id.
            if(isConnected()){
                subscribe();
            }

        }
    }

    @Override
    public void resume() {
        super.resume();
        try {
            connectMqtt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectMqtt() throws Exception {
        // An existing connection is reused only while it is connected. A stale connection is
        // replaced by a new one.
        if(connection!=null)
        {
            if(isConnected()){
                return;
            }
        }
        // The connection is captured in created so that onDisconnected can tell whether this
        // connection is still the current one.
        final CallbackConnection created = connection = mqtt.callbackConnection();
        connection.listener(new Listener() {
            @Override
            public void onConnected() {
                if(chat_room_id!=null && !chat_room_id.isEmpty()){
                    subscribe();
                }
            }

            @Override
            public void onDisconnected() {
                // A newer connection made since this one is left in place.
                if(connection == created)
                    connection=null;
            }

            @Override
            public void onPublish(UTF8Buffer utf8Buffer, Buffer buffer, Runnable runnable) {
                try {
                    String message = buffer.toString();
                    // An "ascii: " prefix is removed from the text. For example, "ascii:
                    // /chat/bob/hi" becomes "/chat/bob/hi".
                    if(message.startsWith("ascii: ")){
                        message = message.replace("ascii: ","");
                    }
                    String topic = utf8Buffer.toString();
                    String finalMessage = message;
                    // onMessage runs scripts against the activity, so it is posted to the main
                    // looper rather than run on the client's thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DevilChat.this.onMessage(topic, finalMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The acknowledgement runnable runs after the post, and also when building the
                // message failed. Every delivery is therefore acknowledged.
                runnable.run();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The listener runs on the connection's thread, and a toast needs the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Jevil.toast("채팅 서버 접속에 실패하였습니다");
                    }
                });
            }
        });
        connection.connect(new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                System.currentTimeMillis();
            }
            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    @Override
    public void destory() {
        super.destory();
        try {
            // The disconnect happens only while the transport reports a connection. Any exception
            // here is printed, so it does not block destroy.
            if(connection !=null && connection.transport().isConnected()){
                disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * These fields hold the keyboard-resize state. A value of -1 means not yet measured or nothing
     * saved.
     */
    boolean keyboardUp = false;
    int oheight = -1;
    boolean omatch_parent = false;
    int footerDown = -1, footerUp = -1;

    public void onMessage(String topic, String message) throws Exception {
        // The read check has to come first, because "/chat/read" also starts with "/chat".
        // Splitting "/chat/read/bob" gives "", "chat", "read", "bob", so index 3 is the reader's
        // account. A payload with too few segments throws, and the caller's catch prints the
        // error.
        if(message.startsWith("/chat/read")){
            String sequence =this.marketJson.optString("read");
            String[] metas = message.split("/");
            String target_account = metas[3];
            if(!target_account.equals(this.chat_room_me)){
                // The script from the component JSON runs with the component's data, and the
                // completion result is ignored.
                meta.jevil.code(JevilInstance.getCurrentInstance().getActivity(), sequence, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String log) {
                    }
                });
            }
        }else if(message.startsWith("/chat")){
            String sequence =this.marketJson.optString("message");
            // Splitting "/chat/bob/hello" gives "", "chat", "bob", "hello", so index 2 is the
            // sender's account. Messages the local account sent are skipped.
            String[] metas = message.split("/");
            String target_account = metas[2];
            if(!target_account.equals(this.chat_room_me)) {
                meta.jevil.code(JevilInstance.getCurrentInstance().getActivity(), sequence, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String log) {
                    }
                });
            }
        }
    }
}
