/*
 * Turns raw integer readings from one channel into scaled values using the calibration points in
 * CellSettings, and tracks the signed reading with the largest magnitude. It records readings into
 * a ModeData1 up to a sample limit and passes the value and peak to the shared sum manager and the
 * main screen. processData is the per-sample entry point. Until start() moves the state to
 * state_ready1, readings are converted and shown but not stored. tare() saves the current raw
 * reading as the new zero offset.
 */
package pelnerix.eu.smartcell_multi;

import java.text.DecimalFormat;

class ModeManager7 {
	enum states {
		state_null,
		state_ready1,
		state_peak1,
		state_finished1,
		state_ready2,
		state_peak2,
		state_finished2
	}

	CellSettings _cs;
	public static ModeManager7 Instance;
	states mState;
	ModeData1 modeData;
	private float previousValue = 0;
	private float fValN;
	float fMax1 = 0;
	private long DataLimit;
	long DataCnt;
	private float maxAbs = 0;
	private DecimalFormat df;
	private ManagerdisplayFormat displayFormat;
	private int DispCntN;
	private Float DispDivN;

	ModeManager7(float secLimit, float dataRate, CellSettings _currentSettings) {
		Instance = this;
		mState = states.state_null;
		modeData = new ModeData1();
		// A limit of 10 s at 100 samples/s gives 1000 stored samples; a result of 0 means no limit
		// in saveItem.
		DataLimit = (long) (secLimit * dataRate);
		DataCnt = 0;
		fMax1 = 0;
		maxAbs = 0;
		_cs = _currentSettings;
		df = new DecimalFormat("###0.000");
		df.setDecimalFormatSymbols(MainActivity.Instance.sym);
		displayFormat = new ManagerdisplayFormat(10f, 10f, "");
		DispCntN = 0;
		// The display is refreshed once every DispDivN samples; with dispRate 50 that is every
		// 10th sample.
		DispDivN = _currentSettings.dispRate /5;
	}

	public void start() {
		DataCnt = 0;
		fMax1 = 0;
		maxAbs = 0;
		mState = states.state_ready1;
	}

	private void calculateValue(int iVal) {
		// All zero points are shifted by the tare offset, so after tare() the dead band sits
		// around the raw reading taken at tare time.
		float _fValA = _cs.fValA + _cs.tareZero;
		float _fValB = _cs.fValB + _cs.tareZero;
		float _fValNA = _cs.fValNA + _cs.tareZero;
		float _fValNB = _cs.fValNB + _cs.tareZero;
		float _fValC = _cs.fValC;
		_cs.convertRange();

		// In mV/V mode with no maxmv1 set, the reading is simply the tared raw value divided by
		// volt1.
		if (_cs.dispUnit.equals("mV/V") && _cs.maxmv1 == 0) {
			fValN = (iVal - _cs.tareZero) / _cs.volt1;
		} else if (0 != _cs.fValB) {
			// Raws between the positive zero point A and the negative zero point NA read 0,
			// whichever of the two is larger.
			if ((iVal <= _fValA) && (iVal >= _fValNA)) {
				fValN = 0;
			} else if ((iVal >= _fValA) && (iVal <= _fValNA)) {
				fValN = 0;
			} else if (iVal > _fValA) {
				if (_cs.dispUnit.equals("mV/V")) {
					fValN = (iVal - _cs.raw0mv1) * _cs.grad1;
				} else {
					// Linear scale from A to B over span C: with A=100, B=1100, C=50 and raw 600,
					// this gives 500/(1000/50) = 25, times dispConv.
					fValN = _cs.dispConv * ((iVal - _fValA) / ((_fValB - _fValA) / _fValC));
				}
			} else {
				if (_cs.dispUnit.equals("mV/V")) {
					fValN = (iVal - _cs.raw0mv1) * _cs.grad1;
				} else {
					// The negated span gives a negative result: with NA=90, NB=-910, C=50 and raw
					// -410, this gives 500/(1000/-50) = -25.
					fValN = _cs.dispConv * ((_fValNA - iVal) / ((_fValNA - _fValNB) / -_fValC));
				}
			}
		} else {
			fValN = 0;
		}
	}

	/**
	 * Keeps the sign of the peak but compares by magnitude, so -30 replaces an earlier 25.
	 */
	private void calculateMax1() {
		float absValue = Math.abs(fValN);
		if (maxAbs < absValue) {
			fMax1 = fValN;
			maxAbs = absValue;
			modeData.max1 = fValN;
		}
	}

	private void displayDataN() {
		// The sum manager gets every sample, even those not shown on screen.
		if (MainActivity._modeManagerSum != null) {
			MainActivity._modeManagerSum.fVal7 = fValN;
			MainActivity._modeManagerSum.fMax7 = fMax1;
		}
		DispCntN++;
		if (DispDivN <= DispCntN) {
			DispCntN = 0;
			if (MainActivity.reset_f == false) {
				MainActivity.Instance.showMeasuredValue7(fValN, fMax1);
			} else {
				MainActivity.Instance.showMeasuredValue7(fValN, fMax1);
				MainActivity.reset_f = false;
			}
		}
	}

