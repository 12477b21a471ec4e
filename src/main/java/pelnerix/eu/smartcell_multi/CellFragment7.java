/*
 * Builds the tile for cell 7, which shows a live or peak reading with its unit, the cell name, a
 * battery icon and a connection LED, all taken from MainActivity.Instance's cell-7 settings and
 * state. MainActivity pushes data in through the ShowXxx_frag methods. Each one posts its work to
 * the UI thread through getActivity(), so the fragment must be attached and onCreateView must have
 * run before they are called. Tapping the tile reconnects to the saved address, and tapping the
 * name opens ConnectActivity. A long press opens a dialog whose buttons go to
 * dialogClickListenerOff, which can start the repeating turn-off timer. peak_f, toggled by the
 * button, decides whether the main field shows the peak or the averaged live value.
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

public class CellFragment7 extends Fragment {
    View view;
    ImageView led;
    TextView tv_frag_name;
    TextView tv_frag;
    TextView tv_frag_secondary;
    TextView tv_frag_unit;
    Button btn_act_peak;
    /**
     * True when the main field shows the peak and false when it shows the averaged live value. It
     * starts false, so a new tile opens on the live value.
     */
    Boolean peak_f = false;
    /**
     * Both fields are static, so they hold the arguments and tag of the most recently created
     * instance of this class, not of each instance.
     */
    static Bundle args;
    static int lastTag;

    /**
     * Stores tag under "tag" in the fragment arguments and copies it into lastTag, so
     * newInstance(7) leaves lastTag at 7.
     */
    public static CellFragment7 newInstance(int tag) {
        CellFragment7 fragment = new CellFragment7();

        // Supply grid number input as an argument.
        args = new Bundle();
        args.putInt("tag", tag);
        fragment.setArguments(args);

        lastTag = args.getInt("tag");
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // big_f picks the larger layout. tv_frag_secondary is only written in this class while
        // big_f is true, so code that writes it outside that check would also reach the small
        // layout.
        if(MainActivity.Instance.big_f == true) {
            view = inflater.inflate(R.layout.fragment_cell_big, container, false);
        }else{
            view = inflater.inflate(R.layout.fragment_cell, container, false);
        }
        tv_frag = view.findViewById(R.id.tv_frag);
        tv_frag_unit = view.findViewById(R.id.tv_frag_unit);
        tv_frag_name = view.findViewById(R.id.tv_frag_name);
        tv_frag_secondary = view.findViewById(R.id.tv_frag_secondary);
        btn_act_peak = view.findViewById(R.id.btn_act_peak);

        //. show the fragment dialog with the 3 cases (turn off (send turn off code to cell). Disconnect, delete fragment. disconnect, or only delete fragment if disconnected already.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The buttons offered depend on whether the link is up and on whether
                // lastActiveCell() returns 7. Delete cell only appears for that last cell. With no
                // link and some other cell last, the dialog shows only a button with no listener.
                if(MainActivity.Instance._isConnected7) {
                    if (MainActivity.Instance.lastActiveCell() == 7) {
                        builder.setMessage("Handle SmartLoadCell")
                                .setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff)
                                .setNeutralButton("Delete cell", dialogClickListenerOff).show();
                    } else {
                        builder.setMessage("Handle SmartLoadCell")
                                .setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff).show();
                    }
                }else {
                    if (MainActivity.Instance.lastActiveCell() == 7) {
                        builder.setMessage("Handle SmartLoadCell")
                                .setNeutralButton("Delete cell", dialogClickListenerOff).show();
                    } else {
                        builder.setMessage("Handle SmartLoadCell")
                                .setNeutralButton("Nothing to do", null).show();
                    }
                }
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // reconnect to the stored device address when not connected
                if (MainActivity.Instance._isConnected7) {

                } else {
                    // A null or empty saved address makes the tap do nothing. getRemoteDevice
                    // builds a device object from the stored address, and goConnected7 is then
                    // handed that device with handler7 and 1.
                    if((MainActivity.Instance._mainSettings7.address != null) && (MainActivity.Instance._mainSettings7.address.length() > 0)) {
                        BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(MainActivity.Instance._mainSettings7.address);
                        MainActivity.Instance.goConnected7(bluetoothDevice, MainActivity.Instance.handler7, 1);
                    }
                }
            }
        });

        tv_frag_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // BT Enabled?
                BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                // With Bluetooth on, any cell-7 link is cancelled before ConnectActivity starts,
                // and its result returns to the activity under REQUEST_BT_SPP7. With it off, only
                // the system enable request is shown, and the user has to tap the name again
                // afterwards.
                if (bluetoothAdapter.isEnabled()) {
                    MainActivity.Instance.cancelConnection7();
                    Intent intConnect = new Intent(getActivity(), ConnectActivity.class);
                    getActivity().startActivityForResult(intConnect, MainActivity.REQUEST_BT_SPP7);
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getActivity().startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
                }

            }
        });

        btn_act_peak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips peak_f and sets the matching label. The new mode appears at the next
                // ShowMeasuredValue_frag call, not at once.
                if(peak_f == true){
                    peak_f = false;
                    btn_act_peak.setText(CellFragment7.this.getString(R.string.textview_act));
                }else{
                    peak_f = true;
                    btn_act_peak.setText(CellFragment7.this.getString(R.string.textview_peak));
                }
            }
        });

        // The led field must be set here, because ShowMeasuredValue_frag and
        // ShowConnectionState_frag both draw into it.
        led = view.findViewById(R.id.connect_led);

        return view;
    }
    @Override
    public void onResume() {
        super.onResume();

    }


