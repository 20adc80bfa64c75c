/*
 * Keeps per-device icon choices and nicknames in two SharedPreferences files keyed by IMEI, and
 * turns a stored icon tag into a bitmap. A one-character tag picks a bundled drawable by name from
 * the orange or white set. A longer tag means a custom PNG named after the IMEI in the app
 * directory. Each method reopens its preferences file into the shared field, so no cached state
 * carries over between calls.
 */
package com.jalravia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalravia.icare.R;

public class DevicePreferencesCommon {


    private Context context;
    /**
     * Every method reassigns this before use, so it only holds whichever file the last call
     * opened.
     */
    private SharedPreferences sharedPreferences;

    private static final String NICKNAME_TABLE = "NICKNAME_TABLE";
    private static final String ICON_TABLE = "ICON_TABLE";

    public DevicePreferencesCommon(Context context) {
        this.context = context;
    }


    /**
     * 取得IMEI的橘色Icon
     *
     * @param imei
     * @return
     */
    public Bitmap getIconOrange(String imei) {

        sharedPreferences = context.getSharedPreferences(ICON_TABLE, Context.MODE_PRIVATE);
        String strIcon = sharedPreferences.getString(imei, "");

        // An empty string means no icon was ever saved; the default "a" drawable is returned and
        // nothing is written.
        if (strIcon.equals("")) {

            return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon_orange_a);
        } else {

            // 是系統內建Icon
            if (strIcon.length() == 1) {

                Resources resources = context.getResources();

                // For example, tag "B" becomes the resource name default_icon_orange_b, which
                // getIdentifier looks up among this package's drawables at runtime.
                int id = resources.getIdentifier(
                        "default_icon_orange_" + strIcon.toLowerCase(), "drawable",
                        context.getPackageName());

                return BitmapFactory.decodeResource(context.getResources(), id);
            } else {

                // 縮小解碼自訂Icon
                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 halves both width and height, so a 200x200 custom PNG decodes
                    // as 100x100, a quarter of the pixels.
                    options.inSampleSize = 2;

                    Bitmap customIcon = BitmapFactory.decodeFile(StaticValues.appDir + imei + ".png"
                            , options);

                    if (customIcon != null) {

                        return customIcon;
                    } else {

                        // A missing or unreadable custom file resets the stored tag to "A", saved
                        // as "a", so later calls take the built-in branch.
                        setIcon(imei, "A");
                        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon_orange_a);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    setIcon(imei, "A");
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon_orange_a);
                }
            }
        }
    }

    /**
     * 取得IMEI的白色Icon
     *
     * @param imei
     * @return
     */
    public Bitmap getIconWhite(String imei) {
        // Same lookup as getIconOrange but with the white drawable set; both methods read and
        // reset the same ICON_TABLE entry, so their fallbacks must stay in step.
        sharedPreferences = context.getSharedPreferences(ICON_TABLE, Context.MODE_PRIVATE);
        String strIcon = sharedPreferences.getString(imei, "");

        if (strIcon.equals("")) {

            return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon_white_a);
        } else {

            // 是系統內建Icon
            if (strIcon.length() == 1) {

                Resources resources = context.getResources();

                int id = resources.getIdentifier(
                        "default_icon_white_" + strIcon.toLowerCase(), "drawable",
                        context.getPackageName());

                return BitmapFactory.decodeResource(context.getResources(), id);
            } else {

                // 縮小解碼自訂Icon
                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;

                    Bitmap customIcon = BitmapFactory.decodeFile(StaticValues.appDir + imei + ".png"
                            , options);

                    if (customIcon != null) {

                        return customIcon;
                    } else {

                        setIcon(imei, "A");
                        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon_white_a);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    setIcon(imei, "A");
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon_white_a);
                }
            }
        }
    }


    /**
     * 設置IMEI的Icon
     *
     * @param imei
     * @param iconTag
     * @return
     */
    public boolean setIcon(String imei, String iconTag) {

        sharedPreferences = context.getSharedPreferences(ICON_TABLE, Context.MODE_PRIVATE);
        // Tags are stored in lowercase; commit writes synchronously and returns whether the write
        // succeeded.
        return sharedPreferences.edit().putString(imei, iconTag.toLowerCase()).commit();
    }


    /**
     * 取得IMEI的Icon
     *
     * @param imei
     * @return
     */
    public String getIcon(String imei) {

        sharedPreferences = context.getSharedPreferences(ICON_TABLE, Context.MODE_PRIVATE);
        // Returns "a" when nothing is stored, whereas the icon getters treat a missing entry as
        // the empty string.
        return sharedPreferences.getString(imei, "a");
    }

    /**
     * 取得IMEI的暱稱.如果沒有,則返回IMEI
     *
     * @param imei
     * @return
     */
    public String getNickName(String imei) {

        sharedPreferences = context.getSharedPreferences(NICKNAME_TABLE, Context.MODE_PRIVATE);
        // If no nickname has been saved, the IMEI itself is returned.
        return sharedPreferences.getString(imei, imei);
    }


    /**
     * 設置IMEI的暱稱
     *
     * @param imei
     * @param nickName
     * @return
     */
    public boolean setNickName(String imei, String nickName) {

        sharedPreferences = context.getSharedPreferences(NICKNAME_TABLE, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putString(imei, nickName).commit();
    }
}
