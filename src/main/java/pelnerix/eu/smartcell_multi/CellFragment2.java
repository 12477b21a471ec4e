/*
 * Shows load-cell channel 2 as a fragment: it inflates a big or normal layout according to
 * MainActivity.Instance.big_f, and wires tap, long-press, name and act/peak handlers. Connection
 * state, settings and flags come from MainActivity.Instance, while averaging and rounding come
 * from MainActivity._modeManager2. MainActivity pushes data through the Show*_frag methods, which
 * may be called off the UI thread, so each posts its work with runOnUiThread. A turn-off sends
 * "@|O" and then polls through timerHandler1 until turnOffOk_f2 is set or the link drops. Only
 * then is the connection cancelled.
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

/**
 * This class is a simple fragment containing the layout which defines the sensor cell number 2.
 */
public class CellFragment2 extends Fragment
{
    TextView tv_frag;
    TextView tv_frag_name;
    TextView tv_frag_unit;
    TextView tv_frag_secondary;
    /**
     * Static, so it is shared by every CellFragment2; it holds the tag passed to the most recent
     * newInstance call.
     */
    static int lastTag;
    /**
     * Static and replaced on each newInstance call; it is the same Bundle object handed to
     * setArguments.
     */
    static Bundle args;
    Button btn_act_peak;
    /**
     * False shows the averaged actual value in tv_frag; true shows the peak (max) there instead.
     */
    Boolean peak_f = false;
    /**
     * Root view set in onCreateView; ShowBatStatus_frag and changeDrawableColor look up children
     * through it, so they need onCreateView to have run first.
     */
    View view;
    ImageView led;
    DecimalFormat df;

    /**
     * Puts the tag into the fragment's arguments and copies it into the static lastTag before
     * returning the fragment.
     */
    public static CellFragment2 newInstance(int tag)
    {
        CellFragment2 fragment = new CellFragment2();
        args = new Bundle();
        args.putInt("tag", tag);
        fragment.setArguments(args);
        lastTag = args.getInt("tag");
        return fragment;
    }