/**
 * Pushes one reading to the tile on the UI thread. value is the live sample and max the peak;
 * which one goes in the main or the secondary field depends on peak_f and big_f.
 */
void ShowMeasuredValue_frag(float value,float max) {

    getActivity().runOnUiThread(new Runnable() {

        public void run() {

            // Runs first on every update, so that MainActivity.Instance.df is set up from cell 7's
            // range, conversion and unit before any value below is formatted with it.
            MainActivity.Instance.displayFormat(MainActivity.Instance._mainSettings7.natRange, MainActivity.Instance._mainSettings7.dispConv, MainActivity.Instance._mainSettings7.dispUnit);

      if (peak_f == true) {
          tv_frag.setText(MainActivity.Instance.df.format(max));


        if (MainActivity.Instance.big_f == true) {
            // In peak mode the running average is only computed on the big layout, so on the small
            // layout in peak mode avg() is not fed any samples.
            Float fAvg = MainActivity._modeManager7.avg(value);

             // rounding() must return text that Float.parseFloat accepts, because the hold-zero
             // test below parses it back into a number.
             String sVal = MainActivity._modeManager7.rounding(fAvg,MainActivity.Instance._mainSettings7. natRange,
                   MainActivity.Instance._mainSettings7. dispConv, MainActivity.Instance._mainSettings7.dispUnit);
            //active value above the hold-zero threshold?

            if(Math.abs(Float.parseFloat(sVal)) > ((MainActivity.Instance._mainSettings7.natRange  * MainActivity.Instance._mainSettings7.dispConv)*(MainActivity.Instance._mainSettings7. holdZ1 / 100.0F))){
                // The zero band is natRange*dispConv*holdZ1/100. For example, natRange 1000,
                // dispConv 1 and holdZ1 0.5 give 5, so a rounded 4.2 shows as 0 and a rounded 5.3
                // shows as 5.3.
                tv_frag_secondary.setText(sVal);

            }else{
                tv_frag_secondary.setText(MainActivity.Instance.df.format(0.0));
            }
        }

    } else {
             // Live mode: the averaged and rounded value goes in the main field, using the same
             // hold-zero band as the peak branch above.
             Float fAvg = MainActivity._modeManager7.avg(value);

             String sVal = MainActivity._modeManager7.rounding(fAvg,MainActivity.Instance._mainSettings7.natRange ,
                     MainActivity.Instance._mainSettings7. dispConv, MainActivity.Instance._mainSettings7.dispUnit);
        //active value above the hold-zero threshold?

        if(Math.abs(Float.parseFloat(sVal)) > ((MainActivity.Instance._mainSettings7.natRange  * MainActivity.Instance._mainSettings7.dispConv)*(MainActivity.Instance._mainSettings7. holdZ1 / 100.0F))){
            tv_frag.setText(sVal);

        }else{
            tv_frag.setText(MainActivity.Instance.df.format(0.00));
        }

        // On the big layout the secondary field carries the peak whenever the main field shows the
        // live value.
        if (MainActivity.Instance.big_f == true) {
            tv_frag_secondary.setText(MainActivity.Instance.df.format(max));
        }
    }


        tv_frag_unit.setText(MainActivity.Instance._mainSettings7.dispUnit);
        // A name holding both '[' and ']' is cut to the text after the first ']', so "[07]Crane"
        // shows as "Crane". This overwrites any name set earlier through ShowDeviceName_frag.
        if(MainActivity.Instance._mainSettings7.name.contains("[") && MainActivity.Instance._mainSettings7.name.contains("]") ) {

            String short_name = MainActivity.Instance._mainSettings7.name.substring(MainActivity.Instance._mainSettings7.name.indexOf("]")+1);
            tv_frag_name.setText(short_name);
        }else{
            tv_frag_name.setText(MainActivity.Instance._mainSettings7.name);
        }

//frame_color

        changeDrawableColor(R.drawable.border, MainActivity.Instance._mainSettings7.frame_color);

        if (MainActivity.Instance._isConnected7) {
            led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
        } else {
            led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
        }
}
});
}
    /**
     * Sets the name label on the UI thread. The next ShowMeasuredValue_frag replaces it with the
     * name from _mainSettings7.
     */
    void ShowDeviceName_frag(String name) {

        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                tv_frag_name.setText(name);
            }
        }); }

    /**
     * Sorts the raw battery value into five icons by fixed thresholds. For example, 2624 gives
     * full, 2500 gives charged and 2249 gives empty. night_f picks the white (_w) icon set, and
     * the border colour is also applied again here.
     */
    void ShowBatStatus_frag(int battery){
        getActivity().runOnUiThread(new Runnable() {

            public void run() {

                changeDrawableColor(R.drawable.border, MainActivity.Instance._mainSettings7.frame_color);

                // Looked up on every call, because the battery image is not kept in a field.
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
     * Only sets the LED. ShowMeasuredValue_frag also sets it from _isConnected7 on each reading,
     * so the two stay in step while readings arrive.
     */
    void ShowConnectionState_frag(Boolean connected) {

        getActivity().runOnUiThread(new Runnable() {

            public void run() {

                if (connected) {
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));

                } else {
                    led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
                }
            }
        }); }






    /**
     * colorRes is used directly as a colour int, not a resource id (frame_color is passed in).
     * mutate() is called before any change, so the altered state is not shared with other users of
     * the same loaded drawable. Only the GradientDrawable branch puts the result onto
     * layout_fragment, drawing a 3-pixel stroke in that colour.
     */
    public void changeDrawableColor(int drawableRes, int colorRes) {
        Drawable background = ResourcesCompat.getDrawable(getResources(), drawableRes, null);
        if (background instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) background.mutate();

            shapeDrawable.getPaint().setColor(colorRes);
        } else if (background instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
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
     * Besides the text colours, it swaps a black frame to white for night mode and a white frame
     * to black for day mode in the shared settings, and leaves any other frame colour as it is.
     * The border is not redrawn here; the new colour shows at the next changeDrawableColor call.
     */
    public void changeCellNightmode(Boolean night){
        if(night) {
            tv_frag.setTextColor(Color.WHITE);
            tv_frag_name.setTextColor(Color.WHITE);
            tv_frag_unit.setTextColor(Color.WHITE);
            if(MainActivity.Instance.big_f) {
                tv_frag_secondary.setTextColor(Color.WHITE);
            }
            btn_act_peak.setTextColor(Color.WHITE);
            if(MainActivity.Instance._mainSettings7.frame_color == Color.BLACK) {
                MainActivity.Instance._mainSettings7.frame_color = Color.WHITE;
            }
        }else {
            tv_frag.setTextColor(Color.BLACK);
            tv_frag_name.setTextColor(Color.BLACK);
            tv_frag_unit.setTextColor(Color.BLACK);
            if(MainActivity.Instance.big_f) {
                tv_frag_secondary.setTextColor(Color.BLACK);
            }
            btn_act_peak.setTextColor(Color.BLACK);
            if(MainActivity.Instance._mainSettings7.frame_color == Color.WHITE) {
                MainActivity.Instance._mainSettings7.frame_color = Color.BLACK;
            }


        }
    }




    /**
     * Shared by the Turn off, Disconnect and Delete cell buttons and chosen by which. Delete cell
     * calls deleteFragment7 on MainActivity and does not cancel the link itself.
     */
    DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Sends the code once right away; timer1Runnable then takes over the repeats.
                    MainActivity.Instance.sensorMessage7("@|O");// send turn off code to sensor
                    // Turning off is confirmed asynchronously. The timer keeps re-sending until
                    // the sensor acknowledges or the link is gone.
                    timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    MainActivity.Instance.cancelConnection7();

                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    MainActivity.Instance.deleteFragment7();

                    break;
            }
        }
    };

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, so
     * timer1Runnable runs on that thread. It is posted only from the Turn off button and from
     * itself.
     */
    Handler timerHandler1 = new Handler();
    Runnable timer1Runnable = new Runnable() {
        @Override
        public void run() {
            // Re-sends every timer0Interval for as long as turnOffOk_f7 stays false and the link
            // is up. Once it is set or the link is gone, the connection is dropped and the flag is
            // cleared, so a later turn-off starts by sending again instead of disconnecting at once.
            if(MainActivity.Instance.turnOffOk_f7 == false && MainActivity.Instance._isConnected7) {
                MainActivity.Instance.sensorMessage7("@|O"); // send turn off code to sensor.
                // Schedules itself again, so one Turn off press keeps a single chain of retries
                // going until the check above fails.
                timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
            }else{
                MainActivity.Instance.cancelConnection7();
                MainActivity.Instance.turnOffOk_f7 = false;
            }
        }
    };
}
