/*
 * Shows a calendar where picking a date fetches one device's location history for that whole local
 * day, and opens GpsHistoryPage if the server returns any records. The date listener set in
 * onActivityCreated builds a yyyyMMdd string. PassingDateToSearch pads it to start and end
 * timestamps, converts both to UTC and starts a DetermineDataProcess task. The task shows the
 * shared progress dialog before the request, dismisses it when the result arrives, then either
 * launches the history page or shows a toast. The options menu also opens MarkerSettingDialog,
 * which saves the map's number-marker and polyline preferences as one pair.
 */
package com.jalravia.icare.log_location;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.common.TimeCommon;
import com.jalravia.fabric.FabricManager;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.BaseFragment;
import com.jalravia.icare.MainActivity;
import com.jalravia.icare.R;
import com.jalravia.network_common.ReadHtmlString;
import com.jalravia.network_common.RemoteApi;
import com.jalravia.widget.CustomCalendarView;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the history calendar; it owns the progress dialog and the current search task
 * that both inner classes use.
 */
public class LogLocationRight2 extends BaseFragment {

    /**
     * Created in onCreate and read again by MarkerSettingDialog, so that dialog needs onCreate to
     * have run first.
     */
    private SettingAppPreferencesCommon settingAppPreferencesCommon;

    //日历成员
    private CustomCalendarView calendarView;
    /**
     * Last date picked, as year plus two-digit month and day; stays empty until the first pick.
     */
    private String selectDate = "";
    /**
     * Appended to selectDate to give the first and last second of the day, so a pick with month 03
     * and day 05 searches yyyy0305000000 to yyyy0305235959 local time before UTC conversion.
     */
    private String startTime = "000000";
    private String endTime = "235959";

    /**
     * Only one search task is kept; PassingDateToSearch cancels the previous one before starting
     * the next.
     */
    private DetermineDataProcess determineProcess;

    // 数据处理等待对话框
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingAppPreferencesCommon = new SettingAppPreferencesCommon(this.getActivity());
        setHasOptionsMenu(true);

