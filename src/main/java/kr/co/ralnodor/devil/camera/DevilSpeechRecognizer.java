/*
 * Runs Android speech recognition, usually through one shared instance, and passes the recognized
 * text to a callback as JSON. listen requests the microphone permission and resets the per-session
 * state. It then builds a recognize-speech intent whose language comes from data "locale" (default
 * "ko-KR"), with partial results enabled when data "streaming" is true, and starts a new
 * SpeechRecognizer. That recognizer's listener forwards partial text as
 * {"r":true,"end":false,"text":...} and final text as {"r":true,"end":true,"text":...}, while
 * recognition errors and a denied permission send null. stop asks the current recognizer to stop
 * listening and drops the reference to it.
 */
package kr.co.ralnodor.devil.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;

public class DevilSpeechRecognizer {
    private static final String TAG = "DevilSpeechRecognizer";

    private static DevilSpeechRecognizer instance;

    public static DevilSpeechRecognizer getInstance(){
        if(instance == null){
            instance = new DevilSpeechRecognizer();
        }
        return instance;
    }

    /**
     * Set by each listen whose permission is granted; null after stop.
     */
    SpeechRecognizer recognizer;

    public DevilSpeechRecognizer(){
    }

    /**
     * stopListening ends audio capture, and speech heard so far can still be recognized, so the
     * listener may still send results after this reference is dropped.
     */
    public void stop() {
        if(recognizer != null){
            recognizer.stopListening();
            recognizer = null;
        }
    }

    /**
     * The latest text of this session from a partial or final result.
     */
    private String gainedText = "";

    /**
     * Set by onResults once this session's one "end" message has been sent.
     */
    private boolean endCallbackCalled = false;

    public void listen(final Activity activity, JSONObject data, DevilSpeechRecognizerCallback callback){
        // Defaults to false, in which case only the final result is sent.
        boolean streaming = data.optBoolean("streaming",false);
        DevilPermission.getInstance().request(activity, new String[]{
                Manifest.permission.RECORD_AUDIO
        }, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {
                if(result) {
                    try {
                        // Reset for each session so nothing of the previous session's result or
                        // text carries over into this one.
                        endCallbackCalled = false;
                        gainedText = "";
                        final Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        // The package name and the recognizer's context come from the current
                        // JevilInstance's activity, not from the activity passed in.
                        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, JevilInstance.getCurrentInstance().getActivity().getPackageName());
                        if(streaming) {
                            speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                        }
                        // optString gives "" for a missing key, so both a missing and an empty
                        // "locale" fall back to "ko-KR"; {"locale":"en-US"}, for example, requests
                        // English.
                        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, !data.optString("locale").isEmpty() ? data.optString("locale") : "ko-KR");
                        recognizer = SpeechRecognizer.createSpeechRecognizer(JevilInstance.getCurrentInstance().getActivity());
                        recognizer.setRecognitionListener(new RecognitionListener() {
                            @Override
                            public void onReadyForSpeech(Bundle params) {
                                Log.e(TAG, "onReadyForSpeech");
                            }

                            @Override
                            public void onBeginningOfSpeech() {
                                Log.e(TAG, "onBeginningOfSpeech");
                            }

                            @Override
                            public void onRmsChanged(float rmsdB) {
                                Log.e(TAG, "onRmsChanged");
                            }

                            @Override
                            public void onBufferReceived(byte[] buffer) {
                                Log.e(TAG, "onBufferReceived");
                            }

                            @Override
                            public void onEndOfSpeech() {
                                Log.e(TAG, "onEndOfSpeech");
                                // Nothing is sent here: the final results (or an error) follow the
                                // end of speech, and onResults sends the session's "end" message.
                            }

                            @Override
                            public void onError(int error) {
                                // Only the numeric error code is logged. The callback gets null,
                                // so callers must treat a null response as failure.
                                Log.e(TAG, "" + error);
                                try{
                                    callback.onComplete(null);
                                }catch (Exception e){
                                    DevilExceptionHandler.handle(e);
                                }
                            }

                            @Override
                            public void onResults(Bundle results) {
                                Log.e(TAG, "onResults");
                                // Only the first, highest-ranked candidate is kept, e.g.
                                // ["hello","hollow"] gives "hello".
                                ArrayList<String> text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                                // An empty candidate list still sends "end":true, with "" as the
                                // text.
                                String content = text.size() > 0 ? text.get(0) : "";
                                gainedText = content;
                                try{
                                    // The flag is set before the callback runs, so it stays set
                                    // even if the callback throws.
                                    endCallbackCalled = true;
                                    callback.onComplete(new JSONObject().put("r",true).put("end",true).put("text",content));
                                }catch (Exception e){
                                    DevilExceptionHandler.handle(e);
                                }
                            }

                            @Override
                            public void onPartialResults(Bundle partialResults) {
                                // Partial results arrive only when EXTRA_PARTIAL_RESULTS was set,
                                // that is, in streaming mode. An empty list sends nothing, and
                                // otherwise the first candidate replaces gainedText.
                                List<String> resList = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                                Log.e(TAG, "onPartialResults " + resList.stream().collect(Collectors.joining(",")));
                                try{
                                    if(resList.size() > 0) {
                                        gainedText = resList.get(0);
                                        callback.onComplete(new JSONObject().put("r",true).put("end",false).put("text", gainedText));
                                    }
                                }catch (Exception e){
                                    DevilExceptionHandler.handle(e);
                                }
                            }

                            @Override
                            public void onEvent(int eventType, Bundle params) {
                                Log.e(TAG, "onEvent");
                            }
                        });
                        // Results arrive later through the listener above; nothing is sent from
                        // here.
                        recognizer.startListening(speechIntent);
                    }catch (Exception e){
                        // A setup failure is reported with the current JevilInstance's activity
                        // and data, and the callback is not called from this path.
                        DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), JevilInstance.getCurrentInstance().getData(),e);
                    }
                }else{
                    // A denied permission is reported the same way as a recognition error, as a
                    // null response.
                    callback.onComplete(null);
                }
            }
        });
    }

    /**
     * Receives each partial or final result, or null on an error or a denied permission.
     */
    public interface DevilSpeechRecognizerCallback{
        public void onComplete(JSONObject resp);
    }
}
