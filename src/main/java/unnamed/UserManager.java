/*
 * Keeps the current user's identity, login state and profile in one lazily created singleton. The
 * constructor loads the profile from a cached JSON string and creates the persisted settings. The
 * id is first obtained from the server using the device id, or the MAC address as a fallback. It
 * is later refreshed by a sync, or replaced by the result of a login, through applyUserInfo and
 * then setUserId. Each profile edit posts to the server, and only on a successful response updates
 * the in-memory UserProfile and notifies the matching listener list. Login, register and password
 * calls wrap their fields in a shell with an AES-encoded "data" part and a public-key "sign" part.
 * Id observers and id listeners fire from setUserId, so they see the id only after it has been
 * stored.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseManager;
import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.SettingType;
import cn.fenbedex.corelib.core.utils.DeviceUtils;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.corelib.core.utils.TextMeasureUtils;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.DeviceInfo;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaCrypto;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.home.user.CareerModel;
import cn.fenbedex.talkmoment.home.user.SettingsView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.lab.LabManager;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseManager, which supplies the shared context field used below when building dialogs,
 * pages and device info.
 */
public class UserManager extends BaseManager
{
	/**
	 * Callback for subscribeBotMessages; it is invoked only when the loaded key matches the
	 * requested bot key.
	 */
	public interface BotMessageListener
	{
		void onMessage(UserInfo user);
	}

	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile UserManager instance;

	/**
	 * Set by setUserId when a logged-in user's non-zero id is replaced by a different non-zero id,
	 * and cleared by other logged-in, non-reload id changes.
	 */
	private boolean syncing = false;
	/**
	 * Only ever cleared and set to null in reset.
	 */
	private List<Object> tokenObjects;
	private Handler handler;

	private Runnable pendingRunnable;

	/**
	 * Despite its name, holds TokenListeners; setAccessToken notifies them with the new avatar
	 * token.
	 */
	private ArrayList<UserListeners.TokenListener> nameListeners;
	private ArrayList<UserListeners.AvatarListener> avatarListeners;
	private ArrayList<UserListeners.NicknameListener> nicknameListeners;
	private ArrayList<UserListeners.DescriptionListener> descriptionListeners;
	private ArrayList<UserListeners.CareerListener> careerListeners;
	private ArrayList<UserListeners.SchoolListener> schoolListeners;
	private ArrayList<UserListeners.TasteListener> tasteListeners;
	private ArrayList<UserListeners.StatusListener> statusListeners;
	private ArrayList<UserListeners.BlockListener> blockListeners;

	/**
	 * Receive the current id whenever a logged-in, non-reload setUserId runs, whether or not the
	 * id changed.
	 */
	private ArrayList<ResultCallback2<Integer>> userIdObservers;
	/**
	 * Receive the new id only when one non-zero id is replaced by a different non-zero id, and
	 * regardless of login state.
	 */
	private ArrayList<ResultCallback2<Integer>> userIdListeners;

