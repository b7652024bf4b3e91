/*
 * Shows a camera's current date and time, its NTP setting and its time zone, and lets the user
 * change the NTP setting and time zone. The device and its P2P connection data are taken from
 * static lists by indexes passed in the intent. Each onResume runs a GET worker, which builds the
 * fixed zone table, gives each entry a title and reads the camera's values; the UI thread then
 * fills the spinner and the widgets. The Apply button runs a SET worker, which sends the switch
 * state and the selected zone and then reads the values back. Both workers share the cgi client
 * and the selectTimeZone position.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.almevio.common.OnOneOffClickListener;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeSetting extends Activity {

    DeviceStructure device = null;
    P2pDataStructure p2pData = null;

    List<CameraTimeZone> cameraTimeZoneList = new ArrayList<>();
    /**
     * Position in cameraTimeZoneList of the chosen zone, or -1 before any is known. It is written
     * by the GET worker in the background, by the spinner listener on the UI thread, and read by
     * the SET worker.
     */
    int selectTimeZone = -1;

    ArrayAdapter<String> spinnerList;

    TextView textViewDateTime, textViewDateTimeNow, textViewTimeZone;
    Switch switchAutoNtp;
    Spinner spinnerTimeZone;
    Button buttonApply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_setting);
        getDevice();

        setUi();
    }

    /**
     * One entry of the fixed zone table: a java.util.TimeZone ID, a whole-hour offset from GMT,
     * the entry's list position, and a display title that stays empty until getTimeZoneData fills
     * it.
     */
    class CameraTimeZone {

        String location, title = "";
        int gmt, index;

        public CameraTimeZone(String location, int gmt, int index) {
            this.location = location;
            this.gmt = gmt;
            this.index = index;
        }
    }

    /**
     * Builds 57 entries with positions 0 to 56, e.g. position 11 is US/Eastern at -5. The position
     * is what goes to and comes from the camera as timeZoneIndex, so inserting or reordering
     * entries changes which zone an index means. The offsets are fixed here and do not follow
     * daylight saving.
     */
    private void setCameraTimeZoneStrings() {
        int index = 0;

        // Rebuilt on every query, so start from an empty list
        cameraTimeZoneList.clear();

        cameraTimeZoneList.add(new CameraTimeZone("Pacific/Kwajalein", -12, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Pacific/Midway", -11, index++));
        cameraTimeZoneList.add(new CameraTimeZone("US/Hawaii", -10, index++));

        cameraTimeZoneList.add(new CameraTimeZone("US/Alaska", -9, index++));

        cameraTimeZoneList.add(new CameraTimeZone("America/Tijuana", -8, index++));
        cameraTimeZoneList.add(new CameraTimeZone("US/Arizona", -7, index++));
        cameraTimeZoneList.add(new CameraTimeZone("US/Mountain", -7, index++));

        cameraTimeZoneList.add(new CameraTimeZone("US/Central", -6, index++));
        cameraTimeZoneList.add(new CameraTimeZone("America/Mexico_City", -6, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Canada/Saskatchewan", -6, index++));

        cameraTimeZoneList.add(new CameraTimeZone("America/Bogota", -5, index++));
        cameraTimeZoneList.add(new CameraTimeZone("US/Eastern", -5, index++));
        cameraTimeZoneList.add(new CameraTimeZone("America/Jamaica", -5, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Canada/Atlantic", -4, index++));
        cameraTimeZoneList.add(new CameraTimeZone("America/La_Paz", -4, index++));
        cameraTimeZoneList.add(new CameraTimeZone("America/Santiago", -4, index++));

        cameraTimeZoneList.add(new CameraTimeZone("America/Godthab", -3, index++));
        cameraTimeZoneList.add(new CameraTimeZone("America/Cayenne", -3, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Atlantic/South_Georgia", -2, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Atlantic/Azores", -1, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Africa/Casablanca", 0, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Europe/London", 0, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Europe/Amsterdam", 1, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Europe/Belgrade", 1, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Europe/Brussels", 1, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Europe/Sarajevo", 1, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Europe/Athens", 2, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Europe/Bucharest", 2, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Africa/Cairo", 2, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Africa/Harare", 2, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Europe/Helsinki", 2, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Israel", 2, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Asia/Baghdad", 3, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Europe/Moscow", 3, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Africa/Nairobi", 3, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Asia/Muscat", 4, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Asia/Baku", 4, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Asia/Yekaterinburg", 5, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Asia/Karachi", 5, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Asia/Calcutta", 5, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Asia/Almaty", 6, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Asia/Bangkok", 7, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Asia/Chongqing", 8, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Australia/Perth", 8, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Asia/Singapore", 8, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Asia/Taipei", 8, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Asia/Tokyo", 9, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Asia/Seoul", 9, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Asia/Yakutsk", 9, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Australia/Brisbane", 10, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Australia/Canberra", 10, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Pacific/Guam", 10, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Australia/Hobart", 10, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Asia/Vladivostok", 10, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Asia/Magadan", 11, index++));

        cameraTimeZoneList.add(new CameraTimeZone("Pacific/Auckland", 12, index++));
        cameraTimeZoneList.add(new CameraTimeZone("Pacific/Fiji", 12, index++));
    }

    private void getTimeZoneData() {
        // Maps each Java time zone ID to its long display name in the default locale.
        Map<String, String> timeZoneMap = new HashMap<>();
        String[] timeZoneIds = TimeZone.getAvailableIDs();
        for (int i = 0; i < timeZoneIds.length; i++) {
            TimeZone tz = TimeZone.getTimeZone(timeZoneIds[i]);
            // When a zone has no localized name, its display name holds a GMT or UTC offset
            // instead, and such zones are skipped. The table entry then falls back to its raw ID
            // as the title text.
            String region = tz.getDisplayName();
            // Only keep zones with a real localized name, not a bare offset
            if (region.contains("GMT") || region.contains("UTC"))
                continue;
            timeZoneMap.put(timeZoneIds[i], region);
        }

        for (int i = 0; i < cameraTimeZoneList.size(); i++) {
            CameraTimeZone cz = cameraTimeZoneList.get(i);
            String location;
            if (timeZoneMap.containsKey(cz.location))
                location = timeZoneMap.get(cz.location);
            else
                location = cz.location;
            int gmt = cz.gmt;
            // Sign and two-digit absolute offset, e.g. gmt -5 gives "GMT-05, " and gmt 0 gives
            // "GMT+00, ", followed by the display name or the ID.
            String title = String.format("GMT%s%02d, %s", gmt >= 0 ? "+" : "-", Math.abs(gmt), location);
            cz.title = title;
        }
    }

    /**
     * Only finds the views and sets their labels. The spinner gets its items later, in the GET
     * worker's onPostExecute, once the table and titles exist.
     */
    private void setUi() {
        textViewDateTime = (TextView) findViewById(R.id.textViewDateTime);
        textViewDateTime.setText(getString(R.string.camera) + " " + getString(R.string.dateTime));
        textViewDateTimeNow = (TextView) findViewById(R.id.textViewDateTimeNow);

        switchAutoNtp = (Switch) findViewById(R.id.switchAutoNtp);
        switchAutoNtp.setText(getString(R.string.selectNtp));

        textViewTimeZone = (TextView) findViewById(R.id.textViewTimeZone);
        textViewTimeZone.setText(getString(R.string.selectTimeZone));
        spinnerTimeZone = (Spinner) findViewById(R.id.spinnerTimeZone);

        buttonApply = (Button) findViewById(R.id.buttonApply);
        buttonApply.setText(getString(R.string.apply));
        buttonApply.setOnClickListener(applyOnClickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void getDevice() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 when a key is absent, so a missing key selects the first
            // list entry. Only an explicit -1 in either extra leaves both fields null.
            int deviceIndex = bundle.getInt("deviceIndex");
            int p2pIndex = bundle.getInt("p2pIndex");
            if (deviceIndex != -1 && p2pIndex != -1) {
                device = DeviceListStructure.deviceList.get(deviceIndex);
                p2pData = P2pManager.p2pDataList.get(p2pIndex);
            }
        } else {
            // With null fields, every worker skips the camera calls and shows the
            // connection-failure dialog instead.
            device = null;
            p2pData = null;
        }
    }

    private void queryInfo() {
        new DateTimeSettingWorker(WorkerType.GET).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on each resume, so returning to this screen refreshes the camera values and
        // rebuilds the table.
        queryInfo();
    }

    enum WorkerType {
        GET,
        SET
    }

    /**
     * Camera settings client shared by all workers of this activity. It is created once, by the
     * first worker that has a usable connection.
     */
    OptionSettingInterface.Cgi cgi = null;

    class DateTimeSettingWorker extends AsyncTask<Void, Void, Void> {

        ProgressDialog loadingDialog;
        String urlHead;

        WorkerType type;

        /**
         * Set when the device, the P2P data or the camera IP is missing. onPostExecute then shows
         * the failure dialog in place of the UI updates.
         */
        boolean showConnectFail = false;

        /**
         * Filled in the background by getDateTime and written to the widgets by setUiValue on the
         * UI thread.
         */
        boolean isNtp;
        String dateTime;

        public DateTimeSettingWorker(WorkerType type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
            // dismisses it, whatever the outcome.
            loadingDialog = new ProgressDialog(DateTimeSetting.this, R.style.Oem_dialog);
            loadingDialog.setTitle(getString(R.string.loading));
            loadingDialog.setMessage(getString(R.string.wait));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (device != null && p2pData != null && p2pData.cameraLocalIp != null) {
                urlHead = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/";
                // Later workers reuse this client, so a urlHead recomputed on a later run is not
                // passed to it.
                if (cgi == null)
                    cgi = OptionSettingInterface.create(urlHead, device);

                if (type == WorkerType.GET) {
                    // Order matters: titles need the rebuilt table, and getDateTime sets
                    // selectTimeZone, which is only meaningful as a position in that table.
                    setCameraTimeZoneStrings();
                    getTimeZoneData();
                    getDateTime();
                } else if (type == WorkerType.SET) {
                    setDateTime();
                }
            } else {
                showConnectFail = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            loadingDialog.dismiss();
            if (showConnectFail) {
                connectFail();
            } else {
                if (type == WorkerType.GET) {
                    // The adapter must exist before setUiValue so that its bounds check against
                    // getCount sees all entries and not an empty spinner.
                    setTimeZoneSpinner();
                    setUiValue();
                } else if (type == WorkerType.SET) {
                    setUiValue();
                    // The values shown are the ones re-read from the camera after the write, not
                    // the values the user entered.
                    new DialogManagement(DateTimeSetting.this, getString(R.string.dateTime),
                            getString(R.string.success), getString(R.string.ok), null).showDialog();
                }
            }
        }

        /**
         * The camera fills a TimeZoneArg. Its timeZoneIndex is stored directly as the spinner
         * position.
         */
        private void getDateTime() {
            OptionSettingInterface.TimeZoneArg arg = new OptionSettingInterface.TimeZoneArg();
            cgi.getDateTime(arg);
            dateTime = arg.dateTime;
            isNtp = arg.isNtp;
            selectTimeZone = arg.timeZoneIndex;
        }

        /**
         * Sends the NTP flag, the table position and that entry's offset together, e.g. position
         * 11 sends gmt -5. This needs selectTimeZone to be a valid list position. The follow-up
         * getDateTime refreshes dateTime, isNtp and selectTimeZone for onPostExecute.
         */
        private void setDateTime() {
            OptionSettingInterface.TimeZoneArg arg = new OptionSettingInterface.TimeZoneArg();
            arg.isNtp = switchAutoNtp.isChecked();
            arg.timeZoneIndex = selectTimeZone;
            arg.gmt = cameraTimeZoneList.get(selectTimeZone).gmt;
            cgi.setDateTime(arg);
            getDateTime();
        }

        /**
         * Builds the adapter from the titles in table order, so spinner positions equal list
         * positions and timeZoneIndex values.
         */
        private void setTimeZoneSpinner() {
            String[] list = new String[cameraTimeZoneList.size()];
            for (int i = 0; i < cameraTimeZoneList.size(); i++)
                list[i] = cameraTimeZoneList.get(i).title;
            spinnerList = new ArrayAdapter<>(DateTimeSetting.this, android.R.layout.simple_spinner_item, list);
            spinnerTimeZone.setAdapter(spinnerList);

            spinnerTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Any selection change, whether by the user or by setSelection in setUiValue,
                    // updates the position that the next SET sends.
                    selectTimeZone = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        private void connectFail() {
            new DialogManagement(DateTimeSetting.this, getString(R.string.dateTime),
                    getString(R.string.connectFail), getString(R.string.ok), null).showDialog();
        }

        private void setUiValue() {
            textViewDateTimeNow.setText(dateTime);
            // An index from the camera outside 0 to count-1, such as -1, leaves the spinner's
            // current selection as it is.
            if (selectTimeZone > -1 && selectTimeZone < spinnerTimeZone.getCount())
                spinnerTimeZone.setSelection(selectTimeZone);
            switchAutoNtp.setChecked(isNtp);
        }
    }

    /**
     * Each accepted click starts one SET worker. reset() is called as soon as execute() returns,
     * not when the worker finishes.
     */
    private OnOneOffClickListener applyOnClickListener = new OnOneOffClickListener(1000) {
        @Override
        public void onOneClick(View v) {
            new DateTimeSettingWorker(WorkerType.SET).execute();
            reset();
        }
    };

}
