/*
 * Renders one load cell's live reading, unit, name, battery icon, link LED and frame colour in a
 * tile, using the settings and flags held in MainActivity.Instance for this cell (_mainSettings4,
 * _isConnected4, turnOffOk_f4) and the shared big_f and night_f flags. MainActivity pushes data in
 * through the Show*_frag methods, which may be called from any thread because each posts its view
 * work through runOnUiThread. Gestures on the tile call back into MainActivity: a long press opens
 * a dialog to turn off, disconnect or delete the cell, a tap reconnects to the stored address, and
 * a tap on the name opens ConnectActivity. onCreateView must have run before any Show*_frag or
 * changeCellNightmode call, since those use the views it looks up.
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

//*********************************************************************************************************************
public class CellFragment4 extends Fragment {

    /**
     * args and lastTag are static, so they are shared by every CellFragment4. Each newInstance call
     * overwrites them with its tag.
     */
    static Bundle args;
    /**
     * Set in newInstance from the bundle it just filled, so it holds the tag of the most recently
     * created fragment. For example, newInstance(3) then newInstance(7) leaves lastTag at 7 while
     * the first fragment's own arguments still hold 3.
     */
    static int lastTag;
    ImageView   led;
    TextView    tv_frag, tv_frag_unit, tv_frag_name, tv_frag_secondary;
    Button      btn_act_peak;
    View        view;
    /**
     * false shows the averaged value in the main text and the peak in the secondary text, and true
     * swaps them. It is only changed by btn_act_peak and starts false for each new fragment.
     */
    Boolean     peak_f  = false;

    /**
     * One listener serves all three buttons of the long-press dialog and dispatches on which. Turn
     * off sends the command and starts the retry loop, Disconnect drops the link, and Delete
     * removes the cell through MainActivity.
     */
    DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    MainActivity.Instance.sensorMessage4("@|O");
                    // The first retry is scheduled one timer0Interval after the initial command.
                    // timer1Runnable then keeps re-sending until turnOffOk_f4 is set or the link
                    // is gone.
                    timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    MainActivity.Instance.cancelConnection4();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    MainActivity.Instance.deleteFragment4();
                    break;
            }
        }
    };

    // repeats the turn-off request until the cell confirms it or its link is gone
    Handler timerHandler1       = new Handler();
    Runnable timer1Runnable     = new Runnable() {
        @Override
        public void run() {

            // Re-sends "@|O" every timer0Interval while the cell has not confirmed and its link is
            // up. The loop has no retry limit.
            if(MainActivity.Instance.turnOffOk_f4==false && MainActivity.Instance._isConnected4){
                MainActivity.Instance.sensorMessage4("@|O");
                timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
            }
            else{
                // This branch is reached either when the cell confirmed the turn-off or when the
                // link dropped. In both cases the connection is cancelled and turnOffOk_f4 is
                // cleared, so the next turn-off request starts its loop with the flag false.
                MainActivity.Instance.cancelConnection4();
                MainActivity.Instance.turnOffOk_f4=false;
            }
        }
    };

    /**
     * The tag is stored both in the fragment's own arguments and in the static fields. Only the
     * arguments bundle stays tied to this instance.
     */
    public static CellFragment4 newInstance(int tag) {
        CellFragment4 fragment = new CellFragment4();
        args = new Bundle();
        args.putInt("tag",tag);
        fragment.setArguments(args);
        lastTag=args.getInt("tag");
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // big_f picks the larger layout. The same IDs are looked up below in either layout, and
        // btn_act_peak gets a listener unconditionally, so both layouts are expected to contain
        // every one of these views.
        if(MainActivity.Instance.big_f)
            view = inflater.inflate(R.layout.fragment_cell_big, container, false);
        else
            view = inflater.inflate(R.layout.fragment_cell, container, false);

        tv_frag = view.findViewById(R.id.tv_frag);
        tv_frag_unit = view.findViewById(R.id.tv_frag_unit);
        tv_frag_name = view.findViewById(R.id.tv_frag_name);
        tv_frag_secondary = view.findViewById(R.id.tv_frag_secondary);
        btn_act_peak = view.findViewById(R.id.btn_act_peak);

        // on long click open dialog window
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // The dialog's buttons depend on two checks. Connected and last active cell
                // (lastActiveCell()==4) gives Turn off, Disconnect and Delete. Connected only
                // gives Turn off and Disconnect. Disconnected and last active gives only Delete.
                // Neither gives a single Nothing to do button whose null listener just closes the
                // dialog.
                if(MainActivity.Instance._isConnected4)
                {
                    if(MainActivity.Instance.lastActiveCell()==4)
                    {
                        builder.setMessage("Handle SmartLoadCell")
                                .setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff)
                                .setNeutralButton("Delete cell",dialogClickListenerOff).show();
                    }
                    else
                    {
                        builder.setMessage("Handle SmartLoadCell")
                                .setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff).show();
                    }
                }
                else
                {
                    if(MainActivity.Instance.lastActiveCell()==4)
                    {
                        builder.setMessage("Handle SmartLoadCell")
                                .setNeutralButton("Delete cell",dialogClickListenerOff).show();
                    }
                    else
                    {
                        builder.setMessage("Handle SmartLoadCell")
                                .setNeutralButton("Nothing to do",null).show();
                    }
                }

                // Returning true consumes the long press, so the tile's plain click listener does
                // not also fire and start a reconnect.
                return true;
            }
        });

        // on click reconnect to the stored device
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reconnect is only attempted while the link is down and a non-null, non-empty
                // address is stored. getRemoteDevice builds the device from that string without a
                // new scan.
                if(!MainActivity.Instance._isConnected4 && MainActivity.Instance._mainSettings4.address!=null && MainActivity.Instance._mainSettings4.address.length()>0)
                {
                    final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(MainActivity.Instance._mainSettings4.address);

                    MainActivity.Instance.goConnected4(device, MainActivity.Instance.handler4, 1);
                }
            }
        });

        // on click open own connect
        tv_frag_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                // With Bluetooth on, the current link is cancelled first and ConnectActivity is
                // started from the activity, not the fragment. Its result therefore arrives in the
                // activity's onActivityResult under REQUEST_BT_SPP4. With Bluetooth off, the user
                // is asked to enable it and nothing is cancelled.
                if (bluetoothAdapter.isEnabled()) {
                    // cancel the active connection
                    MainActivity.Instance.cancelConnection4();
                    // call onConnectActivity for get results after connection
                    Intent intConnect = new Intent(getActivity(), ConnectActivity.class);
                    getActivity().startActivityForResult(intConnect, MainActivity.REQUEST_BT_SPP4);

                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // ask the user to enable bluetooth
                    getActivity().startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
                }
            }
        });

        // Big size change peak or average mode
        btn_act_peak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the flag and the button label change here. The displayed numbers switch
                // roles on the next ShowMeasuredValue_frag call.
                if(peak_f)
                {
                    peak_f=false;
                    btn_act_peak.setText(getString(R.string.textview_act));
                }
                else
                {
                    peak_f=true;
                    btn_act_peak.setText(getString(R.string.textview_peak));
                }
            }
        });

        // led is found last. ShowMeasuredValue_frag and ShowConnectionState_frag dereference it,
        // so they depend on this view having been created.
        led=view.findViewById(R.id.connect_led);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * value is the new sample and max the peak supplied by the caller. getActivity() must be
     * non-null when this is called, so the fragment has to be attached. displayFormat runs first
     * with this cell's range, conversion and unit, and MainActivity.Instance.df is read afterwards
     * to format the peak and zero.
     */
    void ShowMeasuredValue_frag (float value,float max)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {

                MainActivity.Instance.displayFormat( MainActivity.Instance._mainSettings4.natRange,
                                                     MainActivity.Instance._mainSettings4.dispConv,
                                                     MainActivity.Instance._mainSettings4.dispUnit
                                                   );

                // In peak mode the main text shows max. Only the big layout also shows the
                // dead-banded average in the secondary text. With peak mode on the small layout,
                // avg is not called, so no sample is passed to _modeManager4.avg on that path.
                if(peak_f)
                {
                    tv_frag.setText(MainActivity.Instance.df.format(max));
                    if(MainActivity.Instance.big_f)
                    {
                        Float fAvg = MainActivity._modeManager4.avg(value);
                        String sVal = MainActivity._modeManager4.rounding(  fAvg,
                                                                            MainActivity.Instance._mainSettings4.natRange,
                                                                            MainActivity.Instance._mainSettings4.dispConv,
                                                                            MainActivity.Instance._mainSettings4.dispUnit
                                                                        );

                        // Dead band: the rounded text is parsed back and shown only if its
                        // magnitude exceeds natRange*dispConv*holdZ1/100, otherwise zero is shown.
                        // For example, natRange 500, dispConv 1 and holdZ1 2 give a threshold of
                        // 10, so 7.3 shows as zero and 12.1 shows as 12.1. rounding must return
                        // text that Float.parseFloat accepts, or a NumberFormatException is thrown
                        // here.
                        if( Math.abs(Float.parseFloat(sVal)) > (MainActivity.Instance._mainSettings4.natRange *
                                                                MainActivity.Instance._mainSettings4.dispConv*
                                                                (MainActivity.Instance._mainSettings4.holdZ1/100.0F)))
                        {
                            tv_frag_secondary.setText(sVal);
                        }
                        else
                        {
                            tv_frag_secondary.setText(MainActivity.Instance.df.format(0.0));
                        }

                    }
                }
                else
                {
                    // In average mode each sample is fed to _modeManager4.avg. The result then
                    // goes through the same dead band as in the peak branch before reaching the
                    // main text.
                    Float fAvg = MainActivity._modeManager4.avg(value);
                    String sVal = MainActivity._modeManager4.rounding(  fAvg,
                            MainActivity.Instance._mainSettings4.natRange,
                            MainActivity.Instance._mainSettings4.dispConv,
                            MainActivity.Instance._mainSettings4.dispUnit
                    );

                    if( Math.abs(Float.parseFloat(sVal)) > (MainActivity.Instance._mainSettings4.natRange *
                                                            MainActivity.Instance._mainSettings4.dispConv*
                                                            (MainActivity.Instance._mainSettings4.holdZ1/100.0F)))

                    {
                        tv_frag.setText(sVal);
                    }
                    else
                    {
                        tv_frag.setText(MainActivity.Instance.df.format(0.0));
                    }

                    // The secondary text exists only in the big layout. There it shows the
                    // unfiltered peak, formatted with df and with no dead band applied.
                    if(MainActivity.Instance.big_f)
                    {
                        tv_frag_secondary.setText(MainActivity.Instance.df.format(max));
                    }
                }

                // Unit, name, frame colour and LED are refreshed on every measurement, so the tile
                // follows settings changes even without separate calls.
                tv_frag_unit.setText(MainActivity.Instance._mainSettings4.dispUnit);

                // A name with both brackets shows only the text after the first "]". For example,
                // "[A1]Left" shows "Left". Brackets in the reverse order also pass the check:
                // "Cell]x[" shows "x[".
                if (MainActivity.Instance._mainSettings4.name.contains("[") &&
                    MainActivity.Instance._mainSettings4.name.contains("]"))
                {
                    String short_name = MainActivity.Instance._mainSettings4.name.substring(MainActivity.Instance._mainSettings4.name.indexOf("]")+1);
                    tv_frag_name.setText(short_name);
                }
                else
                {
                    tv_frag_name.setText(MainActivity.Instance._mainSettings4.name);
                }

                // The frame colour is re-read from the settings on each update, so a change made
                // by changeCellNightmode appears here at the latest.
                changeDrawableColor(R.drawable.border,MainActivity.Instance._mainSettings4.frame_color);

                // connected_led
                if (MainActivity.Instance._isConnected4)
                {
                    led.setImageDrawable
                            (
                                    ResourcesCompat.getDrawable
                                            (
                                                    getResources(),
                                                    R.drawable.connected,
                                                    null
                                            )
                            );
                }
                else
                {
                    led.setImageDrawable
                            (
                                    ResourcesCompat.getDrawable
                                            (
                                                    getResources(),
                                                    R.drawable.disconnected,
                                                    null
                                            )
                            );
                }
            }
        });
    }

    /**
     * The name set here lasts only until the next ShowMeasuredValue_frag, which rewrites it from
     * _mainSettings4.name.
     */
    void ShowDeviceName_frag(final String name)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                tv_frag_name.setText(name);
            }
        });
    }

    /**
     * The battery image is looked up again on each call rather than kept in a field. night_f picks
     * the white "_w" icon set, and the thresholds are the same in both sets.
     */
    void ShowBatStatus_frag(int battery)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                changeDrawableColor(R.drawable.border,MainActivity.Instance._mainSettings4.frame_color);

                ImageView bat_stat = view.findViewById(R.id.imageViewBat);

                if (MainActivity.Instance.night_f)
                {
                    // Bands: above 2623 full, 2500 to 2623 charged, 2375 to 2499 half, 2250 to
                    // 2374 low, 2249 and below empty. For example, 2500 gives charged and 2499
                    // gives half. Every int falls into exactly one band, so an icon is always set.
                    if ( battery > 2623)
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.full_bat_w,
                                                        null
                                                )
                                );
                    else if ( (battery<=2623) && (battery>2499))
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.charged_bat_w,
                                                        null
                                                )
                                );
                    else if ( (battery<=2499) && (battery>2374))
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.half_bat_w,
                                                        null
                                                )
                                );
                    else if ( (battery<=2374) && (battery>2249))
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.low_bat_w,
                                                        null
                                                )
                                );
                    else if ( battery<=2249)
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.empty_bat_w,
                                                        null
                                                )
                                );
                }
                else
                {
                    // Same bands as the night branch, using the dark icons for day mode.
                    if ( battery > 2623)
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.full_bat,
                                                        null
                                                )
                                );
                    else if ( (battery<=2623) && (battery>2499))
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.charged_bat,
                                                        null
                                                )
                                );
                    else if ( (battery<=2499) && (battery>2374))
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.half_bat,
                                                        null
                                                )
                                );
                    else if ( (battery<=2374) && (battery>2249))
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.low_bat,
                                                        null
                                                )
                                );
                    else if ( battery<=2249)
                        bat_stat.setImageDrawable
                                (
                                        ResourcesCompat.getDrawable
                                                (
                                                        getResources(),
                                                        R.drawable.empty_bat,
                                                        null
                                                )
                                );
                }
            }
        });
    }


    /**
     * Only the LED changes here. connected is unboxed at the if, so passing null throws a
     * NullPointerException on the UI thread.
     */
    void ShowConnectionState_frag(final Boolean connected)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(connected)
                {
                    led.setImageDrawable
                            (
                                    ResourcesCompat.getDrawable
                                            (
                                                    getResources(),
                                                    R.drawable.connected,
                                                    null
                                            )
                            );
                }
                else
                {
                    led.setImageDrawable
                            (
                                    ResourcesCompat.getDrawable
                                            (
                                                    getResources(),
                                                    R.drawable.disconnected,
                                                    null
                                            )
                            );
                }
            }
        });
    }

    //      *************************  changeDrawableColor  *************************
    public void changeDrawableColor(int drawableRes, int colorRes){
        // colorRes is used as a colour value, not a resource id, since it goes straight to
        // setColor and setStroke. mutate() gives the loaded drawable its own state, so recolouring
        // does not change other drawables loaded from the same resource.
        Drawable background = ResourcesCompat.getDrawable
                (getResources(),
                        drawableRes,
                        null);

        if (background instanceof ShapeDrawable)
        {
            ShapeDrawable shapeDrawable = (ShapeDrawable) background.mutate();
            shapeDrawable.getPaint().setColor(colorRes);
        }
        else if (background instanceof GradientDrawable)
        {
            // The stroke is 3 pixels wide. Only this branch assigns the recoloured drawable to a
            // view, the layout_fragment background.
            GradientDrawable gradientDrawable = (GradientDrawable) background.mutate();
            gradientDrawable.setStroke(3,colorRes);
            LinearLayout linlay=view.findViewById(R.id.layout_fragment); //Set background to this GradientDrawable
            linlay.setBackground(gradientDrawable);
        }
        else if (background instanceof ColorDrawable)
        {
            ColorDrawable colorDrawable = (ColorDrawable) background.mutate();
            colorDrawable.setColor(colorRes);
        }
    }


    /**
     * Touches views directly without runOnUiThread, so it must be called on the UI thread after
     * onCreateView. Text turns white at night and black by day.
     */
    public void changeCellNightmode(final Boolean night)
    {
        if (night)
        {
            tv_frag.setTextColor(Color.WHITE);
            tv_frag_name.setTextColor(Color.WHITE);
            tv_frag_unit.setTextColor(Color.WHITE);
            // The secondary text colour is only set when the big layout is in use.
            if (MainActivity.Instance.big_f)
            {
                tv_frag_secondary.setTextColor(Color.WHITE);
            }
            btn_act_peak.setTextColor(Color.WHITE);
            // The frame colour is swapped only if it is exactly black, so a custom colour is kept.
            // The new value is written into the settings and first shown by the next
            // changeDrawableColor call, which runs on a measurement or battery update.
            if(MainActivity.Instance._mainSettings4.frame_color==Color.BLACK) MainActivity.Instance._mainSettings4.frame_color = Color.WHITE;
        }
        else
        {
            tv_frag.setTextColor(Color.BLACK);
            tv_frag_name.setTextColor(Color.BLACK);
            tv_frag_unit.setTextColor(Color.BLACK);
            if (MainActivity.Instance.big_f)
            {
                tv_frag_secondary.setTextColor(Color.BLACK);
            }
            btn_act_peak.setTextColor(Color.BLACK);
            // The day branch mirrors the night branch: an exact white frame becomes black and any
            // other colour is kept.
            if(MainActivity.Instance._mainSettings4.frame_color==Color.WHITE) MainActivity.Instance._mainSettings4.frame_color = Color.BLACK;
        }
    }
}// *************************************** end of class  ****************************************
