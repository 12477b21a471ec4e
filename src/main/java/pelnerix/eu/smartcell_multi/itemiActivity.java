/*
 * Edits one whole number and returns it as text; SetupActivity opens it to change the off time in
 * minutes. onCreate shows the name and the int value, then opens the keyboard after a short delay,
 * and OK returns itemName and the typed text with RESULT_OK.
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

public class itemiActivity extends Activity {

    private String _itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_itemi);

        Intent intent = getIntent();
        setTitle("Measurement Setup");

        TextView itemName = findViewById(R.id.textViewII1);
        final EditText itemValI = findViewById(R.id.editTextII1);
        Button buttonOk = findViewById(R.id.buttonIIok);

        _itemName = intent.getStringExtra("itemName");
        itemName.setText(_itemName);

        // If the int extra is missing, it defaults to 0; the value is shown through the intFormat
        // string resource.
        itemValI.setText(getString(R.string.intFormat, intent.getIntExtra("itemValue", 0)));


        // Delayed 100 ms so the keyboard request runs after onCreate has returned.
        itemValI.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) itemiActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(itemValI, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);


        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    String sValue = itemValI.getText().toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemName", _itemName);
                    // The value goes back as a String; for the off time, SetupActivity parses it
                    // with Integer.parseInt and caps it at 120 minutes.
                    returnIntent.putExtra("itemValue", sValue);
                    setResult(RESULT_OK, returnIntent);
                } catch (Exception e) {
                    Log.e("itemiActivity", "onClick: " + e.toString());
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
