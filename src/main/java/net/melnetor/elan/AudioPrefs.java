package net.melnetor.elan;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device locale and app version, read at each call: the time zone, language and country sent to
 * the server, and the versionCode and versionName of the installed package.
 */
public class AudioPrefs {

    /** The current offset from GMT, for example "GMT+09:00". */
    public static String getTimeZone() {
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offset < 0 ? '-' : '+';
        offset = Math.abs(offset);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, offset / 60, offset % 60);
    }

    /** ISO language code, for example "ko". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** ISO country code, for example "KR". */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /** 0 when the package cannot be read. */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** "" when the package cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static PackageInfo getPackageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
