package com.dalledor.apps.iform.core.util;

import android.graphics.Bitmap;

import com.dalledor.apps.iform.core.EMApplication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the app.
 */
public final class Util {
    private static final String RSA_BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String RSA_END = "-----END PUBLIC KEY-----";

    private Util() {
    }

    /**
     * The RSA public key in PEM form (header, base64 lines of 64, footer). A key already in that
     * form comes back unchanged.
     */
    public static String getRsaString(String key) {
        String body = key.replace(RSA_BEGIN, "").replace(RSA_END, "").replaceAll("\\s", "");
        StringBuilder pem = new StringBuilder(RSA_BEGIN).append('\n');
        for (int i = 0; i < body.length(); i += 64) {
            pem.append(body, i, Math.min(body.length(), i + 64)).append('\n');
        }
        return pem.append(RSA_END).toString();
    }

    /**
     * Converts a JSON object to a HashMap, nested objects to HashMaps and arrays to lists.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonValue(json.get(key)));
        }
        return map;
    }

    private static Object jsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(jsonValue(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * True when the password is the key the open user database was opened with; otherwise the
     * database needs a rekey.
     */
    public static boolean validatePassword(String password) {
        return password != null && password.equals(EMApplication.getInstance().getLastGoodPassword());
    }

    /** The bitmap as PNG bytes. */
    public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
