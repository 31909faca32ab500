/*
 * Static device helpers for phone number, ANDROID_ID and MAC address, SDK level checks, free
 * external storage, file size text, process termination, screen wake lock, root detection, window
 * size and foreground state. Several methods branch on Build.VERSION.SDK_INT. The one piece of
 * shared state is the static wake lock: setWakeLock acquires it only when none is held, and
 * releaseWakeLock releases and clears it, so the two are meant to be paired.
 */
package calsator.client.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import calsator.client.core.CalsaTorActivity;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device Utility
 *
 */
public class DeviceUtils {

	/**
	 * mLog
	 */
	private static final Logger mLog = LoggerFactory.getLogger(DeviceUtils.class);

	/**
	 * WakeLock
	 */
	private static PowerManager.WakeLock mWakeLock = null;

	/**
	 * 디바이스에 할당받은 전화번호를 얻는다.
	 *
	 * @param context Context
	 * @return
	 */
	public static String getPhoneNumber(Context context) {
		// Any exception from the number lookup, such as a denied permission, is logged and turned
		// into an empty string.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			try {
				return telephonyManager.getLine1Number();
			} catch (Exception e) {
				mLog.error("ERROR: " + e.getMessage());
				return "";
			}
		}
		return "";
	}

	/**
	 * 디바이스의 고유 정보(ANDROID_ID)를 얻는다.
	 *
	 * @param context Context
	 * @return
	 */
	public static String getAndroidId(Context context) {
		// getSecureId runs the same ANDROID_ID query.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * MAC 주소를 가져온다.
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context){
		// android SDK 23 이상에서는 와이파이 맥주소 얻는 방식이 다름
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			// On API 23 and up, the address is read from the interface named wlan0. This default
			// string is returned when there is no such interface or the scan throws.
			String result = "02:00:00:00:00:00";
			try {
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces) {
					if (intf.getName().equalsIgnoreCase("wlan0")) {
						byte[] mac = intf.getHardwareAddress();
						// When wlan0 exists but has no hardware address, the result is an empty
						// string rather than the default.
						if (mac==null){
							return "";
						}
						StringBuilder buf = new StringBuilder();
						for (byte aMac : mac) {
							// Each byte becomes two uppercase hex digits and a colon, so bytes
							// 0x0A and 0xFF give "0A:FF:". The trailing colon is then removed,
							// leaving "0A:FF".
							buf.append(String.format("%02X:", aMac));
						}
						if (buf.length() > 0) {
							buf.deleteCharAt(buf.length() - 1);
						}
						result = buf.toString();
						break;
					}
				}
			}
			catch (Exception ex) {
				result = "02:00:00:00:00:00";
			}

			return result;
		}

		// Below API 23 the address comes from WifiManager, looked up on the application context.
		WifiManager wifiManager =
				(WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager!=null){
			return wifiManager.getConnectionInfo().getMacAddress();
		}

		return "02:00:00:00:00:00";
	}

	/**
	 * 디바이스의 고유 식별값(ANDROID_ID)을 얻는다.
	 *
	 * @return
	 */
	public static String getSecureId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}


	/**
	 * 디바이스 Sdk Version 정보를 얻는다.
	 *
	 * @return
	 */
	@Deprecated
	public static int getDeviceSdkNumber() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 지정된 Sdk Version 보다 디바이스 Sdk Version이 높으면 true.
	 *
	 * @param apiLevel Sdk Version
	 * @return
	 */
	@Deprecated
	public static boolean checkAboveApiLevel(int apiLevel) {

		boolean result = false;

		// The comparison is strict, so passing 21 on an SDK 21 device gives false.
		if (Build.VERSION.SDK_INT > apiLevel) {
			result = true;
		}

		return result;
	}

	/**
	 * 가용한 여유 공간이 있는지 체크한다.
	 *
	 * @param requiredSize 최소 여유공간 크기
	 * @return
	 */
	public static boolean isAvailableStorage(long requiredSize) {
		long availableSize = 0;
		File externalStorage = Environment.getExternalStorageDirectory();
		// The check is strict, so free space exactly equal to requiredSize gives false.
		availableSize = getBlockSize(externalStorage) - requiredSize;
		return availableSize > 0;
	}

    /**
     * Block 사이즈를 계산한다.
     *
     * @param storage Stroage
     * @return size.
     */
    @SuppressWarnings("all")
    private static long getBlockSize(File storage) {

        StatFs statFs = new StatFs(storage.getPath());
        long blockSize;
        long availableBlocks;
        // API 버전에 따라 분기
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API 18 and up use the long getters. Older devices use the int getters, whose values
            // widen to long before the multiply below.
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
        }

        return (availableBlocks * blockSize);
    }

	/**
	 * 파일 크기 문자열로 얻음
	 *
	 * @param fileSize 파일크기(B)
	 * @return
	 */
	public static String toFileSizeString(long fileSize) {
		int unit = 0;
		// While the value is above 1 MiB it is shifted right by 10, a truncating divide by 1024,
		// and the unit rises by one step. For 5,000,000 bytes, one shift gives 4882 at unit 1.
		// That is then shown as 4882/1024 at unit 2, which is "4.8 MB".
		while (fileSize > 1024 * 1024) {
			unit++;
			fileSize = fileSize >> 10;
		}
		// the value is shown divided by 1024, so in the next unit up (500 bytes as 0.5 KB)
		unit++;
		return String.format(LocaleUtils.getLocale(), "%.1f %cB", fileSize / 1024f, " KMGTPE".charAt(unit));
	}

	/**
	 * 액티비티를 종료한다..
	 *
	 * @param activity Activity
	 */
	@Deprecated
	public static void finishActivity(Activity activity) {
		// This simply delegates to processKill.
		processKill(activity);
	}
	/**
	 * 액티비티를 종료한다..
	 *
	 * @param activity Activity
	 */
	public static void processKill(Activity activity) {
		if (activity != null) {
			// A CalsaTorActivity gets onForceClose before the task is moved back and finished.
			// killProcess then ends the whole process, so no code after it runs. A null activity
			// does nothing.
			if (activity instanceof CalsaTorActivity) {
				((CalsaTorActivity) activity).onForceClose();
			}
			activity.moveTaskToBack(true);
			activity.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * 전원상태를 제어한다.
	 *
	 * @param activity Activity
	 */
	public static void setWakeLock(Activity activity) {
		PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		try {
			// A lock is made and acquired only when none is held, so repeated calls keep the first
			// lock. Exceptions are swallowed.
			if (mWakeLock == null && powerManager != null) {
				// These flags keep the screen bright, turn it on when the lock is acquired, and
				// keep it on briefly after release.
				int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
				mWakeLock = powerManager.newWakeLock(flags, "My Tag");
				mWakeLock.acquire();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 전원상태를 복원한다.
	 */
	public static void releaseWakeLock() {

		try {
			if (mWakeLock != null) {
				mWakeLock.release();
				// The field is cleared so that the next setWakeLock call can acquire a new lock.
				mWakeLock = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 전원상태를 복원한다.
	 *
	 * @param activity Activity
	 */
	@Deprecated
	public static void releaseWakeLock(Activity activity) {
		releaseWakeLock();
	}

	/**
	 * root 권한 체크
	 */
	public static boolean isRooting() {
		boolean su = false;
		try {
			// If starting an su process succeeds, the device counts as rooted, and the process is
			// destroyed at once. If it fails, the file checks below run.
			Runtime.getRuntime().exec("su").destroy();
			su = true;
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		}

		if (!su) {
			// Each directory in PATH is searched for a regular file named su, then the fixed paths
			// are checked.
			List<String> superUserPaths = Arrays.asList(System.getenv("PATH").split(":"));
			for (String path : superUserPaths) {
				File file = new File(path, "su");
				if (file.exists() && file.isFile()) {
					return true;
				}
			}
			List<String> etcSu = new ArrayList<String>();
			etcSu.add("/system/get/SuperUser.apk");
			etcSu.add("/data/data/com.noshufou.android.su");
			for (String path : etcSu) {
				File file = new File(path);
				if (file.exists() && file.isFile()) {
					return true;
				}
			}
		}
		return su;
	}

	/**
	 * Activity Life Cycle 중 Restore를 위한 재시작
	 *
	 * @param activity Activity
	 */
	@Deprecated
	public static void restart(Activity activity) {

		// The same intent is started again after finish, with transitions suppressed on both sides
		// so the relaunch shows no animation.
		Intent intent = activity.getIntent();

		activity.overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		activity.finish();

		activity.overridePendingTransition(0, 0);
		activity.startActivity(intent);
	}

	/**
	 * 화면사이즈 구하기
	 * @param activity
	 */
	public static Point windowSize(Activity activity)	{
		Display display	= activity.getWindowManager().getDefaultDisplay();
		Point	size = new Point();

		display.getSize(size);

		return size;
	}

	/**
	 * 어플이 포그라운드 상태인지 확인한다.
	 * @param context
	 * @return
	 */
	public static boolean isForegroundApp(Context context) {
		ActivityManager activityManager =
				(ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
		if (activityManager != null) {
			// The result is true only when a process with foreground importance has a name equal
			// to the package name.
			List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo app : appList) {
				if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& app.processName.equals(context.getPackageName())) {
					return true;
				}
			}
		}

		return false;
	}

	@Deprecated
	public static String getTelephonyDeviceId(Context ctx) {
		// This always returns an empty string.
		return "";
	}
}
