/*
 * Shows one device's screens as tabs: an optional playback tab, an event tab and a live tab, each
 * a separate activity given that device's p2pData and "datumIndex". onCreate reads the device's
 * feature string and string resources to decide which tabs exist and whether the event tab may
 * open, then adds the tabs and wires their click handlers. Clicks pass a per-listener 1000 ms gate
 * and the shared OnOneOffClickTab gate; clicking the selected tab broadcasts a refresh instead of
 * switching. The tab strip is hidden through static state: newShowHideTabThread shows it at once,
 * or starts a HideTabWorker whose delayed broadcast the registered TabViewReceiver turns into
 * showHideTab(false).
 */
package org.videolan.vlc.android;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.almevio.common.OnOneOffClickListener;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.eventList.EventListManager;
import com.almevio.nvrList.NvrList;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("deprecation")
public class TabView extends TabActivity
{
/* Public Fields */
    public static final String SHOW_HIDE_TAB_BROADCAST_ACTION = "org.videolan.vlc.android.TabViewReceiver.BROADCAST_ACTION";
    /**
     * Carries the id of the tab to reload ("playback", "event" or "live") in the "refreshTab"
     * extra.
     */
    public static final String REFRESH_TAB_BROADCAST_ACTION = "org.videolan.vlc.android.refreshTabReceiver.BROADCAST_ACTION";
    public static final String P2P_DISCONNECT_BROADCAST_ACTION = "org.videolan.vlc.android.p2pDisconnectReceiver.BROADCAST_ACTION";


    public static int tabHeight;
    /**
     * Id of the selected tab; set to "live" in onCreate, then kept current by the tab change
     * listener.
     */
    public static String currentTab = "";
    /**
     * Mirrors the tab strip's visibility as last set by showHideTab.
     */
    public static boolean isTabShow = true;
/* Private Fields */
    TabHost tabHost;
    private TabViewReceiver serviceReceiver;

    /**
     * Sent to the event and live tabs as a string extra, not a boolean.
     */
    private String isP2pConnect = "false";    //true or false
    P2pDataStructure p2pData = null;

    /**
     * Index into both DeviceListStructure.deviceList and P2pManager.p2pDataList; read from the
     * launching intent, defaulting to 0.
     */
    private int datumIndex;
    /**
     * One gate shared by every tab's click listener, so a tab click holds it until that handler
     * calls reset().
     */
    OnOneOffClickTab onOneOffClickTab;

    boolean recordEnable = false;
    /**
     * Tab positions without a playback tab; onCreate moves them to 1 and 2 when playback takes
     * position 0.
     */
    int eventTabIndex = 0;
    int liveTabIndex = 1;
    boolean supportOemStyle = false;

    /**
     * Static so the static newShowHideTabThread can reach them; tabs is set in onCreate and must
     * be set before showHideTab runs.
     */
    private static HideTabWorker showHideTabThread = null;
    private static View tabs = null;

    /**
     * Waits sleepTime ms, then asks for the tab strip to be hidden by broadcast rather than
     * touching the view from this background thread; the receiver applies it on the main thread.
     */
    private static class HideTabWorker extends Thread
    {
        /**
         * Volatile so a cancel set by newShowHideTabThread on another thread is seen after the
         * sleep.
         */
        public volatile boolean terminate = false;
        private int sleepTime = 0;
        private Context context;

