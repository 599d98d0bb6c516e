/*
 * Maps integer request codes to Android permission names and runs runtime permission requests
 * through one shared instance. requestPermission stores the caller's callback under its code in
 * pendingCallbacks. It then checks the permission against the given or current activity, and
 * either calls onGranted at once or asks the system. onRequestPermissionsResult must then be
 * called with the system's answer: it finds the callback by code, calls onGranted or onDenied, and
 * removes the entry. Callbacks are keyed by code, so a second request with the same code made
 * before the answer replaces the first callback.
 */
package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.util.HashMap;

import cn.fenbedex.corelib.core.ContextHolder;
import unnamed.StringUtils;

/**
 * Description: 专门管理权限获取的工具
 */


public class PermissionManager extends ContextHolder {

	/**
	 * No permission name is mapped for this code, so requestPermission issues no system request
	 * for it.
	 */
	public static final int PERMISSION_LOCATION = 1;
	public static final int PERMISSION_GET_READ_CONTACTS = 2;
	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 3;
	public static final int PERMISSION_MEDIA_CONTROL = 4;
	public static final int PERMISSION_ACCESS_COARSE_LOCATION = 5;
	public static final int PERMISSION_ACCESS_FINE_LOCATION = 6;
	public static final int PERMISSION_USE_CAMERA = 8;
	public static final int PERMISSION_READ_PHONE_STATE = 7;
	public static final int PERMISSION_READ_EXTERNAL_STORAGE = 12;
	public static final int PERMISSION_GET_ACCOUNTS = 13;
	public static final int PERMISSION_ACCESS_NOTIFICATION_POLICY = 14;
	public static final int PERMISSION_REQUEST_RECORD_AUDIO = 15;

	private static PermissionManager instance;

	private PermissionCallback pendingCallback = null;

	/**
	 * Filled once in the constructor. Its keys double as the request codes passed to the system.
	 */
	private HashMap<Integer, String> permissionNames = new HashMap<>();
	private HashMap<Integer, PermissionCallback> pendingCallbacks = new HashMap<>();

	private PermissionManager() {
		permissionNames.put(PERMISSION_WRITE_EXTERNAL_STORAGE, "android.permission.WRITE_EXTERNAL_STORAGE");
		permissionNames.put(PERMISSION_MEDIA_CONTROL, "android.permission.MEDIA_CONTENT_CONTROL");
		permissionNames.put(PERMISSION_ACCESS_COARSE_LOCATION, "android.permission.ACCESS_COARSE_LOCATION");
		permissionNames.put(PERMISSION_ACCESS_FINE_LOCATION, "android.permission.ACCESS_FINE_LOCATION");
		permissionNames.put(PERMISSION_USE_CAMERA, "android.permission.CAMERA");
		permissionNames.put(PERMISSION_READ_PHONE_STATE, "android.permission.READ_PHONE_STATE");
		permissionNames.put(PERMISSION_READ_EXTERNAL_STORAGE, "android.permission.READ_EXTERNAL_STORAGE");
		permissionNames.put(PERMISSION_GET_ACCOUNTS, "android.permission.GET_ACCOUNTS");
		permissionNames.put(PERMISSION_ACCESS_NOTIFICATION_POLICY, "android.permission.ACCESS_NOTIFICATION_POLICY");
		permissionNames.put(PERMISSION_REQUEST_RECORD_AUDIO, "android.permission.RECORD_AUDIO");
		permissionNames.put(PERMISSION_GET_READ_CONTACTS, "android.permission.READ_CONTACTS");
	}


	public static PermissionManager getInstance() {
		if (instance == null) {
			synchronized (PermissionManager.class) {
				instance = new PermissionManager();
			}
		}
		return instance;
	}

	public abstract static class PermissionCallback {
		public abstract void onGranted();

		/**
		 * Empty by default, so callers override only onGranted unless they need to react to a
		 * denial.
		 */
		public void onDenied() {

		}
	}

	/**
	 * 启动权限请求的方法
	 */
	public void requestPermission(int requestCode, PermissionCallback callback) {
		requestPermission(requestCode, callback, null);
	}


	/**
	 * 检查是否已获得权限
	 */
	public static boolean hasPermission(Context context, @NonNull String permission) {
		return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}


