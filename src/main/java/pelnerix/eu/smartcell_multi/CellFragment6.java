/*
 * Shows the live readings of load-cell slot six and gives the user ways to connect, reconnect,
 * turn off, disconnect or delete that cell. MainActivity pushes data in through the Show…_frag
 * methods. Each of these moves its work to the UI thread and reads this slot's settings from
 * MainActivity.Instance._mainSettings6. Taps and long presses turn back into calls on
 * MainActivity, such as goConnected6, cancelConnection6, sensorMessage6 and deleteFragment6.
 * onCreateView must have run before any Show method or changeCellNightmode is called, because they
 * use the views it finds and stores in fields.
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

public class CellFragment6 extends Fragment {
	View view;
	TextView tv_frag, tv_frag_name, tv_frag_unit, tv_frag_secondary;
	static Bundle args;
	static int lastTag;
	Button btn_act_peak;
	/**
	 * When false, the main text shows the averaged value and the secondary text shows the max;
	 * when true the two swap. It starts false, so the first button press switches to peak.
	 */
	Boolean peak_f = false;
	ImageView led;

	static public CellFragment6 newInstance(int tag) {
		CellFragment6 fragment = new CellFragment6();
		// args and lastTag are static, so they hold the tag of the most recently created instance,
		// shared by all instances.
		args = new Bundle();
		args.putInt("tag", tag);
		fragment.setArguments(args);
		// This reads back the value just stored, so lastTag always equals tag.
		lastTag = args.getInt("tag");
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// big_f picks the larger layout, and every write to tv_frag_secondary elsewhere is guarded
		// by the same flag.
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
		// "Turn off" and "Disconnect" are offered only while connected, and "Delete cell" only
		// when lastActiveCell() returns 6. If neither holds, the dialog has only a button that
		// does nothing. Returning true consumes the long press so the plain click listener does
		// not also fire.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CellFragment6.this.getActivity());
				if (MainActivity.Instance._isConnected6) {
					if (MainActivity.Instance.lastActiveCell() == 6) {
						builder.setMessage("Handle SmartLoadCell")
								.setPositiveButton("Turn off", dialogClickListenerOff)
								.setNegativeButton("Disconnect", dialogClickListenerOff)
								.setNeutralButton("Delete cell", dialogClickListenerOff).show();
					} else {
						builder.setMessage("Handle SmartLoadCell")
								.setPositiveButton("Turn off", dialogClickListenerOff)
								.setNegativeButton("Disconnect", dialogClickListenerOff).show();
					}
				} else {
					if (MainActivity.Instance.lastActiveCell() == 6) {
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
		// A tap reconnects only while disconnected and only if a non-empty address is stored. A
		// null or empty address makes the tap do nothing.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!MainActivity.Instance._isConnected6) {
					if ((MainActivity.Instance._mainSettings6.address != null) && (MainActivity.Instance._mainSettings6.address.length()) > 0) {
						BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
						BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(MainActivity.Instance._mainSettings6.address);
						MainActivity.Instance.goConnected6(bluetoothDevice, MainActivity.Instance.handler6, 1);
					}
				}
			}
		});
		// The current link is always cancelled before the picker opens. Both requests are started
		// on the activity, so the chosen device or the Bluetooth enable result comes back to
		// MainActivity under REQUEST_BT_SPP6 or REQUEST_ENABLE_BT, not to this fragment.
		tv_frag_name.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

				// Checks if Bluetooth is enabled on the device.
				if (bluetoothAdapter.isEnabled()) {
					MainActivity.Instance.cancelConnection6();
					Intent intConnect = new Intent(getActivity(), ConnectActivity.class);
					getActivity().startActivityForResult(intConnect, MainActivity.REQUEST_BT_SPP6);
				} else {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					getActivity().startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
				}
			}
		});

		// Only the label changes here; the numbers swap places on the next ShowMeasuredValue_frag
		// call.
		btn_act_peak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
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

	/**
	 * One listener serves every dialog button but "Nothing to do", so the action depends only on
	 * which button was pressed, not on which dialog variant was shown.
	 */
	DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				// Turn off sends the command once here. The timer runnable repeats it until the
				// cell acknowledges or the link is gone.
				case DialogInterface.BUTTON_POSITIVE:
					MainActivity.Instance.sensorMessage6("@|O");
					// The first check for an acknowledgement happens one timer0Interval after the
					// first send.
					timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					MainActivity.Instance.cancelConnection6();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					MainActivity.Instance.deleteFragment6();
					break;
			}
		}
	};
	/**
	 * Handler() binds to the Looper of the thread that constructs the fragment, so timer1Runnable
	 * runs on that thread.
	 */
	Handler timerHandler1 = new Handler();
	/**
	 * Resends the turn-off command every timer0Interval until turnOffOk_f6 becomes true or the link
	 * is gone. Only then is the link dropped, and the flag is cleared so the next turn-off waits
	 * for a fresh acknowledgement. While the flag stays false and the link up the loop keeps
	 * running.
	 */
	Runnable timer1Runnable = new Runnable() {
		public void run() {
			if (!MainActivity.Instance.turnOffOk_f6 && MainActivity.Instance._isConnected6) {
				MainActivity.Instance.sensorMessage6("@|O");
				timerHandler1.postDelayed(timer1Runnable, MainActivity.timer0Interval);// wait before retry turn off message
			} else {
				// This branch is reached either after the acknowledgement or when the link already
				// dropped; cancelConnection6 is called in both cases.
				MainActivity.Instance.cancelConnection6();
				MainActivity.Instance.turnOffOk_f6 = false;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * value is averaged and rounded by _modeManager6 and is subject to the zero hold threshold.
	 * max is only formatted with df and is shown without any threshold.
	 */
	void ShowMeasuredValue_frag(final float value, final float max) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// This must come before any df.format call, so that df matches this slot's range,
				// conversion and unit.
				MainActivity.Instance.displayFormat(MainActivity.Instance._mainSettings6.natRange, MainActivity.Instance._mainSettings6.dispConv, MainActivity.Instance._mainSettings6.dispUnit);
				if (peak_f) {
					tv_frag.setText(MainActivity.Instance.df.format(max));
					if (MainActivity.Instance.big_f) {
						Float fAvg = MainActivity._modeManager6.avg(value);
						String sVal = MainActivity._modeManager6.rounding(fAvg, MainActivity.Instance._mainSettings6.natRange, MainActivity.Instance._mainSettings6.dispConv, MainActivity.Instance._mainSettings6.dispUnit);
						// Example: natRange 1000, dispConv 1, holdZ1 2 gives a threshold of 20. A
						// rounded value of 15 then shows as 0, while -25 shows as -25.
						if (Math.abs(Float.parseFloat(sVal)) > MainActivity.Instance._mainSettings6.natRange * MainActivity.Instance._mainSettings6.dispConv * (MainActivity.Instance._mainSettings6.holdZ1 / 100f))//show only above holdZ1 percent of nat range
						{
							tv_frag_secondary.setText(sVal);
						} else {
							tv_frag_secondary.setText(MainActivity.Instance.df.format(0.0));
						}
					}
				} else {
					Float fAvg = MainActivity._modeManager6.avg(value);
					String sVal = MainActivity._modeManager6.rounding(fAvg, MainActivity.Instance._mainSettings6.natRange, MainActivity.Instance._mainSettings6.dispConv, MainActivity.Instance._mainSettings6.dispUnit);
					if (Math.abs(Float.parseFloat(sVal)) > MainActivity.Instance._mainSettings6.natRange * MainActivity.Instance._mainSettings6.dispConv * (MainActivity.Instance._mainSettings6.holdZ1 / 100f))//show only above holdZ1 percent of nat range
					{
						tv_frag.setText(sVal);
					} else {
						tv_frag.setText(MainActivity.Instance.df.format(0.0));
					}
					if (MainActivity.Instance.big_f) {
						tv_frag_secondary.setText(MainActivity.Instance.df.format(max));
					}
				}

				tv_frag_unit.setText(MainActivity.Instance._mainSettings6.dispUnit);
				// The name is shown without everything up to the first "]", so "[A1]Load" shows as
				// "Load". Names lacking either bracket are shown whole.
				if (MainActivity.Instance._mainSettings6.name.contains("[") && MainActivity.Instance._mainSettings6.name.contains("]")) {
					String short_name = MainActivity.Instance._mainSettings6.name.substring(MainActivity.Instance._mainSettings6.name.indexOf("]") + 1);
					tv_frag_name.setText(short_name);
				} else {
					tv_frag_name.setText(MainActivity.Instance._mainSettings6.name);
				}
				// The frame is redrawn on every reading, so a frame_color change made by
				// changeCellNightmode appears here.
				changeDrawableColor(R.drawable.border, MainActivity.Instance._mainSettings6.frame_color);

				// The LED is also set by ShowConnectionState_frag; whichever of the two runs last
				// decides the shown state.
				if (MainActivity.Instance._isConnected6) {
					led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
				} else {
					led.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
				}
			}
		});
	}

	/**
	 * The name is shown exactly as given, without trimming the bracket prefix. The next
	 * ShowMeasuredValue_frag replaces it with the settings name.
	 */
	void ShowDeviceName_frag(final String name) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				tv_frag_name.setText(name);
			}
		});
	}

	/**
	 * battery is a raw reading sorted into five bands with boundaries 2623, 2499, 2374 and 2249,
	 * each band's upper bound included. Example: 2500 shows the charged icon and 2499 the half
	 * icon. Night mode uses the _w icon set.
	 */
	void ShowBatStatus_frag(final int battery) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				changeDrawableColor(R.drawable.border, MainActivity.Instance._mainSettings6.frame_color);

				// The view is looked up on every call instead of being kept in a field.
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

	void ShowConnectionState_frag(final Boolean connected) {
		getActivity().runOnUiThread(new Runnable() {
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
	 * colorRes is passed straight to setColor and setStroke, so it is a color value, not a
	 * resource id. mutate() lets the colour change without touching other users of the same
	 * drawable resource. Only the GradientDrawable branch sets the result as a view background.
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
			// The border stroke is 3 pixels wide in the given color, and the mutated drawable
			// becomes the background of layout_fragment.
			gradientDrawable.setStroke(3, colorRes);
			LinearLayout linlay = view.findViewById(R.id.layout_fragment);
			linlay.setBackground(gradientDrawable);
		} else if (background instanceof ColorDrawable) {
			ColorDrawable colorDrawable = (ColorDrawable) background.mutate();
			colorDrawable.setColor(colorRes);
		}
	}

	/**
	 * Text turns white on the dark background and black otherwise. The frame colour is swapped
	 * only when it is exactly black or white, so any other custom colour stays. The swap is
	 * written into the shared settings, and the border is not redrawn here; the next
	 * ShowMeasuredValue_frag or ShowBatStatus_frag applies it.
	 */
	public void changeCellNightmode(Boolean night) {
		if (night) {
			tv_frag.setTextColor(Color.WHITE); //change main digit color when inverting background (to black)
			tv_frag_name.setTextColor(Color.WHITE);
			tv_frag_unit.setTextColor(Color.WHITE);
			if (MainActivity.Instance.big_f) {
				tv_frag_secondary.setTextColor(Color.WHITE);
			}
			btn_act_peak.setTextColor(Color.WHITE);
			if (MainActivity.Instance._mainSettings6.frame_color == Color.BLACK) {
				MainActivity.Instance._mainSettings6.frame_color = Color.WHITE; //replace smartcell frame color too
			}
		} else {
			tv_frag.setTextColor(Color.BLACK);
			tv_frag_name.setTextColor(Color.BLACK);
			tv_frag_unit.setTextColor(Color.BLACK);
			if (MainActivity.Instance.big_f) {
				tv_frag_secondary.setTextColor(Color.BLACK);
			}
			btn_act_peak.setTextColor(Color.BLACK);
			if (MainActivity.Instance._mainSettings6.frame_color == Color.WHITE) {
				MainActivity.Instance._mainSettings6.frame_color = Color.BLACK;
			}
		}
	}
}
