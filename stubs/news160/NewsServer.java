// Stand-in for the app's PHP news server (http://news-server.example/news160/*.php), news kept in memory.
package news160;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

public class NewsServer {
	static final String[] FIELDS={"nid","username","news","category","subcategory","location","tag","upvote","downvote"};
	public final List<Map<String,String>> news=new ArrayList<>();
	final Map<String,String> accounts=new HashMap<>();
	final HttpServer server;
	
	public NewsServer(int port,String... users) throws IOException {
		for (String u:users) accounts.put(u.split(":")[0],u.split(":")[1]);
		server=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
		server.createContext("/news160/",this::handle);
		server.start();
	}
	
	public static void main(String[] args) throws IOException {
		new NewsServer(Integer.parseInt(args[0]),Arrays.copyOfRange(args,1,args.length));
	}
	
	public int port(){
		return server.getAddress().getPort();
	}
	
	public void stop(){
		server.stop(0);
	}
	
	void handle(HttpExchange ex) throws IOException {
		Map<String,String> p=new HashMap<>();
		for (String pair:new String(ex.getRequestBody().readAllBytes(),"UTF-8").split("&")){
			String[] kv=pair.split("=",2);
			if (kv.length==2) p.put(URLDecoder.decode(kv[0],"UTF-8"),URLDecoder.decode(kv[1],"UTF-8"));
		}
		String reply=reply(ex.getRequestURI().getPath().replace("/news160/",""),p);
		byte[] body=String.valueOf(reply).getBytes("UTF-8");
		ex.sendResponseHeaders(reply==null?404:200,body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
	
	public synchronized String reply(String page,Map<String,String> p){
		String username=p.getOrDefault("username","");
		switch (page){
			case "newsnew.php": return feed(p,(a,b)->0);
			case "newstrending.php": return feed(p,Comparator.comparingInt(n->num(n,"downvote")-num(n,"upvote")));
			case "newspopular.php": return feed(p,Comparator.comparingInt(n->-num(n,"upvote")));
			case "profile.php": return json(filter(Map.of("profile",username)),username);
			case "signin.php":
				String password=p.getOrDefault("password","");
				return !password.isEmpty() && password.equals(accounts.get(username))?"success":"Invalid username or password";
			case "submitnews.php":
				if (p.getOrDefault("news","").trim().isEmpty()) return "News is empty";
				Map<String,String> n=new HashMap<>();
				for (String f:FIELDS) n.put(f,p.getOrDefault(f,""));
				n.putAll(Map.of("nid",""+(news.size()+1),"upvote","0","downvote","0"));
				news.add(n);
				return "News submitted";
			case "feedback.php":
				int nid=num(p,"nid");
				if (nid<1 || nid>news.size()) return "No such news";
				Map<String,String> voted=news.get(nid-1);
				voted.put("upvote",""+(num(voted,"upvote")+num(p,"u")));
				voted.put("downvote",""+(num(voted,"downvote")+num(p,"r")));
				for (String f:new String[]{"u","r"}) if (num(p,f)>0) voted.put(username+" "+f,"1");
				return "Thanks for your feedback";
		}
		return null;
	}
	
	String feed(Map<String,String> p,Comparator<Map<String,String>> order){
		List<Map<String,String>> l=filter(p);
		l.sort(order);
		int from=Math.min((Math.max(num(p,"page"),1)-1)*15,l.size());
		return json(l.subList(from,Math.min(from+15,l.size())),p.getOrDefault("username",""));
	}
	
	// newest first; an empty value filters nothing, the tag matches when the news' tag contains it
	List<Map<String,String>> filter(Map<String,String> p){
		List<Map<String,String>> l=new ArrayList<>();
		for (int i=news.size()-1;i>=0;i--){
			Map<String,String> n=news.get(i);
			boolean ok=!p.containsKey("profile") || n.get("username").equals(p.get("profile"));
			for (String f:new String[]{"category","subcategory","location"})
				ok&=p.getOrDefault(f,"").isEmpty() || n.get(f).equals(p.get(f));
			if (ok && n.get("tag").toLowerCase().contains(p.getOrDefault("tag","").toLowerCase())) l.add(n);
		}
		return l;
	}
	
	static String json(List<Map<String,String>> l,String user){
		StringBuilder sb=new StringBuilder();
		for (Map<String,String> n:l){
			sb.append(sb.length()==0?"{":",{");
			for (String f:FIELDS) sb.append(f.equals("nid")?"\"":",\"").append(f).append("\":\"")
				.append(n.get(f).replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n")).append('"');
			sb.append(",\"feedback\":\"").append(n.getOrDefault(user+" u","0")+",0,"+n.getOrDefault(user+" r","0")).append("\"}");
		}
		return "{\"news\":["+sb+"]}";
	}
	
	static int num(Map<String,String> m,String key){
		try { return Integer.parseInt(m.get(key).trim()); } catch (Exception e){ return 0; }
	}
}
