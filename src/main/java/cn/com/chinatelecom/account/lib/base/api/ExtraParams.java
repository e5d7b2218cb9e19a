/*
 * Builds the app's JSON part of a pre-mobile request: the package name and the access token.
 */
package cn.com.chinatelecom.account.lib.base.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's part of a pre-mobile request.
 */
public class ExtraParams {

    public static String build(Context context, String accessToken) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("packageName", context.getPackageName());
        // A null token is sent as an empty string, so the field is always present.
        json.put("accessToken", accessToken == null ? "" : accessToken);
        return json.toString();
    }
}
