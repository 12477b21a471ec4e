/*
 * Shows a live check screen for the settings object shared by MainActivity: the range with its
 * unit, the raw reading, and a value converted from that reading. onResume converts the settings,
 * builds the value format, wires the click handlers, registers a local broadcast receiver for raw
 * readings, then fills the range and lays out one- or two-channel columns. onPause unregisters the
 * receiver. The tare button sets a dirty flag, and onStop, the back key and the calibration button
 * save the settings while it is set. The calibration button asks for a PIN with request code 5,
 * and onActivityResult turns the returned value into one of three screens or a wrong-PIN message.
 */
package pelnerix.eu.smartcell_multi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CheckActivity extends AppCompatActivity {

	/**
	 * Static, so every instance of this screen shares it; onCreate copies it from MainActivity.
	 * While it is null, the handlers and the display steps do nothing.
	 */
	private static CellSettings _mainSettings = null;
	/**
	 * True shows natRange with natUnit, false shows checkRange with chkUnit. Clicking the title
	 * flips it, and as a field it keeps its value across onResume.
	 */
	private boolean bRangeNative = true;
	/**
	 * Only the tare button sets this, and it is cleared after each save, so settings are written
	 * at most once per tare.
	 */
	private boolean bNeedSave = false;
	/**
	 * The US locale gives a '.' decimal point and ',' grouping whatever the device locale is, so
	 * 1500.5 shows as "1,500.5".
	 */
	NumberFormat formatter = NumberFormat.getInstance(Locale.US);
	/**
	 * Built in onResume only when settings exist; it always gives four decimals, so 2 becomes
	 * "2.0000", using MainActivity's symbols.
	 */
	private DecimalFormat dfV;
	/**
	 * Recreated in each onResume and unregistered in onPause, so only one registration is live
	 * while the screen is shown.
	 */
	private BroadcastReceiver connectionUpdates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check);

		// Must run before onResume, which reads the settings right away.
		_mainSettings = MainActivity.Instance._mainSettings1;
	}

    @Override
    protected void onResume() {
        super.onResume();
	    if(_mainSettings != null) {
		    // Both conversions run before any display code reads the range and calibration values.
		    _mainSettings.convertCheck();
		    _mainSettings.convertCalib();
		    dfV = new DecimalFormat("###0.0000");
		    dfV.setDecimalFormatSymbols(MainActivity.Instance.sym);
	    }

	    final TextView tv01t = findViewById(R.id.textViewHT01);
	    final Button btT = findViewById(R.id.buttonHTare);
	    final Button btC = findViewById(R.id.buttonHCalib);

	    // Toggle the displayed range between native and check units
	    tv01t.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    TextView tv01v = findViewById(R.id.textViewHV01);
			    // The flag is flipped before the null check, so the chosen mode holds even when no
			    // settings are loaded.
			    bRangeNative = !bRangeNative;
			    if(_mainSettings != null) {
				    if(bRangeNative) {
					    tv01v.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
				    } else {
					    tv01v.setText(formatter.format(_mainSettings.checkRange) + " " + _mainSettings.chkUnit);
				    }
			    }
		    }
	    });

	    btT.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if(_mainSettings != null) {
				    // Tare raises the flag and starts MainActivity's tare round, which ends it; the
				    // dirty mark makes the settings save on stop, on back or before the PIN prompt.
				    bNeedSave = true;
				    MainActivity.tare_f = true;
				    // Starts MainActivity's tare runnable after 200 ms. This screen only raises
				    // tare_f and does not clear it.
				    MainActivity.Instance.timerHandlerTare.postDelayed(MainActivity.Instance.timerTareRunnable, 200);
			    }
		    }
	    });

	    btC.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if(_mainSettings != null) {
				    // Pending tare changes are saved before the PIN screen opens, because the
				    // screen it leads to may read the stored settings.
				    if(bNeedSave) {
					    _mainSettings.SaveSettings(_mainSettings.address);
					    bNeedSave = false;
				    }

					Intent intPassw = new Intent(CheckActivity.this, itemsActivity.class);
					intPassw.putExtra("itemName", getResources().getString(R.string.calib_password));
					intPassw.putExtra("itemValue", "");
					// Request code 5 is matched in onActivityResult. The item name comes back with
					// the result, which lets the answer be recognised.
					startActivityForResult(intPassw, 5);
			    }
		    }
	    });

	    connectionUpdates = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
			    // The raw value arrives as a short extra and becomes 0 when it is missing; it is
			    // then widened to int.
			    int intval = intent.getShortExtra("raw", (short) 0);
			    showMeasuredValue(intval);
		    }
	    };
	    LocalBroadcastManager.getInstance(this).registerReceiver(connectionUpdates, new IntentFilter(ApplicationConstants.MESSAGE_1));

	    // The range text and column layout depend on the settings, so both are skipped when there
	    // are none.
	    if(_mainSettings != null) {
		    showMainSettings();

		    layoutInit();
	    }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Registered again by the next onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionUpdates);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if(bNeedSave) {
			_mainSettings.SaveSettings(_mainSettings.address);
			bNeedSave = false;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// When there are unsaved changes, the first back press only saves and stays on this
		// screen. The next press finds the flag cleared and leaves normally.
		if(bNeedSave) {
			_mainSettings.SaveSettings(_mainSettings.address);
			bNeedSave = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case (5): {
				// Data is read only on RESULT_OK; a cancelled PIN prompt ends here.
				if (Activity.RESULT_OK == resultCode) {
					String itemName = data.getStringExtra("itemName");
					String sVal = data.getStringExtra("itemValue");
					if (itemName.equals(getResources().getString(R.string.calib_password))) {
						// Map the entered PIN to the screen it unlocks
						int iFlag = 255;
						switch (sVal) {
							case "10293856":
								iFlag = 0;
								break;
							case "84326501":
								iFlag = 1;
								break;
							case "10562348":
								iFlag = 2;
								break;
							default:
								break;
						}
						switch (iFlag) {
							case 0: {
								Intent intFactory = new Intent(CheckActivity.this, FactoryActivity.class);
								startActivity(intFactory);
								break;
							}
							case 1: {
								// With maxmv1 at 0, manual calibration is refused and the message
								// is shown both as a system toast and as MainActivity's custom
								// toast.
								if(_mainSettings.maxmv1 == 0) {
									Toast.makeText(CheckActivity.this, getResources().getString(R.string.msg_no_mv_cal), Toast.LENGTH_LONG).show();
									MainActivity.Instance.showCustomToast(R.string.msg_no_mv_cal);
								} else {
									Intent intCalib = new Intent(CheckActivity.this, CalibManualActivity.class);
									startActivity(intCalib);
								}
								break;
							}
							case 2: {
								Intent intCalib = new Intent(CheckActivity.this, CalibActivity.class);
								startActivity(intCalib);
								break;
							}
							default:
								MainActivity.Instance.showCustomToast(R.string.msg_wrong_pin);
								break;
						}
						// This break leaves the outer case as soon as the PIN item has been
						// handled.
						break;
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Uses the same range-and-unit choice as the title click handler, so the text matches
	 * bRangeNative after each resume.
	 */
	private void showMainSettings() {
        if(_mainSettings != null){
	        if(bRangeNative) {
		        TextView tv = findViewById(R.id.textViewHV01);
		        tv.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
	        } else {
				TextView tv = findViewById(R.id.textViewHV01);
				tv.setText(formatter.format(_mainSettings.checkRange) + " " + _mainSettings.chkUnit);
	        }
        }
    }

	private void showMeasuredValue(final int iVal) {
		// Posts the update to the UI thread; when the caller is already on it, the update runs at
		// once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TextView tvR = findViewById(R.id.textViewHV03);
				final TextView tvF = findViewById(R.id.textViewHV05);

				tvR.setText( getString(R.string.intFormat, iVal));
				// With maxmv1 at 0 the value is raw divided by volt1, so 2000 / 1000 gives
				// "1.0000"... no: 2000 / 1000 gives "2.0000". Otherwise it is (raw - raw0mv1) *
				// grad1, so (1200 - 200) * 0.01 gives "10.0000". The cast keeps the division from
				// truncating.
				if(_mainSettings.maxmv1 == 0) {
					tvF.setText(dfV.format((float)iVal / _mainSettings.volt1));
				} else {
					tvF.setText(dfV.format((float) (iVal - _mainSettings.raw0mv1) * _mainSettings.grad1));
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu stays empty.
		return true;
	}

	private void layoutInit(){
		final TextView tvR = findViewById(R.id.textViewHV03);
		final TextView tvR2 = findViewById(R.id.textViewHV203);
		final TextView tvU2 = findViewById(R.id.textViewHU01);
		final TextView tvU1 = findViewById(R.id.textViewHV01);
		final TextView tvTF2 = findViewById(R.id.textViewHT04);
		final TextView tvF2 = findViewById(R.id.textViewHV04);
		final TextView tvUF2 = findViewById(R.id.textViewHU04);

		// For channel "2", each row is split 0.5 / 0.5 and the second-channel views are shown.
		// Otherwise the first column takes weight 1, the second gets width 0 and weight 0 so it
		// collapses, and its texts are cleared and hidden.
		if(_mainSettings.chanel.equals("2")) {
			tvU1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
			tvU2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
			tvR.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
			tvR2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
			tvTF2.setVisibility(View.VISIBLE);
			tvF2.setVisibility(View.VISIBLE);
			tvUF2.setVisibility(View.VISIBLE);
			// In two-column mode the first column sits to the start side, while a single column is
			// aligned to the end.
			tvU1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			tvR.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		} else {
			tvU1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			tvU2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));
			tvR.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			tvR2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));
			tvU1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			tvR.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			tvTF2.setVisibility(View.INVISIBLE);
			tvF2.setVisibility(View.INVISIBLE);
			tvUF2.setVisibility(View.INVISIBLE);
			tvU2.setText("");
			tvR2.setText("");
		}
	}
}
