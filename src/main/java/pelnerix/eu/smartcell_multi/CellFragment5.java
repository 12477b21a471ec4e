/*
 * Shows the live reading of load-cell slot 5 in one tile, with its name, unit, battery icon,
 * connection LED and frame colour. All of these are read from shared state on
 * MainActivity.Instance (_mainSettings5, _isConnected5, _modeManager5, big_f, night_f). A tap
 * reconnects to the saved address, a tap on the name opens ConnectActivity or asks to enable
 * Bluetooth, and a long press offers turn off, disconnect or delete. The Show*_frag methods post
 * their work through runOnUiThread, so callers on any thread can use them, but they need
 * onCreateView to have filled the view fields first.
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

/**
 * Each call into MainActivity goes to the slot-5 members, so this tile never reads or changes the
 * state of another cell.
 */
public class CellFragment5 extends Fragment {

    /**
     * The tag goes into the fragment's arguments and also into the static lastTag and args. Those
     * statics are shared by every instance, so they hold whatever the most recent newInstance call
     * set.
     */
    public static CellFragment5 newInstance(int tag)
    {
        CellFragment5 myFragment = new CellFragment5();
        args = new Bundle();
        args.putInt("tag", tag);
        myFragment.setArguments(args); // устанавливаем (передаем) аргументы фрагменту
        lastTag = args.getInt("tag");
        return myFragment;
    }

    static int lastTag;
    TextView tv_frag;
    TextView tv_frag_unit;
    TextView tv_frag_name;
    TextView tv_frag_secondary;
    View view;
    Button btn_act_peak;
    ImageView led;
    static Bundle args;
    /**
     * Picks what the main text shows: false shows the averaged, rounded live value and true shows
     * the maximum. The button label changes with it.
     */
    Boolean peak_f = false;

    public CellFragment5() {
        // Required empty public constructor
    }

