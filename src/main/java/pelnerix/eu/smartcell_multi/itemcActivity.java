/*
 * Edits one floating-point value shown next to a unit label, and returns it as text. onCreate
 * reads the itemName, itemUnit and itemValue extras, formats the float for editing, focuses the
 * field and opens the keyboard after a short delay. OK returns itemName and the typed text with
 * RESULT_OK and closes the screen. The text is neither checked nor parsed here, so the caller must
 * parse it.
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

public class itemcActivity extends Activity {

    private String _itemName;

    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_itemc);

        Intent intent = getIntent();

        setTitle("Measurement Setup");

        TextView itemName = findViewById(R.id.textViewIC1);
        final EditText itemValC = findViewById(R.id.editTextIC1);
        TextView itemUnit = findViewById(R.id.textViewICU);
        Button buttonOk = findViewById(R.id.buttonICok);

        _itemName = intent.getStringExtra("itemName");
        itemName.setText(_itemName);

        itemUnit.setText(intent.getStringExtra("itemUnit"));

        // If the itemValue extra is missing, 0 is shown.
        Float fVal = intent.getFloatExtra("itemValue", 0);
        // The US format uses a decimal point, no grouping and every digit of the float (the text
        // comes back as shown). For example, 1234.5625 shows as "1234.5625".
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(10);
        // Going through Float.toString before Double keeps the float's short form. 0.1f widened
        // straight to double is 0.100000001490116..., which with ten fraction digits would show as
        // 0.1000000015; this path shows 0.1.
        itemValC.setText(formatter.format(Double.valueOf(fVal.toString())));

        itemValC.requestFocus();

        itemValC.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) itemcActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(itemValC, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);


        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    String sValue = itemValC.getText().toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemName", _itemName);
                    returnIntent.putExtra("itemValue", sValue);
                    setResult(RESULT_OK, returnIntent);
                } catch (Exception e) {
                    Log.e("itemcActivity", "onClick: " + e.toString());
                } finally {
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
