/*
 * Robolectric tests that seed the in-memory NewsServer directly through reply(), using the same
 * page names the app posts to. They then start activities, click views and poll until the expected
 * text appears. Shared preferences carry the signed-in account between screens. A new server for
 * each test means every test's seeded news are numbered from 1.
 */
package dravinex.news160;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import news160.NewsServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

// Each screen's jobs against the server stand-in, reached through the proxy settings.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	NewsServer server;
	
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back through port(); the only account is
		// alice with password secret.
		server = new NewsServer(0, "alice:secret");
		// HttpURLConnection sends plain http requests through this proxy, so the app's requests to
		// its fixed host reach the local server without changing app code.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
	}
	
	@After
	public void stopServer() {
		server.stop();
	}
	
	void submit(String... values) {
		Map<String, String> data = new HashMap<>();
		String[] keys = {"username", "news", "category", "subcategory", "location", "tag"};
		// Values fill the keys in order, so shorter calls leave the later fields out, and the
		// server stores those as empty.
		for (int i = 0; i < values.length; i++) data.put(keys[i], values[i]);
		server.reply("submitnews.php", data);
	}
	
	void vote(int nid, int u, int r) {
		// u adds to the news' upvote count and r to its downvote (report) count.
		server.reply("feedback.php", Map.of("nid", "" + nid, "u", "" + u, "r", "" + r));
	}
	
	static SharedPreferences account() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Account", Context.MODE_PRIVATE);
	}
	
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
	
	static void waitFor(BooleanSupplier done) throws Exception {
		// Polls up to 500 times, sleeping 10 ms for the background task and advancing the paused
		// main looper so onPostExecute runs; the final assert fails the test after about 5 s.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(done.getAsBoolean());
	}
	
	static String feed(MainActivity a) {
		String s = "";
		ViewGroup list = a.findViewById(R.id.newslist);
		// Joins each row's news text in list order, e.g. rows b, c, a give "b c a".
		for (int i = 0; i < list.getChildCount(); i++) s += " " + ((TextView) list.getChildAt(i).findViewById(R.id.news)).getText();
		return s.trim();
	}
	
	static void show(MainActivity a, int button, String expected) throws Exception {
		a.findViewById(button).performClick();
		waitFor(() -> feed(a).equals(expected));
	}
	
	// an empty feed waits for its message
	static MainActivity startFeed(Intent i, String expected) throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		// The list is also empty before the reply arrives, so an empty expectation must wait for
		// the no-result message, or it would pass too early.
		waitFor(() -> feed(a).equals(expected)
			&& (!expected.isEmpty() || text(a, R.id.err).equals("No result found matching your criterion!")));
		return a;
	}
	
	static String next(MainActivity a, int item) {
		((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		// Gives the started activity's short class name and its username extra, e.g. ".UserProfile
		// alice"; a missing extra gives "null".
		return i.getComponent().getShortClassName() + " " + i.getStringExtra("username");
	}
	
	@Test
	public void feedStartsOnTrendingAndGreets() throws Exception {
		submit("bob", "b", "", "", "", "rain");
		vote(1, 2, 0);
		account().edit().putString("username", "alice").commit();
		MainActivity a = startFeed(null, "b");
		assertEquals("Reported by : bob rain + 2 Welcome, alice", text(a, R.id.username) + " " + text(a, R.id.tag) + " "
			+ text(a, R.id.upvote) + " " + text(a, R.id.welcometext));
	}
	
	// trending b c a, new c b a, popular a b c
	void threeVoted() {
		submit("alice", "a");
		submit("bob", "b");
		submit("bob", "c");
		// a gets 3 up and 3 down, b 1 up, c none. Trending sorts by down minus up (b -1, then c
		// and a at 0 in newest-first order) and popular by upvotes (3, 1, 0).
		vote(1, 3, 3);
		vote(2, 1, 0);
	}
	
	@Test
	public void typesReloadInTheirOwnOrder() throws Exception {
		threeVoted();
		MainActivity a = startFeed(null, "b c a");
		show(a, R.id.n, "c b a");
		show(a, R.id.p, "a b c");
		// Expects the selected type's button drawn 0xFF333333 and the others 0xFF111111.
		assertEquals(0xFF333333, ((ColorDrawable) a.findViewById(R.id.p).getBackground()).getColor());
		assertEquals(0xFF111111, ((ColorDrawable) a.findViewById(R.id.n).getBackground()).getColor());
	}
	
	@Test
	public void olderAndNewerPageFifteenAtATime() throws Exception {
		String newest = "n2";
		for (int i = 1; i <= 16; i++) {
			submit("bob", "n" + i);
			// Sixteen news give a first page of n16 down to n2 (15 items) and a second page
			// holding only n1.
			if (i > 2) newest = "n" + i + " " + newest;
		}
		MainActivity a = startFeed(null, newest);
		assertFalse(a.findViewById(R.id.newer).isShown());
		show(a, R.id.older, "n1");
		assertFalse(a.findViewById(R.id.older).isShown());
		show(a, R.id.newer, newest);
		assertTrue(a.findViewById(R.id.older).isShown());
	}
	
	static void filter(MainActivity a, int cat, int subcat, int button) throws Exception {
		a.findViewById(R.id.filter).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.cat)).setSelection(cat);
		// A category change reloads the subcategory list, so wait until that spinner's visibility
		// matches whether a subcategory is wanted.
		waitFor(() -> d.findViewById(R.id.subcat).isShown() == subcat > 0);
		if (subcat > 0) ((Spinner) d.findViewById(R.id.subcat)).setSelection(subcat);
		((Spinner) d.findViewById(R.id.loc)).setSelection(1);
		((EditText) d.findViewById(R.id.tag)).setText("final");
		d.findViewById(button).performClick();
	}
	
	@Test
	public void filterShowsOnlyMatchingNewsAndCancelChangesNothing() throws Exception {
		submit("bob", "match", "Sports", "Cricket", "Asia", "Final Day");
		submit("bob", "elsewhere", "Sports", "Cricket", "Europe", "final");
		submit("bob", "untagged", "Sports", "Cricket", "Asia");
		MainActivity a = startFeed(null, "untagged elsewhere match");
		// The summary check shows that positions 6, 2 and location 1 mean Sports, Cricket and
		// Asia. The tag "final" matches "Final Day" regardless of case, but the Europe news and
		// the untagged one are excluded.
		filter(a, 6, 2, R.id.submitfilter);
		assertEquals("Sports, Cricket, Asia, final", text(a, R.id.filters));
		waitFor(() -> feed(a).equals("match"));
		// Cancel must leave the summary, and so the applied filter, as it was.
		filter(a, 13, 0, R.id.cancel);
		assertEquals("Sports, Cricket, Asia, final", text(a, R.id.filters));
	}
	
	@Test
	public void upvoteAndReportCountOnceAlsoAfterAReload() throws Exception {
		submit("bob", "b");
		MainActivity a = startFeed(null, "b");
		// Each button is tapped twice; the expected text shows that the second tap counts for
		// nothing.
		for (int id : new int[] {R.id.upvote, R.id.upvote, R.id.report, R.id.report}) a.findViewById(id).performClick();
		assertEquals("+ 1 Reported", text(a, R.id.upvote) + " " + text(a, R.id.report));
		waitFor(() -> server.news.get(0).get("downvote").equals("1"));
		View old = a.findViewById(R.id.upvote);
		a.findViewById(R.id.n).performClick();
		// Waits until the New reload has replaced the row, so the next taps reach the new views.
		waitFor(() -> a.findViewById(R.id.upvote) != old);
		for (int id : new int[] {R.id.upvote, R.id.report}) a.findViewById(id).performClick();
		assertEquals("+ 1 Report", text(a, R.id.upvote) + " " + text(a, R.id.report));
	}
	
	@Test
	public void drawerItemsAndBack() throws Exception {
		account().edit().putInt("type", 1).putString("username", "alice").commit();
		MainActivity a = startFeed(null, "");
		assertEquals(".UserProfile alice", next(a, R.id.profile));
		assertEquals(".SubmitNews null", next(a, R.id.submit));
		assertEquals(".SignIn null", next(a, R.id.logout));
		// Logout is expected to reset type to 0 and the username to an empty string.
		assertEquals("0 ", account().getInt("type", 1) + " " + account().getString("username", null));
		DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.START, false);
		// The first Back only closes the open drawer; the second finishes the activity.
		a.onBackPressed();
		waitFor(() -> {
			drawer.computeScroll(); // the closing slide moves on each frame
			return !drawer.isDrawerOpen(Gravity.START);
		});
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		a = startFeed(null, "");
		((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.exit, 0);
		assertTrue(a.isFinishing());
	}
	
	static SignIn signIn(String username, String password) {
		SignIn s = Robolectric.setupActivity(SignIn.class);
		((EditText) s.findViewById(R.id.username)).setText(username);
		((EditText) s.findViewById(R.id.password)).setText(password);
		s.findViewById(R.id.signin).performClick();
		return s;
	}
	
	@Test
	public void rightPasswordSignsIn() throws Exception {
		SignIn s = signIn("alice", "secret");
		// Sign-in finishes after starting MainActivity, and that intent is then used to start the
		// feed.
		waitFor(s::isFinishing);
		MainActivity a = startFeed(shadowOf(s).getNextStartedActivity(), "");
		assertEquals("Welcome, alice", text(a, R.id.welcometext));
		assertEquals(1, account().getInt("type", 0));
	}
	
	@Test
	public void wrongPasswordShowsTheReply() throws Exception {
		SignIn s = signIn("alice", "wrong");
		waitFor(() -> text(s, R.id.err).equals("Invalid username or password"));
		assertNull(shadowOf(s).getNextStartedActivity());
		assertEquals(0, account().getInt("type", 0));
	}
	
	@Test
	public void signInOpensTheFeedWhenSignedIn() throws Exception {
		account().edit().putInt("type", 1).commit();
		SignIn s = Robolectric.setupActivity(SignIn.class);
		assertTrue(s.isFinishing());
		startFeed(shadowOf(s).getNextStartedActivity(), "");
	}
	
	static SubmitNews submit(String news, int cat, int subcat) throws Exception {
		SubmitNews s = Robolectric.setupActivity(SubmitNews.class);
		((EditText) s.findViewById(R.id.news)).setText(news);
		((Spinner) s.findViewById(R.id.cat)).setSelection(cat);
		waitFor(() -> s.findViewById(R.id.subcat).isShown() == subcat > 0);
		if (subcat > 0) ((Spinner) s.findViewById(R.id.subcat)).setSelection(subcat);
		((Spinner) s.findViewById(R.id.loc)).setSelection(1);
		((EditText) s.findViewById(R.id.tag)).setText("final");
		s.findViewById(R.id.submit).performClick();
		return s;
	}
	
	@Test
	public void submittedNewsReachesTheServerAndTheFeed() throws Exception {
		account().edit().putString("username", "alice").commit();
		submit("bob", "older");
		SubmitNews s = submit("Rain", 6, 2);
		waitFor(s::isFinishing);
		// News 2 is the one just submitted; its username comes from the stored account.
		assertEquals("alice", server.news.get(1).get("username"));
		MainActivity a = startFeed(null, "Rain older");
		filter(a, 6, 2, R.id.submitfilter);
		waitFor(() -> feed(a).equals("Rain"));
	}
	
	@Test
	public void emptyNewsShowsTheReplyAndStoresNothing() throws Exception {
		// Category 13 must have no subcategories, since the helper waits for the subcategory
		// spinner to hide.
		SubmitNews s = submit("", 13, 0);
		waitFor(() -> text(s, R.id.err).equals("News is empty"));
		assertFalse(s.isFinishing());
		assertTrue(server.news.isEmpty());
	}
	
	@Test
	public void reporterTapOpensAProfileOfTheirNewsAlone() throws Exception {
		threeVoted();
		MainActivity a = startFeed(null, "b c a");
		a.findViewById(R.id.username).performClick();
		UserProfile p = Robolectric.buildActivity(UserProfile.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Only bob's news are listed, newest first, with their upvotes: c has 0 and b has 1.
		waitFor(() -> text(p, R.id.newslist).equals("c   + 0\n\nb   + 1\n\n"));
		assertEquals("bob", text(p, R.id.username));
	}
}
