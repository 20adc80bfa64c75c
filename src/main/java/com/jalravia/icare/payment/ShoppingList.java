/*
 * Lists the renewal plans from a RenewInfo passed in the intent. Tapping a plan validates the
 * entered email, checks the network and asks the server for a new PayPal payment for that plan's
 * RenewType, with the email encrypted by TEncrypt. A reply with a PAYPALURL starts Paypal with the
 * URL, IMEI and payment ID and closes this screen. A true Status with an empty URL leads through
 * two confirmation dialogs to a cancel request and a success dialog. Both server calls run in
 * AsyncTasks that parse the body as JSON and show a toast for a null, false or malformed reply.
 */
package com.jalravia.icare.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravia.Struct.RenewInfo;
import com.jalravia.common.TEncrypt;
import com.jalravia.common.ToGo;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.BaseFragmentActivity;
import com.jalravia.icare.R;
import com.jalravia.network_common.ConnectivityCheck;
import com.jalravia.network_common.ReadHtmlString;
import com.jalravia.network_common.RemoteApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ShoppingList extends BaseFragmentActivity {

    private TextView tv_imei;

    private EditText et_email;

    private ListView list_item;

    /**
     * Stays null when the extra is missing; the list then stays empty and taps are ignored.
     */
    private RenewInfo m_renewInfo = null;

    private ConnectivityCheck connectivityCheck;

    private String mImei;

    public static final String bundleImei = "imei";

    public static final String bundleRenewInfo = "renewInfo";

    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopping_list);
        connectivityCheck = new ConnectivityCheck(ShoppingList.this);
        // Extras and views must be ready before onClick and loadShoppingData use them.
        getBundle();
        findviews();
        onClick();
        setInitActionBar(R.id.app_toolbar);
        setOtherActionBar();
        loadShoppingData();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }


    private void getBundle() {
        mImei = getIntent().getStringExtra(bundleImei);
        m_renewInfo = getIntent().getParcelableExtra(bundleRenewInfo);
    }

    private void findviews() {
        tv_imei = (TextView) findViewById(R.id.tv_imei);
        et_email = (EditText) findViewById(R.id.et_email);
        list_item = (ListView) findViewById(R.id.list_item);
    }

    private void onClick() {
        list_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap does nothing without an IMEI and plan data, because the request needs
                // both.
                if (mImei != null && !mImei.isEmpty() && m_renewInfo != null) {
                    hideKeyboard();
                    String email = et_email.getText().toString();
                    // An empty field and a malformed address give the same toast; the empty check
                    // just skips the regex.
                    if (email.isEmpty()) {
                        Toast.makeText(ShoppingList.this, getString(R.string.trp_dialog_failure_emailformat), Toast.LENGTH_SHORT).show();
                    } else if (!isEmailValid(email)) {
                        Toast.makeText(ShoppingList.this, getString(R.string.trp_dialog_failure_emailformat), Toast.LENGTH_SHORT).show();
                    } else {
                        if (!connectivityCheck.isNetworkAvailable()) {
                            Toast.makeText(getApplicationContext(), getString(R.string.cmwr_warning_toast_nonetwork), Toast.LENGTH_SHORT).show();
                        } else {
                            // position indexes renewDetailList directly, which holds because
                            // loadShoppingData builds the adapter rows in list order with nothing
                            // added or skipped.
                            getPaypalPaymentURLAPI(mImei, m_renewInfo.renewDetailList.get(position).RenewType,
                                    TEncrypt.GetEncrypt(email));
                        }
                    }
                }
            }
        });
    }


    private void setOtherActionBar() {
        actBar.setTitle(getString(R.string.iap_title));
    }


    private void setIMEIView(String imei) {
        tv_imei.setText(String.format("IMEI : %s", imei));
    }

    private void setEmailView(String email) {
        et_email.setText(email);
    }

    /**
     * Uses the decor view's window token so the keyboard closes whatever field has focus;
     * getSystemService may return null, hence the check.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private boolean isEmailValid(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }


    /**
     * Fills the IMEI label and builds one row per RenewDetail; with no RenewInfo or an empty list
     * it returns before setting an adapter.
     */
    private void loadShoppingData() {
        if (m_renewInfo == null) {
            return;
        }
        setIMEIView(m_renewInfo.IMEICODE);
        ArrayList<RenewInfo.RenewDetail> renewDetailList = m_renewInfo.renewDetailList;
        int size = renewDetailList.size();
        if (size <= 0) {
            return;
        }
        String currency = m_renewInfo.Currency;

        List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
        for (int i = 0; i < size; i++) {
            Map<String, String> map = new HashMap<String, String>();
            RenewInfo.RenewDetail renewDetail = renewDetailList.get(i);
            String description = renewDetail.Descriptions;
            // The replacement string is a backslash followed by a newline, and the backslash makes
            // the newline literal, so "1 year|GPS" is shown on two lines.
            description = description.replaceAll("\\|", "\\\n");
            // For example, Name "Basic", Currency "USD" and Price "10" give "Basic : USD 10".
            map.put("title", String.format("%s : %s %s", renewDetail.Name, currency, renewDetail.Price));
            map.put("sub_title", description);
            maps.add(map);
        }
        // The key array and id array pair up by position: "title" goes to tv_title and "sub_title"
        // to tv_sub_title.
        SimpleAdapter simpleAdapter = new SimpleAdapter(ShoppingList.this, maps,
                R.layout.shopping_item_view, new String[]{"title", "sub_title"},
                new int[]{R.id.tv_title, R.id.tv_sub_title});
        list_item.setAdapter(simpleAdapter);
    }

    /**
     * First step of a two-step confirmation; only the second dialog's positive button sends the
     * cancel request.
     */
    private void showCancelPaymentAlert(final String paymentID) {
        // The reply may come after the user left: no dialog on a closed screen.
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(ShoppingList.this);
        adBuilder.setTitle(R.string.cmwr_warning_title);
        adBuilder.setMessage(R.string.iap_dialog_failure_unfinishpay);
        adBuilder.setIcon(null);
        adBuilder.setPositiveButton(R.string.cmdl_content_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCancelPaymentDoubleCheckAlert(paymentID);
            }
        });
        adBuilder.setNegativeButton(R.string.cmdl_content_cancel, null);
        AlertDialog dialog = adBuilder.create();
        dialog.show();
    }

    /**
     * The network is checked only when the user confirms, so a lost connection shows a toast and
     * sends nothing.
     */
    private void showCancelPaymentDoubleCheckAlert(final String paymentID) {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(ShoppingList.this);
        adBuilder.setTitle(R.string.cmwr_warning_title);
        adBuilder.setMessage(R.string.iap_dialog_failure_continue);
        adBuilder.setIcon(null);
        adBuilder.setPositiveButton(R.string.cmdl_content_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a network only a toast is shown and the open payment stays as it is.
                if (!connectivityCheck.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.cmwr_warning_toast_nonetwork), Toast.LENGTH_SHORT).show();
                } else {
                    setCancelPaymentAPI(mImei, paymentID);
                }
            }
        });
        adBuilder.setNegativeButton(R.string.cmdl_content_cancel, null);
        AlertDialog dialog = adBuilder.create();
        dialog.show();
    }

    private void showCancelPaymentSuccessAlert() {
        // Same guard as showCancelPaymentAlert, since this is shown from the cancel task's reply.
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(ShoppingList.this);
        adBuilder.setTitle("");
        adBuilder.setMessage(R.string.iap_dialog_success_cancellastpay);
        adBuilder.setIcon(null);
        adBuilder.setPositiveButton(R.string.cmdl_content_sure, null);
        AlertDialog dialog = adBuilder.create();
        dialog.show();
    }


    /*****************************************************************************************
     ********
     ******** API Running Area
     ********
     *****************************************************************************************/

    /**
     * create new payment and get paymentID, PAYPALURL
     */
    private void getPaypalPaymentURLAPI(final String imei, final String renewType, final String encrypt_emai) {
        // The email arrives already encrypted; the plan is chosen by RenewType, and the dialog
        // covers the whole request.
        AsyncTask<String, JSONObject, JSONObject> task = new AsyncTask<String, JSONObject, JSONObject>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog(getString(R.string.cmdl_content_processing));
            }

            @Override
            protected JSONObject doInBackground(String... args) {
                try {
                    if (BaseApplication.DEBUG_MODE) {
                        Log.i(TAG, "IMEICODE:" + imei);
                        Log.i(TAG, "RenewType:" + renewType);
                        Log.i(TAG, "Email:" + encrypt_emai);
                    }
                    String urlString = RemoteApi.getPaypalPayment_Url(imei, renewType, encrypt_emai);
                    String htmlString = new ReadHtmlString().getHtmlString(urlString);
                    if (BaseApplication.DEBUG_MODE) {
                        Log.i(TAG, "getPaypalPaymentURLAPI url:" + urlString);
                        Log.i(TAG, "getPaypalPaymentURLAPI htmlString:" + htmlString);
                    }
                    // An empty body gives null and a non-JSON body throws into the catch, so both
                    // reach the same toast in onPostExecute.
                    if (htmlString.length() > 0) {
                        return new JSONObject(htmlString);
                    }
                    return null;
                } catch (Exception e) {
                    Log.i(TAG, "getPaypalPaymentURLAPI:" + e.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // The dialog is closed before any branch so no outcome leaves it showing.
                dismissProgressDialog();
                if (result == null) {
                    Toast.makeText(ShoppingList.this, R.string.cmwr_warning_content, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        String Status = result.getString("Status");
                        if (Status.equals("true")) {
                            String PAYPALURL = result.getString("PAYPALURL");
                            if (PAYPALURL.isEmpty()) {
                                String PaymentID = result.getString("PaymentID");
                                //Status:TRUE 但PAYPALURL返回內容空的，表示有paymentID尚未完成，顯示視窗告知使用者，若選擇要繼續，則呼叫CancelPayment，把既有的paymentID撤銷
                                showCancelPaymentAlert(PaymentID);
                            } else {
                                //帶著返回的paymentID送到PayPal畫面等待結果
                                String PaymentID = result.getString("PaymentID");
                                // The bundle keys are Paypal's own constants, which Paypal reads
                                // back in its getBundle.
                                String IMEI = mImei;
                                Bundle bundle = new Bundle();
                                bundle.putString(Paypal.bundlePaypalURL, PAYPALURL);
                                bundle.putString(Paypal.bundleIMEI, IMEI);
                                bundle.putString(Paypal.bundlePaymentID, PaymentID);
                                ToGo.Next(bundle, ShoppingList.this, Paypal.class);
                                // This screen closes after Paypal is started, so it is not left
                                // beneath the payment page.
                                finish();
                            }
                        } else {
                            //Status非TRUE 返回描述，App顯示錯誤訊息
                            String Description = result.getString("Description");
                            if (BaseApplication.DEBUG_MODE) {
                                Log.i(TAG, "Description:" + Description);
                            }
                            Toast.makeText(ShoppingList.this, R.string.cmwr_warning_content, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Reached when Status, PAYPALURL or PaymentID is missing from the reply.
                        Toast.makeText(ShoppingList.this, R.string.cmwr_warning_content, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        };
        task.execute();
    }


    /**
     * cancel payment input paymentID
     */
    private void setCancelPaymentAPI(final String imei, final String paymentID) {
        // Sends the open payment's ID to the server cancel endpoint, with a dialog for the
        // request's duration.
        AsyncTask<String, JSONObject, JSONObject> task = new AsyncTask<String, JSONObject, JSONObject>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog(getString(R.string.cmdl_content_processing));
            }

            @Override
            protected JSONObject doInBackground(String... args) {
                try {
                    if (BaseApplication.DEBUG_MODE) {
                        Log.i(TAG, "IMEICODE:" + imei);
                        Log.i(TAG, "paymentID:" + paymentID);
                    }
                    String urlString = RemoteApi.getPaypalPaymentCancel_Url(imei, paymentID);
                    String htmlString = new ReadHtmlString().getHtmlString(urlString);
                    if (BaseApplication.DEBUG_MODE) {
                        Log.i(TAG, "getPaypalPaymentURLAPI url:" + urlString);
                        Log.i(TAG, "getPaypalPaymentURLAPI htmlString:" + htmlString);
                    }
                    // Same empty and invalid handling as getPaypalPaymentURLAPI: both become null.
                    if (htmlString.length() > 0) {
                        return new JSONObject(htmlString);
                    }
                    return null;
                } catch (Exception e) {
                    Log.i(TAG, "setCancelPaymentAPI:" + e.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                dismissProgressDialog();
                //Status:TRUE 表示撤銷成功，其他情況顯示錯誤訊息
                if (result == null) {
                    Toast.makeText(ShoppingList.this, R.string.cmwr_warning_content, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        String Status = result.getString("Status");
                        // Status must be exactly the lowercase string "true"; any other value
                        // counts as failure.
                        if (Status.equals("true")) {
                            showCancelPaymentSuccessAlert();
                        } else {
                            Toast.makeText(ShoppingList.this, R.string.cmwr_warning_content, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // A reply without a Status key lands here and shows the generic warning.
                        Toast.makeText(ShoppingList.this, R.string.cmwr_warning_content, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        };
        task.execute();
    }


}