	public void requestPermission(int requestCode, PermissionCallback callback, Activity activity) {
		String permission = permissionNames.get(requestCode);

		// 保存权限回调方法
		pendingCallbacks.put(requestCode, callback);

		if (!TextUtils.isEmpty(permission)) {
			int uid = Process.myUid();

			int pid = Process.myPid();

			activity = activity == null ? currentActivity : activity;
			// A null activity argument falls back to currentActivity. The check uses this
			// process's pid and uid.
			int permissionCheckRet = activity.checkPermission(permission, pid, uid);

			// 当没有权限时，动态获取权限
			if (permissionCheckRet != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
			} else {
				// When the permission is already granted, onGranted runs synchronously and the
				// entry is dropped. With a null callback, the stored null entry stays.
				if (callback != null) {
					callback.onGranted();

					if (pendingCallbacks != null) {
						pendingCallbacks.remove(requestCode);
					}
				}
			}
		}
	}


	/**
	 * 动态权限的其结果监听
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array notifies only READ_PHONE_STATE callers, with onDenied, so
		// DeviceInfo's device-ID fetch still completes. Other codes return here with their
		// callback left pending.
		if (grantResults == null || grantResults.length == 0) {
			if (requestCode == PERMISSION_READ_PHONE_STATE) {
				pendingCallbacks.get(requestCode).onDenied();
				pendingCallbacks.remove(requestCode);
			}
			return;
		}

		try {
			switch (requestCode) {
				case PERMISSION_LOCATION:
					// Calls onGranted without reading grantResults.
					pendingCallbacks.get(PERMISSION_LOCATION).onGranted();

					break;
				case PERMISSION_WRITE_EXTERNAL_STORAGE:
					// 权限被用户同意
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						pendingCallbacks.get(requestCode).onGranted();
					} else {
						// 权限被用户拒绝
						StringUtils.showToast(appContext, "写外置存储的权限未授权");
						pendingCallbacks.get(requestCode).onDenied();
					}

					break;
				case PERMISSION_READ_EXTERNAL_STORAGE:
					// 权限被用户同意
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						pendingCallbacks.get(requestCode).onGranted();
					} else {
						// 权限被用户拒绝
						StringUtils.showToast(appContext, "读外置存储的权限未授权");
						pendingCallbacks.get(requestCode).onDenied();
					}

					break;
				case PERMISSION_ACCESS_COARSE_LOCATION:
					// 权限被用户同意
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						pendingCallbacks.get(requestCode).onGranted();
					} else {
						// 权限被用户拒绝
						pendingCallbacks.get(requestCode).onDenied();
					}

					break;
				// These codes share one rule: the first result decides between onGranted and
				// onDenied, and no toast is shown.
				case PERMISSION_READ_PHONE_STATE:
				case PERMISSION_GET_ACCOUNTS:
				case PERMISSION_GET_READ_CONTACTS:
				case PERMISSION_REQUEST_RECORD_AUDIO:
				case PERMISSION_MEDIA_CONTROL:
				case PERMISSION_ACCESS_NOTIFICATION_POLICY:
					// 权限被用户同意
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						pendingCallbacks.get(requestCode).onGranted();
					} else {
						pendingCallbacks.get(requestCode).onDenied();
					}
					break;
				case PERMISSION_USE_CAMERA:
					// 权限被用户同意
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						pendingCallbacks.get(requestCode).onGranted();
					} else {
						pendingCallbacks.get(requestCode).onDenied();
						// 权限被用户拒绝
						StringUtils.showToast(appContext, "相机未授权无法打开相机");
					}

					break;

				// requestPermission never issues code 100, since 100 has no permission name. The
				// callback must already be stored under 100.
				case 100:// 一次请求一个或两个权限的结果

					// With two results, both granted gives onGranted. A denial where either
					// permission returns false from shouldShowRequestPermissionRationale returns
					// early, calling nothing and keeping the entry. Otherwise onDenied is called.
					if (grantResults.length == 2) {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
							// 权限被用户同意
							pendingCallbacks.get(requestCode).onGranted();
						} else if (!ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permissions[0])
								|| !ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permissions[1])) {
							// 权限被用户拒绝，并且选择了禁止后不再询问
							return;
						} else { // 权限被用户拒绝
							pendingCallbacks.get(requestCode).onDenied();
						}
					}

					// The same rule applies to a single result, using only the first permission.
					if (grantResults.length == 1) {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							pendingCallbacks.get(requestCode).onGranted();
						} else if (!ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permissions[0])) {
							return;
						} else {
							pendingCallbacks.get(requestCode).onDenied();
						}
					}

					break;
			}

			// Reached for every code, handled by the switch or not, so an answered request clears
			// its callback; the early returns above skip this step.
			pendingCallbacks.remove(requestCode);

		} catch (Exception e) {
			// Any exception, such as a missing callback for the code, is printed here, and the
			// removal above is skipped.
			e.printStackTrace();
		}
	}
}