	/**
	 * Double-checked locking: the unsynchronized check avoids locking once the instance exists,
	 * and the second check stops two threads from both constructing it.
	 */
	public static UserManager getInstance() {
		if (instance == null) {
			synchronized (UserManager.class) {
				if (instance == null) {
					instance = new UserManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Claims every touch through shouldConsume and adds no per-view handling.
	 */
	private ActivityRouter.TouchListener defaultTouchListener = new ActivityRouter.SimpleTouchListener() {
		@Override
		public boolean shouldConsume() {
			return true;
		}

		@Override
		public void onRelease() {
			super.onRelease();
		}
	};

	/**
	 * Claims touches and forwards each one to the target view when that view implements
	 * TouchAwareView; other views get false.
	 */
	private ActivityRouter.TouchListener viewTouchListener = new ActivityRouter.SimpleTouchListener() {
		@Override
		public boolean shouldConsume() {
			return true;
		}

		@Override
		public void onRelease() {
			super.onRelease();
		}

		@Override
		public boolean onTouch(boolean start, MotionEvent ev, View targetView) {
			if (targetView instanceof TouchAwareView) {
				return ((TouchAwareView) targetView).onTouch(start, ev, targetView);
			}
			return false;
		}
	};

	// Remembers the latest x position on down and move; never consumes the event.
	private ActivityRouter.TouchListener trackingTouchListener = new ActivityRouter.SimpleTouchListener() {
		// Overwritten on both down and move, so after a move it holds the latest x rather than the
		// starting one.
		float startX = 0;

		@Override
		public boolean shouldConsume() {
			return true;
		}

		@Override
		public void onRelease() {
			super.onRelease();
		}

		@Override
		public boolean onTouch(boolean start, MotionEvent ev, View targetView) {
			float x = ev.getX();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				startX = x;
			}
			return false;
		}
	};

	/**
	 * Holds the last user JSON as a string under "user_info"; it is written by applyUserInfo and
	 * fetchUser and parsed once in the constructor.
	 */
	private PrefBoolean userPrefs;
	private Setting userId;
	private Setting phoneBound;
	private Setting logined;
	private Setting loginedByAction;
	private Setting avatar;
	private Setting nickname;
	private Setting autoPlayGif;
	private Setting bigBang;
	private Setting showSplash;
	private Setting newUser;
	/**
	 * Replaced wholesale by applyUserInfo and logout; the change* callbacks mutate it in place.
	 */
	private UserProfile userInfo;

	/**
	 * The profile is parsed before the settings exist, so the constructor must not call anything
	 * that reads them until they are created below.
	 */
	private UserManager() {
		userPrefs = new PrefBoolean(WaApplication.appContext, "user_info", 0, "");
		userInfo = new UserProfile();
		String userInfoStr = userPrefs.getValue();
		// An empty cache leaves a blank profile; a JSONException is swallowed and the profile
		// keeps whatever parse had filled in.
		if (!StringUtils.isEmpty(userInfoStr)) {
			try {
				JSONObject userInfoJson = new JSONObject(userInfoStr);
				userInfo.parse(userInfoJson);
			} catch (JSONException e) {
			}
		}
		userId = new Setting(SettingType.INTEGER, "user_id", 0);
		nickname = new Setting(SettingType.STRING, "user_nickname", "");
		avatar = new Setting(SettingType.STRING, "user_avatar", "");
		logined = new Setting(SettingType.BOOLEAN, "logined", false);
		loginedByAction = new Setting(SettingType.BOOLEAN, "logined_by_action", false);
		phoneBound = new Setting(SettingType.BOOLEAN, "is_phone_bound", false);
		autoPlayGif = new Setting(SettingType.BOOLEAN, "auto_play_gif", true);
		bigBang = new Setting(SettingType.BOOLEAN, "big_bang", false);
		showSplash = new Setting(SettingType.BOOLEAN, "show_splash", true);
		newUser = new Setting(SettingType.BOOLEAN, "is_new_user", true);
		this.nameListeners = new ArrayList<>();
		this.avatarListeners = new ArrayList<>();
		this.nicknameListeners = new ArrayList<>();
		this.descriptionListeners = new ArrayList<>();
		this.careerListeners = new ArrayList<>();
		this.schoolListeners = new ArrayList<>();
		this.tasteListeners = new ArrayList<>();
		this.statusListeners = new ArrayList<>();
		this.blockListeners = new ArrayList<>();
		this.userIdObservers = new ArrayList<>();
		this.userIdListeners = new ArrayList<>();
		// An id of 0 means no user, so only a real stored id is pushed to AppPrefs at startup.
		if (userId.getInt() != 0)
			AppPrefs.setUid(userId.getInt());
	}

	public void setPhoneBound(boolean isPhoneBound) {
		this.phoneBound.set(isPhoneBound);
	}

	/**
	 * Has a side effect: a logged-in profile whose phone is exactly 11 characters sets the stored
	 * flag to true. The flag is never set back to false here.
	 */
	public boolean isPhoneBound() {
		if (this.isLogined() && this.getUserInfo() != null && this.getUserInfo().getPhone() != null
				&& this.getUserInfo().getPhone().length() == 11)
			setPhoneBound(true);

		return phoneBound.getBoolean();
	}

	public void setLogined(boolean isLogined) {
		logined.set(isLogined);
	}

	/**
	 * Both flags must be true. For example, logined true with loginedByAction false reports false.
	 * A NullPointerException from a setting read is logged and treated as logged out.
	 */
	public boolean isLogined() {
		try {
			if (isLoginedByAction())
				return logined.getBoolean();
			else
				return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setLoginedByAction(boolean isLoginedByAction) {
		loginedByAction.set(isLoginedByAction);
	}

	/**
	 * Read only through isLogined; it is set by setLoginedByAction and is not touched by
	 * applyUserInfo or logout.
	 */
	private boolean isLoginedByAction() {
		try {
			return loginedByAction.getBoolean();
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Outside a login this is false, even when the profile still holds a phone number.
	 */
	public boolean hasPhoneNumber() {
		if (isLogined()) {
			return userInfo != null && !TextUtils.isEmpty(userInfo.getPhone());
		}
		return false;
	}

	/**
	 * An empty cached avatar wins over everything and yields the default image, even if the
	 * profile has an avatar. Otherwise a non-empty profile avatar is preferred, and the cached
	 * value is the fallback.
	 */
	public String getAvatarUrl() {
		if (avatar.getString().equals("")) {
			return "https://image.example/default_user_avatar.png";
		} else {
			if (userInfo == null || userInfo.getAvatar() == null || userInfo.getAvatar().equals("")) {
				return avatar.getString();
			} else {
				return userInfo.getAvatar();
			}
		}
	}

	public boolean isNewUser() {
		return newUser.getBoolean();
	}

	public void clearNewUserFlag() {
		newUser.set(false);
	}

	/**
	 * A non-zero debug uid from AppEnvironment overrides the stored id for every caller, including
	 * setUserId's comparison and every request body.
	 */
	public int getUserId() {
		int debugId = AppEnvironment.getInstance().getDebugUid();
		if (debugId != 0) {
			return debugId;
		} else {
			return this.userId.getInt();
		}
	}

	public int getUid() {
		return getUserId();
	}

	/**
	 * The old id is read before the new one is stored. For example, old 5 and new 7 give needSync
	 * true; old 0 and new 7, or old 5 and new 0, give false. With reload true, or when not logged
	 * in, observers are skipped, but id listeners still follow needSync.
	 */
	public void setUserId(int newId, boolean reload) {
		int oldId = getUserId();
		boolean needSync = oldId != 0 && newId != 0 && oldId != newId;
		AppPrefs.setUid(newId);
		this.userId.set(newId);

		if (!reload && isLogined()) {
			setSyncing(needSync);
			notifyUserIdObservers();
		}

		if (needSync) {
			notifyUserIdListeners(newId);
		}
	}

	/**
	 * Stores the id at once, then refreshes the nickname and avatar caches from the server. The
	 * callback only runs on success, so userProfile is never null there.
	 */
	public void updateUserId(final int newId) {
		AppPrefs.setUid(newId);
		this.userId.set(newId);
		fetchUser(newId, new ResultCallback<UserProfile>() {
			@Override
			public void onResult(Exception e, UserProfile userProfile) {
				nickname.set(userProfile.getNickname());
				avatar.set(userProfile.getAvatar());
			}
		});
	}

	/**
	 * Every failure (exception, null body, non-zero err_no or bad JSON) returns silently without
	 * calling back. On success the fetched JSON overwrites the cached user_info, but the in-memory
	 * userInfo is not replaced.
	 */
	private void fetchUser(final int targetId, final ResultCallback<UserProfile> callback) {
		HttpClient.get("https://api.example/user/app/get/user/by/uid?uid=" + targetId, new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || response == null) {
					return;
				}
				try {
					JSONObject resultJson = new JSONObject(response);
					int resulCode = resultJson.optInt("err_no", -1);
					if (resulCode != 0)
						return;
					JSONObject result = resultJson.getJSONObject("result");
					UserProfile userInfo = new UserProfile();
					userInfo.parse(result);
					userPrefs.setValue(result.toString());
					callback.onResult(null, userInfo);
				} catch (JSONException e1) {
				}
			}
		});
	}

	public boolean isSyncing() {
		return syncing;
	}

	public void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

	private void cacheNickname(String nickname) {
		this.nickname.set(nickname);
	}

	private void cacheAvatar(String url) {
		this.avatar.set(url);
	}

	/**
	 * Iterates the live list, so a listener that adds or removes id listeners while being called
	 * would hit a ConcurrentModificationException.
	 */
	private void notifyUserIdListeners(int uid) {
		for (ResultCallback2<Integer> listener : userIdListeners) {
			listener.onResult(uid);
		}
	}

	/**
	 * Duplicate registrations are ignored by identity or equals, unlike the field listener lists
	 * below.
	 */
	public void addUserIdListener(ResultCallback2<Integer> callback) {
		if (this.userIdListeners.contains(callback))
			return;
		this.userIdListeners.add(callback);
	}

	public UserProfile getUserInfo() {
		return userInfo;
	}

	/**
	 * The steps run in this order: new profile, token saved only if non-empty, login flag, caches,
	 * persisted JSON, and setUserId last. A missing "uid" throws after all the earlier steps have
	 * already taken effect. The second argument becomes setUserId's reload flag, so syncs pass
	 * true and observers stay quiet.
	 */
	public void applyUserInfo(JSONObject userInfoJson , boolean syncing) {
		try {
			userInfo = new UserProfile();
			userInfo.parse(userInfoJson);
			String token = userInfoJson.optString("token");
			if (!StringUtils.isEmpty(token))
				AppPrefs.setToken(token);
			setLogined(true);
			// getToken returns the profile's nickname, so this fills the nickname cache from the
			// freshly parsed profile.
			cacheNickname(getToken());
			cacheAvatar(userInfo.getAvatar());
			userPrefs.setValue(userInfoJson.toString());
			setUserId(userInfoJson.getInt("uid"), syncing);

		} catch (JSONException err) {
			err.printStackTrace();
		}
	}

	/**
	 * An empty cached nickname falls back to a guest label built from the id. For example, id 42
	 * gives "游客 42".
	 */
	public String getNickname() {
		if (nickname.getString().equals("")) {
			return "游客 " + getUserId();
		} else {
			return nickname.getString();
		}
	}

	/**
	 * The add* methods recreate a missing list lazily and do not check for duplicates, so a
	 * listener added twice is called twice.
	 */
	public void addNicknameListener(UserListeners.NicknameListener listener) {
		if (nicknameListeners == null)
			nicknameListeners = new ArrayList<>();
		nicknameListeners.add(listener);
	}

	public void removeNicknameListener(UserListeners.NicknameListener listener) {
		if (nicknameListeners == null)
			return;
		nicknameListeners.remove(listener);
	}

	public void addDescriptionListener(UserListeners.DescriptionListener listener) {
		if (descriptionListeners == null)
			descriptionListeners = new ArrayList<>();
		descriptionListeners.add(listener);
	}

	public void addCareerListener(UserListeners.CareerListener listener) {
		if (careerListeners == null)
			careerListeners = new ArrayList<>();
		careerListeners.add(listener);
	}

	public void addTasteListener(UserListeners.TasteListener listener) {
		if (tasteListeners == null)
			tasteListeners = new ArrayList<>();
		tasteListeners.add(listener);
	}

	public void addSchoolListener(UserListeners.SchoolListener listener) {
		if (schoolListeners == null)
			schoolListeners = new ArrayList<>();
		schoolListeners.add(listener);
	}

	public void addStatusListener(UserListeners.StatusListener listener) {
		if (statusListeners == null)
			statusListeners = new ArrayList<>();
		statusListeners.add(listener);
	}

	public void removeStatusListener(UserListeners.StatusListener listener) {
		if (statusListeners == null)
			return;
		statusListeners.remove(listener);
	}

	public void addBlockListener(UserListeners.BlockListener listener) {
		if (blockListeners == null)
			blockListeners = new ArrayList<>();
		blockListeners.add(listener);
	}

	public void removeBlockListener(UserListeners.BlockListener listener) {
		if (blockListeners == null)
			return;
		blockListeners.remove(listener);
	}

	/**
	 * A known id triggers a background sync first. If the user also counts as logged in, the
	 * callback gets "" at once. With no id, a device id is requested on app start or when a
	 * telephony manager exists. In every other case, including a known id without a login, the
	 * callback gets "" straight away.
	 */
	public void initUserId(boolean isAppStart, final ResultCallback2<String> callback) {
		DebugLog.log("devlog","initUserId:");
		if (getUserId() != 0) {
			syncUserInfo(null);
		}
		// 通过 IMEI 或 MAC 查询 user id
		if (getUserId() != 0 && isLogined()) {
			if (callback != null)
				callback.onResult("");
			return;
		}
		if ((isAppStart || DeviceInfo.telephonyManager != null) && getUserId() == 0) {
			DeviceInfo.fetchDeviceId(new ResultCallback2<String>() {
				@Override
				public void onResult(String imei) {
					// An empty device id falls back to the MAC-based request, so the callback
					// still ends with "" or null.
					if (ObjectUtils.isEmpty(imei)) {
						DebugLog.log("devlog","获取IMEI失败：");
						//尝试通过 mac 获取 uid
						initUserIdFromMac(callback);
					} else {
						// The single-quoted text is parsed by the lenient org.json tokenizer in
						// requestUserInit, which accepts quotes of that kind.
						String params = "{'imei':'" + imei + "'}";
						DebugLog.log("devlog","获取IMEI成功："+imei);
						requestUserInit(params, callback);
					}
				}
			});
		} else {
			callback.onResult("");
		}
	}

	private void initUserIdFromMac(ResultCallback2<String> callback) {
		//如果IMEI获取失败尝试通过mac地址获取
		String mac = DeviceInfo.getDeviceUuid();
		DebugLog.log("devlog","获取Mac地址："+mac);
		// A null or empty MAC is sent as an empty string rather than skipping the request.
		String params = "{mac:'" + (TextUtils.isEmpty(mac) ? "" : mac) + "'}";
		requestUserInit(params, callback);
	}

	/**
	 * The callback gets "" on success and null on any server or parse failure. If building the
	 * parameters throws, only a stack trace is printed and the callback is never called.
	 */
	private void requestUserInit(String paramsStr,final ResultCallback2<String> callback) {
		try {
			JSONObject params = new JSONObject(paramsStr);
			params.put("channel", WaApplication.getInstance().getResources().getString(R.string.app_channel));
			params.put("version", DeviceInfo.getVersionName());
			params.put("version_code", DeviceInfo.getVersionCode());
			DebugLog.log("devlog","请求参数："+params.toString());
			HttpClient.post("https://api.example/user/init", params.toString() , 3, new HttpClient.ResponseCallback() {

				@Override
				public void onResponse(Exception e, String response) {
					if (e != null || TextUtils.isEmpty(response)) {
						DebugLog.log("devlog","数据异常");
						callback.onResult(null);
						return;
					}
					try {
						JSONObject resultJson = new JSONObject(response);
						int resulCode = resultJson.getInt("err_no");
						if (resulCode != 0) {
							if (callback != null)
								callback.onResult(null);
							return;
						}
						// On success the id is stored with reload false, so logged-in observers
						// fire; then analytics sign-in, a recommendation refresh and the device
						// report follow.
						int uid = resultJson.getInt("result");
						setUserId(uid, false);
						MobclickAgent.onProfileSignIn("" + uid);

						RecommendManager.getInstance().refresh();

						uploadDeviceInfo(uid);
						if(callback != null)
							callback.onResult("");
					} catch (JSONException e1) {
						e1.printStackTrace();
						if (callback != null)
							callback.onResult(null);
					}
				}
			});

		} catch (JSONException err) {
			err.printStackTrace();
		}
	}

	/**
	 * The first try block swallows failures, so a device getter that throws leaves the later keys
	 * out but still sends what was gathered. device_info is nested as a JSON string, not as an
	 * object.
	 */
	public void uploadDeviceInfo(final long uid){
			JSONObject userInfo = new JSONObject();
			try{
				userInfo.put("uid", uid);
				JSONObject info = new JSONObject();
				info.put("brand", DeviceUtils.getBrand());
				info.put("model", DeviceUtils.getModel());
				info.put("android_id", DeviceUtils.getAndroidId(context));
				info.put("android_serial", DeviceUtils.getSerial());
				info.put("bluetooth", DeviceUtils.getBluetooth(context));
				info.put("wifi_info", DeviceUtils.getWifiInfo(context));
				info.put("wifi_ssid", DeviceUtils.getWifiSsid(context));
				info.put("IMEI", DeviceUtils.getImei(context));
				info.put("phone_num", DeviceUtils.getPhoneNumber(context));
				info.put("wifi_mac", DeviceInfo.getDeviceUuid());
				info.put("umeng", AppEnvironment.buildDeviceInfo(BaseManager.context));
				userInfo.put("device_info", info.toString());
			}catch (Exception e){

			}
			// The whole payload is AES-encoded into "data" and sent with a "sign" field. Failures
			// while encoding or posting are swallowed and nothing is sent.
			try {
				JSONObject shell = new JSONObject();
				shell.put("data", WaCrypto.aesEncode(BaseManager.context, userInfo.toString()));
				shell.put("sign", WaCrypto.encryptByPublicKey((new String("MVcyYTNuNHQ1ZDZhN3Q4YQ").getBytes())));
				HttpClient.post("https://api.example/profile/user/device_info/post", shell.toString(),
						new HttpClient.ResponseCallback() {
							@Override
							public void onResponse(Exception e, String response) {
								if(e != null || response==null)
									return;
								try {
									JSONObject result = new JSONObject(response);
									int errNo = result.getInt("err_no");
									// Only err_no 0 records that the report was accepted; any
									// other code leaves the flag unchanged.
									if(errNo == 0){
										AppPrefs.setDidReportInfo(true);
									}
								} catch (JSONException e1) {
								}
							}
						});
			}catch (Exception e){

			}
	}

	/*- 外部方法
	 *
	 */

	public void changeNickname(final String nickname, final ResultCallback2<Integer> callback) {
		// Result codes are -3 for a nickname under 2 characters (no request is made), -1 for a
		// failed request or server message, and 0 for success.
		if (StringUtils.isEmpty(nickname) || nickname.length() < 2) {
			callback.onResult(-3);
			return;
		}

		HttpClient.ResponseCallback resposneCallback = new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || response == null) {
					callback.onResult(-1);
					return;
				}

				// Success is decided only by the absence of a non-empty "result.err_msg"; err_no
				// is not read. A body that cannot be parsed leaves errMsg empty.
				String errMsg = new String();
				try {
					JSONObject result = new JSONObject(response);
					result = result.optJSONObject("result");
					if (result != null) {
						errMsg = result.optString("err_msg");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (errMsg.length() > 0) {
					AppController.getInstance().showToast(errMsg);
					callback.onResult(-1);
					return;
				}

				// The caller is told about success before the profile, the cache and the nickname
				// listeners are updated.
				callback.onResult(0);
				UserManager.this.userInfo.setNickname(nickname);
				cacheNickname(nickname);
                if (UserManager.this.nicknameListeners.size() != 0)
                    for (UserListeners.NicknameListener listener : UserManager.this.nicknameListeners)
                        listener.onNicknameChanged(nickname);
			}
		};
		postNickname(nickname, resposneCallback);
	}

	/**
	 * Any non-null response counts as success; the server's error code is not read before the
	 * profile is updated and listeners are notified.
	 */
	public void changeDescription(final String description, final ResultCallback2<Integer> callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("uid", UserManager.getInstance().getUserId());
			params.put("descr", description);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.ResponseCallback resposneCallback = new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || response == null) {
					callback.onResult(-1);
					return;
				}
				userInfo.setDescription(description);
				callback.onResult(0);
				for(UserListeners.DescriptionListener listener : descriptionListeners)
					listener.onDescriptionChanged(description);
			}
		};
		postDescription(params.toString(), resposneCallback);
	}

