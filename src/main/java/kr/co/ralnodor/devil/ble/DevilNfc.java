/*
 * A singleton puts the device NFC adapter into reader mode, reads NDEF records from each tag and
 * can write one text record back, reporting every outcome as JSON to a script-side callback. start
 * stores the options and enables reader mode. The adapter's reader callback drops discoveries that
 * come too soon after the last handled one, builds a JSON object with the tag id and tech list,
 * and runs connect on the UI thread. connect either writes the preset "write" object at once, or
 * reads the records, passes them to onRead and writes whatever that returns. getInstance and start
 * take the activity from the current JevilInstance, so one must exist when they are called.
 */
package kr.co.ralnodor.devil.ble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilNfc {
    public static String TAG = "DevilNfc";
    /**
     * Created lazily by getInstance and returned by every later call, so the adapter looked up in
     * init is fetched only once.
     */
    private static DevilNfc instance;

    public NfcAdapter nfcAdapter;
    /**
     * Overwritten on every discovery, including ones later dropped by the delay check or the
     * paused flag.
     */
    Tag tag;
    Activity activity;
    /**
     * Set to the same callback as callbackRead; it is used only to report a DevilNfcReadException.
     */
    DevilNfcReadCallback jevilReadCallback;
    /**
     * Set by pause and cleared by start; while true, discovered tags are ignored but reader mode
     * stays on.
     */
    boolean paused = false;

    private final BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long nowTime = System.currentTimeMillis();
        }
    };

    public static DevilNfc getInstance() {
        if(instance == null) {
            instance = new DevilNfc();
            instance.init();
        }
        return instance;
    }
    public void init() {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();

        // getDefaultAdapter returns null on a device without NFC, and start and stop then do
        // nothing.
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);

    }

    public void pause() {
        paused = true;
    }
    /**
     * Turns off both foreground dispatch and reader mode for the current activity; it leaves
     * paused untouched.
     */
    public void stop() {
        if (nfcAdapter != null) {
            Activity activity = JevilInstance.getCurrentInstance().getActivity();
            nfcAdapter.disableForegroundDispatch(activity);
            nfcAdapter.disableReaderMode(activity); // 리더모드
        }
    }

    /**
     * Options default to a 1000 ms delay between reads and effect true. For example,
     * {"nfcReadDelayMs":500,"write":{"text":"hi"}} handles tags at least 500 ms apart and writes
     * "hi" to each without reading first.
     */
    public void start(JSONObject params, DevilNfcReadCallback callback) {
        // Kept so the reader callback can hop onto the UI thread with runOnUiThread.
        activity = JevilInstance.getCurrentInstance().getActivity();
        nfcReadDelayMs = params.optInt("nfcReadDelayMs", 1000);
        afterReadTerm = params.optInt("afterReadTerm", 1000);
        afterRead = params.optBoolean("afterRead", false);

        paused = false;

        if (nfcAdapter != null) {

            callbackRead = callback;

            Bundle options = new Bundle();
            // Asks the platform to check every 250 ms whether the tag is still in range.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
            // When this is present, connect skips the read and onRead, and writes it directly.
            writeObject = params.optJSONObject("write");
            effect = params.optBoolean("effect", true);

            jevilReadCallback = callback;

            // without effect, the platform sounds are turned off
            int flags = effect  ? (NfcAdapter.FLAG_READER_NFC_A |
                    NfcAdapter.FLAG_READER_NFC_B |
                    NfcAdapter.FLAG_READER_NFC_F |
                    NfcAdapter.FLAG_READER_NFC_V |
                    NfcAdapter.FLAG_READER_NFC_BARCODE) : (NfcAdapter.FLAG_READER_NFC_A |
                            NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_NFC_F |
                            NfcAdapter.FLAG_READER_NFC_V |
                            NfcAdapter.FLAG_READER_NFC_BARCODE |
                            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS);
            // Both flag sets enable the same five technologies; the only difference is that
            // platform sounds are muted when effect is false.
            nfcAdapter.enableReaderMode(activity,  adapterReadCallback, flags, options);

            
        }

    }

     boolean effect = true;
    /**
     * onRead gets the read result and returns the JSON to write, or null to just close the tag;
     * onComplete gets the final result.
     */
    public interface DevilNfcReadCallback {
        public JSONObject onRead(JSONObject tech);
        public void onComplete(JSONObject tech);
    }
    DevilNfcReadCallback callbackRead;

    /**
     * readObject arrives with r, id, s and tech_list set; this method adds event, write_success
     * and msg or record_list before it goes to a callback.
     */
    private void connect(Tag tag, JSONObject params, long afterReadTerm, JSONObject readObject) throws Exception {

        Ndef ndef = Ndef.get(tag);

        IsoDep isoDep = IsoDep.get(tag);
        NdefFormatable formatable = NdefFormatable.get(tag);
        MifareUltralight mifareUltralight = MifareUltralight.get(tag);
        MifareClassic classic = MifareClassic.get(tag);

        NfcA nfcA = NfcA.get(tag);
        NfcB nfcB = NfcB.get(tag);
        NfcF nfcF = NfcF.get(tag);
        NfcV nfcV = NfcV.get(tag);

        Log.i(TAG, "try connect " + ndef);
        // Only tags that expose Ndef are read or written; any other tag is reported at once as r
        // false with event "read".
        if (ndef != null) {
            ndef.connect();
            Log.i(TAG, "connected");
            //write
            if (params != null) {
                boolean result = writeNfc(ndef, params);
                readObject.put("write_success", result);
                if (!result) {
                    readObject.put("msg", "NFC write failed");
                }

                readObject.put("event", "complete");

                ndef.close();
                // Called directly on the current thread, which is the UI thread when reached from
                // the reader callback.
                callbackRead.onComplete(readObject);
            } else {
                readAndWriteTagChain(ndef, afterReadTerm, readObject);
            }
        } else {
            readObject.put("r", false);
            readObject.put("event", "read");
            callbackRead.onComplete(readObject);
        }
    }

    /**
     * Every exception is caught here and sent to DevilExceptionHandler, so a failed read or write
     * never reaches onComplete.
     */
    private void readAndWriteTagChain(Ndef ndef, long afterReadTerm, JSONObject readObject) throws Exception {
        try {
            //read
            Log.i(TAG, "try read");
            JSONArray records = readNfc(ndef);

            Log.i(TAG, "read records " + records);
            readObject.put("record_list", records);
            DebugView.log(DebugView.TYPE.NFC, "READ", readObject);

            //write
            readObject.put("event", "read");
            JSONObject params = callbackRead.onRead(readObject);

            // A null from onRead ends the chain with no onComplete call.
            if (params == null) {
                ndef.close();
            } else {
                boolean result = writeNfc(ndef, params);

                ndef.close();
                readObject.put("r", result);
                readObject.put("event", "write");
                readObject.put("write_success", result);
                if (!result) {
                    readObject.put("msg", "NFC write failed");
                }
                // Unlike the preset-write path in connect, this result is posted to the main
                // looper rather than delivered directly.
                callbackReadInMainThread(callbackRead, readObject);
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Writes the "hex" or "text" of params to the tag as a text record.
     * @param ndef
     * @param params
     * @return false if the write failed
     */
    private boolean writeNfc(Ndef ndef, JSONObject params) throws Exception {
        // With neither "text" nor "hex" present, nothing is written and true is returned, so the
        // caller reports success.
        if (params != null && (params.has("text") || params.has("hex"))) {

            byte[] bytes = null;
            String hexString = params.optString("hex", null);
            String textString = params.optString("text", null);
            String languageCode = params.optString("language", "en");
            // "hex" wins when both keys are given; "text" is then ignored.
            if (hexString != null) {
                // The hex bytes are later decoded as UTF-8 and written as a text record, so "6869"
                // ends up as the text "hi".
                bytes = DevilUtil.hexToByteArray(hexString);
                Log.i(TAG, "writeNfc hex" + bytes.length + " bytes");
            } else {

                if(textString != null) {
                    // Turns the two-character escapes backslash-r, backslash-n and backslash-t
                    // into real control characters, so "a\nb" sent from script becomes two lines.
                    textString = textString.replace("\\r", "\r");
                    textString = textString.replace("\\r", "\r");
                    textString = textString.replace("\\r", "\r");
                    textString = textString.replace("\\n", "\n");
                    textString = textString.replace("\\n", "\n");
                    textString = textString.replace("\\n", "\n");
                    textString = textString.replace("\\t", "\t");
                    textString = textString.replace("\\t", "\t");
                    textString = textString.replace("\\t", "\t");

                    bytes = textString.getBytes(StandardCharsets.UTF_8);
                    Log.i(TAG, "writeNfc text" + bytes.length + " bytes");
                }
            }

            DebugView.log(DebugView.TYPE.NFC, "WRITE " + bytes.length + "bytes", new JSONObject().put("text", new String(bytes, "utf-8")));

            try{
                // The record uses the "language" key, "en" by default. Any exception while
                // writing, for example a read-only or too small tag, makes the method return false
                // instead of throwing.
                NdefRecord record = NdefRecord.createTextRecord(languageCode, new String(bytes, "utf-8"));
                NdefMessage message = new NdefMessage(record);
                ndef.writeNdefMessage(message);
            }catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty array when getNdefMessage yields null, as for a tag with no NDEF message.
     */
    private JSONArray readNfc(Ndef ndef) throws Exception {

        JSONArray resultList = new JSONArray();

        NdefMessage ndefMessage = ndef.getNdefMessage();

        if (ndefMessage != null) {
            NdefRecord ndefRecords[] = ndefMessage.getRecords();

            for (int i = 0; i < ndefRecords.length; i++) {
                NdefRecord ndefRecord = ndefRecords[i];

                JSONObject jsonObject = new JSONObject();
                // Each record's raw payload is reported twice, as hex and as UTF-8. For a text
                // record the payload starts with a status byte and the language code, so "hi" in
                // "en" reads as 02656E6869 and payload_text carries those prefix bytes before
                // "hi".
                byte[] payload = ndefRecord.getPayload();
                String payloadHex = DevilUtil.byteArrayToHex(payload);
                String payloadText = new String(payload, "utf-8");

                jsonObject
                        .put("payload_hex", payloadHex)
                        .put("payload_text", payloadText);
                resultList.put(jsonObject);
            }
        }

        return resultList;
    }

    /**
     * Starting at 0 means the first discovery always passes the delay check.
     */
    long lastTagDiscoveryTime = 0;
    long nfcReadDelayMs = 1000;
    long afterReadTerm = 1000;
    boolean afterRead = false;
    JSONObject writeObject = null;

     NfcAdapter.ReaderCallback adapterReadCallback = new NfcAdapter.ReaderCallback() {

        @Override
        public void onTagDiscovered(Tag tag_) {

            Log.i(TAG, "onTagDiscovered");
            tag = tag_;
            // With a 1000 ms delay and a last handled read at 10000, a tag at 10600 is ignored
            // (600 < 1000) and one at 11000 is handled.
            long now = System.currentTimeMillis();
            //성공하기 전에는 0이다
            if ((now - lastTagDiscoveryTime) >= nfcReadDelayMs) {
                if(!paused) {
                    Log.i(TAG, "onTagDiscovered Start Read");

                    // Stamped before the read starts, so the window counts from the start of
                    // handling, not from its success. Paused or ignored discoveries never move it.
                    lastTagDiscoveryTime = now;
                    // The reader callback arrives off the UI thread; the tag I/O and the callbacks
                    // that follow run on the UI thread from here.
                    activity.runOnUiThread(()-> {
                        try {
                            JSONArray techJsonArray = new JSONArray();
                            for(String tech : tag_.getTechList()) {
                                JSONObject techJson = new JSONObject().put("name", tech);
                                techJsonArray.put(techJson);
                            }

                            JSONObject readObject = new JSONObject()
                                    .put("r", true)
                                    .put("id", DevilUtil.byteArrayToHex(tag_.getId()))
                                    .put("tech_list", techJsonArray);


                            // s holds the raw id bytes decoded as UTF-8, next to the hex form in
                            // id.
                            readObject.put("s", new String(tag_.getId(), "utf-8"));

                            connect(tag_, writeObject, afterReadTerm, readObject);

                        } catch (DevilNfcReadException e) {
                            // Reports only r false, without the id or tech list built above.
                            try {
                                e.printStackTrace();
                                jevilReadCallback.onComplete(new JSONObject().put("r", false));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    });
                }
            }
        }
    };

    private void resolveIntent(Intent intent) {
        String action = intent.getAction();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            NdefMessage[] messages;
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if(rawMessages == null){
                // tech

                byte[] empty = new byte[]{};
                byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                String tInfo = dumpTagData(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
                byte[] tInfoBuffer = tInfo.getBytes();

                NdefRecord record = new NdefRecord(
                        NdefRecord.TNF_UNKNOWN, empty, tagId, tInfoBuffer);
                NdefMessage msg = new NdefMessage(new NdefRecord[] {
                        record
                });
            } else {
                messages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++) {
                    messages[i] = (NdefMessage)rawMessages[i];
                }
            }
        }
    }

    /**
     * Builds text such as "Technologies: NfcA, MifareClassic", using the short tech names,
     * followed by extra lines for MIFARE Classic or Ultralight details.
     */
    private String dumpTagData(Tag tag) {
        StringBuilder sb = new StringBuilder();
        byte[] id = tag.getId();
        sb.append("Technologies: ");
        for (String tech : tag.getTechList()) {
            sb.append(tech.substring("android.nfc.tech.".length()));
            sb.append(", ");
        }

        // Removes the trailing ", " left by the loop above.
        sb.delete(sb.length() - 2, sb.length());

        for (String tech : tag.getTechList()) {
            if (tech.equals(MifareClassic.class.getName())) {
                sb.append('\n');
                String type = "Unknown";

                // Any failure while querying the MIFARE Classic tag is added to the text as
                // "Mifare classic error: ..." rather than thrown.
                try {
                    MifareClassic mifareTag = MifareClassic.get(tag);
                    switch (mifareTag.getType()) {
                        case MifareClassic.TYPE_CLASSIC:
                            type = "Classic";
                            break;
                        case MifareClassic.TYPE_PLUS:
                            type = "Plus";
                            break;
                        case MifareClassic.TYPE_PRO:
                            type = "Pro";
                            break;
                    }
                    sb.append("Mifare Classic type: ");
                    sb.append(type);
                    sb.append('\n');

                    sb.append("Mifare size: ");
                    sb.append(mifareTag.getSize() + " bytes");
                    sb.append('\n');

                    sb.append("Mifare sectors: ");
                    sb.append(mifareTag.getSectorCount());
                    sb.append('\n');

                    sb.append("Mifare blocks: ");
                    sb.append(mifareTag.getBlockCount());
                } catch (Exception e) {
                    sb.append("Mifare classic error: " + e.getMessage());
                }
            }

            if (tech.equals(MifareUltralight.class.getName())) {
                sb.append('\n');
                MifareUltralight mifareUlTag = MifareUltralight.get(tag);
                String type = "Unknown";
                switch (mifareUlTag.getType()) {
                    case MifareUltralight.TYPE_ULTRALIGHT:
                        type = "Ultralight";
                        break;
                    case MifareUltralight.TYPE_ULTRALIGHT_C:
                        type = "Ultralight C";
                        break;
                }
                sb.append("Mifare Ultralight type: ");
                sb.append(type);
            }
        }

        return sb.toString();
    }


    /**
     * Creates a Handler for each call and posts the onComplete call to the main looper; any
     * exception it throws goes to DevilExceptionHandler there.
     */
    public void callbackReadInMainThread(DevilNfcReadCallback callback,JSONObject readObject) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onComplete(readObject);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }


    // Handle in mainThread
    public void handleExceptionInMainThread(Exception e) {
        // Posts the exception to the main looper so DevilExceptionHandler always runs on the main
        // thread, whatever thread reports it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DevilExceptionHandler.handle(e);
            }
        });
    }
}
