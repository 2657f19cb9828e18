/*
 * Form for posting a news item. Choosing a category loads that category's subcategory list into a
 * second spinner, or hides that spinner when there is none. submit() then posts the text, the
 * three spinner choices, the trimmed tag and the stored username on a background task. The reply
 * is always shown, and the screen closes only when it reads exactly "News submitted".
 */
package dravinex.news160;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class SubmitNews extends AppCompatActivity {
	
	Spinner category,subcategory,location;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submitnews);
		category=(Spinner)findViewById(R.id.cat);
		subcategory=(Spinner)findViewById(R.id.subcat);
		location=(Spinner)findViewById(R.id.loc);
		category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the subcategory arrays are named after their category in lower case
				String c=parent.getSelectedItem().toString().toLowerCase();
				// getIdentifier gives 0 when no array resource has that name, so a category
				// without subcategories hides the spinner and leaves its old adapter in place;
				// selected() then reports it as empty.
				int array=getResources().getIdentifier(c,"array",getPackageName());
				if (array==0){
					subcategory.setVisibility(View.INVISIBLE);
					return;
				}
				ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(SubmitNews.this,
					array,android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				subcategory.setAdapter(adapter);
				subcategory.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	// "" for a "Select …" entry or a hidden spinner
	String selected(Spinner s){
		// Position 0 is taken as the placeholder, so it and no selection (-1) both give an empty
		// string.
		if (s.getVisibility()!=View.VISIBLE || s.getSelectedItemPosition()<1) return "";
		return s.getSelectedItem().toString();
	}
	
	public void submit(View view){
		// The map is filled on the UI thread before the task starts, so doInBackground reads no
		// views.
		final HashMap<String, String> data = new HashMap<>();
		// The username falls back to an empty string when none was stored.
		data.put("username",getSharedPreferences("Account",MODE_PRIVATE).getString("username",""));
		data.put("news",((EditText)findViewById(R.id.news)).getText().toString());
		data.put("category",selected(category));
		data.put("subcategory",selected(subcategory));
		data.put("location",selected(location));
		data.put("tag",((EditText)findViewById(R.id.tag)).getText().toString().trim());
		class Submit extends AsyncTask<String, Void, String> {
			
			RequestHandler rh = new RequestHandler();
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				((TextView)findViewById(R.id.err)).setText(result);
				if (result.equals("News submitted")) finish();
			}
			
			@Override
			protected String doInBackground(String... params) {
				return rh.sendPostRequest("http://news-server.example/news160/submitnews.php",data);
			}
		}
		
		new Submit().execute();
	}
}
