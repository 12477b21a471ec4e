/*
 * Shows a sum tile: a combined value handed in by the caller, formatted with cell 1's settings,
 * next to the peak held in MainActivity._modeManagerSum.modeData.max1. While resumed, it listens
 * for the local broadcasts "41" to "47" and copies each cell's fVal and fMax_sum extras into the
 * matching fValN and fMaxN fields of _modeManagerSum. ShowMeasuredValue_frag updates the fields
 * only on every DispDivN-th call. The peak/act button swaps which value sits in the main field.
 */
package pelnerix.eu.smartcell_multi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

public class CellFragmentSum extends Fragment {
    /**
     * Counts ShowMeasuredValue_frag calls since the last refresh, and is reset to 0 whenever the
     * fields are refreshed.
     */
    private int DispCntN;
    View view;
    TextView tv_frag_name;
    TextView tv_frag;
    TextView tv_frag_secondary;
    TextView tv_frag_unit;
    DecimalFormat df;
    Button btn_act_peak;
    Boolean peak_f = false;
    static Bundle args;
    static int lastTag;
    /**
     * One receiver per cell, built again in every onResume so that each pause and resume cycle
     * registers fresh instances.
     */
    BroadcastReceiver frag_1_measured, frag_2_measured, frag_3_measured, frag_4_measured,
            frag_5_measured, frag_6_measured, frag_7_measured;

