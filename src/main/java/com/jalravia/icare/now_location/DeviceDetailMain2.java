/*
 * Shows one stored location report of a tracker, chosen by the IMEI and request time in the
 * launching intent, and lets the user act on that device. onCreate checks those extras, binds
 * views, and loads the report from the local SQLite history through showDetail. It then starts
 * background work for the street address, the report mode and the service due date, and wires
 * click handlers for nickname, directions, street view, icon, report mode and renewal. Later
 * results come back through onActivityResult for icon picking, onStart for a payment result held
 * in a static string, and ChangeNickNameDialog's callback. setResult codes tell MainActivity to
 * refresh its page or that the device was deleted.
 */
package com.jalravia.icare.now_location;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalravia.Struct.RenewInfo;
import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.FileProviderUtil;
import com.jalravia.common.JavaCommon;
import com.jalravia.common.ObjDeviceDetail;
import com.jalravia.common.ObjParameter;
import com.jalravia.common.SimpleDialog_2Button;
import com.jalravia.common.SimpleListItemDialog;
import com.jalravia.common.StaticValues;
import com.jalravia.common.SystemCommon;
import com.jalravia.common.TimeCommon;
import com.jalravia.common.ToGo;
import com.jalravia.common.ipet_common;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.BaseFragmentActivity;
import com.jalravia.icare.Cropper_Activity;
import com.jalravia.icare.MainActivity;
import com.jalravia.icare.R;
import com.jalravia.icare.RegisterRegId2;
import com.jalravia.icare.payment.ShoppingList;
import com.jalravia.network_common.GeoLatLngToAddressAsyncTask;
import com.jalravia.network_common.Parameter_Edit;
import com.jalravia.network_common.Parameter_Read;
import com.jalravia.network_common.ReadHtmlString;
import com.jalravia.network_common.RemoteApi;
import com.jalravia.persission.PermissionManager;
import com.jalravia.sqlite.CursorToObjDeviceDetailList;
import com.jalravia.sqlite.SQLdataHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OkButtonListener so ChangeNickNameDialog can call nickNameChange once the user
 * confirms a new name.
 */
public class DeviceDetailMain2 extends BaseFragmentActivity implements ChangeNickNameDialog.OkButtonListener{

	private TextView detail_gps_power,detail_nick_name,detail_imei,detail_find_mode_text,detail_fw;
	private LinearLayout change_nick_name_layout,direction_layout,street_view_layout,change_icon_layout,find_mode_layout,due_time_layout;

	private ImageView detail_gsm_power_img,detail_power;

	private TextView detail_address;

	/**
	 * First history row matching imei and requestTime. It stays null when showDetail finds no row,
	 * and the map click handlers return early in that case.
	 */
	private ObjDeviceDetail objDeviceDetail;
	private String imei,requestTime;
	/**
	 * Reused for both queries in showDetail; each cursor is closed right after it is read.
	 */
	private Cursor cursor;

