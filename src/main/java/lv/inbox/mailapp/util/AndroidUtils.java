/*
 * Static helpers that read device state: connectivity and roaming, SDK level thresholds, the
 * contacts permission, the installed version code and a hashed device identifier. getGCMRegister
 * combines the identifier, device name, version code and the detected push service into the object
 * used for push registration. No fields hold state, so every method reads the platform again on
 * each call.
 */
package lv.inbox.mailapp.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.rest.model.GCMRegister;

public class AndroidUtils {
    private final static String TAG = AndroidUtils.class.getName();

    public static boolean isMobileData(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi is checked. The result is true whenever Wi-Fi is absent or not connected,
        // including when there is no network at all.
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo == null || !netInfo.isConnected();
    }

    public static boolean isDataRoaming(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // False when the device reports no mobile network info.
        return netInfo != null && netInfo.isRoaming();
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
    /**
     * @return SHA-1 hash of the device id (IMEI), Android ID or serial
     */
    public static String getId(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Fallback order: telephony device id, then ANDROID_ID if that is null or empty, then the
        // build serial only if reading ANDROID_ID throws.
        String id = null;
        if (telephonyManager != null) {
            try {
                id = telephonyManager.getDeviceId();
            } catch (SecurityException eSec) {
                // Ignore security exceptions
            } catch (Throwable e) {
                Log.e(TAG, "Could not retrieve device id", e);
            }
        }
        if (id == null || id.length() == 0) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Throwable e) {
                Log.e(TAG, "Could not retrieve androidID", e);
                id = Build.getSerial();
            }
        }
        // Whatever source produced id is hashed here, so callers never see the raw value.
        return StringUtils.sha1Encode(id);
    }

    /**
     * @return current device name
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
    /**
     * @return device hardware info
     */
    public static Map<String, String> getDeviceInfo() {
        // Builds a new map on each call. Most entries are Build fields, but the two version
        // entries are fixed strings rather than values read from the installed package.
        Map<String, String> result = new HashMap<>();
        result.put("BOARD", Build.BOARD);
        result.put("BOOTLOADER", Build.BOOTLOADER);
        result.put("BRAND", Build.BRAND);
        result.put("CPU_ABI", Build.CPU_ABI);
        result.put("CPU_ABI2", Build.CPU_ABI2);
        result.put("DEVICE", Build.DEVICE);
        result.put("DISPLAY", Build.DISPLAY);
        result.put("FINGERPRINT", Build.FINGERPRINT);
        result.put("HARDWARE", Build.HARDWARE);
        result.put("HOST", Build.HOST);
        result.put("MANUFACTURER", Build.MANUFACTURER);
        result.put("MODEL", Build.MODEL);
        result.put("PRODUCT", Build.PRODUCT);
        result.put("SERIAL", Build.SERIAL);
        result.put("TAGS", Build.TAGS);
        result.put("TYPE", Build.TYPE);
        result.put("Build.VERSION.CODENAME", Build.VERSION.CODENAME);
        result.put("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
        result.put("Build.VERSION.SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
        result.put("la.inbox.mailapp.VERSION_CODE", "210068011");
        result.put("la.inbox.mailapp.VERSION_NAME", "6.8.11");
        return result;
    }

    public static boolean isPreHoneyComb() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * @param context current context
     * @return if google play services or Huawei Mobile Services is available
     */
    public static boolean isGooglePlayHuaweiMobileServicesAvailable(Context context) {
        // Google availability is tested first, and the Huawei check runs only when it fails.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
                || HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isPreICS() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isPreJB() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    public static int getAppVerionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getApplicationInfo().packageName, PackageManager.GET_CONFIGURATIONS)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 signals that the package could not be looked up, so callers cannot tell this apart
            // from a real code.
            return 0;
        }
    }
    /**
     * @param regid result register id from GCM
     * @return GCMRegister instance for server registration
     */
    public static GCMRegister getGCMRegister(String regid, Context context, List<String> emails){
        return new GCMRegister(regid,
                AndroidUtils.getId(context),
                AndroidUtils.getDeviceName(),
                AndroidUtils.getAppVerionCode(context),
                emails, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS ? "GOOGLE" : "HMS");

    }

    /**
     * Unlike getAppVerionCode, this passes NameNotFoundException up to the caller instead of
     * substituting a default.
     */
    public static PackageInfo getApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName,
                PackageManager.GET_CONFIGURATIONS);
    }
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the active network. A null here means no default network, so the result is
        // false.
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    public static boolean isPostKitKat() {
        // All isPost* checks are inclusive: a device at exactly that SDK level returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isPost9() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isPost10() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isPostO() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isPostLollipop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isPostM() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPostNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasReadContactsPerm(Context context) {
        // Below M, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }
    public static boolean isReleaseBuild() {
        // Returns true unconditionally, without looking at the build.
        return true;
    }

}
