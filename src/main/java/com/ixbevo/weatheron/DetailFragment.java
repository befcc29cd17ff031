/*
 * Shows one weather quantity (temperature, humidity, pressure or UV) for a window of days in a
 * title strip, a dial and a curve, and uploads locally stored sensor readings. The title and curve
 * views call back into this fragment so each follows the other's day and position, and curve range
 * selections reach the dial through getValue. Creating the view applies the show type, which
 * requests the forecast over HTTP when the curve has no points. startComputing runs getResults on
 * a background thread: it averages stored readings per hour into the static results list and posts
 * them to the handler as MSG_OK. Readings not yet marked uploaded are sent in groups of up to 200,
 * but only when a device address is stored and the account is logged in.
 */
package com.ixbevo.weatheron;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACMsg;
import com.ixbevo.data.BleData;
import com.ixbevo.data.ForecastData;
import com.ixbevo.database.BleDataStore;
import com.ixbevo.net.HttpUtils;
import com.ixbevo.ui.CircleProgress;
import com.ixbevo.ui.DetailCurveView;
import com.ixbevo.ui.DetailDailView;
import com.ixbevo.ui.DetailTitleView;
import com.ixbevo.utils.AppUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetailFragment extends android.support.v4.app.Fragment implements DetailCurveView.OnHourChangeListener, DetailTitleView.OnPositionListener {

    private static final String TAG = "DetailFragment";

    /**
     * The what code of the message ComputeThread sends to the handler when hourly results are
     * ready.
     */
    private static final int MSG_OK = 1;

    public DetailFragment() {
    }

    public static final int SHOW_TYPE_TEMP = 0;
    public static final int SHOW_TYPE_HUMIDITY = 1;
    public static final int SHOW_TYPE_PRESSURE = 2;
    public static final int SHOW_TYPE_UV = 3;

    /**
     * Has source retention only, so it marks the int show-type parameters for readers and enforces
     * no range at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceOnly {

    }

    private static final String SHOW_TYPE_KEY = "PARAM_SHOW_TYPE";
    private int showType;

    /**
     * Static, so every instance shares this list, and it outlives the fragment; getResults returns
     * it as is whenever it is non-empty.
     */
    public static ArrayList<ForecastData> results = new ArrayList<>();

    private static final boolean DEBUG = true;

    /**
     * Latest stored reading, set in computeAndUpload only when more than one record is stored.
     */
    public static BleData lastData;
    private ArrayList<BleData> records;

    /**
     * Returns only the arguments Bundle, not a fragment, so the caller must pass it to
     * setArguments; onCreateView reads it and defaults to SHOW_TYPE_TEMP.
     */
    public static Bundle newInstance(@SourceOnly int showType) {
        Bundle args = new Bundle();
        args.putInt(SHOW_TYPE_KEY, showType);
        return args;
    }

    /**
     * Needs dialView and curveView to be set already, so it may only run after the views are found
     * in onCreateView.
     */
    public void applyShowType(@SourceOnly int showType) {
        this.showType = showType;
        dialView.setShowType(this.showType);
        curveView.setShowType(this.showType);

        if (curveView.getPoints(true).size() == 0) {

            loadWeatherData();
        }

        // Posted to the curve so it runs after that view's pending work; it selects the last point
        // as a single-point range, with no second point, which puts that value on the dial.
        curveView.post(new Runnable() {
            @Override
            public void run() {
                int last = curveView.getPoints(true).size() - 1;
                onRangeSelected(last, curveView.getPoint(last), null);
            }
        });
    }

    DetailTitleView titleView;
    DetailDailView dialView;

    DetailCurveView curveView;

    Dialog progressDialog;
    CircleProgress progress;
    List<ForecastData> summaries;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        Bundle bundle = getArguments();
        // getArguments() is dereferenced directly, so the fragment must be created with the Bundle
        // from newInstance or an equivalent one.
        this.showType = bundle.getInt(SHOW_TYPE_KEY, SHOW_TYPE_TEMP);
        titleView = (DetailTitleView) view.findViewById(R.id.title);
        dialView = (DetailDailView) view.findViewById(R.id.dial);
        curveView = (DetailCurveView) view.findViewById(R.id.detail);

        titleView.setListener(this);
        curveView.setOnHourChangeListener(this);

        applyShowType(showType);

        // Shown here and hidden by dismissProgress; showing it again while it is visible does
        // nothing.
        showProgress();
        return view;
    }

    int todayIndex=0; //标志当前天的索引

    /**
     * Fills the title strip with ten day labels and requests the forecast for that span, sending
     * the reply to DetailResponseCallback.
     */
    private void loadWeatherData() {

        SimpleDateFormat formatApi = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        SimpleDateFormat formatTitle = new SimpleDateFormat("MM/dd", Locale.CHINA);

        Calendar instance = Calendar.getInstance();
        List<String> days = new ArrayList<>();
        // get current time
        long currentTime = instance.getTimeInMillis();
        // The calendar keeps the current time of day, so after six days back and six forward it
        // should match currentTime again, normally at i = 6, which gets the today label and sets
        // todayIndex.
        instance.add(Calendar.DATE, -6); // 过去6天至未来3天
        String begin = formatApi.format(instance.getTime());
        int totalDays = 10;
        for (int i = 0; i < totalDays; i++) {
            long timeInMillis = instance.getTimeInMillis();
            String format = formatTitle.format(instance.getTime());
            if (currentTime == timeInMillis) {
                todayIndex = i;
                days.add("今天");
            } else {
                days.add(format);
            }

            instance.add(Calendar.DATE, 1);
        }

        Log.i(TAG, "today index:" + todayIndex);

        // After ten increments the calendar is ten days past begin, so with today as day 0 the
        // request covers day -6 through day +4.
        String end = formatApi.format(instance.getTime());

        // Set before the location check, so the day labels appear even when no forecast can be
        // requested.
        titleView.setDays(days, todayIndex);


        if (LandScapeActivity.currentLocation == null) return;
        double latitude = LandScapeActivity.currentLocation.getLatitude();
        double longitude = LandScapeActivity.currentLocation.getLongitude();

        String url = "http://api.weather.example:8000/api/weather/v1/hw/fc/coor/%s/%s/t/%s/%s.json";
        // Longitude goes before latitude in the path, followed by the begin and end dates in
        // yyyyMMdd form.
        String format = AppConfig.apiUrl(getContext(), AppConfig.WEATHER_API, String.format(Locale.CHINA, url, longitude, latitude, begin, end));

        HttpUtils.get(getContext(), format, new DetailResponseCallback(this));
    }

    @Override
    public void onDaySelected(int day) {
        // A day tapped in the title strip moves the curve, with animation; onPositionChanged
        // carries curve moves back to the title.
        curveView.setDay(day, true);
    }

    ForecastData firstSelected;
    ForecastData secondSelected;

    @Override
    public void onRangeSelected(int dataSize, ForecastData first, @Nullable ForecastData second) {

        firstSelected = first;
        secondSelected = second;

        dialView.setValues(getValue(first), getValue(second));
    }

    @Override
    public void onResume() {
        super.onResume();

        if( summaries==null ||  summaries.size()==0 ){
            loadWeatherData();
        }

    }

    @Override
    public void onPositionChanged(int position) {
        titleView.setCurrentPos(position, true);
    }

    /**
     * Picks the field that matches showType. A null point gives Float.MIN_VALUE, the smallest
     * positive float, which stands for a missing second value on the dial; an unknown type gives
     * 0.
     */
    float getValue(ForecastData data) {
        if (data == null)
            return Float.MIN_VALUE;
        float v = 0;
        switch (showType) {
            case SHOW_TYPE_TEMP: // 温度
                v = (float) data.getTmp();
                break;
            case SHOW_TYPE_HUMIDITY:  // 湿度
                v = (float) data.getRh();
                break;
            case SHOW_TYPE_PRESSURE:  //气压
                v = (float) data.getP();
                break;
            case SHOW_TYPE_UV: // 紫外线
                v = data.getUvg();
                break;
        }
        return v;
    }
    /**
     * Built when the fragment is constructed, so it belongs to that thread's Looper; ComputeThread
     * posts its results here.
     */
    private Handler handler = new DetailHandler(DetailFragment.this);

    /**
     * Computes only while the shared list is empty. Once it holds data, later calls return it
     * without rereading the store or uploading.
     */
    public ArrayList<ForecastData> getResults() {
        if (results.size() != 0) {
            return results;
        }

        computeAndUpload();
        return results;
    }

    ComputeThread computeThread;

    public void startComputing() {
        try {
            // A running thread is interrupted before a new one starts. The flag is true from the
            // thread's creation until run() ends, so a second forecast reply arriving before the
            // thread runs doesn't start another upload of the same records.
            if (computeThread != null && computeThread.computing) {
                computeThread.interrupt();
            }
            computeThread = null;
            computeThread = new ComputeThread();
            computeThread.start();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    class ComputeThread extends Thread{
        /**
         * Starts true so startComputing treats a thread as busy from creation onward, not just
         * after run() begins.
         */
        private volatile boolean computing = true;
        @Override
        public void run() {
            super.run();

            Log.d(TAG, "begin computing.");
            computing = true;
            ArrayList<ForecastData> results = getResults();
            Message message = Message.obtain();
            message.obj = results;
            message.what = MSG_OK;
            handler.sendMessage(message);
            computing = false;
            Log.d(TAG, "compute end.");
        }

        public boolean isComputing() {
            return computing;
        }
    }

    /**
     * Runs on ComputeThread, and rebuilds results from scratch on each call.
     */
    public void computeAndUpload() {
        // 按小时求平均值；未上传的记录上传云端
        records = BleDataStore.getInstance(getActivity())
                .queryRecentData();

        results.clear();

        List<BleData> data = new ArrayList<>();

        long t = System.currentTimeMillis();
        if (records.size() > 1) {
            lastData = records.get(records.size() - 1);

            curveView.setLastData(lastData);
        }

        LinkedHashMap<String, ArrayList<BleData>> map = new LinkedHashMap<>();

        // Groups records by local hour key, e.g. a reading at 14:37 on a given day goes under that
        // day's hour 14 key.
        for (int i = 0; i < records.size(); i++) {
            BleData daoData = records.get(i);
            long time = daoData.getTime();
            String hourKey = DateFormat.format("yyyyMMddHH", time).toString();

            Log.i(TAG, "time:" + hourKey);

            ArrayList<BleData> datas = map.get(hourKey);
            if (datas == null) {
                datas = new ArrayList<>();
            }
            datas.add(daoData);

            // Only records not yet marked as uploaded are collected for upload.
            if (TextUtils.isEmpty(daoData.getUploaded())) {
                data.add(daoData);
            }

            // Removing and reinserting moves the key to the end of the LinkedHashMap, so hours
            // iterate in the order of their most recently added record.
            map.remove(hourKey);
            map.put(hourKey, datas);
        }

        Iterator<String> timeIterator = map.keySet().iterator();
        while (timeIterator.hasNext()) {
            String time = timeIterator.next();
            ArrayList<BleData> datas = map.get(time);
            BleData hourAverage = new BleData();
            double pressure = 0;
            double temp = 0;
            double uvi = 0;
            double humidity = 0;
            // Empty fields are counted as 0 yet stay in the divisor, so one reading with no
            // temperature halves a two-reading hour's average temperature.
            for (int j = 0; j < datas.size(); j++) {
                pressure += Double.parseDouble(TextUtils.isEmpty(datas.get(j).getPressure()) ? "0" : datas.get(j).getPressure());
                temp += Double.parseDouble(TextUtils.isEmpty(datas.get(j).getTemp()) ? "0" : datas.get(j).getTemp());
                uvi += Double.parseDouble(TextUtils.isEmpty(datas.get(j).getUvi()) ? "0" : datas.get(j).getUvi());
                humidity += Double.parseDouble(TextUtils.isEmpty(datas.get(j).getHumidity()) ? "0" : datas.get(j).getHumidity());
            }
            // Stored pressure is in Pa; the forecast it is drawn against is in hPa.
            hourAverage.setPressure("" + pressure/datas.size()/100);
            hourAverage.setTemp("" + temp/datas.size());
            hourAverage.setHumidity("" + humidity/datas.size());
            // The hour average takes the time of the first reading in that hour.
            hourAverage.setTime(datas.get(0).getTime());
            hourAverage.setUvi("" + uvi/datas.size());

            ForecastData forecastData = hourAverage.toForecastData();
            Log.i(TAG, "time:" + time);
            Log.i(TAG, "compute result:" + hourAverage.toString());
            Log.d(TAG, forecastData.toString());
            results.add(forecastData);
        }

        Log.i(TAG, "time cost:" + (System.currentTimeMillis() - t));
        Log.i(TAG, "result size:" + results.size());
        Log.i(TAG, "data size to uplodat:" + data.size());

        if (data.size() > 0) {
            // The stored address is stripped of colons and lowercased; when it is empty nothing is
            // sent and only an error is logged for each group.
            String address = AppUtils.getPreference(getActivity(), "BM_STATE_ADDR")
                    .replaceAll(":", "").toLowerCase().trim();

            LinkedHashMap<Integer, List<BleData>> split = splitIntoGroups(data, 200);
            Iterator<Map.Entry<Integer, List<BleData>>> iterator = split.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<BleData>> next = iterator.next();
                Integer key = next.getKey();
                List<BleData> value = next.getValue();

                if (!TextUtils.isEmpty(address)) {
                    Log.i(TAG, "device id:" + address);
                    Log.v(TAG, "size:" + value.size());

                    ACMsg msg = AppUtils.buildCachedStoreArrayMessage(value, address);

                    // Groups are sent only while logged in; otherwise they are skipped silently
                    // and remain unmarked for a later pass.
                    if (AC.accountMgr().isLogin()) {

                        AC.sendToService("YOUR_SUBDOMAIN", "WeatherLog", 1, msg,
                                new SendPayloadCallback(DetailFragment.this, address, value, data));
                    }
                } else {
                    Log.e(TAG, "adddress is null");
                }
            }
        }
    }

    /**
     * Splits data into consecutive groups of up to count items, keyed from 1. With count 200, 450
     * items give 200, 200 and 50, and exactly 200 give one full group. A list shorter than count
     * is put in the map itself, not copied.
     */
    private LinkedHashMap<Integer, List<BleData>> splitIntoGroups(List<BleData> data, int count) {
        LinkedHashMap<Integer, List<BleData>> map = new LinkedHashMap<>();
        int index = 1;

        if (data.size() < count) {
            map.put(index, data);
        } else {

            int nextCount = count;
            for (int i = 0; i < data.size(); i++) {
                List<BleData> listTemp = map.get(index);
                if (listTemp == null) {
                    listTemp = new ArrayList<>();
                }

                // nextCount counts the slots left in the current group; the item that fills the
                // last slot closes the group and moves to the next key.
                if (nextCount != 1) {
                    listTemp.add(data.get(i));
                    map.remove(index);
                    map.put(index, listTemp);
                } else {
                    listTemp.add(data.get(i));
                    map.remove(index);
                    map.put(index, listTemp);
                    Log.i(TAG, "split " + index + "size:" + listTemp.size());

                    nextCount = count;
                    index++;
                    continue;
                }

                nextCount--;
            }

            Log.i(TAG, "split size:" + map.size());
        }

        return map;
    }

    /**
     * Creates the dialog once, cancelable by the user, and reuses it; the progress animation
     * starts only when the dialog is actually shown.
     */
    final void showProgress() {
        Log.i(TAG, "show progress dialog");
        if (progressDialog == null) {
            progressDialog = new Dialog(getContext(), R.style.weatherDialog);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.setCancelable(true);
            progress = (CircleProgress) progressDialog.findViewById(R.id.progress);
            progressDialog.setTitle("数据加载中...");
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
            progress.start();
        }
    }

    final void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    boolean busy = false;

}
