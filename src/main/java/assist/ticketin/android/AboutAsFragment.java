/*
 * Shows an about screen whose text comes from the web service, with the installed app version
 * filled in; the back button just finishes the activity. onCreate inflates the layout and starts
 * the request. The response handler either writes the text into the view or passes any failure to
 * the shared error handler with a fixed fallback message.
 */
package assist.ticketin.android;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class AboutAsFragment extends FragmentActivity {
	
	private RelativeLayout btnBackAboutUs;
	
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.aboutas);	
		
		btnBackAboutUs = ((RelativeLayout) findViewById(R.id.btnBackAboutUs));		
		btnBackAboutUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		// The request starts after setContentView, so the handler can find txtAboutAs when the
		// response arrives.
		GetAboutUs();
		
	}
		
	private void GetAboutUs() {
		 		
			RequestParams params = new RequestParams();
	
			WcfClient.get("/GetAboutUs", params, null, new JsonHttpResponseHandler() {
	
			public void onSuccess(JSONObject result) {
	
				try {
	
					int status = result.getJSONObject("status").getInt("status");
	
					// A status of 0 marks success; any other value sends the server's errorMessage
					// to the error handler.
					if (status == 0) {
						
						 TextView txtAboutAs = (TextView) findViewById(R.id.txtAboutAs);
						
						 PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					     						 						   
						 // fromHtml followed by toString drops the markup and keeps plain text;
						 // for example "Version #Version#" with versionName 2.1 becomes "Version
						 // 2.1".
						 String htmlAsString = Html.fromHtml(result.getString("text")).toString();
						 
						 htmlAsString = htmlAsString.replace("#Version#", pInfo.versionName);
						 
					     txtAboutAs.setText(htmlAsString);
											
					} else {
										
						Utililities.handleError(getApplicationContext(), "AboutAs.GetAboutUs", result
								.getJSONObject("status").getString("errorMessage"), getResources().getString(
								R.string.ErrorAboutAs));
					}
	
				} catch (Exception e) {
	
					// Also catches missing JSON keys and a failed package lookup.
					Utililities.handleError(getApplicationContext(), "AboutAs.GetAboutUs", e, getResources().getString(
								R.string.ErrorAboutAs));
				}
			}
	
			public void onFailure(Throwable e, String response) {
	
				Utililities.handleError(getApplicationContext(), "AboutAs.GetAboutUs", e, getResources().getString(
						R.string.ErrorAboutAs));
	
				}
			});
		}
}
