/*
 * Shows the camera's date and time and lets the user either sync the time or pick a whole-hour UTC
 * offset from a fixed list of world zones. On creation it fetches the shared operation singleton
 * and registers this activity with it. setUi then builds the views and runs four steps in order:
 * fill the zone list, build readable titles, find the entry matching the device's current offset,
 * and load the spinner. The field selectTimeZone is shared by that lookup, the spinner listener
 * and the apply button, which sends the chosen entry's offset. Both buttons call reset() after
 * sending.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.almevio.common.OnOneOffClickListener;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.sva201.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeSetting2  extends Activity {

    ChiconyOperation chiconyOperation;

    TextView textViewDateTime;
    Button buttonSyncTime;
    TextView textViewTimeZone;
    Spinner spinnerTimeZone;
    ArrayAdapter<String> spinnerList;
    Button buttonApply;


    DeviceStructure device = null;
    P2pDataStructure p2pData = null;

    /**
     * Holds the offered zones in spinner order, so a list position, a spinner position and an
     * entry's index field all refer to the same zone.
     */
    List<CameraTimeZone> cameraTimeZoneList = new ArrayList<>();
    /**
     * Starts at -1, meaning nothing chosen. getTimeZoneIndex sets it to the first entry whose
     * offset matches the device, and the spinner listener then overwrites it.
     */
    int selectTimeZone = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_setting2);

        // The singleton gets this activity as context and activity before setUi runs, because
        // setUi already reads the date and offset through it.
        chiconyOperation = ChiconyOperation.getInstance();
        ChiconyOperation.setContext(this);
        ChiconyOperation.setActivity(this);

        setUi();
    }

    //世界各大時區
    private void setCameraTimeZoneStrings(){
        // index counts up from 0 in insertion order, so each entry's index equals its list
        // position; for example, Europe/London gets 21. Entries are appended, so a second call
        // would duplicate the whole list. Offsets run in ascending whole hours from -12 to +12.
        int index = 0;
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

    //把時區地區轉換到人看的懂
    private void getTimeZoneData(){
        // Maps each zone ID known to the runtime to its display name, so known IDs can be shown as
        // readable names.
        Map<String, String> timeZoneMap = new HashMap<>();
        String tzId[] = TimeZone.getAvailableIDs();
        for (int i = 0; i < tzId.length; i++) {
            TimeZone tz = TimeZone.getTimeZone(tzId[i]);
            // getDisplayName() with no arguments gives the long standard-time name in the default
            // locale.
            String region = tz.getDisplayName();
            //去除跟時區/GMT有關的字串
            if(region.contains("GMT") || region.contains("UTC")){
                continue;
            }
            timeZoneMap.put(tzId[i], region);
        }

        for(int i=0;i<cameraTimeZoneList.size();i++){
            CameraTimeZone cz = cameraTimeZoneList.get(i);
            String location;
            // An ID missing from the map, whether unknown to the runtime or filtered above, keeps
            // its own ID text as the shown location.
            if(timeZoneMap.containsKey(cz.location)){
                location = timeZoneMap.get(cz.location);
            }else{
                location = cz.location;
            }
            // The cast to int is exact here because every listed offset is a whole number of
            // hours.
            int gmt = (int)cz.gmt;
            //GMT-09、CADC TIME
            String title = String.format("GMT%s%02d, %s", gmt>=0 ? "+" : "-", Math.abs(gmt), location );
            cz.title = title;
        }
    }

    //取得裝置時區的索引值
    private void getTimeZoneIndex(){
        // The device offset is compared as a whole number of hours against each entry.
        int deviceGMT = chiconyOperation.getGmt();
        for(int i=0;i<cameraTimeZoneList.size();i++){
            CameraTimeZone cz = cameraTimeZoneList.get(i);
            int gmt = (int)cz.gmt;
            // The first match wins, so an offset of 8 selects Asia/Chongqing at index 42, not
            // Taipei. An offset with no entry leaves selectTimeZone unchanged.
            if(deviceGMT == gmt){
                selectTimeZone = i;
                break;
            }
        }
    }

    private void setTimeZoneSpinner(){
        // The title array is built in list order, so the adapter position equals the list index.
        String[] timeZoneStrArray = new String[cameraTimeZoneList.size()];

        for(int i=0;i<cameraTimeZoneList.size();i++){
            timeZoneStrArray[i] = cameraTimeZoneList.get(i).title;
        }

        spinnerList = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, timeZoneStrArray);
        spinnerTimeZone.setAdapter(spinnerList);

        spinnerTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is stored directly as the list index that the apply button
                // reads.
                selectTimeZone = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setUi(){
        textViewDateTime = (TextView)findViewById(R.id.textViewDateTime);
        textViewDateTime.setText(chiconyOperation.getDatetime());

        buttonSyncTime = (Button)findViewById(R.id.buttonSyncTime);
        buttonSyncTime.setOnClickListener(syncTimeOnClickListener);

        textViewTimeZone = (TextView)findViewById(R.id.textViewTimeZone);
        textViewTimeZone.setText(getString(R.string.selectTimeZone));

        spinnerTimeZone = (Spinner)findViewById(R.id.spinnerTimeZone);

        buttonApply = (Button)findViewById(R.id.buttonApply);
        buttonApply.setText(getString(R.string.apply));
        buttonApply.setOnClickListener(applyOnClickListener);

        // The order matters: titles need the filled list, the lookup scans that list, and the
        // spinner must hold its items before a selection can be set.
        setCameraTimeZoneStrings();
        getTimeZoneData();
        getTimeZoneIndex();
        setTimeZoneSpinner();
        // The selection is skipped when no entry matched, leaving the spinner on its default first
        // item. Setting it fires the listener, which stores the same position again.
        if((selectTimeZone  > -1) && (selectTimeZone < spinnerTimeZone.getCount())) {
            spinnerTimeZone.setSelection(selectTimeZone);
        }
    }

    /**
     * Replaces the shown date and time text with the given string; it does not read the singleton
     * itself.
     */
    public void updateUi(String datetime){
        textViewDateTime.setText(datetime);
    }

    private OnOneOffClickListener syncTimeOnClickListener = new OnOneOffClickListener(1000) {
        public void onOneClick(View v) {
            // Asks the singleton to set the camera's date and time; no value from this screen is
            // passed.
            chiconyOperation.setDatetime();

            reset();
        }
    };

    private OnOneOffClickListener applyOnClickListener = new OnOneOffClickListener(1000) {
        public void onOneClick(View v) {
            // Sends the whole-hour offset of the currently selected entry. This relies on
            // selectTimeZone being a valid list index when the button is pressed.
            chiconyOperation.setGmt((int)cameraTimeZoneList.get(selectTimeZone).gmt);

            reset();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * One offered zone: location is the zone ID, gmt its offset in hours, index its list position.
     * title stays empty until getTimeZoneData fills it.
     */
    class CameraTimeZone{
        String location;
        double gmt;
        int index;
        String title = "";

        public CameraTimeZone(String location, double gmt, int index){
            this.location = location;
            this.gmt = gmt;
            this.index = index;
        }
    }

}