        public HideTabWorker(P2pInterface tabs, int sleepTime)
        {
            this.sleepTime = sleepTime;
            this.context = tabs.getContext();
        }
        public void run()
        {
            try
            {
                // A sleepTime of zero or less sends the hide broadcast at once.
                if (sleepTime > 0)
                {
                    Thread.sleep(sleepTime);
                }
                // Checked only after the sleep, so a newer show or hide request made during the
                // delay cancels this one.
                if (!terminate)
                {
                    Intent intent = new Intent();
                    intent.setAction(SHOW_HIDE_TAB_BROADCAST_ACTION);
                    intent.putExtra("showHide", false);
                    context.sendBroadcast(intent);
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
		}
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_event_live);

        // Clicks closer together than 1000 ms are rejected by the shared gate.
        onOneOffClickTab = new OnOneOffClickTab(1000);

        //notify the Android system that the music playback is the one that should be controlled by the volume keys
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The receiver registered here is unregistered in onDestroy.
        registerMessage();

        tabHost = this.getTabHost();
        // datumIndex must be read before any list lookup below uses it.
        getParam();
        P2pManager.updatePriority(datumIndex);
        p2pData = P2pManager.p2pDataList.get(datumIndex);

        tabs = findViewById(android.R.id.tabs);

        // Lowercased with Locale.US so the substring tests below do not depend on letter case or
        // the device locale.
        String features = DeviceListStructure.deviceList.get(datumIndex).features.toLowerCase(Locale.US);

        recordEnable = features.contains("recording");
        boolean nvrEnable = getString(R.string.nvrPlayback).equals("true");
        boolean isDoorPhone = false;
        // Example: features "doorphone_villa" on an owned device give "villa_owner", and on a
        // shared device "villa"; if both doorphone words appear, apartment wins.
        if (features.contains("doorphone_apartment") || features.contains("doorphone_villa"))
        {
            isDoorPhone = true;
            EventListManager.doorPhoneType = features.contains("doorphone_apartment") ? "apartment" : "villa";
            if (DeviceListStructure.deviceList.get(datumIndex).deviceMode != DeviceStructure.DeviceMode.DEVICE_MODE_SHARED)
            {
                EventListManager.doorPhoneType = EventListManager.doorPhoneType + "_owner";
            }
        }
        else
        {
            EventListManager.doorPhoneType = "";
        }

        // On shared devices, recording also needs the shareEvent resource set to "true" or a
        // doorphone, and playback needs shareNvr set to "true".
        if (DeviceListStructure.deviceList.get(datumIndex).deviceMode == DeviceStructure.DeviceMode.DEVICE_MODE_SHARED)
        {
            recordEnable = recordEnable && (getString(R.string.shareEvent).equals("true") || isDoorPhone);
            if (nvrEnable)
            {
                nvrEnable = nvrEnable && getString(R.string.shareNvr).equals("true");
            }
        }

        // Added first so playback sits at position 0, which is why the event and live indices
        // shift by one.
        if (nvrEnable)
        {
            Intent intent =  new Intent().setClass(this, NvrList.class);
            intent.putExtra("p2pData", p2pData);
            passDatumIndex(intent);
            TabHost.TabSpec spec = tabHost.newTabSpec("playback").setIndicator(getString(R.string.playback), null).setContent(intent);
            tabHost.addTab(spec);
            eventTabIndex = 1;
            liveTabIndex = 2;
        }

        Intent intent = new Intent().setClass(this, TabEventList.class);
        intent.putExtra("isP2pConnect", isP2pConnect);
        intent.putExtra("p2pData", p2pData);
        passDatumIndex(intent);
        TabHost.TabSpec spec = tabHost.newTabSpec("event").setIndicator(getString(R.string.eventStr), null).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, TabLiveView.class);
        // Like getParam, assumes the launching intent has extras.
        String path = getIntent().getExtras().getString("filePath");
        intent.putExtra("isP2pConnect", isP2pConnect);
        intent.putExtra("filePath", path);
        intent.putExtra("p2pData", p2pData);
        passDatumIndex(intent);
        spec = tabHost.newTabSpec("live").setIndicator(getString(R.string.liveStr), null).setContent(intent);
        tabHost.addTab(spec);

