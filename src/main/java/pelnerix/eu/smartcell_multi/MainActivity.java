/*
 * Runs up to seven Bluetooth load-cell slots and an optional sum view on one screen, and
 * coordinates their connections, measurements, settings and storage. Each slot N has its own
 * near-identical set of fields and methods: a stored last address and CellSettings, a ModeManagerN
 * holding its measured data, a HandlerN, a connect thread and a connected thread, and a
 * CellFragmentN found by the tag "N" (the sum view uses tag "11"). Connecting goes through
 * goConnectedN, which starts a ConnectThreadN. The broadcast receiver then sets _isConnectedN on
 * ACL events and sends "@T:", and display updates are posted with runOnUiThread so worker threads
 * can call them. The start, tare, clear, save and comment buttons act on all slots together, and
 * save writes one database row plus one device record for each slot that has data.
 */
package pelnerix.eu.smartcell_multi;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult for the device picker of slots 1 to 7.
     * onActivityResult maps each code back to its own slot. REQUEST_BT_SPP1 is also the code used
     * when the Bluetooth-enable prompt succeeds.
     */
    public static final int REQUEST_BT_SPP1 = 21;
    public static final int REQUEST_BT_SPP2 = 22;
    public static final int REQUEST_BT_SPP3 = 23;
    public static final int REQUEST_BT_SPP4 = 24;
    public static final int REQUEST_BT_SPP5 = 25;
    public static final int REQUEST_BT_SPP6 = 26;
    public static final int REQUEST_BT_SPP7 = 27;

    public static final Float volt = 2097.152f;

    public static final int DataHardLimit = 5000;
    /**
     * Request code of the system Bluetooth-enable prompt, which the connect menu item starts when
     * the adapter is off. On success, onActivityResult opens ConnectActivity for slot 1.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int CHANGE_SETUP = 4;
    public static final int CALIB_MANUAL = 14;
    public static final int START_CALIB = 7;
    public static final int REQUEST_PASSWORD = 5;
    public static final int START_CALIB_1DIR = 10;
    public static final int FACTORY_SETUP = 13;
    /**
     * Request code of itemComActivity. Its result supplies the comment text and the saveComment_f
     * flag.
     */
    public static final int REQUEST_COMMENT = 6;

    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Permissions checked by verifyPermissions from onCreate. Only those not yet granted are
     * requested, all in one call with REQUEST_PERMISSIONS.
     */
    private static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Service UUID handed to every ConnectThreadN and stored as the only element of mUuidList. It
     * is the standard Bluetooth Serial Port Profile UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int avgCNT = 24;

    /**
     * Points at the newest activity. onCreate sets it before anything else because
     * verifyPermissions and the decimal-symbol setup both reach the activity through it, and the
     * rest of the code uses it the same way.
     */
    public static MainActivity Instance;

    /**
     * Per-slot locks returned by getStreamLock1 to getStreamLock7. onCreate replaces each with a new instance.
     */
    public static Object streamLock1 = null;
    public static Object streamLock2 = null;
    public static Object streamLock3 = null;
    public static Object streamLock4 = null;
    public static Object streamLock5 = null;
    public static Object streamLock6 = null;
    public static Object streamLock7 = null;

    /**
     * Device of each slot as last passed to goConnectedN. mReceiver compares ACL events against
     * these to decide which slot's _isConnectedN changes. onCreate resets them to null, so no slot
     * reacts to link events until goConnectedN runs again.
     */
    private static BluetoothDevice mBluetoothDevice1 = null;
    private static BluetoothDevice mBluetoothDevice2 = null;
    private static BluetoothDevice mBluetoothDevice3 = null;
    private static BluetoothDevice mBluetoothDevice4 = null;
    private static BluetoothDevice mBluetoothDevice5 = null;
    private static BluetoothDevice mBluetoothDevice6 = null;
    private static BluetoothDevice mBluetoothDevice7 = null;


    /**
     * Per-slot string queues. Every onCreate replaces them with fresh empty LinkedLists.
     */
    public static Queue<String> q1 = null;
    public static Queue<String> q2 = null;
    public static Queue<String> q3 = null;
    public static Queue<String> q4 = null;
    public static Queue<String> q5 = null;
    public static Queue<String> q6 = null;
    public static Queue<String> q7 = null;

    /**
     * Tare and reset flags shared statically. The tare button raises tare_f and tare2_f.
     * timerTareRunnable lowers tare_f when every slot is done and uses tare2_f to run the tare a
     * second time. clear() sets reset_f.
     */
    public static boolean tare_f = false, tare2_f = false, reset_f = false;
    /**
     * Per-slot tare completion flags. They are boxed Booleans, so they stay null until onCreate
     * sets all seven to false. timerTareRunnable marks disconnected slots as done by itself and
     * resets all seven to false after each complete pass.
     */
    public static Boolean tare_ok1_f, tare_ok2_f, tare_ok3_f, tare_ok4_f, tare_ok5_f, tare_ok6_f, tare_ok7_f;
    static boolean mVLast_f = false;
    /**
     * When true, the current comment survives both the start of a new run and clear(). The value
     * comes from the itemSave extra returned by the comment activity.
     */
    private static boolean saveComment_f=false;

    /**
     * Prefix of export file names in the public Downloads folder. The export menu item appends
     * date_export() and ".xml", which gives a name of the form export_YYYYMMDD_HHMMSS.xml.
     */
    public static String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/export_";

    /**
     * Mode managers of the seven slots. onStart rebuilds them from each slot's CellSettings length
     * and dispRate. Each one holds its slot's modeData, whose MeasuredData, max1 and lastX are
     * used by start, clear and save.
     */
    static ModeManager1 _modeManager1;
    static ModeManager2 _modeManager2;
    static ModeManager3 _modeManager3;
    static ModeManager4 _modeManager4;
    static ModeManager5 _modeManager5;
    static ModeManager6 _modeManager6;
    static ModeManager7 _modeManager7;
    /**
     * Sum mode manager. It exists only when the main settings have Sum set, and every use checks
     * it for null first.
     */
    static ModeManagerSum _modeManagerSum;

    /**
     * Period of the sum view in milliseconds. onStart computes it only when Sum is on.
     */
    int sample_time;
    /**
     * Database helper created in onCreate. save writes rows through it, and the history and export
     * menu items read from it.
     */
    public myDBClass Db;
    /**
     * Id of the measure row created by the last save. Every device record written by that save is
     * linked to it.
     */
    public long rowid;
    /**
     * Writes the database to an XML file for the export menu item. It is built in onCreate on top
     * of Db.
     */
    private DatabaseDump databaseDump;
    FragmentTransaction fragTransaction;
    FragmentManager fragMan;
    public ImageButton btnStart;
    public ImageButton btnSave;
    public ArrayList<UUID> mUuidList;

    /**
     * Number symbols shared by every df. onCreate sets the decimal separator to '.', so displayed
     * values use a dot whatever the device locale.
     */
    public DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
    /**
     * Format for displayed values. onCreate starts it at one decimal, and displayFormat rebuilds
     * it from a slot's range and unit.
     */
    DecimalFormat df;

    /**
     * Address of the device last chosen for each slot, read in onStart from that slot's
     * preferences file; it is empty when none is stored. The connect menu item reconnects only
     * slots where it is non-empty, and deleteFragmentN sets it to null. A picker result with a
     * different address clears the old slot settings.
     */
    public String _lastAddress1;
    public String _lastAddress2;
    public String _lastAddress3;
    public String _lastAddress4;
    public String _lastAddress5;
    public String _lastAddress6;
    public String _lastAddress7;

    /**
     * Connect and connected thread of each slot. goConnectedN and cancelConnectionN cancel both
     * and set them to null. sensorMessageN writes through the connected thread and does nothing
     * while that thread is null.
     */
    public ConnectThread1 coTh1 = null;
    public ConnectedThread1 ctTh1 = null;
    public ConnectThread2 coTh2 = null;
    public ConnectedThread2 ctTh2 = null;
    public ConnectThread3 coTh3 = null;
    public ConnectedThread3 ctTh3 = null;
    public ConnectThread4 coTh4 = null;
    public ConnectedThread4 ctTh4 = null;
    public ConnectThread5 coTh5 = null;
    public ConnectedThread5 ctTh5 = null;
    public ConnectThread6 coTh6 = null;
    public ConnectedThread6 ctTh6 = null;
    public ConnectThread7 coTh7 = null;
    public ConnectedThread7 ctTh7 = null;


    /**
     * Link state of each slot, driven by the ACL broadcasts in mReceiver. Slot 1's flag also
     * controls the start and save buttons and the connect, disconnect, calibration and power-off
     * menu items.
     */
    public boolean _isConnected1 = false;
    public boolean _isConnected2 = false;
    public boolean _isConnected3 = false;
    public boolean _isConnected4 = false;
    public boolean _isConnected5 = false;
    public boolean _isConnected6 = false;
    public boolean _isConnected7 = false;


    /**
     * One handler per slot. It is passed to that slot's ConnectThreadN, and after a device with a
     * valid name is picked it is asked to ReadSettings for that device.
     */
    final Handler1 handler1 = new Handler1(this, this);
    final Handler2 handler2 = new Handler2(this);
    final Handler3 handler3 = new Handler3(this);
    final Handler4 handler4 = new Handler4(this);
    final Handler5 handler5 = new Handler5(this);
    final Handler6 handler6 = new Handler6(this);
    final Handler7 handler7 = new Handler7(this);


    /**
     * Each slot has its own preferences file, which holds its last address, and a CellSettings
     * that onStart fills from that address. The main file and MainSettings hold the values shared
     * by all slots, which saveMainSettings pushes into every slot.
     */
    private SharedPreferences _sp1 = null;
    CellSettings _mainSettings1 = null;
    private SharedPreferences _sp2 = null;
    CellSettings _mainSettings2 = null;
    private SharedPreferences _sp3 = null;
    CellSettings _mainSettings3 = null;
    private SharedPreferences _sp4 = null;
    CellSettings _mainSettings4 = null;
    private SharedPreferences _sp5 = null;
    CellSettings _mainSettings5 = null;
    private SharedPreferences _sp6 = null;
    CellSettings _mainSettings6 = null;
    private SharedPreferences _sp7 = null;
    CellSettings _mainSettings7 = null;

    MainSettings _mainSettings = null;
    private SharedPreferences _spMain = null;

    private Menu menu;

    /**
     * True while no run is active. The start button toggles it, clear() forces it to true, and
     * nightmode uses it to choose between the play and stop icons.
     */
    public boolean stop_f = true;
    public boolean run_f = true;
    /**
     * Toggled by the big-view menu item just before every attached fragment is rebuilt.
     */
    public boolean big_f = false;
    /**
     * Toggled by the night-mode menu item and passed to nightmode, which also reapplies it after
     * the big-view rebuild.
     */
    public boolean night_f = false;
    public String cellType = null;
    public boolean turnOffOk_f1 = false;
    public boolean turnOffOk_f2 = false;
    public boolean turnOffOk_f3 = false;
    public boolean turnOffOk_f4 = false;
    public boolean turnOffOk_f5 = false;
    public boolean turnOffOk_f6 = false;
    public boolean turnOffOk_f7 = false;

    /**
     * Delay before each connected slot's fragment timer runs after the power-off command.
     */
    public static int timer0Interval = 1000;//[ms]
    public static int viewportWidth = 600;

    /**
     * Text from the comment activity, stored with the next save. It is reset on start and on clear
     * unless saveComment_f is set.
     */
    String comment = "";

    /**
     * Resets all static slot state first. Static fields outlive an activity instance and would
     * otherwise still point at the devices, locks and queues of an earlier one. Then it checks
     * permissions, sets up number formatting and the database, and registers the ACL receiver,
     * which onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before the calls below, because verifyPermissions and the sym setup both reach
        // this activity through Instance.
        Instance = this;

        _isConnected1 = false;
        _isConnected2 = false;
        _isConnected3 = false;
        _isConnected4 = false;
        _isConnected5 = false;
        _isConnected6 = false;
        _isConnected7 = false;

        // Clearing the stored device makes mReceiver ignore ACL events for this slot until
        // goConnectedN assigns a device again. Each slot also gets a new lock object and a new
        // queue here.
        mBluetoothDevice1 = null;
        streamLock1 = new Object();
        q1 = new LinkedList<String>();
        mBluetoothDevice2 = null;
        streamLock2 = new Object();
        q2 = new LinkedList<String>();
        mBluetoothDevice3 = null;
        streamLock3 = new Object();
        q3 = new LinkedList<String>();
        mBluetoothDevice4 = null;
        streamLock4 = new Object();
        q4 = new LinkedList<String>();
        mBluetoothDevice5 = null;
        streamLock5 = new Object();
        q5 = new LinkedList<String>();
        mBluetoothDevice6 = null;
        streamLock6 = new Object();
        q6 = new LinkedList<String>();
        mBluetoothDevice7 = null;
        streamLock7 = new Object();
        q7 = new LinkedList<String>();


        mUuidList = new ArrayList<UUID>();
        mUuidList.add(SPP_UUID);

        // The boolean result is ignored. When a permission is missing, a request dialog is started
        // and onCreate carries on without waiting.
        verifyPermissions(MainActivity.Instance);
        fragMan = getFragmentManager();
        fragTransaction = fragMan.beginTransaction();

        // Default format with one decimal, so 12.34 renders as "12.3". displayFormat later
        // replaces it to fit a slot's range.
        df = new DecimalFormat("###0.0");
        Instance.sym.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(sym);
        Db = new myDBClass(this);
        databaseDump = new DatabaseDump(Db);

        // All seven flags start as false here so the tare runnable can compare them; before this
        // they are null.
        tare_ok1_f = tare_ok2_f = tare_ok3_f = tare_ok4_f = tare_ok5_f = tare_ok6_f = tare_ok7_f = false;

        setReceiver();

    }

    /**
     * Reloads all settings from preferences and builds new mode managers, which drops any measured
     * data held by the old managers. clear() relies on this by calling onStart directly.
     */
    @Override
    protected void onStart() {
        super.onStart();

        _spMain = getSharedPreferences(getString(R.string.file_setup_main), Context.MODE_PRIVATE);
        _mainSettings = new MainSettings();

        _sp1 = getSharedPreferences(getString(R.string.file_setup1), Context.MODE_PRIVATE);
        _mainSettings1 = new CellSettings();
        _sp2 = getSharedPreferences(getString(R.string.file_setup2), Context.MODE_PRIVATE);
        _mainSettings2 = new CellSettings();
        _sp3 = getSharedPreferences(getString(R.string.file_setup3), Context.MODE_PRIVATE);
        _mainSettings3 = new CellSettings();
        _sp4 = getSharedPreferences(getString(R.string.file_setup4), Context.MODE_PRIVATE);
        _mainSettings4 = new CellSettings();
        _sp5 = getSharedPreferences(getString(R.string.file_setup5), Context.MODE_PRIVATE);
        _mainSettings5 = new CellSettings();
        _sp6 = getSharedPreferences(getString(R.string.file_setup6), Context.MODE_PRIVATE);
        _mainSettings6 = new CellSettings();
        _sp7 = getSharedPreferences(getString(R.string.file_setup7), Context.MODE_PRIVATE);
        _mainSettings7 = new CellSettings();

        // Main settings are read under the fixed key "Main". Slot settings are read under the
        // device address.
        _mainSettings.ReadStored("Main");

        // An empty stored address leaves the slot on the defaults of a fresh CellSettings.
        _lastAddress1 = _sp1.getString(getResources().getString(R.string.settings_last_addr1), "");
        if (_lastAddress1.length() > 0)
            _mainSettings1.ReadStored(_lastAddress1);

        _lastAddress2 = _sp2.getString(getResources().getString(R.string.settings_last_addr2), "");
        if (_lastAddress2.length() > 0)
            _mainSettings2.ReadStored(_lastAddress2);

        _lastAddress3 = _sp3.getString(getResources().getString(R.string.settings_last_addr3), "");
        if (_lastAddress3.length() > 0)
            _mainSettings3.ReadStored(_lastAddress3);

        _lastAddress4 = _sp4.getString(getResources().getString(R.string.settings_last_addr4), "");
        if (_lastAddress4.length() > 0)
            _mainSettings4.ReadStored(_lastAddress4);

        _lastAddress5 = _sp5.getString(getResources().getString(R.string.settings_last_addr5), "");
        if (_lastAddress5.length() > 0)
            _mainSettings5.ReadStored(_lastAddress5);

        _lastAddress6 = _sp6.getString(getResources().getString(R.string.settings_last_addr6), "");
        if (_lastAddress6.length() > 0)
            _mainSettings6.ReadStored(_lastAddress6);

        _lastAddress7 = _sp7.getString(getResources().getString(R.string.settings_last_addr7), "");
        if (_lastAddress7.length() > 0)
            _mainSettings7.ReadStored(_lastAddress7);

        // Managers are built even for slots without a device, so start, clear and save can use all
        // seven without null checks.
        _modeManager1 = new ModeManager1(_mainSettings1.length, _mainSettings1.dispRate, _mainSettings1);
        _modeManager2 = new ModeManager2(_mainSettings2.length, _mainSettings2.dispRate, _mainSettings2);
        _modeManager3 = new ModeManager3(_mainSettings3.length, _mainSettings3.dispRate, _mainSettings3);
        _modeManager4 = new ModeManager4(_mainSettings4.length, _mainSettings4.dispRate, _mainSettings4);
        _modeManager5 = new ModeManager5(_mainSettings5.length, _mainSettings5.dispRate, _mainSettings5);
        _modeManager6 = new ModeManager6(_mainSettings6.length, _mainSettings6.dispRate, _mainSettings6);
        _modeManager7 = new ModeManager7(_mainSettings7.length, _mainSettings7.dispRate, _mainSettings7);

        // sample_time is the sum view period: a dispRate of 25 gives round(1 / 25 * 1000) = 40 ms,
        // and 6.25 gives 160 ms.
        if (_mainSettings.Sum) {
            _modeManagerSum = new ModeManagerSum(0f, _mainSettings.dispRate, _mainSettings);
            sample_time = Math.round(1 / Instance._mainSettings.dispRate * 1000);
        } else
            _modeManagerSum = null;

    }

    /**
     * Binds the bottom buttons and sets their listeners every time the activity resumes. It then
     * adds or removes the sum fragment to match the settings that onStart has just loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();

        btnStart = findViewById(R.id.btn_start);

        final ImageButton btnTare = findViewById(R.id.btnTare);

        final ImageButton btnClear = findViewById(R.id.btnClear);

        btnSave = findViewById(R.id.btnSv);

        final ImageButton btnCom = findViewById(R.id.btnCom);


        // Start and save follow slot 1 only. Start needs slot 1 to be linked, and save also needs
        // slot 1 to hold data.
        btnStart.setEnabled(_isConnected1);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click while stopped starts a run, and a click while running stops it.
                if (stop_f == true) {
                    // Only slot 1 receives "@T:". After that, every manager's data is emptied and
                    // every manager is started.
                    Instance.sensorMessage1("@T:");
                    stop_f = false;
                    // The comment is kept only when the comment activity asked for it to be kept.
                    if (!saveComment_f) comment = "";
                    _modeManager1.modeData.MeasuredData.clear();
                    _modeManager2.modeData.MeasuredData.clear();
                    _modeManager3.modeData.MeasuredData.clear();
                    _modeManager4.modeData.MeasuredData.clear();
                    _modeManager5.modeData.MeasuredData.clear();
                    _modeManager6.modeData.MeasuredData.clear();
                    _modeManager7.modeData.MeasuredData.clear();
                    // The sum manager exists only when Sum is on, so it is cleared and started
                    // only in that case.
                    if (_modeManagerSum != null) {
                        _modeManagerSum.modeData.MeasuredData.clear();
                        _modeManagerSum.start();
                    }
                    _modeManager1.start();
                    _modeManager2.start();
                    _modeManager3.start();
                    _modeManager4.start();
                    _modeManager5.start();
                    _modeManager6.start();
                    _modeManager7.start();

                    // The stop icon shows while a run is active. It is the white variant in night
                    // mode.
                    if (night_f) btnStart.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.stop_w, null));
                    else btnStart.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.stop, null));
                } else {
                    // Stopping only moves every manager to state_finished1. The measured data
                    // stays in place so it can still be saved.
                    stop_f = true;
                    _modeManager1.mState = ModeManager1.states.state_finished1;
                    _modeManager2.mState = ModeManager2.states.state_finished1;
                    _modeManager3.mState = ModeManager3.states.state_finished1;
                    _modeManager4.mState = ModeManager4.states.state_finished1;
                    _modeManager5.mState = ModeManager5.states.state_finished1;
                    _modeManager6.mState = ModeManager6.states.state_finished1;
                    _modeManager7.mState = ModeManager7.states.state_finished1;
                    if (_modeManagerSum != null)
                        _modeManagerSum.mState = ModeManagerSum.states.state_finished1;

                    if (night_f) btnStart.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_w, null));
                    else btnStart.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play, null));
                }

            }
        });

        // Both flags go up and the first check runs after 200 ms. timerTareRunnable then polls
        // until every slot is done, and because of tare2_f it does this twice.
        btnTare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tare_f = true;
                tare2_f = true;
                timerHandlerTare.postDelayed(timerTareRunnable, 200);
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

        // Save starts disabled until slot 1 is linked and has measured data. showMeasuredValue1
        // re-evaluates this on every update.
        btnSave.setEnabled(_isConnected1 && !_modeManager1.modeData.MeasuredData.isEmpty());
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        btnCom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // The current comment goes in as itemValue. The edited text and its keep flag
                    // come back through REQUEST_COMMENT in onActivityResult.
                    Intent intComment = new Intent(MainActivity.this, itemComActivity.class);
                    intComment.putExtra("itemName",getResources().getString(R.string.main_com));
                    intComment.putExtra("itemValue",comment);
                    startActivityForResult(intComment, REQUEST_COMMENT);

            }
        });


        // Runs after onStart has loaded _mainSettings, so the sum fragment follows the current Sum
        // setting.
        layoutInit();

    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate goes with this instance.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }


    //####Stream 1####

    public static synchronized Object getStreamLock1() {
        // This is a static synchronized accessor, so it holds the MainActivity class lock while
        // reading. A reference fetched before an onCreate is no longer the current lock after it.
        return MainActivity.streamLock1;

    }

    public void onStreamReady1() {
    }

    /**
     * Posted to the UI thread so it can be called from any thread. If fragment "1" is missing,
     * only the start button is updated.
     */
    void updateConnectionState1() {

        // Runs on the UI thread, so mReceiver and the worker threads can both call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CellFragment1 frag = (CellFragment1) getSupportFragmentManager().findFragmentByTag("1");
                    if (frag != null) frag.ShowConnectionState_frag(_isConnected1);

                    // Only slot 1 controls whether the start button is enabled.
                    btnStart.setEnabled(_isConnected1);
                } catch (NullPointerException ex) {
                    Log.d(TAG, "ShowMeasuredValue_frag: " + ex);
                }
            }
        });

    }

    /**
     * Cancels the connect thread before the connected thread and sets both to null, so
     * sensorMessage1 stops sending. _isConnected1 is left unchanged; only mReceiver changes it.
     */
    public void cancelConnection1() {

        if (coTh1 != null) {
            coTh1.cancel();
            coTh1 = null;
        }
        if (ctTh1 != null) {
            ctTh1.cancel();
            ctTh1 = null;
        }

    }

    /**
     * Stores the device so mReceiver can match its ACL events to slot 1, stops any previous
     * threads, and starts a new ConnectThread1 that reports to handler1 and to the caller's
     * handler. stp is forwarded unchanged: the picker result passes 0 and the connect menu item
     * passes 1.
     */
    public void goConnected1(BluetoothDevice bluetoothDevice, Handler handler, int stp) {

        // The adapter is fetched from BluetoothManager on every call and handed to the new thread.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothDevice1 = bluetoothDevice;

        if (coTh1 != null) {
            coTh1.cancel();
            coTh1 = null;
        }
        if (ctTh1 != null) {
            ctTh1.cancel();
            ctTh1 = null;
        }


        coTh1 = new ConnectThread1(bluetoothDevice, bluetoothAdapter, SPP_UUID, handler1, handler, stp);
        coTh1.start();

    }

    public void sensorMessage1(String msg) {
        ConnectedThread1 t;
        if (ctTh1 != null) {

            // The thread reference is read under the activity's monitor, and the send then runs on
            // the local copy outside the lock.
            synchronized (this) {
                t = ctTh1;
            }

            t.sensorMessage(msg);

        }
    }

    //####Stream 2####

    public static synchronized Object getStreamLock2() {
        // Same as getStreamLock1, for slot 2.
        return MainActivity.streamLock2;

    }

    public void onStreamReady2() {
    }

    /**
     * Runs on the UI thread. If fragment "2" is missing, the resulting NullPointerException is
     * caught and only logged. Unlike slot 1, this slot does not touch the start button.
     */
    void updateConnectionState2() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CellFragment2 frag = (CellFragment2) getSupportFragmentManager().findFragmentByTag("2");
                    frag.ShowConnectionState_frag(_isConnected2);

                } catch (NullPointerException ex) {
                    Log.d(TAG, "ShowMeasuredValue_frag: " + ex);
                }
            }
        });

    }

    /**
     * Same order as cancelConnection1: the connect thread first, then the connected thread, each
     * set to null.
     */
    public void cancelConnection2() {

        if (coTh2 != null) {
            coTh2.cancel();
            coTh2 = null;
        }
        if (ctTh2 != null) {
            ctTh2.cancel();
            ctTh2 = null;
        }

    }

    /**
     * Slot 2 counterpart of goConnected1. The device stored here is what mReceiver matches for
     * slot 2.
     */
    public void goConnected2(BluetoothDevice bluetoothDevice, Handler handler, int stp) {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothDevice2 = bluetoothDevice;

        if (coTh2 != null) {
            coTh2.cancel();
            coTh2 = null;
        }
        if (ctTh2 != null) {
            ctTh2.cancel();
            ctTh2 = null;
        }


        coTh2 = new ConnectThread2(bluetoothDevice, bluetoothAdapter, SPP_UUID, handler2, handler, stp);
        coTh2.start();

    }

    /**
     * Same copy-then-send pattern as sensorMessage1. saveMainSettings uses it to send slot 2 its
     * rate command.
     */
    public void sensorMessage2(String msg) {
        ConnectedThread2 t;
        if (ctTh2 != null) {

            synchronized (this) {
                t = ctTh2;
            }

            t.sensorMessage(msg);

        }
    }

    //####Stream 3####

    public static synchronized Object getStreamLock3() {
        // Same as getStreamLock1, for slot 3.
        return MainActivity.streamLock3;

    }

    public void onStreamReady3() {
    }

    /**
     * Runs on the UI thread. A missing fragment "3" ends in the caught and logged
     * NullPointerException.
     */
    void updateConnectionState3() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CellFragment3 frag = (CellFragment3) getSupportFragmentManager().findFragmentByTag("3");
                    frag.ShowConnectionState_frag(_isConnected3);
                } catch (NullPointerException ex) {
                    Log.d(TAG, "ShowMeasuredValue_frag: " + ex);
                }
            }
        });

    }

    /**
     * Cancels slot 3's connect thread, then its connected thread, and sets both to null.
     */
    public void cancelConnection3() {

        if (coTh3 != null) {
            coTh3.cancel();
            coTh3 = null;
        }
        if (ctTh3 != null) {
            ctTh3.cancel();
            ctTh3 = null;
        }

    }

    /**
     * Slot 3 counterpart of goConnected1. It stores the device for mReceiver and restarts the
     * connect thread with handler3.
     */
    public void goConnected3(BluetoothDevice bluetoothDevice, Handler handler, int stp) {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothDevice3 = bluetoothDevice;

        if (coTh3 != null) {
            coTh3.cancel();
            coTh3 = null;
        }
        if (ctTh3 != null) {
            ctTh3.cancel();
            ctTh3 = null;
        }


        coTh3 = new ConnectThread3(bluetoothDevice, bluetoothAdapter, SPP_UUID, handler3, handler, stp);
        coTh3.start();

    }

    /**
     * Sends to slot 3's connected thread if one exists, using the same local-copy pattern as slot
     * 1.
     */
    public void sensorMessage3(String msg) {
        ConnectedThread3 t;
        if (ctTh3 != null) {

            synchronized (this) {
                t = ctTh3;
            }

            t.sensorMessage(msg);

        }
    }

    //####Stream 4####

    public static synchronized Object getStreamLock4() {
        // Same as getStreamLock1, for slot 4.
        return MainActivity.streamLock4;

    }

    public void onStreamReady4() {
    }

    /**
     * Runs on the UI thread. A missing fragment "4" ends in the caught and logged
     * NullPointerException.
     */
    void updateConnectionState4() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CellFragment4 frag = (CellFragment4) getSupportFragmentManager().findFragmentByTag("4");
                    frag.ShowConnectionState_frag(_isConnected4);
                } catch (NullPointerException ex) {
                    Log.d(TAG, "ShowMeasuredValue_frag: " + ex);
                }
            }
        });

    }

    /**
     * Cancels slot 4's connect thread, then its connected thread, and sets both to null.
     */
    public void cancelConnection4() {

        if (coTh4 != null) {
            coTh4.cancel();
            coTh4 = null;
        }
        if (ctTh4 != null) {
            ctTh4.cancel();
            ctTh4 = null;
        }

    }

    /**
     * Slot 4 counterpart of goConnected1. It stores the device for mReceiver and restarts the
     * connect thread with handler4.
     */
    public void goConnected4(BluetoothDevice bluetoothDevice, Handler handler, int stp) {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothDevice4 = bluetoothDevice;

        if (coTh4 != null) {
            coTh4.cancel();
            coTh4 = null;
        }
        if (ctTh4 != null) {
            ctTh4.cancel();
            ctTh4 = null;
        }


        coTh4 = new ConnectThread4(bluetoothDevice, bluetoothAdapter, SPP_UUID, handler4, handler, stp);
        coTh4.start();

    }

    /**
     * Sends to slot 4's connected thread if one exists, using the same local-copy pattern as slot
     * 1.
     */
    public void sensorMessage4(String msg) {
        ConnectedThread4 t;
        if (ctTh4 != null) {

            synchronized (this) {
                t = ctTh4;
            }

            t.sensorMessage(msg);

        }
    }

    //####Stream 5####

    public static synchronized Object getStreamLock5() {
        // Same as getStreamLock1, for slot 5.
        return MainActivity.streamLock5;

    }

    public void onStreamReady5() {
    }

    /**
     * Runs on the UI thread. A missing fragment "5" ends in the caught and logged
     * NullPointerException.
     */
    void updateConnectionState5() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CellFragment5 frag = (CellFragment5) getSupportFragmentManager().findFragmentByTag("5");
                    frag.ShowConnectionState_frag(_isConnected5);
                } catch (NullPointerException ex) {
                    Log.d(TAG, "ShowMeasuredValue_frag: " + ex);
                }
            }
        });

    }

    /**
     * Cancels slot 5's connect thread, then its connected thread, and sets both to null.
     */
    public void cancelConnection5() {

        if (coTh5 != null) {
            coTh5.cancel();
            coTh5 = null;
        }
        if (ctTh5 != null) {
            ctTh5.cancel();
            ctTh5 = null;
        }

    }

    /**
     * Slot 5 counterpart of goConnected1. It stores the device for mReceiver and restarts the
     * connect thread with handler5.
     */
    public void goConnected5(BluetoothDevice bluetoothDevice, Handler handler, int stp) {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothDevice5 = bluetoothDevice;

        if (coTh5 != null) {
            coTh5.cancel();
            coTh5 = null;
        }
        if (ctTh5 != null) {
            ctTh5.cancel();
            ctTh5 = null;
        }


        coTh5 = new ConnectThread5(bluetoothDevice, bluetoothAdapter, SPP_UUID, handler5, handler, stp);
        coTh5.start();

    }

    /**
     * Sends to slot 5's connected thread if one exists, using the same local-copy pattern as slot
     * 1.
     */
    public void sensorMessage5(String msg) {
        ConnectedThread5 t;
        if (ctTh5 != null) {

            synchronized (this) {
                t = ctTh5;
            }

            t.sensorMessage(msg);

        }
    }

    //####Stream 6####

    public static synchronized Object getStreamLock6() {
        // Same as getStreamLock1, for slot 6.
        return MainActivity.streamLock6;

    }

    public void onStreamReady6() {
    }

    /**
     * Runs on the UI thread. A missing fragment "6" ends in the caught and logged
     * NullPointerException.
     */
    void updateConnectionState6() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CellFragment6 frag = (CellFragment6) getSupportFragmentManager().findFragmentByTag("6");
                    frag.ShowConnectionState_frag(_isConnected6);
                } catch (NullPointerException ex) {
                    Log.d(TAG, "ShowMeasuredValue_frag: " + ex);
                }
            }
        });

    }

    /**
     * Cancels slot 6's connect thread, then its connected thread, and sets both to null.
     */
    public void cancelConnection6() {

        if (coTh6 != null) {
            coTh6.cancel();
            coTh6 = null;
        }
        if (ctTh6 != null) {
            ctTh6.cancel();
            ctTh6 = null;
        }

    }

    /**
     * Slot 6 counterpart of goConnected1. It stores the device for mReceiver and restarts the
     * connect thread with handler6.
     */
    public void goConnected6(BluetoothDevice bluetoothDevice, Handler handler, int stp) {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothDevice6 = bluetoothDevice;

        if (coTh6 != null) {
            coTh6.cancel();
            coTh6 = null;
        }
        if (ctTh6 != null) {
            ctTh6.cancel();
            ctTh6 = null;
        }

        coTh6 = new ConnectThread6(bluetoothDevice, bluetoothAdapter, SPP_UUID, handler6, handler, stp);
        coTh6.start();

    }

    /**
     * Sends to slot 6's connected thread if one exists, using the same local-copy pattern as slot
     * 1.
     */
    public void sensorMessage6(String msg) {
        ConnectedThread6 t;
        if (ctTh6 != null) {

            synchronized (this) {
                t = ctTh6;
            }

            t.sensorMessage(msg);

        }
    }


    //####Stream 7####

    public static synchronized Object getStreamLock7() {
        // Same as getStreamLock1, for slot 7.
        return MainActivity.streamLock7;

    }

    public void onStreamReady7() {
    }

    /**
     * Runs on the UI thread. A missing fragment "7" ends in the caught and logged
     * NullPointerException.
     */
    void updateConnectionState7() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CellFragment7 frag = (CellFragment7) getSupportFragmentManager().findFragmentByTag("7");
                    frag.ShowConnectionState_frag(_isConnected7);
                } catch (NullPointerException ex) {
                    Log.d(TAG, "ShowMeasuredValue_frag: " + ex);
                }
            }
        });

    }

    /**
     * Cancels slot 7's connect thread, then its connected thread, and sets both to null.
     */
    public void cancelConnection7() {

        if (coTh7 != null) {
            coTh7.cancel();
            coTh7 = null;
        }
        if (ctTh7 != null) {
            ctTh7.cancel();
            ctTh7 = null;
        }

    }

    /**
     * Slot 7 counterpart of goConnected1. It stores the device for mReceiver and restarts the
     * connect thread with handler7.
     */
    public void goConnected7(BluetoothDevice bluetoothDevice, Handler handler, int stp) {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothDevice7 = bluetoothDevice;

        if (coTh7 != null) {
            coTh7.cancel();
            coTh7 = null;
        }
        if (ctTh7 != null) {
            ctTh7.cancel();
            ctTh7 = null;
        }

        coTh7 = new ConnectThread7(bluetoothDevice, bluetoothAdapter, SPP_UUID, handler7, handler, stp);
        coTh7.start();

    }

    /**
     * Sends to slot 7's connected thread if one exists, using the same local-copy pattern as slot
     * 1.
     */
    public void sensorMessage7(String msg) {
        ConnectedThread7 t;
        if (ctTh7 != null) {

            synchronized (this) {
                t = ctTh7;
            }

            t.sensorMessage(msg);

        }
    }
    
    
    //####Other####

    public void showMeasuredValue1(final float value, final float max) {
    
      // A deleted fragment "1" shows nothing. Slot 1's data also decides whether save is enabled,
      // so the button is refreshed alongside the value.
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
               CellFragment1 frag = (CellFragment1) getSupportFragmentManager().findFragmentByTag("1");
               if (frag != null) frag.ShowMeasuredValue_frag(value, max);
               btnSave.setEnabled(_isConnected1 && !_modeManager1.modeData.MeasuredData.isEmpty());
           }
       });
   
    }

    /**
     * Posts the value and its maximum to fragment "2" on the UI thread, so worker threads can call
     * it. Fragment "2" must be attached when the runnable runs.
     */
    public void showMeasuredValue2(final float value, final float max) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment2 frag = (CellFragment2) getSupportFragmentManager().findFragmentByTag("2");
                frag.ShowMeasuredValue_frag(value, max);
            }
        });

    }

    /**
     * Posts the value and its maximum to fragment "3" on the UI thread. Fragment "3" must be
     * attached when the runnable runs.
     */
    public void showMeasuredValue3(final float value, final float max) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment3 frag = (CellFragment3) getSupportFragmentManager().findFragmentByTag("3");
                frag.ShowMeasuredValue_frag(value, max);
            }
        });

    }

    /**
     * Posts the value and its maximum to fragment "4" on the UI thread. Fragment "4" must be
     * attached when the runnable runs.
     */
    public void showMeasuredValue4(final float value, final float max) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment4 frag = (CellFragment4) getSupportFragmentManager().findFragmentByTag("4");
                frag.ShowMeasuredValue_frag(value,max);
            }
        });

    }

    /**
     * Posts the value and its maximum to fragment "5" on the UI thread. Fragment "5" must be
     * attached when the runnable runs.
     */
    public void showMeasuredValue5(final float value, final float max) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment5 frag = (CellFragment5) getSupportFragmentManager().findFragmentByTag("5");
                frag.ShowMeasuredValue_frag(value,max);
            }
        });

    }

    /**
     * Posts the value and its maximum to fragment "6" on the UI thread. Fragment "6" must be
     * attached when the runnable runs.
     */
    public void showMeasuredValue6(final float value, final float max) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment6 frag = (CellFragment6) getSupportFragmentManager().findFragmentByTag("6");
                frag.ShowMeasuredValue_frag(value,max);
            }
        });

    }

    /**
     * Posts the value and its maximum to fragment "7" on the UI thread. Fragment "7" must be
     * attached when the runnable runs.
     */
    public void showMeasuredValue7(final float value, final float max) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment7 frag = (CellFragment7) getSupportFragmentManager().findFragmentByTag("7");
                frag.ShowMeasuredValue_frag(value,max);
            }
        });

    }

    /**
     * Posts the battery reading to fragment "1" on the UI thread. The fragment must be attached
     * when the runnable runs.
     */
    public void showBatStatus1(final int battery) {
    
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
               CellFragment1 frag = (CellFragment1) getSupportFragmentManager().findFragmentByTag("1");
               frag.ShowBatStatus_frag(battery);
           }
       });

    }

    /**
     * Posts the battery reading to fragment "2" on the UI thread. The fragment must be attached
     * when the runnable runs.
     */
    public void showBatStatus2(final int battery) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment2 frag = (CellFragment2) getSupportFragmentManager().findFragmentByTag("2");
                frag.ShowBatStatus_frag(battery);
            }
        });

    }

    /**
     * Posts the battery reading to fragment "3" on the UI thread. The fragment must be attached
     * when the runnable runs.
     */
    public void showBatStatus3(final int battery) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment3 frag = (CellFragment3) getSupportFragmentManager().findFragmentByTag("3");
                frag.ShowBatStatus_frag(battery);
            }
        });

    }

    /**
     * Posts the battery reading to fragment "4" on the UI thread. The fragment must be attached
     * when the runnable runs.
     */
    public void showBatStatus4(final int battery) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment4 frag = (CellFragment4) getSupportFragmentManager().findFragmentByTag("4");
                frag.ShowBatStatus_frag(battery);
            }
        });

    }

    /**
     * Posts the battery reading to fragment "5" on the UI thread. The fragment must be attached
     * when the runnable runs.
     */
    public void showBatStatus5(final int battery) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment5 frag = (CellFragment5) getSupportFragmentManager().findFragmentByTag("5");
                frag.ShowBatStatus_frag(battery);
            }
        });

    }

    /**
     * Posts the battery reading to fragment "6" on the UI thread. The fragment must be attached
     * when the runnable runs.
     */
    public void showBatStatus6(final int battery) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment6 frag = (CellFragment6) getSupportFragmentManager().findFragmentByTag("6");
                frag.ShowBatStatus_frag(battery);
            }
        });

    }

    /**
     * Posts the battery reading to fragment "7" on the UI thread. The fragment must be attached
     * when the runnable runs.
     */
    public void showBatStatus7(final int battery) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CellFragment7 frag = (CellFragment7) getSupportFragmentManager().findFragmentByTag("7");
                frag.ShowBatStatus_frag(battery);
            }
        });

    }

    /**
     * Tears slot 1 down in a fixed order. First its threads are cancelled, then the settings
     * stored for its address are cleared, then its last address is set to null so the connect menu
     * item skips the slot, and finally the fragment is removed. Fragment "1" must exist, because
     * remove is given the fragment that was looked up.
     */
    public void deleteFragment1() {

        cancelConnection1();
        _mainSettings1.ClearSettings(_mainSettings1.address, getResources().getString(R.string.file_setup1));
        _lastAddress1 = null;
        CellFragment1 frag = (CellFragment1) getSupportFragmentManager().findFragmentByTag("1");
        // commit() only schedules the removal; the fragment leaves the container once the
        // transaction runs.
        getSupportFragmentManager().beginTransaction().remove(frag).commit();

    }

    /**
     * Same teardown as deleteFragment1, using slot 2's threads, settings file and fragment "2".
     */
    public void deleteFragment2() {

        cancelConnection2();
        _mainSettings2.ClearSettings(_mainSettings2.address, getResources().getString(R.string.file_setup2));
        _lastAddress2 = null;
        CellFragment2 frag = (CellFragment2) getSupportFragmentManager().findFragmentByTag("2");
        getSupportFragmentManager().beginTransaction().remove(frag).commit();

    }

    /**
     * Same teardown as deleteFragment1, using slot 3's threads, settings file and fragment "3".
     */
    public void deleteFragment3() {

        cancelConnection3();
        _mainSettings3.ClearSettings(_mainSettings3.address, getResources().getString(R.string.file_setup3));
        _lastAddress3 = null;
        CellFragment3 frag = (CellFragment3) getSupportFragmentManager().findFragmentByTag("3");
        getSupportFragmentManager().beginTransaction().remove(frag).commit();

    }

    /**
     * Same teardown as deleteFragment1, using slot 4's threads, settings file and fragment "4".
     */
    public void deleteFragment4() {

        cancelConnection4();
        _mainSettings4.ClearSettings(_mainSettings4.address, getResources().getString(R.string.file_setup4));
        _lastAddress4 = null;
        CellFragment4 frag = (CellFragment4) getSupportFragmentManager().findFragmentByTag("4");
        getSupportFragmentManager().beginTransaction().remove(frag).commit();

    }

    /**
     * Same teardown as deleteFragment1, using slot 5's threads, settings file and fragment "5".
     */
    public void deleteFragment5() {

        cancelConnection5();
        _mainSettings5.ClearSettings(_mainSettings5.address, getResources().getString(R.string.file_setup5));
        _lastAddress5 = null;
        CellFragment5 frag = (CellFragment5) getSupportFragmentManager().findFragmentByTag("5");
        getSupportFragmentManager().beginTransaction().remove(frag).commit();

    }

    /**
     * Same teardown as deleteFragment1, using slot 6's threads, settings file and fragment "6".
     */
    public void deleteFragment6() {

        cancelConnection6();
        _mainSettings6.ClearSettings(_mainSettings6.address, getResources().getString(R.string.file_setup6));
        _lastAddress6 = null;
        CellFragment6 frag = (CellFragment6) getSupportFragmentManager().findFragmentByTag("6");
        getSupportFragmentManager().beginTransaction().remove(frag).commit();

    }

    /**
     * Same teardown as deleteFragment1, using slot 7's threads, settings file and fragment "7".
     */
    public void deleteFragment7() {

        cancelConnection7();
        _mainSettings7.ClearSettings(_mainSettings7.address, getResources().getString(R.string.file_setup7));
        _lastAddress7 = null;
        CellFragment7 frag = (CellFragment7) getSupportFragmentManager().findFragmentByTag("7");
        getSupportFragmentManager().beginTransaction().remove(frag).commit();

    }

    /**
     * Copies the new values into the live slot 1 settings object and saves them under the device
     * address. It then records that address as the slot's last one, so the next onStart reloads
     * the same settings. apply() writes the preference asynchronously.
     */
    public void saveNewSettings1(CellSettings newSettings) {

        _mainSettings1.copyFrom(newSettings);
        _mainSettings1.SaveSettings(newSettings.address);

        SharedPreferences.Editor ed = _sp1.edit();
        ed.putString(getResources().getString(R.string.settings_last_addr1), newSettings.address);
        ed.apply();

    }

    /**
     * Same as saveNewSettings1, for slot 2 and its own preferences file.
     */
    public void saveNewSettings2(CellSettings newSettings) {

        _mainSettings2.copyFrom(newSettings);
        _mainSettings2.SaveSettings(newSettings.address);

        SharedPreferences.Editor ed = _sp2.edit();
        ed.putString(getResources().getString(R.string.settings_last_addr2), newSettings.address);
        ed.apply();

    }

    /**
     * Same as saveNewSettings1, for slot 3 and its own preferences file.
     */
    public void saveNewSettings3(CellSettings newSettings) {

        _mainSettings3.copyFrom(newSettings);
        _mainSettings3.SaveSettings(newSettings.address);

        SharedPreferences.Editor ed = _sp3.edit();
        ed.putString(getResources().getString(R.string.settings_last_addr3), newSettings.address);
        ed.apply();

    }

    /**
     * Same as saveNewSettings1, for slot 4 and its own preferences file.
     */
    public void saveNewSettings4(CellSettings newSettings) {

        _mainSettings4.copyFrom(newSettings);
        _mainSettings4.SaveSettings(newSettings.address);

        SharedPreferences.Editor ed = _sp4.edit();
        ed.putString(getResources().getString(R.string.settings_last_addr4), newSettings.address);
        ed.apply();

    }

    /**
     * Same as saveNewSettings1, for slot 5 and its own preferences file.
     */
    public void saveNewSettings5(CellSettings newSettings) {

        _mainSettings5.copyFrom(newSettings);
        _mainSettings5.SaveSettings(newSettings.address);

        SharedPreferences.Editor ed = _sp5.edit();
        ed.putString(getResources().getString(R.string.settings_last_addr5), newSettings.address);
        ed.apply();

    }

    /**
     * Same as saveNewSettings1, for slot 6 and its own preferences file.
     */
    public void saveNewSettings6(CellSettings newSettings) {

        _mainSettings6.copyFrom(newSettings);
        _mainSettings6.SaveSettings(newSettings.address);

        SharedPreferences.Editor ed = _sp6.edit();
        ed.putString(getResources().getString(R.string.settings_last_addr6), newSettings.address);
        ed.apply();

    }

    /**
     * Same as saveNewSettings1, for slot 7 and its own preferences file.
     */
    public void saveNewSettings7(CellSettings newSettings) {

        _mainSettings7.copyFrom(newSettings);
        _mainSettings7.SaveSettings(newSettings.address);

        SharedPreferences.Editor ed = _sp7.edit();
        ed.putString(getResources().getString(R.string.settings_last_addr7), newSettings.address);
        ed.apply();

    }

    /**
     * Adopts the shared settings and pushes unit, trigger, rate and off time into every slot that
     * has a stored address, saving each slot's settings under that address. The rate is also sent
     * to the device as an "@|F:n" command chosen by the text form of the Float: 12.5 gives "12.5"
     * and "@|F:2", and 100 gives "100.0" and "@|F:5". Both 1.0 and 6.25 map to "@|F:1", and any
     * other rate falls back to "@|F:5".
     */
    public void saveMainSettings(MainSettings mainSettings){

        _mainSettings.copyFrom(mainSettings);

        SharedPreferences.Editor ed = _spMain.edit();
        ed.putString(getResources().getString(R.string.settings_last_addr7), mainSettings.address);
        ed.apply();

        // A slot counts as configured only with a non-null, non-empty address; the settings of
        // other slots are left untouched. For a slot without a connected thread the rate command
        // is dropped, but its settings are still saved.
        if ((_mainSettings1.address != null) && (_mainSettings1.address.length() > 0)){
            _mainSettings1.dispUnit = mainSettings.dispUnit;
            _mainSettings1.trigger = mainSettings.trigger;
            _mainSettings1.dispRate = mainSettings.dispRate;
            switch (_mainSettings1.dispRate.toString()){
                case "1.0":
                    Instance.sensorMessage1("@|F:1");
                    break;
                case "6.25":
                    Instance.sensorMessage1("@|F:1");
                    break;
                case "12.5":
                    Instance.sensorMessage1("@|F:2");
                    break;
                case "25.0":
                    Instance.sensorMessage1("@|F:3");
                    break;
                case "50.0":
                    Instance.sensorMessage1("@|F:4");
                    break;
                case "100.0":
                    Instance.sensorMessage1("@|F:5");
                    break;
                case "200.0":
                    Instance.sensorMessage1("@|F:6");
                    break;
                case "400.0":
                    Instance.sensorMessage1("@|F:7");
                    break;
                default:
                    Instance.sensorMessage1("@|F:5");
                    break;
            }
            _mainSettings1.offTime = mainSettings.offTime;
            _mainSettings1.SaveSettings(_mainSettings1.address);
        }

        // Slot 2 gets the same shared values and the same rate-to-command mapping as slot 1.
        if ((_mainSettings2.address != null) && (_mainSettings2.address.length() > 0)){
            _mainSettings2.dispUnit = mainSettings.dispUnit;
            _mainSettings2.trigger = mainSettings.trigger;
            _mainSettings2.dispRate = mainSettings.dispRate;
            switch (_mainSettings2.dispRate.toString()){
                case "1.0":
                    Instance.sensorMessage2("@|F:1");
                    break;
                case "6.25":
                    Instance.sensorMessage2("@|F:1");
                    break;
                case "12.5":
                    Instance.sensorMessage2("@|F:2");
                    break;
                case "25.0":
                    Instance.sensorMessage2("@|F:3");
                    break;
                case "50.0":
                    Instance.sensorMessage2("@|F:4");
                    break;
                case "100.0":
                    Instance.sensorMessage2("@|F:5");
                    break;
                case "200.0":
                    Instance.sensorMessage2("@|F:6");
                    break;
                case "400.0":
                    Instance.sensorMessage2("@|F:7");
                    break;
                default:
                    Instance.sensorMessage2("@|F:5");
                    break;
            }
            _mainSettings2.offTime = mainSettings.offTime;
            _mainSettings2.SaveSettings(_mainSettings2.address);
        }

        // Slot 3 gets the same shared values and the same rate-to-command mapping as slot 1.
        if ((_mainSettings3.address != null) && (_mainSettings3.address.length() > 0)){
            _mainSettings3.dispUnit = mainSettings.dispUnit;
            _mainSettings3.trigger = mainSettings.trigger;
            _mainSettings3.dispRate = mainSettings.dispRate;
            switch (_mainSettings3.dispRate.toString()){
                case "1.0":
                    Instance.sensorMessage3("@|F:1");
                    break;
                case "6.25":
                    Instance.sensorMessage3("@|F:1");
                    break;
                case "12.5":
                    Instance.sensorMessage3("@|F:2");
                    break;
                case "25.0":
                    Instance.sensorMessage3("@|F:3");
                    break;
                case "50.0":
                    Instance.sensorMessage3("@|F:4");
                    break;
                case "100.0":
                    Instance.sensorMessage3("@|F:5");
                    break;
                case "200.0":
                    Instance.sensorMessage3("@|F:6");
                    break;
                case "400.0":
                    Instance.sensorMessage3("@|F:7");
                    break;
                default:
                    Instance.sensorMessage3("@|F:5");
                    break;
            }
            _mainSettings3.offTime = mainSettings.offTime;
            _mainSettings3.SaveSettings(_mainSettings3.address);
        }

        // Slot 4 gets the same shared values and the same rate-to-command mapping as slot 1.
        if ((_mainSettings4.address != null) && (_mainSettings4.address.length() > 0)){
            _mainSettings4.dispUnit = mainSettings.dispUnit;
            _mainSettings4.trigger = mainSettings.trigger;
            _mainSettings4.dispRate = mainSettings.dispRate;
            switch (_mainSettings4.dispRate.toString()){
                case "1.0":
                    Instance.sensorMessage4("@|F:1");
                    break;
                case "6.25":
                    Instance.sensorMessage4("@|F:1");
                    break;
                case "12.5":
                    Instance.sensorMessage4("@|F:2");
                    break;
                case "25.0":
                    Instance.sensorMessage4("@|F:3");
                    break;
                case "50.0":
                    Instance.sensorMessage4("@|F:4");
                    break;
                case "100.0":
                    Instance.sensorMessage4("@|F:5");
                    break;
                case "200.0":
                    Instance.sensorMessage4("@|F:6");
                    break;
                case "400.0":
                    Instance.sensorMessage4("@|F:7");
                    break;
                default:
                    Instance.sensorMessage4("@|F:5");
                    break;
            }
            _mainSettings4.offTime = mainSettings.offTime;
            _mainSettings4.SaveSettings(_mainSettings4.address);
        }

        // Slot 5 gets the same shared values and the same rate-to-command mapping as slot 1.
        if ((_mainSettings5.address != null) && (_mainSettings5.address.length() > 0)){
            _mainSettings5.dispUnit = mainSettings.dispUnit;
            _mainSettings5.trigger = mainSettings.trigger;
            _mainSettings5.dispRate = mainSettings.dispRate;
            switch (_mainSettings5.dispRate.toString()){
                case "1.0":
                    Instance.sensorMessage5("@|F:1");
                    break;
                case "6.25":
                    Instance.sensorMessage5("@|F:1");
                    break;
                case "12.5":
                    Instance.sensorMessage5("@|F:2");
                    break;
                case "25.0":
                    Instance.sensorMessage5("@|F:3");
                    break;
                case "50.0":
                    Instance.sensorMessage5("@|F:4");
                    break;
                case "100.0":
                    Instance.sensorMessage5("@|F:5");
                    break;
                case "200.0":
                    Instance.sensorMessage5("@|F:6");
                    break;
                case "400.0":
                    Instance.sensorMessage5("@|F:7");
                    break;
                default:
                    Instance.sensorMessage5("@|F:5");
                    break;
            }
            _mainSettings5.offTime = mainSettings.offTime;
            _mainSettings5.SaveSettings(_mainSettings5.address);
        }

        // Slot 6 gets the same shared values and the same rate-to-command mapping as slot 1.
        if ((_mainSettings6.address != null) && (_mainSettings6.address.length() > 0)){
            _mainSettings6.dispUnit = mainSettings.dispUnit;
            _mainSettings6.trigger = mainSettings.trigger;
            _mainSettings6.dispRate = mainSettings.dispRate;
            switch (_mainSettings6.dispRate.toString()){
                case "1.0":
                    Instance.sensorMessage6("@|F:1");
                    break;
                case "6.25":
                    Instance.sensorMessage6("@|F:1");
                    break;
                case "12.5":
                    Instance.sensorMessage6("@|F:2");
                    break;
                case "25.0":
                    Instance.sensorMessage6("@|F:3");
                    break;
                case "50.0":
                    Instance.sensorMessage6("@|F:4");
                    break;
                case "100.0":
                    Instance.sensorMessage6("@|F:5");
                    break;
                case "200.0":
                    Instance.sensorMessage6("@|F:6");
                    break;
                case "400.0":
                    Instance.sensorMessage6("@|F:7");
                    break;
                default:
                    Instance.sensorMessage6("@|F:5");
                    break;
            }
            _mainSettings6.offTime = mainSettings.offTime;
            _mainSettings6.SaveSettings(_mainSettings6.address);
        }

        // Slot 7 gets the same shared values and the same rate-to-command mapping as slot 1.
        if ((_mainSettings7.address != null) && (_mainSettings7.address.length() > 0)){
            _mainSettings7.dispUnit = mainSettings.dispUnit;
            _mainSettings7.trigger = mainSettings.trigger;
            _mainSettings7.dispRate = mainSettings.dispRate;
            switch (_mainSettings7.dispRate.toString()){
                case "1.0":
                    Instance.sensorMessage7("@|F:1");
                    break;
                case "6.25":
                    Instance.sensorMessage7("@|F:1");
                    break;
                case "12.5":
                    Instance.sensorMessage7("@|F:2");
                    break;
                case "25.0":
                    Instance.sensorMessage7("@|F:3");
                    break;
                case "50.0":
                    Instance.sensorMessage7("@|F:4");
                    break;
                case "100.0":
                    Instance.sensorMessage7("@|F:5");
                    break;
                case "200.0":
                    Instance.sensorMessage7("@|F:6");
                    break;
                case "400.0":
                    Instance.sensorMessage7("@|F:7");
                    break;
                default:
                    Instance.sensorMessage7("@|F:5");
                    break;
            }
            _mainSettings7.offTime = mainSettings.offTime;
            _mainSettings7.SaveSettings(_mainSettings7.address);
        }

    }

    /**
     * Returns the live object, not a copy, so a caller that changes it changes slot 1's settings
     * directly.
     */
    public CellSettings getCellSettings1() {
        return _mainSettings1;
    }

    /**
     * Writes one measurement. First it creates a row in the measures table with the date, the
     * comment, the shared settings and the sum data. Then it writes one device record for each
     * slot whose MeasuredData is non-empty, each linked to that row through rowid. Data lists are
     * stored as Gson JSON and numbers as strings. For example, if only slots 1 and 3 hold data,
     * only DEVICE1 and DEVICE3 records are written.
     */
    public void save() {

        // Values stored when there is no sum manager: zero samples, empty data and a zero maximum.
        String data_numberSum = "0";
        String valuesStringSum = "";
        String sum_max = "0.0";

        if (_modeManagerSum != null) {
            // The sample count is formatted through the intFormat string resource.
            data_numberSum = getString(R.string.intFormat,_modeManagerSum.modeData.MeasuredData.size());
            Gson gson = new Gson();
            valuesStringSum = gson.toJson(_modeManagerSum.modeData.MeasuredData);
            sum_max = "" + _modeManagerSum.modeData.max1;
        }

        // The row is created before any device record, because every device record needs its id.
        rowid = Db.createRow(date(), comment, _mainSettings.dispRate.toString(),_mainSettings.dispUnit, _mainSettings.trigger.toString(), sum_max, data_numberSum, valuesStringSum);

        if (_modeManager1.modeData.MeasuredData != null && !_modeManager1.modeData.MeasuredData.isEmpty()) {

            String data_number = getString(R.string.intFormat,_modeManager1.modeData.MeasuredData.size());
            Gson gson = new Gson();
            String valuesString = gson.toJson(_modeManager1.modeData.MeasuredData);

            // Slot 1 stores its lastX and then resets it to 0. The other slots store the fixed
            // text "1" in this position.
            Db.saveDeviceData("DEVICE1",rowid, _mainSettings1.name, _mainSettings1.calDate, data_number,""+_modeManager1.modeData.max1, ""+_mainSettings1.natRange, ""+_mainSettings1.dispConv, valuesString,""+_modeManager1.modeData.lastX,""+_mainSettings1.frame_color);
            _modeManager1.modeData.lastX = 0;

        }

        if (_modeManager2.modeData.MeasuredData != null && !_modeManager2.modeData.MeasuredData.isEmpty()) {

            String data_number = getString(R.string.intFormat,_modeManager2.modeData.MeasuredData.size());
            Gson gson = new Gson();
            String valuesString = gson.toJson(_modeManager2.modeData.MeasuredData);

            // Same record layout as slot 1, tagged "DEVICE2".
            Db.saveDeviceData("DEVICE2",rowid, _mainSettings2.name, _mainSettings2.calDate, data_number,""+_modeManager2.modeData.max1, ""+_mainSettings2.natRange, ""+_mainSettings2.dispConv, valuesString,"1",""+_mainSettings2.frame_color);

        }

        if (_modeManager3.modeData.MeasuredData != null && !_modeManager3.modeData.MeasuredData.isEmpty()) {

            String data_number = getString(R.string.intFormat,_modeManager3.modeData.MeasuredData.size());
            Gson gson = new Gson();
            String valuesString = gson.toJson(_modeManager3.modeData.MeasuredData);

            // Same record layout as slot 1, tagged "DEVICE3".
            Db.saveDeviceData("DEVICE3",rowid, _mainSettings3.name, _mainSettings3.calDate, data_number,""+_modeManager3.modeData.max1, ""+_mainSettings3.natRange, ""+_mainSettings3.dispConv, valuesString,"1",""+_mainSettings3.frame_color);

        }

        if (_modeManager4.modeData.MeasuredData != null && !_modeManager4.modeData.MeasuredData.isEmpty()) {

            String data_number = getString(R.string.intFormat,_modeManager4.modeData.MeasuredData.size());
            Gson gson = new Gson();
            String valuesString = gson.toJson(_modeManager4.modeData.MeasuredData);

            // Same record layout as slot 1, tagged "DEVICE4".
            Db.saveDeviceData("DEVICE4",rowid, _mainSettings4.name, _mainSettings4.calDate, data_number,""+_modeManager4.modeData.max1, ""+_mainSettings4.natRange, ""+_mainSettings4.dispConv, valuesString,"1",""+_mainSettings4.frame_color);

        }

        if (_modeManager5.modeData.MeasuredData != null && !_modeManager5.modeData.MeasuredData.isEmpty()) {

            String data_number = getString(R.string.intFormat,_modeManager5.modeData.MeasuredData.size());
            Gson gson = new Gson();
            String valuesString = gson.toJson(_modeManager5.modeData.MeasuredData);

            // Same record layout as slot 1, tagged "DEVICE5".
            Db.saveDeviceData("DEVICE5",rowid, _mainSettings5.name, _mainSettings5.calDate, data_number,""+_modeManager5.modeData.max1, ""+_mainSettings5.natRange, ""+_mainSettings5.dispConv, valuesString,"1",""+_mainSettings5.frame_color);

        }

        if (_modeManager6.modeData.MeasuredData != null && !_modeManager6.modeData.MeasuredData.isEmpty()) {

            String data_number = getString(R.string.intFormat,_modeManager6.modeData.MeasuredData.size());
            Gson gson = new Gson();
            String valuesString = gson.toJson(_modeManager6.modeData.MeasuredData);

            // Same record layout as slot 1, tagged "DEVICE6".
            Db.saveDeviceData("DEVICE6",rowid, _mainSettings6.name, _mainSettings6.calDate, data_number,""+_modeManager6.modeData.max1, ""+_mainSettings6.natRange, ""+_mainSettings6.dispConv, valuesString,"1",""+_mainSettings6.frame_color);

        }


        if (_modeManager7.modeData.MeasuredData != null && !_modeManager7.modeData.MeasuredData.isEmpty()) {

            String data_number = getString(R.string.intFormat,_modeManager7.modeData.MeasuredData.size());
            Gson gson = new Gson();
            String valuesString = gson.toJson(_modeManager7.modeData.MeasuredData);

            // Same record layout as slot 1, tagged "DEVICE7".
            Db.saveDeviceData("DEVICE7",rowid, _mainSettings7.name, _mainSettings7.calDate, data_number,""+_modeManager7.modeData.max1, ""+_mainSettings7.natRange, ""+_mainSettings7.dispConv, valuesString,"1",""+_mainSettings7.frame_color);

        }

        // The msg_measure_saved text is formatted with the new row id.
        Toast.makeText(getApplicationContext(),
                String.format(getResources().getString(R.string.msg_measure_saved), rowid), Toast.LENGTH_LONG).show();

    }


    /**
     * Resets a run. onStart reloads all settings and builds new mode managers. Then the flags are
     * reset, every manager's data and max1 are emptied, and slot 1's display is set to zero.
     * Because stop_f becomes true, the next start click begins a new run.
     */
    void clear(){

        onStart();

        reset_f = true; //setup reset
        if (!saveComment_f) comment = "";
        stop_f = true;

        _modeManager1.modeData.MeasuredData.clear();
        _modeManager2.modeData.MeasuredData.clear();
        _modeManager3.modeData.MeasuredData.clear();
        _modeManager4.modeData.MeasuredData.clear();
        _modeManager5.modeData.MeasuredData.clear();
        _modeManager6.modeData.MeasuredData.clear();
        _modeManager7.modeData.MeasuredData.clear();
        if (_modeManagerSum != null) {
            _modeManagerSum.modeData.MeasuredData.clear();
            _modeManagerSum.modeData.max1 = 0f;
        }
        _modeManager1.modeData.max1 = 0f;
        _modeManager2.modeData.max1 = 0f;
        _modeManager3.modeData.max1 = 0f;
        _modeManager4.modeData.max1 = 0f;
        _modeManager5.modeData.max1 = 0f;
        _modeManager6.modeData.max1 = 0f;
        _modeManager7.modeData.max1 = 0f;

        // Only slot 1 is redrawn here. The same call also refreshes the save button, which becomes
        // disabled because slot 1 no longer has data.
        showMeasuredValue1(0f, 0f);

    }

    /**
     * Applies the day or night look: a black or white window background and white or normal button
     * icons. The start button keeps the play icon while stopped and the stop icon while running.
     * Every attached fragment, including the sum fragment "11", then switches too, and missing
     * fragments are skipped.
     */
    public void nightmode(Boolean night) {
        CellFragment1 frag1 = (CellFragment1) getSupportFragmentManager().findFragmentByTag("1");
        CellFragment2 frag2 = (CellFragment2) getSupportFragmentManager().findFragmentByTag("2");
        CellFragment3 frag3 = (CellFragment3) getSupportFragmentManager().findFragmentByTag("3");
        CellFragment4 frag4 = (CellFragment4) getSupportFragmentManager().findFragmentByTag("4");
        CellFragment5 frag5 = (CellFragment5) getSupportFragmentManager().findFragmentByTag("5");
        CellFragment6 frag6 = (CellFragment6) getSupportFragmentManager().findFragmentByTag("6");
        CellFragment7 frag7 = (CellFragment7) getSupportFragmentManager().findFragmentByTag("7");
        CellFragmentSum fragSum = (CellFragmentSum) getSupportFragmentManager().findFragmentByTag("11");
        ImageButton btnTare = findViewById(R.id.btnTare);
        ImageButton btnCom = findViewById(R.id.btnCom);
        ImageButton btnClear = findViewById(R.id.btnClear);
        View view = MainActivity.this.getWindow().getDecorView();
        if (night == true) {
            view.setBackgroundColor(Color.BLACK);
            if(stop_f) btnStart.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_w, null));
            else btnStart.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.stop_w, null));
            btnTare.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tare_w, null));
            btnClear.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.erase_w, null));
            btnSave.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.save_w, null));
            btnCom.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.comment_w, null));
        }
        else {
            view.setBackgroundColor(Color.WHITE);
            if(stop_f) btnStart.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play, null));
            else btnStart.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.stop, null));
            btnTare.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tare, null));
            btnClear.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.erase, null));
            btnSave.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.save, null));
            btnCom.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.comment, null));
        }
        if (frag1 != null) {
            frag1.changeCellNightmode(night);
        }
        if (frag2 != null) {
            frag2.changeCellNightmode(night);
        }
        if (frag3 != null) {
            frag3.changeCellNightmode(night);
        }
        if (frag4 != null) {
            frag4.changeCellNightmode(night);
        }
        if (frag5 != null) {
            frag5.changeCellNightmode(night);
        }
        if (frag6 != null) {
            frag6.changeCellNightmode(night);
        }
        if (frag7 != null) {
            frag7.changeCellNightmode(night);
        }

        if (fragSum != null){
            fragSum.changeCellNightmode(night);
        }
    }

    /**
     * Returns the highest slot number whose fragment is attached, or 0 when none is. Gaps are
     * ignored, so with fragments 1 and 3 present the result is 3.
     */
    public int lastActiveCell(){
        CellFragment1 frag1 = (CellFragment1) getSupportFragmentManager().findFragmentByTag("1");
        CellFragment2 frag2 = (CellFragment2) getSupportFragmentManager().findFragmentByTag("2");
        CellFragment3 frag3 = (CellFragment3) getSupportFragmentManager().findFragmentByTag("3");
        CellFragment4 frag4 = (CellFragment4) getSupportFragmentManager().findFragmentByTag("4");
        CellFragment5 frag5 = (CellFragment5) getSupportFragmentManager().findFragmentByTag("5");
        CellFragment6 frag6 = (CellFragment6) getSupportFragmentManager().findFragmentByTag("6");
        CellFragment7 frag7 = (CellFragment7) getSupportFragmentManager().findFragmentByTag("7");
        int lastCell = 0;

        if (frag7 != null) {
            lastCell = 7;
        }
        else
        if (frag6 != null) {
            lastCell = 6;
        }
        else
        if (frag5 != null) {
            lastCell = 5;
        }
        else
        if (frag4 != null) {
            lastCell = 4;
        }
        else
        if (frag3 != null) {
            lastCell = 3;
        }
        else
        if (frag2 != null) {
            lastCell = 2;
        }
        else
        if (frag1 != null) {
            lastCell = 1;
        }

        return lastCell;
    }

    /**
     * Builds the timestamp stored with each saved measurement in the form year.month.day.
     * hour:minute:second, padding any part below 10 with a leading zero.
     */
    public String date() {

        String date = null, min = "", sec = "", month = "", day = "", hour = "";

        Calendar c = Calendar.getInstance();

        // Minute 5 becomes "05", while minute 42 stays "42".
        if (c.get(Calendar.MINUTE) < 10) min = "0" + c.get(Calendar.MINUTE);
        else min = "" + c.get(Calendar.MINUTE);

        if (c.get(Calendar.SECOND) < 10) sec = "0" + c.get(Calendar.SECOND);
        else sec = "" + c.get(Calendar.SECOND);

        // Calendar.MONTH counts from 0, so 1 is added: January gives 0 + 1 = 1, shown as "01", and
        // October gives 10, shown as "10".
        if (((c.get(Calendar.MONTH)) + 1) < 10) month = "0" + ((c.get(Calendar.MONTH)) + 1);
        else month = "" + ((c.get(Calendar.MONTH)) + 1);

        if (c.get(Calendar.DAY_OF_MONTH) < 10) day = "0" + c.get(Calendar.DAY_OF_MONTH);
        else day = "" + c.get(Calendar.DAY_OF_MONTH);

        if (c.get(Calendar.HOUR_OF_DAY) < 10) hour = "0" + c.get(Calendar.HOUR_OF_DAY);
        else hour = "" + c.get(Calendar.HOUR_OF_DAY);

        // The year is not padded, and the day is followed by ". " before the time.
        date = c.get(Calendar.YEAR) + "." + month + "." + day + ". " + hour + ":" + min + ":" + sec;
        return date;
    }

    /**
     * Uses the same padded fields as date() but no separators except an underscore between date
     * and time, giving a YYYYMMDD_HHMMSS string for export file names.
     */
    public String date_export() {

        String date = null, min = "", sec = "", month = "", day = "", hour = "";

        Calendar c = Calendar.getInstance();

        if (c.get(Calendar.MINUTE) < 10) min = "0" + c.get(Calendar.MINUTE);
        else min = "" + c.get(Calendar.MINUTE);

        if (c.get(Calendar.SECOND) < 10) sec = "0" + c.get(Calendar.SECOND);
        else sec = "" + c.get(Calendar.SECOND);

        if (((c.get(Calendar.MONTH)) + 1) < 10) month = "0" + ((c.get(Calendar.MONTH)) + 1);
        else month = "" + ((c.get(Calendar.MONTH)) + 1);

        if (c.get(Calendar.DAY_OF_MONTH) < 10) day = "0" + c.get(Calendar.DAY_OF_MONTH);
        else day = "" + c.get(Calendar.DAY_OF_MONTH);

        if (c.get(Calendar.HOUR_OF_DAY) < 10) hour = "0" + c.get(Calendar.HOUR_OF_DAY);
        else hour = "" + c.get(Calendar.HOUR_OF_DAY);

        // month is a String, so the int year is turned into text and joined to it rather than
        // added to it as a number.
        date = c.get(Calendar.YEAR) + month + day + "_" + hour + min + sec;
        return date;
    }

    /**
     * Registers mReceiver twice, once for each ACL action. The single unregisterReceiver call in
     * onDestroy removes both registrations, because unregistering a receiver drops every filter
     * registered for it.
     */
    private void setReceiver() {

        IntentFilter aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(mReceiver, aclConnectedFilter);

        IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, aclDisconnectedFilter);
    }

    /**
     * Maps ACL connect and disconnect broadcasts to slots by comparing the event's device with
     * each stored slot device, starting at slot 1. The first match wins and the later slots are
     * not checked. A device that matches no slot changes nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {

                // On link-up the slot is marked connected, its display refreshed and "@T:" sent.
                // sensorMessageN sends only if the slot's connected thread already exists at that
                // moment.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (mBluetoothDevice1 != null && mBluetoothDevice1.equals(bluetoothDevice)) {

                        _isConnected1 = true;
                        updateConnectionState1();

                        Instance.sensorMessage1("@T:");

                        break;
                    }
                    if (mBluetoothDevice2 != null && mBluetoothDevice2.equals(bluetoothDevice)) {

                        _isConnected2 = true;
                        updateConnectionState2();

                        Instance.sensorMessage2("@T:");

                        break;
                    }
                    if (mBluetoothDevice3 != null && mBluetoothDevice3.equals(bluetoothDevice)) {

                        _isConnected3 = true;
                        updateConnectionState3();

                        Instance.sensorMessage3("@T:");

                        break;
                    }
                    if (mBluetoothDevice4 != null && mBluetoothDevice4.equals(bluetoothDevice)) {

                        _isConnected4 = true;
                        updateConnectionState4();

                        Instance.sensorMessage4("@T:");

                        break;
                    }
                    if (mBluetoothDevice5 != null && mBluetoothDevice5.equals(bluetoothDevice)) {

                        _isConnected5 = true;
                        updateConnectionState5();

                        Instance.sensorMessage5("@T:");

                        break;
                    }
                    if (mBluetoothDevice6 != null && mBluetoothDevice6.equals(bluetoothDevice)) {

                        _isConnected6 = true;
                        updateConnectionState6();

                        Instance.sensorMessage6("@T:");

                        break;
                    }
                    if (mBluetoothDevice7 != null && mBluetoothDevice7.equals(bluetoothDevice)) {

                        _isConnected7 = true;
                        updateConnectionState7();

                        Instance.sensorMessage7("@T:");

                        break;
                    }
                    break;

                // On link-down only the flag and the display change. The slot's threads stay until
                // cancelConnectionN or a new goConnectedN stops them.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:

                    BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (mBluetoothDevice1 != null && mBluetoothDevice1.equals(disconnectedDevice)) {
                        _isConnected1 = false;
                        updateConnectionState1();
                        break;
                    }
                    if (mBluetoothDevice2 != null && mBluetoothDevice2.equals(disconnectedDevice)) {
                        _isConnected2 = false;
                        updateConnectionState2();
                        break;
                    }
                    if (mBluetoothDevice3 != null && mBluetoothDevice3.equals(disconnectedDevice)) {
                        _isConnected3 = false;
                        updateConnectionState3();
                        break;
                    }
                    if (mBluetoothDevice4 != null && mBluetoothDevice4.equals(disconnectedDevice)) {
                        _isConnected4 = false;
                        updateConnectionState4();
                        break;
                    }
                    if (mBluetoothDevice5 != null && mBluetoothDevice5.equals(disconnectedDevice)) {
                        _isConnected5 = false;
                        updateConnectionState5();
                        break;
                    }
                    if (mBluetoothDevice6 != null && mBluetoothDevice6.equals(disconnectedDevice)) {
                        _isConnected6 = false;
                        updateConnectionState6();
                        break;
                    }
                    if (mBluetoothDevice7 != null && mBluetoothDevice7.equals(disconnectedDevice)) {
                        _isConnected7 = false;
                        updateConnectionState7();
                        break;
                    }
                    break;

            }
        }
    };

    /**
     * Handles the results of the comment editor, the Bluetooth-enable prompt and the device picker
     * of each slot. Results other than RESULT_OK are ignored. The adapter is fetched first because
     * the enable and picker branches both need it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        switch (requestCode) {

            case REQUEST_COMMENT:
                if (Activity.RESULT_OK == resultCode) {

                    // saveComment_f defaults to true when the result has no itemSave extra.
                    comment = data.getStringExtra("itemValue");
                    saveComment_f = data.getBooleanExtra("itemSave",true);

                }

                break;

            case REQUEST_ENABLE_BT:
                // Bluetooth must actually be on, not just acknowledged, before the picker for slot
                // 1 opens.
                if (Activity.RESULT_OK == resultCode && bluetoothAdapter.isEnabled()) {
                    Intent intConnect = new Intent(MainActivity.this, ConnectActivity.class);
                    startActivityForResult(intConnect, REQUEST_BT_SPP1);

                }
                break;
                
            // A device picked for slot 1 arrives with its address in "result" and its name in
            // "name". An empty or missing address is ignored.
            case REQUEST_BT_SPP1:
                if (Activity.RESULT_OK == resultCode) {

                    final String newAddress = data.getStringExtra("result");
                    final String newDevName = data.getStringExtra("name");

                    if (newAddress != null && newAddress.length() > 0) {

                        // Settings stored for the old device are cleared only when the address
                        // changes, so picking the same device again keeps its settings.
                        if (_lastAddress1 == null || !newAddress.equals(_lastAddress1)) {
                            _mainSettings1.ClearSettings(_mainSettings1.address, getResources().getString(R.string.file_setup1));
                            _lastAddress1 = newAddress;
                        }

                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(newAddress);
                        // The connection starts with stp 0 whether or not the name passes the
                        // check below.
                        MainActivity.Instance.goConnected1(bluetoothDevice, handler1, 0);

                        // Fragment "1" must be attached here so the name can be shown.
                        CellFragment1 frag = (CellFragment1) getSupportFragmentManager().findFragmentByTag("1");
                        frag.ShowDeviceName_frag(newDevName);

                        // Only names starting with "SLC" or "slc" count as valid, so "SLC-01"
                        // passes and "Slc01" does not. Valid devices have their settings read
                        // through handler1; other devices only get a warning toast.
                        if (!newDevName.startsWith("SLC") && !newDevName.startsWith("slc")){
                            showCustomToast(R.string.msg_not_valid_device);
                        } else {
                            handler1.ReadSettings(newAddress, newDevName);
                        }

                    }
                }
                break;

            // Slot 2 follows the same steps as slot 1, using its own last address, settings file,
            // handler2 and fragment "2".
            case REQUEST_BT_SPP2:
                if (Activity.RESULT_OK == resultCode) {

                    final String newAddress = data.getStringExtra("result");
                    final String newDevName = data.getStringExtra("name");

                    if (newAddress != null && newAddress.length() > 0) {

                        if (_lastAddress2 == null || !newAddress.equals(_lastAddress2)) {
                            _mainSettings2.ClearSettings(_mainSettings2.address, getResources().getString(R.string.file_setup2));
                            _lastAddress2 = newAddress;
                        }

                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(newAddress);
                        MainActivity.Instance.goConnected2(bluetoothDevice, handler2, 0);

                        CellFragment2 frag = (CellFragment2) getSupportFragmentManager().findFragmentByTag("2");
                        frag.ShowDeviceName_frag(newDevName);

                        if (!newDevName.startsWith("SLC") && !newDevName.startsWith("slc")){
                            showCustomToast(R.string.msg_not_valid_device);
                        } else {
                            handler2.ReadSettings(newAddress, newDevName);
                        }

                    }
                }
                break;

            // Slot 3 follows the same steps as slot 1, using its own last address, settings file,
            // handler3 and fragment "3".
            case REQUEST_BT_SPP3:
                if (Activity.RESULT_OK == resultCode) {

                    final String newAddress = data.getStringExtra("result");
                    final String newDevName = data.getStringExtra("name");

                    if (newAddress != null && newAddress.length() > 0) {

                        if (_lastAddress3 == null || !newAddress.equals(_lastAddress3)) {
                            _mainSettings3.ClearSettings(_mainSettings3.address, getResources().getString(R.string.file_setup3));
                            _lastAddress3 = newAddress;
                        }

                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(newAddress);
                        MainActivity.Instance.goConnected3(bluetoothDevice, handler3, 0);

                        CellFragment3 frag = (CellFragment3) getSupportFragmentManager().findFragmentByTag("3");
                        frag.ShowDeviceName_frag(newDevName);

                        if (!newDevName.startsWith("SLC") && !newDevName.startsWith("slc")){
                            showCustomToast(R.string.msg_not_valid_device);
                        } else {
                            handler3.ReadSettings(newAddress, newDevName);
                        }

                    }
                }
                break;

            // Slot 4 follows the same steps as slot 1, using its own last address, settings file,
            // handler4 and fragment "4".
            case REQUEST_BT_SPP4:
                if (Activity.RESULT_OK == resultCode) {

                    final String newAddress = data.getStringExtra("result");
                    final String newDevName = data.getStringExtra("name");

                    if (newAddress != null && newAddress.length() > 0) {

                        if (_lastAddress4 == null || !newAddress.equals(_lastAddress4)) {
                            _mainSettings4.ClearSettings(_mainSettings4.address, getResources().getString(R.string.file_setup4));
                            _lastAddress4 = newAddress;
                        }

                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(newAddress);
                        MainActivity.Instance.goConnected4(bluetoothDevice, handler4,0);

                        CellFragment4 frag = (CellFragment4) getSupportFragmentManager().findFragmentByTag("4");
                        frag.ShowDeviceName_frag(newDevName);

                        if (!newDevName.startsWith("SLC") && !newDevName.startsWith("slc")){
                            showCustomToast(R.string.msg_not_valid_device);
                        } else {
                            handler4.ReadSettings(newAddress, newDevName);
                        }

                    }
                }
                break;


            // Slot 5 follows the same steps as slot 1, using its own last address, settings file,
            // handler5 and fragment "5".
            case REQUEST_BT_SPP5:
                if (Activity.RESULT_OK == resultCode) {

                    final String newAddress = data.getStringExtra("result");
                    final String newDevName = data.getStringExtra("name");

                    if (newAddress != null && newAddress.length() > 0) {

                        if (_lastAddress5 == null || !newAddress.equals(_lastAddress5)) {
                            _mainSettings5.ClearSettings(_mainSettings5.address, getResources().getString(R.string.file_setup5));
                            _lastAddress5 = newAddress;
                        }

                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(newAddress);
                        MainActivity.Instance.goConnected5(bluetoothDevice, handler5,0);

                        CellFragment5 frag = (CellFragment5) getSupportFragmentManager().findFragmentByTag("5");
                        frag.ShowDeviceName_frag(newDevName);

                        if (!newDevName.startsWith("SLC") && !newDevName.startsWith("slc")){
                            showCustomToast(R.string.msg_not_valid_device);
                        } else {
                            handler5.ReadSettings(newAddress, newDevName);
                        }

                    }
                }
                break;

            // Slot 6 follows the same steps as slot 1, using its own last address, settings file,
            // handler6 and fragment "6".
            case REQUEST_BT_SPP6:
                if (Activity.RESULT_OK == resultCode) {

                    final String newAddress = data.getStringExtra("result");
                    final String newDevName = data.getStringExtra("name");

                    if (newAddress != null && newAddress.length() > 0) {

                        if (_lastAddress6 == null || !newAddress.equals(_lastAddress6)) {
                            _mainSettings6.ClearSettings(_mainSettings6.address, getResources().getString(R.string.file_setup6));
                            _lastAddress6 = newAddress;
                        }

                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(newAddress);
                        MainActivity.Instance.goConnected6(bluetoothDevice, handler6,0);

                        CellFragment6 frag = (CellFragment6) getSupportFragmentManager().findFragmentByTag("6");
                        frag.ShowDeviceName_frag(newDevName);

                        if (!newDevName.startsWith("SLC") && !newDevName.startsWith("slc")){
                            showCustomToast(R.string.msg_not_valid_device);
                        } else {
                            handler6.ReadSettings(newAddress, newDevName);
                        }
                        
                    }
                }
                break;

            // Slot 7 follows the same steps as slot 1, using its own last address, settings file,
            // handler7 and fragment "7".
            case REQUEST_BT_SPP7:
                if (Activity.RESULT_OK == resultCode) {

                    final String newAddress = data.getStringExtra("result");
                    final String newDevName = data.getStringExtra("name");

                    if (newAddress != null && newAddress.length() > 0) {

                        if (_lastAddress7 == null || !newAddress.equals(_lastAddress7)) {
                            _mainSettings7.ClearSettings(_mainSettings7.address, getResources().getString(R.string.file_setup7));
                            _lastAddress7 = newAddress;
                        }

                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(newAddress);
                        MainActivity.Instance.goConnected7(bluetoothDevice, handler7,0);

                        CellFragment7 frag = (CellFragment7) getSupportFragmentManager().findFragmentByTag("7");
                        frag.ShowDeviceName_frag(newDevName);

                        if (!newDevName.startsWith("SLC") && !newDevName.startsWith("slc")){
                            showCustomToast(R.string.msg_not_valid_device);
                        } else {
                            handler7.ReadSettings(newAddress, newDevName);
                        }

                    }

                }       
                break;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The menu is kept so that the big-view and night-mode items can change their own icons
        // later in onOptionsItemSelected.
        this.menu = menu;
        return true;
    }

    /**
     * Shows connect or disconnect, and enables calibration and power-off, from slot 1's link state
     * alone. It also sets the big-view and night-mode icons to expand and moon.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem p_conn = menu.findItem(R.id.action1_connect);
        MenuItem p_disc = menu.findItem(R.id.action1_disconnect);
        MenuItem p_cali = menu.findItem(R.id.action5_calibration);
        MenuItem p_pwdn = menu.findItem(R.id.action6_off);
        MenuItem p_big = menu.findItem(R.id.action10_big);
        MenuItem p_night = menu.findItem(R.id.action11_d_n);

        p_conn.setVisible(!_isConnected1);
        p_disc.setVisible(_isConnected1);
        p_cali.setEnabled(_isConnected1);
        p_pwdn.setEnabled(_isConnected1);
        p_big.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.expand, null));
        p_night.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.moon, null));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up all slot fragments and the sum fragment once, then acts on the chosen item. Items
     * that set handled return true. The others, namely add, power off, big view, night mode, and
     * calibration when it throws, also pass through the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean handled = false;
        LinearLayout fragContainer = findViewById(R.id.fragment_lay);

        CellFragment1 frag1 = (CellFragment1) getSupportFragmentManager().findFragmentByTag("1");
        CellFragment2 frag2 = (CellFragment2) getSupportFragmentManager().findFragmentByTag("2");
        CellFragment3 frag3 = (CellFragment3) getSupportFragmentManager().findFragmentByTag("3");
        CellFragment4 frag4 = (CellFragment4) getSupportFragmentManager().findFragmentByTag("4");
        CellFragment5 frag5 = (CellFragment5) getSupportFragmentManager().findFragmentByTag("5");
        CellFragment6 frag6 = (CellFragment6) getSupportFragmentManager().findFragmentByTag("6");
        CellFragment7 frag7 = (CellFragment7) getSupportFragmentManager().findFragmentByTag("7");

        CellFragmentSum fragSum = (CellFragmentSum) getSupportFragmentManager().findFragmentByTag("11");

        switch (id) {

            // With Bluetooth on, reconnects every slot that has a stored last address: it cancels
            // the slot's threads, adds its fragment if missing and connects with stp 1. Slots
            // without an address are skipped. With Bluetooth off, the enable prompt is shown
            // instead, and onActivityResult continues with slot 1's picker.
            case R.id.action1_connect: {

                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                BluetoothDevice bluetoothDevice;

                if (bluetoothAdapter.isEnabled()) {

                        if (_lastAddress1 != null && _lastAddress1.length() > 0) {
                            Instance.cancelConnection1();
                            if (frag1 == null) {
                                // commit() only schedules the add, so the fragment may not be
                                // attached yet when goConnected1 starts the thread.
                                getSupportFragmentManager().beginTransaction()
                                        .add(fragContainer.getId(), CellFragment1.newInstance(1), "1").commit();
                            }
                            bluetoothDevice = bluetoothAdapter.getRemoteDevice(_lastAddress1);
                            goConnected1(bluetoothDevice, handler1,1);
                        }
                        else dummyCatch();

                        if (_lastAddress2 != null && _lastAddress2.length() > 0) {
                            Instance.cancelConnection2();
                            if (frag2 == null) {
                                getSupportFragmentManager().beginTransaction()
                                        .add(fragContainer.getId(), CellFragment2.newInstance(2), "2").commit();
                            }
                            bluetoothDevice = bluetoothAdapter.getRemoteDevice(_lastAddress2);
                            goConnected2(bluetoothDevice, handler2,1);
                        }
                        else dummyCatch();

                        if (_lastAddress3 != null && _lastAddress3.length() > 0) {
                            Instance.cancelConnection3();
                            if (frag3 == null) {
                                getSupportFragmentManager().beginTransaction()
                                        .add(fragContainer.getId(), CellFragment3.newInstance(3), "3").commit();
                            }
                            bluetoothDevice = bluetoothAdapter.getRemoteDevice(_lastAddress3);
                            goConnected3(bluetoothDevice, handler3,1);
                        }
                        else dummyCatch();

                        if (_lastAddress4 != null && _lastAddress4.length() > 0) {
                            Instance.cancelConnection4();
                            if (frag4 == null) {
                                getSupportFragmentManager().beginTransaction()
                                        .add(fragContainer.getId(), CellFragment4.newInstance(4), "4").commit();
                            }
                            bluetoothDevice = bluetoothAdapter.getRemoteDevice(_lastAddress4);
                            goConnected4(bluetoothDevice, handler4,1);
                        }
                        else dummyCatch();

                        if (_lastAddress5 != null && _lastAddress5.length() > 0) {
                            Instance.cancelConnection5();
                            if (frag5 == null) {
                                getSupportFragmentManager().beginTransaction()
                                        .add(fragContainer.getId(), CellFragment5.newInstance(5), "5").commit();
                            }
                            bluetoothDevice = bluetoothAdapter.getRemoteDevice(_lastAddress5);
                            goConnected5(bluetoothDevice, handler5,1);
                        }
                        else dummyCatch();

                        if (_lastAddress6 != null && _lastAddress6.length() > 0) {
                            Instance.cancelConnection6();
                            if (frag6 == null) {
                                getSupportFragmentManager().beginTransaction()
                                        .add(fragContainer.getId(), CellFragment6.newInstance(6), "6").commit();
                            }
                            bluetoothDevice = bluetoothAdapter.getRemoteDevice(_lastAddress6);
                            goConnected6(bluetoothDevice, handler6,1);
                        }
                        else dummyCatch();

                        if (_lastAddress7 != null && _lastAddress7.length() > 0) {
                            Instance.cancelConnection7();
                            if (frag7 == null) {
                                getSupportFragmentManager().beginTransaction()
                                        .add(fragContainer.getId(), CellFragment7.newInstance(7), "7").commit();
                            }
                            bluetoothDevice = bluetoothAdapter.getRemoteDevice(_lastAddress7);
                            goConnected7(bluetoothDevice, handler7,1);
                        }
                        else dummyCatch();

                } else {

                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
                handled = true;
                break;
            }


            // After the user confirms, each slot whose link is up has its threads cancelled. The
            // link flags themselves are changed only by mReceiver.
            case R.id.action1_disconnect:

                DialogInterface.OnClickListener dialogClickListenerDisc = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                if (_isConnected1 == true) cancelConnection1();
                                if (_isConnected2 == true) cancelConnection2();
                                if (_isConnected3 == true) cancelConnection3();
                                if (_isConnected4 == true) cancelConnection4();
                                if (_isConnected5 == true) cancelConnection5();
                                if (_isConnected6 == true) cancelConnection6();
                                if (_isConnected7 == true) cancelConnection7();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builderDisc = new AlertDialog.Builder(this);
                builderDisc.setMessage("Disconnect?").setPositiveButton("Yes", dialogClickListenerDisc)
                        .setNegativeButton("No", dialogClickListenerDisc).show();


                handled = true;
                break;


            // Adds only the lowest-numbered missing slot per click. The menu item is disabled only
            // when slot 7 is added. handled stays false, so the superclass handler also runs.
            case R.id.action9_add:
                if (frag1 == null) {
                    getSupportFragmentManager().beginTransaction()
                            .add(fragContainer.getId(), CellFragment1.newInstance(1), "1").commit();
                }
                else

                    if (frag2 == null) {
                        getSupportFragmentManager().beginTransaction()
                                .add(fragContainer.getId(), CellFragment2.newInstance(2), "2").commit();
                    }
                    else

                        if (frag3 == null) {
                            getSupportFragmentManager().beginTransaction()
                                    .add(fragContainer.getId(), CellFragment3.newInstance(3), "3").commit();
                        }
                        else

                            if (frag4 == null) {
                                getSupportFragmentManager().beginTransaction()
                                        .add(fragContainer.getId(), CellFragment4.newInstance(4), "4").commit();
                            }
                            else

                                if (frag5 == null) {
                                    getSupportFragmentManager().beginTransaction()
                                            .add(fragContainer.getId(), CellFragment5.newInstance(5), "5").commit();
                                }
                                else

                                    if (frag6 == null) {
                                        getSupportFragmentManager().beginTransaction()
                                                .add(fragContainer.getId(), CellFragment6.newInstance(6), "6").commit();
                                    }
                                    else

                                        if (frag7 == null) {
                                            getSupportFragmentManager().beginTransaction()
                                                    .add(fragContainer.getId(), CellFragment7.newInstance(7), "7").commit();
                                            item.setEnabled(false);

                                        }

                break;

            case R.id.action2_settings:

                // The setup screen is opened without a request code, so no result comes back
                // through onActivityResult.
                Intent intSetup = new Intent(MainActivity.this, SetupActivity.class);

                startActivity(intSetup);
                handled = true;

                break;

            // History opens at the newest row by passing Db.getLastId() as "_id". An empty
            // MEASURES_multi table shows a toast instead.
            case R.id.action3_history:

                if (Db.isTableEmpty("MEASURES_multi")) Toast.makeText(getApplicationContext(), "History is empty", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
                    Bundle b = new Bundle();
                    b.putLong("_id", Db.getLastId());
                    intent.putExtras(b); //Put your id to your next Intent
                    startActivity(intent);
                }

                handled = true;
                break;

            // Exports the database to a time-stamped XML file in Downloads. An empty table shows
            // one toast, and a failed export shows another.
            case R.id.action4_export:

                if (Db.isTableEmpty("MEASURES_multi")) Toast.makeText(getApplicationContext(), "History is empty", Toast.LENGTH_SHORT).show();
                else {
                    final String exportFile = path + date_export() + ".xml";
                    if (databaseDump.exportData(exportFile)) {
                        // The new file is handed to the media scanner so the export becomes
                        // visible to other apps.
                        scanFile(exportFile);
                        Toast.makeText(getApplicationContext(), "History exported", Toast.LENGTH_SHORT).show();
                    } else Toast.makeText(getApplicationContext(), "History not exported", Toast.LENGTH_SHORT).show();
                }

                handled = true;
                break;

            // Any exception thrown while starting CheckActivity is shown as a toast, and handled
            // then stays false.
            case R.id.action5_calibration:

            try {
                Intent intCalib = new Intent(MainActivity.this, CheckActivity.class);
                startActivity(intCalib);
                handled = true;

            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

                break;

            // After confirmation, each connected slot gets "@|O", and that slot's fragment timer
            // is posted after timer0Interval (1000 ms). Every connected slot must have its
            // fragment attached. handled stays false, so the superclass handler also runs.
            case R.id.action6_off:

                DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            if (_isConnected1 == true) {
                                sensorMessage1("@|O");
                                CellFragment1 frag = (CellFragment1) getSupportFragmentManager().findFragmentByTag("1");
                                frag.timerHandler1.postDelayed(frag.timer1Runnable, timer0Interval);
                            }

                            if (_isConnected2 == true) {
                                sensorMessage2("@|O");
                                CellFragment2 frag = (CellFragment2) getSupportFragmentManager().findFragmentByTag("2");
                                frag.timerHandler1.postDelayed(frag.timer1Runnable, timer0Interval);
                            }

                            if (_isConnected3 == true) {
                                sensorMessage3("@|O");
                                CellFragment3 frag = (CellFragment3) getSupportFragmentManager().findFragmentByTag("3");
                                frag.timerHandler1.postDelayed(frag.timer1Runnable, timer0Interval);
                            }

                            if (_isConnected4 == true) {
                                sensorMessage4("@|O");
                                CellFragment4 frag = (CellFragment4) getSupportFragmentManager().findFragmentByTag("4");
                                frag.timerHandler1.postDelayed(frag.timer1Runnable, timer0Interval);
                            }

                            if (_isConnected5 == true) {
                                sensorMessage5("@|O");
                                CellFragment5 frag = (CellFragment5) getSupportFragmentManager().findFragmentByTag("5");
                                frag.timerHandler1.postDelayed(frag.timer1Runnable, timer0Interval);
                            }

                            if (_isConnected6 == true) {
                                sensorMessage6("@|O");
                                CellFragment6 frag = (CellFragment6) getSupportFragmentManager().findFragmentByTag("6");
                                frag.timerHandler1.postDelayed(frag.timer1Runnable, timer0Interval);
                            }

                            if (_isConnected7 == true) {
                                sensorMessage7("@|O");
                                CellFragment7 frag = (CellFragment7) getSupportFragmentManager().findFragmentByTag("7");
                                frag.timerHandler1.postDelayed(frag.timer1Runnable, timer0Interval);
                            }


                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Turn off SmartLoadCell?").setPositiveButton("Yes", dialogClickListenerOff)
                        .setNegativeButton("No", dialogClickListenerOff).show();



                break;

            case R.id.action7_about:

                Intent intAbout = new Intent(MainActivity.this, AboutActivity.class);

                startActivity(intAbout);
                handled = true;

                break;

            // Toggles big_f and the item icon, then replaces every attached fragment with a fresh
            // instance under the same tag, so its view is created again. Slots are re-added in
            // order 1 to 7, which keeps their order in the container. The sum fragment goes back
            // into its own container.
            case R.id.action10_big:

                MenuItem p_big = menu.findItem(R.id.action10_big);

                if (big_f == true) {
                    p_big.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.expand, null));
                    big_f = false;
                } else {
                    p_big.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.collapse, null));
                    big_f = true;
                }

                if (frag1 != null) {
                    getSupportFragmentManager().beginTransaction().remove(frag1).commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(fragContainer.getId(), CellFragment1.newInstance(1), "1").commit();
                }
                if (frag2 != null) {
                    getSupportFragmentManager().beginTransaction().remove(frag2).commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(fragContainer.getId(), CellFragment2.newInstance(2), "2").commit();
                }

                if (frag3 != null) {
                    getSupportFragmentManager().beginTransaction().remove(frag3).commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(fragContainer.getId(), CellFragment3.newInstance(3), "3").commit();
                }
                if (frag4 != null) {
                    getSupportFragmentManager().beginTransaction().remove(frag4).commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(fragContainer.getId(), CellFragment4.newInstance(4), "4").commit();
                }

                if (frag5 != null) {
                    getSupportFragmentManager().beginTransaction().remove(frag5).commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(fragContainer.getId(), CellFragment5.newInstance(5), "5").commit();
                }
                if (frag6 != null) {
                    getSupportFragmentManager().beginTransaction().remove(frag6).commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(fragContainer.getId(), CellFragment6.newInstance(6), "6").commit();
                }

                if (frag7 != null) {
                    getSupportFragmentManager().beginTransaction().remove(frag7).commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(fragContainer.getId(), CellFragment7.newInstance(7), "7").commit();
                }

                if (fragSum != null){
                    LinearLayout sumContainer = findViewById(R.id.fragment_sum_lay);
                    getSupportFragmentManager().beginTransaction().remove(fragSum).commit();
                    getSupportFragmentManager().beginTransaction()
                            .add(sumContainer.getId(), CellFragmentSum.newInstance(11), "11").commit();
                }
                // The transactions are only scheduled, so night mode is reapplied 200 ms later,
                // when the re-added fragments can be found by tag.
                timerHandlerNight.postDelayed(timerNightRunnable, 200);

                break;

            // Flips night_f. Night mode shows the sun icon with the action11_d title, day mode
            // shows the moon icon, and the new look is applied at once.
            case R.id.action11_d_n:

                MenuItem p_night = menu.findItem(R.id.action11_d_n);

                if (night_f) {
                    p_night.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.moon, null));
                    p_night.setTitle(getResources().getString(R.string.action11_d_n));
                    night_f = false;
                } else {
                    p_night.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.sun, null));
                    p_night.setTitle(getResources().getString(R.string.action11_d));
                    night_f = true;
                }

                nightmode(night_f);

                break;

        }

        return handled ? true : super.onOptionsItemSelected(item);
    }


    /**
     * Builds df from the slot's range and unit. The voltage unit always gets four decimals.
     * Otherwise the number of decimals equals the number of times (natRange*dispconv)/5000 must be
     * multiplied by 10 to reach at least 1; a range or factor of zero or below gives none.
     */
    public void displayFormat(Float natRange, Float dispconv, String unit) {
        // digit counts the decimals. format grows from "###0" by a point and then one 0 for each
        // decimal.
        int digit = 0;
        float val;
  
        String format = "###0";
        StringBuilder zeroBuilder, pointBuilder;
        pointBuilder = new StringBuilder(format);

        if(unit.equals(getResources().getString(R.string.calib_voltage_unit)))
        {
            df = new DecimalFormat("###0.0000");
            df.setDecimalFormatSymbols(sym);
        }
        else{
            // Example: natRange 10 and dispconv 1 give 0.002, which needs three multiplications by
            // 10 to reach 2, so the format becomes "###0.000". natRange 5000 and dispconv 1 give
            // exactly 1, which takes the else branch and gets no decimals.
            val = natRange*dispconv/5000f;
            if(val>0 && val<1) {
                while (val < 1) {
                    val = val * 10;
                    digit++;
                }
   
                // Inserting at the end appends the point, so "###0" becomes "###0.".
                pointBuilder.insert(format.length(), '.');
                format = pointBuilder.toString();
            } else {
                df = new DecimalFormat(format);
                df.setDecimalFormatSymbols(sym);
            }

            for (int i = 0; i < digit; i++) {
                zeroBuilder = new StringBuilder(format);
                zeroBuilder.insert(format.length(), '0');
                format = zeroBuilder.toString();
            }
   
            df = new DecimalFormat(format);
            df.setDecimalFormatSymbols(sym);
        }
    }

    /**
     * Shows the string resource id as a long toast in the warn_toast layout. The device picker
     * uses it for the invalid-name warning.
     */
    public void showCustomToast(int id){

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.warn_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.textViewT1);
        text.setText(getResources().getString(id));

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * These handlers are created with the activity on the main thread, so their runnables also run
     * on the main thread.
     */
    Handler timerHandlerNight = new Handler();
    Runnable timerNightRunnable = new Runnable() {

        @Override
        public void run() {

            nightmode(night_f);

        }
    };

    Handler timerHandlerTare = new Handler();
    /**
     * Polls every 200 ms until all seven tare_okN_f flags are true. A disconnected slot counts as
     * done at once, while for a connected slot the loop waits until its flag turns true. While
     * waiting, tare_f is kept true. When all are done, tare_f drops and the flags reset, and if
     * tare2_f is still set a second pass starts through timerTare2Runnable.
     */
    Runnable timerTareRunnable = new Runnable() {

        @Override
        public void run() {

            if (_isConnected1 == false)  tare_ok1_f = true;
            if (_isConnected2 == false)  tare_ok2_f = true;
            if (_isConnected3 == false)  tare_ok3_f = true;
            if (_isConnected4 == false)  tare_ok4_f = true;
            if (_isConnected5 == false)  tare_ok5_f = true;
            if (_isConnected6 == false)  tare_ok6_f = true;
            if (_isConnected7 == false)  tare_ok7_f = true;

            if (tare_ok1_f == true && tare_ok2_f == true && tare_ok3_f == true && tare_ok4_f == true && tare_ok5_f == true && tare_ok6_f == true && tare_ok7_f == true) {
                tare_f = false;
                tare_ok1_f = false;
                tare_ok2_f = false;
                tare_ok3_f = false;
                tare_ok4_f = false;
                tare_ok5_f = false;
                tare_ok6_f = false;
                tare_ok7_f = false;
                if (tare2_f == true) timerHandlerTare2.postDelayed(timerTare2Runnable, 200);
            } else {
                tare_f = true;
                timerHandlerTare.postDelayed(timerTareRunnable, 200);
            }
        }
    };

    Handler timerHandlerTare2 = new Handler();
    /**
     * Starts the second tare pass. It raises tare_f again, clears tare2_f so that this pass is the
     * last, and restarts the polling. One tare click therefore gives two complete passes.
     */
    Runnable timerTare2Runnable = new Runnable() {

        @Override
        public void run() {

            tare_f = true;
            tare2_f = false;
            timerHandlerTare.postDelayed(timerTareRunnable, 200);
        }
     };


    /**
     * Passes the file to the media scanner with no MIME type. Completion is only logged.
     */
    private void scanFile(String path) {
        MediaScannerConnection.scanFile(MainActivity.this,
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });
    }

    /**
     * Adds the sum fragment "11" to its own container when Sum is on and the fragment is missing,
     * and removes it when Sum is off. Nothing happens while _mainSettings is still null.
     */
    private void layoutInit(){
        if (_mainSettings != null) {
            CellFragmentSum frag = (CellFragmentSum) getSupportFragmentManager().findFragmentByTag("11");
            if (_mainSettings.Sum) {
                if (frag == null) {
                    LinearLayout fragContainer = findViewById(R.id.fragment_sum_lay);
                    getSupportFragmentManager().beginTransaction()
                            .add(fragContainer.getId(), CellFragmentSum.newInstance(11), "11").commit();
                }
            } else if (frag != null) {
                getSupportFragmentManager().beginTransaction().remove(frag).commit();
            }
        }
    }

    // Permissions util classes.
    public static boolean verifyPermissions(Activity activity) {
        // Collect the permissions that are not granted yet
        List<String> listPermissionsNeeded = new ArrayList<>();
        // Only the permissions not yet granted are collected, and all of them are requested in one
        // call.
        for(String p:PERMISSIONS){
            int result = ContextCompat.checkSelfPermission(activity, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        // false tells the caller that a request dialog is pending; true means every permission was
        // already granted.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Does nothing. The connect menu item calls it for slots that have no stored address.
     */
    public static void dummyCatch() {
    }

}
