/*
 * A full-screen country picker dialog that reads a JSON array of country entries (name, dial code,
 * code) from the "country_code" asset into the shared countryObjs list, which the inner adapter
 * renders row by row. onCreateView inflates the layout, then onActivityCreated looks up the views,
 * loads the unfiltered list and attaches a text watcher that rebuilds the list on every edit,
 * keeping only names containing the typed text (case-insensitive) and highlighting the match.
 * findviews must run before readCountryData, because loading dereferences both quickEditText and
 * the list view. A concrete subclass supplies listViewClickInstance, which receives the tapped
 * row's index into the list as currently filtered.
 */
package com.jalravia.common;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalravia.icare.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SettingPhoneNumberSelectCodeFragment extends DialogFragment{
	protected ListView countryCodeListview;
	protected CountryCodeAdapter countryCodeAdapter;
	protected EditText quickEditText;
	protected class CountryObj {
		public String name;
		public String dial_code;
		public String code;
	}
	 /**
	  * Rebuilt in place by readCountryData and read directly by the adapter, so it must only be
	  * changed on the UI thread before the adapter is notified.
	  */
	 protected List<CountryObj> countryObjs = new ArrayList<CountryObj>();
	public SettingPhoneNumberSelectCodeFragment () {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No frame plus a fullscreen Holo theme makes the dialog cover the whole screen without a
		// title area.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is only non-null after onCreateView has returned, which is why the lookup
		// happens here rather than in onCreate.
		findviews();
		// A null keyword skips filtering and loads every entry.
		readCountryData(null);
		quickEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke re-reads and re-parses the whole asset rather than filtering the
				// previous result, so deleting characters widens the list again.
				readCountryData(quickEditText.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		countryCodeListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listViewClickInstance(position);							
			}
			
		});
	}
		/**
		 * position indexes countryObjs as currently filtered, not the full asset order.
		 */
		abstract public void listViewClickInstance(int position);

	private void readCountryData(String keyword) {
		try {
			// Cleared first so each call rebuilds from scratch; if parsing throws midway, the
			// entries added so far remain and are still shown.
			countryObjs.clear();
			ReadAssetsText readAssetsText = new ReadAssetsText(getActivity(), "country_code");
			String text = readAssetsText.start();
			JSONArray CountryJsonArray = new JSONArray(text);
			for(int i=0; i<CountryJsonArray.length(); i++){
				JSONObject countryObj = CountryJsonArray.getJSONObject(i);
				CountryObj eachCountryData = new CountryObj();
				eachCountryData.name = countryObj.getString("name");
				eachCountryData.dial_code = countryObj.getString("dial_code");
				eachCountryData.code = countryObj.getString("code");

				// Filtering applies only when a keyword is given and the box is non-empty, so
				// clearing the box restores all entries; for keyword "an", "Japan" is kept because
				// "JAPAN" contains "AN".
				if (keyword != null && quickEditText.getText().length() > 0) {
					if (eachCountryData.name.toUpperCase().contains(keyword.toUpperCase())) {
						countryObjs.add(eachCountryData);
					}
				}else {
					countryObjs.add(eachCountryData);
				}
			}
		}catch (Exception e) {
			// Read or parse errors are only logged; the adapter update below still runs.
			e.printStackTrace();
		}
		// The adapter is created on the first load and afterwards only notified, since it reads
		// countryObjs directly.
		if (countryCodeAdapter == null) {
			countryCodeAdapter = new CountryCodeAdapter ();
			countryCodeListview.setAdapter(countryCodeAdapter);
		} else {
			countryCodeAdapter.notifyDataSetChanged();
		}
	}
	
	private void findviews() {
		quickEditText = (EditText)getView().findViewById(R.id.quick_search_ed);
		countryCodeListview = (ListView)getView().findViewById(R.id.country_code_listview);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.select_country_code_dialog, container, false);
		return view;
	}
	
	private class CountryCodeAdapter extends BaseAdapter {
		BackgroundColorSpan backgroundColorSpan;
		
		public CountryCodeAdapter () {
			// One span object is shared by all rows; a new builder is made per row, so each row
			// gets its own placement of it.
			backgroundColorSpan = new BackgroundColorSpan (Color.rgb(240, 237, 168));
		}
		
		@Override
		public int getCount() {
			return countryObjs.size();
		}
		
		@Override
		public Object getItem(int position) {
			return countryObjs.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Standard row recycling: inflate and cache the three TextViews once per row view,
			// then reuse them via the tag.
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.country_code_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.name_tv);
				viewHolder.dialCodeTextView = (TextView)convertView.findViewById(R.id.dial_code_tv);
				viewHolder.codeTextView = (TextView)convertView.findViewById(R.id.code_tv);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}

			final SpannableStringBuilder styled = new SpannableStringBuilder(countryObjs.get(position).name);

			// The highlight follows the search box's current text, not the keyword the list was
			// filtered with.
			String nameKey = quickEditText.getText().toString();
			if (nameKey != null && nameKey.length() > 0 ) {
				int nameKeyLength = nameKey.length();
				int oldCountryNameLength = countryObjs.get(position).name.length();

				// Slides a window of the keyword's length over the name: for "Japan" and "an", i
				// runs 0 to 3 and matches at i = 3, spanning characters 3 to 5. A keyword longer
				// than the name gives no iterations.
				for (int i = 0; i < oldCountryNameLength - nameKeyLength + 1; i++) {
					String nameKeyTemp = nameKey.toUpperCase();
					String old_CountryName = countryObjs.get(position).name.toUpperCase();
					String old_CountryNameTmepCut = old_CountryName.substring(i, i + nameKeyLength);
					if (nameKeyTemp.equals(old_CountryNameTmepCut)) {
						// Setting the same span object again on the same builder moves it, so with
						// several matches only the last one stays highlighted.
						styled.setSpan(backgroundColorSpan, i, i + nameKeyLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						viewHolder.nameTextView.setText(styled);
						viewHolder.codeTextView.setText(countryObjs.get(position).code);
						viewHolder.dialCodeTextView.setText(countryObjs.get(position).dial_code);				
					}
				}
			}else{
				// With no search text the name is shown unstyled.
				viewHolder.nameTextView.setText(countryObjs.get(position).name);
				viewHolder.codeTextView.setText(countryObjs.get(position).code);
				viewHolder.dialCodeTextView.setText(countryObjs.get(position).dial_code);
			}

			return convertView;
		}
		/**
		 * Holds the row's TextViews so getView skips findViewById on recycled rows.
		 */
		private class ViewHolder {
			TextView nameTextView;
			TextView dialCodeTextView;
			TextView codeTextView;
		}
	}
}
