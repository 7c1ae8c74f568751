package assist.ticketin.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import assist.ticketin.android.utils.Utililities;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

//////////////////////////////////////////////////////////////////////
/**
* Actividad que representa la pantalla inicial del login.
*
*/
public class Splash extends Activity {
	/**Variable que contiene la clave pública.*/
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**Variable que contiene la semilla para el proceso de ofuscación.*/
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0 };
	/**Chequeador de licencias.*/
	private LicenseChecker mChecker;
	/**Permite el chequeo de licencias.*/
	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**Estado de la aplicación.*/
	ApplicationState appState;
	/**Variable que indica si la licencia es válida.*/
	private boolean mLicenseOK;
	/**Indica si el dispositivo cuenta con una conexión a Internet.*/
	private boolean mConexionOK;
	/**Información del usuario instanciado.*/
	UserInfo userInfo;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		try{
			Log.i("Splash", "onCreate");
			//Se cargar el layout
			this.setContentView(R.layout.splash);
			//Se instancia un objeto ApplicationState que se usará para saber el estado de la aplicación.
			appState = ((ApplicationState)this.getApplicationContext());
		}catch(Exception e){
			Utililities.handleError(getApplicationContext(), "Splash.onCreate", e, getResources().getString(R.string.GenericError));
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume(){
		try{
			Log.i("Splash", "onResume");
			super.onResume();
			//Se actualiza el appState
			appState = ((ApplicationState)this.getApplicationContext());
			//Si está cerrandose la aplicación entonces se hace un finish() y sale.
			if (appState.isClosing()){
				Log.i("Splash", "onResume.finish");
				this.finish();
			}else{
				//Si la aplicación no está cerrandose entonces se chequea la licencia.
				//Se obtiene el identificador del dispositivo
				String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
				//Se instancia un objeto LicenceCheckerCallback para obtener la referencia con el software Google Play.
				mLicenseCheckerCallback = new MyLicenseCheckerCallback();
				//Se instancia al chequeador de licencias.
				mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
						new AESObfuscator(SALT, this.getPackageName(), deviceId))
				, BASE64_PUBLIC_KEY);
				new Handler().postDelayed(new Runnable() {
					 
		            @Override
		            public void run() {
		    			mConexionOK = false;
		    			//Fuerzo a que la licencia esté ok
		    			mLicenseOK = true;
		            	if (!mLicenseOK){
		            		Toast.makeText(Splash.this, getResources().getString(R.string.unlicensed_dialog_title), Toast.LENGTH_SHORT).show();
		            	}else{
		            		if (!Utililities.isOnline(getApplicationContext())){
		            			mConexionOK = false;
			                	//Lllamar a activity Validation
			                	Intent intent = new Intent(getApplicationContext(), Validation.class);
			        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        			startActivity(intent);
		            		}else{
		            			mConexionOK = true;
		            		}
		            	}
		            	if (mLicenseOK && mConexionOK){	
		            		if (UserInfo.isUserInfoCached(getApplicationContext())){
		            			appState.setLogged(true);
		            		}
		            		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        			startActivity(intent);
		            	}	                
		            } 
		        }, 1000);
			}
		}catch(Exception e){
			Utililities.handleError(getApplicationContext(), "Splash.onResume", e, getResources().getString(R.string.GenericError));
		}			
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy(){
		try{
			Log.i("Splash", "onDestroy");
			super.onDestroy();
			mChecker.onDestroy();
			appState.setClosing(false);
		}catch(Exception e){
			Utililities.handleError(getApplicationContext(), "Splash.onDestroy", e, getResources().getString(R.string.GenericError));
		}
	}
	
	/**
	 * Clase interna que implementa la interfaz LicenseCheckerCallback y que permitirá obtener la respuesta sobre la validación de la licencia.
	 *
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		/**Listener de allow.*/
	    public void allow(int reason) {
	         if (isFinishing()) {
	           // Don't update UI if Activity is finishing.
	           return;
	         }
	         // Should allow user access.
	         mLicenseOK = true;
	    }

	    /**Listener de dontAllow.*/
	    public void dontAllow(int reason) {
	         if (isFinishing()) {
	           // Don't update UI if Activity is finishing.
	           return;
	         }
	         // Should not allow access.
	         showDialog(0);
	    }

	    /**Listener de applicationError.*/
	    public void applicationError(int reason) {
	         if (isFinishing()) {
	           // Don't update UI if Activity is finishing.
	           return;
	         }
	         // This is a polite way of saying the developer made a mistake
	         // while setting up or calling the license checker library.
	         // Please examine the error code and fix the error. 
	         Log.e("MainActivity", "License Checker Callback Error: " + Integer.toString(reason));
	    }
	}
}
