/*
 * Reads, writes and removes one string set under a fixed key in private shared preferences, and
 * wraps info and error logging.
 */
package com.printer.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * 偏好设置中保存的空闲IP集合，以及日志输出
 */
public class PrefUtils {

	private static final String PREF_NAME = "easyconfig";
	private static final String KEY_IP_SET = "ip_set";

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 获取保存的空闲IP集合
	 * 
	 * @param defValue
	 *            未保存时返回的值
	 * @return IP集合的副本，未保存时返回defValue
	 */
	public static Set<String> getIpSet(Context context, Set<String> defValue) {
		// A null default tells a missing entry apart; the stored set is copied into a new HashSet
		// so callers can change it freely.
		Set<String> set = getPref(context).getStringSet(KEY_IP_SET, null);
		return set == null ? defValue : new HashSet<String>(set);
	}

	public static void setIpSet(Context context, Set<String> set) {
		// commit writes synchronously; its success result is ignored.
		getPref(context).edit().putStringSet(KEY_IP_SET, set).commit();
	}

	public static void delIpSet(Context context) {
		getPref(context).edit().remove(KEY_IP_SET).commit();
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void log_e(String tag, String msg) {
		Log.e(tag, msg);
	}

}
