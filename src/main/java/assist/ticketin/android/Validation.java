/*
 * Keeps the user on this screen until there is a connection: the reload button and the back key
 * only leave when Utililities.isOnline reports one. Offline, reload shows a toast, and back asks
 * whether to exit the app; confirming sets the closing flag on the shared ApplicationState and
 * then goes back. onResume reads that same flag and finishes the activity when it is set, so this
 * screen also closes if it is resumed after an exit was confirmed.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import assist.ticketin.android.utils.Utililities;

public class Validation extends Activity {

	ApplicationState appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		try {
		
			appState = ((ApplicationState) getApplicationContext());
			
			setContentView(R.layout.validation);
			
			ImageButton imgReload = (ImageButton) findViewById(R.id.imgReload);
			
			imgReload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(Utililities.isOnline(getApplicationContext())){
						
						ProgressBar pbValidation = (ProgressBar) findViewById(R.id.pbValidation);
						
						pbValidation.setVisibility(View.VISIBLE);
						
						// Calls the base back handling directly and skips this class's override,
						// so leaving from here never opens the exit dialog; the progress bar is
						// shown just before the activity goes.
						Validation.super.onBackPressed();
						
					}
					else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgWithOutConnection) , Toast.LENGTH_SHORT).show();
					}
				}
				
			});
			
		} catch (Exception e) {
			// Any failure while building the screen is reported under the "Account" tag with the
			// generic error text, and onCreate does not crash.
			Utililities.handleError(getApplicationContext(), "Account", e , getResources().getString(R.string.GenericError));
		}
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();	
		
		// Read again on each resume because the flag is held by the application object, not by
		// this activity.
		appState = ((ApplicationState) getApplicationContext());
			
		if(appState.isClosing()){
			finish();
			return;
		}
		
	}
	
	@Override
	public void onBackPressed(){
		if(Utililities.isOnline(getApplicationContext())){
			super.onBackPressed();
		}
		else{
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
		    .setMessage(R.string.ask_exit_app)
		    .setNegativeButton(android.R.string.no, null)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

		            public void onClick(DialogInterface arg0, int arg1) {
		            			
		            		// Set before going back so that a screen that checks isClosing on
		            		// resume, including this one, finishes instead of staying open.
		            		appState.setClosing(true);
		            		
		        			Validation.super.onBackPressed();
		                    
		            }
		        }).create().show();
			
		}
	}

}
