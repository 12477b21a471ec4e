/*
 * Drives the on-screen tile for the third load cell. It inflates a normal or large layout and
 * shows the readings, battery level, connection state and name that MainActivity pushes in. It
 * turns taps into connecting, device picking or switching between peak and actual display. It
 * keeps almost no state of its own: settings, connection flags, the mode manager and the Bluetooth
 * calls all live on MainActivity.Instance under names ending in 3. The Show*_frag methods post
 * their work to the UI thread, so they need the fragment attached to an activity and onCreateView
 * to have run first.
 */
package pelnerix.eu.smartcell_multi;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import static pelnerix.eu.smartcell_multi.MainActivity.Instance;

public class CellFragment3 extends Fragment {

    /**
     * The view fields below are filled in onCreateView and used by the Show*_frag callbacks, so
     * those callbacks must not run before the view is created.
     */
    TextView tv_frag;
    TextView tv_frag_secondary;
    TextView tv_frag_name;
    TextView tv_frag_unit;
    ImageView led;
    Button btn_act_peak;
    /**
     * Selects which value goes in the main text: true shows the maxValue passed to
     * ShowMeasuredValue_frag, false shows the processed current value. Only the peak button flips
     * it.
     */
    Boolean peak_f = false;
    /**
     * Static, so all instances share one Bundle reference; each fragment still keeps its own
     * through setArguments.
     */
    static Bundle args;
    public static CellFragment3 newInstance(int tag) {
        CellFragment3 fragment = new CellFragment3();
        args = new Bundle();
        args.putInt("tag", tag);
        fragment.setArguments(args);
        // Both lastTag and args are static, so each newInstance call overwrites them. They hold the tag
        // of the most recently created fragment, not necessarily this one.
        lastTag = args.getInt("tag");
        return fragment;
    }
    View view;
    static int lastTag;

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Instance.big_f picks the large layout, which also fills tv_frag_secondary with the other
        // of the two values.
        if (Instance.big_f){
         view = inflater.inflate(R.layout.fragment_cell_big, container, false);}
        else {
            view = inflater.inflate(R.layout.fragment_cell, container, false);
        }
        tv_frag = view.findViewById(R.id.tv_frag);
        tv_frag_unit = view.findViewById(R.id.tv_frag_unit);
        tv_frag_name = view.findViewById(R.id.tv_frag_name);
        tv_frag_secondary = view.findViewById(R.id.tv_frag_secondary);
        btn_act_peak = view.findViewById(R.id.btn_act_peak);
view.setOnLongClickListener(new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Every button but "Nothing to do" shares dialogClickListenerOff, which dispatches on
        // which button was pressed. "Delete cell" is offered only while this cell is
        // lastActiveCell() == 3.
        if (Instance._isConnected3) {
            if (Instance.lastActiveCell() == 3) {
                builder.setMessage("Handle SmartLoadCell")
                        .setPositiveButton("Turn off", dialogClickListenerOff)
                        .setNegativeButton("Disconnect", dialogClickListenerOff)
                        .setNeutralButton("Delete cell", dialogClickListenerOff)
                        .show();
            } else {
                builder.setMessage("Handle SmartLoadCell")
                        .setPositiveButton("Turn off", dialogClickListenerOff)
                        .setNegativeButton("Disconnect", dialogClickListenerOff)
                        .show();
            }
        } else {
            if (Instance.lastActiveCell() == 3) {
                builder.setMessage("Handle SmartLoadCell")
                        .setNeutralButton("Delete cell", dialogClickListenerOff)
                        .show();
            } else {
                // "Nothing to do" has no listener, so pressing it only closes the dialog.
                builder.setMessage("Handle SmartLoadCell")
                        .setNeutralButton("Nothing to do", null)
                        .show();
            }
        }
        return true;
    }

});

       // A tap on the tile reconnects only when cell 3 is disconnected and a stored address
       // exists; a null or empty address does nothing.
       view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!Instance._isConnected3 && Instance._mainSettings3.address != null && (Instance._mainSettings3.address.length() > 0)) {

                    final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                    final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(Instance._mainSettings3.address);
                    // Connection work and its messages go through MainActivity, using handler3 as
                    // the target for this cell.
                    Instance.goConnected3(bluetoothDevice, Instance.handler3, 1);

                }
            }
        });


        // Tapping the name either opens device selection or, if Bluetooth is off, asks the system
        // to enable it. Both go through the activity's startActivityForResult, so the activity
        // receives the result codes, not this fragment.
        tv_frag_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter.isEnabled()) {
                    // The current link is dropped before a new device is picked.
                    Instance.cancelConnection3();
                    Intent intConnect = new Intent(getActivity(), ConnectActivity.class);
                    getActivity().startActivityForResult(intConnect, MainActivity.REQUEST_BT_SPP3);
                }
                else {
                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getActivity().startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
                }
            }
        });


        btn_act_peak.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each tap flips the mode, and the button shows the name of the mode now active.
                if (peak_f) {
                    peak_f = false;
                    btn_act_peak.setText(getString(R.string.textview_act));
                }
                else {
                    peak_f = true;
                    btn_act_peak.setText(getString(R.string.textview_peak));
                }
            }
        });

        led = view.findViewById(R.id.connect_led);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Refreshes the whole tile from one reading and reapplies unit, name, frame colour and LED
     * each time, so settings changes appear on the next reading.
     */
    void ShowMeasuredValue_frag(final float value, final float maxValue) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs before any Instance.df.format call in this update, using cell 3's range,
                // conversion and unit.
                Instance.displayFormat(Instance._mainSettings3.natRange, Instance._mainSettings3.dispConv, Instance._mainSettings3.dispUnit);
                if(peak_f){
                    tv_frag.setText(Instance.df.format(maxValue));
                    if(Instance.big_f) {

                        // In peak mode the averaged value goes to the secondary text, and only
                        // when the large layout is in use.
                        Float average = MainActivity._modeManager3.avg(value);
                        String text = MainActivity._modeManager3.rounding(average, Instance._mainSettings3.natRange, Instance._mainSettings3.dispConv, Instance._mainSettings3.dispUnit);
                        // Values at or below holdZ1 percent of the converted range show as zero.
                        // Example: natRange 100, dispConv 1, holdZ1 2 gives a threshold of 2.0;
                        // text "1.5" shows zero, "2.5" is shown.
                        if (Math.abs(Float.parseFloat(text)) > (Instance._mainSettings3.natRange * Instance._mainSettings3.dispConv * (Instance._mainSettings3.holdZ1/100.0f))) {
                            tv_frag_secondary.setText(text);
                        } else
                            tv_frag_secondary.setText(Instance.df.format(0.0));
                    }
                }

                else {

        Float average = MainActivity._modeManager3.avg(value);
        String text = MainActivity._modeManager3.rounding(average, Instance._mainSettings3.natRange, Instance._mainSettings3.dispConv, Instance._mainSettings3.dispUnit);
        // Same zero band as above, applied to the main text in actual mode.
        if (Math.abs(Float.parseFloat(text)) > (Instance._mainSettings3.natRange * Instance._mainSettings3.dispConv * (Instance._mainSettings3.holdZ1/100.0f))){
            tv_frag.setText(text);}
        else
        tv_frag.setText(Instance.df.format(0.0));

            if (Instance.big_f) {

                tv_frag_secondary.setText(Instance.df.format(maxValue));
            }}
                tv_frag_unit.setText(Instance._mainSettings3.dispUnit);
                    // A name holding both brackets is shown from just after the first "]":
                    // "[A]Cell" becomes "Cell", and "[A]" becomes an empty string.
                    if (Instance._mainSettings3.name.contains("[") && Instance._mainSettings3.name.contains("]")){
                    String short_name = Instance._mainSettings3.name.substring(Instance._mainSettings3.name.indexOf("]")+1);
                    tv_frag_name.setText(short_name);}
                else{
                    tv_frag_name.setText(Instance._mainSettings3.name);}
                changeDrawableColor(R.drawable.border, Instance._mainSettings3.frame_color);
                // Setting the LED here as well as in ShowConnectionState_frag keeps it in step
                // with _isConnected3 on every reading.
                if (Instance._isConnected3){
                led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));}
               else{
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));}
            }});
    }

    /**
     * The name set here lasts only until the next ShowMeasuredValue_frag, which writes the name
     * from settings again.
     */
    void ShowDeviceName_frag(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_frag_name.setText(text);
            }});
    }

    void ShowBatStatus_frag(final int battery) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                changeDrawableColor(R.drawable.border, Instance._mainSettings3.frame_color);
                // Looked up on every call, because no field holds the battery icon.
                ImageView bat_stat = view.findViewById(R.id.imageViewBat);
                // Night mode uses the _w icon set, with the same bands as the day set below.
                if (Instance.night_f) {
                    // Bands, highest first: above 2623 full, 2500 to 2623 charged, 2375 to 2499
                    // half, 2250 to 2374 low, 2249 and below empty. Example: 2500 fails the first
                    // test and passes the second, giving the charged icon.
                    if (battery > 2623) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.full_bat_w, null));
                    } else if (battery <= 2623 && battery > 2499) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.charged_bat_w, null));
                    } else if (battery <= 2499 && battery > 2374) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.half_bat_w, null));
                    } else if (battery <= 2374 && battery > 2249) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.low_bat_w, null));
                    } else if (battery <= 2249) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.empty_bat_w, null));
                    }
                }
                else {
                    if (battery > 2623) {
                        bat_stat.setImageDrawable( ResourcesCompat.getDrawable(getResources() , R.drawable.full_bat, null) );
                    } else if (battery <= 2623 && battery > 2499) {
                        bat_stat.setImageDrawable( ResourcesCompat.getDrawable(getResources() , R.drawable.charged_bat, null) );
                    } else if (battery <= 2499 && battery > 2374) {
                        bat_stat.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.half_bat, null) );
                    } else if (battery <= 2374 && battery > 2249) {
                        bat_stat.setImageDrawable( ResourcesCompat.getDrawable(getResources() , R.drawable.low_bat, null) );
                    } else if (battery <= 2249) {
                        bat_stat.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.empty_bat, null) );
                    }
                }
            }});
    }


    void ShowConnectionState_frag(final Boolean connected) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    led.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null) );
                } else {
                    led.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null) );
                }
            }
        });
    }

    /**
     * The colorRes argument is used directly as a colour value; callers pass frame_color.
     */
    public void changeDrawableColor(int drawableRes, int colorRes) {
        Drawable background = ResourcesCompat.getDrawable(getResources() , drawableRes, null);
        if (background instanceof ShapeDrawable) {
            // mutate() gives this use its own drawable state, so recolouring does not change other
            // users of the same resource.
            ShapeDrawable shapeDrawable = (ShapeDrawable) background.mutate();
            shapeDrawable.getPaint().setColor(colorRes);
        } else if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background.mutate();
            // Only this branch applies the result to the tile: it draws a 3-pixel stroke in the
            // frame colour and sets it as the background of layout_fragment.
            gradientDrawable.setStroke(3, colorRes);
            LinearLayout linlay = view.findViewById(R.id.layout_fragment);
            linlay.setBackground(gradientDrawable);}
        else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background.mutate();
            colorDrawable.setColor(colorRes);
        }}


    /**
     * The which argument tells the buttons apart: positive turns the cell off, negative
     * disconnects, neutral deletes the tile.
     */
    DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    /* Turn off loadcell button*/
                    Instance.sensorMessage3("@|O");
                    // The first turn-off message is sent here. timer1Runnable then re-sends it
                    // every timer0Interval until turnOffOk_f3 is set or the link is gone.
                    timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Instance.cancelConnection3();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    // The neutral button is used both for "Delete cell" and, with no listener, for
                    // "Nothing to do", so only the first reaches here.
                    Instance.deleteFragment3();
                    break;
            }
        }};

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    Handler timerHandler1 = new Handler();
    // repeats the turn-off message until the cell acknowledges it or the link is gone, then
    // disconnects
    Runnable timer1Runnable = new Runnable() {
        @Override
        public void run() {
            // turnOffOk_f3 is read here but set elsewhere on Instance. While it stays false and
            // the link is up, the loop keeps re-posting itself.
            if(!Instance.turnOffOk_f3 && Instance._isConnected3) {
                Instance.sensorMessage3("@|O");
                timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
            }
            else {
                // The disconnect happens only after the acknowledgement or the loss of the link.
                // The flag is then cleared
                // so that the next turn-off starts its wait again.
                Instance.cancelConnection3();
                Instance.turnOffOk_f3 = false;
            }
        }
    };

    //set sensor color for night mode
    public void changeCellNightmode(Boolean night){
        // Text turns white at night and black by day. The frame colour is swapped only when it is
        // exactly black or white, so it stays visible; any other chosen colour is left as is.
        if (night){
            tv_frag.setTextColor(Color.WHITE);
            tv_frag_name.setTextColor(Color.WHITE);
            tv_frag_unit.setTextColor(Color.WHITE);
            // The secondary text is recoloured only for the large layout, matching where
            // onCreateView's choice makes it shown.
            if (Instance.big_f)
                tv_frag_secondary.setTextColor(Color.WHITE);
            btn_act_peak.setTextColor(Color.WHITE);
            // This writes into the shared settings, so the new frame colour is used by every later
            // changeDrawableColor call, not just this one.
            if (Instance._mainSettings3.frame_color == Color.BLACK)
                Instance._mainSettings3.frame_color = Color.WHITE;
        }
        else {
            tv_frag.setTextColor(Color.BLACK);
            tv_frag_name.setTextColor(Color.BLACK);
            tv_frag_unit.setTextColor(Color.BLACK);
            if (Instance.big_f)
                tv_frag_secondary.setTextColor(Color.BLACK);
            btn_act_peak.setTextColor(Color.BLACK);
            if (Instance._mainSettings3.frame_color == Color.WHITE)
                Instance._mainSettings3.frame_color = Color.BLACK;
        }
    }

}