    /**
     * Stores tag in the arguments and copies it into the static lastTag, the same way the cell
     * tiles do.
     */
    public static CellFragmentSum newInstance(int tag) {
        CellFragmentSum fragment = new CellFragmentSum();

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
        // big_f picks the layout that has the secondary field. That field is only written in this
        // class while big_f is true.
        if(MainActivity.Instance.big_f == true) {
            view = inflater.inflate(R.layout.fragment_sum_big, container, false);
        }else{
            view = inflater.inflate(R.layout.fragment_sum, container, false);
        }
        tv_frag = view.findViewById(R.id.tv_frag);
        tv_frag_name = view.findViewById(R.id.tv_frag_name);
        tv_frag_unit = view.findViewById(R.id.tv_frag_unit);
        tv_frag_secondary = view.findViewById(R.id.tv_frag_secondary);

        btn_act_peak = view.findViewById(R.id.btn_act_peak);
        btn_act_peak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips peak_f and sets the matching label. The change appears at the next refresh
                // that passes the DispDivN count.
                if(peak_f == true){
                    peak_f = false;
                    btn_act_peak.setText(CellFragmentSum.this.getString(R.string.textview_act));
                }else{
                    peak_f = true;
                    btn_act_peak.setText(CellFragmentSum.this.getString(R.string.textview_peak));
                }
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        df = new DecimalFormat();

        frag_1_measured = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action string "41" to "47" feeds its own numbered slot. A missing extra
                // reads as 0, so a broadcast without fVal sets that cell's stored value to 0.
                MainActivity._modeManagerSum.fVal1 = intent.getFloatExtra("fVal", 0);
                MainActivity._modeManagerSum.fMax1 = intent.getFloatExtra("fMax_sum", 0);
            }
        };
        // Registration happens on every onResume, and onPause unregisters the seven again.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(frag_1_measured, new IntentFilter("41"));

        frag_2_measured = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity._modeManagerSum.fVal2 = intent.getFloatExtra("fVal", 0);
                MainActivity._modeManagerSum.fMax2 = intent.getFloatExtra("fMax_sum", 0);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(frag_2_measured, new IntentFilter("42"));

        frag_3_measured = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity._modeManagerSum.fVal3 = intent.getFloatExtra("fVal", 0);
                MainActivity._modeManagerSum.fMax3 = intent.getFloatExtra("fMax_sum", 0);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(frag_3_measured, new IntentFilter("43"));

        frag_4_measured = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity._modeManagerSum.fVal4 = intent.getFloatExtra("fVal", 0);
                MainActivity._modeManagerSum.fMax4 = intent.getFloatExtra("fMax_sum", 0);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(frag_4_measured, new IntentFilter("44"));

        frag_5_measured = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity._modeManagerSum.fVal5 = intent.getFloatExtra("fVal", 0);
                MainActivity._modeManagerSum.fMax5 = intent.getFloatExtra("fMax_sum", 0);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(frag_5_measured, new IntentFilter("45"));

        frag_6_measured = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity._modeManagerSum.fVal6 = intent.getFloatExtra("fVal", 0);
                MainActivity._modeManagerSum.fMax6 = intent.getFloatExtra("fMax_sum", 0);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(frag_6_measured, new IntentFilter("46"));

        frag_7_measured = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity._modeManagerSum.fVal7 = intent.getFloatExtra("fVal", 0);
                MainActivity._modeManagerSum.fMax7 = intent.getFloatExtra("fMax_sum", 0);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(frag_7_measured, new IntentFilter("47"));



    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the seven receiver instances created by the last onResume, so the two methods
        // stay paired across cycles.
        for (BroadcastReceiver r : new BroadcastReceiver[]{frag_1_measured, frag_2_measured, frag_3_measured,
                frag_4_measured, frag_5_measured, frag_6_measured, frag_7_measured})
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(r);
    }


    void ShowMeasuredValue_frag(float fval) {
        try {

            getActivity().runOnUiThread(new Runnable() {

                public void run() {

                    // Formatting always uses cell 1's range, conversion and unit, and the unit
                    // label set below also comes from cell 1.
                    MainActivity.Instance.displayFormat(MainActivity.Instance._mainSettings1.natRange, MainActivity.Instance._mainSettings1.dispConv, MainActivity.Instance._mainSettings1.dispUnit);

                    // Refreshes only every DispDivN-th call. With DispDivN 5, calls 1 to 4 only
                    // count, and the fifth updates the fields and resets the count to 0. A
                    // DispDivN of 1 or less refreshes on every call.
                    ++DispCntN;
                    if (ModeManager1.DispDivN <= DispCntN) {

                        DispCntN = 0;

                       // In peak mode the main field shows modeData.max1, and the big layout's
                       // secondary field shows fval. Live mode swaps the two.
                       if (peak_f == true) {
                           tv_frag.setText(MainActivity.Instance.df.format(MainActivity._modeManagerSum.modeData.max1));

                            if (MainActivity.Instance.big_f == true) {
                                tv_frag_secondary.setText(MainActivity.Instance.df.format(fval));
                            }
                        } else {
                            tv_frag.setText(MainActivity.Instance.df.format(fval));

                            if (MainActivity.Instance.big_f == true) {
                                tv_frag_secondary.setText(MainActivity.Instance.df.format(MainActivity._modeManagerSum.modeData.max1));
                            }
                        }
                        tv_frag_unit.setText(MainActivity.Instance._mainSettings1.dispUnit);


                    }



                }
            });}catch (NullPointerException e){
            // Catches a NullPointerException thrown while handing the Runnable to runOnUiThread,
            // for example when getActivity() returns null after detach. The exception is logged
            // instead of rethrown.
            Log.d("ContentValues", "ShowMeasuredValue_frag: " + e);
        }
    }






    /**
     * Changes only the text colours. Unlike the cell tiles, it leaves frame colours untouched.
     */
    public void changeCellNightmode(Boolean night){
        if(night) {
            tv_frag.setTextColor(Color.WHITE);
            tv_frag_name.setTextColor(Color.WHITE);
            tv_frag_unit.setTextColor(Color.WHITE);
            if(MainActivity.Instance.big_f){
                tv_frag_secondary.setTextColor(Color.WHITE);
            }
            btn_act_peak.setTextColor(Color.WHITE);
        }else {
            tv_frag.setTextColor(Color.BLACK);
            tv_frag_name.setTextColor(Color.BLACK);
            tv_frag_unit.setTextColor(Color.BLACK);
            if(MainActivity.Instance.big_f){
                tv_frag_secondary.setTextColor(Color.BLACK);
            }
            btn_act_peak.setTextColor(Color.BLACK);
        }
    }

}
