/*
 * Hosts two tabs, EventTab and EventsFragment, in a FragmentTabHost using the child fragment
 * manager, and restyles the tab titles after setup and after each change. While started, it
 * listens for location broadcasts from CurrentLocationService, which it launches in onStart, and
 * stores each received location in ApplicationState. onStop unregisters that receiver and saves
 * the user data when logged in.
 */
package assist.ticketin.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

public class EventsFragmentActivity extends Fragment {
    private FragmentTabHost mTabHost;
    private TextView tv;
    private LocalBroadcastManager lbm;
    private ApplicationState appState;
    private Handler hndLoc;
    private Runnable rnaLoc;

    /**
     * Stores a received location in ApplicationState or, when the "Location" extra is null, shows
     * a toast; it is registered only between onStart and onStop.
     */
    BroadcastReceiver UpdateLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Events", "onReceive");
            Location loc = intent.getExtras().getParcelable("Location");
            if (loc != null) {
                appState.setCurrentLoc(loc);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.MsgCantGetLocation), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        appState = (ApplicationState) getActivity().getApplicationContext();
    }

    private void tabMakeUp() {
        // Paints every tab light blue with a bold white title, then recolours the current tab's
        // title dark blue so the selection stands out; tv is reused across the loop.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(getActivity().getResources().getColor(R.color.light_blue));
            tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(Color.WHITE);
        }
        tv = (TextView) mTabHost.getCurrentTabView().findViewById(android.R.id.title);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(getActivity().getResources().getColor(R.color.dark_blue));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.eventsfragment_activity, container, false);
        mTabHost = (FragmentTabHost) rootview.findViewById(android.R.id.tabhost);
        // setup must run before addTab; the tab fragments go into tabcontent through the child
        // fragment manager, so they live inside this fragment.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        mTabHost.addTab(mTabHost.newTabSpec("1").setIndicator(getResources().getString(R.string.all_upp), null), EventTab.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("2").setIndicator(getResources().getString(R.string.events), null), EventsFragment.class, null);
        // style
        mTabHost.getTabWidget().setBackgroundColor(getActivity().getResources().getColor(R.color.light_blue));
        // Styles the initial tab once; the change listener repeats it on every switch.
        tabMakeUp();

        // on select
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                tabMakeUp();
                // When no location is stored and tab "3" is chosen, rnaLoc is posted to run after
                // 5000 ms.
                if (appState.getCurrentLoc() == null && tabId == "3") {
                    hndLoc.postDelayed(rnaLoc, 5000);
                }
            }
        });

        // hndLoc and rnaLoc are created after the listener is set, and the listener reads them
        // only when a tab changes.
        hndLoc = new Handler();
        rnaLoc = new Runnable() {

            @Override
            public void run() {
                // Returns to the first tab.
                mTabHost.setCurrentTab(0);

            }
        };
        return rootview;
    }

    // ***************
    // Events
    @Override
    public void onStart() {
        super.onStart();

        // intent
        IntentFilter filter = new IntentFilter("assist.ticketin.android.currentlocationservice");
        // The receiver is registered before the service starts, so no broadcast from it is missed.
        lbm.registerReceiver(UpdateLocation, filter);

        // lanzar el servicio
        Intent i = new Intent(getActivity().getApplicationContext(), CurrentLocationService.class);
        // The service is started on every onStart.
        getActivity().startService(i);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        lbm.unregisterReceiver(UpdateLocation);
        if (appState.isLogged()) {
            try {
                UserInfo.saveInstance(getActivity().getApplicationContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the tabs with the view so that a recreated view adds them afresh.
        mTabHost.clearAllTabs();
    }
}
