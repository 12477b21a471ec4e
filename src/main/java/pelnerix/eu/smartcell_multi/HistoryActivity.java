/*
 * Shows one stored multi-channel measurement record at a time, read through myDBClass by rowid,
 * and lets the user step through records, delete them and plot each channel. onCreate wires the
 * views, the eight graph series and the swipe detector, then calls display(). display() reads the
 * record row and up to seven DEVICE entries into per-channel fields, fills the tiles and installs
 * the x-label formatter. left(), right(), flings and deletions move rowid and call display()
 * again, which resets every Visible flag. Tapping a tile in onClick toggles its Visible flag and
 * refills its series from the samples display() parsed, widening the y range through drawInit().
 * display() hides absent channels and makes their tiles unclickable, so onClick only works with
 * fields loaded for the current record.
 */
package pelnerix.eu.smartcell_multi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * One onClick handles the arrow buttons, the delete button and the eight tiles by comparing view
 * references, so any new clickable view needs its own branch there.
 */
public class HistoryActivity extends Activity implements View.OnClickListener {

    /**
     * Id of the record on screen. It is read from the "_id" extra in onCreate and changed by
     * left(), right() and the delete button, each of which ends by reloading through display().
     */
    public long rowid;
    /**
     * Database helper created in onCreate; every row, device, delete and emptiness query on this
     * screen goes through it.
     */
    private myDBClass Db;

    ImageButton btnL, btnR, btnD;
    LinearLayout llCH1, llCH2, llCH3, llCH4, llCH5, llCH6,llCH7, llSum, llUnit;
    TextView tvId, tvDate, tvC, tvU, tvSum, tvCH1, tvCH2, tvCH3, tvCH4, tvCH5, tvCH6, tvCH7;
    /**
     * sum is the record's stored sum value; SUM is false when it is 0 or missing. freq divides x
     * indices to turn sample numbers into seconds in the axis labels.
     */
    Float sum, freq;
    GraphView graph;
    GestureDetector detector;
    RelativeLayout RL01;
    /**
     * Samples parsed by dataTokenizer for each channel and for the sum. Each array has data_number
     * entries for its channel and is only replaced when display() finds that channel in the
     * current record.
     */
    Float[] dataF1, dataF2, dataF3, dataF4, dataF5, dataF6, dataF7, dataFSum;
    String unit, deviceName1, deviceName2, deviceName3, deviceName4, deviceName5, deviceName6, deviceName7;
    /**
     * Fling limits, in pixels and in pixels per second, checked by GestureListener.onFling.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Per-channel stored range (natR), display factor (dispConv) and maximum. natR and dispConv
     * pick the number pattern in displayFormat; max sets the tile text and the y range. trigger is
     * the record's magnitude threshold: samples below it are not plotted.
     */
    Float natR1 ,dispConv1, max1, natR2, dispConv2, max2, natR3, dispConv3, max3, natR4, dispConv4, max4, natR5, dispConv5, max5, natR6, dispConv6, max6, natR7, dispConv7, max7, trigger;
    /**
     * Sample counts per channel and for the sum, channel 1's lastX used by the x-label formatter,
     * and the resolved channel colours.
     */
    int data_number1, data_number2, data_number3, data_number4, data_number5, data_number6, data_number7, data_numberSum, lastX, color1, color2, color3, color4, color5, color6, color7;
    /**
     * Signed value with the largest magnitude among channel 1's max and the maxima of the tiles
     * switched on since display() reset it to 0. drawInit always receives its absolute value.
     */
    Float viewPortMax;
    /**
     * Whether the current record has each channel and a nonzero sum. display() sets these, and
     * they decide which tiles are clickable and visible.
     */
    boolean CH1, CH2, CH3, CH4, CH5, CH6, CH7, SUM;
    /**
     * Whether each tile is toggled on. display() clears all eight for each record, matching the
     * background reset at its end.
     */
    Boolean VisibleCh1 = false;
    Boolean VisibleCh2 = false;
    Boolean VisibleCh3 = false;
    Boolean VisibleCh4 = false;
    Boolean VisibleCh5 = false;
    Boolean VisibleCh6 = false;
    Boolean VisibleCh7 = false;
    Boolean VisibleSum = false;
    Float upper, lower;

    /**
     * Viewport of graph, kept so x and y bounds can be changed directly from onClick, left(),
     * right(), display() and drawInit().
     */
    private Viewport viewport;
    /**
     * Eight series added to the graph once in onCreate. Later code only resets or appends their
     * data and sets colour and thickness, so their draw order never changes.
     */
    private LineGraphSeries<DataPoint> series1, series2, series3, series4, series5, series6, series7, seriesSum;

    /**
     * Formatter for tile values. displayFormat replaces it for each channel, so a tile's value
     * must be formatted right after that channel's displayFormat call.
     */
    private DecimalFormat df;