    /**
     * Method for handling the turn off and disconnect events
     * special case with the last active cell, when this happen the fragment deletes itself
     */
    DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener()
    {
        // One listener serves all three dialog buttons and tells them apart by the which constant.
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    MainActivity.Instance.sensorMessage2("@|O");
                    // Starts the polling loop in timer1Runnable. cancelConnection2 is deferred
                    // until turnOffOk_f2 confirms the turn-off or the link is gone.
                    timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Disconnect cancels the link at once without sending the turn-off message.
                    MainActivity.Instance.cancelConnection2();
                    break;
                // Only the "Delete cell" neutral button reaches this case; "Nothing to do" has no
                // listener.
                case DialogInterface.BUTTON_NEUTRAL:
                    // Reachable only when lastActiveCell() returned 2, since the dialog offers
                    // this button with this listener only then.
                    MainActivity.Instance.deleteFragment2();
                    break;
            }
        }
    };

    /**
     * Method for delaying the disconnection after the last sensor message complete
     */
    Handler timerHandler1 = new Handler();
    /**
     * timerHandler1 was created without a Looper argument, so it posts to the Looper of the thread
     * that built the fragment; this runnable re-posts itself until its stop condition holds.
     */
    Runnable timer1Runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls until turnOffOk_f2 is set or the link is gone, re-sending the turn-off message
            // every timer0Interval. The connection is only cancelled once one of them happens.
            if (MainActivity.Instance.turnOffOk_f2 != true && MainActivity.Instance._isConnected2) {
                MainActivity.Instance.sensorMessage2("@|O");
                timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
            } else {
                MainActivity.Instance.cancelConnection2();
                // Clearing the flag matters: left true, the next turn-off would cancel on its
                // first tick without waiting for a fresh confirmation.
                MainActivity.Instance.turnOffOk_f2 = false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The display methods touch tv_frag_secondary only when big_f is true, so only the big
        // layout has to supply it.
        if (MainActivity.Instance.big_f == true) {
            view = inflater.inflate(R.layout.fragment_cell_big, container, false);
        }
        else {
            view = inflater.inflate(R.layout.fragment_cell, container, false);
        }
        tv_frag = view.findViewById(R.id.tv_frag);
        tv_frag_unit = view.findViewById(R.id.tv_frag_unit);
        tv_frag_name = view.findViewById(R.id.tv_frag_name);
        tv_frag_secondary = view.findViewById(R.id.tv_frag_secondary);
        btn_act_peak = view.findViewById(R.id.btn_act_peak);
        // Four dialog variants: connected or not, crossed with whether this cell is the last
        // active one (lastActiveCell() == 2); returning true consumes the long press so the plain
        // click handler does not also fire.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (MainActivity.Instance._isConnected2 == true) {
                    if (MainActivity.Instance.lastActiveCell() == 2) {
                        builder.setMessage("Handle SmartLoadCell").setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff).setNeutralButton("Delete cell", dialogClickListenerOff).show();
                    } else {
                        builder.setMessage("Handle SmartLoadCell").setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff).show();
                    }
                } else {
                    if (MainActivity.Instance.lastActiveCell() == 2) {
                        builder.setMessage("Handle SmartLoadCell").setNeutralButton("Delete cell", dialogClickListenerOff).show();
                    } else {
                        // A null listener just dismisses the dialog.
                        builder.setMessage("Handle SmartLoadCell").setNeutralButton("Nothing to do", null).show();
                    }
                }
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reconnects to the stored address only while disconnected and only when that
                // address is non-null and non-empty; getRemoteDevice throws
                // IllegalArgumentException for a malformed MAC string.
                if ((MainActivity.Instance._isConnected2 == false) && (MainActivity.Instance._mainSettings2.address != null) && (MainActivity.Instance._mainSettings2.address.length() > 0)) {
                    final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(MainActivity.Instance._mainSettings2.address);
                    MainActivity.Instance.goConnected2(bluetoothDevice, MainActivity.Instance.handler2, 1);
                }
            }
        });
        tv_frag_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                // With Bluetooth on, the current link is dropped before ConnectActivity opens, and
                // its result returns to the activity under REQUEST_BT_SPP2; otherwise the system
                // enable request is started with REQUEST_ENABLE_BT.
                if (bluetoothAdapter.isEnabled() == true) {
                    MainActivity.Instance.cancelConnection2();
                    Intent intConnect = new Intent(getActivity(), ConnectActivity.class);
                    getActivity().startActivityForResult(intConnect, MainActivity.REQUEST_BT_SPP2);
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getActivity().startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
                }
            }
        });
        // Only flips the mode and button label; the displayed numbers change on the next
        // ShowMeasuredValue_frag call.
        btn_act_peak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peak_f == true) {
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
        df = new DecimalFormat();
    }

    /**
     * Method to display the measured values on the frame no. 2
     * either peak or actual value after rounding and display format has been set properly
     * depending on the range and units which can be altered in the settings menu
     */
    void ShowMeasuredValue_frag(final float value, final float max) {
        // getActivity() is dereferenced, so this must only be called while the fragment is
        // attached to an activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Configures the shared MainActivity.Instance.df for this cell's range, conversion
                // and unit; it must run before any df.format call below, since df is shared with
                // other cells.
                MainActivity.Instance.displayFormat(MainActivity.Instance._mainSettings2.natRange, MainActivity.Instance._mainSettings2.dispConv, MainActivity.Instance._mainSettings2.dispUnit);
                // Peak mode puts max in tv_frag and the thresholded average in the secondary
                // field; actual mode swaps the two.
                if (peak_f) {
                    tv_frag.setText(MainActivity.Instance.df.format(max));
                    if (MainActivity.Instance.big_f == true) {
                        Float average = MainActivity._modeManager2.avg(value);
                        String finValue = MainActivity._modeManager2.rounding(average, MainActivity.Instance._mainSettings2.natRange, MainActivity.Instance._mainSettings2.dispConv, MainActivity.Instance._mainSettings2.dispUnit);
                        // Zero band: the rounded text is parsed back, so rounding must return
                        // something Float.parseFloat accepts, and values at or below
                        // natRange*dispConv*holdZ1/100 show as zero; with natRange 100, dispConv 1
                        // and holdZ1 2 the limit is 2.0, so 1.5 shows as zero and 2.5 shows as
                        // 2.5.
                        if (Math.abs(Float.parseFloat(finValue)) > (MainActivity.Instance._mainSettings2.natRange * MainActivity.Instance._mainSettings2.dispConv * (MainActivity.Instance._mainSettings2.holdZ1 / 100.0f))) {
                            tv_frag_secondary.setText(finValue);
                        } else {
                            tv_frag_secondary.setText(MainActivity.Instance.df.format(0.0));
                        }
                    }
                } else {
                    Float average = MainActivity._modeManager2.avg(value);
                    String finValue = MainActivity._modeManager2.rounding(average, MainActivity.Instance._mainSettings2.natRange, MainActivity.Instance._mainSettings2.dispConv, MainActivity.Instance._mainSettings2.dispUnit);
                    // Same zero band as the peak branch, applied to the main field.
                    if (Math.abs(Float.parseFloat(finValue)) > (MainActivity.Instance._mainSettings2.natRange * MainActivity.Instance._mainSettings2.dispConv * (MainActivity.Instance._mainSettings2.holdZ1 / 100.0f))) {
                        tv_frag.setText(finValue);
                    } else {
                        tv_frag.setText(MainActivity.Instance.df.format(0.0));
                    }
                    if (MainActivity.Instance.big_f == true) {
                        tv_frag_secondary.setText(MainActivity.Instance.df.format(max));
                    }
                }
                tv_frag_unit.setText(MainActivity.Instance._mainSettings2.dispUnit);
                // Strips everything up to and including the first "]", so "[12]Load A" is shown as
                // "Load A".
                if (MainActivity.Instance._mainSettings2.name.contains("[") && MainActivity.Instance._mainSettings2.name.contains("]")) {
                    String short_name = MainActivity.Instance._mainSettings2.name.substring(MainActivity.Instance._mainSettings2.name.indexOf("]") + 1);
                    tv_frag_name.setText(short_name);
                } else {
                    tv_frag_name.setText(MainActivity.Instance._mainSettings2.name);
                }
                // The frame is recoloured on every update so a changed frame_color appears without
                // recreating the view.
                changeDrawableColor(R.drawable.border, MainActivity.Instance._mainSettings2.frame_color);
                if (MainActivity.Instance._isConnected2 == true) { //checks on the connection state to adjust the led color on the display
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
                } else {
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
                }
            }
        });
    }

    /**
     * method to display the device name assigned to the cell in the MainActivity
     */
    void ShowDeviceName_frag(final String name) {
        // Sets the name only until the next ShowMeasuredValue_frag call, which overwrites it from
        // _mainSettings2.name.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_frag_name.setText(name);
            }
        });
    }

    /**
     * method to set the bat status in a 5 level continuous image sequence depending on the battery level
     */
    void ShowBatStatus_frag(final int battery) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeDrawableColor(R.drawable.border, MainActivity.Instance._mainSettings2.frame_color);
                // The battery icon is looked up on each call rather than cached in a field.
                ImageView bat_stat = view.findViewById(R.id.imageViewBat);
                if (MainActivity.Instance.night_f) {
                    // Five bands on the raw battery value: above 2623 full, 2500 to 2623 charged,
                    // 2375 to 2499 half, 2250 to 2374 low, 2249 and below empty; for example, 2400
                    // selects the half icon. Night mode uses the white "_w" variants.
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
     * method that changes the connection led picture
     */
    void ShowConnectionState_frag(final Boolean connected) {
        // The Boolean is unboxed in the comparison, so passing null would throw
        // NullPointerException on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected == true) {
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
                } else {
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
                }
            }
        });
    }

    /**
     * Support function to change/set the frame color for any connected cells
     */
    public void changeDrawableColor(int drawableRes, int colorRes) {
        // colorRes is used as a packed colour value, passed straight to setColor or setStroke, not
        // looked up as a resource id.
        Drawable background = ResourcesCompat.getDrawable(getResources(), drawableRes, null);
        if (background instanceof ShapeDrawable) {
            // mutate() gives this drawable its own state, so the colour change does not spread to
            // other users of the same drawable resource.
            ShapeDrawable shapeDrawable = (ShapeDrawable) background.mutate();
            shapeDrawable.getPaint().setColor(colorRes);
        } else if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background.mutate();
            // The stroke width of 3 is in pixels; the mutated border then becomes the background
            // of layout_fragment.
            gradientDrawable.setStroke(3, colorRes);
            LinearLayout linlay = view.findViewById(R.id.layout_fragment);
            linlay.setBackground(gradientDrawable);
        } else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background.mutate();
            colorDrawable.setColor(colorRes);
        }
    }

    /**
     * This method sets the text colors in the cells in day or night-mode
     */
    public void changeCellNightmode(Boolean night) {
        // Recolours text to match the mode; the frame colour is swapped only when it is exactly
        // black or white, so a custom frame colour survives.
        if (night == true) {
            tv_frag.setTextColor(Color.WHITE);
            tv_frag_name.setTextColor(Color.WHITE);
            tv_frag_unit.setTextColor(Color.WHITE);
            if (MainActivity.Instance.big_f) {
                tv_frag_secondary.setTextColor(Color.WHITE);
            }
            btn_act_peak.setTextColor(Color.WHITE);
            if (MainActivity.Instance._mainSettings2.frame_color == Color.BLACK) {
                // This writes the shared settings object and shows up on the next
                // changeDrawableColor call.
                MainActivity.Instance._mainSettings2.frame_color = Color.WHITE;
            }
        } else {
            tv_frag.setTextColor(Color.BLACK);
            tv_frag_name.setTextColor(Color.BLACK);
            tv_frag_unit.setTextColor(Color.BLACK);
            if (MainActivity.Instance.big_f) {
                tv_frag_secondary.setTextColor(Color.BLACK);
            }
            btn_act_peak.setTextColor(Color.BLACK);
            if (MainActivity.Instance._mainSettings2.frame_color == Color.WHITE) {
                MainActivity.Instance._mainSettings2.frame_color = Color.BLACK;
            }
        }
    }
}