        // 初始化数据处理等待对话框
        dialog = new ProgressDialog(this.getActivity());
        dialog.setMessage(getString(R.string.cmdl_content_processing));
        // Not cancelable, so the spinner can only be removed by onPostExecute or onResume, not by
        // the back key.
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设定加载等待时候的提示效果
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.log_location_fragment2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the Joda-Time default zone for the whole process, not just this fragment.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        // Must run after the view exists, which is why the lookup happens here rather than in
        // onCreate.
        findviews();
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView materialCalendarView, CalendarDay calendarDay, boolean selected) {
                String year = Integer.toString(calendarDay.getYear());
                // CalendarDay months count from zero, so index 2 becomes "03"; single-digit months
                // and days get a leading zero so the date part is always eight characters.
                String month = (calendarDay.getMonth() + 1 < 10) ? "0" + Integer.toString(calendarDay.getMonth() + 1) : Integer.toString(calendarDay.getMonth() + 1);
                String day = (calendarDay.getDay() < 10) ? "0" + Integer.toString(calendarDay.getDay()) : Integer.toString(calendarDay.getDay());
                selectDate = year + month + day;
                // Every selection starts a new search, even a re-tap of the same day.
                PassingDateToSearch();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity) getActivity()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            case R.id.marker_setting:
                // Shown at once; the dialog saves its choice to preferences itself.
                new MarkerSettingDialog(getActivity()).show();
                break;
        }
        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        // Closing the spinner here keeps it from staying on screen when the fragment returns to
        // the foreground.
        super.onResume();
        //關閉historyDialog
        if (dialog.isShowing())
            dialog.dismiss();

        //Fabric
        FabricManager.sendContentViewEvent("Location History");
        FabricManager.sendCustomEvent("Location History");
    }

    private void findviews() {
        calendarView = (CustomCalendarView) getView().findViewById(R.id.calendarView);
    }

    private void PassingDateToSearch() {
        String sDateTime = "";
        String eDateTime = "";
        // Removing dashes, then adding the time suffix, gives a 14-digit yyyyMMddHHmmss local
        // timestamp.
        sDateTime = selectDate.replace("-", "") + startTime;
        eDateTime = selectDate.replace("-", "") + endTime;

        // 將當地時間轉換為UTC
        sDateTime = TimeCommon.convertToUtcZeroTimezone(sDateTime);
        eDateTime = TimeCommon.convertToUtcZeroTimezone(eDateTime);

        // A fresh task is built each time because an AsyncTask can only execute once; a cancelled
        // task does not get onPostExecute, so only the latest pick can open the history page or
        // show a toast.
        if (determineProcess == null) {
            determineProcess = new DetermineDataProcess(getActivity(), sDateTime, eDateTime);
            determineProcess.execute();
        } else {
            determineProcess.cancel(true);
            determineProcess = new DetermineDataProcess(getActivity(), sDateTime, eDateTime);
            determineProcess.execute();
        }
    }

    /**
     * 執行查詢作業
     *
     *
     */
    private class DetermineDataProcess extends AsyncTask<String, String, String> {
        /**
         * UTC timestamps used in the request and forwarded as the STIME and ETIME extras.
         */
        private String sTime;
        private String eTime;
        private Context mContext;

        /**
         *
         * @param mContext
         * @param sTime 起始日期
         * @param eTime 結束日期
         */
        public DetermineDataProcess(Context mContext, String sTime, String eTime) {
            this.mContext = mContext;
            this.sTime = sTime;
            this.eTime = eTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the fragment's single dialog, which every task instance shares.
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;

            // If either time is null, no request is made and null reaches onPostExecute as a
            // failure.
            if (sTime != null && eTime != null) {
                SettingAppPreferencesCommon settingAppPreferences = new SettingAppPreferencesCommon(mContext);
                boolean isLBS = settingAppPreferences.getIsShowLBS();
                // Requests history for the device whose IMEI is currently selected; the LBS
                // setting is sent as "yes" or "no".
                String requestURL = RemoteApi.getHistoryData(
                        BaseApplication.getNowSelectIMEI(),
                        sTime,
                        eTime,
                        1,
                        isLBS ? "yes" : "no"
                );

                try {
                    ReadHtmlString readHtmlString = new ReadHtmlString();
                    // Connection and read timeouts are both 30000 ms, so a stalled server is
                    // abandoned after about 30 seconds per phase.
                    readHtmlString.ConnectionTimeout = 30000;
                    readHtmlString.SoTimeout = 30000;
                    result = readHtmlString.getHtmlString(requestURL);
                } catch (Exception e) {
                    // Any failure leaves result null, which onPostExecute reports as "Load data
                    // failed."
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before any branch, so the spinner goes away on success, on empty data and
            // on error.
            dialog.dismiss();
            if (result != null) {
                try {
                    // The response must be a JSON object holding a "TLGInfoList" array. If it is
                    // missing or malformed, the "Load data failed." toast is shown.
                    JSONObject jsonRoot = new JSONObject(result);
                    JSONArray jsonArray = jsonRoot.getJSONArray("TLGInfoList");    //取得最內層的array

                    // An empty array means no records for the day and gives the no-history toast
                    // instead of opening the page.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // 執行相對應Activity
                        if (mContext != null) {
                            // Only the time range goes to GpsHistoryPage; the response body
                            // fetched here is not passed along.
                            Intent intent = new Intent(mContext, GpsHistoryPage.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("STIME", sTime);
                            bundle.putString("ETIME", eTime);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } else {
                        //無歷史資料，跳出提示
                        Toast.makeText(
                                mContext,
                                mContext.getString(R.string.gpshp_toast_nohistorydata),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Load data failed.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Other exceptions are only logged, with no toast.
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(mContext, "Load data failed.", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Two-choice dialog that maps history display modes onto the number-marker and polyline
     * preferences.
     */
    class MarkerSettingDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
        private static final int DISPLAY_MODE_NORMAL = 0;
        private static final int DISPLAY_MODE_ADVANCED = 1;
        /**
         * Labels are resolved with getString when the dialog object is built, so it must be
         * created while the fragment is attached; their order matches the mode constants used as
         * list positions.
         */
        private String[] displayModes = {
                getString(R.string.asp_histroysetting_normal),
                getString(R.string.asp_histroysetting_advanved)
        };

        private boolean[] checkedStatus = new boolean[2];   //[0] isShowNumberMarker, [1] isShowPolyline
        private int defaultSelectedMode;

        private Context mContext;
        private Dialog mDialog;

        public MarkerSettingDialog(Context context) {
            this.mContext = context;
            checkedStatus[0] = settingAppPreferencesCommon.getIsShowNumberMarker();
            checkedStatus[1] = settingAppPreferencesCommon.getIsShowPolyline();
            // Advanced is preselected only when both flags are true; a mixed pair shows as Normal.
            defaultSelectedMode = (checkedStatus[0] && checkedStatus[1]) ? DISPLAY_MODE_ADVANCED : DISPLAY_MODE_NORMAL;
        }

        public MarkerSettingDialog show() {
            // 建立Dialog
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
            mBuilder.setCancelable(true);   //設定是否能取消
            mBuilder.setTitle(getString(R.string.asp_headline_histroysetting));

            // View
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_choice_list, null);
            ListView listView = (ListView) view.findViewById(R.id.dialog_listview);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    mContext,
                    android.R.layout.simple_list_item_single_choice,
                    displayModes
            );
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list position equals the mode constant; each choice writes the same
                    // value to both flags and closes, so a pick always leaves them equal.
                    switch (position) {
                        case DISPLAY_MODE_NORMAL: {
                            settingAppPreferencesCommon.setIsShowNumberMarker(false);
                            settingAppPreferencesCommon.setisShowPolyline(false);
                            mDialog.dismiss();
                            break;
                        }
                        case DISPLAY_MODE_ADVANCED: {
                            settingAppPreferencesCommon.setIsShowNumberMarker(true);
                            settingAppPreferencesCommon.setisShowPolyline(true);
                            mDialog.dismiss();
                            break;
                        }
                    }
                }
            });
            listView.setAdapter(arrayAdapter);
            // Called after setAdapter so the stored mode shows as checked when the dialog opens.
            listView.setItemChecked(defaultSelectedMode, true);
            mBuilder.setView(view);
            mBuilder.setOnCancelListener(this);
            // mDialog is assigned here, and the item listener and callbacks below use it, so they
            // rely on show() having run.
            mDialog = mBuilder.create();
            mDialog.show();
            return this;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    mDialog.cancel();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    mDialog.cancel();
                    break;
            }
            // Whichever button is pressed, the dialog is cancelled, which then goes through
            // onCancel.
            mDialog.cancel();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back-key or outside-touch cancellation ends here as well.
            mDialog.dismiss();
        }
    }
}
