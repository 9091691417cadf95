/*
 * Turns an Ultraseek result page into items, one line per call to parse, keeping state in fields
 * between calls, so lines must arrive in page order. Until a line containing "Sites:" is seen, it
 * collects page-level data: related-content and banner-ad blocks, the next-page link, the total
 * hit count, similar queries and collection id/name pairs, each returned as a GenericItem. After
 * that it gathers URL, title, score, size, date and summary lines into fields and emits a DocItem
 * when a blank line or a "Collections:" line closes a hit.
 */
package ixnotia.sa.parser;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;

/**
 *   Parse the result page returned by ultraseek, one line at a time
 */

public class UltraseekParser extends GenericParser
{
	//some labels
	private static String label_ad           = "Ad:"; 
	private static String label_end_ad       = "EndAd:"; 
	private static String label_query        = "Query:";
	private static String label_totalhit     = "Number:";
	private static String label_next_result  = " Results:";
	private static String label_url          = "URL:";
	private static String label_title        = "Title:";
	private static String label_sites        = "Sites:";
	private static String label_score        = "Score:";
	private static String label_size         = "Size:";
	private static String label_summary      = "Summary:";
	private static String label_id           = "ID:";
	private static String label_name         = "Name:";
	private static String label_collections  = "Collections:";
	private static String label_date         = "Date:";
	/**
	 * Labels are matched case-insensitively; hit fields and block markers must start the line,
	 * while the next-page, hit-count, collection, related-query, ID, Name and Sites labels may
	 * appear anywhere in it.
	 */
	private static String label_related_query   = "Related Query:";
	private static String label_related_content = "Related content:";
	private static String label_end_related_content = "End related content:";

	//some flags
	private boolean found_start = false;
	/**
	 * Once set it stays true, so every later line containing "ID:" or "Name:" is read as
	 * collection data until hits begin.
	 */
	private boolean found_collections = false;
        /**
         * Ad and related-content blocks span several lines: the opening label raises the start
         * flag and begins a fresh buffer, following lines are appended, and the end marker lowers
         * start and raises end; a later opening label resets the pair and starts again.
         */
        private boolean found_ad_start = false;
        private boolean found_ad_end = false;
        private boolean found_related_content_start = false;
	private boolean found_related_content_end = false;

	//bufferes
	private StringBuffer ad_str_buf = new StringBuffer();
	private StringBuffer related_content_str_buf = new StringBuffer();
	
	//some local variables to store stuff
	private String topic_url;
	private String topic_title;
	private String url;
	private String title;
	private String score;
	private String size;
	private String summary;
	private String date;
	private String col_id;
	private String col_name;
	private String similar_term;  
		
	/**
	 * Numeric score of the current hit, e.g. "Score: 85%" gives 85; reset to 0 after each DocItem
	 * is emitted, and left unchanged when the score does not parse.
	 */
	private int rank;  //used for converting score

	//local constants
	static final String [] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct.", "Nov", "Dec"};

