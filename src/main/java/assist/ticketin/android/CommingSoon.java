/*
 * Shows a notice screen whose accept button sets the shared Closing flag and finishes the
 * activity. Any exception during setup or on the click is shown as a short toast of its message.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class CommingSoon extends Activity {
	
	ApplicationState appState;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			
			super.onCreate(savedInstanceState);

			appState = ((ApplicationState) getApplicationContext());

			setContentView(R.layout.comming_soon);			
			
			Button btn_AceptarCommingSoon = (Button)findViewById(R.id.btn_AceptarCommingSoon);
			
			btn_AceptarCommingSoon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						
						// The flag is set before finish(), so it is already true by the time this
						// activity closes.
						appState.setClosing(true);
						finish();
						
					} catch (Exception ex) {
						Toast.makeText(CommingSoon.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});			
		
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
