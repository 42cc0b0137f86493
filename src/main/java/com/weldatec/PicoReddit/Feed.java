package com.weldatec.PicoReddit;

/**
 * A subreddit: the name shown and the subreddit it reads, stored in "redditf".
 */
public class Feed
{
	public String title;
	public String url;
	public int recordId;

	public Feed(String title, String url, int recordId)
	{
		this.title = title;
		this.url = url;
		this.recordId = recordId;
	}

	/**
	 * The subreddit's feed, in the form of the front page's http://www.reddit.com/.rss
	 */
	public String getUrl()
	{
		return "http://www.reddit.com/r/" + url + "/.rss";
	}
}
