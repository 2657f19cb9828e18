/*
 * Shows one user's news. The username comes from the starting intent, a background task posts it,
 * and each entry of the reply's "news" array becomes a NewsItem. Its text and upvote count are
 * appended to a single text view.
 */
package dravinex.news160;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class UserProfile extends AppCompatActivity {
	
	String username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userprofile);
		username=getIntent().getStringExtra("username");
		((TextView)findViewById(R.id.username)).setText(username);
		shownews();
	}
	
	public void shownews() {
		class ShowNews extends AsyncTask<String, Void, String> {
			
			RequestHandler rh = new RequestHandler();
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				TextView err = (TextView) findViewById(R.id.err);
				TextView list = (TextView) findViewById(R.id.newslist);
				String text="";
				try {
					// optJSONArray gives null when "news" is missing, so length() throws and the
					// catch shows the message; a reply that is not JSON ends the same way.
					JSONArray jsonArray = new JSONObject(result).optJSONArray("news");
					for(int i=0; i < jsonArray.length() ; i++){
						JSONObject o = jsonArray.getJSONObject(i);
						NewsItem n=new NewsItem(o.optString("nid"),o.optString("username"),o.optString("news"),
							o.optString("category"),o.optString("subcategory"),o.optString("location"),
							o.optString("tag"),o.optString("upvote"),o.optString("downvote"));
						// Each entry adds the news text, three spaces, "+ ", the upvote count and
						// a blank line, e.g. "c   + 0\n\n".
						text=text.concat(n.news).concat("   + ").concat(n.upvote).concat("\n\n");
					}
				} catch (Exception e) {
					err.setText(e.getMessage());
				}
				// Runs after a failure too, keeping the entries parsed before it.
				list.setText(text);
			}
			
			@Override
			protected String doInBackground(String... params) {
				HashMap<String, String> data = new HashMap<>();
				data.put("username",username);
				return rh.sendPostRequest("http://news-server.example/news160/profile.php",data);
			}
		}
		
		new ShowNews().execute();
	}
}