    /**
     * Builds the screen, attaches all listeners and shows the record whose id arrives in the
     * intent extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts y scaling from zero; display() resets it again for every record.
        viewPortMax = 0.0F;

        setContentView(R.layout.activity_history);

        btnL = findViewById(R.id.btnL);
        btnR = findViewById(R.id.btnR);
        btnD = findViewById(R.id.btnDel);

        llCH1 = findViewById(R.id.llCH1);
        llCH2 = findViewById(R.id.llCH2);
        llCH3 = findViewById(R.id.llCH3);
        llCH4 = findViewById(R.id.llCH4);
        llCH5 = findViewById(R.id.llCH5);
        llCH6 = findViewById(R.id.llCH6);
        llCH7 = findViewById(R.id.llCH7);
        llSum = findViewById(R.id.llSum);
        llUnit = findViewById(R.id.llUnit);

        graph = findViewById(R.id.imageView);

        series1 = new LineGraphSeries<DataPoint>();
        series2 = new LineGraphSeries<DataPoint>();
        series3 = new LineGraphSeries<DataPoint>();
        series4 = new LineGraphSeries<DataPoint>();
        series5 = new LineGraphSeries<DataPoint>();
        series6 = new LineGraphSeries<DataPoint>();
        series7 = new LineGraphSeries<DataPoint>();
        seriesSum = new LineGraphSeries<DataPoint>();

        graph.addSeries(series1);
        graph.addSeries(series2);
        graph.addSeries(series3);
        graph.addSeries(series4);
        graph.addSeries(series5);
        graph.addSeries(series6);
        graph.addSeries(series7);
        graph.addSeries(seriesSum);

        viewport = graph.getViewport();
        // Manual bounds stop GraphView from fitting the axes to the data. y starts at -10 to 10
        // until drawInit sets it, and x shows the first MainActivity.viewportWidth samples.
        // Scaling and scrolling let the user zoom and pan past that window.
        viewport.setYAxisBoundsManual(true);
        viewport.setMinY(-10);
        viewport.setMaxY(10);
        viewport.setXAxisBoundsManual(true);
        viewport.setMaxX(MainActivity.viewportWidth);
        viewport.setMinX(0);
        viewport.setScalable(true);
        viewport.setScrollable(true);

        btnL.setOnClickListener(this);
        btnR.setOnClickListener(this);
        btnD.setOnClickListener(this);
        llCH1.setOnClickListener(this);
        llCH2.setOnClickListener(this);
        llCH3.setOnClickListener(this);
        llCH4.setOnClickListener(this);
        llCH5.setOnClickListener(this);
        llCH6.setOnClickListener(this);
        llCH7.setOnClickListener(this);
        llSum.setOnClickListener(this);

        // Tiles start clickable; display() switches off those whose channel or sum the record
        // lacks.
        llCH1.setClickable(true);
        llCH2.setClickable(true);
        llCH3.setClickable(true);
        llCH4.setClickable(true);
        llCH5.setClickable(true);
        llCH6.setClickable(true);
        llCH7.setClickable(true);
        llSum.setClickable(true);

        graph.setOnClickListener(this);

        tvId = findViewById(R.id.tvID);
        tvDate = findViewById(R.id.tvDate);
        tvC = findViewById(R.id.tvC);
        tvU = findViewById(R.id.textViewMHU1);
        tvSum = findViewById(R.id.textViewMHSum);
        tvCH1 = findViewById(R.id.textViewMHCH1);
        tvCH2 = findViewById(R.id.textViewMHCH2);
        tvCH3 = findViewById(R.id.textViewMHCH3);
        tvCH4 = findViewById(R.id.textViewMHCH4);
        tvCH5 = findViewById(R.id.textViewMHCH5);
        tvCH6 = findViewById(R.id.textViewMHCH6);
        tvCH7 = findViewById(R.id.textViewMHCH7);

        Db = new myDBClass(this);
        // Default one-decimal pattern with the symbols from MainActivity.Instance.sym;
        // displayFormat replaces it before channel values are written.
        df = new DecimalFormat("###0.0");
        // Setting up locale configuration into DecimalFormat object
        df.setDecimalFormatSymbols(MainActivity.Instance.sym);

        // Detector that turns raw touches into fling callbacks on GestureListener.
        detector = new GestureDetector(this, new GestureListener());

        RL01 = findViewById(R.id.RL01);
        // Every touch on RL01 goes to the gesture detector and is reported as handled, so
        // horizontal flings on that layout switch records.
        RL01.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });

        // rowid comes from the "_id" extra; without extras it keeps the long default 0, and
        // display() below reads the row for that id.
        Bundle b = getIntent().getExtras();
        if (b != null)
            rowid = b.getLong("_id");

        // A long press on the delete button asks before deleting all records, while a short press,
        // handled in onClick, deletes only the current record.
        btnD.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Both dialog buttons share one listener, which tells Yes from No by the which
                // argument.
                AlertDialog.Builder deleteAllDialog = new AlertDialog.Builder(HistoryActivity.this)
                        .setMessage("Delete all records?")
                        .setPositiveButton("Yes", dialogClickListenerDelete_all)
                        .setNegativeButton("No", dialogClickListenerDelete_all);
                deleteAllDialog.show();
                return true;
            }

        });
        // Loads the first record. Unlike left() and right(), this call leaves the x window where
        // channel 1's plotting loop in display() put it.
        display();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        finish();
    }

    @Override
    public void onClick(View view) {
        // The if blocks are checked in turn, but a view reference matches at most one of them.
        if (view == btnL) {
            left();
        }
        if (view == btnR) {
            right();
        }
        if (view == btnD) {
            // The smallest id is saved before deleting so the code can tell afterwards whether it
            // changed.
            long actFirst = Db.getFirstId();

            // rowid takes whatever id deleteRow returns, and the step below starts from that id.
            rowid = Db.deleteRow(rowid);

            // An empty table closes the screen. Otherwise, if the smallest id grew, the code moves
            // forward with right(), else back with left(); both wrap around and skip missing ids
            // before reloading.
            if (Db.isTableEmpty("MEASURES_multi")) {
                Toast.makeText(getApplicationContext(), "History is empty", Toast.LENGTH_SHORT).show();
                finish();
            } else if (actFirst < Db.getFirstId()) {
                right();
            } else {
                left();
            }
        }
        // Channel 1 behaves differently from the other tiles: display() already filled series1 in
        // transparent, so hiding it refills the same points in transparent instead of leaving the
        // series empty.
        if (view == llCH1){
            if (VisibleCh1) {
                changeBackgroundColor(R.drawable.border_square1, 0, llCH1);
                VisibleCh1 = false;
                series1.resetData(new DataPoint[]{});
                series1.setColor(Color.TRANSPARENT);
                // Hiding keeps viewPortMax as it is, so the y range does not shrink when a curve
                // is switched off.
                drawInit(Math.abs(viewPortMax));
                // Only samples whose magnitude reaches trigger are appended, each at its own
                // index, so skipped samples leave gaps. With trigger 0.5 and samples 0.2, 0.7,
                // -0.9 the points are (1, 0.7) and (2, -0.9). The third argument caps the series
                // at data_number1 points, and false stops the view scrolling to the end.
                for (int i = 0; i < data_number1; i++) {
                    if(Math.abs(dataF1[i])>=trigger){
                            series1.appendData(new DataPoint(i, dataF1[i]), false, data_number1);
                    }
                    // With more samples than the window width, the x window shows the last
                    // viewportWidth samples: 3000 samples and width 1000 give 2000 to 3000. The
                    // same bounds are set again on each pass of the loop.
                    if (data_number1 > MainActivity.viewportWidth) {
                        viewport.setMaxX(data_number1);
                        viewport.setMinX(data_number1 - MainActivity.viewportWidth);
                    }
                }
            }
            else {
                // LTGRAY fill marks the tile as switched on; 0 in the hide branch clears it again.
                changeBackgroundColor(R.drawable.border_square1, Color.LTGRAY, llCH1);
                VisibleCh1 = true;
                series1.resetData(new DataPoint[]{});
                series1.setColor(color1);
                // viewPortMax only grows in magnitude and keeps the sign of the maximum it came
                // from; drawInit gets its magnitude. Max values -12 then 8 leave viewPortMax at
                // -12 and the y range at -13 to 12.
                if(Math.abs(max1) > Math.abs(viewPortMax))viewPortMax = max1;
                drawInit(Math.abs(viewPortMax));
                for (int i = 0; i < data_number1; i++) {
                   if(Math.abs(dataF1[i])>=trigger){
                        series1.appendData(new DataPoint(i, dataF1[i]), false, data_number1);
                    }
                    if (data_number1 > MainActivity.viewportWidth) {
                        viewport.setMaxX(data_number1);
                        viewport.setMinX(data_number1 - MainActivity.viewportWidth);
                    }
                }
            }
        }
        // Hiding channels 2 to 7 and the sum only empties their series; colour, viewPortMax and
        // the y range are left unchanged.
        if (view == llCH2){
            if (VisibleCh2){
                changeBackgroundColor(R.drawable.border_square2,0,llCH2);

                VisibleCh2 = false;
                series2.resetData(new DataPoint[]{});

            }
            else {
                changeBackgroundColor(R.drawable.border_square2,Color.LTGRAY,llCH2);

                // Showing a channel follows the same steps as channel 1: colour, y range, then the
                // trigger-filtered points and the tail window for long records.
                VisibleCh2 = true;
                series2.resetData(new DataPoint[]{});
                series2.setColor(color2);
                if(Math.abs(max2) > Math.abs(viewPortMax))viewPortMax = max2;
                drawInit(Math.abs(viewPortMax));
                for (int i = 0; i < data_number2; i++) {
                    if(Math.abs(dataF2[i])>=trigger){
                        series2.appendData(new DataPoint(i, dataF2[i]), false, data_number2);
                    }
                    if (data_number2 > MainActivity.viewportWidth) {
                        viewport.setMaxX(data_number2);
                        viewport.setMinX(data_number2 - MainActivity.viewportWidth);
                    }
                }
            }
        }
        if (view == llCH3){
            if (VisibleCh3){
                changeBackgroundColor(R.drawable.border_square3,0,llCH3);

                VisibleCh3 = false;
                series3.resetData(new DataPoint[]{});
            }
            else {
                changeBackgroundColor(R.drawable.border_square3,Color.LTGRAY,llCH3);
                VisibleCh3 = true;
                series3.resetData(new DataPoint[]{});
                series3.setColor(color3);
                if(Math.abs(max3) > Math.abs(viewPortMax))viewPortMax = max3;
                drawInit(Math.abs(viewPortMax));
                for (int i = 0; i < data_number3; i++) {
                    if(Math.abs(dataF3[i])>=trigger) {
                        series3.appendData(new DataPoint(i, dataF3[i]), false, data_number3);
                    }
                    if (data_number3 > MainActivity.viewportWidth) {
                        viewport.setMaxX(data_number3);
                        viewport.setMinX(data_number3 - MainActivity.viewportWidth);
                    }
                }
            }

        }
        if (view == llCH4) {
            if (VisibleCh4) {
                changeBackgroundColor(R.drawable.border_square4,0,llCH4);
                VisibleCh4 = false;
                series4.resetData(new DataPoint[]{});
            }
            else {
                changeBackgroundColor(R.drawable.border_square4,Color.LTGRAY,llCH4);
                VisibleCh4 = true;
                series4.resetData(new DataPoint[]{});
                series4.setColor(color4);
                if(Math.abs(max4) > Math.abs(viewPortMax))viewPortMax = max4;
                drawInit(Math.abs(viewPortMax));
                for (int i = 0; i < data_number4; i++) {
                    if(Math.abs(dataF4[i])>=trigger) {
                        series4.appendData(new DataPoint(i, dataF4[i]), false, data_number4);
                    }
                    if (data_number4 > MainActivity.viewportWidth) {
                        viewport.setMaxX(data_number4);
                        viewport.setMinX(data_number4 - MainActivity.viewportWidth);
                    }
                }
            }
        }
        if (view == llCH5) {
            if (VisibleCh5){
                changeBackgroundColor(R.drawable.border_square5,0,llCH5);

                VisibleCh5 = false;
                series5.resetData(new DataPoint[]{});
            }
            else {
                changeBackgroundColor(R.drawable.border_square5,Color.LTGRAY,llCH5);

                VisibleCh5 = true;
                series5.resetData(new DataPoint[]{});
                series5.setColor(color5);
                if(Math.abs(max5) > Math.abs(viewPortMax))viewPortMax = max5;
                drawInit(Math.abs(viewPortMax));
                for (int i = 0; i < data_number5; i++) {
                    if(Math.abs(dataF5[i])>=trigger) {
                        series5.appendData(new DataPoint(i, dataF5[i]), false, data_number5);
                    }
                    if (data_number5 > MainActivity.viewportWidth) {
                        viewport.setMaxX(data_number5);
                        viewport.setMinX(data_number5 - MainActivity.viewportWidth);
                    }
                }
            }

        }
        if (view == llCH6){
            if (VisibleCh6){
                changeBackgroundColor(R.drawable.border_square6,0,llCH6);
                VisibleCh6 = false;
                series6.resetData(new DataPoint[]{});
            }
            else {
                changeBackgroundColor(R.drawable.border_square6,Color.LTGRAY,llCH6);
                VisibleCh6 = true;
                series6.resetData(new DataPoint[]{});
                series6.setColor(color6);
                if(Math.abs(max6) > Math.abs(viewPortMax))viewPortMax = max6;
                drawInit(Math.abs(viewPortMax));
                for (int i = 0; i < data_number6; i++) {
                    if(Math.abs(dataF6[i])>=trigger) {
                        series6.appendData(new DataPoint(i, dataF6[i]), false, data_number6);
                    }
                    if (data_number6 > MainActivity.viewportWidth) {
                        viewport.setMaxX(data_number6);
                        viewport.setMinX(data_number6 - MainActivity.viewportWidth);
                    }
                }
            }

        }
        if (view == llCH7){
            if (VisibleCh7){
                changeBackgroundColor(R.drawable.border_square7,0,llCH7);
                VisibleCh7 = false;
                series7.resetData(new DataPoint[]{});
            }
            else {
                changeBackgroundColor(R.drawable.border_square7,Color.LTGRAY,llCH7);
                VisibleCh7 = true;
                series7.resetData(new DataPoint[]{});
                series7.setColor(color7);
                if(Math.abs(max7) > Math.abs(viewPortMax))viewPortMax = max7;
                drawInit(Math.abs(viewPortMax));
                for (int i = 0; i < data_number7; i++) {
                    if(Math.abs(dataF7[i])>=trigger) {
                        series7.appendData(new DataPoint(i, dataF7[i]), false, data_number7);
                    }
                    if (data_number7 > MainActivity.viewportWidth) {
                        viewport.setMaxX(data_number7);
                        viewport.setMinX(data_number7 - MainActivity.viewportWidth);
                    }
                }
            }

        }
        if (view == llSum) {
            if (VisibleSum) {
                changeBackgroundColor(R.drawable.border_squaresum,0,llSum);
                VisibleSum = false;
                seriesSum.resetData(new DataPoint[]{});
            } else {
                changeBackgroundColor(R.drawable.border_squaresum,Color.LTGRAY,llSum);
                VisibleSum = true;
                seriesSum.resetData(new DataPoint[]{});
                seriesSum.setColor(Color.MAGENTA);
                // The sum compares sum with viewPortMax directly, without Math.abs, and is always
                // drawn in magenta to match its tile frame set in display().
                if(sum > viewPortMax)viewPortMax = sum;
                drawInit(Math.abs(viewPortMax));
                for (int i = 0; i < data_numberSum; i++) {
                    if(Math.abs(dataFSum[i])>=trigger) {
                        seriesSum.appendData(new DataPoint(i, dataFSum[i]), false, data_numberSum);

                    }
                    if (data_numberSum > MainActivity.viewportWidth) {
                        viewport.setMaxX(data_numberSum);
                        viewport.setMinX(data_numberSum - MainActivity.viewportWidth);
                    }
                }
            }

        }
    }


    /**
     * Steps to the next lower existing id. When rowid equals the smallest id it wraps to the
     * largest. A missing id makes it recurse one step further: from 7, with 6 missing and smallest
     * id 3, it lands on 5.
     */
    public void left() {
        if (rowid != Db.getFirstId()) {
            rowid = rowid - 1;
            if (!Db.rowisExists(rowid)) {
                left();
            }
        } else {
            rowid = (Db.getLastId());
        }

        // After display() the x window goes back to the start of the record, replacing the tail
        // window display() may have set for channel 1.
        display();
        viewport.setMaxX(MainActivity.viewportWidth);
        viewport.setMinX(0);
    }

