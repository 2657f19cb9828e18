/*
 * Posts a map form-encoded over HTTP and returns the whole reply body as one string, for the
 * screens' background tasks to act on.
 */
package dravinex.news160;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class RequestHandler {
	
	// posts the data form-encoded and returns the reply, or what went wrong
	public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
		try {
			String data="";
			// Pairs are joined with & in the map's iteration order, each key and value
			// URL-encoded, e.g. {a=1, b=x y} gives a=1&b=x+y.
			for (Map.Entry<String, String> e : postDataParams.entrySet())
				data=data.concat(data.isEmpty()?"":"&").concat(URLEncoder.encode(e.getKey(),"UTF-8"))
					.concat("=").concat(URLEncoder.encode(e.getValue(),"UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(data.getBytes("UTF-8"));
			os.close();
			Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		} catch (Exception e) {
			// Errors, including an HTTP error status, come back as the exception's message, or
			// "null" when it has none.
			return String.valueOf(e.getMessage());
		}
	}
}
