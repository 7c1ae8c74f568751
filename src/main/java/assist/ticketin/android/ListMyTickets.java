/*
 * Activity that hosts MyTicketsFragment as its whole content under the tag "ListTickets" and
 * exposes an integer user count.
 */
package assist.ticketin.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class ListMyTickets extends FragmentActivity {

	private static final String TAG = "ListTickets";
	private int countUsers = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The fragment is added only when the tag is absent, so a restored fragment is not
        // duplicated on recreation.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null){
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	ft.add(android.R.id.content, new MyTicketsFragment(), TAG);
        	ft.commit();
        }
	}
	
	/**
	 * Returns countUsers, which starts at 0 and is changed nowhere in this class.
	 */
	public int getCountUsers(){
		return countUsers;
	}
	
}
