/*
 * Lets the user edit one value passed in by name and value extras under a "Measurement Setup"
 * title, and returns the original name with the edited text. The keyboard opens shortly after the
 * screen appears. The OK button sets RESULT_OK and always closes the screen.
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

public class itemtActivity extends Activity {

	private String _itemName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itemt);
		
		final Intent intent = getIntent();
	
		setTitle("Measurement Setup");
		
		final TextView itemName = findViewById(R.id.textViewIE1);
		final EditText itemValE = findViewById(R.id.editTextIE1);
		final Button buttonOk = findViewById(R.id.buttonIEok);

		
		// Stored for the click handler; a missing extra stays null and is returned as null.
		_itemName = intent.getStringExtra("itemName");
		itemName.setText(_itemName);
		itemValE.setText(intent.getStringExtra("itemValue"));
		
		// The 100 ms delay lets the field be attached before requesting the keyboard.
		itemValE.postDelayed(new Runnable() {
		  @Override
		  public void run() {
		    InputMethodManager inputMethodManager=(InputMethodManager) 
		        getSystemService(INPUT_METHOD_SERVICE);
		    inputMethodManager.showSoftInput(itemValE, InputMethodManager.SHOW_IMPLICIT);
		  }
		}, 100); 
		
		
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				try {
				
					String sValue = itemValE.getText().toString();
				
					Intent returnIntent = new Intent();
					returnIntent.putExtra("itemName",_itemName);
					returnIntent.putExtra("itemValue",sValue);
			   
					setResult(RESULT_OK,returnIntent);
					
				}catch (Exception e) {
					Log.e("itemeActivity", "onClick: "+e.toString());
				}finally {
					 // Closes the screen even on failure, leaving the default RESULT_CANCELED.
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
