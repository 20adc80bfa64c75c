/*
 * Shows a tracker's recorded positions for a time range on a Google map, and lets the user step
 * through them with details for each point. onCreate reads the range from the intent and adds a
 * map fragment. onMapReady prepares the map and starts DownloadHistoryInfo, which fetches one page
 * of JSON and turns it into TLGInfo nodes, each carrying a running distance. addMarkerAsyncTask
 * drops nodes whose coordinates fail to parse, builds one marker per node off the main thread, and
 * adds each marker on the main thread. The last marker adds the polyline, selects the end node and
 * enables the buttons. A marker tap, the previous and next buttons, street view, navigation and
 * the heatmap toggle all work on two lists that share one index: mTLGInfoList and mMarkerList,
 * where each marker's tag equals that index.
 */
package com.jalravia.icare.log_location;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.jalravia.common.JavaCommon;
import com.jalravia.common.MapCommon;
import com.jalravia.common.PhotoCommon;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.common.TLGInfo;
import com.jalravia.common.TimeCommon;
import com.jalravia.common.TrackerUTCHistoryInfo;
import com.jalravia.common.UnitCommon;
import com.jalravia.common.ipet_common;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.BaseFragmentActivity;
import com.jalravia.icare.R;
import com.jalravia.network_common.GeoLatLngToAddressAsyncTask;
import com.jalravia.network_common.ReadHtmlString;
import com.jalravia.network_common.RemoteApi;
import com.jalravia.widget.SatelliteBarChart;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsHistoryPage extends BaseFragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, OnStreetViewPanoramaReadyCallback,
        StreetViewPanorama.OnStreetViewPanoramaChangeListener, View.OnClickListener {

    /**
     * Range boundaries taken from the launching intent's extras and sent unchanged in the history
     * request.
     */
    private String STIME, ETIME;
    /**
     * Progress spinner shared by both background tasks. The download creates it, and one of three
     * points dismisses it: a failed download, an empty node list, or the last marker being added.
     */
    ProgressDialog dialog;
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    /**
     * Coordinates of every drawn node, assigned in one step when the marker task ends. The heatmap
     * menu item does nothing while this is null or empty.
     */
    private List<LatLng> positionsList = null;
    /**
     * Nodes in server order. After unparsable entries are removed, an entry's index equals its
     * marker's tag and its slot in mMarkerList, and selection, icons and the info panel rely on
     * that.
     */
    private List<TLGInfo> mTLGInfoList;
    private List<Marker> mMarkerList;
    /**
     * Stays null unless the polyline preference was on when the last marker was added, so the
     * heatmap toggle checks it before hiding or showing.
     */
    private Polyline mPolyline = null;
    private StreetViewPanorama mStreetViewPanorama;
    private SettingAppPreferencesCommon settingCommon;
    private ipet_common ipet_common;
    private Bitmap originStartMarkerBitmap, largeStartMarkerBitmap, endMarkerBitmap, originMarkerBitmap, largeMarkerBitmap, originLBSMarkerBitmap, largeLBSMarkerBitmap;
    /**
     * Numbered marker icons keyed by node index, so each number is rendered only once.
     */
    private LruCache<Integer, BitmapDescriptor> iconCache;
    private BitmapDescriptor originDescriptor, largeDescriptor, endDescriptor, startDescriptor, startLargeDescriptor, originLBSDescriptor, largeLBSDescriptor;
    private TrackerUTCHistoryInfo mTrackerHistoryInfo;
    /**
     * Marker selected before the current one, whose icon is set back to its small form when
     * another marker is chosen.
     */
    private Marker prevMarker;
    /**
     * Index of the selected node. It is 0 before any selection, and the previous and next buttons
     * step from it.
     */
    private int TARGET_TAG;
    /**
     * Position of the selected marker. Both stay null until the first selection, which keeps
     * navigation and street view from moving anywhere before that.
     */
    private Double targetLat, targetLng;
    /**
     * Created on the first heatmap toggle and only shown or hidden after that.
     */
    private TileOverlay heatmapOverlay;
    private SatelliteBarChart mSatelliteChart;
    private TextView mStreetViewErrorMsg;
    private HeatmapTileProvider heatmapTileProvider;
    /**
     * Set in init to at most two fraction digits and used for the accumulated kilometres and the
     * imperial conversions.
     */
    private NumberFormat nf;
    Toolbar toolbar;
    LinearLayout topPanel;
    LinearLayout bottomPanel;
    FrameLayout mStreetViewContainer;
    FrameLayout mStreetViewFrame;
    ImageView mBtnNavigation;
    ImageView mBtnStreetView;
    ImageView mBtnPreviousNode;
    ImageView mBtnNextNode;
    private SupportStreetViewPanoramaFragment mStreetViewFragment;
    ImageView infoDirection;
    ImageView mBtnDetail;
    TextView info_time;
    TextView info_number;
    TextView info_address;
    LinearLayout mNodeInfoContainer;
    RelativeLayout mSatelliteInfoContainer;
    TextView mGsmSignal;
    TextView mDistance;
    TextView mSpeed;
    TextView mVoltage;
    TextView mSatelliteSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content must be set before findView, which looks up views and the street view fragment
        // from this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_history_page);
        findView();
        // Initialising Maps here lets init() build BitmapDescriptors before any map is ready.
        MapsInitializer.initialize(getApplicationContext());
        // mStreetViewFragment is only found in findView, so this call must come after it. The
        // panorama arrives later in onStreetViewPanoramaReady.
        mStreetViewFragment.getStreetViewPanoramaAsync(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            STIME = extras.getString("STIME");
            ETIME = extras.getString("ETIME");
        } else {
            // finish() only asks the activity to close, so the toolbar and init below still run.
            // With no extras the times stay null and doInBackground skips the request.
            finish();
        }
        setupToolbar();
        // init adds the map fragment, whose onMapReady starts the download, so loading data waits
        // for the map.
        init();
    }

    private void findView() {
        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        topPanel = (LinearLayout) findViewById(R.id.map_topPanel);
        bottomPanel = (LinearLayout) findViewById(R.id.map_bottomPanel);
        mStreetViewContainer = (FrameLayout) findViewById(R.id.street_view_container);
        mStreetViewFrame = (FrameLayout) findViewById(R.id.street_view_frame);
        mBtnNavigation = (ImageView) findViewById(R.id.btn_navigation);
        mBtnStreetView = (ImageView) findViewById(R.id.btn_street_view);
        mBtnPreviousNode = (ImageView) findViewById(R.id.btn_previous_node);
        mBtnNextNode = (ImageView) findViewById(R.id.btn_next_node);
        mStreetViewFragment = (SupportStreetViewPanoramaFragment) getSupportFragmentManager()
                .findFragmentById(R.id.StreetViewPanoramaFragment);
        mStreetViewErrorMsg = (TextView) findViewById(R.id.street_view_error_msg);
        infoDirection = (ImageView) findViewById(R.id.iv_info_direction);
        mBtnDetail = (ImageView) findViewById(R.id.btn_detail);
        info_time = (TextView) findViewById(R.id.info_time);
        info_number = (TextView) findViewById(R.id.info_number);
        info_address = (TextView) findViewById(R.id.info_address);
        mNodeInfoContainer = (LinearLayout) findViewById(R.id.node_info_container);
        mSatelliteInfoContainer = (RelativeLayout) findViewById(R.id.satellite_info_container);
        mGsmSignal = (TextView) findViewById(R.id.tv_gsm_signal);
        mDistance = (TextView) findViewById(R.id.tv_distance);
        mSpeed = (TextView) findViewById(R.id.tv_speed);
        mVoltage = (TextView) findViewById(R.id.tv_voltage);
        mSatelliteSignal = (TextView) findViewById(R.id.tv_satellite_signal);
        mSatelliteChart = (SatelliteBarChart) findViewById(R.id.satellite_chart);
    }

    private void setupToolbar() {
        // Title, back arrow and heatmap menu are set up on the layout's toolbar rather than
        // through an action bar.
        toolbar.setTitle(R.string.gpshp_top_title);
        toolbar.setNavigationIcon(R.drawable.navibar_r1_btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.his_heatmap_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.heatmap_switch:
                        // Needs the map and at least one drawn position. Before the marker task
                        // finishes, positionsList is null and taps are ignored.
                        if (mMap != null && positionsList != null && positionsList.size() > 0) {
                            // First tap builds the overlay, which shows it at once. Later taps
                            // flip its visibility and the markers' visibility together.
                            if (heatmapOverlay != null) {
                                if (heatmapOverlay.isVisible()) {
                                    showHeatmapOverlay(false);
                                } else {
                                    showHeatmapOverlay(true);
                                }
                            } else {
                                addHeatmapOverlay();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void init() {
        settingCommon = new SettingAppPreferencesCommon(this);
        ipet_common = new ipet_common();
        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        // LruCache counts each entry as one by default, so this limit is an entry count equal to
        // maxMemory divided by 8192. A 256 MB heap gives 32768 icons.
        iconCache = new LruCache<>((int) Runtime.getRuntime().maxMemory() / 1024 / 8);
        // Each marker bitmap is decoded once. The descriptors below are made from them and shared
        // by every marker, with small and large forms for normal, LBS and start nodes.
        originMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.his_anchor_small_normal);
        largeMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.his_anchor_big_normal);
        originLBSMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.his_anchor_lbs_small);
        largeLBSMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.his_anchor_lbs_big);
        originStartMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.his_anchor_small_start);
        largeStartMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.his_anchor_big_start);
        endMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.his_anchor_end);
        startDescriptor = BitmapDescriptorFactory.fromBitmap(originStartMarkerBitmap);
        startLargeDescriptor = BitmapDescriptorFactory.fromBitmap(largeStartMarkerBitmap);
        endDescriptor = BitmapDescriptorFactory.fromBitmap(endMarkerBitmap);
        originDescriptor = BitmapDescriptorFactory.fromBitmap(originMarkerBitmap);
        largeDescriptor = BitmapDescriptorFactory.fromBitmap(largeMarkerBitmap);
        originLBSDescriptor = BitmapDescriptorFactory.fromBitmap(originLBSMarkerBitmap);
        largeLBSDescriptor = BitmapDescriptorFactory.fromBitmap(largeLBSMarkerBitmap);
        // Adds the map fragment only when none exists yet. getMapAsync then calls onMapReady on
        // the main thread once the map can be used.
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.map_frameLayout, mMapFragment, "SupportMapFragment");
            fragmentTransaction.commit();
            mMapFragment.getMapAsync(this);
        }
    }

    /**
     * Called only after the last marker is on the map, so the node buttons never run against a
     * partly built marker list.
     */
    private void setClickListener() {
        mBtnNavigation.setOnClickListener(this);
        mBtnStreetView.setOnClickListener(this);
        mBtnPreviousNode.setOnClickListener(this);
        mBtnNextNode.setOnClickListener(this);
        mBtnDetail.setOnClickListener(this);
    }

    private void setMap() {
        if (mMap != null) {
            // Clearing removes any markers and polyline left from an earlier run before new ones
            // are drawn.
            mMap.clear();
            SettingAppPreferencesCommon common = new SettingAppPreferencesCommon(this);
            mMap.setMapType(common.getMapLayersType());
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            // Padding of 48 dp at the top and 85 dp at the bottom shifts camera centering and
            // zoom-to-fit so they leave room for the top and bottom panels.
            mMap.setPadding(0, (int) PhotoCommon.dpToPx(this, 48), 0, (int) PhotoCommon.dpToPx(this, 85));
            double[] last_latlng = MapCommon.readLastLatLng();
            // Starts at the last stored location at zoom 9 until the markers are zoomed to fit.
            MapCommon.changeCamera(mMap, last_latlng[0], last_latlng[1], 9, false);
        }
    }

    private void fetchData() {
        // Fresh holders on each call keep nodes and markers from an earlier load from mixing with
        // new ones.
        mTrackerHistoryInfo = new TrackerUTCHistoryInfo();
        mTLGInfoList = new ArrayList<>();
        mMarkerList = new ArrayList<>();
        // The two-argument constructor leaves the page at 1, so only the first page is requested
        // here.
        new DownloadHistoryInfo(STIME, ETIME).execute();
    }

    /**
     * Loads one page of history. The generic parameters go unused: the request is built from
     * fields, and the response body is passed on as a string.
     */
    private class DownloadHistoryInfo extends AsyncTask<String, String, String> {
        String apiURL = null;
        String ST, ET;
        int _page = 1;

        public DownloadHistoryInfo(String ST, String ET) {
            this.ST = ST;
            this.ET = ET;
        }

        public DownloadHistoryInfo(String ST, String ET, int _page) {
            this.ST = ST;
            this.ET = ET;
            this._page = _page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity field so the marker task can dismiss it when drawing ends.
            dialog = new ProgressDialog(GpsHistoryPage.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.cmdl_content_processing));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Without both range ends no request is made, and the null result takes the failure
            // path in onPostExecute.
            if (STIME != null && ETIME != null) {
                SettingAppPreferencesCommon common = new SettingAppPreferencesCommon(getApplicationContext());
                boolean showLBS = common.getIsShowLBS();
                // The LBS preference is sent as the string "yes" or "no", together with the
                // selected device's IMEI, both times and the page number.
                apiURL = RemoteApi.getHistoryData(BaseApplication.getNowSelectIMEI(), STIME, ETIME, _page, showLBS ? "yes" : "no");
                Log.e("DownloadHistoryInfo", apiURL);
                try {
                    ReadHtmlString connect = new ReadHtmlString();
                    // Connect and read timeouts are 30000 ms. A timeout or any other exception
                    // returns null, which shows the failure toast and closes the page.
                    connect.ConnectionTimeout = 30000;
                    connect.SoTimeout = 30000;
                    return connect.getHtmlString(apiURL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                try {
                    List<String> distanceList = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(s);
                    JSONArray jsonArray = jsonObject.getJSONArray("TLGInfoList");
                    // Page metadata is stored in mTrackerHistoryInfo. Only the nodes of the
                    // received page are drawn.
                    mTrackerHistoryInfo.setCurrentPage(jsonObject.getInt("CurrentPage"));
                    mTrackerHistoryInfo.setCurrentPageNodes(jsonObject.getInt("CurrentPageNodes"));
                    mTrackerHistoryInfo.setTotalPages(jsonObject.getInt("TotalPages"));
                    mTrackerHistoryInfo.setMaxPageNodes(jsonObject.getInt("MaxPageNodes"));
                    // A missing key makes getString or getInt throw JSONException, which ends the
                    // loop. Nodes parsed before that stay in mTLGInfoList.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject newjsonObject = jsonArray.getJSONObject(i);
                        TLGInfo mTLGInfo = new TLGInfo();
                        mTLGInfo.setType(newjsonObject.getString("Type"));
                        mTLGInfo.setUTCTime(newjsonObject.getString("UTCTime"));
                        mTLGInfo.setLat(newjsonObject.getString("Lat"));
                        mTLGInfo.setLng(newjsonObject.getString("Lng"));
                        mTLGInfo.setSpeed(newjsonObject.getString("Speed"));
                        mTLGInfo.setDirection(newjsonObject.getString("Direction"));
                        // A node's distance is the sum of the Distance values of nodes 0 through
                        // i, divided by 1000. For Distances "400", "250" and "1000", nodes get
                        // "0.4", "0.65" and "1.65". The inner loop rereads every earlier entry, so
                        // n nodes take n(n+1)/2 reads.
                        distanceList.clear();
                        for (int x = 0; x <= i; x++) {
                            distanceList.add(jsonArray.getJSONObject(x).getString("Distance"));
                        }
                        mTLGInfo.setDistance(getAccumulatedDistance(distanceList));
                        mTLGInfo.setVoltage(newjsonObject.getString("Voltage"));
                        mTLGInfo.setCSQ(newjsonObject.getString("CSQ"));
                        mTLGInfo.setGPSNo(newjsonObject.getString("GPSNo"));
                        mTLGInfo.setGPSSignal(newjsonObject.getString("GPSSignal"));
                        mTLGInfo.setGlonassSNo(newjsonObject.getString("GlonassSNo"));
                        mTLGInfo.setGlonassSignal(newjsonObject.getString("GlonassSignal"));
                        mTLGInfoList.add(mTLGInfo);
                    }
                    mTrackerHistoryInfo.setTLGInfoList(mTLGInfoList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a JSONException and draws whatever entries were parsed before
                // the failure. An empty list draws nothing and only closes the dialog.
                addMarkerToMap();
            } else {
                // The dialog is dismissed before finish so it does not outlive the activity's
                // window.
                Toast.makeText(GpsHistoryPage.this, "Load data failed.", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                finish();
            }
        }
    }

    /**
     * Renders the marker layout with the one-based number (index 4 shows "5") into a bitmap the
     * first time an index is seen. Later calls for that index return the cached descriptor.
     */
    private BitmapDescriptor getNumberIconDescripter(int index) {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = factory.inflate(R.layout.log_custom_dot_marker, null);
        BitmapDescriptor d = iconCache.get(index);
        if (d == null) {
            ((TextView) v.findViewById(R.id.tv_number_of_marker)).setText(index + 1 + "");
            d = BitmapDescriptorFactory.fromBitmap(PhotoCommon.fromViewToBitmap(this, v));
            iconCache.put(index, d);
        }
        return d;
    }

    private void addMarkerToMap() {
        // An empty list would publish no marker, and only the last marker dismisses the dialog, so
        // the dialog is dismissed here instead.
        if (mTLGInfoList != null && !mTLGInfoList.isEmpty()) {
            new addMarkerAsyncTask(this).execute();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Builds the route off the main thread and publishes one marker at a time for the main thread
     * to add. The fields lat, lng, tag and misLBS hold values for the node being processed.
     */
    private class addMarkerAsyncTask extends AsyncTask<Void, addMarkerAsyncTask.MarkerOption, Void> {
        Context mContext;
        boolean misLBS;
        PolylineOptions polylineOptions;
        double lat, lng;
        int tag;
        int width, height;

        class MarkerOption {
            MarkerOptions mOptions;
            int mTag;
            boolean misLBS;

            public MarkerOption(MarkerOptions options, int tag, boolean isLBS) {
                mOptions = options;
                mTag = tag;
                misLBS = isLBS;
            }
        }

        public addMarkerAsyncTask(Context mContext) {
            this.mContext = mContext;
            // A 7-pixel green line that collects the points in node order while doInBackground
            // runs.
            polylineOptions = new PolylineOptions()
                    .width(7)
                    .color(ContextCompat.getColor(this.mContext, R.color.sap_green));
            // Screen size in pixels, used by zoomToFixMarkers when the last marker is added.
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Rebuilt on each run. The heatmap is built from this list, which is handed over to the
            // main thread only once it is complete.
            List<LatLng> positions = new ArrayList<>();
            // First pass records the indexes of nodes whose coordinates cannot be parsed. A null
            // or empty string fails in the substring call of convertLat, and a non-numeric string
            // fails in parseDouble.
            List<Integer> errorDataIndex = new ArrayList<>();
            for (int i = 0; i < mTLGInfoList.size(); i++) {
                try {
                    lat = Double.parseDouble(convertLat(mTLGInfoList.get(i).getLat()));
                    lng = Double.parseDouble(convertLat(mTLGInfoList.get(i).getLng()));
                } catch (Exception e) {
                    errorDataIndex.add(i);
                }
            }
            // drop unparsable entries; later indexes shift down after each removal
            for (int d = 0; d < errorDataIndex.size(); d++) {
                // Each removal shifts later items down by one, so the indexes still waiting are
                // lowered too. For errors at [1, 3], index 1 is removed, 3 becomes 2, and removing
                // index 2 drops the node that was at 3.
                mTLGInfoList.remove((int) errorDataIndex.get(d));
                for (int x = d + 1; x < errorDataIndex.size(); x++) {
                    errorDataIndex.set(x, errorDataIndex.get(x) - 1);
                }
            }
            // Second pass builds the markers. The tag is the node's index in the list after
            // removal, which is also its slot in mMarkerList because markers are added in this
            // order.
            for (int addM = 0; addM < mTLGInfoList.size(); addM++) {
                try {
                    lat = Double.parseDouble(convertLat(mTLGInfoList.get(addM).getLat()));
                    lng = Double.parseDouble(convertLng(mTLGInfoList.get(addM).getLng()));
                } catch (Exception e) {
                    continue;
                }
                tag = addM;
                // Only a Type of exactly "LBS" picks the LBS icons, and only for middle nodes.
                misLBS = mTLGInfoList.get(addM).getType().equals("LBS");
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(lat, lng));
                // The snippet holds the node's UTC time converted to the local time zone.
                options.snippet(TimeCommon.convertUtcZeroToLocalTimezone(mTLGInfoList.get(addM).getUTCTime()));
                positions.add(new LatLng(lat, lng));
                polylineOptions.add(new LatLng(lat, lng));
                // The first node gets the start icon and the last gets the end icon, with the
                // start icon winning for a single node. An anchor of (0.5, 1) puts the icon's
                // bottom centre on the position.
                if (addM == 0) {
                    options.icon(startDescriptor);
                    options.anchor(0.5f, 1);
                } else if (addM + 1 == mTLGInfoList.size()) {
                    options.icon(endDescriptor);
                    options.anchor(0.5f, 1);
                } else {
                    options.icon(misLBS ? originLBSDescriptor : originDescriptor);
                    options.anchor(0.5f, 1);
                }
                // Map calls must happen on the main thread, so each built MarkerOptions is handed
                // over through publishProgress.
                publishProgress(new MarkerOption(options, tag, misLBS));
            }
            // Assigned only after every point is added, so the heatmap never reads a half-filled
            // list.
            positionsList = positions;
            return null;
        }

        @Override
        protected void onProgressUpdate(MarkerOption... value) {
            try {
                final MarkerOptions options = value[0].mOptions;
                final int tag = value[0].mTag;
                final boolean isLBS = value[0].misLBS;
                // onProgressUpdate already runs on the main thread, so runOnUiThread runs the
                // Runnable at once rather than queueing it.
                GpsHistoryPage.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With numbered markers on, only middle non-LBS nodes swap to the number
                        // icon, which is anchored at its centre. Start, end and LBS nodes keep the
                        // icons set in doInBackground.
                        if (settingCommon.getIsShowNumberMarker()) {
                            BitmapDescriptor number_icon = getNumberIconDescripter(tag);
                            if (tag == 0) {
                                //setting normal icon
                            } else if (tag + 1 != mTLGInfoList.size() && !isLBS) {
                                //setting number icon
                                options.anchor(0.5f, 0.5f);
                                options.icon(number_icon);
                            } else {
                                // setting normal icon
                            }
                        }
                        final Marker marker = mMap.addMarker(options);
                        // The tag is read back in onMarkerClick as the node index.
                        marker.setTag(tag);
                        mMarkerList.add(marker);
                        // polylineOptions holds every point once the last marker is published; the
                        // route is added then, as the one polyline the heatmap toggle hides and shows.
                        if (settingCommon.getIsShowPolyline() && (tag + 1) == mTLGInfoList.size()) {
                            mPolyline = mMap.addPolyline(polylineOptions);
                        }
                        // Only the last marker runs this block. It dismisses the dialog, attaches
                        // the click listener, selects the end node, fits the camera to all markers
                        // and enables the buttons.
                        if ((tag + 1) == mTLGInfoList.size()) {
                            dialog.dismiss();
                            mMap.setOnMarkerClickListener(GpsHistoryPage.this);
                            // Selecting the last marker fills the info panel with the end node as
                            // soon as loading ends.
                            onMarkerClick(marker);
                            MapCommon.zoomToFixMarkers(mMap, mMarkerList, width, height);
                            setClickListener();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onProgressUpdate(value);
        }

        @Override
        protected void onPostExecute(Void voids) {
            // AsyncTask calls onPostExecute on the main thread, after every onProgressUpdate
            // queued by the loop.
            super.onPostExecute(voids);
            // The last marker closes the dialog. When every node was dropped for unparsable
            // coordinates there is no marker, so it is closed here.
            if (mTLGInfoList.isEmpty()) {
                dialog.dismiss();
            }
        }
    }

    private void addHeatmapOverlay() {
        // The provider is built from the positions of all drawn nodes. Its radius of 35 and
        // opacity of 0.3 are set before the overlay is added.
        heatmapTileProvider = new HeatmapTileProvider.Builder()
                .data(positionsList)
                .build();
        heatmapTileProvider.setRadius(35);
        heatmapTileProvider.setOpacity(0.3);
        heatmapOverlay = mMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(heatmapTileProvider));
        // The new overlay is shown at once, which also hides the markers and panels.
        showHeatmapOverlay(true);
    }

    private void showHeatmapOverlay(boolean isShow) {
        // The heatmap view and the marker view exclude each other. The top and bottom panels are
        // hidden with the markers because they describe the selected node.
        if (isShow) {
            for (Marker marker : mMarkerList) {
                marker.setVisible(false);
            }
            if (mPolyline != null)
                mPolyline.setVisible(false);
            topPanel.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            heatmapOverlay.setVisible(true);
        } else {
            for (Marker marker : mMarkerList) {
                marker.setVisible(true);
            }
            if (mPolyline != null)
                mPolyline.setVisible(true);
            topPanel.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.VISIBLE);
            heatmapOverlay.setVisible(false);
        }
    }

    /**
     * The first character is a hemisphere letter. "S22.5" becomes "-22.5" and "N22.5" becomes
     * "22.5". An empty string throws in substring, and the caller catches that.
     */
    private String convertLat(String data) {
        String mData = null;
        String flag = data.substring(0, 1);
        if (flag.equals("S")) {
            mData = data.replace("S", "-");
        } else {
            mData = data.substring(1);
        }
        return mData;
    }

    /**
     * Same rule for longitude with "W": "W113.2" becomes "-113.2", and any other first letter is
     * just dropped.
     */
    private String convertLng(String data) {
        String mData = null;
        String flag = data.substring(0, 1);
        if (flag.equals("W")) {
            mData = data.replace("W", "-");
        } else {
            mData = data.substring(1);
        }
        return mData;
    }

    /**
     * Sums the values as doubles, divides by 1000 and formats with at most two fraction digits.
     * Distances "1234" and "500" give 1.734, shown as "1.73". A null list returns "0.00".
     */
    private String getAccumulatedDistance(List<String> distanceList) {
        String distance = "0.00";
        if (distanceList != null) {
            double accumulatedDistance = 0;
            for (String currentData : distanceList) {
                accumulatedDistance += Double.parseDouble(currentData);
            }
            accumulatedDistance /= 1000;
            distance = nf.format(accumulatedDistance);
        }
        return distance;
    }

    /**
     * Opens a Google Maps directions URL with the selected node as destination through
     * ACTION_VIEW. Before any node is selected the coordinates are null and nothing happens.
     */
    private void showNavigation() {
        if (targetLat != null & targetLng != null) {
            String uri = "http://maps.google.com/maps?daddr=" + targetLat + "%20" + targetLng + "&hl=en";
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri));
            startActivity(intent);
        }
    }

    private void showStreetView(boolean isShow) {
        // Showing sets the "on" button image and jumps the panorama to the selected node, facing
        // bearing 0 with no tilt at zoom 1. A duration of 0 makes the move instant.
        if (isShow) {
            mStreetViewContainer.setVisibility(View.VISIBLE);
            mBtnStreetView.setImageResource(R.drawable.his_lt_btn_streetviewon);
            try {
                StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder()
                        .bearing(0.0f)
                        .tilt(0.0f)
                        .zoom(1)
                        .build();
                mStreetViewPanorama.setPosition(new LatLng(targetLat, targetLng));
                mStreetViewPanorama.animateTo(camera, 0);
            } catch (Exception e) {
                // An exception here, such as before the panorama is ready, is only logged. The
                // container has already been made visible.
                e.printStackTrace();
            }
        } else {
            mStreetViewContainer.setVisibility(View.GONE);
            mBtnStreetView.setImageResource(R.drawable.his_lt_btn_streetviewoff);
        }
    }

    /**
     * Steps back through the markers and wraps around. With 5 markers, index 3 goes to 2 and index
     * 0 goes to 4. Any negative index goes to 0.
     */
    private void previousNode() {
        if (mMarkerList != null && mMarkerList.size() > 0) {
            int size = mMarkerList.size();
            int tag = TARGET_TAG;
            if (tag > 0) {
                tag--;
            } else if (tag == 0) {
                tag = size - 1;
            } else {
                tag = 0;
            }
            Marker mMarker = mMarkerList.get(tag);
            setMarkerListZIndex(size, tag, mMarkerList);
            onMarkerClick(mMarker);
        }
    }

    /**
     * Steps forward and wraps around. With 5 markers, index 3 goes to 4 and index 4 goes to 0. An
     * index past the end goes to size - 1.
     */
    private void nextNode() {
        if (mMarkerList != null && mMarkerList.size() > 0) {
            int size = mMarkerList.size();
            int tag = TARGET_TAG;
            if (tag < size - 1) {
                tag++;
            } else if (tag == size - 1) {
                tag = 0;
            } else {
                tag = size - 1;
            }
            Marker mMarker = mMarkerList.get(tag);
            setMarkerListZIndex(size, tag, mMarkerList);
            onMarkerClick(mMarker);
        }
    }

    /**
     * Puts the chosen marker on top with Float.MAX_VALUE. All others share Float.MIN_VALUE, which
     * is the smallest positive float, not a negative one.
     */
    private void setMarkerListZIndex(int size, int tag, List<Marker> mMarkers) {
        for (int i = 0; i < size; i++) {
            Marker m = mMarkers.get(i);
            if (i == tag) {
                m.setZIndex(Float.MAX_VALUE);
            } else {
                m.setZIndex(Float.MIN_VALUE);
            }
        }
    }

    /**
     * The argument says whether the panels are visible now. True hides the node and satellite
     * panels, false shows them, and the button image changes to match.
     */
    private void showDetailPanel(boolean isShow) {
        if (isShow) {
            mBtnDetail.setImageResource(R.drawable.his_rb_btn_moreoff);
            mNodeInfoContainer.setVisibility(View.GONE);
            mSatelliteInfoContainer.setVisibility(View.GONE);
        } else {
            mBtnDetail.setImageResource(R.drawable.his_rb_btn_moreon);
            mNodeInfoContainer.setVisibility(View.VISIBLE);
            mSatelliteInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_navigation:
                showNavigation();
                break;
            case R.id.btn_street_view:
                // Toggles based on the container's current visibility, so street view opens when
                // it is hidden and closes when it is shown.
                boolean isShowStreetView = (mStreetViewContainer.getVisibility() == View.VISIBLE);
                showStreetView(!isShowStreetView);
                break;
            case R.id.btn_previous_node:
                previousNode();
                break;
            case R.id.btn_next_node:
                nextNode();
                break;
            case R.id.btn_detail:
                // Counts as visible only when both panels are shown, so a mixed state makes the
                // next press show both.
                boolean isShowDetail = (mNodeInfoContainer.getVisibility() == View.VISIBLE && mSatelliteInfoContainer.getVisibility() == View.VISIBLE);
                showDetailPanel(isShowDetail);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeping the map first lets setMap configure it and the download add markers to it.
        // Markers can only be added after this callback.
        this.mMap = googleMap;
        setMap();
        fetchData();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mMap != null) {
            // Centres the camera on the chosen marker, whether it was tapped or reached with the
            // node buttons.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        targetLat = marker.getPosition().latitude;
        targetLng = marker.getPosition().longitude;
        // Tags are the Integer indexes set in onProgressUpdate. prevTag falls back to 0 when
        // nothing was selected, and is only used when prevMarker is set.
        TARGET_TAG = (int) (marker.getTag());
        int prevTag = prevMarker != null ? (int) (prevMarker.getTag()) : 0;
        // Street view follows the selection only when it is already open and the panorama exists.
        // Otherwise it is closed.
        if (mStreetViewPanorama != null && mStreetViewContainer.getVisibility() == View.VISIBLE) {
            showStreetView(true);
        } else {
            showStreetView(false);
        }
        // Selecting the same marker again leaves the icons as they are.
        if (!(marker.equals(prevMarker))) {
            // The first node gets the large start icon. The last node keeps its end icon because
            // nothing sets it here.
            if (TARGET_TAG == 0 || TARGET_TAG == (mMarkerList.size() - 1)) {
                if (TARGET_TAG == 0) {
                    marker.setIcon(startLargeDescriptor);
                }
                // The previous marker goes back to its small icon unless it was the last node.
                // With numbered markers on, icons are left alone so the number icons stay.
                if (prevMarker != null && (prevTag != mMarkerList.size() - 1)) {
                    if (!settingCommon.getIsShowNumberMarker()) {
                        boolean isLBS = mTLGInfoList.get(prevTag).getType().equals("LBS");
                        prevMarker.setIcon(isLBS ? originLBSDescriptor : originDescriptor);
                    }
                }
            } else {
                // Middle nodes are enlarged only when numbered markers are off, using the LBS or
                // normal large icon that matches the node type.
                if (!settingCommon.getIsShowNumberMarker()) {
                    boolean isLBS = mTLGInfoList.get(TARGET_TAG).getType().equals("LBS");
                    marker.setIcon(isLBS ? largeLBSDescriptor : largeDescriptor);
                }
                if (prevMarker != null && (prevTag != mMarkerList.size() - 1)) {
                    if (!settingCommon.getIsShowNumberMarker()) {
                        boolean isLBS = mTLGInfoList.get(prevTag).getType().equals("LBS");
                        prevMarker.setIcon(isLBS ? originLBSDescriptor : originDescriptor);
                    }
                }
            }
            // A previous first node always gets its small start icon back, even with numbered
            // markers on.
            if (prevMarker != null && prevTag == 0) {
                prevMarker.setIcon(startDescriptor);
            }
        }
        prevMarker = marker;
        showNodeInfo(TARGET_TAG, targetLat, targetLng);
        // Returning false lets the map also run its default marker click handling.
        return false;
    }

    private void showNodeInfo(final int TARGET_TAG, double target_lat, double target_lng) {
        // The index is used directly in mTLGInfoList, which relies on marker tags matching list
        // positions.
        if (mTLGInfoList != null && mTLGInfoList.size() > 0) {
            infoDirection.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    ipet_common.compass_direction_img(mTLGInfoList.get(TARGET_TAG).getDirection()), null));
            info_time.setText(parseDateTime(mTLGInfoList.get(TARGET_TAG).getUTCTime()));
            // Shows the one-based position and the node count, for example "3/10".
            info_number.setText((TARGET_TAG + 1) + "/" + mTLGInfoList.size());
            // The address is looked up in the background, and the field is filled when the result
            // arrives.
            new GeoLatLngToAddressAsyncTask(this, target_lat, target_lng) {
                @Override
                public void getReturnAddress() {
                    info_address.setText(returnAddress + "\n");
                }
            }.execute();
            mGsmSignal.setText(ipet_common.gsm_power_level(this, mTLGInfoList.get(TARGET_TAG).getCSQ()));
            // Metric shows the stored strings with units. Imperial passes both distance and speed
            // through convertKphToMph and formats them to at most two decimals.
            if (settingCommon.getIsUnitMetric()) {
                mDistance.setText(mTLGInfoList.get(TARGET_TAG).getDistance() + " km");
                mSpeed.setText(mTLGInfoList.get(TARGET_TAG).getSpeed() + " km/h");
            } else {
                mDistance.setText(nf.format(UnitCommon.convertKphToMph(mTLGInfoList.get(TARGET_TAG).getDistance())) + " miles");
                mSpeed.setText(nf.format(UnitCommon.convertKphToMph(mTLGInfoList.get(TARGET_TAG).getSpeed())) + " mph");
            }
            mVoltage.setText(mTLGInfoList.get(TARGET_TAG).getVoltage() + " V");
            mSatelliteSignal.setText(ipet_common.gps_power_level(this, mTLGInfoList.get(TARGET_TAG).getGPSSignal(), mTLGInfoList.get(TARGET_TAG).getGlonassSignal()));
            setSatelliteChart(mTLGInfoList.get(TARGET_TAG).getGPSNo(), mTLGInfoList.get(TARGET_TAG).getGPSSignal(),
                    mTLGInfoList.get(TARGET_TAG).getGlonassSNo(), mTLGInfoList.get(TARGET_TAG).getGlonassSignal());
        }
    }

    private String parseDateTime(String dateTime) {
        // Converts the UTC time to the local time zone before it is formatted for display.
        dateTime = TimeCommon.convertUtcZeroToLocalTimezone(dateTime);
        return ipet_common.convertDisplayTime(dateTime);
    }

    /**
     * The chart always has 12 bars. IDs and signals are "|"-separated, zeros are dropped, and GPS
     * entries come before GLONASS. Labels and heights are then paired by position. For example,
     * GPSNo "5|0|12" with GPSSignal "33|0|20" gives bars "5"=33 and "12"=20, followed by 10 empty
     * bars. Satellites past the twelfth are left out.
     */
    private void setSatelliteChart(String GPSNo, String GPSSignal, String GlonassSNo, String GlonassSignal) {
        // split takes a regex, so the pipe is escaped. "5|0|12" gives ["5", "0", "12"].
        String[] gpsNo = GPSNo.split("\\|");
        int[] gpsSignal = getNumberArrayFromString(GPSSignal);
        String[] glonassSNO = GlonassSNo.split("\\|");
        int[] glonassSignal = getNumberArrayFromString(GlonassSignal);
        List<String> xData = new ArrayList<>();
        String[] xAxis = new String[12];
        // Twelve slots start as empty labels and zero heights, so slots with no satellite draw as
        // blank bars.
        Arrays.fill(xAxis, "");
        List<Integer> yData = new ArrayList<>();
        int[] yAxis = new int[12];
        Arrays.fill(yAxis, 0);
        List<BarEntry> barEntries = new ArrayList<>();

        for (String no : gpsNo) {
            if (!no.equals("0")) {
                xData.add(no);
            }
        }
        for (String no : glonassSNO) {
            if (!no.equals("0")) {
                xData.add(no);
            }
        }
        for (int no : gpsSignal) {
            if (no != 0) {
                yData.add(no);
            }
        }
        for (int no : glonassSignal) {
            if (no != 0) {
                yData.add(no);
            }
        }

        // Labels and heights are copied separately, each capped at 12 slots.
        for (int k = 0; k < xData.size() && k < xAxis.length; k++) {
            xAxis[k] = xData.get(k);
        }
        for (int k = 0; k < yData.size() && k < yAxis.length; k++) {
            yAxis[k] = yData.get(k);
        }

        for (int y = 0; y < xAxis.length; y++) {
            // The int height becomes a float for the entry, and the label is stored as the entry's
            // data.
            float data = Float.parseFloat(String.valueOf(yAxis[y]));
            barEntries.add(new BarEntry(y, data, xAxis[y]));
        }

        // Bars sit at x 0 to 11, and the formatter turns each x value back into that slot's label.
        mSatelliteChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return xAxis[(int) value];
            }
        });

        SatelliteDataSet satelliteDataSet = new SatelliteDataSet(barEntries, "GPS Signal Strength");
        List<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(satelliteDataSet);
        BarData barData = new BarData(dataSets);

        mSatelliteChart.setData(barData);
        mSatelliteChart.notifyDataSetChanged();
        mSatelliteChart.invalidate();
    }

    /**
     * Bar data set with two colours chosen by signal strength, without value labels.
     */
    private class SatelliteDataSet extends BarDataSet {

        public SatelliteDataSet(List<BarEntry> yVals, String label) {
            super(yVals, label);
            setDrawValues(false);
            // The Context overload turns the colour resource ids into colour values, so mColors
            // holds real colours.
            setColors(new int[]{R.color.sap_green, R.color.dark_lavender}, GpsHistoryPage.this);
        }

        @Override
        public int getColor(int index) {
            // A signal above 30 uses the first colour and anything else the second. 33 is green
            // and 30 is lavender.
            if (getEntryForIndex(index).getY() > 30) {
                return mColors.get(0);
            } else {
                return mColors.get(1);
            }
        }
    }

    /**
     * Splits on "|" and parses each numeric piece. A non-numeric piece stays 0, so "33|x|20" gives
     * [33, 0, 20], and the chart's zero filter then drops it.
     */
    private int[] getNumberArrayFromString(String val) {
        String[] nums = val.split("\\|");
        int[] nos = new int[nums.length];
        for (int k = 0; k < nums.length; k++) {
            if (JavaCommon.isNumber(nums[k])) {
                nos[k] = Integer.parseInt(nums[k]);
            }
        }
        return nos;
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // The panorama starts at the last stored location until a node is selected.
        double[] mStartPos = MapCommon.readLastLatLng();
        panorama.setPosition(new LatLng(mStartPos[0], mStartPos[1]));
        this.mStreetViewPanorama = panorama;
        // Turning off panning, zoom and navigation means the view changes only through setPosition
        // in showStreetView.
        mStreetViewPanorama.setPanningGesturesEnabled(false);
        mStreetViewPanorama.setZoomGesturesEnabled(false);
        mStreetViewPanorama.setUserNavigationEnabled(false);
        mStreetViewPanorama.setOnStreetViewPanoramaChangeListener(this);
    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
        // A null location, or one without links, is treated as no panorama found, so the error
        // message replaces the street view frame.
        if (streetViewPanoramaLocation != null && streetViewPanoramaLocation.links != null) {
            mStreetViewFrame.setVisibility(View.VISIBLE);
            mStreetViewErrorMsg.setVisibility(View.GONE);
        } else {
            mStreetViewFrame.setVisibility(View.GONE);
            mStreetViewErrorMsg.setVisibility(View.VISIBLE);
        }
    }
}