    /**
     * Steps to the next higher existing id, wrapping from the largest id to the smallest, and
     * recursing over missing ids in the same way as left().
     */
    public void right() {
        if (rowid != Db.getLastId()) {
            rowid = rowid + 1;
            if (!Db.rowisExists(rowid)) {
                right();
            }
        } else {
            rowid = Db.getFirstId();
        }
        display();
        viewport.setMaxX(MainActivity.viewportWidth);
        viewport.setMinX(0);
    }

    /**
     * Reloads all per-record state for rowid and rebuilds the tiles. The order matters: the maxima
     * decide the CH flags, the CH flags gate the per-channel reads, and the final block clears the
     * other series and tile fills. When called on the main thread, as from onCreate, onClick or a
     * fling, runOnUiThread runs each block at once, so they take effect in code order.
     */
    public void display() {
        viewPortMax = 0.0F;

        // freq and unit come from the record row. freq is only used by the x-label formatter; unit
        // picks the pattern in displayFormat and fills the unit label.
        freq = Float.parseFloat(Db.getRow(rowid).get("freq").toString());
        unit = Db.getRow(rowid).get("unit").toString();

        // A missing sum raises NullPointerException here and is treated like a sum of 0, so the
        // sum tile is hidden.
        try {
            sum = Float.parseFloat(Db.getRow(rowid).get("sum").toString());
            if (sum == 0) SUM = false;
            else SUM = true;
        } catch (NullPointerException n) {
            SUM = false;
        }

        // A channel counts as present only if its DEVICE entry for this record yields a max. A
        // NullPointerException anywhere in that lookup marks it absent and leaves that channel's
        // older fields as they were.
        try {
            max1 = Float.parseFloat(Db.getDeviceData("DEVICE1", rowid).get("max").toString());
            CH1 = true;
        } catch (NullPointerException n) {
            CH1 = false;
        }
        try {
            max2 = Float.parseFloat(Db.getDeviceData("DEVICE2", rowid).get("max").toString());
            CH2 = true;
        } catch (NullPointerException n) {
            CH2 = false;
        }
        try {
            max3 = Float.parseFloat(Db.getDeviceData("DEVICE3", rowid).get("max").toString());
            CH3 = true;
        } catch (NullPointerException n) {
            CH3 = false;
        }
        try {
            max4 = Float.parseFloat(Db.getDeviceData("DEVICE4", rowid).get("max").toString());
            CH4 = true;
        } catch (NullPointerException n) {
            CH4 = false;
        }
        try {
            max5 = Float.parseFloat(Db.getDeviceData("DEVICE5", rowid).get("max").toString());
            CH5 = true;
        } catch (NullPointerException n) {
            CH5 = false;
        }
        try {
            max6 = Float.parseFloat(Db.getDeviceData("DEVICE6", rowid).get("max").toString());
            CH6 = true;
        } catch (NullPointerException n) {
            CH6 = false;
        }
        try {
            max7 = Float.parseFloat(Db.getDeviceData("DEVICE7", rowid).get("max").toString());
            CH7 = true;
        } catch (NullPointerException n) {
            CH7 = false;
        }

        // trigger is the magnitude that every plotted sample must reach, for all channels and the
        // sum.
        trigger = Float.parseFloat(Db.getRow(rowid).get("trigger").toString());

        // Tiles of absent channels stop taking clicks, so taps on them no longer reach onClick.
        llCH1.setClickable(CH1);
        llCH2.setClickable(CH2);
        llCH3.setClickable(CH3);
        llCH4.setClickable(CH4);
        llCH5.setClickable(CH5);
        llCH6.setClickable(CH6);
        llCH7.setClickable(CH7);
        llSum.setClickable(SUM);

        VisibleCh1 = false;
        VisibleCh2 = false;
        VisibleCh3 = false;
        VisibleCh4 = false;
        VisibleCh5 = false;
        VisibleCh6 = false;
        VisibleCh7 = false;
        VisibleSum = false;

        // Channel 1 is the only curve loaded here; it is drawn in transparent until its tile is
        // tapped. Only channel 1 supplies lastX for the x labels.
        if (CH1) {
            natR1 = Float.parseFloat(Db.getDeviceData("DEVICE1", rowid).get("natR").toString());
            dispConv1 = Float.parseFloat(Db.getDeviceData("DEVICE1", rowid).get("dispConv").toString());
            data_number1 = Integer.parseInt(Db.getDeviceData("DEVICE1", rowid).get("data_number").toString());
            lastX = Integer.parseInt(Db.getDeviceData("DEVICE1", rowid).get("lastX").toString());
            dataF1 = dataTokenizer(Db.getDeviceData("DEVICE1", rowid).get("data").toString(), data_number1);
            deviceName1 = Db.getDeviceData("DEVICE1", rowid).get("device").toString();
            color1 = Integer.parseInt(Db.getDeviceData("DEVICE1", rowid).get("color").toString());
            // A stored colour of -1 is shown as black.
            if(color1 == -1)
                color1 = Color.BLACK;

            // The device name is cut after the first ']' when both brackets occur, so "[A]Probe"
            // shows as "Probe". displayFormat runs before df.format so the tile uses this
            // channel's number pattern.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH1.setVisibility(View.VISIBLE);
                    TextView tvdeviceName= findViewById(R.id.textViewMTCH1) ;
                    if(deviceName1.contains("[")&&deviceName1.contains("]")) {
                        String short_name = deviceName1.substring(deviceName1.indexOf("]") + 1);
                        tvdeviceName.setText(short_name);
                    }
                    else
                    tvdeviceName.setText(deviceName1);
                    displayFormat(natR1,dispConv1,unit);
                    tvCH1.setText(df.format(max1));
                    changeFrameColor(R.drawable.border_square1,color1,llCH1);

                }

            });
            // series1 is cleared first so points from the previous record are not kept alongside
            // the new ones.
            series1.resetData(new DataPoint[]{});
            series1.setColor(Color.TRANSPARENT);
            // viewPortMax starts from channel 1's max, so the y range already fits its curve when
            // the tile is switched on.
            if(Math.abs(max1) > Math.abs(viewPortMax))viewPortMax = max1;
            drawInit(Math.abs(viewPortMax));
            for (int i = 0; i < data_number1; i++) {
                if(Math.abs(dataF1[i])>=trigger) {
                    series1.appendData(new DataPoint(i, dataF1[i]), false, data_number1);
                }
                if (data_number1 > MainActivity.viewportWidth) {
                    viewport.setMaxX(data_number1);
                    viewport.setMinX(data_number1 - MainActivity.viewportWidth);
                }
            }
        } else {
            // No channel 1: its curve and time shift from an earlier record are dropped.
            series1.resetData(new DataPoint[]{});
            lastX = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH1.setVisibility(View.INVISIBLE);

                }
            });
        }
        // Channels 2 to 7 only load their fields and tiles here; their series stay empty until
        // their tile is tapped.
        if (CH2) {
            natR2 = Float.parseFloat(Db.getDeviceData("DEVICE2", rowid).get("natR").toString());
            dispConv2 = Float.parseFloat(Db.getDeviceData("DEVICE2", rowid).get("dispConv").toString());
            data_number2 = Integer.parseInt(Db.getDeviceData("DEVICE2", rowid).get("data_number").toString());
            dataF2 = dataTokenizer(Db.getDeviceData("DEVICE2", rowid).get("data").toString(), data_number2);
            deviceName2 = Db.getDeviceData("DEVICE2", rowid).get("device").toString();
            color2 = Integer.parseInt(Db.getDeviceData("DEVICE2", rowid).get("color").toString());
            if(color2 == -1)
                color2 = Color.BLACK;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH2.setVisibility(View.VISIBLE);
                    TextView tvdeviceName= findViewById(R.id.textViewMTCH2) ;
                    if(deviceName2.contains("[")&&deviceName2.contains("]")) {
                        String short_name = deviceName2.substring(deviceName2.indexOf("]") + 1);
                        tvdeviceName.setText(short_name);
                    }
                    else
                    tvdeviceName.setText(deviceName2);
                    displayFormat(natR2,dispConv2,unit);
                    tvCH2.setText(df.format(max2));
                    changeFrameColor(R.drawable.border_square2,color2,llCH2);

                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH2.setVisibility(View.INVISIBLE);

                }
            });
        }
        if (CH3) {
            natR3 = Float.parseFloat(Db.getDeviceData("DEVICE3", rowid).get("natR").toString());
            dispConv3 = Float.parseFloat(Db.getDeviceData("DEVICE3", rowid).get("dispConv").toString());
            data_number3 = Integer.parseInt(Db.getDeviceData("DEVICE3", rowid).get("data_number").toString());
            dataF3 = dataTokenizer(Db.getDeviceData("DEVICE3", rowid).get("data").toString(), data_number3);
            deviceName3 = Db.getDeviceData("DEVICE3", rowid).get("device").toString();
            color3 = Integer.parseInt(Db.getDeviceData("DEVICE3", rowid).get("color").toString());
            if(color3 == -1)
                color3 = Color.BLACK;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH3.setVisibility(View.VISIBLE);
                    TextView tvdeviceName= findViewById(R.id.textViewMTCH3) ;
                    if(deviceName3.contains("[")&&deviceName3.contains("]")) {
                        String short_name = deviceName3.substring(deviceName3.indexOf("]") + 1);
                        tvdeviceName.setText(short_name);
                    }
                    else
                    tvdeviceName.setText(deviceName3);
                    displayFormat(natR3,dispConv3,unit);
                    tvCH3.setText(df.format(max3));
                    changeFrameColor(R.drawable.border_square3,color3,llCH3);

                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH3.setVisibility(View.INVISIBLE);

                }
            });
        }
        if (CH4) {
            natR4 = Float.parseFloat(Db.getDeviceData("DEVICE4", rowid).get("natR").toString());
            dispConv4 = Float.parseFloat(Db.getDeviceData("DEVICE4", rowid).get("dispConv").toString());
            data_number4 = Integer.parseInt(Db.getDeviceData("DEVICE4", rowid).get("data_number").toString());
            dataF4 = dataTokenizer(Db.getDeviceData("DEVICE4", rowid).get("data").toString(), data_number4);
            deviceName4 = Db.getDeviceData("DEVICE4", rowid).get("device").toString();
            color4 = Integer.parseInt(Db.getDeviceData("DEVICE4", rowid).get("color").toString());
            if(color4 == -1)
                color4 = Color.BLACK;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH4.setVisibility(View.VISIBLE);
                    TextView tvdeviceName= findViewById(R.id.textViewMTCH4) ;
                    if(deviceName4.contains("[")&&deviceName4.contains("]")) {
                        String short_name = deviceName4.substring(deviceName4.indexOf("]") + 1);
                        tvdeviceName.setText(short_name);
                    }
                    else
                    tvdeviceName.setText(deviceName4);
                    displayFormat(natR4,dispConv4,unit);
                    tvCH4.setText(df.format(max4));
                    changeFrameColor(R.drawable.border_square4,color4,llCH4);

                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH4.setVisibility(View.INVISIBLE);

                }
            });
        }
        if (CH5) {
            natR5 = Float.parseFloat(Db.getDeviceData("DEVICE5", rowid).get("natR").toString());
            dispConv5 = Float.parseFloat(Db.getDeviceData("DEVICE5", rowid).get("dispConv").toString());
            data_number5 = Integer.parseInt(Db.getDeviceData("DEVICE5", rowid).get("data_number").toString());
            dataF5 = dataTokenizer(Db.getDeviceData("DEVICE5", rowid).get("data").toString(), data_number5);
            deviceName5 = Db.getDeviceData("DEVICE5", rowid).get("device").toString();
            color5 = Integer.parseInt(Db.getDeviceData("DEVICE5", rowid).get("color").toString());
            if(color5 == -1)
                color5 = Color.BLACK;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH5.setVisibility(View.VISIBLE);
                    TextView tvdeviceName= findViewById(R.id.textViewMTCH5) ;
                    if(deviceName5.contains("[")&&deviceName5.contains("]")) {
                        String short_name = deviceName5.substring(deviceName5.indexOf("]") + 1);
                        tvdeviceName.setText(short_name);
                    }
                    else
                    tvdeviceName.setText(deviceName5);
                    displayFormat(natR5,dispConv5,unit);
                    tvCH5.setText(df.format(max5));
                    changeFrameColor(R.drawable.border_square5,color5,llCH5);

                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH5.setVisibility(View.INVISIBLE);

                }
            });
        }
        if (CH6) {
            natR6 = Float.parseFloat(Db.getDeviceData("DEVICE6", rowid).get("natR").toString());
            dispConv6 = Float.parseFloat(Db.getDeviceData("DEVICE6", rowid).get("dispConv").toString());
            data_number6 = Integer.parseInt(Db.getDeviceData("DEVICE6", rowid).get("data_number").toString());
            dataF6 = dataTokenizer(Db.getDeviceData("DEVICE6", rowid).get("data").toString(), data_number6);
            deviceName6 = Db.getDeviceData("DEVICE6", rowid).get("device").toString();
            color6 = Integer.parseInt(Db.getDeviceData("DEVICE6", rowid).get("color").toString());
            if(color6 == -1)
                color6 = Color.BLACK;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH6.setVisibility(View. VISIBLE);
                    TextView tvdeviceName= findViewById(R.id.textViewMTCH6) ;
                    if(deviceName6.contains("[")&&deviceName6.contains("]")) {
                        String short_name = deviceName6.substring(deviceName6.indexOf("]") + 1);
                        tvdeviceName.setText(short_name);
                    }
                    else
                    tvdeviceName.setText(deviceName6);
                    displayFormat(natR6,dispConv6,unit);
                    tvCH6.setText(df.format(max6));
                    changeFrameColor(R.drawable.border_square6,color6,llCH6);

                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH6.setVisibility(View.INVISIBLE);

                }
            });
        }
        if (CH7) {
            natR7 = Float.parseFloat(Db.getDeviceData("DEVICE7", rowid).get("natR").toString());
            dispConv7 = Float.parseFloat(Db.getDeviceData("DEVICE7", rowid).get("dispConv").toString());
            data_number7 = Integer.parseInt(Db.getDeviceData("DEVICE7", rowid).get("data_number").toString());
            dataF7 = dataTokenizer(Db.getDeviceData("DEVICE7", rowid).get("data").toString(), data_number7);
            deviceName7 = Db.getDeviceData("DEVICE7", rowid).get("device").toString();
            color7 = Integer.parseInt(Db.getDeviceData("DEVICE7", rowid).get("color").toString());
            if(color7 == -1)
                color7 = Color.BLACK;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH7.setVisibility(View. VISIBLE);
                    TextView tvdeviceName= findViewById(R.id.textViewMTCH7) ;
                    if(deviceName7.contains("[")&&deviceName7.contains("]")) {
                        String short_name = deviceName7.substring(deviceName7.indexOf("]") + 1);
                        tvdeviceName.setText(short_name);
                    }
                    else
                        tvdeviceName.setText(deviceName7);
                    displayFormat(natR7,dispConv7,unit);
                    tvCH7.setText(df.format(max7));
                    changeFrameColor(R.drawable.border_square7,color7,llCH7);

                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llCH7.setVisibility(View.INVISIBLE);

                }
            });
        }
        if (SUM) {

            // The sum samples come from the record row's data column, with data_numberSum giving
            // their count.
            data_numberSum = Integer.parseInt(Db.getRow(rowid).get("data_numberSum").toString());
            dataFSum = dataTokenizer(Db.getRow(rowid).get("data").toString(), data_numberSum);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llSum.setVisibility(View.VISIBLE);
                    // Without channel 1 the sum keeps the format of the last channel shown above.
                    if (CH1) displayFormat(natR1,dispConv1,unit);
                    tvSum.setText(df.format(sum));
                    changeFrameColor(R.drawable.border_squaresum,Color.MAGENTA,llSum);
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llSum.setVisibility(View.INVISIBLE);

                }
            });
        }
        // Record header texts and shared graph setup, run again for each record so the labels and
        // fills match the new record.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvId.setText(Db.getRow(rowid).get("_id").toString());
                tvDate.setText(Db.getRow(rowid).get("date").toString());
                tvC.setText(Db.getRow(rowid).get("comment").toString());
                tvU.setText(unit);

                // series1 is left out here and keeps the transparent channel-1 points added
                // earlier in display(), or stays empty without channel 1. The other series are
                // cleared so no curve from the previous record stays on screen.
                series2.resetData(new DataPoint[]{});
                series3.resetData(new DataPoint[]{});
                series4.resetData(new DataPoint[]{});
                series5.resetData(new DataPoint[]{});
                series6.resetData(new DataPoint[]{});
                series7.resetData(new DataPoint[]{});
                seriesSum.resetData(new DataPoint[]{});

                // Colour 0 is transparent, so every tile, including the unit tile, loses the grey
                // selection fill.
                changeBackgroundColor(R.drawable.border_square1,0,llCH1);
                changeBackgroundColor(R.drawable.border_square2,0,llCH2);
                changeBackgroundColor(R.drawable.border_square3,0,llCH3);
                changeBackgroundColor(R.drawable.border_square4,0,llCH4);
                changeBackgroundColor(R.drawable.border_square5,0,llCH5);
                changeBackgroundColor(R.drawable.border_square6,0,llCH6);
                changeBackgroundColor(R.drawable.border_square7,0,llCH7);
                changeBackgroundColor(R.drawable.border_squaresum,0,llSum);
                changeBackgroundColor(R.drawable.border_square,0,llUnit);

                // Sets a line width of 3 on every series for each record.
                series1.setThickness(3);
                series2.setThickness(3);
                series3.setThickness(3);
                series4.setThickness(3);
                series5.setThickness(3);
                series6.setThickness(3);
                series7.setThickness(3);
                seriesSum.setThickness(3);

                // The formatter reads freq and lastX as fields when the labels are drawn, so
                // labels follow the record shown last.
                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                    @Override
                    public String formatLabel(double value, boolean isValueX) {
                        // When lastX exceeds 5000, labels are shifted by lastX - 5000 samples
                        // before dividing by freq. With lastX 6000 and freq 1000, index 200 reads
                        // 1.2 instead of 0.2. lastX is read only from DEVICE1; a record without
                        // that channel has lastX 0.
                        if (isValueX) {
                            // x labels are sample indices converted to seconds
                            if (lastX > MainActivity.DataHardLimit) return "" + ((float) value + (lastX - MainActivity.DataHardLimit)) / freq;
                            else return "" + (float) value / freq;
                        } else {
                            // y labels use GraphView's default number formatting.
                            return super.formatLabel(value, false);
                        }
                    }
                });
                // Human rounding lets GraphView choose round tick values on the axes.
                graph.getGridLabelRenderer().setHumanRounding(true);
            }
        });

    }



    /**
     * Parses a stored sample list into Floats. The first and last characters are dropped, the rest
     * is split on commas, and dataNumber values are parsed in order. The string must hold at least
     * dataNumber tokens, or nextToken throws; a token that is not a number makes parseFloat throw.
     * "[1.5,-2,0.25]" with 3 gives {1.5, -2.0, 0.25}.
     */
    Float[] dataTokenizer(String dataString, int dataNumber) {
        String s = dataString.substring(1, dataString.length() - 1);
        StringTokenizer st = new StringTokenizer(s, ",");
        Float dataF[] = new Float[dataNumber];
        while (st.hasMoreElements()) {
            for (int i = 0; i < dataNumber; i++) {
                dataF[i] = Float.parseFloat(st.nextToken());
            }
        }
        return dataF;
    }

    /**
     * Chooses the DecimalFormat pattern that df holds afterwards, so it must run before any
     * df.format for the matching channel. The voltage unit always gets four decimals. Otherwise
     * val = natRange * dispconv / 5000 is multiplied by 10 until it reaches 1, and each step adds
     * one decimal place. A val of zero or below, from a stored range or factor of zero or below,
     * gets no decimals.
     */
    public void displayFormat(Float natRange, Float dispconv, String unit) {
        // digit counts the decimal places to add; format starts as the integer-only pattern.
        int digit = 0;
        String format = "###0";

        StringBuilder pointBuilder = new StringBuilder(format);

        // The unit is compared with the voltage unit string resource; any other unit goes through
        // the scaling loop.
        if (unit.equals(getResources().getString(R.string.calib_voltage_unit))) {
            df = new DecimalFormat("###0.0000");

            // Setting up locale configuration into DecimalFormat object
            df.setDecimalFormatSymbols(MainActivity.Instance.sym);

        } else {
            // For example, natRange 100 and dispconv 1 give val 0.02. Two multiplications reach 2,
            // so digit is 2 and the pattern becomes "###0.00". A val of 1 or more keeps digit at 0
            // and ends as "###0", as does a val of zero or below.
            Float val = (natRange * dispconv) / 5000f;
            if (val > 0 && val < 1) {
                while (val < 1) {
                    val = val * 10;
                    digit++;
                }
                // The point is appended after "###0", and the loop below then appends one '0' for
                // each digit.
                pointBuilder.insert(format.length(), '.');
                format = pointBuilder.toString();
            } else {
                df = new DecimalFormat("###0");

                // Setting up locale configuration into DecimalFormat object
                df.setDecimalFormatSymbols(MainActivity.Instance.sym);
            }
            for (int i = 0; i < digit; i++) {
                StringBuilder zeroBuilder = new StringBuilder(format);
                zeroBuilder.insert(format.length(), '0');
                format = zeroBuilder.toString();
            }

            // This replaces any df set in the branches above, so outside the voltage case the
            // pattern built in format is the one that takes effect.
            df = new DecimalFormat(format);

            // Setting up locale configuration into DecimalFormat object
            df.setDecimalFormatSymbols(MainActivity.Instance.sym);
        }
    }

    /**
     * Sets the y range from -(1 + max) to max, so max 8 gives -9 to 8. It also writes the record's
     * unit in grey on the graph label, reading it again from the row for rowid. Callers pass
     * Math.abs(viewPortMax).
     */
    public void drawInit(float max) {
        viewport.setMinY((-(1 + max)));
        viewport.setMaxY(max);
        TextView tvGraphUnit = findViewById(R.id.textViewGwHU1);
        tvGraphUnit.setText(Db.getRow(rowid).get("unit").toString());
        tvGraphUnit.setTextColor(Color.GRAY);
    }

    /**
     * Turns horizontal flings into record steps: a swipe to the left goes to the next id, a swipe
     * to the right goes to the previous one.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only when it travels more than 120 px horizontally at over 200 px/s;
            // from x 500 to 300 at 900 px/s it calls right(). Returning false reports the fling as
            // not consumed.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                right();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                left();
            }
            return false;
        }
    }

    /* Alert dialog ok button and cancel button event listener handler definition */

    /**  ****** delete all yes no dialog *********** */
    DialogInterface.OnClickListener dialogClickListenerDelete_all = new DialogInterface.OnClickListener() {
        // Yes deletes every record, then closes the screen once the table reports empty; No only
        // dismisses the dialog.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Yes button clicked

                    Db.deleteAll();

                    // finish() runs only when this check confirms the table is empty.
                    if (Db.isTableEmpty("MEASURES_multi")) {
                        Toast.makeText(getApplicationContext(), "History is empty", Toast.LENGTH_SHORT).show();
                        finish();
                    }


                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Recolours a tile's frame from a drawable resource. Only the GradientDrawable branch sets the
     * result as the layout background, with a 3 px stroke in color; the other branches only change
     * the loaded drawable.
     */
    public void changeFrameColor(int drawable, int color, LinearLayout layout) {
        Drawable background = ResourcesCompat.getDrawable(getResources(), drawable, null);

        if (background instanceof ShapeDrawable) {
            //cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) background.mutate();
            shapeDrawable.getPaint().setColor(color);
        } else if (background instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setStroke(3, color);
            //noinspection deprecation
            layout.setBackground(gradientDrawable);
        } else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background.mutate();
            //noinspection deprecation
            colorDrawable.setColor(color);
        }
    }

    /**
     * Same drawable lookup as changeFrameColor, but it changes the fill instead of the stroke.
     * Callers pass 0 (transparent) for a tile that is off and Color.LTGRAY for one that is on.
     * Only the GradientDrawable branch sets the drawable as the layout background.
     */
    public void changeBackgroundColor(int drawable, int color, LinearLayout layout) {
        Drawable background = ResourcesCompat.getDrawable(getResources(), drawable, null);

        if (background instanceof ShapeDrawable) {
            //cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) background.mutate();
            shapeDrawable.getPaint().setColor(color);
        } else if (background instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setColor(color);
            //noinspection deprecation
            layout.setBackground(gradientDrawable);
        } else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background.mutate();
            //noinspection deprecation
            colorDrawable.setColor(color);
        }
    }
}
