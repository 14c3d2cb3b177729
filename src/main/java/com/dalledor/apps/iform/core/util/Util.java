package com.dalledor.apps.iform.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.dalledor.apps.iform.core.activities.LoginActivity;

import com.dalledor.apps.iform.core.EMApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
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

    /** Installs the screen's Toolbar as its action bar. */
    public static void setToolBar(AppCompatActivity activity, Toolbar toolbar) {
        activity.setSupportActionBar(toolbar);
    }

    /** Titles the action bar and shows the up arrow when homeAsUp is set. */
    public static void prepareSupportActionBar(AppCompatActivity activity, String title, boolean homeAsUp) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        }
    }

    /** The app's version name, or "" when it cannot be read. */
    public static String getVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Signs the user out of this device's session (the password is forgotten, the local data kept)
     * and opens the login screen in place of every open screen.
     */
    public static void switchUser(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .remove("password").putBoolean("signedIn", false).apply();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The ids as XML-RPC ints (Integer), in order. */
    public static Object[] convertArrayListToObjectArrayForXMLRPC(ArrayList<Long> ids) {
        Object[] out = new Object[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i).intValue();
        }
        return out;
    }

    /**
     * Decodes an option icon and scales it to a square edge by size name: "small" 32dp, "large"
     * 64dp, "extra_large" 96dp, anything else ("default", "medium") 48dp.
     */
    public static Bitmap scaleBitmapForSelection(String size, byte[] bytes) {
        int dp = "small".equals(size) ? 32 : "large".equals(size) ? 64 : "extra_large".equals(size) ? 96 : 48;
        int edge = Math.round(dp * EMApplication.getInstance().getResources().getDisplayMetrics().density);
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return Bitmap.createScaledBitmap(decoded, edge, edge, true);
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] readByteArrayFromInputStream(InputStream is) throws IOException {
        return IOUtils.toByteArray(is);
    }
}
