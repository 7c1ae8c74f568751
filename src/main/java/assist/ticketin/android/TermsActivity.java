package assist.ticketin.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class TermsActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			//Carga el layout asociado para la activity
        	this.setContentView(R.layout.terms_activity);
			GetTerms();
		}catch(Exception e){
			Utililities.handleError(this, "TermsActivity.onCreate", e, getResources().getString(R.string.GenericError));
		}		
	}
	
	/**
	 * Método privado que realiza la llamada al servicio para obtener el término y condiciones de la aplicación.
	 */
	private void GetTerms(){
		RequestParams params = new RequestParams();
		WcfClient.get("/GetTerms", params, null, new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject result){
			try {
				//Se obtiene el status de la respuesta del servicio
				int status = result.getJSONObject("status").getInt("status");
				if (status==0){
					//Obtengo el string con el texto a mostrar, se actualiza el textview con el resultado
					TextView txtTerms = (TextView)findViewById(R.id.txtTerms);
					txtTerms.setText(Html.fromHtml(result.getString("text")));
				} else {
					//Error al intentar obtener el término y condiciones
					Utililities.handleError(TermsActivity.this, "TermsActivity.GetTerms", 
		    				result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorAboutAs));
				}
			} catch (Exception e){
				Utililities.handleError(TermsActivity.this, "TermsActivity.GetTerms", e, getResources().getString(R.string.ErrorAboutAs));
			}
		}
		@Override
		public void onFailure(Throwable e, String response) {
			Utililities.handleError(TermsActivity.this, "TermsActivity.GetTerms", e, getResources().getString(R.string.ErrorAboutAs));
		}       
		});
	}
}
