/*
 * Builds the JSON string sent as an analytics event. It combines transaction ids, the event key
 * and value, the app package, a local timestamp and the app version name. A small helper also
 * turns Base64 text back into a string.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class EventPayloads {

    public static String buildEventJson(Context context, String eventKey, String eventValue, String bank, String merchantKey, String txnId, String pageType) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("txnid", txnId);
            jsonObject.put("merchant_key", merchantKey);
            jsonObject.put("page_type", "");
            jsonObject.put("event_key", eventKey);
            // The value is URL-encoded as UTF-8, so "socket connected" becomes "socket+connected".
            // A null value throws here and makes the method return "{}".
            jsonObject.put("event_value", URLEncoder.encode(eventValue, "UTF-8"));
            jsonObject.put("bank", "");
            jsonObject.put("package_name", context.getPackageName());
            String timeStamp = "";
            try {
                Date currentDate = new Date(System.currentTimeMillis());
                // Formats in the device's default time zone. If formatting fails, "ts" stays empty
                // and the event is still built.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                timeStamp = df.format(currentDate);

            } catch (Exception e) {
                e.printStackTrace();
            }
            jsonObject.put("ts", timeStamp);


            String version = "";
            try {
                // Reads the version name of the calling app. If the package is not found,
                // "version_code" is sent as an empty string.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                DebugLog.log("Version name " + pInfo.versionName);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            jsonObject.put("version_code", version);


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building gives "{}" instead of a partly filled object, so callers
            // always get valid JSON.
            return "{}";
        }
        return jsonObject.toString();
    }

    public static String decodeBase64(String data) {
        // Base64.decode throws IllegalArgumentException on malformed input. The bytes are read
        // with the platform's default charset, which is UTF-8 on Android.
        byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
        return new String(decodedBytes);
    }
}
