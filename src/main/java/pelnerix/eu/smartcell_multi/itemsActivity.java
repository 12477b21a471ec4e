/*
 * Shows one named value for editing and returns the edited text to the activity that opened it.
 * onCreate copies the "itemName" and "itemValue" extras into a label and an edit field, then opens
 * the soft keyboard shortly afterwards. The OK button sends back the original name with the new
 * text as RESULT_OK and closes the screen.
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

public class itemsActivity extends Activity {

	private String _itemName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_items);
		
		final Intent intent = getIntent();
	
		setTitle(R.string.calib_password);
		
		final TextView itemName = (TextView) findViewById(R.id.textViewIS1);
		final EditText itemValS = (EditText) findViewById(R.id.editTextIS1);
		final Button buttonOk = (Button) findViewById(R.id.buttonISok);

		
		// The name is kept in a field so the click handler returns exactly what it received; a
		// missing extra stays null.
		_itemName = intent.getStringExtra("itemName");
		itemName.setText(_itemName);
		String sVal = intent.getStringExtra("itemValue");
		itemValS.setText(sVal);
		
		// A 100 ms delay lets the edit field be attached before the keyboard is requested.
		itemValS.postDelayed(new Runnable() {
		  @Override
		  public void run() {
		    InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    inputMethodManager.showSoftInput(itemValS, InputMethodManager.SHOW_IMPLICIT);
		  }
		}, 100); 
		
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				try {
				
					String sValue = itemValS.getText().toString();
				
					Intent returnIntent = new Intent();
					returnIntent.putExtra("itemName",_itemName);
					returnIntent.putExtra("itemValue",sValue);
			   
					setResult(RESULT_OK,returnIntent);
					
				}catch (Exception e) {
					Log.e("itemeActivity", "onClick: "+e.toString());
				}finally {
					 // finish runs even if building the result throws; the caller then gets the
					 // default RESULT_CANCELED.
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
