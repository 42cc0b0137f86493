package com.weldatec.PicoReddit;

/**
 * A bookmark stored in "redditb". isFeed marks an article page, opened again as an article.
 */
public class Bookmark
{
	public String title;
	public String url;
	public int recordId;
	public boolean isFeed;

	public Bookmark(String title, String url, int recordId, boolean isFeed)
	{
		this.title = title;
		this.url = url;
		this.recordId = recordId;
		this.isFeed = isFeed;
	}
}
