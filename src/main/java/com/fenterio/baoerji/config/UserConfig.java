package com.fenterio.baoerji.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The logged-in member, in memory and in the "config_user" preferences. userId 0 means logged out.
 */
public class UserConfig {
    private static final String FILE = "config_user";

    public static int userId = 0;
    /** 个推 client id, given by the push service on each start. */
    public static String clientid;
    public static String nickname = "";
    public static String telephone = "";
    public static String signature = "";
    public static String userHeaderThumb = "";
    public static String province = "";
    public static String city = "";
    public static String district = "";
    public static String sex = "";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Loads the member from the preferences. */
    public static void read(Context context) {
        SharedPreferences sp = prefs(context);
        userId = Integer.parseInt(sp.getString("userId", "0"));
        nickname = sp.getString("nickname", "");
        telephone = sp.getString("telephone", "");
        signature = sp.getString("signature", "");
        userHeaderThumb = sp.getString("userHeaderThumb", "");
        province = sp.getString("province", "");
        city = sp.getString("city", "");
        district = sp.getString("district", "");
        sex = sp.getString("sex", "");
    }

    /** Stores the member held in memory in the preferences; userId as a String. */
    public static void write(Context context) {
        prefs(context).edit().putString("userId", String.valueOf(userId))
                .putString("nickname", nickname).putString("telephone", telephone)
                .putString("signature", signature).putString("userHeaderThumb", userHeaderThumb)
                .putString("province", province).putString("city", city)
                .putString("district", district).putString("sex", sex).commit();
    }

    /** Stores the member the server sent (login, /api/member/index). */
    public static void write(Context context, JSONObject json) {
        userId = json.optInt("userId");
        nickname = json.optString("nickname");
        telephone = json.optString("telephone");
        signature = json.optString("brief");
        userHeaderThumb = json.optString("userHeaderThumb");
        province = json.optString("province");
        city = json.optString("city");
        district = json.optString("district");
        sex = json.optString("sex");
        prefs(context).edit().putString("userHeader", json.optString("userHeader")).commit();
        write(context);
    }

    /** Stores the member a QQ, WeChat or Weibo login made; the server answers as for a phone login. */
    public static void writethrid(Context context, JSONObject json) {
        write(context, json);
    }

    /** Stores one key and reloads the member. */
    public static void updateone(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
        read(context);
    }

    /** Stores one key only; the caller reads the member again when all are stored. */
    public static void updateone2(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /** Logs out: forgets the member. */
    public static void exit(Context context) {
        prefs(context).edit().clear().commit();
        read(context);
    }
}