	/**
	 * Returns at most one item per line: when several branches fire on the same line, each later
	 * assignment to result replaces the earlier one.
	 */
	public Item[] parse(String line) throws ParseException
	{
		Item result=null;
		String src_id = this.getSourceID();	
		String hostport = this.getHostPort();
		
		try{
			// found_start is never cleared in this class, so after "Sites:" the page-level
			// branches below are no longer checked.
			if(found_start) //true after Sites: appears
			{
				int pos;

				//url
				if((pos=line.toLowerCase().indexOf(label_url.toLowerCase())) ==0)
				{
					url = line.substring(pos+label_url.length()).trim();

					//prepend http:// if the url doesn't contain it
					if (url.toLowerCase().indexOf("http://") == -1)  //e.g. not /pages/page2.html
					{
						if (url.charAt(0) == '/')
						    url = "http://" + hostport + url;
						else  //http://localhost/infoseekdocs/relative.html
						    {
						    String docurl = this.getDocURL().getFile();
						    int pos2;
						    if ((pos2 = docurl.lastIndexOf("/")) != -1)
							url = "http://"+hostport+docurl.substring(0,pos2+1) + url;
						    else
							url = "http://"+hostport + url;
						    }
					}
				}
				//title
				else if((pos=line.toLowerCase().indexOf(label_title.toLowerCase())) ==0){
					title = line.substring(pos+label_title.length()).trim();
				}
				//score
				else if((pos=line.toLowerCase().indexOf(label_score.toLowerCase())) ==0){
					score = line.substring(pos+label_score.length()).trim();
					try{
					// Drops the last character, the percent sign in "85%", before parsing; a
					// failed parse is only logged.
					rank =
					    Integer.parseInt(score.substring(0,score.length()-1));
					}catch(Exception e)
					    {
					    Log.error_log.println("Error parsing score : " + score + " from " + this.getDocURL());
					    }
				}
				//size
				else if((pos=line.toLowerCase().indexOf(label_size.toLowerCase())) ==0){
					size = line.substring(pos+label_size.length()).trim();
				}
				//date
				else if((pos=line.toLowerCase().indexOf(label_date.toLowerCase())) ==0){
					date = line.substring(pos+label_date.length()).trim();
				}
				//summary
				else if((pos=line.toLowerCase().indexOf(label_summary.toLowerCase())) ==0){
					summary = line.substring(pos+label_summary.length()).trim();
				}
				else if( (line.length()==0) || ((line.toLowerCase().indexOf(label_collections.toLowerCase())) ==0))
				{ //the empty "\n" after each topic link, or "Collections:"
					// A blank or "Collections:" line with no pending URL emits nothing; after
					// emitting, all hit fields are cleared so values do not carry into the next
					// hit.
					if (url != null)
					{ 
						result = new DocItem(url, title, summary, score, size, date,src_id);
						result.setRank(rank);
						//fill in to result
						url = title = summary = score = size = date = null; rank = 0; //reset
					}
				}

			}
			else {
				//grab content related to search term/phrase
				if (!found_related_content_end && found_related_content_start)
				{
				  int pos;
				  // The block also ends on the "Sites:" line, which in this same call sets
				  // found_start further down.
				  if (((pos = line.toLowerCase().indexOf(label_end_related_content.toLowerCase())) == 0) || ((pos = line.toLowerCase().indexOf(label_sites.toLowerCase())) == 0))  //end marker.
				    {
					found_related_content_end = true;
					found_related_content_start = false;
					String str = related_content_str_buf.toString();
					result = new GenericItem("Related content", src_id, str,
					    src_id);
				   }
				   else
				     related_content_str_buf.append(line);
				}
                                //grab info about related content of search phrase, if exists
                                else if ((!found_related_content_start) && (line.toLowerCase().indexOf(label_related_content.toLowerCase()) == 0))
				{
				    found_related_content_start = true;
				    found_related_content_end = false;
				    related_content_str_buf = new StringBuffer();  //reallocate
				    int pos = line.toLowerCase().indexOf(label_related_content.toLowerCase());
				    // Text after the label on the opening line becomes the start of the block.
				    related_content_str_buf.append(line.substring(pos+label_related_content.length()));
				}

				//grab banner ads
				if (!found_ad_end && found_ad_start)
				{
				   int pos;
				   //endad is either EndAd or Query of a next start
				   if (((pos = line.toLowerCase().indexOf(label_end_ad.toLowerCase())) == 0) || ((pos = line.toLowerCase().indexOf(label_query.toLowerCase())) == 0))  //end marker.
				   {
					// A "Query:" line also closes an ad, so an ad without an "EndAd:" marker is
					// still captured.
					found_ad_end = true;
					found_ad_start = false;

					String str = ad_str_buf.toString();
					// Ads containing a form are logged and dropped.
					if (str.toLowerCase().indexOf("<form") == -1) //not a buggy form, a true image with link
					{
					try {
					int startpos = 0;
					int endpos = 0;
					StringBuffer sb = new StringBuffer();
					String relative_url;
					String tag = "src=\"";
					// make every relative src="..." absolute
					while ((startpos = str.toLowerCase().indexOf(tag,endpos)) != -1)
					   {
					     sb.append(str.substring(endpos,startpos));
					     endpos = str.indexOf("\"",startpos+tag.length());
					     if (endpos == -1)  //quotes not closed
					       {
						 // With an unclosed quote, endpos falls back to the tag start, so the rest
						 // of the string, tag included, is copied unchanged after the loop.
						 endpos = startpos;
						 break;
					       }
					     relative_url = str.substring(startpos+tag.length(),endpos);
					     if (relative_url.toLowerCase().indexOf("http:") == -1)  //don't include http:
						relative_url = "http://" + hostport + relative_url;
					     sb.append(tag + relative_url);
					   }
					sb.append(str.substring(endpos));
					 
					// The rewritten markup passes through WebUtil.setTarget with "banner_ad"
					// before being wrapped as the ad item.
					result = new GenericItem("ad", src_id, WebUtil.setTarget(sb.toString(),"banner_ad"), src_id);
					} catch (Exception e) 
					   {
					   Log.error_log.println("Error parsing out ad from " + this.getSourceID());
					   }
					}
					else Log.trace_log.println("Ignore form ad from " + this.getSourceID());
				   } else
				     ad_str_buf.append(line);
				}
				//grab info about related ad stuff, if exists
				else if (!found_ad_start && (line.toLowerCase().indexOf(label_ad.toLowerCase()) == 0))
				{
				    found_ad_start = true;
				    found_ad_end = false;
				    ad_str_buf = new StringBuffer();  //reallocate
				    int pos = line.toLowerCase().indexOf(label_ad.toLowerCase());
				    ad_str_buf.append(line.substring(pos+label_ad.length()));
				}

				//next page
				int pos;
				if((pos=line.toLowerCase().indexOf(label_next_result.toLowerCase())) != -1)
				{
					//line: Next 20 Results: <url of the next page>
					if(line.toLowerCase().indexOf("Next".toLowerCase()) == 0){
						String next_result = line.substring(pos+label_next_result.length()).trim();
						if (next_result.toLowerCase().indexOf("http://") == -1)
							next_result = "http://" + hostport + next_result;
						result = new GenericItem("Next Page", this.getSourceID(), next_result, this.getSourceID());
					}
				}else if((pos=line.toLowerCase().indexOf(label_totalhit.toLowerCase())) != -1){
					result = new GenericItem("total number of hits", this.getSourceID(), 
						line.substring(pos+label_totalhit.length()).trim(), this.getSourceID());
				}else if((pos=line.toLowerCase().indexOf(label_collections.toLowerCase())) !=-1){ //handle collection
					found_collections = true;	
				}else if((pos=line.toLowerCase().indexOf(label_related_query.toLowerCase())) != -1){  //similar query
					similar_term = line.substring(pos+label_related_query.length()).trim();
					result = new GenericItem("Similar searches", similar_term, similar_term, this.getSourceID());
				}

				if(found_collections) {
					if((pos=line.toLowerCase().indexOf(label_id.toLowerCase())) !=-1){
						// col_id is held until the next "Name:" line, which emits the collection
						// item pairing that id with the name.
						col_id = line.substring(pos+label_id.length()).trim();
					}else if((pos=line.toLowerCase().indexOf(label_name.toLowerCase())) !=-1){
						col_name = line.substring(pos+label_name.length()).trim();
						result = new GenericItem("collection", col_id, col_name,
						    this.getSourceID());
					}
				}

				//mark the beginning of result docs
				if((pos=line.toLowerCase().indexOf(label_sites.toLowerCase())) !=-1){
					// Checked last, so the "Sites:" line itself is still handled by the page-level
					// branches above.
					found_start = true;
				}
			}
		}catch(StringIndexOutOfBoundsException e){
			// Only string index errors, such as an empty URL, become ParseException, with the
			// offending line in the message.
			throw new ParseException(src_id + " parsing error " + WebUtil.line_separator + line);
		}

		if (result != null)
			Log.trace_log.println(Log.LOG_LEVEL_ALL, src_id + " parse out " + result.getAttribute() +": "+result.toString());
		return	WebUtil.makeResults(result);
	}
}