	public void changeCareer(final CareerModel career, final ResultCallback2<Integer> callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("uid", UserManager.getInstance().getUserId());
			params.put("career_id", career.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.ResponseCallback resposneCallback = new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || response == null) {
					callback.onResult(-1);
					return;
				}

				userInfo.setCareer(career);
				callback.onResult(0);
				for(UserListeners.CareerListener listener : careerListeners)
					listener.onCareerChanged(career);
			}
		};
		postCareer(params.toString(), resposneCallback);
	}

	/**
	 * Only tag ids are sent. This is the only profile edit that goes through postJson rather than
	 * post.
	 */
	public void changeTastes(final List<? extends TagModel> tastes, final ResultCallback2<Integer> callback) {
		JSONArray array = new JSONArray();
		for (TagModel tag : tastes)
			array.put(tag.id);
		JSONObject params = new JSONObject();
		try {
			params.put("uid", UserManager.getInstance().getUserId());
			params.put("taste", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.ResponseCallback resposneCallback = new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || response == null) {
					callback.onResult(-1);
					return;
				}

				userInfo.setTastes(tastes);
				callback.onResult(0);
				for(UserListeners.TasteListener listener : tasteListeners)
					listener.onTastesChanged(tastes);
			}
		};
		postTaste(params.toString(), resposneCallback);
	}

	public void changeSchool(final String school, final ResultCallback2<Integer> callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("uid", UserManager.getInstance().getUserId());
			params.put("school", school);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.ResponseCallback resposneCallback = new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || response == null) {
					callback.onResult(-1);
					return;
				}

				userInfo.setSchool(school);
				callback.onResult(0);
				for(UserListeners.SchoolListener listener : schoolListeners)
					listener.onSchoolChanged(school);
			}
		};
		postSchool(params.toString(), resposneCallback);
	}

	/**
	 * On success only the profile is updated; no listener list exists for the birthday.
	 */
	public void changeBirthday(final long birthday , final ResultCallback2<Integer> callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("uid", UserManager.getInstance().getUserId());
			params.put("birthday", birthday);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.ResponseCallback resposneCallback = new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || response == null) {
					callback.onResult(-1);
					return;
				}
				userInfo.setBirthday(birthday);
				callback.onResult(0);
			}
		};
		postBirthday(params.toString(), resposneCallback);
	}

	/**
	 * On success only the callback runs; the profile's gender is not changed locally.
	 */
	public void changeGender(final String gender , final ResultCallback2<Integer> callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("uid", UserManager.getInstance().getUserId());
			params.put("gender", gender);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.ResponseCallback resposneCallback = new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || response == null) {
					callback.onResult(-1);
					return;
				}
				callback.onResult(0);
			}
		};
		postGender(params.toString(), resposneCallback);
	}

	/**
	 * Returns the profile nickname, not a token stored in AppPrefs.
	 */
	public String getToken() {
		return userInfo.getNickname();
	}

	public String getAvatarUrlForDisplay() {
		return getAvatarUrl();
	}

	/**
	 * Unlike the other post* helpers, this one builds its own body from the current uid and the
	 * given name.
	 */
	public void postNickname(String nickname, HttpClient.ResponseCallback callback) {
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("uid", getUserId());
			requestJson.put("name", nickname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.post("https://api.example/profile/user/name/post", requestJson.toString(), callback);
	}

	public void postCareer(String careerJson, HttpClient.ResponseCallback callback) {
		HttpClient.post("https://api.example/profile/user/career/post", careerJson, callback);
	}

	public void postTaste(String tastesJson, HttpClient.ResponseCallback callback) {
		HttpClient.postJson("https://api.example/profile/user/taste/post", tastesJson, callback);
	}

	public void postDescription(String descJson, HttpClient.ResponseCallback callback) {
		HttpClient.post("https://api.example/profile/user/desc/post", descJson, callback);
	}

	public void postSchool(String schoolJson, HttpClient.ResponseCallback callback) {
		HttpClient.post("https://api.example/profile/user/school/post", schoolJson, callback);
	}

	public void postBirthday(String bithdayJson , HttpClient.ResponseCallback callback) {
		HttpClient.post("https://api.example/user/app/update/birthday", bithdayJson, callback);
	}

	public void postGender(String genderJson , HttpClient.ResponseCallback callback) {
		HttpClient.post("https://api.example/user/app/update/gender", genderJson, callback);
	}

	/**
	 * The session is released only when one exists. Login is cleared before the id is zeroed, so
	 * setUserId skips observers and needSync is false. loginedByAction is left unchanged.
	 */
	public void logout() {
		if(!TextUtils.isEmpty(userInfo.getSession())){
			SessionManager.getInstance().release();
		}
		logined.set(false);
		setUserId(0, false);
		userInfo = new UserProfile();
	}

	public void showLogin() {
		showLoginDialog(null);
	}

	/**
	 * The callback is stored in a static field on LoginDialog, so the most recent showLoginDialog
	 * call decides which callback any open dialog sees.
	 */
	public void showLoginDialog(ErrorCallback callback) {
		LoginDialog dialog = new LoginDialog(context);
		LoginDialog.callback = callback;
		AppController.getInstance().showDialog(dialog, null);
	}

	/**
	 * Logged-out users get the login dialog. Otherwise the current session is passed as "source"
	 * to the bind page.
	 */
	public void openProfile() {
		if (!isLogined()) {
			showLogin();
		} else {
			try {
				JSONObject params = new JSONObject();
				params.put("source", UserManager.getInstance().getUserInfo().getSession());
				BindPageView page = new BindPageView(BaseManager.context, params);
				AppController.getInstance()
						.showPage(page, new ActivityRouter.SimpleTouchListener());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void refreshUserInfoAll() {
	}

	/**
	 * A sync starts only when an id exists without a login. In every case the task runs at once
	 * and does not wait for the sync to finish.
	 */
	public void refreshUserInfo(boolean isAppStart,final DelayedTask task) {
		DebugLog.log("devlog","initUserInfo:");
		if (getUserId() != 0 && !isLogined()) {
			syncUserInfo(null);
			if(task!=null)task.run();
		}else if(task!=null)
			task.run();
	}

	/**
	 * reload is false here, so logged-in id observers are notified before the login flag in
	 * AppPrefs is set and the room and talk managers start.
	 */
	public void applyLoginResult(JSONObject result){
		applyUserInfo(result , false);
		// 登录成功，重置相关 setting
		AppPrefs.setLogin(true);
		LabManager.getInstance().enterRoom();
		TalkManager.getInstance().init();
	}

	/**
	 * Sent as plain JSON, unlike the password-based calls, which hash the password and wrap the
	 * body in the encrypted shell.
	 */
	public void loginWithCaptcha(String phone, String code, final HttpClient.ResponseCallback callback) {
		try {
			JSONObject json = new JSONObject();
			json.put("phone", phone);
			json.put("vcode", code);
			json.put("channel", WaApplication.getInstance().getResources().getString(R.string.app_channel));
			json.put("version", DeviceInfo.getVersionName());
			json.put("version_code", DeviceInfo.getVersionCode());
			HttpClient.post("https://api.example/user/login/with/captcha", json.toString(), 3, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void loginWithPassword(String phone, String password, final HttpClient.ResponseCallback callback) {
		try {
			JSONObject json = new JSONObject();
			json.put("phone", phone);
			json.put("password", WaCrypto.toMd5(password));
			json.put("channel", WaApplication.getInstance().getResources().getString(R.string.app_channel));
			json.put("version", DeviceInfo.getVersionName());
			json.put("version_code", DeviceInfo.getVersionCode());

			JSONObject shell = new JSONObject();
			shell.put("data", WaCrypto.aesEncode(BaseManager.context, json.toString()));
			shell.put("sign", WaCrypto.encryptByPublicKey((new String("MVcyYTNuNHQ1ZDZhN3Q4YQ").getBytes())));
			DebugLog.log("devlog","login info:"+shell.toString());
			HttpClient.post("https://api.example/user/app/login/with/password", shell.toString(), 3, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rule codes 1, 2 and 3 each show their own toast and fail. Any other code, 0 included,
	 * passes.
	 */
	public boolean validatePassword(String pwd){
		int flag = TextMeasureUtils.getPasswordRule(pwd);
		if(flag==1){
			StringUtils.showToast(BaseManager.context,"密码长度至少8位");
			return false;
		}else if(flag==2){
			StringUtils.showToast(BaseManager.context,"密码中必须有大小写字母和数字");
			return false;
		}else if(flag==3){
			StringUtils.showToast(BaseManager.context,"密码中不能包含空格");
			return false;
		}
		return true;
	}

	public void loginWithThirdParty(JSONObject params, final HttpClient.ResponseCallback callback) {
		try {
			params.put("channel", WaApplication.getInstance().getResources().getString(R.string.app_channel));
			params.put("version", DeviceInfo.getVersionName());
			params.put("version_code", DeviceInfo.getVersionCode());
			HttpClient.post("https://api.example/user/third/party/login", params.toString(), 3, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A rejected password shows an error and returns without calling the callback. The current uid
	 * is sent alongside the phone.
	 */
	public void register(String phone, String password, String code, final HttpClient.ResponseCallback callback) {
		try {
			String md5Pwd;
			if(!validatePassword(password)){
				AppController.getInstance().showPasswordError();
				return;
			}else{
				md5Pwd = WaCrypto.toMd5(password);
			}
			JSONObject json = new JSONObject();
			json.put("uid", getUserId());
			json.put("phone", phone);
			json.put("password", md5Pwd);
			json.put("captcha", code);
			json.put("channel", WaApplication.getInstance().getResources().getString(R.string.app_channel));
			json.put("version", DeviceInfo.getVersionName());
			json.put("version_code", DeviceInfo.getVersionCode());

			JSONObject shell = new JSONObject();
			shell.put("data", WaCrypto.aesEncode(BaseManager.context, json.toString()));
			shell.put("sign", WaCrypto.encryptByPublicKey((new String("MVcyYTNuNHQ1ZDZhN3Q4YQ").getBytes())));
			DebugLog.log("devlog","register info:"+shell.toString());
			HttpClient.post("https://api.example/user/app/register", shell.toString(), 3, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void bindPhoneWithThirdParty(JSONObject params, final HttpClient.ResponseCallback callback) {
		HttpClient.post("https://api.example/user/app/third/party/bind/with/phone", params.toString(), 3, callback);
	}

	public void requestVerifyCode(String phone, String action, final HttpClient.ResponseCallback callback) {
		try {
			JSONObject json = new JSONObject();
			json.put("phone", phone);
			json.put("action", action);
			HttpClient.post("https://api.example/user/vcode/get", json.toString(), 3, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 修改密码（已经登录状态下）
	 * */
	public void modifyPassword(String phone, String password, String code, final HttpClient.ResponseCallback callback) {
		try {
			String md5Pwd;
			if(!validatePassword(password)){
				AppController.getInstance().showPasswordError();
				return;
			}else{
				md5Pwd = WaCrypto.toMd5(password);
			}
			JSONObject json = new JSONObject();
			json.put("uid", getUserId());
			json.put("phone", phone);
			json.put("password", md5Pwd);
			json.put("captcha", code);
			json.put("action", "reset");

			JSONObject shell = new JSONObject();
			shell.put("data", WaCrypto.aesEncode(BaseManager.context, json.toString()));
			shell.put("sign", WaCrypto.encryptByPublicKey((new String("MVcyYTNuNHQ1ZDZhN3Q4YQ").getBytes())));
			DebugLog.log("devlog","modify password info:"+shell.toString());
			HttpClient.post("https://api.example/user/app/modify/password", shell.toString(), 3, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重置密码（忘记密码，重置）
	 * */
	public void resetPassword(String phone, String password, String code, final HttpClient.ResponseCallback callback) {
		try {
			String md5Pwd;
			if(!validatePassword(password)){
				AppController.getInstance().showPasswordError();
				return;
			}else{
				md5Pwd = WaCrypto.toMd5(password);
			}
			JSONObject json = new JSONObject();
			json.put("phone", phone);
			json.put("password", md5Pwd);
			json.put("captcha", code);
			json.put("channel", WaApplication.getInstance().getResources().getString(R.string.app_channel));
			json.put("version", DeviceInfo.getVersionName());
			json.put("version_code", DeviceInfo.getVersionCode());

			JSONObject shell = new JSONObject();
			shell.put("data", WaCrypto.aesEncode(BaseManager.context, json.toString()));
			shell.put("sign", WaCrypto.encryptByPublicKey((new String("MVcyYTNuNHQ1ZDZhN3Q4YQ").getBytes())));
			DebugLog.log("devlog","reset password info:"+shell.toString());
			HttpClient.post("https://api.example/user/app/reset/password", shell.toString(), 3, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A network failure shows a toast and never calls the callback. A non-zero err_no skips
	 * applyUserInfo but still forwards the response. A missing err_no throws and the callback is
	 * skipped.
	 */
	public void syncUserInfo(final HttpClient.ResponseCallback callback) {
		requestSync(new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || TextUtils.isEmpty(response)) {
					AppController.getInstance().showToast("哎呀，这儿出现了一点小问题");
					return;
				}
				try {
					JSONObject resultJson = new JSONObject(response);
					int resulCode = resultJson.getInt("err_no");
					if (resulCode == 0) {
						JSONObject result = resultJson.getJSONObject("result");
						applyUserInfo(result , true);
					}
					if (callback != null)
						callback.onResponse(e, response);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * A logged-in user without a stored token is asked to log in again, but the sync request is
	 * still sent afterwards.
	 */
	private void requestSync(HttpClient.ResponseCallback callback) {
		if(isLogined() && StringUtils.isEmpty(AppPrefs.getToken())){
			AppController.getInstance().showConfirm("登录信息过期，请重新登录", null).setErrorCallback(new ErrorCallback() {
				@Override
				public void onError(Exception e) {
					LoginDialog.showUnlock(context);
				}
			});
		}

		String url = "https://api.example/user/sync?uid=" + getUserId();
		url += "&channel=" + WaApplication.getInstance().getResources().getString(R.string.app_channel);
		url += "&version=" + DeviceInfo.getVersionName();
		url += "&version_code=" + DeviceInfo.getVersionCode();
		HttpClient.request(url, 3, callback, 0);
	}

	public void getUserById(int userId, final HttpClient.ResponseCallback callback) {
		String url = "https://api.example/user/get?uid=" + userId;
		HttpClient.request(url, 3, callback, 0);
	}

	// blockStatus true means the target is currently blocked, so this call unblocks it.
	public void setUserBlocked(final boolean blockStatus, int targetId) {
		// The URL and toast text are chosen from the current state; listeners then get the new
		// state, so blockStatus false calls the block endpoint and reports true.
		String url, successMsg;
		if (blockStatus) {
			url = "https://api.example/arena/room/private/user/unblock";
			successMsg = "取消拉黑成功";
		} else {
			url = "https://api.example/arena/room/private/user/block";
			successMsg = "拉黑成功";
		}
		final String msg = successMsg;
		JSONObject json = new JSONObject();
		try {
			json.put("uid", getUserId());
			json.put("targetId", targetId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.post(url, json.toString(), new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Exception e, String response) {
				if (e != null || response == null)
					return;
				try {
					JSONObject resultJson = new JSONObject(response);
					int resultCode = resultJson.optInt("err_no", -1);
					// A missing err_no defaults to -1, so it is treated like a failure: no toast
					// and no listener call.
					if (resultCode != 0)
						return;
					AppController.getInstance().showToast(msg);
					if (blockListeners != null) for (UserListeners.BlockListener listener : blockListeners)
						listener.onBlockChanged(!blockStatus);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Darkens the status bar of the page that is current before the settings page is pushed. The
	 * touch listener forwards touches to TouchAwareView targets, as viewTouchListener does.
	 */
	public void openUserPage() {
		PageView page = AppController.getInstance().getCurrentPage();
		page.setIphoneStatusBarDark(true);
		AppController.getInstance().showPage(new SettingsView(context),
				new ActivityRouter.SimpleTouchListener() {
					@Override
					public boolean shouldConsume() {
						return true;
					}

					@Override
					public void onRelease() {
						super.onRelease();
					}

					@Override
					public boolean onTouch(boolean start, MotionEvent ev, View targetView) {
						if (targetView instanceof TouchAwareView) {
							return ((TouchAwareView) targetView).onTouch(start, ev, targetView);
						}
						return false;
					}
				});
	}

	/**
	 * Duplicates are ignored. removeUserIdObserver removes a single matching entry.
	 */
	public void addUserIdObserver(ResultCallback2<Integer> callback) {
		if (this.userIdObservers.contains(callback))
			return;
		userIdObservers.add(callback);
	}

	public void removeUserIdObserver(ResultCallback2<Integer> callback) {
		userIdObservers.remove(callback);
	}

	/**
	 * Iterates a copy so observers may remove themselves during the call. getUserId is read again
	 * for each observer.
	 */
	public void notifyUserIdObservers() {
		for (ResultCallback2<Integer> listener : new ArrayList<>(userIdObservers)) {
			listener.onResult(getUserId());
		}
	}

	/**
	 * The listener lists are emptied but kept non-null, so the add methods keep working.
	 * tokenObjects is set to null, and the settings and profile are left as they are.
	 */
	public void reset() {
		if (tokenObjects != null)
			tokenObjects.clear();
		nameListeners.clear();
		avatarListeners.clear();
		nicknameListeners.clear();
		descriptionListeners.clear();
		careerListeners.clear();
		schoolListeners.clear();
		tasteListeners.clear();
		statusListeners.clear();
		blockListeners.clear();
		userIdListeners.clear();
		userIdObservers.clear();
		tokenObjects = null;
		handler = null;
		pendingRunnable = null;
	}

	public void setAccessToken(final String token, final boolean notify) {
		// A null token is ignored. Otherwise the profile and the cached avatar are updated whether
		// or not notify is set.
		if (token == null) return;
		// The picker hands the user's new avatar here; its listeners reload the avatar shown.
		userInfo.setAvatar(token);
		cacheAvatar(token);
		if (!notify) return;
		// Listener calls are handed to AppController.post as a DelayedTask instead of running
		// inside this call.
		AppController.getInstance().post(new DelayedTask() {
			@Override
			public void execute() {
				for (UserListeners.TokenListener listener : nameListeners)
					listener.onTokenChanged(token);
			}
		});
	}

	public void setAvatarUrl(final String avatarUrl) {
		// The picker hands the user's new profile background here; its listeners show it as a background.
		if (avatarUrl == null) return;
		AppController.getInstance().post(new DelayedTask() {
			@Override
			public void execute() {
				for (UserListeners.AvatarListener listener : avatarListeners)
					listener.onAvatarChanged(avatarUrl);
			}
		});
	}

	public void addTokenListener(UserListeners.TokenListener listener) {
		if (nameListeners == null)
			nameListeners = new ArrayList<>();
		this.nameListeners.add(listener);
	}

	public void removeTokenListener(UserListeners.TokenListener listener) {
		if (nameListeners == null)
			return;
		nameListeners.remove(listener);
	}

	public void addAvatarListener(UserListeners.AvatarListener listener) {
		if (avatarListeners == null)
			avatarListeners = new ArrayList<>();
		this.avatarListeners.add(listener);
	}

	public void removeAvatarListener(UserListeners.AvatarListener listener) {
		if (avatarListeners == null)
			return;
		avatarListeners.remove(listener);
	}

	public boolean isBigBang() {
		return bigBang.getBoolean();
	}

	/**
	 * Values are joined with commas, so topics "a", "b" give "a,b". An empty first value is
	 * replaced by the next one without a comma. The post has no callback, so its outcome is not
	 * observed.
	 */
	public void followTopics(ArrayList<TagModel> topics, boolean reset) {
		if (topics == null || topics.isEmpty()) return;
		int uid = UserManager.getInstance().getUserId();
		JSONObject params = new JSONObject();
		String value = "";
		for (TagModel topic : topics) {
			if (TextUtils.isEmpty(value))
				value = topic.value;
			else
				value += ("," + topic.value);
		}
		try {
			params.put("uid", uid);
			params.put("topics", value);
			params.put("reset", reset);
			HttpClient.post("https://api.example/topic/user/follow/multi", params.toString(), (HttpClient.ResponseCallback) null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void subscribeBotMessages(Context context, int botId, final Object owner, final BotMessageListener listener) {
		subscribeBotMessages(context, botId, owner, listener, false);
	}

	public void subscribeBotMessages(Context context, int botId, final Object owner, final BotMessageListener listener, boolean force) {
		// The loader key per bot is "userbot_" plus the bot id; results under any other key are
		// dropped in onLoaded.
		final String key = "userbot_" + botId;
		UserInfoLoader.getInstance(context)
				.setKey(key).setForce(force)
				.load(new LoadTask.LoadListener() {
					@Override
					public String getKey() {
						// The owner's identity hash in hex identifies this listener to the loader,
						// so separate owners subscribing to the same bot get separate listener
						// keys.
						return Integer.toHexString(System.identityHashCode(owner));
					}

					@Override
					public void onLoaded(String loadKey, UserInfo user) {
						if (loadKey == null || !loadKey.equals(key))
							return;
						listener.onMessage(user);
					}

					@Override
					public void onError() {
						return;
					}
				});
	}

	/**
	 * Nothing happens while the app controller is busy, when the user has no hosted group, or when
	 * the group is older than 86400000 ms (24 hours).
	 */
	public void showFansGroupCongrats(final Context context) {
		if (AppController.getInstance().busy)
			return;
		FansGroupManager.getInstance().loadMyHostGroup(new ResultCallback2<FansGroupModel>() {
			@Override
			public void onResult(FansGroupModel group) {
				if (group == null)
					return;
				if (System.currentTimeMillis() - group.createdAt > 86400000L)
					return;
				AppController.getInstance().showCongrats();
				// Builds two centered 20-size lines, the first in fake bold, as the dialog's
				// content.
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView text = new TextView(context);
				text.setText("恭喜");
				text.setTextSize(20);
				text.getPaint().setFakeBoldText(true);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.CENTER;
				layout.addView(text, p);
				text = new TextView(context);
				text.setText("你的圈子已建立");
				text.setTextSize(20);
				p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.CENTER;
				layout.addView(text, p);

				final DialogBuilder dialog = new DialogBuilder(context);
				// The dialog's action button only dismisses it; the show, cancel and dismiss
				// callbacks below do nothing.
				dialog.getActionButton().setOnClickListener(new OnSafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setContentView(layout);

				AppController.getInstance().showDialog(dialog, new DialogCallback.Listener() {
					@Override
					public void onShow() {
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onDismiss() {
					}
				});
			}
		});
	}
}