    /**
     * One listener serves all three dialog buttons, and "which" tells them apart. Disconnect drops
     * the link without sending a command, and Delete only removes the fragment through
     * MainActivity.
     */
    DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Turn off: send the command and poll until the cell confirms or the link is
                    // gone
                    MainActivity.Instance.sensorMessage5("@|O");
                    // The first check waits one timer0Interval, which gives the cell time to
                    // confirm before timer1Runnable reads turnOffOk_f5.
                    timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    MainActivity.Instance.cancelConnection5();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    MainActivity.Instance.deleteFragment5();
                    break;
            }
        }
    };

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * timer1Runnable runs on that thread.
     */
    Handler timerHandler1 = new Handler();

    /**
     * Re-posts itself every timer0Interval and resends the command until turnOffOk_f5 turns true
     * or the link is gone. Only then does it disconnect. Clearing the flag afterwards lets the next
     * turn-off poll again instead of disconnecting at once. If confirmation never arrives while the
     * link is up, it keeps polling.
     */
    Runnable timer1Runnable = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.Instance.turnOffOk_f5 == false && MainActivity.Instance._isConnected5) {
                MainActivity.Instance.sensorMessage5("@|O");
                timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
            } else {
                MainActivity.Instance.cancelConnection5();
                MainActivity.Instance.turnOffOk_f5 = false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The two layouts are inflated without any branching in the lookups below, so both must
        // provide the same view ids.
        if (MainActivity.Instance.big_f) {
            view = inflater.inflate(R.layout.fragment_cell_big, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_cell, container, false);

        }
        tv_frag = view.findViewById(R.id.tv_frag);
        tv_frag_unit = view.findViewById(R.id.tv_frag_unit);
        tv_frag_name = view.findViewById(R.id.tv_frag_name);
        tv_frag_secondary = view.findViewById(R.id.tv_frag_secondary);
        btn_act_peak = view.findViewById(R.id.btn_act_peak);


        // The dialog buttons depend on two tests: whether slot 5 is connected, and whether
        // lastActiveCell() is 5. "Delete cell" is offered only in the second case. Returning true
        // consumes the long press, so the tap listener below does not fire as well.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (MainActivity.Instance._isConnected5) {
                    if (MainActivity.Instance.lastActiveCell() == 5) {
                        builder.setMessage("Handle SmartLoadCell").setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff).setNeutralButton("Delete cell", dialogClickListenerOff).show();
                    } else {
                        builder.setMessage("Handle SmartLoadCell").setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff).show();
                    }
                } else {
                    if (MainActivity.Instance.lastActiveCell() == 5) {
                        builder.setMessage("Handle SmartLoadCell").setNeutralButton("Delete cell", dialogClickListenerOff).show();
                    } else {
                        // A null listener still lets the button close the dialog, so this choice
                        // does nothing else.
                        builder.setMessage("Handle SmartLoadCell").setNeutralButton("Nothing to do", null).show();
                    }
                }
                return true;
            }

        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reconnect is tried only while disconnected and with a saved address. The null
                // test comes first so that length() is never called on null. getRemoteDevice
                // throws IllegalArgumentException if the string is not a valid Bluetooth address.
                if (MainActivity.Instance._isConnected5 == false && MainActivity.Instance._mainSettings5.address != null && MainActivity.Instance._mainSettings5.address.length() > 0) {
                    final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(MainActivity.Instance._mainSettings5.address);
                    MainActivity.Instance.goConnected5(bluetoothDevice, MainActivity.Instance.handler5, 1);
                }
            }
        });

        tv_frag_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the name drops the current link before the device picker opens. Both
                // requests are started on the activity, not the fragment, so MainActivity's
                // onActivityResult gets REQUEST_BT_SPP5 or REQUEST_ENABLE_BT.
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter.isEnabled()) {
                    MainActivity.Instance.cancelConnection5();
                    Intent intConnect = new Intent(getActivity(), ConnectActivity.class);
                    getActivity().startActivityForResult(intConnect, MainActivity.REQUEST_BT_SPP5);
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getActivity().startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
                }
            }
        });

        btn_act_peak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle only changes the flag and the label; the display switches at the next
                // ShowMeasuredValue_frag call.
                if (peak_f) {
                    peak_f = false;
                    btn_act_peak.setText(getString(R.string.textview_act));
                } else {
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
     * value is the new reading and max the peak. displayFormat runs first so that df matches the
     * slot's range, conversion and unit. In peak mode max goes to the main text, and the averaged
     * value goes to the secondary text, which only the big layout updates; act mode swaps the two.
     * The averaged value is shown as zero when its magnitude does not exceed
     * natRange*dispConv*holdZ1/100. For example, with natRange 500, dispConv 1 and holdZ1 2 the
     * limit is 10, so "7.5" shows df.format(0.0) and "12.0" shows as it is.
     */
    void ShowMeasuredValue_frag(final float value, final float max) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.Instance.displayFormat(MainActivity.Instance._mainSettings5.natRange, MainActivity.Instance._mainSettings5.dispConv, MainActivity.Instance._mainSettings5.dispUnit);
                if (peak_f) {
                    tv_frag.setText(MainActivity.Instance.df.format(max));
                    if (MainActivity.Instance.big_f) {
                        Float fAvg = MainActivity._modeManager5.avg(value);
                        String sVal = MainActivity._modeManager5.rounding(fAvg, MainActivity.Instance._mainSettings5.natRange, MainActivity.Instance._mainSettings5.dispConv, MainActivity.Instance._mainSettings5.dispUnit);
                        // The test uses the rounded string parsed back to a float, so it compares
                        // what would be displayed, not the raw average.
                        if (Math.abs(Float.parseFloat(sVal)) > (MainActivity.Instance._mainSettings5.natRange * MainActivity.Instance._mainSettings5.dispConv * (MainActivity.Instance._mainSettings5.holdZ1 / 100f))) {
                            tv_frag_secondary.setText(sVal);
                        } else {
                            tv_frag_secondary.setText(MainActivity.Instance.df.format(0.0));
                        }
                    }
                } else {
                    Float fAvg = MainActivity._modeManager5.avg(value);
                    String sVal = MainActivity._modeManager5.rounding(fAvg, MainActivity.Instance._mainSettings5.natRange, MainActivity.Instance._mainSettings5.dispConv, MainActivity.Instance._mainSettings5.dispUnit);

                    if (Math.abs(Float.parseFloat(sVal)) > (MainActivity.Instance._mainSettings5.natRange * MainActivity.Instance._mainSettings5.dispConv * (MainActivity.Instance._mainSettings5.holdZ1 / 100f))) {
                        tv_frag.setText(sVal);
                    } else {
                        tv_frag.setText(MainActivity.Instance.df.format(0.0));
                    }
                    if (MainActivity.Instance.big_f) {
                        tv_frag_secondary.setText(MainActivity.Instance.df.format(max));
                    }
                }
                tv_frag_unit.setText(MainActivity.Instance._mainSettings5.dispUnit);
                // A name with both brackets shows only the text after the first "]", so "[A1]Left"
                // becomes "Left".
                if (MainActivity.Instance._mainSettings5.name.contains("[") && MainActivity.Instance._mainSettings5.name.contains("]")) {
                    String short_name = MainActivity.Instance._mainSettings5.name.substring(MainActivity.Instance._mainSettings5.name.indexOf("]") + 1);
                    tv_frag_name.setText(short_name);
                } else {
                    tv_frag_name.setText(MainActivity.Instance._mainSettings5.name);
                }
                // The frame is redrawn on every update, so a frame_color changed by
                // changeCellNightmode appears here.
                changeDrawableColor(R.drawable.border, MainActivity.Instance._mainSettings5.frame_color);
                if (MainActivity.Instance._isConnected5) {
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
                } else {
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
                }
            }
        });
    }

    void ShowDeviceName_frag(final String name) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_frag_name.setText(name);
            }
        });
    }

    /**
     * battery is grouped into five icon bands: above 2623 full, 2500 to 2623 charged, 2375 to 2499
     * half, 2250 to 2374 low, and 2249 or below empty. For example, 2500 gives the charged icon.
     * Night mode uses the "_w" variants of the same bands.
     */
    void ShowBatStatus_frag(final int battery) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeDrawableColor(R.drawable.border, MainActivity.Instance._mainSettings5.frame_color);
                // The battery view is looked up on every call instead of being kept in a field
                // like the other views.
                ImageView bat_stat = view.findViewById(R.id.imageViewBat);
                if (MainActivity.Instance.night_f) {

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
                } else {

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
     * This only swaps the LED image. ShowMeasuredValue_frag also sets the LED from _isConnected5,
     * so the next reading redraws it from that flag.
     */
    void ShowConnectionState_frag(final Boolean connected) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
                } else {
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
                }
            }
        });
    }


    /**
     * colorRes is passed straight to setColor and setStroke, so it must be a colour value, not a
     * resource id. mutate() gives this drawable its own state, so changing it does not change
     * other drawables made from the same resource. Only the GradientDrawable branch attaches the
     * result to the view, as the layout_fragment background with a 3-pixel stroke.
     */
    public void changeDrawableColor(int drawableRes, int colorRes) {
        Drawable background = ResourcesCompat.getDrawable(getResources(), drawableRes, null);
        if (background instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) background.mutate();
            shapeDrawable.getPaint().setColor(colorRes);
        } else if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background.mutate();
            gradientDrawable.setStroke(3, colorRes);
            LinearLayout linlay = view.findViewById(R.id.layout_fragment);
            linlay.setBackground(gradientDrawable);

        } else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background.mutate();
            colorDrawable.setColor(colorRes);
        }
    }

    /**
     * This sets view colours directly, without runOnUiThread, so it must run on the UI thread. The
     * frame is recoloured only at the next ShowMeasuredValue_frag or ShowBatStatus_frag call.
     */
    public void changeCellNightmode(Boolean night) {
        if (night) {
            tv_frag.setTextColor(Color.WHITE);
            tv_frag_name.setTextColor(Color.WHITE);
            tv_frag_unit.setTextColor(Color.WHITE);
            // The secondary text is recoloured only with the big layout, matching where
            // ShowMeasuredValue_frag writes to it.
            if (MainActivity.Instance.big_f) {
                tv_frag_secondary.setTextColor(Color.WHITE);
            }
            btn_act_peak.setTextColor(Color.WHITE);
            // Only a black frame turns white, as the night counterpart of the day default; any
            // other chosen colour is kept.
            if (MainActivity.Instance._mainSettings5.frame_color == Color.BLACK) {
                MainActivity.Instance._mainSettings5.frame_color = Color.WHITE;
            }
        } else {
            tv_frag.setTextColor(Color.BLACK);
            tv_frag_name.setTextColor(Color.BLACK);
            tv_frag_unit.setTextColor(Color.BLACK);
            if (MainActivity.Instance.big_f) {
                tv_frag_secondary.setTextColor(Color.BLACK);
            }
            btn_act_peak.setTextColor(Color.BLACK);
            // The mirror swap: only a white frame turns black again, so a custom colour survives
            // switching in both directions.
            if (MainActivity.Instance._mainSettings5.frame_color == Color.WHITE) {
                MainActivity.Instance._mainSettings5.frame_color = Color.BLACK;
            }
        }
    }
}
