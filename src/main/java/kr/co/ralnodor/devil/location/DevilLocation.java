/*
 * Gets the device's current coordinates after a location-permission check, then either returns
 * them as they are or turns them into a Korean administrative address through Google's geocoding
 * API or Kakao's coordinate-to-address API. It also offers two free-text address searches. One
 * shared instance carries the pending callback, the place flag and the place type across the
 * asynchronous steps, so a later request overwrites the callback of one still in flight. Control
 * runs from startLocation to either the network provider's last known fix or a live update through
 * locationListener, then to postLocation. From there the coordinates are answered at once, or
 * requestPlaceFromKakao or requestPlaceFromGoogle answers later and clears the stored callback.
 * Results are JSONObjects whose "r" key marks success.
 */
package kr.co.ralnodor.devil.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.HashMap;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.beacon.DevilBeacon;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilLocation {
    /**
     * Receives each result: failures carry r false with an optional code and msg, and a denied
     * permission passes null.
     */
    public interface DevilLocationCallback {
        public void onComplete(JSONObject result);
    }

    /**
     * Lazily created and not synchronized; every caller shares the fields below through this one
     * instance.
     */
    private static DevilLocation instance = null;
    public static DevilLocation getInstance() {
        if(instance == null) {
            instance = new DevilLocation();
        }
        return instance;
    }

    /**
     * Pending callback of the current location request; the lookups and postLocation set it to
     * null after answering, and postLocation ignores a fix when it is null.
     */
    DevilLocationCallback callback;
    /**
     * True when the fix should become an address rather than plain coordinates; written only after
     * the permission and location-service checks pass.
     */
    boolean place;
    /**
     * Written only by getCurrentPlace and kept across calls; exactly "kakao" selects the Kakao
     * lookup, and any other value, including the empty string optString gives for a missing
     * "type", selects Google.
     */
    String placeType;
    /**
     * Kept as a field so the shared listener can unregister itself after its first fix.
     */
    private LocationManager lm;

    /**
     * "fresh" defaults to false, so callers get the cached network fix unless they ask for a live
     * one.
     */
    public void getCurrentLocation(JSONObject jsonObject, final Activity activity, final DevilLocationCallback callback) {
        boolean fresh = jsonObject.optBoolean("fresh", false);
        startLocation(activity, callback, false, fresh);
    }

    /**
     * placeType is stored before the permission request, so it changes even when permission is
     * later denied.
     */
    public void getCurrentPlace(final Activity activity, JSONObject jsonObject, final DevilLocationCallback callback) {
        placeType = jsonObject.optString("type");
        boolean fresh = jsonObject.optBoolean("fresh", false);
        startLocation(activity, callback, true, fresh);
    }

    /**
     * The permission callback checks the location service, stores place and callback on the
     * instance, then either registers the live listener (fresh) or answers from the network
     * provider's last known fix.
     */
    public void startLocation(final Activity activity, final DevilLocationCallback callback, final boolean place, final boolean fresh) {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // 권한체크
        DevilPermission.getInstance().request(activity, permissions, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean r) {
                try {
                    if(r) {
                        //권한 있는 경우
                        //위치 옵션 체크
                        if(!DevilBeacon.isLocationOn(activity)) {
                            // Returns before the shared fields are written, so a callback still
                            // pending from an earlier request stays in place.
                            callback.onComplete(new JSONObject().put("r",false).put("code", "location").put("msg","위치 서비스를 켜주세요"));
                            return;
                        }
                        // postLocation, called later from the listener, reads these fields rather
                        // than arguments, so they must be set before any fix can arrive.
                        DevilLocation.this.place = place;
                        DevilLocation.this.callback = callback;

                        lm= (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                        // Drops any live registration left from an earlier call, so the shared
                        // listener is registered at most once.
                        lm.removeUpdates(locationListener);
                        // Read before the fresh branch but used only by the cached path below.
                        Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


                        if(fresh) {
                            //최적 provider 에서 실시간으로 가져오기
                            Criteria criteria = new Criteria();
                            // The criteria ask for a fine, high-accuracy fix with bearing;
                            // getBestProvider with true considers only enabled providers.
                            criteria.setAccuracy(Criteria.ACCURACY_FINE);
                            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                            criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
                            criteria.setBearingRequired(true);

                            String provider = lm.getBestProvider(criteria, true);

                            // Updates at least 1000 ms and 1 m apart; with a null looper they
                            // arrive on the calling thread's looper, and the listener unregisters
                            // after the first one, so the result comes later through
                            // locationListener.
                            lm.requestLocationUpdates(provider, 1000, 1, locationListener, null);

                            return;
                        }


                        // In the cached path a missing last known network fix fails at once
                        // instead of waiting for an update.
                        if(loc == null) {
                            callback.onComplete(new JSONObject().put("r",false).put("code", "location").put("msg","일시적으로 현재 주소를 가져올 수 없습니다"));
                            return;
                        }

                        // Either answers with coordinates now or starts an HTTP lookup that
                        // answers later.
                        postLocation(activity, loc);



                    } else {
                        //거절당함
                        callback.onComplete(null);
                        return;
                    }
                } catch (Exception e) {
                    // Exceptions from JSON building or the location manager go to the handler, and
                    // the callback is not called in that case.
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Only onLocationChanged acts: it posts the fix and then stops updates, making a fresh request
     * one-shot.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            try {
                // The activity comes from the current Jevil instance, since this shared listener
                // has no access to the activity passed to startLocation.
                postLocation(JevilInstance.getCurrentInstance().getActivity(), loc);
                // 위치 업데이트 중단

                lm.removeUpdates(locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Provider and status changes are ignored; only delivered fixes matter here.
        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    //카카오 api
    public void searchKoreanDongWithKakao(Activity activity, String keyword, final DevilLocationCallback callback) {
        // The key comes from the manifest meta-data entry com.kakao.sdk.RestKey; a missing or
        // empty key throws into the outer catch, so the callback is never called.
        String key = null;

        try {
            Context context = activity.getApplicationContext();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            key = bundle.getString("com.kakao.sdk.RestKey");
            if(key == null || key.isEmpty()) {
                throw new Exception("No Kakao Rest Key");
            }

            HashMap<String, String>preheader = new HashMap<>();
            // Kakao REST calls authenticate with the header value "KakaoAK " followed by the key.
            preheader.put("Authorization", "KakaoAK " + key);

            // The keyword is URL-encoded as UTF-8, so for example a space becomes "+".
            String url = "https://dapi.kakao.com/v2/local/search/address.json" + "?query=" + URLEncoder.encode(keyword, "utf-8");

            WildCardConstructor.networkImageLoader.onHttpGet(url, preheader, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject jo) {
                    try {
                        JSONObject bc = new JSONObject();
                        JSONArray ra = new JSONArray();
                        // The list is placed in bc before it is filled; bc holds the same
                        // JSONArray, so entries added below appear in the result.
                        bc.put("list", ra);

                        if(jo != null) {
                            JSONArray jarr = jo.optJSONArray("documents");

                            for(int i = 0 ; i < jarr.length() ; i++) {
                                JSONObject item = jarr.optJSONObject(i);

                                // Uses the lot-number "address" object when it is present and
                                // non-null, otherwise "road_address"; for example
                                // {"address":null,"road_address":{...}} has the key, but
                                // optJSONObject returns null, so the road address is used.
                                String type = item.has("address") ? (item.optJSONObject("address") != null ? "address" : "road_address") : "road_address";

                                if("address".equals(type)) {
                                    JSONObject nitem = new JSONObject()
                                        .put("address", item.optJSONObject("address").optString("address_name"))
                                        .put("address1", item.optJSONObject("address").optString("region_1depth_name"))
                                        .put("address2", item.optJSONObject("address").optString("region_2depth_name"))
                                        .put("address3", item.optJSONObject("address").optString("region_3depth_name"))
                                        .put("address4", item.optJSONObject("address").optString("region_3depth_h_name"))
                                        .put("lng", item.optJSONObject("address").optString("x"))
                                        .put("lat", item.optJSONObject("address").optString("y"));

                                    //address3 가 비어 있으면 address4 를 올림
                                    if(nitem.optString("address3", "").isEmpty() && !nitem.optString("address4", "").isEmpty()) {
                                        // For example, address3 "" with address4 "Y" ends as
                                        // address3 "Y" and address4 "", so the third level is
                                        // filled whenever either name exists.
                                        nitem.put("address3", nitem.optString("address4"));
                                        nitem.put("address4", "");
                                    }

                                    // Entries keep the order of the response's documents array.
                                    ra.put(nitem);
                                } else {
                                    JSONObject nitem = new JSONObject()
                                        .put("address", item.optJSONObject("road_address").optString("address_name"))
                                        .put("address1", item.optJSONObject("road_address").optString("region_1depth_name"))
                                        .put("address2", item.optJSONObject("road_address").optString("region_2depth_name"))
                                        .put("address3", item.optJSONObject("road_address").optString("region_3depth_name"))
                                        .put("address4", item.optJSONObject("road_address").optString("region_3depth_h_name"))
                                        .put("lng", item.optJSONObject("road_address").optString("x"))
                                        .put("lat", item.optJSONObject("road_address").optString("y"));

                                    //address3 가 비어 있으면 address4 를 올림
                                    if(nitem.optString("address3", "").isEmpty() && !nitem.optString("address4", "").isEmpty()) {
                                        // Same promotion as the lot-number branch, applied to the
                                        // road-address fields.
                                        nitem.put("address3", nitem.optString("address4"));
                                        nitem.put("address4", "");
                                    }

                                    ra.put(nitem);
                                }
                            }

                            // Succeeds with the list even when no documents matched, giving r true
                            // with an empty list.
                            callback.onComplete(bc.put("r", true));

                        } else {
                            // A null response fails with r false and no list.
                            callback.onComplete(new JSONObject().put("r",false));
                        }


                    } catch (Exception e) {
                        // Exceptions while parsing leave the callback uncalled.
                        DevilExceptionHandler.handle(e);
                    }
                }
            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    //구글 place api
    public void search(Activity activity, String text, final DevilLocationCallback callback) {
        //string.xml 안에 google_place_api_key 필요


        int resId = activity.getResources().getIdentifier("google_place_api_key", "string", activity.getPackageName());
        // getIdentifier returns 0 when no string resource has that name; the error goes to the
        // handler and the callback is never called.
        if(resId <= 0) {
            DevilExceptionHandler.handle(new Exception("No google_place_api_key in string.xml"));
            return;
        }

        //자동완성 api
        String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?language=ko&key=" + activity.getResources().getString(resId) + "&types=geocode";

        try {
            // If encoding fails, the input parameter is left off and the request is still sent.
            url += "&input=" + URLEncoder.encode(text, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        //sessiontoken
        String androidId= android.provider.Settings.Secure.getString(JevilInstance.getCurrentInstance().getActivity().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
        // The session token is the device's ANDROID_ID, read through the current Jevil activity,
        // so every autocomplete request from this device sends the same token.
        url += "&sessiontoken=" + androidId + "";

        // No headers are needed because the key travels in the URL.
        HashMap<String, String>pre = new HashMap<>();

        WildCardConstructor.networkImageLoader.onHttpGet(url, pre, new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A failed request (null response) answers r false with no msg.
                    if(jsonObject == null || jsonObject.has("error_message")) {
                        // msg is the API's error_message, or null when the request failed.
                        callback.onComplete(new JSONObject().put("r", false).put("msg",  jsonObject == null ? null : jsonObject.optString("error_message")));
                        return;
                    }

                    JSONArray ra = new JSONArray();

                    JSONArray jarr = jsonObject.optJSONArray("predictions");

                    for(int i = 0 ; i < jarr.length() ; i++) {
                        JSONObject one = jarr.optJSONObject(i);
                        JSONArray ter = one.optJSONArray("terms");
                        // Predictions with fewer than three terms are dropped.
                        if(ter.length() < 3) {
                            continue;
                        }

                        // Only predictions typed sublocality_level_2 are kept.
                        if(!contains(one.optJSONArray("types"), "sublocality_level_2")) {
                            continue;
                        }

                        String address1 = "";
                        String address2 = "";
                        String address3 = "";
                        String address4 = "";

                        int off = 0;
                        // Walks the terms backwards from the second-to-last, leaving out the last
                        // one; for example, terms [A,B,C,D] give address1 C, address2 B, address3
                        // A and address4 "", and with more than five terms the earliest ones go
                        // unused.
                        for(int x = ter.length() - 2 ; x >= 0 ; x--) {
                            if(off == 0) {
                                address1 = ter.optJSONObject(x).optString("value");
                            }
                            if(off == 1) {
                                address2 = ter.optJSONObject(x).optString("value");
                            }
                            if(off == 2) {
                                address3 = ter.optJSONObject(x).optString("value");
                            }
                            if(off == 3) {
                                address4 = ter.optJSONObject(x).optString("value");
                            }
                            off++;
                        }

                        JSONObject data = new JSONObject();
                        // The raw terms are returned alongside the split fields.
                        data.put("terms", ter);
                        // Empty parts still add their separator, so the example above gives "C B A
                        // " with a trailing space.
                        data.put("address", address1 + " " + address2 + " " + address3 + " " + address4);
                        data.put("address1", address1);
                        data.put("address2", address2);
                        data.put("address3", address3);
                        data.put("address4", address4);



                        ra.put(data);
                    }


                    // Succeeds with the filtered list, which may be empty.
                    callback.onComplete(new JSONObject().put("r", true).put("list", ra));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }

            }
        });


    }

    /**
     * Exact, case-sensitive match against each entry's optString value; a null array yields false.
     */
    public boolean contains(JSONArray jarr, String con) {
        for(int i = 0 ; jarr != null && i < jarr.length() ; i++) {
            String temp = jarr.optString(i);
            if(temp.equals(con)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reverse-geocodes the fix in Korean and answers the stored callback field rather than a
     * parameter, using the same string-resource key as search.
     */
    public void requestPlaceFromGoogle(Activity activity, Location location) {

        //google geocode api ( 한국어 주소 )
        int resId = activity.getResources().getIdentifier("google_place_api_key", "string", activity.getPackageName());
        if(resId <= 0) {
            DevilExceptionHandler.handle(new Exception("No google_place_api_key in string.xml"));
            return;
        }

        String key = activity.getResources().getString(resId);
        // Coordinates go in as latitude then longitude, comma-separated, from the fix's doubles.
        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + key + "&language=ko";
        HashMap<String, String>preheader = new HashMap<>();

        WildCardConstructor.networkImageLoader.onHttpGet(url, preheader, new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A failed request (null response) answers r false with no msg.
                    if(jsonObject == null || jsonObject.has("error_message")) {
                        callback.onComplete(new JSONObject().put("r", false).put("msg",  jsonObject == null ? null : jsonObject.optString("error_message")));
                        // Clearing the callback makes later postLocation calls do nothing until a
                        // new request stores one.
                        callback = null;
                        return;
                    }
                    String address1 = "";
                    String address2 = "";
                    String address3 = "";
                    String address4 = "";

                    // Components default to the first result's, and the loop below replaces them
                    // with those of the first result typed postal_code.
                    JSONArray jarr = jsonObject.optJSONArray("results");
                    // An empty results array answers r false with "No Result", as Kakao's does.
                    if(jarr.length() > 0) {
                        //"postal_code" 타입을 가진 결과를 우선 사용
                        JSONArray ori = jarr.optJSONObject(0).optJSONArray("address_components");
                        for(int k = 0 ; k < jarr.length() ; k++) {
                            JSONArray types = jarr.optJSONObject(k).optJSONArray("types");
                            boolean has = false;
                            for(int o = 0 ; o < types.length() ; o++) {
                                String t = types.optString(o);
                                if(t.equals("postal_code")) {
                                    ori = jarr.optJSONObject(k).optJSONArray("address_components");
                                    has = true;
                                    break;
                                }
                            }
                            if(has) {
                                break;
                            }
                        }


                        // Scans components from last to first for administrative_area_level_1 and
                        // takes the next two toward the start as address2 and address3; for
                        // example, with six components and level_1 at index 4, address1 is c4,
                        // address2 c3, address3 c2, and c1 becomes address4 only if it is a
                        // sublocality.
                        int offset = ori.length() - 1;

                        for( ; offset >= 0 ; offset--) {
                            JSONArray types = ori.optJSONObject(offset).optJSONArray("types");

                            if(!contains(types, "administrative_area_level_1")) {
                                continue;
                            }

                            address1 = ori.optJSONObject(offset).optString("short_name");
                            address2 = offset - 1 >= 0 ? ori.optJSONObject(offset - 1).optString("short_name") : "";
                            address3 = offset - 2 >= 0 ? ori.optJSONObject(offset - 2).optString("short_name") : "";
                            address4 = "";
                            // Moves offset to the component just before address3 for the
                            // sublocality check.
                            offset -= 3;

                            if(offset >= 0 && contains(ori.optJSONObject(offset).optJSONArray("types"), "sublocality")) {
                                address4 = ori.optJSONObject(offset).optString("short_name");
                            }

                            break;
                        }

                        // If no component was level_1, all four fields stay empty but r is still
                        // true; lat and lng are the device fix, not the geocoded point.
                        callback.onComplete(new JSONObject()
                                .put("r", true)
                                .put("address1", address1)
                                .put("address2", address2)
                                .put("address3", address3)
                                .put("address4", address4)
                                .put("lat", location.getLatitude())
                                .put("lng", location.getLongitude())
                        );

                        callback = null;
                    } else {
                        callback.onComplete(new JSONObject().put("r", false).put("msg", "No Result"));
                        callback = null;
                    }
                } catch (Exception e) {
                    // Exceptions leave the callback uncalled and not cleared.
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    public void requestPlaceFromKakao(Activity activity, Location location) {

        // The key comes from the string resource KakaoRestKey, not from the manifest meta-data
        // that searchKoreanDongWithKakao reads.
        int resId = activity.getResources().getIdentifier("KakaoRestKey", "string", activity.getPackageName());
        if(resId <= 0) {
            DevilExceptionHandler.handle(new Exception("No KakaoRestKey in string.xml"));
            return;
        }

        final String api_key = activity.getResources().getString(resId);
        // Kakao takes x as longitude and y as latitude, with WGS84 input coordinates.
        String loc = "https://dapi.kakao.com/v2/local/geo/coord2address.json?x=" + location.getLongitude() + "&y=" + location.getLatitude() + "&input_coord=WGS84";

        // An anonymous HashMap subclass sets the header in its instance initializer; api_key is
        // final so the initializer can capture it.
        WildCardConstructor.networkImageLoader.onHttpGet(loc, new HashMap<String, String>() {{
            put("Authorization", "KakaoAK " + api_key);
        }}, new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                try {
                    // A failed request (null response) answers r false with no msg.
                    if(jsonObject == null || jsonObject.has("error_message")) {
                        callback.onComplete(new JSONObject().put("r", false).put("msg",  jsonObject == null ? null : jsonObject.optString("error_message")));
                        callback = null;
                        return;
                    }
                    JSONArray jarr = jsonObject.optJSONArray("documents");
                    if(jarr.length() > 0) {
                        // Only the first document's lot-number address object is used.
                        JSONObject ad = jarr.optJSONObject(0).optJSONObject("address");


                        String address1 = ad.optString("region_1depth_name");
                        String address2 = ad.optString("region_2depth_name");
                        String address3 = ad.optString("region_3depth_name");
                        String address4 = ad.optString("region_3depth_h_name");


                        // address4 is appended only when non-empty; for example, "A B C" becomes
                        // "A B C D" when address4 is "D".
                        String address = address1 + " " + address2 + " " + address3;

                        if(address4 != null && address4.length() > 0) {
                            address += " " + address4;
                        }

                        final JSONObject r = new JSONObject()
                                .put("r", true)
                                .put("address1", address1)
                                .put("address2", address2)
                                .put("address3", address3)
                                .put("address4", address4)
                                .put("address", address);

                        //주소 검색으로 좌표 가져오기
                        String search = "https://dapi.kakao.com/v2/local/search/address.json?query=" + URLEncoder.encode(address, "UTF-8");

                        WildCardConstructor.networkImageLoader.onHttpGet(search, new HashMap<String, String>() {{
                            put("Authorization", "KakaoAK " + api_key);
                        }}, new WildCardConstructor.WildCardHttpResponse() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                try {
                                    // A null response counts as an empty result.
                                    JSONArray jarr = jsonObject == null ? new JSONArray() : jsonObject.optJSONArray("documents");
                                    if(jarr.length() > 0) {
                                        JSONObject toplevel = jarr.optJSONObject(0);

                                        // The first match's y and x are read as doubles into lat
                                        // and lng.
                                        r.put("lat", toplevel.optDouble("y"));
                                        r.put("lng", toplevel.optDouble("x"));
                                    } else {
                                        // No match fails with r false while keeping the address
                                        // fields already set in r.
                                        r.put("r", false);
                                    }

                                    // The callback is read when this second reply arrives, so a
                                    // request started in between would receive this answer
                                    // instead.
                                    callback.onComplete(r);
                                    callback = null;
                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }


                            }
                        });

                    } else {

                        // No documents for the coordinates fails with "No Result" without a second
                        // request.
                        callback.onComplete(new JSONObject()
                                .put("r", false)
                                .put("msg", "No Result")
                        );
                        callback = null;
                    }
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }

            }
        });
    }

    /**
     * Does nothing unless a callback is pending. In place mode it starts the chosen lookup, which
     * answers and clears the callback later; otherwise it answers with the coordinates and clears
     * the callback here.
     */
    public void postLocation(Activity activity, Location location) throws Exception {
        if(callback != null) {

            if(place) {
                // The comparison is exact and case-sensitive, so "Kakao" routes to Google.
                if("kakao".equals(placeType)) {
                    requestPlaceFromKakao(activity, location);
                    return;
                } else {
                    requestPlaceFromGoogle(activity, location);
                    return;
                }
            } else {
                callback.onComplete(new JSONObject()
                        .put("r", true)
                        .put("lat", location.getLatitude())
                        .put("lng", location.getLongitude())
                );

                callback = null;
            }
        }
    }

}
