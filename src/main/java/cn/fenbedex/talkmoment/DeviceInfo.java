/*
 * Reads device and app facts: hardware device ID, version code and name, OS release, model and
 * brand. To get the device ID, it first asks PermissionManager for READ_PHONE_STATE. On grant it
 * caches the TelephonyManager in a static field, and on denial it clears that field. It then reads
 * the ID and hands it to the caller's callback. Because of the permission step, the result may
 * arrive at once or only after the user answers the prompt.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.fenbedex.corelib.core.ContextHolder;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import unnamed.AppEnvironment;

public class DeviceInfo extends ContextHolder {
	public static TelephonyManager telephonyManager;

	/**
	 * The callback receives the system TelephonyManager on grant and null on denial.
	 */
	public static void fetchTelephonyManager(final ResultCallback2<TelephonyManager> callback) {
		PermissionManager.getInstance().requestPermission(PermissionManager.PERMISSION_READ_PHONE_STATE, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted() {
				telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				callback.onResult(telephonyManager);
			}

			@Override
			public void onDenied() {
				telephonyManager = null;
				callback.onResult(telephonyManager);
			}
		});
	}

	/**
	 * 获取设备 ID
	 */
	public static void fetchDeviceId(final ResultCallback2<String> callback) {
		// 如果 telephonyManager 不存在, 则先获取
		if (telephonyManager == null) {
			// The manager passed in here is the one just stored in the static field, or null after
			// a denial; with null, readDeviceId yields null.
			fetchTelephonyManager(new ResultCallback2<TelephonyManager>() {
				@Override
				public void onResult(TelephonyManager telephonyManager) {
					String deviceId = readDeviceId(telephonyManager);
					notifyCallback(callback, deviceId);
				}
			});
		} else {
			// 已经获取则直接执行获取设备 ID 的逻辑
			String deviceId = readDeviceId(telephonyManager);
			notifyCallback(callback, deviceId);
		}
	}

	private static String readDeviceId(TelephonyManager phoneUtil) {
		if (phoneUtil == null) {
			return null;
		}

		String device_ID = phoneUtil.getDeviceId();

		// 如果获取不到设备 ID 或长度不足 15 位，则取卡槽 1 的设备 ID
		if (ObjectUtils.isEmpty(device_ID) || device_ID.length() < 15) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				device_ID = phoneUtil.getDeviceId(1);
			}
		}

		return device_ID;
	}


	public static String getDeviceUuid() {
		AppEnvironment.getInstance();
		return AppEnvironment.buildDeviceInfo(appContext);
	}

	private static void notifyCallback(ResultCallback2<String> callback, String deviceId) {
		if (callback == null) {
			return;
		}

		callback.onResult(deviceId);
	}

	/**
	 * 获取版本号
	 */
	public static int getVersionCode() {
		return getVersionCodeOf(appContext);
	}

	public static int getVersionCodeOf(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// 0 marks that the package info could not be found.
			return 0;
		}
	}

	/**
	 * 获取版本名
	 */
	public static String getVersionName() {
		return getVersionNameOf(appContext);
	}

	public static String getVersionNameOf(Context context) {
		if (context != null && context.getPackageManager() != null) {
			PackageInfo packageInfo;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				return packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Returned when the context or its PackageManager is null, or when the package is not
		// found.
		return " 不知道什么版本";
	}

	/**
	 * 获取设备版本
	 */
	public static String getOsRelease() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 获取设备型号
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 获取设备品牌
	 */

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

}