	private MenuItem deleteMenuItem;
	/**
	 * Shared by the delete task and the gallery-decoding task. Each task shows it in onPreExecute
	 * and dismisses it in onPostExecute.
	 */
	private ProgressDialog myDialog = null;
	/**
	 * Item id given to the delete action in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	public static final int DELETE_ITEM = 100;

	private TextView detail_gsm_power_tv;
	private TextView detail_due_time_text;
	private Parameter_Read parameter_Read;

	/**
	 * Stays null while loadShoppingListAPI runs, and also when the response is empty, malformed or
	 * has no EDate. The due-date click does nothing while it is null.
	 */
	private RenewInfo m_renewInfo = null;
	/**
	 * Expiry date in yyyyMMdd form taken from a successful payment result in onStart. The dialog's
	 * OK button reads it later to refresh the due date.
	 */
	private String EDate = "";
	/**
	 * Static, so a payment result stored here while another screen is on top is still here when
	 * this activity starts again. It holds JSON with Status, EDate and Description, and an empty
	 * string means there is no result to show.
	 */
	public static String paymentState = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_detail_fragment2);

		imei = getIntent().getStringExtra("imei");
		requestTime = getIntent().getStringExtra("requestTime");

		// Both extras are required. On failure the activity finishes without binding any views or
		// handlers.
		if(imei == null || requestTime == null){
			Toast.makeText(this, "ERROR BUNDLE", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			findviews();
			setInitActionBar(R.id.app_toolbar);
			setOtherActionBar();
			showDetail();
			due_time_layout.setVisibility(View.VISIBLE);
			// Runs after showDetail, so both the history lookup and the renewal request start
			// during onCreate.
			loadShoppingListAPI();

			change_nick_name_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// Passes the IMEI as an argument so the dialog knows which device's nickname
					// to edit.
					bundle.putString("imei",imei);

					ChangeNickNameDialog changeNickNameDialog = new ChangeNickNameDialog();
					changeNickNameDialog.setArguments(bundle);
					changeNickNameDialog.show(getSupportFragmentManager(),"ChangeNickNameDialog");
				}
			});
			direction_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a stored row there is no position to go to.
					if(objDeviceDetail == null)
						return;
					// Puts latitude and longitude into the destination parameter, joined by an
					// encoded space. For example, lat 25.03 and lng 121.56 give
					// daddr=25.03%20121.56.
					String uriString="http://maps.google.com/maps?"+ "daddr="+objDeviceDetail.getLat()+"%20"+objDeviceDetail.getLng() + "&hl=en";
					Uri uri = Uri.parse(uriString);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});


			street_view_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(objDeviceDetail == null)
						return;
					PackageManager packageManager = getPackageManager();
					String uri="google.streetview:cbll="+ objDeviceDetail.getLat()+","+objDeviceDetail.getLng();
					Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					// Only launches when some installed activity handles the streetview scheme.
					// Otherwise startActivity would throw ActivityNotFoundException, so the click
					// silently does nothing.
					List<ResolveInfo> list = packageManager.queryIntentActivities(mapCall, 0);
					if (!(list.size()==0)){ //判斷是不是有裝google地圖   
						startActivity(mapCall);   
					} 
				}
			});
			change_icon_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The array order must match the switch below: 0 default icon, 1 album, 2
					// camera.
					String[] item = new String[]{getString(R.string.tsp_funcset_icon_default),
							getString(R.string.tsp_funcset_icon_album),
							getString(R.string.tsp_funcset_icon_camera)
							};

					new SimpleListItemDialog(DeviceDetailMain2.this,"",item){
						@Override
						public void selectInstance() {
							super.selectInstance();
							switch (getSelectItem()) {
								case 0:
									Bundle bundle = new Bundle();
									// Uses the application-wide selected IMEI rather than this
									// screen's imei field.
									bundle.putString("IMEI", BaseApplication.getNowSelectIMEI());
									ChangeIconDefault2 changeIconDefaultDialog = new ChangeIconDefault2();
									changeIconDefaultDialog.setArguments(bundle);
									changeIconDefaultDialog.show(getSupportFragmentManager(), "ChangeIconDefault");
									break;
								case 1:
									// When checkPermision returns false, the action can still run
									// later from onRequestPermissionsResult if the matching
									// permission is granted.
									if(PermissionManager.getInst(DeviceDetailMain2.this).checkPermision(DeviceDetailMain2.this))toPhoto();
									break;
								case 2:
									if(PermissionManager.getInst(DeviceDetailMain2.this).checkPermision(DeviceDetailMain2.this))dispatchTakePictureIntent();
									break;
								default:
									break;
							}
						}
					};
				}
			});

			find_mode_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String find_mode_normal = getString(R.string.tsp_funcset_reportmode_normal_description);
					String find_mode_urgent = getString(R.string.tsp_funcset_reportmode_urgent_description);
					String find_mode_save_power = getString(R.string.tsp_funcset_reportmode_powersaving_description);

					String[] item = new String[]{find_mode_normal,find_mode_urgent,find_mode_save_power};

					new SimpleListItemDialog(DeviceDetailMain2.this,"",item){
						@Override
						public void selectInstance() {
							super.selectInstance();
							// Declared final so the confirm dialog's okInstance below can send it
							// after a delay.
							final ObjParameter objParameter = new ObjParameter();
							objParameter.setImei(imei);
							if(getSelectItem() == 0){
								objParameter.setIntervalTime(StaticValues.Find_Mode.general);
								performEditParameterAPI(objParameter);
							}else if(getSelectItem() == 1){
								objParameter.setIntervalTime(StaticValues.Find_Mode.emergency);
								performEditParameterAPI(objParameter);
							}else if(getSelectItem() == 2){
								objParameter.setIntervalTime(StaticValues.Find_Mode.savePower);
								new SimpleDialog_2Button(DeviceDetailMain2.this,"",getString(R.string.save_power_tip)){
									@Override
									public void okInstance() {
										super.okInstance();
										performEditParameterAPI(objParameter);
									}
								};
							}
						}
					};
				}
			});

			due_time_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cleared before leaving, so the onStart that runs on return only sees a
					// result produced while the shopping list was open.
					paymentState = "";
					// PaymentEnable is compared as the text "true". Any other value, or a missing
					// renewal info, leaves the click without effect.
					if (m_renewInfo != null && m_renewInfo.PaymentEnable.equals("true")) {
						Bundle bundle = new Bundle();
						bundle.putString("imei", imei);
						bundle.putParcelable("renewInfo", m_renewInfo);
						ToGo.Next(bundle, DeviceDetailMain2.this, ShoppingList.class);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the parameter read only while it is still running, so its callback does not
		// update views of a destroyed activity.
		if(parameter_Read != null)if(parameter_Read.getStatus() == AsyncTask.Status.RUNNING){
			parameter_Read.cancel(true);
		}
		// Sets the shared refresh flag and, when a NowLocationRight fragment is attached here,
		// asks it to redraw its device markers.
		SystemCommon.map_need_refresh = true;
		NowLocationRight nowLocationRight = getNowLocationFragment();
		if(nowLocationRight != null) {
			nowLocationRight.showDeviceToMap();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart also runs on first launch. paymentState is empty then, unless it was left over
		// from earlier, so normally no dialog appears.
		if(paymentState.length() > 0){
			String title = "";
			String message = getResources().getString(R.string.iap_dialog_failure_payerror);
			//if purchase succeed
			boolean isSucceed = false;
			EDate = "";
			try{
				JSONObject jsonObject = new JSONObject(paymentState);
				// Success only when Status is the text "true"; then EDate is read and the
				// renew-date message is used.
				isSucceed = jsonObject.getString("Status").equals("true");
				if(isSucceed){
					EDate = jsonObject.getString("EDate");
					message = getResources().getString(R.string.iap_toast_renewdate);
				}else{
					String description = jsonObject.getString("Description");
					message = description;
					// The raw server description is shown as the message, except that
					// "PaymentCancelled" is swapped for a localized cancel message.
					if(description.equals("PaymentCancelled")){
						message = getResources().getString(R.string.iap_dialog_success_cancelpay);
					}
				}
			}catch(Exception e){
				e.getStackTrace();
				isSucceed = false;
			}
			// Cleared so a later onStart does not show the same result again.
			paymentState = "";

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DeviceDetailMain2.this);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setIcon(null);

			if(isSucceed){
				alertDialogBuilder.setPositiveButton(getString(R.string.cmdl_content_sure),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The due date text changes only when the user confirms the success
						// dialog.
						detail_due_time_text.setText(parseEDate(EDate));
						dialog.cancel();
					}
				});
			}else{
				alertDialogBuilder.setPositiveButton(getString(R.string.cmdl_content_sure),null);
			}

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Fetches renewal info for this IMEI on a background thread and fills the due-date text. It
	 * stores the parsed RenewInfo, or null, in m_renewInfo, which the due-date click reads.
	 */
	private void loadShoppingListAPI() {
		new AsyncTask<String, RenewInfo, RenewInfo>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog(getString(R.string.cmdl_content_processing));
				// Reset before the request so a click during loading cannot open the shopping list
				// with stale data.
				m_renewInfo = null;
			}

			@Override
			protected RenewInfo doInBackground(String... params) {
				try {
					String URL = RemoteApi.getRenewInfo_Url(imei);
					String response = new ReadHtmlString().getHtmlString(URL);
					if (BaseApplication.DEBUG_MODE) {
						Log.i("Tag", "loadShoppingListAPI url:" + URL);
						Log.i("Tag", "loadShoppingListAPI htmlString:" + response);
					}
					// An empty response skips parsing and falls through to return null.
					if (response.length() > 0) {
						JSONObject jsonObject = new JSONObject(response);

						String Status = jsonObject.getString("Status");
						String IMEICODE = jsonObject.getString("IMEICODE");
						String PaymentSeviceName = jsonObject.getString("PaymentSeviceName");
						String PaymentEnable = jsonObject.getString("PaymentEnable");
						String Currency = jsonObject.getString("Currency");
						String EDate = jsonObject.getString("EDate");
						String Description = jsonObject.getString("Description");

						//data inconsistent
						if(EDate == null || EDate.equals("null")){
							return null;
						}

						ArrayList<RenewInfo.RenewDetail> renewDetailList = new ArrayList<>();
						// Plan details are read only when payment is enabled. Otherwise RenewInfo
						// gets an empty list.
						if(PaymentEnable.equals("true")){
							JSONArray RenewDetail = jsonObject.getJSONArray("RenewDetail");
							if (RenewDetail!=null){
								for (int i=0; i<RenewDetail.length(); i++){
									JSONObject temp = RenewDetail.getJSONObject(i);
									String RenewType = temp.getString("RenewType");
									String Name = temp.getString("Name");
									String Price = temp.getString("Price");
									String Descriptions = temp.getString("Descriptions");
									renewDetailList.add(new RenewInfo.RenewDetail(RenewType, Name, Price, Descriptions));
								}
							}
						}

						return new RenewInfo(Status, IMEICODE, PaymentSeviceName, PaymentEnable,
								Currency, EDate, renewDetailList,Description);
					}

				} catch (Exception e) {
					// Any parse or network error is recorded and produces null, the same as an
					// empty response.
					BaseApplication.getCrashlytics().recordException(e);
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(RenewInfo renewInfo) {
				m_renewInfo = renewInfo;
				// A null result blanks the due date rather than leaving an older value on screen.
				if (m_renewInfo == null) {
					detail_due_time_text.setText("");
				} else {
					detail_due_time_text.setText(parseEDate(m_renewInfo.EDate));
				}
				dismissProgressDialog();
			}

		}.execute();
	}

	/**
	 * Parses an eight-digit yyyyMMdd string, reprints it as yyyy-MM-dd, and splits on the dashes.
	 * It then rebuilds the date as day, English month name from monthIntToEnglish given the
	 * two-digit month, and year. For example, month digits 03 are passed as "03". Null or badly
	 * formed input is recorded and gives an empty string.
	 */
	private String parseEDate(String eDate) {
		try {
			DateTimeFormatter eDateFormatter = DateTimeFormat.forPattern("yyyyMMdd");
			String isoDate = DateTimeFormat.forPattern("yyyy-MM-dd").print(eDateFormatter.parseDateTime(eDate));
			String[] dateParts = isoDate.split("-");
			return dateParts[2] + "-" + ipet_common.monthIntToEnglish(dateParts[1]) + "-" + dateParts[0];
		} catch (Exception e) {
			BaseApplication.getCrashlytics().recordException(e);
			e.getStackTrace();
			return "";
		}
	}

	/**
	 * Sends the new report interval in the background. A result containing "DONE" counts as
	 * success and triggers readParameter, so the mode label shows the device's stored value.
	 */
	private void performEditParameterAPI(ObjParameter objParameter){
		new Parameter_Edit(this,objParameter){
			@Override
			public void onPostExecuteInstance(String result) {
				if(result.contains("DONE")){
					Toast.makeText(DeviceDetailMain2.this,getString(R.string.cmwr_warning_toast_success), Toast.LENGTH_SHORT).show();
					readParameter();
				}else{
					Toast.makeText(DeviceDetailMain2.this,getString(R.string.cmwr_warning_toast_setfailure), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	private void toPhoto(){

		// KitKat and later use the document picker. Older versions fall back to
		// ACTION_GET_CONTENT. Both report back under the same request code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intentFromGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intentFromGallery.addCategory(Intent.CATEGORY_OPENABLE);
			intentFromGallery.setType("image/*");
			startActivityForResult(intentFromGallery, StaticValues.OnActivityResult.changeIconUseGallery);
		} else {

			Intent intentFromGallery = new Intent();
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			intentFromGallery.addCategory(Intent.CATEGORY_OPENABLE);

			intentFromGallery.setType("image/*");
			startActivityForResult(intentFromGallery, StaticValues.OnActivityResult.changeIconUseGallery);
		}
	}

	/**
	 * File path the camera is asked to write to, set in dispatchTakePictureIntent and read back in
	 * onActivityResult.
	 */
	String mCurrentPhotoPath;

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Does nothing when no activity can handle image capture.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// The file is named after the selected IMEI with a png suffix, so each capture for
			// that device reuses the same path.
			File photoFile = new File(BaseApplication.getDir() + BaseApplication.getNowSelectIMEI() + ".png");
			mCurrentPhotoPath = photoFile.getAbsolutePath();
			// The camera app receives a content Uri from FileProviderUtil for the output file.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,FileProviderUtil.getUriForFile(BaseApplication.getContext(),photoFile));
			startActivityForResult(takePictureIntent, StaticValues.OnActivityResult.changeIconCamera);
		}
	}


	/**
	 * Loads the history row for imei and requestTime and fills every detail view from it. It then
	 * starts the address lookup and readParameter, and finally reads the firmware version from a
	 * second query.
	 */
	private void showDetail(){
		SQLdataHelper sqLdataHelper = SQLdataHelper.getInstance();
		cursor = sqLdataHelper.history_findOneImeiOneRequestTime(imei, requestTime);

		CursorToObjDeviceDetailList cti = new CursorToObjDeviceDetailList(this);

		List<ObjDeviceDetail> objDeviceDetails = cti.readSqlToList(cursor);
		cursor.close();
		// With no row, the method stops here. objDeviceDetail stays null, views stay blank, and
		// neither readParameter nor the firmware query runs.
		if(objDeviceDetails.size() == 0){
			Toast.makeText(this, "ERROR SQLITE", Toast.LENGTH_SHORT).show();
			return;
		}

		objDeviceDetail = objDeviceDetails.get(0);

		// Latitude and longitude are stored as text. Double.parseDouble throws if either is not
		// numeric. The address arrives later in getReturnAddress.
		new GeoLatLngToAddressAsyncTask(this,Double.parseDouble(objDeviceDetail.getLat()),Double.parseDouble(objDeviceDetail.getLng())){

			@Override
			public void getReturnAddress() {
				detail_address.setText(returnAddress);
			}
		}.execute();


		ipet_common ipc = new ipet_common();

		String GPS_Power = "";

		// Only status "A" computes a signal label from the GPS and Glonass signal values. Any
		// other status shows the searching text.
		if(objDeviceDetail.getGPSStatus().equals("A")){
			GPS_Power = ipc.gps_power_level(DeviceDetailMain2.this, objDeviceDetail.getGPS_Signal(), objDeviceDetail.getGlonass_Signal());
		}else{
			GPS_Power = getString(R.string.tsta_gpsstatus_searching);
		}
		ipc.power_level(DeviceDetailMain2.this, objDeviceDetail.getVoltage());
		ipc.gsm_power_level(DeviceDetailMain2.this, objDeviceDetail.getCSQ());

		detail_gps_power.setText(GPS_Power);
		DevicePreferencesCommon devicePreferencesCommon = new DevicePreferencesCommon(this);
		detail_nick_name.setText(devicePreferencesCommon.getNickName(objDeviceDetail.getIMEI()));
		detail_imei.setText(imei);

		// Detects the searching case by comparing with the same string resource, and marks it in
		// red.
		if(GPS_Power.equals(getString(R.string.tsta_gpsstatus_searching))){
			detail_gps_power.setTextColor(getResources().getColor(R.color.red));
		}
		// A Mode_Charge of "1" shows the charging icon instead of the voltage-based level.
		if(objDeviceDetail.getMode_Charge().equals("1")){
			detail_power.setImageResource(R.drawable.ts_icon_charge);
		}else{
			int detail_power_resouce = ipc.power_level_img(objDeviceDetail.getVoltage());
			detail_power.setImageResource(detail_power_resouce);
		}

		int detail_gsm_power_resouce = ipc.gsm_power_level_imgResource(objDeviceDetail.getCSQ());
		detail_gsm_power_img.setVisibility(View.VISIBLE);
		detail_gsm_power_img.setImageResource(detail_gsm_power_resouce);

		readParameter();

		StringBuilder stringBuilder = new StringBuilder();
		try{
			// Reads a single row for this IMEI through history_findOneImeiWhatLimitData with limit
			// "1". Any failure, such as an empty cursor or missing column, leaves the firmware
			// text empty.
			cursor = sqLdataHelper.history_findOneImeiWhatLimitData(imei,"1",true);
			cursor.moveToFirst();
			String FW_Version = cursor.getString(cursor.getColumnIndex("FW_Version"));
			cursor.close();
			// Keeps the text after the last V. For example, "X_V1.2" gives "1.2", and text without
			// a V is kept whole.
			String[] sp = FW_Version.split("V");
			stringBuilder.append(sp[sp.length-1]);


		}catch(Exception e){
			e.printStackTrace();
		}
		detail_fw.setText(stringBuilder.toString());
	}

	/**
	 * Reads the device parameters in the background and maps the interval to a mode label. Any
	 * interval outside the three Find_Mode values blanks the label. The task is kept in
	 * parameter_Read so onDestroy can cancel it.
	 */
	private void readParameter(){
		parameter_Read = new Parameter_Read(this,imei) {
			@Override
			public void onPostExecuteInstance(ObjParameter objParameter) {
				int intervalTime = objParameter.getIntervalTime();
				if(intervalTime == StaticValues.Find_Mode.general){
					detail_find_mode_text.setText(getString(R.string.tsp_funcset_reportmode_normal));
				}else if(intervalTime == StaticValues.Find_Mode.emergency){
					detail_find_mode_text.setText(getString(R.string.tsp_funcset_reportmode_urgent));
				}else if(intervalTime == StaticValues.Find_Mode.savePower){
					detail_find_mode_text.setText(getString(R.string.tsp_funcset_reportmode_powersaving));
				}else{
					detail_find_mode_text.setText("");
				}

			}
		};
		parameter_Read.execute();
	}

	/**
	 * Maps a numeric voltage to one of four battery icons: at least 3.91, at least 3.61, at least
	 * 3.51, or lower. For example, "3.7" is below 3.91 but at least 3.61, so it gives
	 * ts_icon_power2. Non-numeric text returns the transparent color resource.
	 */
	public int power_level_img(String voltage){
		int PowerResource = android.R.color.transparent;

		if(JavaCommon.isNumber(voltage)){
			double v = Float.valueOf(voltage);
			if(v >= 3.91){
				PowerResource = R.drawable.ts_icon_power3;
			}else if(v >= 3.61){
				PowerResource = R.drawable.ts_icon_power2;
			}else if(v >= 3.51){
				PowerResource = R.drawable.ts_icon_power1;
			}else{
				PowerResource = R.drawable.ts_icon_power0;
			}
		}
		return PowerResource;
	}

	/**
	 * Must run before the click handlers are set and before showDetail, because both use these
	 * fields.
	 */
	private void findviews() {

		detail_address = (TextView) findViewById(R.id.detail_address);

		detail_gps_power = (TextView) findViewById(R.id.detail_gps_power);
		detail_power = (ImageView) findViewById(R.id.detail_power);
		detail_nick_name = (TextView) findViewById(R.id.detail_nick_name);
		detail_imei = (TextView) findViewById(R.id.detail_imei);
		detail_find_mode_text = (TextView) findViewById(R.id.detail_find_mode_text);

		detail_fw =(TextView) findViewById(R.id.detail_fw);

		change_nick_name_layout = (LinearLayout) findViewById(R.id.change_nick_name_layout);
		direction_layout = (LinearLayout) findViewById(R.id.direction_layout);
		street_view_layout = (LinearLayout) findViewById(R.id.street_view_layout);
		change_icon_layout = (LinearLayout) findViewById(R.id.change_icon_layout);
		find_mode_layout = (LinearLayout) findViewById(R.id.find_mode_layout);
		detail_gsm_power_img = (ImageView) findViewById(R.id.detail_gsm_power_img);
		detail_gsm_power_tv = (TextView) findViewById(R.id.detail_gsm_power_tv);

		detail_due_time_text = (TextView) findViewById(R.id.detail_due_time);
		due_time_layout = (LinearLayout) findViewById(R.id.service_due_layout);
	}

	private void setOtherActionBar() {
		int defaultTimeZoneInt = SystemCommon.getSystemTimeZoom();
		// requestTime goes to Joda's DateTime constructor, which expects an ISO-8601 string, and
		// is then shown using the system time-zone setting.
		String displayTime = TimeCommon.JodaTimeFormatDisplayTime(new DateTime(requestTime),defaultTimeZoneInt);
		actBar.setTitle(ipet_common.convertDisplayTime(displayTime));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the delete action in menu order 1, shown in the bar when there is room.
		deleteMenuItem = menu.add(0, DELETE_ITEM, 1, getString(R.string.pnrep_button_delete));
		deleteMenuItem.setIcon(R.drawable.navibar_r1_btn_delete);
		deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id){

			// Deletion starts only after the user confirms the two-button dialog.
			case DELETE_ITEM:
				String title = "";
				String message = getString(R.string.tsp_funcset_rmtracker_dialog_content);

				new SimpleDialog_2Button(DeviceDetailMain2.this,title,message){
					@Override
					public void okInstance() {
						super.okInstance();
						deleteIdToTrackerServer(imei);
					}
				};


				break;

			case android.R.id.home:
				finish();
				break;

		}
		// Every item, including handled ones, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offers the same confirm-then-delete flow as the options menu, from a popup inflated from
	 * detail_main_menu.
	 */
	private void createOtherItemPopup(View v) {
		PopupMenu popup = new PopupMenu(this,v); 
		MenuInflater inflater = popup.getMenuInflater(); 
		inflater.inflate(R.menu.detail_main_menu, popup.getMenu()); 
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { 
			@Override 
			public boolean onMenuItemClick(MenuItem item) { 
				switch (item.getItemId()) {

					case R.id.delete_item:
						String title = "";
						String message = getString(R.string.tsp_funcset_rmtracker_dialog_content);

						new SimpleDialog_2Button(DeviceDetailMain2.this,title,message){
							@Override
							public void okInstance() {
								super.okInstance();
								deleteIdToTrackerServer(imei);
							}
						};


						break;
					default :
						break;
				}
				return true; 
			} 
		}); 
		popup.show();
	}
	/**
	 * Asks the push server to unregister this IMEI for the current token. Only when the response
	 * contains "success" are the local IMEI entry and history rows removed and the selected IMEI
	 * cleared. The activity then finishes with deleteDeviceResult so MainActivity can react. Any
	 * other response keeps all local data and shows a server error.
	 */
	private void deleteIdToTrackerServer(final String deleteImei){
		AsyncTask<String, String, String> deleteAsyncTask = new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				myDialog = ProgressDialog.show(DeviceDetailMain2.this, null,
						getResources().getString(R.string.cmdl_content_processing), true);
			}

			@Override
			protected String doInBackground(String... params) {
				RegisterRegId2 registerRegId = new RegisterRegId2();
				registerRegId.start(DeviceDetailMain2.this);
				SharedPreferences pref = registerRegId.getGCMPreferences();
				// The token defaults to an empty string when none is stored in the registration
				// preferences.
				String registration_id = pref.getString("registration_id", "");
				String ImeiUrl = "&IMEI=" + deleteImei ;
				String TokenUrl = "&Token=" + registration_id ;
				String pushServer = "fcm";
				String ProcessUrl = "&PushServer=" + pushServer;
				String url = "https://api.devicehub.example:443/gcm_getway.aspx?MODE=delete" + ImeiUrl + TokenUrl + ProcessUrl;

				return new ReadHtmlString().getHtmlString(url);
			}

			@Override
			protected void onPostExecute(String htmlString) {
				super.onPostExecute(htmlString);
				Log.i("Tag",htmlString);
				// Dismissed before checking the response, so the dialog closes on both outcomes.
				myDialog.dismiss();
				if(htmlString.contains("success")){
					SQLdataHelper sqLdataHelper = SQLdataHelper.getInstance();
					//1.delete imei from imei list
					sqLdataHelper.imei_deleteOneImei(imei);
					//2.delete imei data from sql
					sqLdataHelper.history_deleteOneImeiAllData(imei);
					//3.delete preferences
					BaseApplication.setNowSelectIMEI("");

					Intent resultIntent = new Intent(DeviceDetailMain2.this,MainActivity.class);
					setResult(MainActivity.deleteDeviceResult, resultIntent);
					finish();
					// Uses the application context because the activity has already called finish.
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.Succeed_to_delete_device), Toast.LENGTH_SHORT).show();

				}
				else{
					Toast.makeText(getApplicationContext(),
							getString(R.string.server_error), Toast.LENGTH_SHORT).show();
				}
			}
		};
		deleteAsyncTask.execute();
	}

	/**
	 * Tells MainActivity, through the result code, to refresh its page when this screen closes.
	 */
	public void setActivityResultToRefrash(){
		Intent resultIntent = new Intent(this, MainActivity.class);
		setResult(StaticValues.OnActivityResult.MainActivityRefrashPage, resultIntent);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		final DevicePreferencesCommon devicePreferencesCommon = new DevicePreferencesCommon(this);

		// Cancelled pickers and camera runs are ignored.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
				case StaticValues.OnActivityResult.changeIconUseGallery:

					AsyncTask<String, String, String> toPhotoAsync = new AsyncTask<String, String, String>() {

						Bitmap bm = null;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							myDialog = ProgressDialog.show(DeviceDetailMain2.this, null,
									getResources().getString(R.string.cmdl_content_processing), true);
						}

						@Override
						protected String doInBackground(String... params) {
							// The picked image is decoded off the main thread, because a full-size
							// decode can be slow.
							Uri uri = data.getData();
							bm = getBitmapFromUri(uri);
							return null;
						}

						@Override
						protected void onPostExecute(String s) {
							super.onPostExecute(s);

							// The decoded bitmap, possibly null if decoding failed, goes to the
							// cropper dialog.
							showCropperFragment(bm);

							//change icon
							devicePreferencesCommon.setIcon(imei,imei);
							sendRefrashIconBroadcast();

							setActivityResultToRefrash();
							myDialog.dismiss();
						}
					};
					toPhotoAsync.execute();

					break;
				case StaticValues.OnActivityResult.changeIconCamera:
					// By this point we got the photo answer from the camera
					// Here we need to go to image cropper to crop bit map
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bitmapOptions);
					// Cropper_Activity receives the capture path and IMEI to crop the saved photo.
					Intent intent = new Intent().setClass(DeviceDetailMain2.this, Cropper_Activity.class);
					intent.putExtra("PATH", mCurrentPhotoPath);
					intent.putExtra("IMEI",imei);
					startActivity(intent);

					//change icon
					devicePreferencesCommon.setIcon(imei,imei);
					sendRefrashIconBroadcast();
					setActivityResultToRefrash();
					break;
			}
		}
	}

	/**
	 * Shows the bitmap in a CropperFragment dialog on this activity's fragment manager.
	 */
	private void showCropperFragment(Bitmap bitmap){
		CropperFragment cropperFragment = new CropperFragment(bitmap);
		cropperFragment.show(getSupportFragmentManager(), "CropperFragment");
	}

	private void sendRefrashIconBroadcast(){
		// A local broadcast reaches only receivers registered in this app's process for the
		// "refrashIcon" action.
		Intent intent = new Intent("refrashIcon");
		LocalBroadcastManager.getInstance(DeviceDetailMain2.this).sendBroadcast(intent);
	}

	@Override
	public void nickNameChange(String nickName) {
		actBar.setTitle(new DevicePreferencesCommon(this).getNickName(imei));
		detail_nick_name.setText(nickName);

		setResult(StaticValues.OnActivityResult.MainActivityRefrashPage, new Intent(this,MainActivity.class));

		Toast.makeText(this, getString(R.string.cmwr_warning_toast_success), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the Uri read-only and decodes the full image. It returns null and logs when opening or
	 * decoding fails. The finally block closes the descriptor whenever it was opened.
	 */
	private Bitmap getBitmapFromUri(Uri uri) {

		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
			parcelFileDescriptor.close();
			return image;
		} catch (Exception e) {
			Log.e("Tag", "Failed to load image.", e);
			return null;
		} finally {
			try {
				if (parcelFileDescriptor != null) {
					parcelFileDescriptor.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Tag", "Error closing ParcelFile Descriptor");
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PermissionManager.PERMISSION_RESULT) {
			// Checks each permission in the result. A granted camera permission starts a capture,
			// and granted storage starts the gallery picker. If both are granted in one result,
			// both actions run.
			for (int i = 0; i < permissions.length; i++) {
				boolean IsAllow = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				if (permissions[i].equalsIgnoreCase(android.Manifest.permission.CAMERA)) {
					if (IsAllow)
						dispatchTakePictureIntent();
				} else if (permissions[i].equalsIgnoreCase(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (IsAllow)
						toPhoto();
				}
			}
		}
	}
	/**
	 * Returns null when no fragment with the "NowLocationRight" tag is attached to this activity.
	 */
	public NowLocationRight getNowLocationFragment(){
		return (NowLocationRight) getSupportFragmentManager().findFragmentByTag("NowLocationRight");
	}
}
