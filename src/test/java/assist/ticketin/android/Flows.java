package assist.ticketin.android;

/** The app's own ways to the screens that several tests start from. */
public final class Flows {
	public static final String JUAN = "juan@ticketin.example", JUAN_PASSWORD = "clave123";
	public static final String ANA = "ana@ticketin.example", ANA_PASSWORD = "clave456";

	private Flows() {
	}

	/** Logs in on the Login screen and opens the home screen it leads to. */
	public static MainActivity logIn(String email, String password) throws Exception {
		Login login = Host.launch(Login.class);
		Host.type(login, R.id.txtLoginName, email);
		Host.type(login, R.id.txtLoginPassword, password);
		Host.click(login, R.id.btn_Ingresar);
		return Host.followTo(MainActivity.class);
	}
}
