/*
 * Keeps app-wide settings in PrefBoolean stores, plus the app name and version values read once at
 * startup. init must run before any accessor, because every store field stays null until init
 * builds it. Each getter and setter pair then reads or writes one store. getUid prefers a nonzero
 * debug uid from AppEnvironment over the stored one.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;

import unnamed.AppEnvironment;
import unnamed.PrefBoolean;

/**
 * Description: 某需要配置保存的常量
 */

public class AppPrefs {
	private static PrefBoolean uidPref;
	private static PrefBoolean loginPref;
	private static PrefBoolean reportedInfoPref;
	private static PrefBoolean fluxPref;
	private static PrefBoolean danmuPref;
	private static PrefBoolean firstLaunchPref;
	private static PrefBoolean tokenPref;
	public static String appVersionName;
	public static String appName;
	public static int appVersionCode;

	/**
	 * Builds one store per setting, each with its key and default: uid 0; login, report and flux
	 * flags false; danmu and first-launch flags true; token empty. It also caches the app name
	 * string and the package version code and name through DeviceInfo.
	 */
	public static void init(Context context) {
		uidPref = new PrefBoolean(context, "application_sp_uid", 1, 0);
		loginPref = new PrefBoolean(context, "application_sp_islogin", 3, false);
		reportedInfoPref = new PrefBoolean(context, "application_did_report_info", 3, false);
		fluxPref = new PrefBoolean(context, "application_is_flux", 3, false);
		danmuPref = new PrefBoolean(context, "application_is_danmu_on", 3, true);
		firstLaunchPref = new PrefBoolean(context, "application_is_first_launch", 3, true);
		tokenPref = new PrefBoolean(context, "application_user_token", 0, "");
		appName = context.getResources().getString(R.string.pp_cfg_app_name);
		appVersionCode = DeviceInfo.getVersionCodeOf(context);
		appVersionName = DeviceInfo.getVersionNameOf(context);
	}


	// 当前用户的 uid
	public static void setUid(int uid) {
		uidPref.set(uid);
	}

	public static int getUid() {
		// A debug uid of 0 means none is set. For example, a debug uid of 1234 is returned even
		// after setUid(99), while 0 falls through to the stored value.
		int bunildUid = AppEnvironment.getInstance().getDebugUid();
		if (bunildUid != 0) {
			return bunildUid;
		}
		return uidPref.getInt();
	}

	// 用户的登录状态
	public static boolean isLogin() {
		return loginPref.getBoolean();
	}

	public static void setLogin(boolean login) {
		loginPref.set(login);
	}

	// 用户是否启动时已上报信息
	public static boolean isDidReportInfo() {
		return reportedInfoPref.getBoolean();
	}

	public static void setDidReportInfo(boolean didReportInfo) {
		reportedInfoPref.set(didReportInfo);
	}

	// 是否流量提醒
	public static boolean isFlux() {
		return fluxPref.getBoolean();
	}

	public static void setFlux(boolean flux) {
		fluxPref.set(flux);
	}

	// 弹幕开关
	public static boolean isDanmuOn() {
		return danmuPref.getBoolean();
	}

	public static void setDanmuOn(boolean isOn) {
		danmuPref.set(isOn);
	}

	// 是否是第一次启动
	public static boolean isFirstLaunch() {
		return firstLaunchPref.getBoolean();
	}

	/**
	 * isFirstLaunch reads false from the store after this call.
	 */
	public static void markLaunched() {
		firstLaunchPref.set(false);
	}

	// 保存 token
	public static void setToken(String token) {
		tokenPref.set(token);
	}

	public static String getToken() {
		return tokenPref.getString();
	}


}
