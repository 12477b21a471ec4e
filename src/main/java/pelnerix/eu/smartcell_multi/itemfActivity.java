/*
 * Edits one floating-point value shown next to a unit label, and returns it as text. onCreate
 * reads the itemName, itemUnit and itemValue extras, formats the float without grouping and with
 * up to ten fraction digits, focuses the field and opens the keyboard after a short delay. OK
 * returns itemName and the typed text with RESULT_OK and closes the screen, leaving any parsing to
 * the caller.
 */
package pelnerix.eu.smartcell_multi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class itemfActivity extends Activity {

    private String _itemName;
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_itemf);

        setTitle("Measurement Setup");

        Intent intent = getIntent();

        TextView itemName = findViewById(R.id.textViewIF1);
        final EditText itemValF = findViewById(R.id.editTextIF1);
        TextView itemUnit = findViewById(R.id.textViewIFU);
        Button buttonOk = findViewById(R.id.buttonIFok);
        _itemName = intent.getStringExtra("itemName");
        itemName.setText(_itemName);

        itemUnit.setText(intent.getStringExtra("itemUnit"));
        // If the itemValue extra is missing, 0 is shown.
        Float fVal = intent.getFloatExtra("itemValue", 0);
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(10);

        // The four raw item names take the first branch and every other name the second. Both
        // branches format the value the same way. _itemName is read with equals, so the itemName
        // extra must be present.
        if (_itemName.equals("RawFull") ||
                _itemName.equals("RawZero") ||
                _itemName.equals("RawNFull") ||
                _itemName.equals("RawNZero")) {

            // The US format uses a decimal point, no grouping and every digit of the float (the
            // text comes back as shown). For example, 0.12345 shows as "0.12345".
            itemValF.setText(formatter.format(Double.valueOf(fVal.toString())));
        } else {

            // Going through Float.toString avoids the digits that widening a float adds: 2.2f
            // shows as 2.2, not 2.2000000477.
            itemValF.setText(formatter.format(Double.valueOf(fVal.toString())));
        }

        itemValF.requestFocus();

        itemValF.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) itemfActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(itemValF, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);


        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    String sValue = itemValF.getText().toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemName", _itemName);
                    returnIntent.putExtra("itemValue", sValue);
                    setResult(RESULT_OK, returnIntent);
                } catch (Exception e) {
                    Log.e("itemfActivity", "onClick: " + e.toString());
                } finally {
                    // Runs even if building the result throws; in that case no result was set, and
                    // the caller sees RESULT_CANCELED.
                    finish();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
