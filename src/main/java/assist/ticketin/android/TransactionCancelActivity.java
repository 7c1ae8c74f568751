package assist.ticketin.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class TransactionCancelActivity extends AppCompatActivity{
    //Instancia de la clase UserInfo.
	private static UserInfo userInfo;
	
	//Declaracion de botones 
	/**Boton de aceptar la cancelación de la transacción.*/
	Button btn_AcceptCancelTransaction;
	//Referencia al objeto Activity
	Activity fa;

	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.transaction_cancel);
    	userInfo = UserInfo.getInstance(getApplicationContext());
    	
    	
    	//Botones Initialization	
    	btn_AcceptCancelTransaction = (Button) findViewById(R.id.btn_AcceptCancelTransaction);
    	
    	//Asignación de eventos.
    	AsignarEventos();
    	
    	fa = this;
    }
    
	
	//Asignación de eventos a los botones
	private void AsignarEventos(){
		//Evento click del botón de aceptar. Vuelve a MainActivity y hace un finish.
		if (btn_AcceptCancelTransaction != null){
			btn_AcceptCancelTransaction.setOnClickListener(new Button.OnClickListener() { 
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(intent);
        			fa.finish();
				}
			});
		}
	}
	

	//Clases internas y eventos de menú 
   @Override
   public void onBackPressed(){
	   super.onBackPressed();
	   fa.finish();
   }
   
}