	/**
	 * Formats with one extra decimal below a step of 0.9, which is cut off at the end.
	 */
	String rounding(float _fval, Float natRange, Float dispconv, String unit) {

		displayFormat = new ManagerdisplayFormat(natRange, dispconv, unit);
		df = new DecimalFormat(displayFormat.returnFormat());
		df.setDecimalFormatSymbols(MainActivity.Instance.sym);
		String sValNfinal;
		if (unit.equals("mV/V")) {
			sValNfinal = df.format(_fval);
			sValNfinal = sValNfinal.substring(0, sValNfinal.length() - 1);
		} else {
			if (displayFormat.returnVal() < 0.9F) {
				String sValN = df.format(_fval);
				String last = sValN.substring(sValN.length() - 1); // check odd or even number
				String last2 = sValN.substring(sValN.length() - 2, sValN.length() - 1); //to be averaged
				// The last two formatted digits, such as "4" and "7" from "12.347", become 4.7.
				// Its remainder decides which way to round.
				double lastCharToRound = Double.parseDouble(last2 + "." + last);
				String valString = df.format(displayFormat.returnVal());
				_fval = Float.parseFloat(sValN);
				int pointIndex = valString.indexOf(".");
				pointIndex = pointIndex + 1;
				int stepDigit = 0;
				double divider;
				// These are the step's digits after the decimal point; for example, a step of 0.05
				// with two digits gives stepDigit 5.
				stepDigit = Integer.parseInt(valString.substring(pointIndex, displayFormat.returnDigit() + pointIndex));
				divider = 1;
				for (int i = 0; i < displayFormat.returnDigit(); i++) {
					divider *=  10;
				}

				// Steps with a leading digit of 2–3 round to multiples of 2/divider, and steps of
				// 4–8 to multiples of 5/divider. Other steps are only truncated.
				if (stepDigit >= 2 && stepDigit < 4) {

					// 3.7 % 2 = 1.7 goes away from zero; 2.4 % 2 = 0.4 goes toward zero. The split
					// is a remainder of 1.
					if (Math.abs(lastCharToRound % 2)/2 >= 0.5) {
						// For negative values the direction is mirrored, so the magnitude moves
						// the same way as it would for a positive value.
						if (_fval < 0) {
							//RUND DOWN
							_fval = (float) (rounddownToMultipleOf(_fval, (float) (2 / divider)));
						} else {
							//ROUND UP
							_fval = (float) (roundupToMultipleOf(_fval, (float) (2 / divider)));
						}
					} else {
						if (_fval < 0) {
							// ROUND UP
							_fval = (float) (roundupToMultipleOf(_fval, (float) (2 / divider)));
						} else {
							// ROUND DOWN
							_fval = (float) (rounddownToMultipleOf(_fval, (float) (2 / divider)));
						}

					}
				} else if (stepDigit >= 4 && stepDigit < 9) {
					// Here the split is a remainder of 2.5: 3.7 % 5 = 3.7 goes away from zero.
					if (Math.abs(lastCharToRound % 5) / 5 >= 0.5) {
						if (_fval < 0) {
							//RUND DOWN
							_fval = (float) (rounddownToMultipleOf(_fval, (float) (5 / divider)));
						} else {
							//ROUND UP
							_fval = (float) (roundupToMultipleOf(_fval, (float) (5 / divider)));
						}
					} else {
						if (_fval < 0) {
							// ROUND UP
							_fval = (float) (roundupToMultipleOf(_fval, (float) (5 / divider)));
						} else {
							// ROUND DOWN
							_fval = (float) (rounddownToMultipleOf(_fval, (float) (5 / divider)));
						}
					}
				}
			}

			// The value was already rounded to the step, so dropping the extra digit does not
			// change its meaning.
			sValNfinal = df.format(_fval);
			if (displayFormat.returnVal() < 0.9f) sValNfinal = sValNfinal.substring(0, sValNfinal.length() - 1);
		}
		return sValNfinal;
	}

	private double roundupToMultipleOf(float current, float multipleOf) {
		// An exact multiple is returned unchanged; otherwise, for example, 12.34 with a step of
		// 0.05 becomes ceil(246.8)×0.05 = 12.35.
		return (current % multipleOf == 0) ? (current / multipleOf) * multipleOf : Math.ceil(current / multipleOf) * multipleOf;
	}

	private double rounddownToMultipleOf(float current, float multipleOf) {
		return (current % multipleOf == 0) ? (current / multipleOf) * multipleOf : Math.floor(current / multipleOf) * multipleOf;
	}

	Float avg(Float val) {
		// The first call averages against 0: avg(4) gives 2, and a following avg(6) gives 5.
		Float fAvg1 = (val + previousValue) / 2.0f;
		previousValue = 0.0f + val;
		return fAvg1;
	}

	private void saveItem() {
		// DataCnt counts only stored samples, so once the limit is reached later samples are
		// dropped.
		if (DataLimit == 0) {
			DataCnt++;
			modeData.Add(fValN);
		} else if (DataCnt < DataLimit) {
			DataCnt++;
			modeData.Add(fValN);
		}
	}

	public void processData(int iVal) {
		// Taring before the conversion makes this same sample read against the new offset.
		if (MainActivity.tare_f)tare(iVal);
			calculateValue(iVal);
			calculateMax1();
			displayDataN();
			switch (mState) {
				case state_ready1:
					// The first sample after start() moves the state to state_peak1 and is stored
					// like every later one.
					mState = states.state_peak1;
					calculateMax1();
					saveItem();
					break;
				case state_peak1:
					calculateMax1();
					saveItem();
					break;
				default:
					break;
			}
	}

	void tare(int iVal) {
		float tareZero = 0F;
		if (_cs.dispUnit.equals("mV/V") && _cs.maxmv1 == 0) {
			tareZero = iVal;
		} else {
			// Puts the current raw at the midpoint of A and NA once shifted: with A=100, NA=90 and
			// raw 195, the offset is 100, the band becomes 190–200, and the reading is 0.
			tareZero = iVal-(_cs.fValA+_cs.fValNA)/2F;
		}
		_cs.tareZero=tareZero;
		// The offset is saved before the flag and message are set, so the message reports the
		// stored value.
		_cs.SaveSettings(_cs.address);
		MainActivity.tare_ok7_f = true;
		MainActivity.Instance.sensorMessage7("@<E:" + _cs.tareZero);
	}
}
