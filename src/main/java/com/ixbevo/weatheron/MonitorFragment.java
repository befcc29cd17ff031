/*
 * Shows a ten-day hourly weather view that sets forecast values fetched from a web API beside
 * stored readings (BleData), and uploads readings that have not been synced. onCreateView purges
 * old rows and loads recent readings. aggregateHourly averages those readings per hour and hands
 * them to the HourStatusView. onResume calls loadIfEmpty, which builds the date labels and
 * requests the forecast from six days back to three days ahead. The view reports the hour under
 * its cursor through onHourChanged, which writes both values for the metric chosen by the four
 * status buttons and keeps the date label and popup selection in step.
 */
package com.ixbevo.weatheron;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.ListPopupWindow;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACMsg;
import com.ixbevo.adapter.HistoryAdapter;
import com.ixbevo.data.BleData;
import com.ixbevo.data.ForecastData;
import com.ixbevo.data.WeekHourStatus;
import com.ixbevo.database.BleDataStore;
import com.ixbevo.net.HttpUtils;
import com.ixbevo.ui.HourStatusView;
import com.ixbevo.ui.MlogTextView;
import com.ixbevo.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MonitorFragment extends android.support.v4.app.Fragment implements View.OnClickListener, HourStatusView.OnHourChangeListener {

	/**
	 * When true, each aggregation also logs the hourly key of every stored reading and each
	 * averaged record.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "MonitorFragment";

	private String cityCode;
	private WeekHourStatus cityInfo;

	HourStatusView hourStatusView;
	List<ForecastData> hourDataList;

	private TextView tempText, humText;
	private TextView preText, uviText;

	private MlogTextView realText, forecastText;

	TextView historyDate;
	ListPopupWindow datePopup;
	HistoryAdapter dateAdapter;
	private ArrayList<BleData> historyData;

	/**
	 * Pattern yyyyMMddHH both keys readings into hourly buckets and parses ForecastData times in
	 * onHourChanged.
	 */
	private SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMddHH", Locale.CHINA);
	private SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd", Locale.CHINA);

	/**
	 * Used for the dateList entries, the date label and the lookup in indexOfDate, so all three
	 * must use this one pattern for a match.
	 */
	private String dateTitlePattern = "dd/MM EE";
	private String dayPattern = "yyyyMMdd";
	private String weekPattern = "EE";

	/**
	 * 0 is temperature, 1 humidity, 2 pressure and 3 UV; the status buttons set it and
	 * onHourChanged reads it to pick which value to show.
	 */
	private int selectedIndex = 0;

	/**
	 * Filled newest first: today+3 at index 0, today at index 3 and six days ago at index 9, the
	 * reverse order of weekTitles.
	 */
	List<String> dateList = new ArrayList<>();
	/**
	 * Ten slots: index 0 is six days ago, 6 is today and 9 is three days ahead; fetchForecast
	 * fills them and passes them to the view as column titles.
	 */
	private String[] weekTitles = new String[10];

	/**
	 * Rounds to one decimal place, e.g. 23.46 becomes 23.5.
	 */
	private NumberFormat decimalFormat = new DecimalFormat("#0.0");

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_monitor, container, false);
		long startTime = System.currentTimeMillis();
		hourStatusView = (HourStatusView) view.findViewById(R.id.hourStatus);
		hourStatusView.setOnHourChangeListener(this);

		historyDate = (TextView) view.findViewById(R.id.monitor_history_date);
		tempText = (TextView) view.findViewById(R.id.status_temp);
		tempText.setOnClickListener(this);
		humText = (TextView) view.findViewById(R.id.status_hum);
		humText.setOnClickListener(this);
		preText = (TextView) view.findViewById(R.id.status_pre);
		preText.setOnClickListener(this);
		uviText = (TextView) view.findViewById(R.id.status_uvi);
		uviText.setOnClickListener(this);
		realText = (MlogTextView) view.findViewById(R.id.monitor_real);
		forecastText = (MlogTextView) view.findViewById(R.id.monitor_pre);

		Calendar today = Calendar.getInstance();

		// The label starts on today until onHourChanged replaces it with the date under the
		// cursor.
		String dateTitle = "" + DateFormat.format(dateTitlePattern, today);
		historyDate.setText(dateTitle);
		historyDate.setOnClickListener(this);

		// Purging first keeps expired rows out of the query below and out of the upload done in
		// aggregateHourly.
		BleDataStore.getInstance(getActivity()).deleteOldData();

		historyData = BleDataStore.getInstance(getActivity()).queryRecentData();

		/**
		 * It's the data in hourly
		 */
		ArrayList<BleData> data = aggregateHourly();
		// aggregateHourly also sends unsynced readings, so creating this view starts an upload
		// when an account is logged in.
		hourStatusView.setHisMonitData(data);

		if (DEBUG) {
			Log.i(TAG, "time cost:" + (System.currentTimeMillis() - startTime));
			Log.i(TAG, "his data size:" + historyData.size());
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests the forecast on each resume for as long as hourDataList is null or empty.
		loadIfEmpty();
	}

	/**
	 * Re-reads stored readings and rebuilds the hourly averages; as in onCreateView, this also
	 * sends readings whose uploaded field is still empty.
	 */
	public void reloadHistory() {
		historyData = BleDataStore.getInstance(getActivity()).queryRecentData();
		ArrayList<BleData> data = aggregateHourly();
		hourStatusView.setHisMonitData(data);
	}

	public void fetchForecast() {
		if (DEBUG)
			Log.i(TAG, "refreshData");
		String forecastUrl;
		// Without a known location nothing is requested, and dateList and weekTitles keep their
		// previous contents.
		if (WeatherOnActivity.location != null) {
			forecastUrl = AppConfig.apiUrl(getActivity(), AppConfig.WEATHER_API, "http://api.forecast.example:8000/api/weather/v1/hw/fc/coor/" + WeatherOnActivity.location.getLongitude() + "/" + WeatherOnActivity.location.getLatitude() + "/t/");
		} else {
			return;
		}
		long start = System.currentTimeMillis();

		long current = System.currentTimeMillis();
		// The last day of the request range, three days ahead; 259,200,000 ms still fits in an
		// int.
		long afterThreeDays = 1000 * 60 * 60 * 24 * 3 + current;
		String end = "" + DateFormat.format(dayPattern, afterThreeDays);

		// weekTitles is filled from slot 9 downward: the three future days take 9, 8 and 7, today
		// takes 6, and past days take 5 to 0.
		int indexW = 9;
		dateList.clear();
		for (int i = 3; i > 0; i--) {
			Date d = new Date(current + 1000 * 60 * 60 * 24 * i);

            String fDate = "" + DateFormat.format(dateTitlePattern, d);
            dateList.add(fDate);
            weekTitles[indexW] = "" + DateFormat.format(weekPattern, d);

            indexW--;
        }

		// today
		String fDate = "" + DateFormat.format(dateTitlePattern, current);
		// Today lands at dateList index 3, the index the popup preselects on its first show.
		dateList.add(fDate);
		weekTitles[indexW] = "" + DateFormat.format(weekPattern, current);
		indexW--;

		String startDay = null;
		// Six past days; the sixth one back becomes startDay, so the request covers ten days, from
		// six days ago through three days ahead.
		for (int i = 1; i < 7; i++) {
			Date d = new Date(current - 1000 * 60 * 60 * 24 * i);

			String pastDate = "" + DateFormat.format(dateTitlePattern, d);
			dateList.add(pastDate);
			weekTitles[indexW] = "" + DateFormat.format(weekPattern, d);
			indexW--;

			if (i == 6) {
				startDay = DateFormat.format(dayPattern, d).toString();
			}
		}
		if (DEBUG) {
			Log.i(TAG, "time cost:" + (System.currentTimeMillis() - start));
		}

		// Appends the range as startDay/end.json, both in yyyyMMdd form.
		forecastUrl += startDay + "/" + end + ".json";
		Log.i(TAG, "getActivity()=null:" + (getActivity() == null));
		Log.i(TAG, "url:" + forecastUrl);
		HttpUtils.get(getActivity(), forecastUrl, new MonitorDataCallback(MonitorFragment.this));

		// Titles are set right after the request is issued, whatever its result.
		hourStatusView.setTitles(weekTitles);
	}


	public void loadIfEmpty() {
		if (hourDataList == null || hourDataList.size() == 0) {
			fetchForecast();
		}
	}

	/**
	 * Draws the forecast hours, then moves the cursor to day slot 6, which is today.
	 */
	void showHourlyData(List<ForecastData> hourItems) {
		hourStatusView.setData(hourItems);
		setCurrentHour(6);
	}

	/**
	 * day is a weekTitles slot; the cursor is placed at the current clock time within that day.
	 */
	public void setCurrentHour(int day) {
		if (getActivity() != null) {
			// get the current hour of day
			int hour = 0;
			int min = 0;
			Calendar c = Calendar.getInstance();
			hour = c.get(Calendar.HOUR_OF_DAY);
			min = c.get(Calendar.MINUTE);
			// Slot 9, the last forecast day, is placed at its midnight rather than at the current
			// time.
			if (day == 9) {
				hour = 0;
				min = 0;
			}

			// Position is in hours from the start of slot 0: at 14:30 with day 6 it is 30/60 + 14
			// + 144 = 158.5.
			hourStatusView.setHour(min / 60f + (hour + day * 24));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.monitor_history_date:
				/**
				 * popupwindow list show date
				 */
				if (datePopup == null) {
					// The first click builds the popup, shows it with today (dateList index 3)
					// selected, and replaces the range listener set in setupDatePopup with a
					// MonitorTimeItemClickListener.
					setupDatePopup(v);
					datePopup.show();
					dateAdapter.setSelectedIndex(3);
					datePopup.setOnItemClickListener(new MonitorTimeItemClickListener(this));
				} else {
					// Later clicks toggle the popup. A popup first built from onHourChanged comes
					// straight here and keeps the range listener.
					if (datePopup != null && datePopup.isShowing()) {
						datePopup.dismiss();
					} else {
						datePopup.show();
					}
				}

				break;
			case R.id.status_temp:
				// Each button sets selectedIndex and the view's ShowType, highlights itself and
				// resets the other three to the unselected colours.
				selectedIndex = 0;
				hourStatusView.setShowType(HourStatusView.ShowType.TEMP);
				tempText.setTextColor(getResources().getColor(R.color.white));
				tempText.setBackgroundResource(R.color.bm_status_selected);
				humText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				humText.setBackgroundResource(R.color.bm_status_nonsel);
				preText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				preText.setBackgroundResource(R.color.bm_status_nonsel);
				uviText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				uviText.setBackgroundResource(R.color.bm_status_nonsel);
				break;
			case R.id.status_hum:
				selectedIndex = 1;
				hourStatusView.setShowType(HourStatusView.ShowType.HUM);
				humText.setTextColor(getResources().getColor(R.color.white));
				humText.setBackgroundResource(R.color.bm_status_selected);
				tempText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				tempText.setBackgroundResource(R.color.bm_status_nonsel);
				preText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				preText.setBackgroundResource(R.color.bm_status_nonsel);
				uviText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				uviText.setBackgroundResource(R.color.bm_status_nonsel);
				break;
			case R.id.status_pre:
				selectedIndex = 2;
				hourStatusView.setShowType(HourStatusView.ShowType.WIND);
				preText.setTextColor(getResources().getColor(R.color.white));
				preText.setBackgroundResource(R.color.bm_status_selected);
				tempText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				tempText.setBackgroundResource(R.color.bm_status_nonsel);
				humText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				humText.setBackgroundResource(R.color.bm_status_nonsel);
				uviText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				uviText.setBackgroundResource(R.color.bm_status_nonsel);
				break;
			case R.id.status_uvi:
				selectedIndex = 3;
				hourStatusView.setShowType(HourStatusView.ShowType.AQI);
				uviText.setTextColor(getResources().getColor(R.color.white));
				uviText.setBackgroundResource(R.color.bm_status_selected);
				tempText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				tempText.setBackgroundResource(R.color.bm_status_nonsel);
				humText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				humText.setBackgroundResource(R.color.bm_status_nonsel);
				preText.setTextColor(getResources().getColor(R.color.bm_status_txt));
				preText.setBackgroundResource(R.color.bm_status_nonsel);
				break;
		}
	}

	/**
	 * The adapter wraps dateList, so the popup lists the dates from the latest fetchForecast; it
	 * is sized to the anchor's width.
	 */
	private void setupDatePopup(View anchor) {
		datePopup = new ListPopupWindow(getContext());

		dateAdapter = new HistoryAdapter(getContext(), dateList);
		datePopup.setAdapter(dateAdapter);
		datePopup.setWidth(anchor.getWidth());
		datePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		datePopup.setAnchorView(anchor);

		datePopup.setOnItemClickListener(new MonitorRangeItemClickListener(this));
	}

	/**
	 * Called by the view for the hour under the cursor: fdata gives the forecast value and bledata
	 * the averaged reading, which may be null and then shows as "--".
	 */
	@Override
	public void onHourChanged(int active, ForecastData fdata, BleData bledata) {
		Log.i(TAG, "onHourChange:" + fdata.toString());
		StringBuilder bldTxt = new StringBuilder();
		StringBuilder bldTitle = new StringBuilder();

		// Both texts are a short label line followed by the value; the label lengths below set
		// where the 16dp span ends and the 60dp span begins.
		bldTitle.append("\u5929\u6c14\u9884\u62a5").append("\n");
		bldTxt.append("WEATHER-ON");
		bldTxt.append("\n");
		try {
			switch (selectedIndex) {
				case 0:
					bldTitle.append(fdata.getTmp());
					if (bledata == null) {
						bldTxt.append("--");
					} else {
						// E.g. "21.456" is shown as 21.5.
						bldTxt.append(decimalFormat.format(Double.parseDouble(bledata.getTemp())));
					}

					break;

				case 1:
					bldTitle.append(fdata.getRh());
					if (bledata == null) {
						bldTxt.append("--");
					} else {
						bldTxt.append(decimalFormat.format(Double.parseDouble(bledata.getHumidity())));
					}


					break;
				case 2:
					bldTitle.append(fdata.getP());
					if (bledata == null) {
						bldTxt.append("--");
					} else {
						// The stored pressure is divided by 100, e.g. 101325 is shown as 1013.3.
						bldTxt.append(decimalFormat.format(Double.parseDouble(bledata.getPressure()) / 100));
					}


					break;
				case 3:
					bldTitle.append(fdata.getUvg());
					if (bledata == null) {
						bldTxt.append("--");
					} else {
						bldTxt.append(decimalFormat.format(Double.parseDouble(bledata.getUvi())));
					}

					break;
			}
		} catch (NumberFormatException e) {
			// A reading that fails to parse leaves the value line empty; the spans are still
			// applied.
			Log.e(TAG, e.toString());
		}

		SpannableString msp = new SpannableString(bldTxt.toString());
		msp.setSpan(new AbsoluteSizeSpan(16, true), 0, "WEATHER-ON".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new AbsoluteSizeSpan(60, true), "WEATHER-ON".length(), msp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString tSp = new SpannableString(bldTitle.toString());
		tSp.setSpan(new AbsoluteSizeSpan(16, true), 0, "\u5929\u6c14\u9884\u62a5".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tSp.setSpan(new AbsoluteSizeSpan(60, true), "\u5929\u6c14\u9884\u62a5".length(), tSp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		forecastText.setText(tSp);
		realText.setText(msp);
		Calendar cal = Calendar.getInstance();
		try {
			// The forecast time is in yyyyMMddHH form and is rewritten in dateTitlePattern so it
			// can match a dateList entry.
			Date d = hourFormat.parse(fdata.getTime());
			cal.setTime(d);
			String date = "" + DateFormat.format(dateTitlePattern, cal);
			historyDate.setText(date);

			// The cursor can move before the date label is ever clicked, so the popup is built
			// here to give dateAdapter a target.
			if (datePopup == null) {
				setupDatePopup(historyDate);
			}

			// Selects -1 when the hour falls outside the ten listed dates.
			dateAdapter.setSelectedIndex(indexOfDate(date));
		} catch (ParseException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * @param date : formatted with dateTitlePattern
	 * @return index of the date in dateList, or -1 if absent
	 */
	private int indexOfDate(String date) {
		for (int i = 0; i < dateList.size(); i++) {
			if (dateList.get(i).equals(date)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Averages historyData per hour and, as a side effect, uploads records whose uploaded field is
	 * empty; historyData must be loaded before calling.
	 */
	public ArrayList<BleData> aggregateHourly() {
		ArrayList<BleData> hourlyData = new ArrayList<BleData>();
		ArrayList<BleData> dataToUplodad = new ArrayList<BleData>();
		long startTime = System.currentTimeMillis();
		LinkedHashMap<String, ArrayList<BleData>> bleDataMap = new LinkedHashMap<String, ArrayList<BleData>>();

		for (int i = 0; i < historyData.size(); i++) {
			BleData record = historyData.get(i);
			// All readings in one clock hour share the same yyyyMMddHH key.
			String time = "" + DateFormat.format(hourFormat.toPattern(), record.getTime());
			if (DEBUG) {
				Log.i(TAG, "time:" + time);
			}
			ArrayList<BleData> hourRecords = bleDataMap.get(time);
			if (hourRecords == null) {
				hourRecords = new ArrayList<>();
			}
			hourRecords.add(record);
			// records without a sync state have not been uploaded yet
			if (TextUtils.isEmpty(record.getUploaded())) {
				dataToUplodad.add(record);
			}


			// Removing before put moves the key to the end of the insertion order, so buckets are
			// iterated in the order of each hour's latest record.
			bleDataMap.remove(time);
			bleDataMap.put(time, hourRecords);
		}

		for (String key : bleDataMap.keySet()) {

			ArrayList<BleData> dataList = bleDataMap.get(key);
			BleData data = new BleData();
			double pressure = 0;
			double temp = 0;
			double hum = 0;
			double uvi = 0;

			for (int i = 0; i < dataList.size(); i++) {
				// Empty values count as 0 but still count toward the divisor: temperatures 20,
				// empty and 22 average to 14.0. A non-empty value that does not parse throws
				// NumberFormatException out of this method.
				pressure += Double.parseDouble(TextUtils.isEmpty(dataList.get(i).getPressure()) ? "0" : dataList.get(i).getPressure());
				temp += Double.parseDouble(TextUtils.isEmpty(dataList.get(i).getTemp()) ? "0" : dataList.get(i).getTemp());
				uvi += Double.parseDouble(TextUtils.isEmpty(dataList.get(i).getUvi()) ? "0" : dataList.get(i).getUvi());
				hum += Double.parseDouble(TextUtils.isEmpty(dataList.get(i).getHumidity()) ? "0" : dataList.get(i).getHumidity());
			}

			data.setPressure("" + pressure / dataList.size());
			data.setTemp("" + temp / dataList.size());
			data.setHumidity("" + hum / dataList.size());
			// Each averaged record takes the time of the first reading in its bucket.
			data.setTime(dataList.get(0).getTime());
			data.setUvi("" + uvi / dataList.size());
			hourlyData.add(data);
		}

		if (DEBUG) {
			for (BleData record : hourlyData) {
				Log.d(TAG, record.toString());
			}
			Log.i(TAG, "time cost:" + (System.currentTimeMillis() - startTime));
			Log.i(TAG, "result size:" + hourlyData.size());
			Log.i(TAG, "data size to uplodat:" + dataToUplodad.size());
		}

		if (dataToUplodad.size() > 0) {
			String addr = AppUtils.getPreference(getActivity(), "BM_STATE_ADDR");
			// E.g. AA:BB:CC:DD:EE:FF becomes aabbccddeeff, which is used as the device id in each
			// message.
			addr = addr.replaceAll(":", "").toLowerCase().trim();

			// Each message carries at most 200 records.
			LinkedHashMap<Integer, List<BleData>> listMap = splitIntoBatches(dataToUplodad, 200);
			for (Map.Entry<Integer, List<BleData>> entry : listMap.entrySet()) {
				Integer key = entry.getKey();
				List<BleData> value = entry.getValue();

				if (!TextUtils.isEmpty(addr)) {
					if (DEBUG) {
						Log.i(TAG, "device id:" + addr);
						Log.v(TAG, "size:" + value.size());
					}
					ACMsg msg = AppUtils.buildCachedStoreArrayMessage(value, addr);
					// Batches are sent only when an account is logged in. DataUploadCallback
					// receives the address, the batch and the full pending list.
					if (AC.accountMgr().isLogin()) {
						AC.sendToService("YOUR_SERVICE_NAME", "WeatherLog", 1, msg, new DataUploadCallback(this, addr, value, dataToUplodad));
					}
				} else {
					if (DEBUG) {
						Log.e(TAG, "adddress is null");
					}
				}
			}
		}
		return hourlyData;
	}

	/**
	 * Splits list into consecutive batches keyed 1, 2 and so on, in order, none larger than
	 * batchSize. A list shorter than batchSize is returned as the same list object under key 1, so
	 * an empty list gives one empty batch.
	 */
	private LinkedHashMap<Integer, List<BleData>> splitIntoBatches(List<BleData> list, int batchSize) {
		LinkedHashMap<Integer, List<BleData>> listMap = new LinkedHashMap<Integer, List<BleData>>();
		if (list.size() < batchSize) {
			listMap.put(1, list);
		} else {
			int mark = batchSize;
			int key = 1;
			for (int i = 0; i < list.size(); i++) {
				List<BleData> vals = listMap.get(key);
				if (vals == null) {
					vals = new ArrayList<>();
				}

				// mark counts down the slots left in the current batch; at 1 the current element
				// completes the batch and the next element starts a new key.
				if (mark == 1) {
					vals.add(list.get(i));
					listMap.remove(key);
					listMap.put(key, vals);
					if (DEBUG) {
						Log.i(TAG, "split " + key + "size:" + vals.size());
					}
					key++;
					mark = batchSize;
				} else {
					vals.add(list.get(i));
					// Storing the list back keeps a newly created batch in the map.
					listMap.remove(key);
					listMap.put(key, vals);
				}
				mark--;
			}
			if (DEBUG) {
				Log.i(TAG, "split size:" + listMap.size());
			}
		}
		return listMap;
	}
}
