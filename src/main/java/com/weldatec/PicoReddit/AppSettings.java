package com.weldatec.PicoReddit;

/**
 * The settings. The fields from connectionPort to hasStartImage are record 1 of "reddits", in the
 * order the PicoReddit constructor reads them and saveSettings writes them; the rest hold for one
 * run.
 */
public class AppSettings
{
	// choice index: 0 is port 80, 1 is 8080
	public byte connectionPort = 0;
	public int maxSmsLength = 140;
	public long totalBytes = 0;
	public long statsStart = 0;
	// 0 to 11; -1 until the first start has stamped it
	public int lastMonth = -1;
	public long monthBytes = 0;
	public String twitterAccount = "";
	// bit 1: the first run is done
	public int stateFlags = 0;
	// bit 1: a list can't give a row its own font
	public int deviceFlags = 0;
	public boolean showImages = true;
	public boolean showThumbnails = false;
	public boolean animatedGifs = true;
	public int postsPerListing = 10;
	public String homePage = "";
	public boolean cookiesEnabled = true;
	public boolean identifyAsFirefox = false;
	public byte timeRange = 0;
	public boolean useCache = false;
	// live pages that keep their answer for "Save page"
	public int cacheLimit = 5;
	public boolean requireSelect = false;
	public boolean cacheEnabled = true;
	// 0 small, 1 medium, 2 large
	public int fontSize = 1;
	public boolean javaScriptEnabled = false;
	public boolean notifyRead = false;
	public int smsCount = 0;
	public boolean saveFormData = false;
	public boolean topBottomCommands = false;
	public boolean captureAsImage = true;
	public boolean sendAnonymously = false;
	// the gateway every request goes to
	public String serverString = "http://proxy.vendor.example/";
	public boolean startOffline = false;
	public int historyLimit = 0;
	public boolean hasStartImage = false;

	public String[] supportedContentTypes;
	public boolean supportsGif;
	public boolean supportsJpeg;
	public boolean exactMatch = false;
	public boolean openInBrowser = false;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public int sendOptions = 0;
	public boolean deferDisplay = false;
	public boolean localAnchors = true;
	public boolean collectItems = true;
}
