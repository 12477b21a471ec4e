/*
 * Draws and drives the display tile for cell 1, reading its state from MainActivity.Instance and
 * its _mainSettings1 and passing user actions back to it. A tap on the tile reconnects to the
 * saved address, a tap on the name opens device selection, a long press offers turn-off,
 * disconnect or delete, and the button switches between live and peak display. Callers push
 * readings, name, battery and link state through the *_frag methods, each of which posts its view
 * changes to the UI thread. Turning off is a short loop: the dialog sends "@|O", and
 * timer1Runnable repeats it until turnOffOk_f1 is set or the link drops.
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
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class CellFragment1 extends Fragment {
    TextView tv_frag;
    TextView tv_frag_name;
    TextView tv_frag_secondary;
    TextView tv_frag_unit;
    Button btn_act_peak;
    ImageView led;
    View view;
    DecimalFormat df;
    /**
     * When true, the main text shows the peak value passed to ShowMeasuredValue_frag and the
     * secondary text shows the averaged one; when false, the two are swapped.
     */
    Boolean peak_f = false;
    static int lastTag;
    static Bundle args;

    /**
     * args and lastTag are static, so every call overwrites them. lastTag holds the tag of the most recently
     * created instance.
     */
    public static CellFragment1 newInstance(int tag){
        CellFragment1 fragment = new CellFragment1();
        args = new Bundle();
        args.putInt("tag",tag);
        fragment.setArguments(args);
        lastTag = args.getInt("tag");
        return fragment;
    }

    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The big layout is the only one whose secondary text is updated, because every later use
        // of tv_frag_secondary is guarded by big_f.
        if(MainActivity.Instance.big_f) {
            view = inflater.inflate(R.layout.fragment_cell_big, container, false);
        }else {
            view = inflater.inflate(R.layout.fragment_cell, container, false);
        }
        tv_frag = view.findViewById(R.id.tv_frag);
        tv_frag_unit = view.findViewById(R.id.tv_frag_unit);
        tv_frag_name = view.findViewById(R.id.tv_frag_name);
        tv_frag_secondary = view.findViewById(R.id.tv_frag_secondary);
        btn_act_peak = view.findViewById(R.id.btn_act_peak);

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CellFragment1.this.getActivity());
                // The offered buttons depend on both the link state and whether lastActiveCell()
                // is 1. "Delete cell" appears only in the second case, and a disconnected tile
                // that isn't the last active cell gets only a button that does nothing.
                if (MainActivity.Instance._isConnected1 ) {
                    if(MainActivity.Instance.lastActiveCell()== 1){
                        builder.setMessage("Handle SmartLoadCell")
                                .setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff)
                                .setNeutralButton("Delete cell", dialogClickListenerOff).show();
                    }else {
                        builder.setMessage("Handle SmartLoadCell").
                                setPositiveButton("Turn off", dialogClickListenerOff).
                                setNegativeButton("Disconnect", dialogClickListenerOff).show();
                    }
                } else{ //tlacito by malo robit iba delete cell
                    if(MainActivity.Instance.lastActiveCell() == 1 ){
                        builder.setMessage("Handle SmartLoadCell").setNeutralButton("Delete cell",dialogClickListenerOff).show();
                    }else {
                        builder.setMessage("Handle SmartLoadCell").setNeutralButton("Nothing to do",null).show();
                    }
                }
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reconnects only while disconnected and only when a non-empty address is saved;
                // the device is looked up by that address and handed to goConnected1 together with
                // handler1.
                if (MainActivity.Instance._isConnected1 == false && MainActivity.Instance._mainSettings1.address != null && MainActivity.Instance._mainSettings1.address.length() > 0) {
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(MainActivity.Instance._mainSettings1.address);
                    MainActivity.Instance.goConnected1(bluetoothDevice, MainActivity.Instance.handler1, 1);
                }
            }
        });
        tv_frag_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                // If Bluetooth is off, the user is asked to enable it first. Otherwise any current
                // link is cancelled before ConnectActivity is opened. Both requests are started on
                // the activity, so the results reach its onActivityResult.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getActivity().startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
                } else {
                    MainActivity.Instance.cancelConnection1();
                    Intent intConnect = new Intent(CellFragment1.this.getActivity(), ConnectActivity.class);
                    getActivity().startActivityForResult(intConnect, MainActivity.REQUEST_BT_SPP1);
                }
            }
        });
            btn_act_peak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the flag and the button label change here; the display follows on the
                    // next ShowMeasuredValue_frag call.
                    if (peak_f){
                        peak_f = false;
                        btn_act_peak.setText(getString(R.string.textview_act));
                    }else{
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
        df = new DecimalFormat();
    }

    void ShowMeasuredValue_frag(final float value,final float max){
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run () {

                // Called before any MainActivity.Instance.df.format in this runnable, with the
                // same range, conversion and unit values used for rounding below.
                MainActivity.Instance.displayFormat(MainActivity.Instance._mainSettings1.natRange, MainActivity.Instance._mainSettings1.dispConv, MainActivity.Instance._mainSettings1.dispUnit);
                if (peak_f){ //pre toggle button
                    tv_frag.setText(MainActivity.Instance.df.format(max));
                    if(MainActivity.Instance.big_f){//Handles secondary value only if in big screen
                        Float fAvg = MainActivity._modeManager1.avg(value);
                        String sVal = MainActivity._modeManager1.rounding(fAvg,MainActivity.Instance._mainSettings1.natRange,MainActivity.Instance._mainSettings1.dispConv,MainActivity.Instance._mainSettings1.dispUnit);
                        // The hold-zero rule shows a value only when its rounded magnitude exceeds
                        // natRange * dispConv * holdZ1 / 100. For example, natRange 100, dispConv
                        // 1 and holdZ1 2 give a limit of 2.0, so 1.5 is shown as a formatted 0.
                        if (Math.abs(Float.parseFloat(sVal)) > MainActivity.Instance._mainSettings1.natRange * MainActivity.Instance._mainSettings1.dispConv * (MainActivity.Instance._mainSettings1.holdZ1/100.0F)) {
                            tv_frag_secondary.setText(sVal);
                        } else {
                            tv_frag_secondary.setText(MainActivity.Instance.df.format(0.0));
                        }
                    }
                }else{ // tlačidlo AVG resp ACT
                    // In live mode the averaged value is always computed, even on the small
                    // layout; in peak mode it is computed only for the big layout.
                    Float fAvg = MainActivity._modeManager1.avg(value);
                    String sVal = MainActivity._modeManager1.rounding(fAvg,MainActivity.Instance._mainSettings1.natRange,MainActivity.Instance._mainSettings1.dispConv,MainActivity.Instance._mainSettings1.dispUnit);
                    if (Math.abs(Float.parseFloat(sVal)) > MainActivity.Instance._mainSettings1.natRange * MainActivity.Instance._mainSettings1.dispConv * (MainActivity.Instance._mainSettings1.holdZ1/100.0F)) {
                        tv_frag.setText(sVal);
                    } else {
                        tv_frag.setText(MainActivity.Instance.df.format(0.0));
                    }
                    if(MainActivity.Instance.big_f){//What if we are big screen in AVG/ACT mode
                        tv_frag_secondary.setText(MainActivity.Instance.df.format(max));
                    }
                }
                tv_frag_unit.setText(MainActivity.Instance._mainSettings1.dispUnit);
                // For a name such as "[A1]Left", everything after the first "]" is kept, giving
                // "Left"; names without both brackets are shown whole.
                if(MainActivity.Instance._mainSettings1.name.contains("[") && MainActivity.Instance._mainSettings1.name.contains("]")){

                    String short_name = MainActivity.Instance._mainSettings1.name.substring(MainActivity.Instance._mainSettings1.name.indexOf("]")+1,MainActivity.Instance._mainSettings1.name.length());
                    tv_frag_name.setText(short_name);
                }
                else{
                    tv_frag_name.setText(MainActivity.Instance._mainSettings1.name);
                }
                // The frame colour is reapplied on every reading, so a colour change in the
                // settings, such as the night-mode swap, appears with the next update.
                changeDrawableColor(R.drawable.border,MainActivity.Instance._mainSettings1.frame_color);
                if(MainActivity.Instance._isConnected1){
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
                }else{
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
                }
            }
        });
    }

    void ShowDeviceName_frag(final String name){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_frag_name.setText(name);
            }
        });
    }

    void ShowBatStatus_frag(final int battery){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView bat_stat = view.findViewById(R.id.imageViewBat);
                if(MainActivity.Instance.night_f) {
                    // The thresholds split the value into five bands: above 2623 is full, 2500 to
                    // 2623 is charged, 2375 to 2499 is half, 2250 to 2374 is low, and 2249 or
                    // below is empty. For example, 2500 shows the charged icon. night_f chooses
                    // the "_w" icon set.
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
                }else {
                    if (battery > 2623) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.full_bat, null));
                    } else if (battery <= 2623 && battery > 2499) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.charged_bat, null));
                    } else if (battery <= 2499 && battery > 2374) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.half_bat, null));
                    } else if (battery <= 2374 && battery > 2249) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.low_bat, null));
                    } else if (battery <= 2249) {
                        bat_stat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.empty_bat, null));
                    }
                }
            }
        });
    }

    /**
     * Sets the same LED that ShowMeasuredValue_frag sets from _isConnected1; here the state comes
     * from the caller, and the change is posted to the UI thread.
     */
    void ShowConnectionState_frag(final Boolean connected){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected){
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
                }else{
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
                }
            }
        });
    }

    /**
     * colorRes is used as a colour value, not a resource id. mutate() gives the drawable its own
     * state before it is recoloured. Only the GradientDrawable branch puts the result on
     * layout_fragment, as a 3-pixel stroke.
     */
    public void changeDrawableColor(int drawableRes, int colorRes) {
        Drawable background = ResourcesCompat.getDrawable(getResources(), drawableRes, null);
        if (background instanceof ShapeDrawable) {
            ShapeDrawable shapeDrawable = (ShapeDrawable) background.mutate();
            shapeDrawable.getPaint().setColor(colorRes);
        }
        else if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background.mutate();
            gradientDrawable.setStroke(3,colorRes);
            LinearLayout linlay = view.findViewById(R.id.layout_fragment);
            linlay.setBackground(gradientDrawable);
        }
        else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background.mutate();
            colorDrawable.setColor(colorRes);
        }
    }


    /**
     * Turn off sends "@|O" and then keeps resending it on a timer until the sensor confirms or the
     * link is gone.
     * Disconnect only drops the link. The neutral button removes the tile.
     */
    DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    MainActivity.Instance.sensorMessage1("@|O");
                    // Starts the resend loop after one timer0Interval instead of waiting for a
                    // reply to this first message.
                    timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Drops the link without sending anything to the sensor.
                    MainActivity.Instance.cancelConnection1();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    MainActivity.Instance.deleteFragment1();
                    break;
            }
        }
    };

    /**
     * Runs timer1Runnable on the looper of the thread that created this fragment.
     */
    Handler timerHandler1 = new Handler();

    /**
     * Repeats "@|O" every timer0Interval until turnOffOk_f1 is set or the link is gone. It then
     * drops the connection and clears the flag so that the next turn-off waits for a fresh
     * confirmation.
     */
    Runnable timer1Runnable = new Runnable() {

        @Override

        public void run() {
            if (!MainActivity.Instance.turnOffOk_f1 && MainActivity.Instance._isConnected1) {
                MainActivity.Instance.sensorMessage1("@|O");
                timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
            } else {
                MainActivity.Instance.cancelConnection1();
                MainActivity.Instance.turnOffOk_f1 = false;
            }
        }
    };

    /**
     * Frame colours are swapped only when they are exactly black or white, so other chosen colours
     * survive the mode change. The new value is stored in the shared settings and drawn on the
     * next reading.
     */
    public void changeCellNightmode (Boolean night) {
        if(night) {
            tv_frag.setTextColor(Color.WHITE);
            tv_frag_name.setTextColor(Color.WHITE);
            tv_frag_unit.setTextColor(Color.WHITE);
            if (MainActivity.Instance.big_f) {
                tv_frag_secondary.setTextColor(Color.WHITE);
            }
            btn_act_peak.setTextColor(Color.WHITE);
            if(MainActivity.Instance._mainSettings1.frame_color == Color.BLACK){
                MainActivity.Instance._mainSettings1.frame_color = Color.WHITE;
            }
        } else {
            tv_frag.setTextColor(Color.BLACK);
            tv_frag_name.setTextColor(Color.BLACK);
            tv_frag_unit.setTextColor(Color.BLACK);
            if (MainActivity.Instance.big_f) {
                tv_frag_secondary.setTextColor(Color.BLACK);
            }
            btn_act_peak.setTextColor(Color.BLACK);
            if(MainActivity.Instance._mainSettings1.frame_color == Color.WHITE){
                MainActivity.Instance._mainSettings1.frame_color = Color.BLACK;
            }
        }
    }


}
