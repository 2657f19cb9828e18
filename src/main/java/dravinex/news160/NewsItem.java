/*
 * Plain holder for one news entry, with every field kept as a string, including the vote counts.
 * The constructor sets all nine fields in the order of its parameters, and their names match the
 * JSON keys MainActivity reads per item.
 */
package dravinex.news160;

public class NewsItem {
	String nid;
	String username;
	String news;
	String category;
	String subcategory;
	String location;
	String tag;
	String upvote;
	String downvote;
	
	NewsItem(String nid,String username,String news,String category, String subcategory,String location,
	         String tag,String upvote,String downvote){
		this.nid=nid;
		this.username=username;
		this.news=news;
		this.category=category;
		this.subcategory=subcategory;
		this.location=location;
		this.tag=tag;
		this.upvote=upvote;
		this.downvote=downvote;
	}
	
}
