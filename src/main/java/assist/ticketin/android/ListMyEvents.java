/*
 * Activity that shows MyEventsFragment as its whole content, added under the tag "ListEvents".
 */
package assist.ticketin.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class ListMyEvents extends FragmentActivity{
	
	private static final String TAG = "ListEvents";
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        // After recreation the fragment manager restores the tagged fragment itself, so this check
        // keeps a second copy from being added.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null){
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	ft.add(android.R.id.content, new MyEventsFragment(), TAG);
        	ft.commit();
        }
    }
}
