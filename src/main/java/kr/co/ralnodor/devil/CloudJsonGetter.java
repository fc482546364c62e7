/*
 * Declares lookups that return cloud JSON by index or by view type, plus a type code for a view
 * type.
 */
package kr.co.ralnodor.devil;

import org.json.JSONObject;

public interface CloudJsonGetter {

    public JSONObject getCloudJson(int cloudIndex);

    public JSONObject getCloudJsonByViewType(int cloudViewType);

    public int getCloudJsonType(int cloudViewType);

}
