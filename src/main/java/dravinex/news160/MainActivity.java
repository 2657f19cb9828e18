/*
 * Shows a paged, filterable news feed fetched from a server, with a navigation drawer for profile,
 * submission, logout and exit. The fields page, link, cat, subcat, loc and tag hold the current
 * query. morenews, changetype and the filter dialog opened by changefilter each update those
 * fields and then call shownews. shownews runs a background task that posts the fields and
 * rebuilds the list from the JSON reply, wiring per-item upvote, report and username taps. Upvote
 * and report taps call votenews, which posts the action and shows the server's reply in the error
 * line.
 */
package dravinex.news160;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity
	implements NavigationView.OnNavigationItemSelectedListener {
	
	/**
	 * page is 1-based and morenews never takes it below 1. type records which listing button was
	 * last chosen (1 new, 2 trending, 3 popular) and starts at trending to match the initial link.
	 */
	int page=1,type=2;
	/**
	 * Empty filter strings mean no filter and are sent as empty values. link is the endpoint
	 * shownews posts to, and changetype swaps it.
	 */
	String cat="",subcat="",loc="", tag="",link="http://news-server.example/news160/newstrending.php";
	/**
	 * Holds the last subcategory adapter built by the category listener in changefilter.
	 */
	ArrayAdapter<CharSequence> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		DrawerLayout drawer=(DrawerLayout)findViewById(R.id.drawer_layout);
		// The toggle ties the toolbar's drawer icon to the drawer, and syncState afterwards sets
		// the icon to match the drawer's current state.
		ActionBarDrawerToggle toggle=new ActionBarDrawerToggle(
			this,drawer,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		
		NavigationView navigationView=(NavigationView)findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		
		//Ads
		
			MobileAds.initialize(getApplicationContext(),"ADMOB_APP_ID_PLACEHOLDER");
			// Loads a native ad into the bottom ad view right after initializing the ads SDK.
			NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.bottomnative);
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
		
		// The signed-in name is read from the private Account preferences. The empty default shows
		// just "Welcome, " when no name is stored.
		SharedPreferences s = getSharedPreferences("Account",MODE_PRIVATE);
		String username= s.getString("username","");
		TextView w = (TextView)navigationView.getHeaderView(0)
			.findViewById(R.id.welcometext);
		w.setText("Welcome, "+username);
		
		// The first fetch uses the defaults: page 1, the trending endpoint and no filters.
		shownews();
	}
	
	@Override
	public void onBackPressed(){
		DrawerLayout drawer=(DrawerLayout)findViewById(R.id.drawer_layout);
		// Back first closes an open drawer, so only a second press leaves. On API 16 and up
		// finishAffinity also closes this task's activities below this one, while older versions
		// can only finish this one.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				finishAffinity();
			}else{
				finish();
			}
		}
	}
	
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		switch (item.getItemId()){
			// Home is already the current screen, so only the drawer closing below happens.
			case R.id.home:{
				break;
			}
			case R.id.profile:{
				SharedPreferences s = getSharedPreferences("Account",MODE_PRIVATE);
				String username= s.getString("username","");
				// The profile screen receives the stored username in the extra named username, the
				// same extra the username tap in shownews uses.
				Intent i=new Intent(getApplicationContext(),UserProfile.class);
				i.putExtra("username",username);
				startActivity(i);
				break;
			}
			case R.id.submit:{
				Intent i=new Intent(this,SubmitNews.class);
				startActivity(i);
				break;
			}
			case R.id.logout:{
				SharedPreferences s = getSharedPreferences("Account",MODE_PRIVATE);
				SharedPreferences.Editor e=s.edit();
				// Logging out resets the stored account type to 0 and blanks the username before
				// showing the sign-in screen. apply writes the change asynchronously.
				e.putInt("type",0);
				e.putString("username","");
				e.apply();
				Intent i=new Intent(this,SignIn.class);
				startActivity(i);
				break;
			}
			case R.id.exit:{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					finishAffinity();
				}else{
					finish();
				}
				break;
			}
		}
		// Every choice ends by closing the drawer, and returning true marks the item as selected.
		DrawerLayout drawer=(DrawerLayout)findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
	
	/**
	 * Click handler for the newer and older buttons. Newer stops at page 1. Older has no upper
	 * limit here, because onPostExecute hides it when a page comes back short.
	 */
	public void morenews(View view){
		switch (view.getId()){
			case R.id.newer:{
				if (page>1){
					page--;
					shownews();
				}
				break;
			}
			case R.id.older:{
				page++;
				shownews();
				break;
			}
		}
	}
	
	/**
	 * Click handler for the three listing buttons. It resets to page 1, highlights the tapped
	 * button in a lighter grey, darkens the other two and points link at the matching endpoint
	 * before refetching.
	 */
	public void changetype(View view){
		page=1;
		view.setBackgroundColor(Color.parseColor("#333333"));
		if (view.getId()==R.id.n){
			type=1;
			Button b1 = (Button)findViewById(R.id.t);
			Button b2 = (Button)findViewById(R.id.p);
			b1.setBackgroundColor(Color.parseColor("#111111"));
			b2.setBackgroundColor(Color.parseColor("#111111"));
			link="http://news-server.example/news160/newsnew.php";
		}
		else if (view.getId()==R.id.t){
			type=2;
			Button b1 = (Button)findViewById(R.id.n);
			Button b2 = (Button)findViewById(R.id.p);
			b1.setBackgroundColor(Color.parseColor("#111111"));
			b2.setBackgroundColor(Color.parseColor("#111111"));
			link="http://news-server.example/news160/newstrending.php";
		}
		else if (view.getId()==R.id.p){
			type=3;
			Button b1 = (Button)findViewById(R.id.t);
			Button b2 = (Button)findViewById(R.id.n);
			b1.setBackgroundColor(Color.parseColor("#111111"));
			b2.setBackgroundColor(Color.parseColor("#111111"));
			link="http://news-server.example/news160/newspopular.php";
		}
		shownews();
	}
	
	/**
	 * Opens the filter dialog. Nothing changes until Submit is tapped, and Cancel leaves all
	 * filters as they were.
	 */
	public void changefilter(View view){
		final Dialog dialog=new Dialog(this);
		dialog.setContentView(R.layout.filterdialog);
		dialog.setTitle("Change Filters");
		// Touching outside does not close the dialog, so only its buttons or Back can.
		dialog.setCanceledOnTouchOutside(false);
		
		final EditText tagtext=(EditText)dialog.findViewById(R.id.tag);
		final Spinner category=(Spinner) dialog.findViewById(R.id.cat);
		final Spinner subcategory=(Spinner) dialog.findViewById(R.id.subcat);
		final Spinner location=(Spinner) dialog.findViewById(R.id.loc);
		// The filter summary view belongs to the activity layout, not the dialog, so it is looked
		// up on the activity.
		final TextView f=(TextView) findViewById(R.id.filters);
		
		category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each named category loads its own string-array resource into the subcategory
				// spinner and shows it. World News and Other hide the spinner. Any other label,
				// such as the placeholder, leaves the spinner as it was.
				String c = parent.getSelectedItem().toString();
				switch (c){
					case "Education":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.education,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Arts":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.arts,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "TV":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.tv,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Movies":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.movies,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Music":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.music,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Sports":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.sports,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Industry":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.industry,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Science":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.science,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Weather":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.weather,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Politics":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.politics,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Finance":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.finance,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "Tech":{
						adapter=ArrayAdapter.createFromResource(MainActivity.this,
							R.array.tech,android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategory.setAdapter(adapter);
						subcategory.setVisibility(View.VISIBLE);
						break;
					}
					case "World News":{
						subcategory.setVisibility(View.INVISIBLE);
						break;
					}
					case "Other":{
						subcategory.setVisibility(View.INVISIBLE);
						break;
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		Button submit=(Button)dialog.findViewById(R.id.submitfilter);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Placeholder selections become empty strings, so the server gets no value for
				// that filter.
				cat=category.getSelectedItem().toString();
				if (cat.equals("Select Category")) cat="";
				// An invisible subcategory spinner is ignored even if it still holds an earlier
				// selection.
				if (subcategory.getVisibility()==View.INVISIBLE ||
					subcategory.getSelectedItem().toString().equals("Select Subcategory")){
					subcat="";
				}
				else subcat=subcategory.getSelectedItem().toString();
				loc=location.getSelectedItem().toString();
				if (loc.equals("Select Location")) loc="";
				tag=tagtext.getText().toString();
				dialog.dismiss();
				// Builds the summary shown on screen: each non-empty filter followed by a comma,
				// then the tag. For example, category Tech with tag phones gives "Tech, phones";
				// with no tag the text ends in ", ".
				String filters="";
				if (!cat.equals("")) filters=filters.concat(cat.concat(", "));
				if (!subcat.equals("")) filters=filters.concat(subcat).concat(", ");
				if (!loc.equals("")) filters=filters.concat(loc).concat(", ");
				filters=filters.concat(tag);
				f.setText(filters);
				shownews();
			}
		});
		Button cancel=(Button) dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Starts a background fetch of the current page. Each call creates and executes a new ShowNews
	 * task.
	 */
	public void shownews() {
		class ShowNews extends AsyncTask<String, Void, String> {
			
			ProgressDialog loading;
			RequestHandler rh = new RequestHandler();
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shows an indeterminate, cancelable progress dialog, which onPostExecute
				// dismisses first.
				loading = ProgressDialog.show(MainActivity.this, "Loading", "Please wait...", true, true);
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				loading.dismiss();
				TextView err = (TextView) findViewById(R.id.err);
				TextView newer = (TextView) findViewById(R.id.newer);
				LinearLayout linearLayout =(LinearLayout) findViewById(R.id.newslist);
				// The list is cleared before parsing, so a failed reply leaves it empty with the
				// error text shown.
				linearLayout.removeAllViews();
				LayoutInflater inflater=LayoutInflater.from(getApplicationContext());
				// Newer is hidden on page 1 because morenews would not go lower.
				if (page==1) newer.setVisibility(View.INVISIBLE);
				else newer.setVisibility(View.VISIBLE);
				try {
					// A reply that is not a JSON object, or that lacks the news array so
					// optJSONArray returns null, throws into the catch below, which shows the
					// exception message in the error line.
					JSONObject jsonRootObject = new JSONObject(result);
					JSONArray jsonArray = jsonRootObject.optJSONArray("news");
					if (jsonArray.length()==0) err.setText("No result found matching your criterion!");
					else err.setText("");
					// a full page holds 15 items; fewer means there is no older page
					TextView older = (TextView) findViewById(R.id.older);
					if (jsonArray.length()<15){
						older.setVisibility(View.INVISIBLE);
					}
					else older.setVisibility(View.VISIBLE);
					// Each entry is inflated from news_item against the list for its layout
					// params, filled in, and then added explicitly because attachToRoot is false.
					for(int i=0; i < jsonArray.length() ; i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String nid=jsonObject.optString("nid");
						String uname=jsonObject.optString("username");
						String news=jsonObject.optString("news");
						String category=jsonObject.optString("category");
						String subcategory=jsonObject.optString("subcategory");
						String location=jsonObject.optString("location");
						String tag=jsonObject.optString("tag");
						String upv=jsonObject.optString("upvote");
						String dnv=jsonObject.optString("downvote");
						
						View convertView	=	inflater.inflate(R.layout.news_item, linearLayout, false);
						
						TextView newsid = (TextView)convertView.findViewById(R.id.nid);
						TextView feedback = (TextView)convertView.findViewById(R.id.feedback);
						TextView username = (TextView)convertView.findViewById(R.id.username);
						TextView newstext = (TextView) convertView.findViewById(R.id.news);
						TextView tagtext = (TextView) convertView.findViewById(R.id.tag);
						TextView upvote = (TextView) convertView.findViewById(R.id.upvote);
						TextView report = (TextView) convertView.findViewById(R.id.report);
						
						newsid.setText(nid);
						// The feedback view stores this user's vote state as a five-character
						// string: index 0 is the upvote flag and index 4 the report flag, each '0'
						// or '1'. It defaults to "0,0,0" when the key is absent.
						feedback.setText(jsonObject.optString("feedback","0,0,0"));
						username.setText("Reported by : ".concat(uname));
						newstext.setText(news);
						tagtext.setText(tag);
						// The count gets the prefix "+ " so the upvote handler can parse it back
						// with substring(2).
						upvote.setText("+ ".concat(upv));
						
						upvote.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Relies on the upvote view sitting two levels below the item's
								// LinearLayout, which is where the nid and feedback views are
								// found.
								LinearLayout l = (LinearLayout)v.getParent().getParent();
								TextView t = (TextView)l.findViewById(R.id.nid);
								String nid = t.getText().toString();
								TextView t1 = (TextView)l.findViewById(R.id.feedback);
								String feedback = t1.getText().toString();
								// Votes once per displayed item. With feedback "0,0,0" a tap sends
								// the upvote, stores "1,0,0" and turns "+ 12" into "+ 13". Later
								// taps read 1 and do nothing.
								int u = feedback.charAt(0)-'0';
								if (u==0) {
									votenews('u',nid);
									t1.setText("1".concat(feedback.substring(1)));
									TextView upvote = (TextView)l.findViewById(R.id.upvote);
									int up = Integer.parseInt(upvote.getText().toString().substring(2));
									upvote.setText("+ ".concat(Integer.toString(up+1)));
								}
							}
						});
						
						report.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LinearLayout l = (LinearLayout)v.getParent().getParent();
								TextView t = (TextView)l.findViewById(R.id.nid);
								String nid = t.getText().toString();
								TextView t1 = (TextView)l.findViewById(R.id.feedback);
								String feedback = t1.getText().toString();
								// Reporting follows the same pattern using index 4: "0,0,0"
								// becomes "0,0,1" and the label changes to Reported, so a second
								// tap sends nothing.
								int r = feedback.charAt(4)-'0';
								if (r==0) {
									votenews('r',nid);
									t1.setText(feedback.substring(0,4).concat("1"));
									TextView report = (TextView)l.findViewById(R.id.report);
									report.setText("Reported");
								}
							}
						});
						username.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TextView t=(TextView)v;
								String username=t.getText().toString();
								// Strips the display prefix to recover the raw username for the
								// profile screen.
								username=username.replace("Reported by : ","");
								Intent i=new Intent(getApplicationContext(),UserProfile.class);
								i.putExtra("username",username);
								startActivity(i);
							}
						});
						linearLayout.addView(convertView);
					}
				} catch (Exception e) {
					err.setText(e.getMessage());
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				// Runs off the main thread and reads the query fields as they are at that moment.
				// The tag is trimmed before sending, and the stored username goes along with the
				// filters.
				HashMap<String, String> data = new HashMap<>();
				data.put("page", Integer.toString(page));
				data.put("category", cat);
				data.put("subcategory", subcat);
				data.put("location", loc);
				data.put("tag", tag.trim());
				data.put("username", getSharedPreferences("Account",MODE_PRIVATE).getString("username",""));
				return rh.sendPostRequest(link,data);
			}
		}
		
		new ShowNews().execute();
	}
	
	/**
	 * Posts one feedback action for news item nid. c 'u' sends u=1, r=0 and c 'r' sends u=0, r=1;
	 * any other char leaves both at their default 0.
	 */
	public void votenews(final char c, final String nid) {
		class VoteNews extends AsyncTask<String, Void, String> {
			
			int u,r;
			RequestHandler rh = new RequestHandler();
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (c=='u'){
					u=1;r=0;
				}
				if (c=='r'){
					u=0;r=1;
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				TextView err = (TextView) findViewById(R.id.err);
				// The server's reply, whatever it is, is shown in the feed screen's error line.
				err.setText(result);
			}
			
			@Override
			protected String doInBackground(String... params) {
				
				HashMap<String, String> data = new HashMap<>();
				data.put("nid",nid);
				data.put("u",Integer.toString(u));
				data.put("r",Integer.toString(r));
				data.put("username",getSharedPreferences("Account",MODE_PRIVATE).getString("username",""));
				return rh.sendPostRequest("http://news-server.example/news160/feedback.php",data);
			}
		}
		
		new VoteNews().execute();
	}
	
}
