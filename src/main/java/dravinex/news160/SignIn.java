/*
 * Sign-in screen: a stored account type other than 0 opens MainActivity at once. Otherwise the
 * typed name and password are posted in the background, and only the reply "success" saves type 1
 * and the username and opens the feed; any other reply is shown as the error.
 */
package dravinex.news160;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class SignIn extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences s = getSharedPreferences("Account",MODE_PRIVATE);
		// An unset type reads 0, so a first launch shows the form; the return skips setContentView
		// for an activity that is already finishing.
		if (s.getInt("type",0)!=0){
			openmain();
			return;
		}
		setContentView(R.layout.signin);
	}
	
	void openmain(){
		startActivity(new Intent(this,MainActivity.class));
		// Finishing keeps sign-in off the back stack.
		finish();
	}
	
	public void signin(View view){
		final String username=((EditText)findViewById(R.id.username)).getText().toString();
		final String password=((EditText)findViewById(R.id.password)).getText().toString();
		class Signin extends AsyncTask<String, Void, String> {
			
			RequestHandler rh = new RequestHandler();
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result.equals("success")){
					SharedPreferences.Editor e=getSharedPreferences("Account",MODE_PRIVATE).edit();
					e.putInt("type",1);
					e.putString("username",username);
					e.apply();
					openmain();
				}
				else ((TextView)findViewById(R.id.err)).setText(result);
			}
			
			@Override
			protected String doInBackground(String... params) {
				HashMap<String, String> data = new HashMap<>();
				data.put("username",username);
				data.put("password",password);
				return rh.sendPostRequest("http://news-server.example/news160/signin.php",data);
			}
		}
		
		new Signin().execute();
	}
}
