/*
 * Builds the view used as a device's map marker: a background ring chosen from the device's online
 * and GPS states, with the device's white icon, cropped round, inside it. start inflates the
 * layout, picks the background, loads the icon and greys it if needed, then sizes both parts
 * according to whether this is the selected device. setSelectDevice only has an effect if it is
 * called before start, because sizes are applied there.
 */
package com.jalravia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.jalravia.icare.R;

public class MapMarkerWithDeviePhoto {

    private Context context;
    private String imei;
    /**
     * gpsState is compared with "A" and "V", and onLine with "S", "Y", "N" and "F"; any other
     * combination keeps the default background.
     */
    private String gpsState;
    private String onLine;

    /**
     * The selected size is the default.
     */
    private boolean isSelectDevice = true;


    public MapMarkerWithDeviePhoto(Context context, String imei, String gpsState, String onLine) {
        this.context = context;
        this.imei = imei;
        this.gpsState = gpsState;
        this.onLine = onLine;
    }


    /**
     * 設定是否為選取中的裝置(決定Marker大小)
     *
     * @param selectDevice
     */
    public void setSelectDevice(boolean selectDevice) {
        isSelectDevice = selectDevice;
    }


    public View start() {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View marker = layoutInflater.inflate(R.layout.now_location_photo_marker, null);

        RelativeLayout backRelativeLayout = (RelativeLayout) marker.findViewById(R.id.custom_marker_layout);
        // Default background, kept when none of the state combinations below matches.
        Drawable backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_ongps);
        final String isLBS;

        // When getIsShowLBS returns true, isLBS is "N" and the branch with separate LBS images
        // runs; otherwise the "Y" branch uses only the GPS on and off images.
        if (new SettingAppPreferencesCommon(context).getIsShowLBS())
            isLBS = "N";
        else
            isLBS = "Y";

        // In this branch only onLine decides: "Y" gives ms_icare_ongps, while "S" or "N" with
        // gpsState "A" or "V", and "F" with any gpsState, give ms_icare_offgps.
        if (isLBS.equals("Y")) {
            if (onLine.equals("S") && gpsState.equals("A")) {
                //黑色離線帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_offgps);
            } else if ((onLine.equals("S") && gpsState.equals("V"))) {
                //黑色離線不帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_offgps);
            } else if (onLine.equals("Y") && gpsState.equals("A")) {
                //橘色線上帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_ongps);
            } else if ((onLine.equals("Y") && gpsState.equals("V"))) {
                //橘色線上不帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_ongps);
            } else if (onLine.equals("N") && gpsState.equals("A")) {
                //黑色離線帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_offgps);
            } else if ((onLine.equals("N") && gpsState.equals("V"))) {
                //黑色離線不帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_offgps);
            } else if (onLine.equals("F")) {
                //登出畫面
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_offgps);
            }
        } else if (isLBS.equals("N")) {

            // Here gpsState "V" switches to LBS images: "Y" with "V" gives ms_icare_onlbs, and
            // "S", "N" or "F" with "V" give ms_offlbs. With "A", the GPS on or off image is used,
            // as in the other branch.
            if (onLine.equals("S") && gpsState.equals("A")) {
                //黑色離線帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_offgps);
            } else if ((onLine.equals("S") && gpsState.equals("V"))) {
                //黑色離線不帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_offlbs);
            } else if (onLine.equals("Y") && gpsState.equals("A")) {
                //橘色線上帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_ongps);
            } else if ((onLine.equals("Y") && gpsState.equals("V"))) {
                //橘色線上不帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_onlbs);
            } else if (onLine.equals("N") && gpsState.equals("A")) {
                //黑色離線帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_offgps);
            } else if ((onLine.equals("N") && gpsState.equals("V"))) {
                //黑色離線不帶定位圖片
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_offlbs);
            } else if ((onLine.equals("F")) && gpsState.equals("A")) {
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_icare_offgps);
            } else if ((onLine.equals("F")) && gpsState.equals("V")) {
                backImage = ContextCompat.getDrawable(context, R.drawable.ms_offlbs);
            }
        }

        ImageView imageView = (ImageView) marker.findViewById(R.id.marker_img_view);

        // 取出該裝置的Icon並裁成圓形
        DevicePreferencesCommon devicePreferencesCommon = new DevicePreferencesCommon(context);
        // getIconWhite supplies the stored or default white icon, and toRoundBitmap then crops it
        // to a circle.
        Bitmap customIcon = PhotoCommon.toRoundBitmap(devicePreferencesCommon.getIconWhite(imei));

        // 離線或登出時,灰化 Icon
        if (onLine.equals("N") || onLine.equals("S") || onLine.equals("F"))
            customIcon = PhotoCommon.bitmapLight(customIcon);

        imageView.setImageBitmap(customIcon);

        // 平移
        imageView.setX(imageView.getX() + PhotoCommon.dpToPx(context , 0.4f));

        // 調整大小
        ViewGroup.LayoutParams backParams = backRelativeLayout.getLayoutParams();
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();

        // A selected marker uses a 72 dp ring with a 57 dp icon, and any other uses 48 dp with 37
        // dp, so the icon stays close to four fifths of the ring.
        if (isSelectDevice) {

            backParams.height = backParams.width = PhotoCommon.dpToPx(72);
            imageParams.height = imageParams.width = PhotoCommon.dpToPx(57);
        } else {

            backParams.height = backParams.width = PhotoCommon.dpToPx(48);
            imageParams.height = imageParams.width = PhotoCommon.dpToPx(37);
        }

        backRelativeLayout.setLayoutParams(backParams);
        imageView.setLayoutParams(imageParams);

        backRelativeLayout.setBackgroundDrawable(backImage);

        // The view was inflated with a null root, so it is returned with no parent.
        return marker;
    }
}