        // Either way this selects the live tab, at position 2 with playback and 1 without.
        if (nvrEnable)
        {
            tabHost.setCurrentTab(2);
        }
        else
        {
            tabHost.setCurrentTab(1);
        }
        // The change listener is attached only below, so the starting tab's id, icons and colours
        // are set here by hand.
        currentTab = "live";
        changeTabIcon(currentTab);
        // Only tab positions 0 and 1 get the smaller title size.
        initTabTextSize();
        if (getString(R.string.oemStyle).equals("true"))
        {
            supportOemStyle = true;
        }
        updateTab();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
             public void onTabChanged(String tabId)
             {
                 currentTab = tabId;
                 changeTabIcon(tabId);
                 updateTab();
             }

        });

        if (nvrEnable)
        {
            getTabWidget().getChildAt(0).setOnClickListener(new OnOneOffClickListener(1000) {

                @Override
                public void onOneClick(View v)
                {
                    // A false result means another tab click holds the shared gate or the last
                    // accepted click was within 1000 ms; only this listener's own gate is reopened
                    // then.
                    if (!onOneOffClickTab.onClick())
                    {
                        reset();
                    }
                    else
                    {
                        // A device without a linker cannot use playback, so a dialog is shown and
                        // both gates are reopened without switching tabs.
                        if (DeviceListStructure.deviceList.get(datumIndex).linker == null)
                        {
                            DialogManagement dialog = new DialogManagement(TabView.this, getString(R.string.message), getString(R.string.functionNotSupport), getString(R.string.ok), null);
                            dialog.showDialog();
                            reset();
                            onOneOffClickTab.reset();
                        }
                        else
                        {
                            // Switching tabs fires the change listener; clicking the tab already
                            // shown asks it to reload instead.
                            if (tabHost.getCurrentTab() != 0)
                            {
                                tabHost.setCurrentTab(0);
                            }
                            else
                            {
                                broadcastRefreshMessage("playback");
                            }

                            reset();
                            onOneOffClickTab.reset();
                        }
                    }
                }
            });
        }

        getTabWidget().getChildAt(eventTabIndex).setOnClickListener(new OnOneOffClickListener(1000) {

            @Override
            public void onOneClick(View v)
            {
                if (!onOneOffClickTab.onClick())
                {
                    reset();
                }
                else
                {
                    // Event tab opens only when recording is enabled, as worked out in onCreate.
                    if (!recordEnable)
                    {
                        DialogManagement dialog = new DialogManagement(TabView.this, getString(R.string.message), getString(R.string.functionNotSupport), getString(R.string.ok), null);
                        dialog.showDialog();
                        reset();
                        onOneOffClickTab.reset();
                    }
                    else
                    {
                        // The event tab also needs mounted external storage.
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                        {
                            DialogManagement dialog = new DialogManagement(TabView.this, getString(R.string.message), getString(R.string.noSdCard), getString(R.string.ok), null);
                            dialog.showDialog();
                            reset();
                            onOneOffClickTab.reset();
                        }
                        else
                        {
                            if (tabHost.getCurrentTab() != eventTabIndex)
                            {
                                tabHost.setCurrentTab(eventTabIndex);
                            }
                            else
                            {
                                broadcastRefreshMessage("event");
                            }

                            reset();
                            onOneOffClickTab.reset();
                        }
                    }
                }
            }
        });

        getTabWidget().getChildAt(liveTabIndex).setOnClickListener(new OnOneOffClickListener(1000) {

            @Override
            public void onOneClick(View v)
            {
                if (!onOneOffClickTab.onClick())
                {
                    reset();
                }
                else
                {
                    // The live tab has no feature or storage checks.
                    if (tabHost.getCurrentTab() != liveTabIndex)
                    {
                        tabHost.setCurrentTab(liveTabIndex);
                    }
                    else
                    {
                        broadcastRefreshMessage("live");
                    }
                    reset();
                    onOneOffClickTab.reset();
                }
            }
        });
    }

    /**
     * Broadcast to the tab activities; the extra names which tab should reload.
     */
    private void broadcastRefreshMessage(String tab)
    {
        Intent intent = new Intent();
        intent.putExtra("refreshTab", tab);
        intent.setAction(REFRESH_TAB_BROADCAST_ACTION);
        sendBroadcast(intent);
    }

    private void initTabTextSize()
    {
        TabWidget tw = (TabWidget) tabHost.findViewById(android.R.id.tabs);

        // Sets 15 sp titles on the first two tab views of the widget.
        View tabView = tw.getChildTabViewAt(0);
        TextView tv = (TextView) tabView.findViewById(android.R.id.title);
        tv.setTextSize(15);

        tabView = tw.getChildTabViewAt(1);
        tv = (TextView) tabView.findViewById(android.R.id.title);
        tv.setTextSize(15);
    }

    /**
     * Builds icons by tab position in a 3-slot array, then applies them to the widget's children.
     * Without a playback tab, eventTabIndex is 0, so slot 0 is overwritten. Example for "live"
     * with no playback tab: slot 0 gets playback, then event2; slot 1 gets live_click2.
     */
    private void changeTabIcon(String tabId)
    {
        int[] iconArray = new int[3];

        if (tabId.equals("playback"))
        {
            iconArray[0] = R.drawable.playback_click;
            iconArray[eventTabIndex] = R.drawable.event2;
            iconArray[liveTabIndex] = R.drawable.live2;
        }
        else if (tabId.equals("event"))
        {
            iconArray[0] = R.drawable.playback;
            iconArray[eventTabIndex] = R.drawable.event_click2;
            iconArray[liveTabIndex] = R.drawable.live2;
        }
        else
        {
            iconArray[0] = R.drawable.playback;
            iconArray[eventTabIndex] = R.drawable.event2;
            iconArray[liveTabIndex] = R.drawable.live_click2;
        }

        ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon);
        iv.setImageDrawable(getResources().getDrawable(iconArray[0]));
        iv = (ImageView) tabHost.getTabWidget().getChildAt(eventTabIndex).findViewById(android.R.id.icon);
        iv.setImageDrawable(getResources().getDrawable(iconArray[eventTabIndex]));
        iv = (ImageView) tabHost.getTabWidget().getChildAt(liveTabIndex).findViewById(android.R.id.icon);
        iv.setImageDrawable(getResources().getDrawable(iconArray[liveTabIndex]));
    }

    /**
     * Touches the view, so it must run on the main thread; the hide path reaches it through the
     * receiver, the show path from the caller of newShowHideTabThread.
     */
    private static void showHideTab(boolean showHide)
    {
        if (showHide)
        {
            tabs.setVisibility(View.VISIBLE);
            isTabShow = true;
        }
        else
        {
            tabs.setVisibility(View.GONE);
            isTabShow = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void getParam()
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        datumIndex = bundle.getInt("datumIndex", 0);
    }

    private void passDatumIndex(Intent intent)
    {
        intent.putExtra("datumIndex", datumIndex);
    }

    /**
     * Registered in registerMessage and receives only SHOW_HIDE_TAB_BROADCAST_ACTION.
     */
    private class TabViewReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		    boolean showHide = intent.getBooleanExtra("showHide", true);
		    showHideTab(showHide);
		}
	 }

    private void registerMessage()
    {
		serviceReceiver = new TabViewReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SHOW_HIDE_TAB_BROADCAST_ACTION);
		registerReceiver(serviceReceiver, intentFilter);
    }

    /**
     * Cancels any pending hide worker by flag, not by interrupt, then shows the tabs at once or
     * schedules a hide. Example: hide with 3000, then show 1000 ms later: the first worker wakes
     * at 3000, sees terminate, and sends nothing.
     */
    public static void newShowHideTabThread(P2pInterface tabs, boolean showHide, int sleepTime)
    {
        if (showHideTabThread != null)
        {
            showHideTabThread.terminate = true;
        }

        if (showHide)
        {
            showHideTab(true);
        }
        else
        {
            showHideTabThread = new HideTabWorker(tabs, sleepTime);
            showHideTabThread.start();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Reverses registerMessage, ends this device's p2p session and closes the live view's
        // shared static socket.
        this.unregisterReceiver(serviceReceiver);

        if (p2pData != null)
            p2pData.deleteP2p();
        if (TabLiveView.socket != null)
        {
            TabLiveView.socket.close();
            // Cleared so later null checks on the static socket see it closed.
            TabLiveView.socket = null;
        }
        super.onDestroy();
    }

    /**
     * Only in OEM style: colours the selected tab with the clicked background and text colours and
     * every other tab with the normal ones. The colour resources are read as strings and parsed.
     */
    private void updateTab()
    {
        if (supportOemStyle)
        {
            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
            {
                View view = tabHost.getTabWidget().getChildAt(i);
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);

                    if (tabHost.getCurrentTab() == i)
                    {
                        view.setBackgroundColor(Color.parseColor(getString(R.color.oemTabBackgroundClickedColor)));
                        tv.setTextColor(Color.parseColor(getString(R.color.oemTabTextClickedColor)));
                    }
                    else
                    {
                        view.setBackgroundColor(Color.parseColor(getString(R.color.oemTabBackgroundColor)));
                        tv.setTextColor(Color.parseColor(getString(R.color.oemTabTextColor)));
                    }

            }
        }
    }
    /**
     * Click gate combining a busy flag with a minimum gap between accepted clicks. An accepted
     * click keeps the flag taken until reset(), so later clicks fail even after the interval
     * passes.
     */
    class OnOneOffClickTab
    {
        private AtomicBoolean isClickable;
        private Long lastClickTime;
        private int clickInterval;
        public OnOneOffClickTab(int clickInterval)
        {
            isClickable = new AtomicBoolean(true);
            // Starts 1000 ms in the past, so with an interval of 1000 any click at least 1 ms
            // after construction passes the gap test.
            lastClickTime = System.currentTimeMillis() - 1000;
            this.clickInterval = clickInterval;
        }

        public final boolean onClick()
        {
            // compareAndSet lets only one caller through. A click too soon after the last accepted
            // one reopens the flag and fails. Example: accepted at 5000, reset, then clicked at
            // 5600: 600 is not over 1000, so it is rejected.
            if(isClickable.compareAndSet(true, false))
            {
                Long now = System.currentTimeMillis();
                if(now - lastClickTime > clickInterval)
                {
                    lastClickTime = now;
                    return true;
                }
                else
                {
                    isClickable.set(true);
                }
            }
            return false;
        }
        public void reset()
        {
            isClickable.set(true);
        }
    }
}
