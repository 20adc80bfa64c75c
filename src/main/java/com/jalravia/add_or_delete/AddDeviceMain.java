/*
 * Lets the user add a tracker by typing its IMEI; the tracker is saved on the phone only after the
 * server accepts it. A tap on OK checks the typed text, and only a 15-digit number starts
 * addIdToTrackerServer. Its background task sends the IMEI and the app's stored push token as URL
 * query parameters and reads the reply as a string. A reply containing "success" saves the IMEI in
 * the local database and closes the screen with a result; any other reply shows a toast and leaves
 * the screen open for another try.
 */
package com.jalravia.add_or_delete;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalravia.common.StaticValues;
import com.jalravia.icare.BaseFragmentActivity;
import com.jalravia.icare.MainActivity;
import com.jalravia.icare.R;
import com.jalravia.icare.RegisterRegId2;
import com.jalravia.network_common.ReadHtmlString;
import com.jalravia.sqlite.SQLdataHelper;

/**
 * Adds a tracker by its IMEI: registers this app's push token on the tracker, then stores the IMEI
 * and returns MainActivity.addDevieResult.
 */
public class AddDeviceMain extends BaseFragmentActivity {

	private EditText add_device_imei;
	private ProgressDialog myDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_main);
		setInitActionBar(R.id.app_toolbar);
		actBar.setTitle(getString(R.string.add_device_title));

		add_device_imei = (EditText) findViewById(R.id.add_device_imei);
		findViewById(R.id.add_device_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming first lets stray spaces pass, so the check below needs exactly 15
				// characters, all digits; "35693803564380" (14 digits) only shows the error toast.
				String imei = add_device_imei.getText().toString().trim();
				// An IMEI is 15 digits.
				if (imei.length() != 15 || !TextUtils.isDigitsOnly(imei)) {
					Toast.makeText(AddDeviceMain.this, getString(R.string.add_device_imei_error), Toast.LENGTH_SHORT).show();
				} else {
					addIdToTrackerServer(imei);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The toolbar up arrow closes the screen without setting a result, so no added device
			// is reported.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The counterpart of DeviceDetailMain2's delete: MODE=update with the same parameters.
	 */
	private void addIdToTrackerServer(final String addImei) {
		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Kept in a field so onPostExecute, back on the main thread, can dismiss the same
				// indeterminate dialog.
				myDialog = ProgressDialog.show(AddDeviceMain.this, null,
						getString(R.string.cmdl_content_processing), true);
			}

			@Override
			protected String doInBackground(String... params) {
				// Reads the push token already saved by RegisterRegId2, which the request pairs
				// with the IMEI.
				String registration_id = new RegisterRegId2().getStoreRegistrationId();
				String url = StaticValues.ManageRegIdOnTracker.updateRegId + "&IMEI=" + addImei
						+ "&Token=" + registration_id + "&PushServer=fcm";
				// The network read runs on the background thread, and its text is handed to
				// onPostExecute.
				return new ReadHtmlString().getHtmlString(url);
			}

			@Override
			protected void onPostExecute(String htmlString) {
				super.onPostExecute(htmlString);
				myDialog.dismiss();
				// Any reply that contains "success" anywhere counts as accepted.
				if (htmlString.contains("success")) {
					// The IMEI is stored locally only after the server accepted it, so a refused
					// call leaves the local tracker list unchanged.
					SQLdataHelper.getInstance().imei_addDevice(addImei);
					// MainActivity.addDevieResult is the result code the calling screen receives
					// when a device was added.
					setResult(MainActivity.addDevieResult, new Intent(AddDeviceMain.this, MainActivity.class));
					finish();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
