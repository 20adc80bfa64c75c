/*
 * Shows the push-notification log as a list, in reverse of the order the parser returns it. The
 * list is refetched on create, on every resume, and whenever a local "RefreshNotificationList"
 * broadcast arrives while the screen is in the foreground. Each fetch is posted 800 ms later on a
 * Handler and runs a PushGCMLog.Get task with this activity as its response listener.
 * onProcessFinished then parses the result string, reverses it and copies it into MsListAdapter.
 * The toolbar's edit item hands the current pushLogList to EditMessage, and the back arrow flags
 * the map for refresh before leaving.
 */
package com.jalravia.icare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.GetStringResource;
import com.jalravia.common.ObjPushLog;
import com.jalravia.common.SystemCommon;
import com.jalravia.common.TimeCommon;
import com.jalravia.common.ipet_common;
import com.jalravia.fabric.FabricManager;
import com.jalravia.icare.now_location.NowLocationRight;
import com.jalravia.network_common.PushGCMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationMessage extends BaseFragmentActivity implements PushGCMLog.AsyncResponse{

    RecyclerView ms_list_container;
    MsListAdapter msListAdapter;
    Toolbar toolbar;
    /**
     * Holds the latest fetched logs. The adapter starts on this same list object. Once
     * onProcessFinished reassigns this field, the adapter keeps its own list and receives copies
     * through refreshList.
     */
    ArrayList<ObjPushLog.PushLog> pushLogList=new ArrayList<>();

    /**
     * The receiver is registered in onResume and removed in onPause, so a refresh broadcast sent
     * while the screen is paused is not seen; the next onResume fetches anyway.
     */
    private IntentFilter intentFilter =
            new IntentFilter("RefreshNotificationList");
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPushLogList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_message);

        findView();
        setupToolbar();
        init();
    }

    @Override
    protected void onResume() {
        // Fetches on every resume, including the first one after onCreate, whose init has already
        // scheduled a fetch, so opening the screen schedules two requests.
        getPushLogList();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                notificationReceiver, intentFilter);
        super.onResume();

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                notificationReceiver);
        super.onPause();
    }

    private void findView(){
        ms_list_container = ((RecyclerView) findViewById(R.id.ms_list_container));
        toolbar = ((Toolbar) findViewById(R.id.app_toolbar));

    }


    private void setupToolbar(){
        toolbar.inflateMenu(R.menu.pnrp_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The whole pushLogList goes as a Serializable extra, so EditMessage gets the
                // entries currently held. Returning false reports the click as not consumed.
                if (menuItem.getItemId()== R.id.edit_ms_list){
                    Intent notification_delete = new Intent(NotificationMessage.this, EditMessage.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ms_list", pushLogList);
                    notification_delete.putExtras(bundle);
                    startActivity(notification_delete);

                    FabricManager.sendContentViewEvent("Delete Messages");
                    FabricManager.sendCustomEvent("Delete Messages");
                }
                return false;
            }
        });
        toolbar.setTitle(R.string.pnrp_top_title);
        toolbar.setNavigationIcon(R.drawable.navibar_r1_btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen first, then marks the map for refresh. The NowLocationRight
                // lookup uses this activity's fragment manager and is skipped when no fragment
                // with that tag is found.
                NotificationMessage.super.onBackPressed();

                SystemCommon.map_need_refresh = true;

                NowLocationRight rightFragment = getNowLocationFragment();
                if (rightFragment != null)
                    rightFragment.showDeviceToMap();



            }
        });
    }


    private void init(){
        ms_list_container.setLayoutManager(new LinearLayoutManager(NotificationMessage.this));
        // The fetch only runs 800 ms after this call, so msListAdapter is already assigned by the
        // time onProcessFinished calls refreshList on it.
        getPushLogList();
        msListAdapter =new MsListAdapter(pushLogList);
        ms_list_container.setAdapter(msListAdapter);
    }

    public void getPushLogList(){
        // new Handler() binds to the calling thread's Looper, here the main thread, so the task is
        // created and executed there after the delay. Every call schedules its own request, and
        // earlier ones are not cancelled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PushGCMLog.Get pushLogApi=new PushGCMLog.Get(NotificationMessage.this);
                pushLogApi.response=NotificationMessage.this;
                pushLogApi.execute();
            }
        },800);
    }


    @Override
    public void onProcessFinished(String result) {
        Log.d("Tag", "API result: "+result);
        PushGCMLog pushLog = new PushGCMLog(this);
        List<ObjPushLog.PushLog> pushLogs = pushLog.parseJson(result);
        // A null parse result leaves the current rows untouched. Otherwise the list is reversed in
        // place, so the last entry in the response is shown at the top.
        if (pushLogs!=null) {
            Collections.reverse(pushLogs);
            pushLogList=(ArrayList)pushLogs;
            msListAdapter.refreshList(pushLogList);
        }
    }


    public class MsListAdapter extends RecyclerView.Adapter<MsListAdapter.MsListViewHolder>{

        private ArrayList<ObjPushLog.PushLog> list = new ArrayList<>();

        public MsListAdapter( ArrayList<ObjPushLog.PushLog> pushLogList) {
            try {
                this.list = pushLogList;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Copies the new entries into the adapter's existing list when there is one, so the object
         * it reads stays the same; only a null list is replaced by the argument itself.
         */
        public void refreshList(ArrayList pushLogList) {
            Log.d("Tag", "Push log list refresh.");
            if (list!=null) {
                list.clear();
                list.addAll(pushLogList);
            }else{
                list = pushLogList;
            }
            notifyDataSetChanged();
        }

        @Override
        public MsListAdapter.MsListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view= LayoutInflater.from(NotificationMessage.this).inflate(R.layout.notification_list_single_row,viewGroup,false);
            MsListViewHolder viewHolder=new MsListViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MsListAdapter.MsListViewHolder msListViewHolder, int position) {
            // Positions come from getItemCount, so with a non-empty list only existing indices are
            // bound.
            if (list != null && list.size() > 0) {
                ObjPushLog.PushLog pushLog = list.get(position);

                // The UTC timestamp is reduced to digits before conversion. A value shaped like
                // YYYY-MM-DDThh:mm:ss.fff loses the T, dashes and colons plus everything from the
                // first dot, leaving YYYYMMDDhhmmss. Without a dot, split returns the whole
                // string.
                String time = TimeCommon
                        .convertUtcZeroToLocalTimezone(pushLog.getPushUTCTime()
                                .replace("T","")
                                .replace("-","")
                                .replace(":","")
                                .split("\\.")[0]);
                time = ipet_common.convertDisplayTime(time);
                String imei = pushLog.getIMEICode();
                // Nickname and alert title are looked up for each row, by IMEI and by push type.
                String deviceName = new DevicePreferencesCommon(NotificationMessage.this).getNickName(imei);
                String title = new GetStringResource(NotificationMessage.this).getAlertMsg(pushLog.getPushType());

                msListViewHolder.date_time.setText(time);
                // The nickname, or the IMEI without one, a newline, then the alert title.
                msListViewHolder.imei_type.setText( (deviceName.isEmpty() ? imei : deviceName) + "\n" + title);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return list == null?0:list.size();
        }

        public class MsListViewHolder extends RecyclerView.ViewHolder{
            private TextView date_time,imei_type;
            public MsListViewHolder(View view) {
                super(view);
                date_time =((TextView) view.findViewById(R.id.ms_date_time));
                imei_type=((TextView) view.findViewById(R.id.ms_imei_type));
            }
        }

    }


    /**
     * Returns null when this activity's fragment manager holds no fragment tagged
     * NowLocationRight.
     */
    public NowLocationRight getNowLocationFragment() {
        return (NowLocationRight) getSupportFragmentManager().findFragmentByTag("NowLocationRight");
    }
}
