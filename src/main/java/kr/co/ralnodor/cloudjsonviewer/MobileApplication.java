/*
 * Sets up the app's process-wide services when the process starts. It initializes Firebase, the
 * Volley queue, the Devil SDK modules and language support, then installs the callbacks that the
 * WildCard and Devil layers call later. Those callbacks send screen and event reports to Firebase
 * Analytics, image loads to Glide, and HTTP calls to a shared Volley queue whose replies are
 * turned into JSON. They also route custom script commands to the login and learning flows, and
 * handle custom views, dynamic-link creation, banners, text translation and the debug source view.
 * All registration happens in onCreate and initSketchToApp before any activity starts, and the
 * analytics field set in onCreate is read by the listener afterwards.
 */
package kr.co.ralnodor.cloudjsonviewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.garmerio.health.DevilHealthSdk;
import kr.co.ralnodor.cloudjsonviewer.core.App;
import kr.co.ralnodor.cloudjsonviewer.learning.JevilLearning;
import kr.co.ralnodor.cloudjsonviewer.view.ScriptViewer;
import kr.co.ralnodor.devil.ReplaceRuleImage;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.ads.DevilAds;
import kr.co.ralnodor.devil.ads.DevilAdsSdk;
import kr.co.ralnodor.devil.bill.DevilBillSdk;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilNfc;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.login.DevilLoginSdk;
import kr.co.ralnodor.devil.view.DevilVideoPlayerController;
import kr.co.ralnodor.devil.webrtc.DevilWebRtcSdk;
import kr.co.ralnodor.lang.Lang;
import kr.co.ralnodor.volley.StringRequestJson;
import kr.co.ralnodor.volley.VolleyInstance;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class MobileApplication extends Application {

	/**
	 * Set in onCreate before the analytics listener is registered; the listener reads it on every
	 * screen or event report.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onCreate() {
		super.onCreate();

		// Firebase is initialized explicitly before the analytics instance is fetched on the next
		// line.
		FirebaseApp.initializeApp(this);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


		// Prepares the shared queue that every HTTP callback below adds its requests to through
		// VolleyInstance.getInstance().
		VolleyInstance.init(this);

		//Sdk Init
		DevilSdk.init(this);
		DevilSdk.setFirstActivity(FirstActivity.class);
		DevilSdk.setNotificationIconResource(R.drawable.ic_launcher_notification);

		// Maps the screen keys "view" and "join" to the activities that host them.
		DevilSdk.registScreenActivity("view", MyDevilActivity.class);
		DevilSdk.registScreenActivity("join", JoinActivity.class);

		DevilLoginSdk.init(this);
		DevilBillSdk.init(this);
		DevilAdsSdk.init(this);
		DevilHealthSdk.init(this);
		DevilWebRtcSdk.init(this);

		App.init(this);

		// Installs the WildCard callbacks before Lang.init; if Lang throws, the translater they
		// register returns the raw text.
		initSketchToApp();
		Lang.init(this);
 
		DevilSdk.addCustomJevil(JevilLearning.class);
		DevilSdk.addCustomJevil(JevilNfc.class);

		DevilSdk.setDevilSdkGAListener(new DevilSdk.DevilSdkGAListener() {
			@Override
			public void onScreen(String groupId, String screenId, String template) {
				// Reports with any null id are dropped; the template name is used as both screen
				// name and screen class, with the group id as an extra parameter.
				if (groupId != null && screenId != null && template != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, template);
					bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, template);
					bundle.putString("group_id", groupId);
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
				}
			}

			@Override
			public void onEvent(String groupId, String actionId, String template, JSONObject data) {
				if (groupId != null && actionId != null && template != null) {
					try {
						Bundle bundle = new Bundle();

						bundle.putString("group_id", groupId);

						if (data != null) {
							Iterator<String> iter = data.keys();
							while (iter.hasNext()) {
								String strKey = iter.next();
								// Each data value is URL-encoded as UTF-8 under its own key, so
								// {"q":"a b"} is logged as q=a+b; the event name is the template
								// itself.
								bundle.putString(strKey, URLEncoder.encode(data.optString(strKey), "UTF-8"));
							}
						}

						mFirebaseAnalytics.logEvent(template, bundle);

					} catch (Exception ex) {
						// Any exception while building or logging the bundle drops only this one
						// event.
						ex.printStackTrace();
					}
				}
			}
		});
	}

	public void initSketchToApp() {
		WildCardConstructor.setOnNetworkImageCall(ImageView.class, new WildCardConstructor.ImageLoader() {
			@Override
			public void onLoad(WildCardMeta meta, ImageView imageView, String url, boolean fullSize) {
				// A null or empty URL leaves the ImageView untouched. Otherwise the view's own
				// scale type decides: FIT_CENTER uses Glide's fitCenter, every other type uses
				// centerCrop, both with a 200 ms cross-fade.
				if(url != null && !url.equals("")){
					if(imageView.getScaleType() == ImageView.ScaleType.FIT_CENTER){
						Glide.with(getApplicationContext()).load(DevilSdk.url(url)).fitCenter()
						.transition(DrawableTransitionOptions.withCrossFade(200))
						.into(imageView);
					}else{
						Glide.with(getApplicationContext()).load(DevilSdk.url(url)).centerCrop()
						.transition(DrawableTransitionOptions.withCrossFade(200))
						.into(imageView);
					}
				}
			}

			@Override
			public void onLoadWithSize(WildCardMeta meta, ImageView imageView, String url, boolean fullSize, final ReplaceRuleImage.ReplaceRuleImageCallback onReady) {

				// Loading at SIZE_ORIGINAL makes the drawable's intrinsic size the source image's
				// full size, which onReady then reports; the displayed image is still
				// fit-centered.
				Glide.with(getApplicationContext()).load(DevilSdk.url(url)).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).listener(new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						// Returning false lets Glide handle the failure normally; onReady is never
						// called when the load fails.
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						int imageWidth = resource.getIntrinsicWidth();
						int imageHeight = resource.getIntrinsicHeight();
						onReady.onReady(imageWidth, imageHeight);
						// Returning false lets Glide go on to place the drawable into the
						// ImageView after the size has been reported.
						return false;
					}
				}).transition(DrawableTransitionOptions.withCrossFade(200))
				.fitCenter().into(imageView);

			}

			@Override
			public void onHttp(String url, final WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {
				// Plain onHttp is a GET with no extra headers and no body data.
				onHttp("get",url,null,null,wildCardHttpResponse);
			}

			@Override
			public void onHttp(String method,String url, final Map<String,String> headers, final JSONObject postData, final WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {


				// Method names are matched case-insensitively. Any name other than post, put or
				// delete falls back to GET, so "PATCH" is sent as GET.
				int requestMethod = Request.Method.GET;

				if(!method.toLowerCase().equals("get")){
					if(method.toLowerCase().equals("post")){
						requestMethod = Request.Method.POST;

					}else if(method.toLowerCase().equals("put")){
						requestMethod = Request.Method.PUT;

					}else if(method.toLowerCase().equals("delete")){
						requestMethod = Request.Method.DELETE;
					}
				}


				// A null postData becomes an empty object, so every request, GET included, carries
				// at least the UTF-8 body {}.
				JSONObject jsonObject = new JSONObject();
				if(postData != null){
					jsonObject = postData;
				}


				StringRequestJson jsonObjRequest = new StringRequestJson(requestMethod, url, jsonObject.toString().getBytes(StandardCharsets.UTF_8), new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							// Replies are turned into a JSONObject by their first character.
							// "{..." is parsed as is, "[1,2]" becomes {"devil_list":[1,2]}, and
							// other text such as "ok" becomes {"string":"ok"}. If parsing throws,
							// the exception is only printed and the caller's callback is not
							// called.
							if(response == null){
								wildCardHttpResponse.onResponse(null);
							}else if(response.startsWith("{")) {
								wildCardHttpResponse.onResponse(new JSONObject(response));
							}else if(response.startsWith("[")){
								wildCardHttpResponse.onResponse(new JSONObject().put("devil_list",new JSONArray(response)));
							}else{
								wildCardHttpResponse.onResponse(new JSONObject().put("string",response));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							// Every Volley error, including timeouts and HTTP error statuses,
							// reaches the caller as a null response.
							wildCardHttpResponse.onResponse(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}){

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {


						// The JSON Content-Type and Accept headers are set first and the caller's
						// headers are copied over them, so a caller-supplied value for either key
						// wins.
						Map<String,String> map = new HashMap<>();
						map.put("Content-Type", "application/json");
						map.put("Accept", "application/json");
						if(headers != null){
							for(Object key : headers.keySet().toArray()){
								map.put(key.toString(),headers.get(key));
							}
						}

						return map;
					}


					@Override
					public byte[] getBody() throws AuthFailureError {
						return super.getBody();
					}

					@Override
					public String getBodyContentType() {
						// The declared body type is JSON whatever the header map contains.
						return "application/json";
					}
				};

				// A 30 s timeout with zero retries means a slow request goes once to the error
				// listener and Volley never sends a POST or PUT twice.
				jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
						30000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				// Add JsonObject request to request queue
				VolleyInstance.getInstance().getRequestQueue().add(jsonObjRequest);


			}

			@Override
			public void onHttpGet(String url, Map<String,String> headers,final WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {
				onHttp("get",url,headers,null,wildCardHttpResponse);
			}

			@Override
			public void onHttpPost(String url, Map<String,String> headers,JSONObject postJ, WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {
				// postJ may be null, in which case the body sent is {}.
				onHttp("post",url,headers,postJ,wildCardHttpResponse);
			}

			@Override
			public void onHttpPost(String url, Map<String,String> header, byte[] bytes, WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {

				// The raw-bytes POST skips the JSON wrapping: the bytes are sent as given, and the
				// reply is converted the same way as in onHttp.
				StringRequestJson jsonObjRequest = new StringRequestJson(Request.Method.POST, url, bytes, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							if(response == null){
								wildCardHttpResponse.onResponse(null);
							}else if(response.startsWith("{")) {
								wildCardHttpResponse.onResponse(new JSONObject(response));
							}else if(response.startsWith("[")){
								wildCardHttpResponse.onResponse(new JSONObject().put("devil_list",new JSONArray(response)));
							}else{
								wildCardHttpResponse.onResponse(new JSONObject().put("string",response));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							wildCardHttpResponse.onResponse(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}){

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						// Only the caller's headers are sent here; unlike onHttp, no JSON
						// Content-Type or Accept defaults are added.
						return header;
					}
				};

				// Uses the same 30 s, no-retry policy as onHttp.
				jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
						30000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				// Add JsonObject request to request queue
				VolleyInstance.getInstance().getRequestQueue().add(jsonObjRequest);

			}

			@Override
			public void onHttpPut(String url, Map<String,String> headers, JSONObject putJ, WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {
				// PUT goes through the shared onHttp with putJ as the JSON body.
				onHttp("put",url,headers,putJ,wildCardHttpResponse);
			}
		});


		WildCardConstructor.setOnCustomAction(new WildCardConstructor.CustomActionCallback() {
			@Override
			public void onAction(Context context, WildCardMeta meta, String command, List<String> data, View callerView) {
				try {

					// Unmatched commands are ignored. Any exception, such as a learn_check call
					// with fewer than two data items, is printed and swallowed.
					if (command.equals("logout")) {

						App.getInstance().logout();


						Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), LoginActivity.class);
						// This startActivity runs on the Application context, which needs
						// FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK also removes the signed-in screens so
						// Back cannot return to them.
						intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);

					}else if (command.equals("learn_check")) {

						// data[0] is the user id and data[1] the word id; DevilSdk.start receives
						// the word id before the user id. The loading indicator shown here is
						// hidden in the start completion callback.
						Jevil.startLoading();
						String userId = data.get(0);
						String wordId = data.get(1);


						DevilSdk.start(JevilInstance.getCurrentInstance().getActivity(), wordId, userId, LearningActivity.class, null, new DevilSdk.DevilSdkStartComplete() {
							@Override
							public void onComplete(boolean flag) {
								Jevil.stopLoading();
							}
						});


					}else if (command.equals("login_success")) {


						// The token is read from the Jevil value store under x-access-token and
						// saved before the main screen opens. Clearing the task removes the login
						// screens from the back stack.
						String token = Jevil.get("x-access-token");
						App.getInstance().saveLoginToken(token);

						Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), MainV2Activity.class);
						intent.putExtra("screen_id", "56553391");
						intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						JevilInstance.getCurrentInstance().getActivity().startActivity(intent);

					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});

		WildCardConstructor.setOnCustomExtension(new WildCardConstructor.CustomExtension() {
			@Override
			public View onCreate(Context context, WildCardMeta meta, JSONObject attr) {
				// The select3 attribute picks the view: "script" fills the frame with a
				// ScriptViewer, "vlc1" with a video controller, and any other value gives an empty
				// FrameLayout.
				String extensionType = attr.optString("select3");

				FrameLayout layout = new FrameLayout(context);

				if(extensionType.equals("script")){
					layout.addView(ScriptViewer.createView(JevilInstance.getCurrentInstance().getActivity()),new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
				}else if(extensionType.equals("vlc1")){

					DevilVideoPlayerController devilVideoPlayerController = new DevilVideoPlayerController(getApplicationContext());
					layout.addView(devilVideoPlayerController,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
					// The wrapping frame is given to the controller as its full-screen view.
					devilVideoPlayerController.setFullScreenView(layout);
					// Every listener callback is empty, so clicks, seeks, scaling and full-screen
					// changes trigger nothing here.
					devilVideoPlayerController.setDevilVideoPlayerControllerListener(new DevilVideoPlayerController.DevilVideoPlayerControllerListener() {
						@Override
						public void onClick() {

						}

						@Override
						public void onFullScreen(boolean flag) {

						}

						@Override
						public void onSeek(int position) {

						}

						@Override
						public void onScale(float scaleFactor, float focusX, float focusY) {

						}
					});

				}


				return layout;
			}

			@Override
			public void onUpdate(Context context, View view, WildCardMeta meta, JSONObject attr, NativeObject obj) {
				String extensionType = attr.optString("select3");

				// Expects view to be a container whose first child is the frame built in onCreate;
				// for "script", that frame's first child must be the ScriptViewer. Only "script"
				// views are refreshed, using the script property of obj.
				ViewGroup group = (ViewGroup)view;
				FrameLayout layout = (FrameLayout)group.getChildAt(0);

				if(extensionType.equals("script")){
					String data = obj.get("script").toString();

					ScriptViewer scriptViewer = (ScriptViewer)layout.getChildAt(0);
					scriptViewer.updateView(data);
				}
			}
		});

		DevilLink.getInstance().setDevilLinkApplicationHandler(new DevilLink.DevilLinkApplicationHandler() {
			@Override
			public void createFirebaseDynamicLink(JSONObject json, final DevilLink.DevilLinkCallback callback) {

				String rawLink = json.optString("url");
				// Optional keys read as null when missing; the image URL is added to the social
				// tags only when present.
				String domainUriPrefix  = json.optString("prefix",null);

				String dynamicLinkTitle = json.optString("title",null);
				String dynamicLinkDescription = json.optString("desc",null);
				json.optString("package_android",null);
				String iosPackageName = json.optString("package_ios",null);
				String dynamicLinkImageUrl = json.optString("image_url",null);
				String appStoreId= json.optString("appstore_id",null);

				DynamicLink.SocialMetaTagParameters.Builder builder = new DynamicLink.SocialMetaTagParameters.Builder()
						.setTitle(dynamicLinkTitle)
						.setDescription(dynamicLinkDescription);

				if(dynamicLinkImageUrl != null) {
					builder.setImageUrl(Uri.parse(dynamicLinkImageUrl));
				}

				// Builds a short link with the SHORT suffix from the given prefix, default Android
				// parameters, and the iOS bundle id and App Store id taken from the JSON.
				FirebaseDynamicLinks.getInstance().createDynamicLink()
						.setLink(Uri.parse(rawLink)).setDomainUriPrefix(domainUriPrefix)
						.setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
						.setIosParameters(new DynamicLink.IosParameters.Builder(iosPackageName).setAppStoreId(appStoreId).build())
						.setSocialMetaTagParameters(builder.build()).buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
						.addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
							@Override
							public void onComplete(Task<ShortDynamicLink> task) {
								try {
									// The callback receives {"r":true,"url":shortLink} on success
									// or {"r":false,"msg":message} on failure; an exception while
									// building that reply is only printed.
									if (task.isSuccessful()) {
										callback.onComplete(new JSONObject().put("r", true).put("url", task.getResult().getShortLink()));
									} else {
										callback.onComplete(new JSONObject().put("r", false).put("msg", task.getException().getLocalizedMessage()));
									}
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}
						});
			}
		});


		DevilSdk.setDevilSdkGoogleAdsListener(new DevilSdk.DevilSdkGoogleAdsListener() {
			@Override
			public View createBanner(String bannerId) {
				// Banner creation is handed to DevilAds with the requested banner id.
				return DevilAds.getInstance().createBanner(bannerId);
			}
		});

		WildCardConstructor.setTextTranslater(new WildCardConstructor.TextTranslater() {
			@Override
			public String trans(String data) {
				try {
					// Any exception from Lang returns the input unchanged, so text that cannot be
					// translated is shown as is.
					return Lang.trans(data);
				}catch(Exception ex){

				}
				return data;
			}

			@Override
			public String trans(String data, String key) {
				try {
					return Lang.trans(data, key);
				}catch(Exception ex){

				}
				return data;
			}
		});


		DebugView.setListener(new DebugView.DebugViewListener() {
			@Override
			public void onSourceClick(Activity activity, String template) {
				// Opens ScriptActivity with the current template id as its screen_id extra.
				Intent i = new Intent(activity,ScriptActivity.class);
				i.putExtra("screen_id",template);
				activity.startActivity(i);
			}
		});

	}
}
