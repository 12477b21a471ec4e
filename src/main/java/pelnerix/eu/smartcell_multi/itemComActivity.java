/*
 * Edits one free-text comment and returns it to the caller. onCreate fills the label and text box
 * from the itemName and itemValue extras, focuses the box and opens the keyboard. OK sends back
 * itemName, the typed text and the itemSave checkbox state with RESULT_OK, then closes the screen.
 */
package pelnerix.eu.smartcell_multi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class itemComActivity extends Activity {

    private String _itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment);

        Intent intent = getIntent();

        setTitle("Comment");

        TextView itemName = findViewById(R.id.textViewCom1);
        final EditText itemValE = findViewById(R.id.editTextCom1);
        Button buttonOk = findViewById(R.id.buttonComOk);
        final CheckBox cb = findViewById(R.id.checkBoxComCheck);

        // _itemName is sent back unchanged, so the caller can tell which item the answer belongs
        // to.
        _itemName = intent.getStringExtra("itemName");
        itemName.setText(_itemName);

        itemValE.setText(intent.getStringExtra("itemValue"));

        itemValE.requestFocus();

        // Delayed 100 ms so the keyboard request runs after onCreate has returned and the box
        // already has focus.
        itemValE.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) itemComActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(itemValE, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);


        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String sValue = itemValE.getText().toString();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("itemName", _itemName);
                returnIntent.putExtra("itemValue", sValue);
                Boolean save=cb.isChecked();
                returnIntent.putExtra("itemSave",save);
                // Leaving with Back sets no result, so the caller gets RESULT_CANCELED and no
                // value.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
