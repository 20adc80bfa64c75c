/*
 * Shows a list of push-message log entries passed in by the launching intent and lets the user
 * check entries, select all of them, and delete the checked ones after a confirmation dialog.
 * onCreate reads the list, finds the views, sets up the toolbar and buttons, then builds the
 * adapter. The adapter displays the same list object and writes checkbox changes back into each
 * entry's selected flag. Deleting removes each selected entry from storage through PushGCMLog by
 * its table key and from the in-memory list, then redraws. The order in onCreate matters: findView
 * must run before setupToolbar and setupControlPanel, which use the found views, and init needs
 * msList already read.
 */
package com.jalravia.icare;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.GetStringResource;
import com.jalravia.common.ObjPushLog;
import com.jalravia.common.TimeCommon;
import com.jalravia.common.ipet_common;
import com.jalravia.network_common.PushGCMLog;

import java.util.ArrayList;
import java.util.Iterator;

public class EditMessage extends BaseFragmentActivity {
    RecyclerView ms_list_container;
    EditListAdapter editListAdapter;
    Toolbar toolbar;
    /**
     * Entry list read from the "ms_list" extra. The adapter shares this instance when it is
     * non-empty, so selection changes and removals made here show in the list view.
     */
    ArrayList<ObjPushLog.PushLog> msList;
    LinearLayout mControlPanel;
    LinearLayout mBtnSelectAll;
    LinearLayout mBtnDelete;
    PushGCMLog pushGCMLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_message_edit);
        // Requires the launching intent to carry a serializable "ms_list" extra holding PushLog
        // entries.
        msList = (ArrayList<ObjPushLog.PushLog>)getIntent().getExtras().getSerializable("ms_list");
        findView();
        setupToolbar();
        setupControlPanel();
        init();
    }

    private void findView(){
        toolbar = (Toolbar)findViewById(R.id.app_toolbar);
        mControlPanel = (LinearLayout)findViewById(R.id.message_control_panel);
        mBtnSelectAll = (LinearLayout)findViewById(R.id.btn_select_all);
        mBtnDelete = (LinearLayout)findViewById(R.id.btn_delete);
        ms_list_container = (RecyclerView)findViewById(R.id.ms_list_container);
    }

    private void setupToolbar(){
        toolbar.setNavigationIcon(R.drawable.navibar_r1_btn_back);
        toolbar.setTitle(R.string.pnrep_top_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen through the parent class's back handling.
                EditMessage.super.onBackPressed();
            }
        });
    }

    private void setupControlPanel(){
        // One listener serves both buttons and branches on the id of the clicked view.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.btn_select_all:
                        selectAll();
                        break;
                    case R.id.btn_delete:
                        showConfirmDialog();
                        break;
                }
            }
        };

        mBtnSelectAll.setOnClickListener(listener);
        mBtnDelete.setOnClickListener(listener);
    }

    private void init(){
        pushGCMLog = new PushGCMLog(this);
        ms_list_container.setLayoutManager(new LinearLayoutManager(this));
        editListAdapter = new EditListAdapter(msList);
        ms_list_container.setAdapter(editListAdapter);
    }

    /**
     * Marks every entry selected in the model, then redraws all rows so that onBindViewHolder sets
     * each checkbox from the flag.
     */
    private void selectAll(){
        for(ObjPushLog.PushLog log : msList){
            log.setSelected(true);
        }
        editListAdapter.notifyDataSetChanged();
    }

    /**
     * Only the positive button leads to deletion; cancel closes the dialog with no change.
     */
    private void showConfirmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pnrep_delmessage_waringdialog_title);
        builder.setMessage(R.string.pnrep_delmessage_dialog_description);
        builder.setNegativeButton(R.string.cmdl_content_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.cmdl_content_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMessage();
            }
        });
        builder.show();
    }

    /**
     * Uses the iterator's remove so entries can be dropped while walking the list without a
     * ConcurrentModificationException. Each selected entry is first deleted from storage by its
     * tb_key. For example, with three entries where the first and third are checked, two Del_Other
     * calls run and one entry remains.
     */
    private void deleteMessage(){
        Iterator<ObjPushLog.PushLog> iterator = msList.iterator();
        while(iterator.hasNext()){
            ObjPushLog.PushLog log = iterator.next();
            if(log.isSelected()){
                int tb_key = log.getTb_key();
                pushGCMLog.Del_Other(tb_key);
                iterator.remove();
            }
        }
        // A full refresh is used because the removed entries may be scattered across the list.
        editListAdapter.notifyDataSetChanged();
    }


    private class EditListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * Starts as an empty list so that getItemCount and binding still work when the activity's
         * list is null or empty.
         */
        ArrayList<ObjPushLog.PushLog> list = new ArrayList<ObjPushLog.PushLog>();

        public EditListAdapter(ArrayList<ObjPushLog.PushLog> list){
            // Only a non-empty list is adopted. Otherwise the adapter keeps its own empty list,
            // and later changes to the activity's list do not reach it.
            if(list!=null && list.size()>0) {
                this.list = list;
            }
        }

        /**
         * Holds the row's checkbox and the two text views for the time and the device/message-type
         * lines.
         */
        public class EditListViewHolder extends RecyclerView.ViewHolder{
            private CheckBox  checkBox;
            private TextView date_time;
            private TextView imei_type;

            public EditListViewHolder(View view){
                super(view);
                checkBox = (CheckBox)view.findViewById(R.id.ms_checkbox);
                date_time = (TextView)view.findViewById(R.id.ms_date_time);
                imei_type = (TextView)view.findViewById(R.id.ms_imei_type);

            }
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent without attaching, because RecyclerView adds the row
            // itself.
            View view = LayoutInflater.from(EditMessage.this).inflate(R.layout.notification_edit_single_row, parent, false);
            RecyclerView.ViewHolder viewHolder = new EditListViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
            if(list!=null && list.size()>0){
                final EditListViewHolder editListViewHolder = (EditListViewHolder)holder;
                ObjPushLog.PushLog pushLog = list.get(pos);

                // Checkbox clicks write straight into the entry's selected flag, which selectAll
                // and deleteMessage read.
                editListViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(editListViewHolder.checkBox.isChecked())
                            msList.get(pos).setSelected(true);
                        else
                            msList.get(pos).setSelected(false);
                    }
                });

                // The checked state is set from the model on every bind because a recycled row
                // still carries the previous entry's checkbox state.
                if(msList.get(pos).isSelected())
                    editListViewHolder.checkBox.setChecked(true);
                else
                    editListViewHolder.checkBox.setChecked(false);

                // Strip separators and fractional seconds to get a compact UTC timestamp
                String originalTime = pushLog.getPushUTCTime().replace("T","").replace("-","").replace(":","").split("\\.")[0];
                // A push time shaped like YYYY-MM-DDThh:mm:ss.fff has been reduced above to
                // YYYYMMDDhhmmss. That compact UTC string is converted to the device's time zone
                // and then formatted for display.
                String localTime = TimeCommon.convertUtcZeroToLocalTimezone(originalTime);
                String displayTime = ipet_common.convertDisplayTime(localTime);

                String imeiCode = pushLog.getIMEICode();
                // Looks up a nickname saved for this IMEI. A null or empty result falls back to
                // the raw IMEI below.
                String nickName = new DevicePreferencesCommon(EditMessage.this).getNickName(imeiCode);

                // The push type selects the alert text shown under the device name.
                String messageType = new GetStringResource(EditMessage.this).getAlertMsg(pushLog.getPushType());

                editListViewHolder.date_time.setText(displayTime);
                String imeiType = "";
                // A saved nickname replaces the IMEI; either goes on a line above the message type.
                if(nickName!=null && !nickName.isEmpty())
                    imeiType = nickName + "\n" + messageType;
                else
                    imeiType = imeiCode + "\n" + messageType;

                editListViewHolder.imei_type.setText(imeiType);
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows for a null or empty list.
            if(list!=null && list.size()>0)
                return list.size();
            return 0;
        }
    }
}
