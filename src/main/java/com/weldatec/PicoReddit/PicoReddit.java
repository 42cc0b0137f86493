/*
 * Runs a reddit reader as a MIDlet. The constructor loads settings, bookmarks, subreddits,
 * contacts, saved pages and visited links from record stores, and most later screen changes come
 * from the two commandAction methods, which dispatch on the screen or item that raised a command.
 * Requests go through a FetchThread worker: startWorker creates it, the write helpers queue the
 * request, start launches it, and handleAction turns each action code into headlines, browse
 * pages, images or a start screen by reading the reply through the read helpers. Open pages form
 * the pages stack, whose last element is the current page.
 */
package com.weldatec.PicoReddit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.weldatec.cache.CacheStore;
import com.weldatec.contacts.PhoneContacts;
import com.weldatec.media.ImageLoader;
import com.weldatec.mms.MmsSender;
import com.weldatec.sms.SmsSender;

public class PicoReddit extends MIDlet implements ActionHandler, CommandListener, ItemCommandListener, RecordComparator
{
	/**
	 * Bookmark entries in the order loadBookmarks receives them from the record enumeration sorted
	 * by compare, which keys on the title, or the URL when the title is blank. showBookmarks
	 * appends rows in this same order, so a bookmarkList selection index is also an index into
	 * this vector.
	 */
	private Vector bookmarks;
	private ListScreen bookmarkList = null;
	private Form editBookmarkForm;
	/**
	 * Feeds in title order from loadSubreddits, with feeds added later appended at the end by
	 * saveSubreddit. showSubreddits builds subredditList from this vector in order, so the list's
	 * selected index is used directly with elementAt by the edit, delete and fetch handlers.
	 */
	private Vector subreddits = new Vector();
	private ListScreen subredditList;
	/**
	 * Headline list built by handleAction code 29. It is set to null before a new feed is fetched,
	 * so the next reply builds a fresh list and attaches its commands. A non-null list is extended
	 * in place by Load More.
	 */
	private ListScreen currentList;
	/**
	 * Article link of each headline row, index-aligned with currentList rows. The trailing Load
	 * More row has no entry here, which is why onPostListCommand handles that row before indexing.
	 */
	private Vector postLinks;
	/**
	 * Third string of each headline record, or the headline text when that string is empty. The
	 * Comments command and sharing from the headline list read it, after checking the index is
	 * below its size.
	 */
	private Vector commentLinks;
	/**
	 * Keys are article links already opened; every value is an empty string. Filled from redditr
	 * at start and by openPage for a new pendingKey, and used by handleAction to pick the read or
	 * unread icon.
	 */
	private Hashtable visitedLinks;
	private Image readIcon;
	private Image unreadIcon;
	private Image loadMoreIcon;
	/**
	 * Link of the headline being opened. openPage records it as visited, switches the row's icon,
	 * then sets it back to null so the next page does not record it again.
	 */
	private String pendingKey;
	private String articleTitle;
	/**
	 * The four message counters are static and are written by saveSettings with the other
	 * settings. The since-reset pair is zeroed only by the Statistics Reset command, the monthly
	 * pair when the constructor sees a new month.
	 */
	public static long smsSinceReset = 0;
	public static long smsThisMonth = 0;
	public static long mmsSinceReset = 0;
	public static long mmsThisMonth = 0;
	/**
	 * Shared Display set in the constructor. Static helpers such as showProgress and
	 * showItemOrForm use it, so they must not run before the MIDlet has been constructed.
	 */
	static Display display;
	private ListScreen attachmentList;
	private ListScreen backupList;
	private ListScreen languageList;
	private DialogForm mediaForm;
	private String mediaLocator;
	private Form statsForm;
	/**
	 * Stack of open BrowsePage objects, current page last. clearPages replaces it, openPage pushes
	 * onto it, and Back, Reload and restorePage remove from the top.
	 */
	private Vector pages = new Vector();
	private ListScreen recipientList;
	private Vector recipients;
	private Vector selectedNames;
	/**
	 * Row indexes of the main menu entries, or -1 for entries left out. Handlers compare the
	 * menu's selected index with these to know which flow is under way, even after the menu is no
	 * longer shown.
	 */
	private int savedIndex;
	private int frontPageIndex;
	private int subredditsIndex;
	private int bookmarksIndex;
	private int contactsIndex;
	private int settingsIndex;
	private int helpIndex;
	private int lastMenuIndex;
	/**
	 * Row indexes in settingsList, reassigned each time the Settings screen is built.
	 * smsSettingIndex is -1 when neither sender exists.
	 */
	private int postsSettingsIndex;
	private int touchscreenSettingIndex;
	private int browserSettingIndex;
	private int smsSettingIndex;
	private int twitterSettingIndex;
	private ListScreen mainMenu = null;
	private ListScreen contactsList = null;
	private ListScreen helpList;
	/**
	 * Help list row indexes, assigned each time the Help screen is built.
	 */
	private int statisticsIndex;
	private int guideIndex;
	private int aboutIndex;
	private int privacyIndex;
	/**
	 * Screen that was current when pauseApp ran. startApp shows it again instead of rebuilding the
	 * menu and starting another request.
	 */
	private Displayable previousScreen = null;
	/**
	 * Screens handed to showContactForm: editorReturn is shown on Cancel, with null meaning the
	 * contacts list or main menu, and editorNext decides what follows a successful Save.
	 */
	private Displayable editorReturn;
	private Displayable editorNext;
	private Vector contacts = new Vector();
	/**
	 * Form the recipient picker serves, composeForm or phoneForm; Ok in the recipient list acts
	 * differently for each and otherwise just returns here.
	 */
	private Displayable pickerSource;
	/**
	 * List a sub-picker (A-Z, most popular or most recent) was opened from. Ok in those pickers
	 * copies their selections back into it through applySelection.
	 */
	private ListScreen letterSourceList;
	private Form contactForm = null;
	private ListScreen settingsList = null;
	private Form postsSettingsForm = null;
	private Form smsSettingsForm = null;
	private Form touchscreenSettingsForm = null;
	private Form browserSettingsForm = null;
	private Form editSubredditForm = null;
	private Form addSubredditForm;
	private Form alertForm;
	/**
	 * Code given to showAlert. Ok on alertForm passes it to showForAlertType, which picks the
	 * screen to return to.
	 */
	private byte alertType;
	private Displayable previousDisplayable;
	private Form confirmForm;
	/**
	 * Code of the pending confirmation; handleConfirmCommand switches on it when Yes or No
	 * arrives.
	 */
	private byte confirmType;
	public static int activeCount = 0;
	private ListScreen letterMenu;
	private ListScreen letterList;
	/**
	 * Picker options remembered when the recipient list is first created and reused by the letter,
	 * popular and recent lists built from it.
	 */
	private boolean singleSelect;
	private boolean textOnly;
	private Form phoneForm;
	private Displayable phoneReturn;
	private static Form progressForm;
	private Form composeForm;
	private String attachmentName;
	private Form deliveryForm;
	/**
	 * Full-screen text box offered as well as the form when no image is attached, and null
	 * otherwise. Code reading the message text checks it first and falls back to the form's first
	 * field.
	 */
	public static TextBox messageBox = null;
	/**
	 * attachmentsAdded tracks whether removeAttachmentCommand is on composeForm, imageAttached
	 * whether an image item sits right after the text field, and imageData holds that image's
	 * bytes.
	 */
	public static boolean attachmentsAdded;
	public static boolean imageAttached;
	public static byte[] imageData;
	private Vector savedPages = new Vector();
	private ListScreen savedPagesList;
	/**
	 * When non-null the read helpers take data from this saved page instead of the worker.
	 * openPage closes it and sets it back to null once the page has been built.
	 */
	private DataInputStream savedPageStream = null;
	private Form searchForm;
	/**
	 * Last Find text, offered as the default in the next Find form.
	 */
	private String searchText = null;
	private ListScreen popularList;
	private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);
	private ListScreen recentList;
	private static Command mostRecentCommand = new Command("Most recent", Command.SCREEN, 12);
	/**
	 * Image entry whose Image command opened imageOpsMenu, and the screen that was current then,
	 * shown again on Cancel.
	 */
	private PageItem imageOpsItem;
	private Displayable imageOpsParent;
	private ListScreen imageOpsMenu;
	/**
	 * Row indexes in imageOpsMenu, -1 when the image's flags leave that operation out.
	 */
	private int saveIndex;
	private int fullsizeIndex;
	private int zoomIndex;
	private int ocrIndex;
	/**
	 * Row indexes in shareList, -1 when the row was not added.
	 */
	private int pageUrlIndex;
	private int linkIndex;
	private int imageShareIndex;
	private int imageUrlIndex;
	/**
	 * Row indexes in shareMenu, -1 when the row was not added.
	 */
	private int smsShareIndex;
	private int twitterShareIndex;
	/**
	 * Image bytes and type offered by the last showShareMenu call that had an image; they are sent
	 * only when the image row is the chosen share item.
	 */
	private byte[] shareImage;
	private String shareImageType;
	/**
	 * Screen and item showShareMenu was called from; Back on shareList returns there, scrolling to
	 * the item when the screen is a form.
	 */
	private Displayable returnDisplay;
	private Item returnItem;
	private ListScreen shareList;
	private ListScreen shareMenu;
	private String shareLink;
	/**
	 * Twitter account form and its return screens: tweetFrom is shown after the account is
	 * entered, tweetTo on Cancel. tweetBox holds the text to post.
	 */
	private Form tweetForm;
	private Displayable tweetFrom;
	private Displayable tweetTo;
	private TextBox tweetBox;
	private static Command shareCommand = new Command("Share", Command.SCREEN, 100);
	private static Command optionsCommand = new Command("Options", Command.SCREEN, 4);
	private static Command importCommand = new Command("Import", Command.SCREEN, 99);
	private static Command findCommand = new Command("Find", Command.SCREEN, 101);
	private static Command findNextCommand = new Command("Find next", Command.SCREEN, 2);
	private static Command findFirstCommand = new Command("Find first", Command.SCREEN, 1);
	private static Command savePageCommand = new Command("Save page", Command.SCREEN, 99);
	private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);
	private static Command addBookmarkCommand = new Command("Add bookmark", Command.SCREEN, 99);
	private static Command phoneCommand = new Command("Phone", Command.SCREEN, 10);
	private static Command sortAzCommand = new Command("A-Z", Command.SCREEN, 14);
	private static Command smsCommand = new Command("SMS", Command.SCREEN, 9);
	private static Command removeCommand = new Command("Remove", Command.SCREEN, 2);
	private static Command removeAttachmentCommand = new Command("Remove attachment", Command.SCREEN, 2);
	static Command removeImageCommand = new Command("Remove image", Command.SCREEN, 5);
	private static Command attachFileCommand = new Command("Attach file", Command.SCREEN, 2);
	private static Command snapPhotoCommand = new Command("Snap photo", Command.SCREEN, 3);
	private static Command sendCommand = new Command("Send", Command.SCREEN, 1);
	private static Command reloadCommand = new Command("Reload", Command.SCREEN, 100);
	private static Command topCommand = new Command("Top", Command.SCREEN, 5);
	private static Command bottomCommand = new Command("Bottom", Command.SCREEN, 6);
	private static Command contactsCommand = new Command("Contacts", Command.SCREEN, 2);
	private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);
	static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
	private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
	private static Command noCommand = new Command("No", Command.SCREEN, 2);
	static final Command okCommand = new Command("Ok", Command.OK, 2);
	private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
	private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
	private static Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
	private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
	private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
	static Command backCommand = new Command("Back", Command.BACK, 98);
	private static Command openCommand = new Command("Open", Command.SCREEN, 12);
	private static Command editCommand = new Command("Edit", Command.SCREEN, 11);
	private static Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
	private static Command addSubredditCommand = new Command("Add subreddit", Command.SCREEN, 3);
	private static Command commentsCommand = new Command("Comments", Command.SCREEN, 99);
	/**
	 * Worker for the current request. Each startWorker replaces it, and stopWorker joins it.
	 */
	private FetchThread loaderThread = null;
	/**
	 * Contact being edited or shared, or null when creating a contact or sharing from a list. The
	 * share menu also tests it to tell a contact share from a bookmark or headline share.
	 */
	private Object editedItem;
	/**
	 * URL of the request under way or of the page shown. writeUrl sets it, while Back,
	 * requestStopped and restorePage set it again to the top page's URL.
	 */
	private String currentUrl;
	/**
	 * Options of the last startWorker call, copied into each BrowsePage by openPage so Reload can
	 * repeat them.
	 */
	private boolean isNew;
	private byte pageKind;
	private boolean isCached;
	/**
	 * Command that opened the contact form. editCommand prefills the fields from editedItem, and
	 * newContactCommand makes Save create and append a contact.
	 */
	private Command currentCommand;
	/**
	 * Shared settings, filled by the constructor from record 1 of reddits and written back by
	 * saveSettings in the same field order.
	 */
	public static AppSettings settings;
	public static String platform = null;
	public static String profiles = null;
	public static String configuration = null;
	public static String locale = null;
	public static String encoding = null;
	public static String jarSize = null;
	public static String snapshotEncodings = null;
	public static String timeZone = null;
	/**
	 * Width of a space in plainFont, recomputed by initFonts; addSpacer uses it between inline
	 * items.
	 */
	private static int spacerWidth = 4;
	public static Font plainFont;
	private static Font boldFont;
	private static Font italicFont;
	private static Font boldItalicFont;
	/**
	 * Item found for a link to an anchor on the same page. When non-null the link scrolls to it
	 * instead of starting a request.
	 */
	private static Item cachedItem = null;
	/**
	 * Set before a zoom request and read when the worker is created and by openPage for the title,
	 * the commands and the image entries; openPage sets it back to false when the page ends.
	 */
	private boolean zoomMode = false;
	/**
	 * Image URL handed to ImageView when a fullsize view is built in handleAction code 17.
	 */
	private String fullsizeUrl = null;
	private ImageView imageView = null;
	/**
	 * Optional modules. Each is null when its load() throws ClassNotFoundException, and code
	 * checks for null before offering the feature, such as contact import, SMS or MMS.
	 */
	public static PhoneContacts phoneContacts = null;
	private boolean phoneContactsLoaded = false;
	public static ImageLoader loader = null;
	private boolean loaderLoaded = false;
	public static CacheStore cacheStore = null;
	private boolean cacheStoreLoaded = false;
	public static SmsSender smsSender = null;
	private boolean smsSenderLoaded = false;
	public static MmsSender mmsSender = null;
	private boolean mmsSenderLoaded = false;
	/**
	 * Whether contact import was started from the empty-contacts path of the main menu; the -89
	 * alert branch reads it to choose the next screen.
	 */
	private boolean fromCompose;

	static
	{
		// Created but never kept
		new Command("Twitter", Command.SCREEN, 99);
		new Command("Done", Command.SCREEN, 3);
		new Command("SMS", Command.SCREEN, 3);
	}

	/**
	 * Rebuilds bookmarks from the redditb store. Each record holds the title and URL as UTF
	 * strings followed by the isFeed flag, the layout saveBookmark writes.
	 */
	private void loadBookmarks()
	{
		DataInputStream reader = null;
		RecordEnumeration records = null;
		int recordId;
		RecordStore recordStore = null;
		bookmarks = new Vector();
		try
		{
			// Opened without create, so a missing store throws at once and leaves bookmarks
			// empty. A corrupt record ends the loop but keeps the entries before it.
			recordStore = RecordStore.openRecordStore("redditb", false);
			records = recordStore.enumerateRecords(null, this, false);
			while (records.hasNextElement())
			{
				recordId = records.nextRecordId();

				byte[] buffer = recordStore.getRecord(recordId);
				reader = new DataInputStream(new ByteArrayInputStream(buffer));

				// Arguments are evaluated left to right in Java, so the reads happen in record
				// order: title, URL, then the flag.
				bookmarks.addElement(new Bookmark(reader.readUTF(), reader.readUTF(), recordId, reader.readBoolean()));
			}
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(records, recordStore);
		}
	}

	/**
	 * Loads stored state before building anything that needs it: settings first, since the month
	 * check, the fonts and the menus read them, then the record-backed lists, device properties,
	 * fonts, optional modules and list icons. Every read failure is swallowed, so a missing or
	 * short settings record leaves each field not yet read at its AppSettings value.
	 */
	public PicoReddit()
	{
		DataInputStream reader = null;
		settings = new AppSettings();

		RecordStore recordStore = null;
		try
		{
			// Record 1 holds every setting. The reads below must keep the exact order and types
			// that saveSettings writes, or every later field is read from the wrong bytes.
			recordStore = RecordStore.openRecordStore("reddits", false);
			byte[] currentRecord = recordStore.getRecord(1);
			reader = new DataInputStream(new ByteArrayInputStream(currentRecord));

			settings.connectionPort = reader.readByte();
			settings.maxSmsLength = reader.readInt();
			settings.totalBytes = reader.readLong();
			settings.statsStart = reader.readLong();
			settings.lastMonth = reader.readInt();
			settings.monthBytes = reader.readLong();
			settings.twitterAccount = reader.readUTF();
			settings.stateFlags = reader.readInt();
			settings.deviceFlags = reader.readInt();
			settings.showImages = reader.readBoolean();
			settings.showThumbnails = reader.readBoolean();
			settings.animatedGifs = reader.readBoolean();
			settings.postsPerListing = reader.readInt();
			settings.homePage = reader.readUTF();
			settings.cookiesEnabled = reader.readBoolean();
			smsSinceReset = reader.readLong();
			smsThisMonth = reader.readLong();
			mmsSinceReset = reader.readLong();
			mmsThisMonth = reader.readLong();
			settings.identifyAsFirefox = reader.readBoolean();
			settings.timeRange = reader.readByte();
			settings.useCache = reader.readBoolean();
			settings.cacheLimit = reader.readInt();
			settings.requireSelect = reader.readBoolean();
			settings.cacheEnabled = reader.readBoolean();
			settings.fontSize = reader.readInt();
			settings.javaScriptEnabled = reader.readBoolean();
			settings.notifyRead = reader.readBoolean();
			settings.smsCount = reader.readInt();
			settings.saveFormData = reader.readBoolean();
			settings.topBottomCommands = reader.readBoolean();
			settings.captureAsImage = reader.readBoolean();
			settings.sendAnonymously = reader.readBoolean();
			settings.serverString = reader.readUTF();
			settings.startOffline = reader.readBoolean();
			settings.historyLimit = reader.readInt();
			settings.hasStartImage = reader.readBoolean();
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(null, recordStore);
			// In finally, so the platform's media types are probed even when no settings were
			// stored.
			loadContentTypes();
		}

		// Monthly counters restart when the month changes
		Date today = new Date();
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(today);
		// Example: settings last saved in March hold lastMonth 2; starting in April gives 3, so
		// the monthly totals reset. The same month in a later year compares equal and resets
		// nothing.
		int thisMonth = calendar.get(Calendar.MONTH);

		// Only the month number (0 to 11) is compared. A change resets the monthly data, SMS and
		// MMS counters and writes the settings back at once.
		if (thisMonth != settings.lastMonth)
		{
			settings.lastMonth = thisMonth;
			settings.monthBytes = 0;
			smsThisMonth = 0;
			mmsThisMonth = 0;
			saveSettings();
		}
		loadBookmarks();
		loadSavedPages();
		// Contacts load with this object as comparator, so they come sorted by name, or by phone
		// when the name is blank.
		loadContacts(this, contacts);
		// redditr is opened with create, so it exists after this call even on a first start.
		loadVisitedLinks();
		loadSubreddits();

		// Read device properties
		try
		{
			// Each property lookup has its own try so one failure leaves the others set.
			jarSize = getAppProperty("MIDlet-Jar-Size");
		} catch (Exception ignored)
		{
		}
		try
		{
			platform = System.getProperty("microedition.platform");
		} catch (Exception ignored)
		{
		}
		try
		{
			profiles = System.getProperty("microedition.profiles");
		} catch (Exception ignored)
		{
		}
		try
		{
			configuration = System.getProperty("microedition.configuration");
		} catch (Exception ignored)
		{
		}
		try
		{
			locale = System.getProperty("microedition.locale");
		} catch (Exception ignored)
		{
		}
		try
		{
			encoding = System.getProperty("microedition.encoding");
		} catch (Exception ignored)
		{
		}
		try
		{
			snapshotEncodings = System.getProperty("video.snapshot.encodings");
		} catch (Exception ignored)
		{
		}
		// A property that is only blanks is treated as absent; onComposeCommand then asks
		// mediaForm for the captured image's type instead of parsing this value.
		if (snapshotEncodings != null)
		{
			snapshotEncodings = snapshotEncodings.trim();
			if (snapshotEncodings != null && snapshotEncodings.length() == 0)
			{
				snapshotEncodings = null;
			}
		}
		try
		{
			timeZone = TimeZone.getDefault().getID();
		} catch (Exception ignored)
		{
		}
		// Missing properties become empty strings, so these public fields are never null once
		// construction is done.
		if (platform == null)
		{
			platform = "";
		}
		if (profiles == null)
		{
			profiles = "";
		}
		if (locale == null)
		{
			locale = "";
		}
		if (encoding == null)
		{
			encoding = "";
		}
		if (configuration == null)
		{
			configuration = "";
		}
		if (timeZone == null)
		{
			timeZone = "";
		}
		display = Display.getDisplay(this);
		// Fonts come from settings.fontSize, which is why this follows the settings load.
		initFonts();
		// Optional modules: each factory throws ClassNotFoundException when its module is missing
		if (!loaderLoaded)
		{
			loaderLoaded = true;
			try
			{
				loader = ImageLoader.load();
			} catch (ClassNotFoundException ignored)
			{
				loader = null;
			}
		}
		if (!phoneContactsLoaded)
		{
			phoneContactsLoaded = true;
			try
			{
				phoneContacts = PhoneContacts.load();
			} catch (ClassNotFoundException ignored)
			{
				phoneContacts = null;
			}
		}
		if (!cacheStoreLoaded)
		{
			cacheStoreLoaded = true;
			try
			{
				cacheStore = CacheStore.load();
			} catch (ClassNotFoundException ignored)
			{
				cacheStore = null;
			}
		}
		if (!smsSenderLoaded)
		{
			smsSenderLoaded = true;
			try
			{
				smsSender = SmsSender.load();
			} catch (ClassNotFoundException ignored)
			{
				smsSender = null;
			}
		}
		if (!mmsSenderLoaded)
		{
			mmsSenderLoaded = true;
			try
			{
				mmsSender = MmsSender.load();
			} catch (ClassNotFoundException ignored)
			{
				mmsSender = null;
			}
		}
		try
		{
			// Icons come from the JAR. If one is missing the catch skips the ones after it, which
			// stay null, and headline rows are then appended with a null icon.
			unreadIcon = Image.createImage("/u.png");
			readIcon = Image.createImage("/r.png");
			loadMoreIcon = Image.createImage("/m.png");
		} catch (IOException ignored)
		{
		}
	}

	/**
	 * Formats a byte count as bytes, KB or MB. The whole MB and the whole KB left over are joined
	 * with a dot: 1050624 bytes give 1.2 MB and 1572864 give 1.512 MB. Bytes below one KB are
	 * dropped once a larger unit is used, and exactly 1048576 gives 1024 KB because both tests are
	 * strictly greater.
	 */
	private static String formatSize(long size)
	{
		long k, mb;
		String unit = null;

		mb = k = 0;

		if (size > 1048576)
		{
			mb = size / 1048576;
			unit = "" + mb;
			size -= mb * 1048576;
		}
		if (size > 1024)
		{
			k = size / 1024;
			if (unit != null)
			{
				unit += "." + k;
			} else
			{
				unit = "" + k;
			}
			// k << 10 is k * 1024, so this leaves only the bytes below one KB, which are printed
			// only when no larger unit applied.
			size -= (k << 10);
		}
		if (unit == null)
		{
			unit = size + " " + "bytes";
		} else
		{
			if (mb > 0)
			{
				unit += " MB";
			} else
			{
				if (k > 0)
				{
					unit += " KB";
				}
			}
		}
		return unit;
	}

	/**
	 * Scrolls to an item on its form. A platform that rejects setCurrentItem still ends on the
	 * form.
	 */
	private static void showItemOrForm(Item item, Form form)
	{
		// The emulator's setCurrentItem leaves the screen as it is, so the item's form is shown
		// first.
		display.setCurrent(form);
		try
		{
			display.setCurrentItem(item);
		} catch (Exception ignored)
		{
			display.setCurrent(form);
		}
	}

	/**
	 * Cuts the default text to maxSize first, because TextField throws IllegalArgumentException
	 * when the initial text is longer than its maximum. The layout flags put the field on its own
	 * full-width line.
	 */
	public static TextField createTextField(String label, String defaultValue, int maxSize, int constraints)
	{
		if (defaultValue != null && defaultValue.length() > maxSize)
		{
			defaultValue = defaultValue.substring(0, maxSize);
		}
		TextField textField1 = new TextField(label, defaultValue, maxSize, constraints);
		textField1.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		return textField1;
	}

	public static Form createForm(String title)
	{
		return new Form(title);
	}

	/**
	 * Lower-cases the platform's HTTP media types in place and sets supportsGif and supportsJpeg
	 * from their prefixes, so image/jpg counts as JPEG too. A null array leaves both flags as they
	 * were.
	 */
	private static void loadContentTypes()
	{
		settings.supportedContentTypes = Manager.getSupportedContentTypes("http");

		if (settings.supportedContentTypes != null)
		{
			for (int counter = 0; counter < settings.supportedContentTypes.length; ++counter)
			{
				if (settings.supportedContentTypes[counter] != null)
				{
					settings.supportedContentTypes[counter] = settings.supportedContentTypes[counter].toLowerCase();

					if (settings.supportedContentTypes[counter].startsWith("image/gif"))
					{
						settings.supportsGif = true;
					} else if (settings.supportedContentTypes[counter].startsWith("image/jpeg") || settings.supportedContentTypes[counter].startsWith("image/jpg"))
					{
						settings.supportsJpeg = true;
					}
				}
			}
		}
	}

	/**
	 * Releases an enumeration and a store, either of which may be null, ignoring errors so it can
	 * run inside finally blocks. The enumeration is destroyed before its store is closed.
	 */
	private static void closeQuietly(RecordEnumeration records, RecordStore recordStore)
	{
		if (records != null)
		{
			try
			{
				records.destroy();
			} catch (Exception ignored)
			{
			}
		}
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			} catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Rebuilds visitedLinks from redditr, where each record holds a URL and the time in
	 * milliseconds it was first opened, and deletes expired records while enumerating.
	 */
	private void loadVisitedLinks()
	{
		DataInputStream reader = null;
		RecordEnumeration records = null;
		int recordId;
		RecordStore recordStore = null;

		visitedLinks = new Hashtable();
		try
		{
			recordStore = RecordStore.openRecordStore("redditr", true);
			records = recordStore.enumerateRecords(null, this, false);

			Date currentDate = new Date();

			// Entries older than 30 days are deleted
			while (records.hasNextElement())
			{
				recordId = records.nextRecordId();

				byte[] buffer = recordStore.getRecord(recordId);
				reader = new DataInputStream(new ByteArrayInputStream(buffer));
				String url = reader.readUTF();
				long date = reader.readLong();
				// Example: a record stamped 31 days ago exceeds the limit and is deleted, while
				// one stamped yesterday is kept and its URL marked visited.
				if (currentDate.getTime() - date > 2592000000L)
				{
					recordStore.deleteRecord(recordId);
				} else
				{
					visitedLinks.put(url, "");
				}
			}
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(records, recordStore);
		}
	}

	/**
	 * Writes one feed to redditf and returns true only when the write succeeded. A null feed or an
	 * empty URL returns false without opening the store.
	 */
	private boolean saveSubreddit(Feed feed)
	{
		boolean result = false;
		if (feed != null && feed.url != null && feed.url.length() != 0)
		{
			RecordStore recordStore = null;
			int recordId = -1;
			try
			{
				recordStore = RecordStore.openRecordStore("redditf", true);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream writer = new DataOutputStream(buffer);

				// An empty or missing title is stored, and shown, as the URL, so every record has
				// two UTF strings, title then url, as loadSubreddits expects.
				if (feed.title != null && feed.title.length() != 0)
				{
					writer.writeUTF(feed.title);
				} else
				{
					feed.title = feed.url;
					writer.writeUTF(feed.url);
				}
				writer.writeUTF(feed.url);

				writer.flush();
				byte[] data = buffer.toByteArray();

				// A recordId of -1 marks a feed not yet stored. It only gets its new id, and is
				// only appended to subreddits, after the write has succeeded.
				if (feed.recordId == -1)
				{
					recordId = recordStore.addRecord(data, 0, data.length);
				} else
				{
					recordStore.setRecord(feed.recordId, data, 0, data.length);
				}
			} catch (Exception ignored)
			{
				// Returning from catch still runs finally, so the store is closed, and the feed
				// keeps recordId -1 and is not appended.
				return result;
			} finally
			{
				 closeQuietly(null, recordStore);
			}
			result = true;
			if (feed.recordId == -1)
			{
				feed.recordId = recordId;
				subreddits.addElement(feed);
			}
		}
		return result;
	}

	/**
	 * Rebuilds subreddits from redditf in title order. A missing store or an unreadable record
	 * stops loading and keeps the feeds read so far.
	 */
	private void loadSubreddits()
	{
		DataInputStream reader = null;
		RecordEnumeration records = null;
		int recordId;
		RecordStore recordStore = null;
		subreddits = new Vector();
		try
		{
			recordStore = RecordStore.openRecordStore("redditf", false);
			records = recordStore.enumerateRecords(null, this, false);
			while (records.hasNextElement())
			{
				recordId = records.nextRecordId();

				byte[] buffer = recordStore.getRecord(recordId);
				reader = new DataInputStream(new ByteArrayInputStream(buffer));
				String title = reader.readUTF();
				String url = reader.readUTF();

				Feed feed = new Feed(title, url, recordId);
				subreddits.addElement(feed);
			}
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(records, recordStore);
		}
	}

	/**
	 * Adds a SavedPage for each redditp record. The store is opened without create, so with no
	 * saved pages savedPages stays as it is.
	 */
	private void loadSavedPages()
	{
		RecordEnumeration records = null;
		RecordStore recordStore = null;
		int recordId;

		try
		{
			recordStore = RecordStore.openRecordStore("redditp", false);
			records = recordStore.enumerateRecords(null, this, false);

			while (records.hasNextElement())
			{
				recordId = records.nextRecordId();

				byte[] buffer = recordStore.getRecord(recordId);
				SavedPage post = new SavedPage(recordId, buffer);

				// Appends without clearing savedPages, so a second call would duplicate entries.
				savedPages.addElement(post);
			}
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(records, recordStore);
		}
	}

	/**
	 * Rebuilds the four shared fonts from settings.fontSize. saveSettings calls this after every
	 * save, so a changed size applies to text styled afterwards; items already built keep their
	 * fonts.
	 */
	private static void initFonts()
	{
		int fontSize = Font.SIZE_MEDIUM;

		// Setting 0 maps to Font.SIZE_SMALL, 1 to SIZE_MEDIUM and 2 to SIZE_LARGE.
		// Any other value stays medium.
		if (settings.fontSize == 0)
		{
			fontSize = Font.SIZE_SMALL;
		} else if (settings.fontSize == 1)
		{
			fontSize = Font.SIZE_MEDIUM;
		} else if (settings.fontSize == 2)
		{
			fontSize = Font.SIZE_LARGE;
		}

		// Plain font and its space width for text layout
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		spacerWidth = plainFont.charWidth(' ');
		boldFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD, fontSize);
		italicFont = Font.getFont(plainFont.getFace(), Font.STYLE_ITALIC, fontSize);
		boldItalicFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, fontSize);
	}


    /**
     * Serialises every setting and the four message counters in the exact order the constructor
     * reads them; a field added here must be added there at the same place. The whole buffer is
     * built before the store is opened, so a write error never stores a partial record.
     */
    public static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        boolean written = true;
        try {
            out.writeByte(settings.connectionPort);
            out.writeInt(settings.maxSmsLength);
            out.writeLong(settings.totalBytes);
            out.writeLong(settings.statsStart);
            out.writeInt(settings.lastMonth);
            out.writeLong(settings.monthBytes);
            out.writeUTF(settings.twitterAccount);
            out.writeInt(settings.stateFlags);
            out.writeInt(settings.deviceFlags);
            out.writeBoolean(settings.showImages);
            out.writeBoolean(settings.showThumbnails);
            out.writeBoolean(settings.animatedGifs);
            out.writeInt(settings.postsPerListing);
            out.writeUTF(settings.homePage);
            out.writeBoolean(settings.cookiesEnabled);
            out.writeLong(smsSinceReset);
            out.writeLong(smsThisMonth);
            out.writeLong(mmsSinceReset);
            out.writeLong(mmsThisMonth);
            out.writeBoolean(settings.identifyAsFirefox);
            out.writeByte(settings.timeRange);
            out.writeBoolean(settings.useCache);
            out.writeInt(settings.cacheLimit);
            out.writeBoolean(settings.requireSelect);
            out.writeBoolean(settings.cacheEnabled);
            out.writeInt(settings.fontSize);
            out.writeBoolean(settings.javaScriptEnabled);
            out.writeBoolean(settings.notifyRead);
            out.writeInt(settings.smsCount);
            out.writeBoolean(settings.saveFormData);
            out.writeBoolean(settings.topBottomCommands);
            out.writeBoolean(settings.captureAsImage);
            out.writeBoolean(settings.sendAnonymously);
            out.writeUTF(settings.serverString);
            out.writeBoolean(settings.startOffline);
            out.writeInt(settings.historyLimit);
            out.writeBoolean(settings.hasStartImage);
            out.flush();
        } catch (IOException ioError) {
            // An IOException (including a string over 65535 encoded bytes) skips storing, but
            // initFonts below still runs with the in-memory values.
            written = false;
        }
        if (written) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("reddits", true);
                byte[] data = stream.toByteArray();
                // the settings always live in record 1; create it on first save
                try {
                    store.setRecord(1, data, 0, data.length);
                } catch (InvalidRecordIDException missing) {
                    // setRecord on a missing id throws InvalidRecordIDException, and the first
                    // addRecord on a new store returns id 1, the record the constructor reads.
                    store.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException storeError) {
                ;
            } finally {
                closeQuietly(null, store);
            }
        }
        initFonts();
    }


    /**
     * Builds a fresh form with name, email and phone fields, in the order onContactCommand reads
     * them back by index, prefilled from editedItem only when currentCommand is editCommand. Each
     * field holds at most 128 characters.
     */
    private void showContactForm(Displayable editorReturn, Displayable editorNext) {
        this.editorReturn = editorReturn;
        this.editorNext = editorNext;
        Contact contact = (Contact)this.editedItem;
        String title;
        if(this.currentCommand == editCommand) {
            title = "Edit Contact";
        } else {
            title = "New Contact";
        }
        this.contactForm = createForm(title);
        String name;
        if(this.currentCommand == editCommand) {
            name = contact.name;
        } else {
            name = null;
        }
        this.contactForm.append(createTextField("Display name: ", name, 128, TextField.ANY));
        String email;
        if(this.currentCommand == editCommand) {
            email = contact.email;
        } else {
            email = null;
        }
        this.contactForm.append(createTextField("Email address: ", email, 128, TextField.EMAILADDR));
        String phone;
        if(this.currentCommand == editCommand) {
            phone = contact.phone;
        } else {
            phone = null;
        }
        this.contactForm.append(createTextField("Phone number: ", phone, 128, TextField.PHONENUMBER));
        this.contactForm.addCommand(cancelCommand);
        this.contactForm.addCommand(saveCommand);
        this.contactForm.setCommandListener(this);
        display.setCurrent(this.contactForm);
    }


    /**
     * Shows the start screen built from record 1 of redditl, or from null when the store or that
     * record is missing. mainMenu is passed to it as well, so it must exist before this runs.
     */
    private void showStartScreen() {
        RecordStore store = null;
        byte[] record;
        try {
            store = RecordStore.openRecordStore("redditl", false);
            record = store.getRecord(1);
        } catch (Exception readError) {
            record = null;
        } finally {
            closeQuietly(null, store);
        }
        SavedPagesScreen screen = new SavedPagesScreen(record, this.mainMenu);
        display.setCurrent(screen);
    }


    /**
     * On resume shows the screen saved by pauseApp. Otherwise it builds the main menu, on a first
     * start also probing list fonts and seeding default subreddits, then either fetches the start
     * feed or shows the stored start screen.
     */
    public void startApp() {
        if(this.previousScreen != null) {
           Display.getDisplay(this).setCurrent(this.previousScreen);
        } else {
           // first run: probe the device and add the default subreddits
           if((settings.stateFlags & 1) == 0) {
              settings.stateFlags |= 1;
              try {
                 // checks whether the list supports a font per element
                 ListScreen probe = new ListScreen("", List.IMPLICIT);
                 display.setCurrent(probe);
                 // An IndexOutOfBoundsException from this probe sets bit 0 of deviceFlags, which
                 // handleAction checks before calling setFont on headline rows.
                 probe.setFont(probe.append("", null), boldFont);
                 probe.append("", null);
              } catch (IndexOutOfBoundsException unsupported) {
                 settings.deviceFlags |= 1;
              }

              // Default feeds are added before the menu is built so that the Subreddits entry is
              // added; each saveSubreddit also appends its feed to subreddits.
              this.saveSubreddit(new Feed("Pics", "pics", -1));
              this.saveSubreddit(new Feed("Funny", "funny", -1));
              this.saveSubreddit(new Feed("Politics", "politics", -1));
              this.saveSubreddit(new Feed("Gaming", "gaming", -1));
              this.saveSubreddit(new Feed("AskReddit", "AskReddit", -1));
              this.saveSubreddit(new Feed("Aww", "aww", -1));
              this.saveSubreddit(new Feed("IAmA", "IAmA", -1));
              this.saveSubreddit(new Feed("Movies", "movies", -1));
              this.saveSubreddit(new Feed("Science", "science", -1));
              this.saveSubreddit(new Feed("Technology", "technology", -1));
              this.saveSubreddit(new Feed("TodayILearned", "todayilearned", -1));
              this.saveSubreddit(new Feed("WTF", "WTF", -1));
              this.saveSubreddit(new Feed("World News", "worldnews", -1));
              // Saving stores bit 0 of stateFlags, so the probe and the defaults run only while
              // the stored settings lack that bit.
              saveSettings();
           }

           // Menu indexes are assigned in append order, so each index equals the row its entry
           // occupies; left-out entries get -1.
           this.mainMenu = new ListScreen("PicoReddit", List.IMPLICIT);
           this.frontPageIndex = this.mainMenu.append("Front Page", null);
           if(this.subreddits == null || this.subreddits.size() == 0) {
              this.subredditsIndex = -1;
           }

           if(this.subreddits != null && this.subreddits.size() != 0) {
              this.subredditsIndex = this.mainMenu.append("Subreddits", null);
           }

           this.bookmarksIndex = this.mainMenu.append("Bookmarks", null);
           this.savedIndex = this.mainMenu.append("Saved Pages", null);
           if(smsSender == null && mmsSender == null) {
              this.contactsIndex = -1;
           } else {
              this.contactsIndex = this.mainMenu.append("Contacts", null);
           }

           this.settingsIndex = this.mainMenu.append("Settings", null);
           if(smsSender == null && mmsSender == null) {
              this.lastMenuIndex = -1;
           } else {
              this.lastMenuIndex = this.mainMenu.append("Tell A Friend", null);
           }

           this.helpIndex = this.mainMenu.append("Help", null);
           this.mainMenu.addCommand(selectCommand);
           this.mainMenu.addCommand(exitCommand);
           this.mainMenu.setCommandListener(this);
           if(!settings.startOffline) {
              // startWorker must come first: writeUrl writes the request into the new worker, and
              // it is only started once the request is complete.
              this.startWorker((byte)31, true, true, (byte)0, false, "Initializing...");
              this.writeUrl("http://www.reddit.com/.rss");
              this.loaderThread.start();
           } else {
              // Offline start shows the stored start screen and never creates a worker.
              this.showStartScreen();
           }
        }
    }


    /**
     * Remembers the current screen so that startApp can show it again.
     */
    public void pauseApp() {
        this.previousScreen = Display.getDisplay(this).getCurrent();
    }


    /**
     * Stores settings and counters on every destroy, whether or not it is unconditional.
     */
    public void destroyApp(boolean unconditional) {
        saveSettings();
    }


	private void shutdown()
	{
		// A request still running is stopped before the settings are written.
		stopWorker();
		destroyApp(true);
	}


    /**
     * Creates, but does not start, a FetchThread for the given mode and remembers isNew, pageKind
     * and isCached for openPage. The request is then written through writeUrl or the write helpers
     * and launched with loaderThread.start(). currentUrl and zoomMode are passed as they stand at
     * this call, so zoomMode is set before it on the zoom path.
     */
    private void startWorker(byte mode, boolean unusedFlag, boolean isNew, byte pageKind, boolean isCached, String message) {
        this.isNew = isNew;
        this.pageKind = pageKind;
        this.isCached = isCached;
        this.loaderThread = new FetchThread(display, this, mode, true, isNew, pageKind, isCached, this.currentUrl, this.zoomMode, message);
    }


    /**
     * Each write helper forwards to loaderThread, so startWorker must have created a worker first.
     */
    private void writeString(String text) {
        this.loaderThread.writeString(text);
    }


    private void setBusy(boolean busy) {
        this.loaderThread.writeBoolean(false);
    }


    private void writeInt(int value) {
        this.loaderThread.writeInt(value);
    }


    /**
     * Reads from the open saved page when there is one, otherwise from the worker. Failures come
     * back as unchecked exceptions through rethrow, which end the read loops in openPage and
     * handleAction.
     */
    private String readString() {
        try {
            if(this.savedPageStream != null) {
                return this.savedPageStream.readUTF();
            }

            return this.loaderThread.readString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    private int readInt() {
        try {
            if(this.savedPageStream != null) {
                return this.savedPageStream.readInt();
            }

            return this.loaderThread.readInt();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    /**
     * A saved page is read with readFully, so a record shorter than length throws EOFException,
     * surfacing as a RuntimeException.
     */
    private byte[] readBytes(int length) {
        try {
            if(this.savedPageStream != null) {
                byte[] data = new byte[length];
                this.savedPageStream.readFully(data, 0, length);
                return data;
            }

            return this.loaderThread.readBytes(length);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    private boolean readBoolean() {
        try {
            if(this.savedPageStream != null) {
                return this.savedPageStream.readBoolean();
            }

            return this.loaderThread.readBoolean();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    /**
     * Unlike the other readers this lets IOException through unchanged; openPage's outer catch of
     * Throwable ends the page on it.
     */
    private byte readByte() throws IOException {
        if(this.savedPageStream != null) {
            return this.savedPageStream.readByte();
        } else {
            return this.loaderThread.readByte();
        }
    }


	/**
	 * Returns what the read helpers throw in place of a failure: the RuntimeException itself, or
	 * one that carries the failure's text. An Error is thrown on as it is.
	 */
	static RuntimeException rethrow(Throwable thrown)
	{
		if (thrown instanceof Error)
		{
			throw (Error) thrown;
		}
		if (thrown instanceof RuntimeException)
		{
			return (RuntimeException) thrown;
		}
		// Only the text of a checked exception survives: an EOFException becomes a
		// RuntimeException whose message is its toString.
		return new RuntimeException(thrown.toString());
	}


    /**
     * Flags the worker as cancelled and waits for it to end, so the next request starts only after
     * the old worker has finished. loaderThread keeps the ended worker, and joining a thread that
     * is not alive returns at once.
     */
    private void stopWorker() {
        if(this.loaderThread != null) {
            this.loaderThread.setCancelled(true);

            try {
                this.loaderThread.join();
            } catch (InterruptedException interrupted) {
                ;
            }
        }

    }


    /**
     * Deletes the selected contact's record and then its vector entry, whose index matches the
     * list row. The entry is removed in finally, so it leaves memory even when the store cannot be
     * opened. The list is then rebuilt and shown, or the main menu when no contacts remain.
     */
    private void deleteContact() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("redditc", false);
            store.deleteRecord(((Contact)this.contacts.elementAt(this.contactsList.getSelectedIndex())).recordId);
        } catch (RecordStoreException storeError) {
            ;
        } finally {
            closeQuietly(null, store);
            this.contacts.removeElementAt(this.contactsList.getSelectedIndex());
        }

        this.showContacts();
        if(this.contacts.size() > 0) {
            display.setCurrent(this.contactsList);
        } else {
            display.setCurrent(this.mainMenu);
        }

    }


    /**
     * Each confirmation uses a new form with Yes and No. The action code is kept in confirmType
     * and resolved by handleConfirmCommand.
     */
    private void showConfirm(byte action, String message) {
        this.confirmType = action;
        this.confirmForm = createForm("Confirm Action");
        this.confirmForm.addCommand(yesCommand);
        this.confirmForm.addCommand(noCommand);
        this.confirmForm.setCommandListener(this);
        this.confirmForm.append(message);
        display.setCurrent(this.confirmForm);
    }


    /**
     * Replaces the page stack with an empty one and resets activeCount; the old BrowsePage objects
     * are not released here.
     */
    private void clearPages() {
        this.pages = new Vector();
        activeCount = 0;
    }


    /**
     * Sets currentUrl and writes the URL to the worker. An event URL is followed by a count of the
     * top page's forms and, per form, its name or an empty string and then its query from
     * buildQuery with no field chosen, which includes every submit button having a name and value.
     * pages must not be empty then, since lastElement throws on an empty stack.
     */
    private void writeUrl(String url) {
        this.currentUrl = url;
        this.writeString(url);
        // event URLs also send the fields of the last page's forms
        if(url.startsWith("event://")) {
            BrowsePage page;
            if((page = (BrowsePage)this.pages.lastElement()) == null || page.forms == null) {
                this.writeInt(0);
                return;
            }

            int count = page.forms.size();
            this.writeInt(count);
            for(int index = 0; index < count; ++index) {
                FormDef form;
                if((form = (FormDef)page.forms.elementAt(index)) != null && form.name != null && form.name.length() != 0) {
                    this.writeString(form.name);
                } else {
                    this.writeString("");
                }

                String text;
                if((text = buildQuery(form, null)) == null) {
                    text = "";
                }

                this.writeString(text);
            }
        }
    }


    /**
     * Starts a mode 5 request for url as a new top-level page. The stack is emptied first, so Back
     * from the result returns to a screen chosen from the main menu selection.
     */
    private void openUrl(String url, boolean isNew, byte pageKind, boolean unusedFlag) {
        // The page stack is cleared and memory reclaimed before the new worker and its buffers are
        // created.
        this.clearPages();
        System.gc();
        this.startWorker((byte)5, true, isNew, pageKind, settings.useCache, null);
        this.writeUrl(url);
        this.loaderThread.start();
    }


    /**
     * Builds a picker of contacts ordered with a Contact as record comparator, preselecting the
     * rows already checked in the source list, matched through findMatch. The source list is the
     * current screen, so this runs only while a contact list is shown.
     */
    private void showMostPopular() {
        // The current screen must be a ListScreen, or this cast fails.
        this.letterSourceList = (ListScreen)display.getCurrent();
        Vector selected = new Vector();
        int size;
        if((size = this.letterSourceList.size()) > 0) {
            boolean[] flags = new boolean[size];
            if(this.letterSourceList.getSelectedFlags(flags) > 0) {
                for(int index = 0; index < size; ++index) {
                    if(flags[index]) {
                        selected.addElement(new Contact(this.letterSourceList.getString(index)));
                    }
                }
            }
        }

        this.popularList = new ListScreen("Most Popular", this.singleSelect?List.IMPLICIT:List.MULTIPLE);
        Vector found = new Vector();
        loadContacts(new Contact(), found);
        this.fillList(this.popularList, found, selected, this.textOnly);
        this.popularList.setCommandListener(this);
        this.popularList.addCommand(cancelCommand);
        this.popularList.addCommand(okCommand);
        display.setCurrent(this.popularList);
    }


    /**
     * Same as showMostPopular but orders contacts with RecentComparator and uses an EXCLUSIVE list
     * in single-select mode.
     */
    private void showMostRecent() {
        this.letterSourceList = (ListScreen)display.getCurrent();
        Vector selected = new Vector();
        int size;
        if((size = this.letterSourceList.size()) > 0) {
            boolean[] flags = new boolean[size];
            if(this.letterSourceList.getSelectedFlags(flags) > 0) {
                for(int index = 0; index < size; ++index) {
                    if(flags[index]) {
                        selected.addElement(new Contact(this.letterSourceList.getString(index)));
                    }
                }
            }
        }

        this.recentList = new ListScreen("Most Recent", this.singleSelect?List.EXCLUSIVE:List.MULTIPLE);
        Vector found = new Vector();
        loadContacts(new RecentComparator(), found);
        this.fillList(this.recentList, found, selected, this.textOnly);
        this.recentList.setCommandListener(this);
        this.recentList.addCommand(cancelCommand);
        this.recentList.addCommand(okCommand);
        display.setCurrent(this.recentList);
    }


    // true if the upper-cased, trimmed text starts with the given prefix
    private static boolean startsWithIgnoreCase(String prefix, String text) {
        // Only the text is upper-cased and trimmed, so the prefix must already be upper case: the
        // A-Z menu passes single capitals, and "B" matches a name of " bob " once trimmed and
        // upper-cased.
        return text != null && text.toUpperCase().trim().startsWith(prefix);
    }


    /**
     * Matches on the start of the name or the email, never on the phone number.
     */
    private boolean matchesContact(String searchText, Contact contact) {
       if(startsWithIgnoreCase(searchText, contact.name) || startsWithIgnoreCase(searchText, contact.email)) {
          return true;
       }
       else {
          return false;
       }
    }


    /**
     * Tests the rows of letterSourceList rather than the stored contacts, so the A-Z menu offers
     * only letters present in the list being edited.
     */
    private boolean hasContactsFor(String searchText) {
        int size = this.letterSourceList.size();

        for(int index = 0; index < size; ++index) {
            if(this.matchesContact(searchText, new Contact(this.letterSourceList.getString(index)))) {
                return true;
            }
        }

        return false;
    }


    /**
     * Copies each row's selection from a sub-picker to every row with the same text in
     * letterSourceList, then moves selected rows to the top. Rows absent from the sub-picker keep
     * their state: choosing B contacts leaves already selected A contacts selected.
     */
    private void applySelection(ListScreen source) {
        int size = source.size();
        int targetSize = this.letterSourceList.size();

        for(int index = 0; index < size; ++index) {
            boolean selected = source.isSelected(index);
            String text = source.getString(index);

            for(int target = 0; target < targetSize; ++target) {
                if(this.letterSourceList.getString(target).equals(text)) {
                    this.letterSourceList.setSelectedIndex(target, selected);
                }
            }
        }

        this.moveSelectedToTop(this.letterSourceList);
    }


    /**
     * Only the strings are copied; images and selection state are not kept. A null attachmentList
     * gives a null backup.
     */
    private void backupAttachmentList() {
        if(this.attachmentList == null) {
            this.backupList = null;
        } else {
            this.backupList = new ListScreen(this.attachmentList.getTitle(), 3);
            int size = this.attachmentList.size();

            for(int index = 0; index < size; ++index) {
                this.backupList.append(this.attachmentList.getString(index), null);
            }

        }
    }


    /**
     * attachmentList must be non-null here; it is emptied first, and with no backup it stays empty
     * and the field becomes null.
     */
    private void restoreAttachmentList() {
        this.attachmentList.deleteAll();
        if(this.backupList == null) {
            this.attachmentList = null;
        } else {
            int size = this.backupList.size();

            for(int index = 0; index < size; ++index) {
                this.attachmentList.append(this.backupList.getString(index), null);
            }

        }
    }


    /**
     * Returns to whichever editor is in use: the text box when one exists, else the form.
     */
    private void returnToCompose() {
        if(messageBox != null) {
            display.setCurrent(messageBox);
        } else {
            display.setCurrent(this.composeForm);
        }

    }


    /**
     * Ok writes the file names, one per line, into an Attachments item kept as the compose form's
     * last item, removing that item when the list is empty. Remove deletes the selected entry,
     * Cancel restores the backup taken before the list was shown, and Attach file opens the image
     * browser on this list.
     */
    private void onAttachmentListCommand(Command command) {
        int index;
        if(command == okCommand) {
            StringBuffer text = new StringBuffer();

            for(index = 0; index < this.attachmentList.size(); ++index) {
                text.append(this.attachmentList.getString(index) + "\n");
            }

            boolean isEmpty = text.toString() == null || text.toString().length() == 0;

            // the attachments, if any, are shown in the last item of the form
            boolean hasAttachmentItem = false;
            int itemCount = this.composeForm.size();
            Item lastItem = null;
            if(itemCount > 0 && (lastItem = this.composeForm.get(itemCount - 1)) != null && lastItem instanceof StringItem) {
                String label;
                if((label = lastItem.getLabel()) != null && label.startsWith("Attachments")) {
                    hasAttachmentItem = true;
                }
            }

            if(hasAttachmentItem) {
                if(isEmpty) {
                    this.composeForm.delete(itemCount - 1);
                } else {
                    ((StringItem)lastItem).setText(text.toString());
                }
            } else if(!isEmpty) {
                this.composeForm.append(new StringItem("Attachments: ", text.toString()));
            }

            if(isEmpty) {
                // removeAttachmentCommand is added and removed in step with attachmentsAdded, so it
                // is never added twice or removed when absent.
                if(attachmentsAdded) {
                    this.composeForm.removeCommand(removeAttachmentCommand);
                    attachmentsAdded = false;
                }

                this.returnToCompose();
            } else {
                if(!attachmentsAdded) {
                    this.composeForm.addCommand(removeAttachmentCommand);
                    attachmentsAdded = true;
                }

                // Once an attachment exists only the form is used: the text box's text is copied
                // into the form's first field and messageBox is cleared, so later reads take the
                // form's text.
                if(messageBox != null) {
                    ((TextField)this.composeForm.get(0)).setString(messageBox.getString());
                    messageBox = null;
                }

                display.setCurrent(this.composeForm);
            }
        } else if(command == removeCommand) {
            if((index = this.attachmentList.getSelectedIndex()) != -1) {
                this.attachmentList.delete(index);
            }

            display.setCurrent(this.attachmentList);
        } else if(command == cancelCommand) {
            this.restoreAttachmentList();
            this.returnToCompose();
        } else if(command == attachFileCommand) {
            loader.browseImages(this, display, this.attachmentList, false, null, null, settings.requireSelect, settings.openInBrowser);
        } else if(command == cancelCommand) {
            display.setCurrent(this.composeForm);
        }

    }


    /**
     * Fills contactsList with each contact's label in vector order, so row indexes equal contacts
     * indexes for the handlers. The list object is reused after the first call; adding a command a
     * screen already holds has no effect, so its commands are not doubled.
     */
    private void showContacts() {
        if(this.contactsList == null) {
            this.contactsList = new ListScreen("Contacts", List.IMPLICIT);
        } else {
            this.contactsList.deleteAll();
        }

        for(int index = 0; index < this.contacts.size(); ++index) {
            this.contactsList.append(((Contact)this.contacts.elementAt(index)).label(), null);
        }

        this.contactsList.addCommand(backCommand);
        this.contactsList.addCommand(editCommand);
        this.contactsList.addCommand(phoneCommand);
        if(smsSender != null || mmsSender != null) {
            this.contactsList.addCommand(smsCommand);
        }

        this.contactsList.addCommand(shareCommand);
        this.contactsList.addCommand(newContactCommand);
        this.contactsList.addCommand(deleteCommand);
        if(phoneContacts != null) {
            this.contactsList.addCommand(importCommand);
        }

        this.contactsList.setCommandListener(this);
    }


    /**
     * On first use creates the recipient picker, remembers singleSelect and textOnly and
     * preselects the given contacts; a newly created list is returned without being shown. Later
     * calls keep the existing list and show it. Either way the selected labels are recorded in
     * selectedNames and selected rows moved to the top.
     */
    private ListScreen createListScreen(ListScreen list, Vector selected, String title, boolean singleSelect, boolean textOnly) {
       boolean created = false;
       if(list == null) {
           created = true;
           this.singleSelect = singleSelect;
           this.textOnly = textOnly;
           list = new ListScreen(title, singleSelect?List.IMPLICIT:List.MULTIPLE);
           list.addCommand(newContactCommand);
           list.addCommand(mostRecentCommand);
           list.addCommand(mostPopularCommand);
           list.addCommand(sortAzCommand);
           list.addCommand(cancelCommand);
           list.addCommand(okCommand);
           list.setCommandListener(this);
           this.fillList(list, this.contacts, selected, textOnly);
       }

       // remember the names that are selected in the list
       // Stays null when nothing is selected; otherwise holds the selected strings in list order.
       this.selectedNames = null;
       int size;
       if(list != null && (size = list.size()) > 0) {
           boolean[] flags = new boolean[size];
           int selectedCount;
           if((selectedCount = list.getSelectedFlags(flags)) > 0) {
               this.selectedNames = new Vector();
               int found = 0;

               for(int index = 0; index < size && found < selectedCount; ++index) {
                   if(flags[index]) {
                       this.selectedNames.addElement(list.getString(index));
                       ++found;
                   }
               }
           }
       }

       if(title != null) {
           this.moveSelectedToTop(list);
       }

       if(!created) {
           display.setCurrent(list);
       }

       return list;
   }


    private void refreshRecipientsList() {
        recipientList = createListScreen(recipientList, recipients, "To", false, false);
    }


    private void refreshRecipientsList(boolean fixedRecipients, boolean textOnly) {
        recipientList = createListScreen(recipientList, recipients, "To", fixedRecipients, textOnly);
    }


    /**
     * Resets the attachment list and the recipient picker for a new message. The given recipient
     * becomes the only preselected contact, and fixedRecipients or a missing MMS sender makes the
     * picker text-only, listing only contacts with a phone number.
     */
    private void prepareMessage(Form previous, boolean fixedRecipients, Contact recipient) {
        attachmentList = new ListScreen("Attached files", List.IMPLICIT);
        attachmentList.addCommand(attachFileCommand);
        attachmentList.addCommand(removeCommand);
        attachmentList.addCommand(okCommand);
        attachmentList.addCommand(cancelCommand);
        attachmentList.setCommandListener(this);
        recipientList = null;
        if (recipient == null) {
            recipients = null;
        } else {
            recipients = new Vector();
            recipients.addElement(recipient);
        }
        // Without MMS support only text messages can be sent
        boolean textOnly = fixedRecipients || mmsSender == null;
        refreshRecipientsList(fixedRecipients, textOnly);
        pickerSource = previous;
    }


    /**
     * Lists saved page titles in savedPages order. Open and the delete commands are added only
     * when the loop counter ends above zero, meaning at least one page exists.
     */
    private void showSavedPageList() {
        savedPagesList = new ListScreen("Saved Pages", List.IMPLICIT);
        int saveIndex;

        for (saveIndex = 0; saveIndex < savedPages.size(); saveIndex++) {
            SavedPage sp = (SavedPage) savedPages.elementAt(saveIndex);
            savedPagesList.append(sp.title, null);
        }

        if (saveIndex > 0) {
            savedPagesList.addCommand(openCommand);
            savedPagesList.addCommand(deleteCommand);
            savedPagesList.addCommand(deleteAllCommand);
        }

        savedPagesList.addCommand(backCommand);
        savedPagesList.setCommandListener(this);

        display.setCurrent(savedPagesList);
    }


    /**
     * Opens a message editor: a compose form whose first item is the text field and, with no
     * image, also a text box holding the same text. MMS-only commands are added only with an MMS
     * sender. The screen current now becomes phoneReturn, used by the too-large alert and by
     * abandoning the message. The final refreshRecipientsList shows the picker prepareMessage
     * created.
     */
    private void composeMessage(Contact recipient, String attachmentName, byte[] imageBytes, String text) {
        deliveryForm = null;
        this.attachmentName = attachmentName;
        imageData = imageBytes;
        phoneReturn = display.getCurrent();
        boolean created = true;
        TextField field = null;
        try {
            // A plain text box is only offered when there is no image to show
            if (imageData == null) {
                // Both constructors throw IllegalArgumentException when maxSmsLength is not
                // positive or the text is longer than it; the catch below turns that into the
                // too-large alert.
                messageBox = new TextBox("SMS Message", text, settings.maxSmsLength, TextField.ANY);
            } else {
                messageBox = null;
            }
            composeForm = createForm("SMS/MMS Message");
            field = createTextField("Text: ", text, settings.maxSmsLength, TextField.ANY);
        } catch (IllegalArgumentException ex) {
            created = false;
        }
        if (!created) {
            showAlert((byte) -79, (byte) 3,
                    fillTemplate("Message too large. Change maximum message size at: %1 -> Settings -> SMS", "PicoReddit"));
            return;
        }
        composeForm.append(field);
        if (mmsSender != null && loader != null) {
            attachmentsAdded = false;
            composeForm.addCommand(attachFileCommand);
            if (messageBox != null) {
                messageBox.addCommand(attachFileCommand);
            }
        }
        if (mmsSender != null) {
            if (cacheStore != null) {
                composeForm.addCommand(snapPhotoCommand);
                if (messageBox != null) {
                    messageBox.addCommand(snapPhotoCommand);
                }
            }
            if (imageData == null) {
                imageAttached = false;
            } else {
                try {
                    // An image that cannot be decoded is dropped, leaving the message without one.
                    composeForm.append(new ImageItem("", Image.createImage(imageData, 0, imageData.length), Item.LAYOUT_DEFAULT, ""));
                    composeForm.addCommand(removeImageCommand);
                    imageAttached = true;
                } catch (Exception ex) {
                    imageData = null;
                }
            }
        }
        prepareMessage(composeForm, false, recipient);
        // prepareMessage recreated attachmentList; it is set to null without an MMS sender or
        // loader, which disables the Remove attachment path.
        if (mmsSender == null || loader == null) {
            attachmentList = null;
        }
        if (mmsSender != null) {
            composeForm.addCommand(optionsCommand);
            if (messageBox != null) {
                messageBox.addCommand(optionsCommand);
            }
        }
        composeForm.addCommand(backCommand);
        composeForm.addCommand(sendCommand);
        composeForm.setCommandListener(this);
        if (messageBox != null) {
            messageBox.addCommand(backCommand);
            messageBox.addCommand(sendCommand);
            messageBox.setCommandListener(this);
        }
        refreshRecipientsList();
    }


    /**
     * Builds a new list each time, in subreddits order. Select, Edit and Delete are offered only
     * when at least one feed exists.
     */
    private void showSubreddits() {
        subredditList = new ListScreen("Subreddits", List.IMPLICIT);

        int size = subreddits.size();

        for (int i = 0; i < size; i++) {
            Feed r = (Feed) subreddits.elementAt(i);
            subredditList.append(r.title, null);
        }

        subredditList.addCommand(backCommand);
        subredditList.addCommand(addSubredditCommand);

        if (subredditList.size() > 0) {
            subredditList.addCommand(selectCommand);
            subredditList.addCommand(editCommand);
            subredditList.addCommand(deleteCommand);
        }

        subredditList.setCommandListener(this);

        display.setCurrent(subredditList);
    }


    /**
     * With no bookmarks, close=true goes straight back to the main menu, as after deleting the
     * last one, while false shows an info alert. Rows show the title, or the URL when the title is
     * empty.
     */
    private void showBookmarks(boolean close) {
        if (bookmarks.size() == 0) {
            if (close) {
                display.setCurrent(mainMenu);
            } else
                showAlert((byte) 196, (byte) 1, "You currently have no bookmarks");
        } else {
            bookmarkList = new ListScreen("Bookmarks", List.IMPLICIT);

            int size = bookmarks.size();

            for (int i = 0; i < size; i++) {
                Bookmark r = (Bookmark) bookmarks.elementAt(i);
                String url = r.title;
                if (url == null || url.length() == 0)
                    url = r.url;
                bookmarkList.append(url, null);
            }

            bookmarkList.addCommand(backCommand);
            bookmarkList.addCommand(editCommand);
            bookmarkList.addCommand(deleteCommand);
            bookmarkList.addCommand(gotoCommand);
            bookmarkList.addCommand(shareCommand);
            bookmarkList.setCommandListener(this);

            display.setCurrent(bookmarkList);
        }
    }


    private void handleMainMenuCommand(Command command) {
        // Only the select command, or SELECT when the requireSelect setting is off, acts on
        // the selected entry. Among other commands only exit is handled.
        if (command != selectCommand && (command != List.SELECT_COMMAND || settings.requireSelect)) {
            if (command == exitCommand) {
                shutdown();
                notifyDestroyed();
            }
        } else {
            int selectedIndex = mainMenu.getSelectedIndex();
            if (selectedIndex == frontPageIndex) {
                currentList = null;
                // A headline request writes the feed URL, the number of headlines already shown,
                // here 0, and the batch size; Load More sends the same three values with a
                // non-zero start.
                startWorker((byte) 29, true, false, (byte) 0, false, null);
                writeString("http://www.reddit.com/.rss");
                writeInt(0);
                writeInt(settings.postsPerListing);
                loaderThread.start();
            } else if (selectedIndex == subredditsIndex) {
                showSubreddits();
            } else if (selectedIndex == savedIndex) {
                if (savedPages.size() == 0) {
                    showAlert((byte) -101, (byte) 1, "You have no saved web pages");
                } else {
                    showSavedPageList();
                }
            } else if (selectedIndex == bookmarksIndex) {
                showBookmarks(false);
            } else if (selectedIndex == contactsIndex) {
                showContacts();
                // With no contacts this goes straight to the new-contact form, or, when the
                // phone's contacts can be read, first offers an import through confirmation 13.
                if (contacts.size() == 0) {
                    if (phoneContacts == null) {
                        commandAction(newContactCommand, contactsList);
                    } else {
                        showConfirm((byte) 13, "Import contacts from phone contact list into PicoReddit?");
                    }
                } else {
                    display.setCurrent(contactsList);
                }
            } else if (selectedIndex == settingsIndex) {
                settingsList = new ListScreen("Settings", List.IMPLICIT);
                postsSettingsIndex = settingsList.append("Posts", null);
                touchscreenSettingIndex = settingsList.append("Touchscreen", null);
                browserSettingIndex = settingsList.append("Browsing", null);
                if (mmsSender == null && smsSender == null) {
                    smsSettingIndex = -1;
                } else {
                    smsSettingIndex = settingsList.append("SMS", null);
                }
                twitterSettingIndex = settingsList.append("Twitter", null);
                settingsList.addCommand(backCommand);
                settingsList.addCommand(selectCommand);
                settingsList.setCommandListener(this);
                display.setCurrent(settingsList);
            } else if (selectedIndex == helpIndex) {
                helpList = new ListScreen("Help", List.IMPLICIT);
                guideIndex = helpList.append("Users Guide", null);
                aboutIndex = helpList.append("About", null);
                privacyIndex = helpList.append("Privacy", null);
                statisticsIndex = helpList.append("Statistics", null);
                helpList.addCommand(selectCommand);
                helpList.addCommand(backCommand);
                helpList.setCommandListener(this);
                display.setCurrent(helpList);
            } else if (selectedIndex == lastMenuIndex) {
                // fillTemplate replaces each %1; this text has none, so it is sent as written.
                composeMessage(null, null, null,
                        fillTemplate("Read articles from reddit.com on any Java phone using PicoReddit. Enter http://download.example/wap into your cellphone browser to download.",
                        "PicoReddit"));
            }
        }
    }


    /**
     * Shows a progress gauge and imports on a separate thread through ContactImporter. fromCompose
     * is stored for the -89 alert branch, which chooses the next screen from it.
     */
    private void importContacts(boolean fromCompose) {
        showProgress("Importing contacts...");
        this.fromCompose = fromCompose;
        new Thread(new ContactImporter(this)).start();
    }


    /**
     * Deletes the selected saved page's record, ignoring store errors, and then its entry; the
     * list row index equals the savedPages index because the list was built in that order. The
     * main menu is shown once none remain.
     */
    private void deleteSavedPage() {
        int selectedIndex = savedPagesList.getSelectedIndex();
        SavedPage page = (SavedPage) savedPages.elementAt(selectedIndex);
        int recordId = page.recordId;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("redditp", false);
            store.deleteRecord(recordId);
        } catch (Exception ex) {
        } finally {
            closeQuietly(null, store);
        }
        savedPages.removeElementAt(selectedIndex);
        if (savedPages.size() == 0) {
            display.setCurrent(mainMenu);
            return;
        }
        showSavedPageList();
    }


    // Handles the answer to the confirmation dialog identified by confirmType
    private void handleConfirmCommand(Command command) {
        switch (confirmType) {
            case 2:
                if (command == noCommand) {
                    display.setCurrent(contactsList);
                    return;
                }
                deleteContact();
                break;
            case 4:
                if (command == noCommand) {
                    display.setCurrent(bookmarkList);
                    return;
                }
                if (command == yesCommand) {
                    RecordStore store = null;
                    try {
                        // The bookmark is removed from the vector only after its record was
                        // deleted; if the store cannot be opened the exception skips the removal
                        // and the bookmark stays.
                        Bookmark bookmark = (Bookmark) bookmarks.elementAt(bookmarkList.getSelectedIndex());
                        store = RecordStore.openRecordStore("redditb", false);
                        store.deleteRecord(bookmark.recordId);
                        bookmarks.removeElement(bookmark);
                    } catch (Exception ex) {
                    } finally {
                        closeQuietly(null, store);
                    }
                    showBookmarks(true);
                    return;
                }
                break;
            case 8:
                if (command == yesCommand) {
                    deleteSavedPage();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(savedPagesList);
                    return;
                }
                break;
            case 9:
                if (command == yesCommand) {
                    try {
                        // deleteRecordStore removes all saved pages at once; savedPages is reset
                        // even when that fails.
                        RecordStore.deleteRecordStore("redditp");
                    } catch (Exception ex) {
                    }
                    savedPages = new Vector();
                    display.setCurrent(mainMenu);
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(savedPagesList);
                    return;
                }
                break;
            case 10:
                if (command == noCommand) {
                    // No keeps the message and shows the recipient picker again; Yes abandons it
                    // and returns to phoneReturn.
                    refreshRecipientsList();
                    return;
                }
                if (command == yesCommand) {
                    display.setCurrent(phoneReturn);
                    return;
                }
                break;
            case 11:
                // Any command other than no takes a new photo in place of the current one.
                if (command == noCommand) {
                    display.setCurrent(composeForm);
                    return;
                }
                openCapture();
                return;
            case 13:
                if (command == yesCommand) {
                    importContacts(true);
                    return;
                }
                if (command == noCommand) {
                    commandAction(newContactCommand, contactsList);
                    return;
                }
                break;
            case 24:
                if (command == yesCommand) {
                    // The image, when present, is item 1, right after the text field, so only an
                    // ImageItem found there is removed.
                    if (composeForm != null && composeForm.size() >= 2) {
                        Item item = composeForm.get(1);
                        if (item instanceof ImageItem) {
                            composeForm.delete(1);
                            imageData = null;
                            attachmentName = null;
                            composeForm.removeCommand(removeImageCommand);
                            imageAttached = false;
                        }
                    }
                    display.setCurrent(composeForm);
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(composeForm);
                    return;
                }
                break;
            case 29:
                if (command == yesCommand) {
                    // Record deletion errors are ignored, so the feed leaves the list even when
                    // its record remains.
                    Feed feed = (Feed) subreddits.elementAt(subredditList.getSelectedIndex());
                    int recordId = feed.recordId;
                    RecordStore store = null;
                    try {
                        store = RecordStore.openRecordStore("redditf", false);
                        store.deleteRecord(recordId);
                    } catch (Exception ex) {
                    } finally {
                        closeQuietly(null, store);
                    }
                    subreddits.removeElement(feed);
                    showSubreddits();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(subredditList);
                    return;
                }
                break;
            default:
                break;
        }
    }


    /**
     * pages works as a stack of open pages, with the current page last. Each page's history holds
     * the list screens and items to return to within it.
     */
    private void handlePageCommand(Command command) {
        BrowsePage page = null;
        if (pages != null && pages.size() > 0) {
            page = (BrowsePage) pages.lastElement();
        }
        if (command == backCommand) {
            stopWorker();
            // A page whose fromList flag is set is dropped from the stack, and the image
            // operations menu is shown again.
            if (page != null && page.fromList) {
                pages.removeElement(page);
                display.setCurrent(imageOpsMenu);
                return;
            }
            // Example: with one page and no history, that page is released and the stack cleared;
            // the main menu selection then picks saved pages, help, the headline list or the main
            // menu.
            if (pages.size() <= 1 && (page == null || page.history == null || page.history.size() <= 0)) {
                if (pages.size() == 1) {
                    ((BrowsePage) pages.lastElement()).release();
                }
                clearPages();
                if (isSelectedIndex(savedIndex)) {
                    display.setCurrent(savedPagesList);
                    return;
                }
                if (isSelectedIndex(helpIndex)) {
                    display.setCurrent(helpList);
                    return;
                }
                if (!isSelectedIndex(frontPageIndex) && !isSelectedIndex(subredditsIndex)) {
                    display.setCurrent(mainMenu);
                    return;
                }
                display.setCurrent(currentList);
                return;
            }
            if (page.history == null || page.history.size() == 0) {
                // Nothing left to go back to on this page, return to the previous page
                pages.removeElement(page);
                page.release();
                page = (BrowsePage) pages.lastElement();
                // Its URL is the current one again, for a bookmark or a link's request
                currentUrl = page.url;
            }
            if (page.history == null || page.history.size() == 0) {
                display.setCurrent(page.form);
                return;
            }
            Object topItem = page.history.lastElement();
            page.history.removeElement(topItem);
            if (!(topItem instanceof ListScreen)) {
                showItemOrForm((Item) topItem, page.form);
                return;
            }
            display.setCurrent((ListScreen) topItem);
        } else if (command == stopCommand) {
            stopWorker();
            page.form.removeCommand(stopCommand);
            page.form.setTicker(null);
        } else if (command == savePageCommand) {
            RecordStore store = null;
            boolean saved = true;
            try {
                store = RecordStore.openRecordStore("redditp", true);
                Form form = page.form;
                String titleStr = null;
                if (form != null) {
                    titleStr = form.getTitle();
                }
                if (titleStr == null) {
                    titleStr = "<Untitled>";
                }
                if (titleStr.length() > 64) {
                    titleStr = titleStr.substring(0, 64);
                }
                // The title is stored as 64 bytes after the record's first byte
                for (int length = titleStr.length(); length <= 64; length++) {
                    titleStr = titleStr.concat(" ");
                }
                byte[] pageData = page.cachedData;
                // The title is written into the page's own cachedData array, bytes 1 to 64; that
                // array is dropped after a successful save.
                System.arraycopy(titleStr.getBytes(), 0, pageData, 1, 64);
                int recordId = store.addRecord(pageData, 0, pageData.length);
                savedPages.addElement(new SavedPage(recordId, pageData));
            } catch (Exception ex) {
                saved = false;
            } finally {
                closeQuietly(null, store);
            }
            if (!saved) {
                showAlert((byte) -104, (byte) 3, "Unable to save this web page");
                return;
            }
            page.form.removeCommand(savePageCommand);
            page.cachedData = null;
            showAlert((byte) -105, (byte) 1,
                    fillTemplate("Web page has been successfully saved in '%1 -> Saved Pages'", "PicoReddit"));
        } else if (command == addBookmarkCommand) {
            // Pages of kind 32 are stored with the flag set, so opening the bookmark later goes
            // through openArticle.
            saveBookmark(page.form.getTitle(), currentUrl, -1, page.kind == 32);
            loadBookmarks();
            showAlert((byte) -59, (byte) 1, "Bookmark successfully added");
        } else if (command == reloadCommand) {
            if (pages != null && pages.size() > 0) {
                BrowsePage last = (BrowsePage) pages.lastElement();
                if (last != null && last.url != null) {
                    pages.removeElement(last);
                    last.release();
                    // Reload repeats the request that built the top page: the same worker mode and
                    // options and, for kind 32, the headline written before the URL, as
                    // openArticle does.
                    startWorker(last.kind, true, last.isNew, last.pageKind, last.isCached, null);
                    if (last.kind == 32) {
                        if (articleTitle == null) {
                            articleTitle = "<headline>";
                        }
                        writeString(articleTitle);
                    }
                    writeUrl(last.url);
                    loaderThread.start();
                }
            }
        } else if (command == findCommand) {
            searchForm = createForm("Find");
            searchForm.append(createTextField("Search for: ", searchText, 128, TextField.ANY));
            ChoiceGroupCheckbox exactMatch = new ChoiceGroupCheckbox(null, List.MULTIPLE, new String[]{"Exact match"}, null);
            exactMatch.setSelectedIndex(0, settings.exactMatch);
            searchForm.append(exactMatch);
            searchForm.addCommand(cancelCommand);
            searchForm.addCommand(findFirstCommand);
            searchForm.addCommand(findNextCommand);
            searchForm.setCommandListener(this);
            display.setCurrent(searchForm);
        } else if (command == topCommand) {
            // #top and #bottom resolve to the first and last entries of page.items, not to named
            // anchors.
            Item item = findAnchor(page, "#top");
            if (item != null) {
                showItemOrForm(item, page.form);
            }
        } else if (command == bottomCommand) {
            Item item = findAnchor(page, "#bottom");
            if (item != null) {
                showItemOrForm(item, page.form);
            }
        }
    }


    /**
     * Counts checked choices. A null or empty group, or one that throws, counts 0, keeping
     * buildQuery's parameter total consistent with what appendChoiceParams writes.
     */
    private static int getSelectedCount(ChoiceGroupCheckbox choice) {
        if (choice == null) {
            return 0;
        }
        int size = choice.size();
        if (size == 0) {
            return 0;
        }
        boolean[] flags = new boolean[size];
        try {
            return choice.getSelectedFlags(flags);
        } catch (Exception ex) {
            return 0;
        }
    }


  // a contact can be messaged if a sender exists for its phone number or email address
  private static boolean hasContactInfo(Contact contact)
  {
    boolean ok = false;

    // Example: a contact with only an email can be messaged when the MMS sender exists, but not
    // when only the SMS sender exists.
    if(mmsSender != null && (contact.phone != null && contact.phone.length() != 0 ||
       contact.email != null && contact.email.length() != 0))
    {
      ok = true;
    }

    if(smsSender != null && contact.phone != null && contact.phone.length() != 0)
    {
      ok = true;
    }

    return ok;
  }


  /**
   * For each selected row, rebuilt into a Contact from its label, appends a line of a space and
   * the label when the contact can be messaged, and unselects the row otherwise. Returns false
   * when any row was unselected.
   */
  private boolean appendSelectedContacts(String to, ListScreen list, StringBuffer sb)
  {
    Contact contact;

    boolean[] selection = new boolean[list.size()];
    list.getSelectedFlags(selection);

    boolean ok = true;

    // add to 'To'
    for(int i = 0, j = selection.length; i < j; i++)
    {
      if(selection[i])
      {
        contact = new Contact(list.getString(i));

        if(hasContactInfo(contact))
        {
          sb.append(" ").append(contact.label()).append('\n');
        }
        else
        {
          ok = false;
          list.setSelectedIndex(i, false);
        }
      }
    }

    return ok;
  }


  private void onRecipientListCommand(Command cmd, Displayable displayable)
  {
    if(cmd == sortAzCommand)
    {
      // Letters are upper case because startsWithIgnoreCase upper-cases only the contact text.
      StringBuffer buffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

      letterSourceList = (ListScreen)display.getCurrent(); // return here on cancel
      letterMenu = new ListScreen("A-Z", List.IMPLICIT);
      letterMenu.setCommandListener(this);
      letterMenu.addCommand(backCommand);
      StringBuffer sb = new StringBuffer();

      // only offer letters that have at least one contact
      for(int i = 0, j = buffer.length(); i < j; i++ )
      {
        sb.setLength(0);
        sb.append(buffer.charAt(i));

        if(hasContactsFor(sb.toString()))
        {
          letterMenu.append(sb.toString(), null);
        }
      }

      if(letterMenu.size() > 0)
      {
        letterMenu.addCommand(selectCommand);
      }

      display.setCurrent(letterMenu);
    }
    else if(cmd == mostPopularCommand)
    {
      showMostPopular();
    }
    else if(cmd == mostRecentCommand)
    {
      showMostRecent();
    }
    else if(cmd == cancelCommand)
    {
      showConfirm((byte)10, // cancel
        "Are you sure you want to cancel out of this SMS message?");
    }
    else if(cmd == okCommand)
    {
      // Ok from the compose form writes the chosen labels into a To item and returns to the
      // editor; from the phone form it copies the chosen contact's number into the number field;
      // from anything else it just returns to the source.
      if(pickerSource == composeForm)
      {
        StringBuffer sb = new StringBuffer();

        boolean ok = appendSelectedContacts(null, recipientList, sb);

        if(sb.length() == 0)
        {
          showAlert((byte)-111, (byte)3, // no error sound
            "Select at least one contact to send to. If you currently have no contacts, "+
            "select 'New Contact' to create a contact.");
        }
        else
        {
          // insert 'to' list...
          Item item;
          StringItem toList;
          String label;
          int count;

          // A form holding only the text field gets To appended; otherwise an existing To item is
          // updated, or a new one inserted after the image when item 1 is an ImageItem.
          if((count = composeForm.size()) == 1)
          {
            composeForm.append(new StringItem("To: ", sb.toString()));
          }
          else if(count >= 2)
          {
            // if 'To' exists, just set its text, otherwise
            // add it...
            int i;
            for(i = 1; i < count; i++)
            {
              if((item = composeForm.get(i)) != null && item instanceof StringItem)
              {
                toList = (StringItem)item;

                if((label = toList.getLabel()) != null)
                {
                  if(label.startsWith("To"))
                  {
                    toList.setText(sb.toString());
                    break;
                  }
                }
              }
            }

            if(i == count)
            {
              // not found, insert it
              int index;

              // 'To' goes after the image if one was added
              if(composeForm.get(1) instanceof ImageItem)
              {
                index = 2;
              }
              else
              {
                index = 1;
              }

              composeForm.insert(index, new StringItem("To: ", sb.toString()));
            }
          }

          // When some contacts were unselected, the -92 warning returns to composeForm rather than
          // to the text box.
          if(ok)
          {
            returnToCompose();
          }
          else
          {
            showAlert((byte)-92, (byte)2, // Information sound
              "Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) "+
              "or email address (MMS only)");
          }
        }
      }
      else if(pickerSource == phoneForm)
      {
        boolean done = false;

        int index;

        if((index = recipientList.getSelectedIndex()) != -1)
        {
          // copy phone number...
          String label = recipientList.getString(index);
          Contact contact;

          if(label != null && label.length() != 0)
          {
            contact = new Contact(label);

            if(contact.phone != null && contact.phone.length() != 0)
            {
              Item item = phoneForm.get(0);
              ((TextField)item).setString(contact.phone);
              done = true;
            }
          }
        }

        if(!done)
        {
          showAlert((byte)-87, (byte)3, // no error sound
            "This contact has no phone number");
        }
        else
        {
          display.setCurrent(phoneForm);
        }
      }
      else
      {
        display.setCurrent(pickerSource);
      }
    }
    else if(cmd == newContactCommand)
    {
      // A null editedItem together with newContactCommand makes Save create a new contact instead
      // of editing one.
      editedItem = null;
      currentCommand = newContactCommand;
      showContactForm(pickerSource, displayable);
    }
  }


  /**
   * Ok copies the letter list's selection back into the source list; Cancel returns to the letter
   * menu.
   */
  private void onFilteredListCommand(Command c)
  {
    if(c == cancelCommand)
    {
      display.setCurrent(letterMenu);
    }
    else if(c == okCommand)
    {
      applySelection(letterList);
      display.setCurrent(letterSourceList);
    }
  }


  private void onLetterMenuCommand(Command c)
  {
    if(c == backCommand)
    {
      display.setCurrent(letterSourceList);
    }
    else if(c == selectCommand || (c == List.SELECT_COMMAND && !settings.requireSelect))
    {
      String pattern = letterMenu.getString(letterMenu.getSelectedIndex());

      // The letter list holds only source rows whose name or email starts with the chosen letter,
      // each keeping its selection.
      letterList = new ListScreen(pattern, singleSelect ? List.EXCLUSIVE : List.MULTIPLE);

      Contact contact;
      String label;
      int index;

      // show all contacts that match the chosen letter, keeping their selection
      for(int i = 0, j = letterSourceList.size(); i < j; i++)
      {
        contact = new Contact(letterSourceList.getString(i));

        if(matchesContact(pattern, contact))
        {
          label = contact.label();
          index = letterList.append(label, null);

          if(letterSourceList.isSelected(i))
          {
            letterList.setSelectedIndex(index, true);
          }
        }
      }

      letterList.setCommandListener(this);
      letterList.addCommand(cancelCommand);
      letterList.addCommand(okCommand);
      display.setCurrent(letterList);
    }
  }


  // returns to the screen that belongs to the alert just dismissed
  private void showForAlertType()
  {
    switch(alertType)
    {
      case -127:
      case -112:
      case -105:
      case -104:
      case 117:
      case 119:
      case 122:
      {
        // These codes come from page operations and return to the top page's form, so pages must
        // hold a page when they are dismissed.
        BrowsePage page = (BrowsePage)pages.lastElement();
        display.setCurrent(page.form);
      }
      break;

      case -114:
      case -88:
        display.setCurrent(contactsList);
      break;

      case -113:
      case -111:
      case -91:
      case -84:
      case -59:
        // previousDisplayable is the screen that was current when showAlert ran, so these alerts
        // return to where they were raised.
        display.setCurrent(previousDisplayable);
      break;

      case -106:
      case -99:
        returnToCompose();
      break;

      case -101:
      case -60:
        display.setCurrent(mainMenu);
      break;

      case -92:
        display.setCurrent(composeForm);
      break;

      case -90:
      {
        BrowsePage page = (BrowsePage)pages.lastElement();
        display.setCurrent(page.form);
      }
      break;

      // With fromCompose set, Ok opens a new contact when none exist, or runs the main menu's
      // select again, which reopens the selected entry.
      case -89:
        if(fromCompose)
        {
          if(contacts.size() == 0)
          {
            // there are no contacts yet
            commandAction(newContactCommand, contactsList);
          }
          else
          {
            commandAction(selectCommand, mainMenu);
          }
        }
        else
        {
          showContacts();
          display.setCurrent(contactsList);
        }
      break;

      case -87:
        display.setCurrent(phoneForm);
      break;

      case -83:
        display.setCurrent(shareMenu);
      break;

      case -82:
        display.setCurrent(shareList);
      break;

      case -81:
        display.setCurrent(shareMenu);
      break;

      case -79:
        display.setCurrent(phoneReturn);
      break;

      case -78:
        // -78 follows an empty headline fetch and returns to where that fetch began.
        if(isSelectedIndex(frontPageIndex))
        {
          display.setCurrent(mainMenu);
        }
        else
        {
          display.setCurrent(subredditList);
        }
      break;

      case -77:
        display.setCurrent(currentList);
      break;

      case -61:
        display.setCurrent(addSubredditForm);
      break;

      default:
        display.setCurrent(previousDisplayable);
      break;
    }
  }


  /**
   * Opens "redditc" without creating it, so a missing store yields no contacts. Any failure ends
   * loading silently and keeps the contacts read so far. The field order here must match
   * saveContact: name, phone, email, useCount, lastUsed.
   */
  private static void loadContacts(RecordComparator rc, Vector vector)
  {
    RecordStore store = null;
    RecordEnumeration e = null;

    try
    {
      store = RecordStore.openRecordStore("redditc", false);

      e = store.enumerateRecords(null, rc, false);

      Contact contact;
      int id;
      DataInputStream stream;
      byte[] buff;

      while(e.hasNextElement())
      {
        id = e.nextRecordId();

        buff = store.getRecord(id);
        stream = new DataInputStream(new ByteArrayInputStream(buff));

        (contact = new Contact()).recordId = id;
        contact.name = stream.readUTF();
        contact.phone = stream.readUTF();
        
        try
        {
          // these fields may be missing from shorter records,
          // in which case reading fails and is ignored
          contact.email = stream.readUTF();
          // Example: a record holding only name and phone loads with email and both counters left
          // as new Contact() set them.
          contact.useCount = stream.readInt();
          contact.lastUsed = stream.readLong();
        }
        catch(Exception ignore)
        {
        }
        
        vector.addElement(contact);
      }
    }
    catch(Exception e2)
    {
    }
    finally
    {
      closeQuietly(e, store);
    }
  }


  /**
   * Null fields are written as "" so that every readUTF in loadContacts succeeds; such fields load
   * back as "" rather than null. writeUTF fails on a string over 65535 encoded bytes, and then
   * nothing is stored.
   */
  private static void saveContact(Contact contact)
  {
    boolean ok = true;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(baos);

    try
    {
      if(contact.name == null)
      {
        stream.writeUTF("");
      }
      else
      {
        stream.writeUTF(contact.name);
      }

      if(contact.phone == null)
      {
        stream.writeUTF("");
      }
      else
      {
        stream.writeUTF(contact.phone);
      }

      if(contact.email == null)
      {
        stream.writeUTF("");
      }
      else
      {
        stream.writeUTF(contact.email);
      }

      stream.writeInt(contact.useCount);
      stream.writeLong(contact.lastUsed);
    }
    catch(IOException ioe)
    {
      ok = false;
    }

    if(ok)
    {
      RecordStore store = null;
      byte[] buff;

      try
      {
        store = RecordStore.openRecordStore("redditc", true);
        buff = baos.toByteArray();

        // A recordId of -1 marks an unsaved contact. Adding stores the new id on it, so the next
        // save overwrites the same record.
        if(contact.recordId != -1)
        {
          // overwrite previous record
          store.setRecord(contact.recordId, buff, 0, buff.length);
        }
        else
        {
          contact.recordId = store.addRecord(buff, 0, buff.length);
        }
      }
      catch(Exception e)
      {
      }
      finally
      {
        closeQuietly(null, store);
      }
    }
  }


  private void onContactCommand(Command cmd)
  {
    if(cmd == cancelCommand)
    {
      if(editorReturn == null)
      {
        if(contactsList.size() == 0)
        {
          display.setCurrent(mainMenu);
        }
        else
        {
          display.setCurrent(contactsList);
        }
      }
      else
      {
        display.setCurrent(editorReturn);
      }
    }
    else if(cmd == saveCommand)
    {
      Contact contact;
      if(currentCommand == newContactCommand)
      {
        contact = new Contact();
      }
      else
      {
        // otherwise update existing contact
        contact = (Contact)editedItem;
      }

      // Fields are read by position: 0 name, 1 email, 2 phone, the order showContactForm appends
      // them.
      String email = ((TextField)contactForm.get(1)).getString();
      String phone = ((TextField)contactForm.get(2)).getString();

      // Alert -91 returns to previousDisplayable, so the contact is neither changed, stored nor
      // added.
      if((email == null || email.length() == 0) &&
         (phone == null || phone.length() == 0))
      {
        showAlert((byte)-91, (byte)3, "You must specify at least an email address "+
                   "or phone number for each contact");
        return;
      }
      contact.name = ((TextField)contactForm.get(0)).getString();
      contact.email = email;
      contact.phone = phone;

      saveContact(contact);
      
      // Only new contacts are appended; an edited contact is the same object already held in
      // contacts.
      if(currentCommand == newContactCommand)
      {
        // add to list of contacts
        contacts.addElement(contact);
      }

      showContacts();

      int index = -1;
      // From the contacts list editorNext is null. From the recipient picker the new label is
      // appended to it, selected, and the picker's Ok is run through sendToContact.
      if(editorNext == null)
      {
        display.setCurrent(contactsList);
        return;
      }
      else
      {
        // need to add in contact to list
        String label = contact.label();
        if(recipientList != null)
        {
          index = recipientList.append(label, null);
        }
      }

      if(editorNext == recipientList)
      {
        // need to insert this contact as selected
        recipientList.setSelectedIndex(index, true);
        sendToContact();
      }
    }
  }


  /**
   * Asks for the Twitter account. postTweet true offers Ok, used before a post; false offers Save,
   * used from the settings list.
   */
  private void showTweetForm(Displayable source, Displayable dest, boolean postTweet)
    {
        tweetFrom = source;
        tweetTo = dest;
        tweetForm = createForm("Twitter");

        if(postTweet)
        {
            tweetForm.addCommand(okCommand);
        }
        else
        {
            tweetForm.addCommand(saveCommand);
        }

        tweetForm.addCommand(cancelCommand);
        tweetForm.append(createTextField("Twitter username or email: ", settings.twitterAccount, 64, TextField.ANY));
        tweetForm.setCommandListener(this);
        display.setCurrent(tweetForm);
    }


  /**
   * Hands a tel: URL to the platform; a refusal is shown as alert -113, which returns to the
   * screen that was current at the call.
   */
  private void placeCall(String number)
  {
    try
    {
      platformRequest("tel:"+number);
    }
    catch(Exception e)
    {
      showAlert((byte)-113, (byte)3, // no error sound
        "Unable to place this phone call");
    }
  }


  /**
   * Moves selected rows above unselected ones, one row per recursive call: it skips the selected
   * rows already at the top, moves the next selected row to index 0, reselects it and recurses.
   * Example: rows A B C D E with C and E selected end as E C A B D.
   */
  private void moveSelectedToTop(ListScreen ls)
  {
    if(ls != null)
    {
      int k = ls.size();

      if(k > 0)
      {
        boolean[] flags = new boolean[k];

        k = -1;

        try
        {
          k = ls.getSelectedFlags(flags);
        }
        catch(Exception ignore)
        {
        }

        if(k > 0)
        {
          // skip the selected entries already at the top
          int i;
          for(i = 0, k = flags.length; i < k; i++)
          {
            if(flags[i] == false)
            {
              break;
            }
          }

          for(; i < k; i++)
          {
            if(flags[i] == true)
            {
              String text = ls.getString(i);

              // move it to the top, then repeat until all
              // selected entries are at the top
              ls.delete(i);
              ls.insert(0, text, null);
              ls.setSelectedIndex(0, true);

              moveSelectedToTop(ls);
              break;
            }
          }
        }
      }
    }
  }


  private void onContactsListCommand(Command cmd)
  {
    if(cmd == List.SELECT_COMMAND && !settings.requireSelect)
    {
		// edit contact
		cmd = editCommand;
    }

    currentCommand = cmd;

    editedItem = null;

    contactForm = null;

    // Dropping the previous form before collecting lets its memory be reclaimed before a new form
    // is built.
    System.gc();

    if(cmd == newContactCommand)
    {
      editedItem = null;
      showContactForm(null, null);
    }
    else if(cmd == editCommand)
    {
      editedItem = contacts.elementAt(contactsList.getSelectedIndex());
      showContactForm(null, null);
    }
    else if(cmd == deleteCommand)
    {
      Contact contact = (Contact)contacts.elementAt(contactsList.getSelectedIndex());
      String s = fillTemplate("Are you sure you want to delete '%1'?", contact.label());

      showConfirm((byte)2, s);
    }
    else if(cmd == backCommand)
    {
      // back to list from contacts
      display.setCurrent(mainMenu);
    }
    else if(cmd == phoneCommand)
    {
      Contact contact = (Contact)contacts.elementAt(contactsList.getSelectedIndex());

      if(contact.phone == null || contact.phone.length() == 0)
      {
        showAlert((byte)-114, (byte)3, // no error sound
          fillTemplate("Missing phone number for contact: '%1'", contact.label()));
      }
      else
      {
        phoneReturn = display.getCurrent();

        phoneForm = createForm("Phone");

        TextField f = createTextField("Phone #: ", contact == null ? null : contact.phone, 32, TextField.PHONENUMBER);
        phoneForm.append(f);

        // The phone form gets a recipient picker with this contact fixed and text-only, so Send
        // can compose to the typed number.
        prepareMessage(phoneForm, true, contact);
        phoneForm.addCommand(sendCommand);
        phoneForm.addCommand(phoneCommand);
        phoneForm.addCommand(cancelCommand);
        phoneForm.setCommandListener(this);
        display.setCurrent(phoneForm);
      }
    }
    else if(cmd == smsCommand)
    {
      Contact contact = (Contact)contacts.elementAt(contactsList.getSelectedIndex());

      // When the contact cannot be messaged: with only the SMS sender the missing phone is
      // reported, with the MMS sender a phone or email is asked for, and with neither nothing is
      // shown.
      if(hasContactInfo(contact))
      {
        composeMessage(contact, null, null, null);
      }
      else if(mmsSender == null)
      {
        if(smsSender != null)
        {
          showAlert((byte)-114, (byte)3, // no error sound
            fillTemplate("Missing phone number for contact: '%1'", contact.label()));
        }
      }
      else
      {
        showAlert((byte)-88, (byte)3,
          fillTemplate("To send message, a phone number or email address is required for contact: '%1'",
            contact.label()));
      }
    }
    else if(cmd == importCommand)
    {
      importContacts(false);
    }
    else if(cmd == shareCommand)
    {
      shareList = null;
      editedItem = contacts.elementAt(contactsList.getSelectedIndex());
      // Sharing a contact clears the page stack; the share menu then takes the text from the
      // contact because contactsIndex is selected in the main menu.
      clearPages();
      showShareMenu();
    }
  }


  private void onPhoneCommand(Command c)
  {
    if(c == cancelCommand)
    {
      // The Phone form is opened from the contacts list; phoneReturn is the message's return
      // screen once Send has composed one from here.
      display.setCurrent(contactsList);
    }
    else if(c == sendCommand)
    {
      sendToContact();
    }
    else if(c == phoneCommand)
    {
      String phone;

      // Calls the number as it stands in the form, which may differ from the contact's stored
      // number.
      if((phone = ((TextField)phoneForm.get(0)).getString()) == null || phone.length() == 0)
      {
        showAlert((byte)-111, (byte)3, "Missing phone number");
      }
      else
      {
        placeCall(phone);
      }
    }
  }


	/**
	 * Send on the Phone form writes to the number typed there. After a new contact was added to
	 * the "To" list, the list is finished as with its Ok.
	 */
	private void sendToContact()
	{
		if (display.getCurrent() == phoneForm)
		{
			composeMessage(new Contact(((TextField) phoneForm.get(0)).getString()), null, null, null);
		} else
		{
			onRecipientListCommand(okCommand, recipientList);
		}
	}


  /**
   * The count and timestamp, in milliseconds, are updated on the matching stored contact, not on
   * the contact passed in, and are saved at once.
   */
  private void recordUse(Contact contact)
  {
    Contact stored;

    if((stored = findMatch(contact, contacts)) != null)
    {
      stored.useCount++;
      stored.lastUsed = new Date().getTime();
      saveContact(stored);
    }
  }


  /**
   * Opens the capture dialog over composeForm, capturing an image or a video as the setting says.
   * snapPhotoCommand is handed over only when no image is attached yet. A start failure is shown
   * as alert -106, which returns to the editor.
   */
  private void openCapture()
  {
    if(settings.captureAsImage)
    {
      mediaLocator = "capture://image";
    }
    else
    {
      mediaLocator = "capture://video";
    }

    mediaForm = new DialogForm(display, mediaLocator, composeForm, false, cacheStore, imageAttached ? null : snapPhotoCommand);
    mediaForm.setCommandListener(this);

    display.setCurrent(mediaForm);

    String error;

    // a non-null result is the reason the capture could not start
    if((error = mediaForm.startCapture()) != null)
    {
      showAlert((byte)-106, (byte)3, error);
    }
    else
    {
      display.setCurrent(mediaForm);
    }
  }


	private void onComposeCommand(Command command) {
		if (command == backCommand) {
			// Back returns to the recipient picker, the step before the editor.
			display.setCurrent(recipientList);
			return;
		}
		if (command == sendCommand) {
			Vector recipients = new Vector();
			int size;
			boolean[] selected = new boolean[size = recipientList.size()];
			if (recipientList.getSelectedFlags(selected) > 0) {
				for (int i = 0; i < size; i++) {
					if (selected[i]) {
						boolean added = false;
						Contact contact;
						// Each selected label is parsed back into a Contact. A phone number is
						// preferred, and an email is used only with an MMS sender, so an
						// email-only contact is skipped for SMS.
						if ((contact = new Contact(recipientList.getString(i))).phone != null && contact.phone.length() != 0) {
							recipients.addElement(contact.phone);
							added = true;
						} else if (contact.email != null && contact.email.length() != 0 && mmsSender != null) {
							recipients.addElement(contact.email);
							added = true;
						}
						if (added) {
							recordUse(contact);
						}
					}
				}
			}
			if (recipients.size() == 0) {
				showAlert((byte) -111, (byte) 3, "Missing recipient(s). Select 'Send to' and select recipient(s)");
			} else {
				String text;
				if (messageBox != null) {
					text = messageBox.getString();
				} else {
					text = ((TextField) composeForm.get(0)).getString();
				}
				// Empty text is refused only when the text box is in use; with the form, empty
				// text passes, and the message may still carry an image or attachments.
				if (text != null && text.length() != 0 || messageBox == null) {
					boolean readReceipt = settings.notifyRead;
					boolean anonymous = settings.sendAnonymously;
					int priority = 1;
					if (deliveryForm != null) {
						ChoiceGroup group = (ChoiceGroupCheckbox) deliveryForm.get(0);
						readReceipt = group.isSelected(0);
						anonymous = group.isSelected(1);
						// Priority is the row in High, Normal, Low, so 1 is Normal; no selection
						// falls back to 1.
						if (mmsSender != null && (priority = ((ChoiceGroupCheckbox) deliveryForm.get(1)).getSelectedIndex()) == -1) {
							priority = 1;
						}
					}
					List attachments = attachmentList;
					showProgress("Sending message...");
					boolean mmsRequired = hasEmailRecipient(recipients);
					// Anything beyond plain text to phone numbers goes out as MMS
					if (mmsSender != null && (attachments != null && attachments.size() > 0 || imageData != null || mmsRequired
							|| priority != 1 || readReceipt || anonymous)) {
						String imageType = null;
						if (imageData != null) {
							if (attachmentName == null) {
								// Type of a captured image: the first entry of the snapshot
								// encodings property, after any '=' and without an image/ prefix.
								// Example: "encoding=jpeg encoding=png" gives jpeg, and
								// "encoding=image/png" gives png.
								if (snapshotEncodings == null) {
									imageType = mediaForm.getImageType();
								} else {
									String type;
									int spaceIndex;
									if ((spaceIndex = snapshotEncodings.indexOf(' ')) == -1) {
										type = snapshotEncodings.trim();
									} else {
										type = snapshotEncodings.substring(0, spaceIndex).trim();
									}
									int equalsIndex;
									if ((equalsIndex = type.indexOf('=')) != -1) {
										type = type.substring(equalsIndex + 1).trim();
									}
									if (type.startsWith("image/") || type.startsWith("IMAGE/")) {
										if (type.length() > 6) {
											type = type.substring(6);
										} else {
											type = "jpg";
										}
									}
									imageType = type;
								}
							} else {
								// For an attached file the extension after the last dot, cut at
								// any '(', is the type: "Photo.JPG" gives jpg and "a.png(2)" gives
								// png. Names without an extension default to jpg.
								String name = attachmentName;
								if (name != null && name.length() != 0) {
									String lowerCase = name.toLowerCase();
									int dotIndex;
									if ((dotIndex = lowerCase.lastIndexOf('.')) != -1 && dotIndex + 1 < lowerCase.length()) {
										String extension = lowerCase.substring(dotIndex + 1);
										int parenIndex;
										if ((parenIndex = extension.indexOf('(')) != -1) {
											extension = extension.substring(0, parenIndex).trim();
										}
										imageType = extension;
									} else {
										imageType = "jpg";
									}
								} else {
									imageType = "jpg";
								}
							}
						}
						Displayable editor;
						if (messageBox != null) {
							editor = messageBox;
						} else {
							editor = composeForm;
						}
						Displayable returnTo;
						// After an MMS, the main menu is shown when the message came from Contacts
						// or Tell A Friend; otherwise the top page's form, or the main menu when
						// no page is open.
						if (mainMenu.getSelectedIndex() != contactsIndex && mainMenu.getSelectedIndex() != lastMenuIndex) {
							BrowsePage page = null;
							if (pages != null && pages.size() > 0) {
								page = (BrowsePage) pages.lastElement();
							}
							if (page == null) {
								returnTo = mainMenu;
							} else {
								returnTo = page.form;
							}
						} else {
							returnTo = mainMenu;
						}
						mmsSender.sendMultimedia(display, loader, recipients, mmsRequired, text, priority, readReceipt, anonymous,
								settings.sendOptions, attachments, imageData, imageType, returnTo, editor);
					} else {
						// Without an MMS sender the message goes as SMS when that sender exists;
						// with one, plain text to phone numbers uses sendText.
						if (mmsSender == null) {
							if (smsSender != null) {
								Displayable editor;
								if (messageBox != null) {
									editor = messageBox;
								} else {
									editor = composeForm;
								}
								smsSender.send(display, recipients, text, phoneReturn, editor);
							}
							return;
						}
						Displayable editor;
						if (messageBox != null) {
							editor = messageBox;
						} else {
							editor = composeForm;
						}
						mmsSender.sendText(display, recipients, text, settings.sendOptions, phoneReturn, editor);
					}
				} else {
					showAlert((byte) -99, (byte) 3, "This text message is empty");
				}
			}
		} else if (command == attachFileCommand) {
			// The list is backed up before the new file joins it, so its Cancel can undo that.
			backupAttachmentList();
			loader.open(this, display, attachmentList, false, composeForm, imageAttached ? null : removeAttachmentCommand,
					settings.requireSelect, settings.openInBrowser);
		} else if (command == snapPhotoCommand) {
			if (imageData == null) {
				openCapture();
				return;
			}
			showConfirm((byte) 11, "This will replace the current image, proceed?");
		} else if (command == removeAttachmentCommand) {
			if (attachmentList != null) {
				backupAttachmentList();
				display.setCurrent(attachmentList);
			}
		} else if (command == removeImageCommand) {
			showConfirm((byte) 24, "Are you sure you want to remove this image?");
		} else if (command == optionsCommand) {
			// The options form is built once per message, since composeMessage clears
			// deliveryForm. Its choices start from the saved settings, with Normal priority
			// preselected.
			if (deliveryForm == null) {
				deliveryForm = createForm("Delivery Options");
				ChoiceGroup group;
				(group = new ChoiceGroupCheckbox("Delivery Options", List.MULTIPLE,
						new String[]{"Get notified when message is read", "Send anonymously"}, null))
						.setSelectedIndex(0, settings.notifyRead);
				group.setSelectedIndex(1, settings.sendAnonymously);
				deliveryForm.append(group);
				if (mmsSender != null) {
					ChoiceGroupCheckbox priorityGroup;
					(priorityGroup = new ChoiceGroupCheckbox("Message priority", List.EXCLUSIVE, new String[]{"High", "Normal", "Low"},
							null)).setSelectedIndex(1, true);
					deliveryForm.append(priorityGroup);
				}
				deliveryForm.addCommand(okCommand);
				deliveryForm.setCommandListener(this);
			}
			display.setCurrent(deliveryForm);
		}
	}


	private void onSearchCommand(Command command) {
		BrowsePage page = (BrowsePage) pages.lastElement();
		if (command == cancelCommand) {
			display.setCurrent(page.form);
			return;
		}
		if (command == findFirstCommand) {
			page.lastMatch = null;
		}
		// Form items are read by position: the text field, then the Exact match group.
		searchText = ((TextField) searchForm.get(0)).getString();
		settings.exactMatch = ((ChoiceGroupCheckbox) searchForm.get(1)).isSelected(0);
		// Start right after the previous match, or at the first item
		int start = -1;
		if (page.items != null && page.items.size() > 0) {
			if (page.lastMatch != null) {
				int size = page.items.size();
				for (int i = 0; i < size; i++) {
					if (((PageItem) page.items.elementAt(i)).item == page.lastMatch) {
						// Resumes right after the previous match's last entry (a link has one per
						// command) and wraps to 0 past the end. If that match is no longer among
						// the items, start stays -1 and the search reports not found.
						start = (i + 1) % size;
					}
				}
			} else {
				start = 0;
			}
		}
		Item match = null;
		if (start != -1) {
			// Without a previous match the loop stops when index wraps back to 0, so each item is
			// checked once. After one, end is the previous match's last entry, so with 5 items and
			// a match at 2 the entries 3, 4, 0 and 1 are checked.
			int end;
			if (page.lastMatch == null) {
				end = 0;
			} else {
				end = (start + page.items.size() - 1) % page.items.size();
			}
			String search;
			if (settings.exactMatch) {
				search = searchText;
			} else {
				// Without exact match both sides are lower-cased, so "Java" finds "JAVA"; with it
				// case matters, but the text still only has to contain the search string.
				search = searchText.toLowerCase();
			}
			int index = start;
			int size = page.items.size();
			do {
				PageItem entry = (PageItem) page.items.elementAt(index);
				String text;
				// Only StringItems with non-null text are searched, and not the previous match's
				// other entries.
				if (entry.item != null && entry.item != page.lastMatch && entry.item instanceof StringItem && (text = ((StringItem) entry.item).getText()) != null) {
					if (!settings.exactMatch) {
						text = text.toLowerCase();
					}
					if (text.indexOf(search) != -1) {
						match = entry.item;
						break;
					}
				}
			} while ((index = (index + 1) % size) != end);
		}
		page.lastMatch = match;
		if (page.lastMatch == null) {
			showAlert((byte) -90, (byte) 1, "Search string not found");
			return;
		}
		showItemOrForm(page.lastMatch, page.form);
	}


	private void onSubredditsCommand(Command command) {
		int selectedIndex;
		Feed feed;
		if ((selectedIndex = subredditList.getSelectedIndex()) >= 0) {
			feed = (Feed) subreddits.elementAt(selectedIndex);
		} else {
			feed = null;
		}
		if (command == backCommand) {
			display.setCurrent(mainMenu);
			return;
		}
		// The fetch below needs a selected feed and either Select or, when requireSelect is off,
		// the list's SELECT; every other command lands in this block.
		if (command != selectCommand && (command != List.SELECT_COMMAND || settings.requireSelect) || feed == null) {
			if (command == addSubredditCommand) {
				addSubredditForm = createForm("Add Subreddit");
				addSubredditForm.append(createTextField("Display as: ", null, 1024, TextField.ANY));
				addSubredditForm.append(createTextField("Subreddit: ", null, 1024, TextField.ANY));
				addSubredditForm.addCommand(saveCommand);
				addSubredditForm.addCommand(cancelCommand);
				addSubredditForm.setCommandListener(this);
				display.setCurrent(addSubredditForm);
				return;
			}
			if (command == editCommand) {
				if (feed != null) {
					editSubredditForm = createForm("Edit Subreddit");
					editSubredditForm.append(createTextField("Display as: ", feed.title, 128, TextField.ANY));
					editSubredditForm.append(createTextField("Subreddit: ", feed.url, 1024, TextField.ANY));
					editSubredditForm.addCommand(cancelCommand);
					editSubredditForm.addCommand(saveCommand);
					editSubredditForm.setCommandListener(this);
					display.setCurrent(editSubredditForm);
					return;
				}
			} else if (command == deleteCommand && feed != null) {
				showConfirm((byte) 29, fillTemplate("Are you sure you want to delete subreddit: '%1'?", feed.title));
			}
			return;
		}
		// Clearing currentList makes handleAction build a new headline list for this feed.
		currentList = null;
		startWorker((byte) 29, true, false, (byte) 0, false, null);
		writeString(feed.getUrl());
		writeInt(0);
		writeInt(settings.postsPerListing);
		loaderThread.start();
	}


	/**
	 * Ok copies the popular list's selection back into the source list; both commands return
	 * there.
	 */
	private void onPopularListCommand(Command command) {
		if (command == cancelCommand) {
			display.setCurrent(letterSourceList);
			return;
		}
		if (command == okCommand) {
			applySelection(popularList);
			display.setCurrent(letterSourceList);
		}
	}


	private void onRecentListCommand(Command command) {
		if (command == cancelCommand) {
			display.setCurrent(letterSourceList);
			return;
		}
		if (command == okCommand) {
			applySelection(recentList);
			display.setCurrent(letterSourceList);
		}
	}


	private void onHelpMenuCommand(Command command) {
		if (command == backCommand) {
			display.setCurrent(mainMenu);
			return;
		}
		if (command == selectCommand || command == List.SELECT_COMMAND && !settings.requireSelect) {
			int selectedIndex;
			if ((selectedIndex = helpList.getSelectedIndex()) == guideIndex) {
				// Help pages open as new top-level pages; Back from them returns to helpList
				// because helpIndex is selected in the main menu.
				openUrl("http://proxy.vendor.example/Branded/RedditApp/3.1/usersguide.html", true, (byte) 0, true);
				return;
			}
			if (selectedIndex == aboutIndex) {
				openUrl("http://proxy.vendor.example/Branded/RedditApp/3.1/about.html", true, (byte) 0, true);
				return;
			}
			if (selectedIndex == privacyIndex) {
				openUrl("http://proxy.vendor.example/Branded/RedditApp/3.1/privacy.html", true, (byte) 0, true);
				return;
			}
			if (selectedIndex == statisticsIndex) {
				statsForm = createForm("Statistics");
				statsForm.addCommand(backCommand);
				statsForm.addCommand(okCommand);
				statsForm.addCommand(resetCommand);
				// Example: 2100000 bytes with both senders, 3 SMS and 1 MMS give "Since reset: 2.2
				// MB data, 3 SMS, 1 MMS messages".
				String summary = "Since reset: " + formatSize(settings.totalBytes) + " " + "data";
				if (smsSender != null || mmsSender != null) {
					summary = summary + ", " + smsSinceReset + " SMS";
				}
				if (mmsSender != null) {
					summary = summary + ", " + mmsSinceReset + " MMS";
				}
				if (smsSender != null || mmsSender != null) {
					summary = summary + " messages";
				}
				String summaryLine = summary + "\n";
				statsForm.append(summaryLine);
				String resetDate;
				// statsStart stays 0 until the first Reset and shows as Never.
				if (settings.statsStart == 0L) {
					resetDate = "Never";
				} else {
					Date date = new Date(settings.statsStart);
					Calendar instance;
					(instance = Calendar.getInstance()).setTime(date);
					// The month is zero-based. The date is shown as day/month/year, for example
					// 5/3/2012.
					resetDate = "" + instance.get(Calendar.DAY_OF_MONTH) + "/" + (instance.get(Calendar.MONTH) + 1) + "/" + instance.get(Calendar.YEAR);
				}
				statsForm.append("Reset date: " + resetDate + "\n");
				statsForm.append("Data this month: " + formatSize(settings.monthBytes) + "\n");
				if (smsSender != null || mmsSender != null) {
					statsForm.append("SMS this month: " + smsThisMonth + "\n");
				}
				if (mmsSender != null) {
					statsForm.append("MMS this month: " + mmsThisMonth + "\n");
				}
				statsForm.setCommandListener(this);
				display.setCurrent(statsForm);
			}
		}
	}


	/**
	 * Builds the Share Using menu. selectedIndex starts at -2 to mean no share list, so only a
	 * share list with nothing selected blocks the menu. SMS needs a sender, and for an image the
	 * MMS sender; Twitter is left out for an image.
	 */
	private void showShareMenu() {
		int selectedIndex = -2;
		if (shareList != null && (selectedIndex = shareList.getSelectedIndex()) == -1) {
			showAlert((byte) -82, (byte) 3, "Select an item to share");
		}
		if (selectedIndex != -1) {
			shareMenu = new ListScreen("Share Using", List.IMPLICIT);
			if (smsSender == null && mmsSender == null || selectedIndex == imageShareIndex && mmsSender == null) {
				smsShareIndex = -1;
			} else {
				smsShareIndex = shareMenu.append("SMS", null);
			}
			if (selectedIndex == imageShareIndex) {
				twitterShareIndex = -1;
			} else {
				twitterShareIndex = shareMenu.append("Twitter", null);
			}
			shareMenu.addCommand(selectCommand);
			shareMenu.addCommand(backCommand);
			shareMenu.setCommandListener(this);
			display.setCurrent(shareMenu);
		}
	}


	/**
	 * Opens an article as a fresh page stack with worker mode 32: the title, empty when null, is
	 * written before the URL, the order Reload repeats.
	 */
	private void openArticle(String title, String url) {
		clearPages();
		System.gc();
		startWorker((byte) 32, true, settings.showImages, settings.timeRange, settings.useCache, null);
		if (title == null) {
			title = "";
		}
		writeString(title);
		writeUrl(url);
		loaderThread.start();
	}


	/**
	 * Makes the page an image operation acts on the current page again: pages opened after it are
	 * dropped, and its URL is the one the request comes from.
	 */
	private void restorePage(BrowsePage page)
	{
		// Pages above the target are released and removed; if the target is no longer in the
		// stack, the loop empties it.
		while (pages.size() > 0 && pages.lastElement() != page)
		{
			((BrowsePage) pages.lastElement()).release();
			pages.removeElementAt(pages.size() - 1);
		}
		currentUrl = page.url;
	}


	/**
	 * A stopped request shows the screen it came from again, so the URL of the page on top is the
	 * current one again.
	 */
	public void requestStopped()
	{
		if (pages.size() > 0)
		{
			currentUrl = ((BrowsePage) pages.lastElement()).url;
		}
	}


	private void onPostListCommand(Command command) {
		if (command == backCommand) {
			if (isSelectedIndex(frontPageIndex)) {
				display.setCurrent(mainMenu);
				return;
			}
			display.setCurrent(subredditList);
			return;
		}
		if (command == openCommand || command == List.SELECT_COMMAND && !settings.requireSelect) {
			int selectedIndex;
			if ((selectedIndex = currentList.getSelectedIndex()) >= 0) {
				String title = currentList.getString(selectedIndex);
				// The Load More row is recognised by its text, and the next batch starts at the
				// number of headlines shown. Example: 25 headlines and the Load More row make 26
				// rows, so 25 is sent.
				if ("Load More...".equals(title)) {
					startWorker((byte) 29, true, false, (byte) 0, false, "Load More...");
					String url;
					if (isSelectedIndex(subredditsIndex)) {
						Feed feed = (Feed) subreddits.elementAt(subredditList.getSelectedIndex());
						url = feed.getUrl();
					} else {
						url = "http://www.reddit.com/.rss";
					}
					writeString(url);
					// The next batch starts after the headlines shown; the "Load More..." row is not
					// one of them.
					writeInt(currentList.size() - 1);
					writeInt(settings.postsPerListing);
					loaderThread.start();
					return;
				}
				// Load More was handled above, so selectedIndex is a headline row here and indexes
				// postLinks.
				pendingKey = (String) postLinks.elementAt(selectedIndex);
				articleTitle = title;
				if (pendingKey != null && pendingKey.length() != 0 && title != null && title.length() != 0) {
					openArticle(title, pendingKey);
				}
			}
			return;
		}
		if (command == shareCommand) {
			shareList = null;
			editedItem = null;
			showShareMenu();
			return;
		}
		int selectedIndex;
		// Comments opens the row's second link as an article, titled with the headline.
		if (command == commentsCommand && (selectedIndex = currentList.getSelectedIndex()) >= 0 && commentLinks != null
				&& selectedIndex < commentLinks.size()) {
			String url = (String) commentLinks.elementAt(selectedIndex);
			openArticle(currentList.getString(selectedIndex), url);
		}
	}


	/**
	 * Writes title, URL and the feed flag in the order loadBookmarks reads them, storing null
	 * strings as empty. Errors are dropped, so callers reload the store and show whatever it
	 * holds.
	 */
	private static void saveBookmark(String name, String value, int recordId, boolean flag) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("redditb", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			if (name == null) {
				name = "";
			}
			out.writeUTF(name);
			if (value == null) {
				value = "";
			}
			out.writeUTF(value);
			out.writeBoolean(flag);
			byte[] data = byteStream.toByteArray();
			// -1 means a new record
			if (recordId == -1) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(recordId, data, 0, data.length);
			}
		} catch (Exception ex) {
			return;
		} finally {
			closeQuietly(null, store);
		}
	}


    /**
     * Dispatches by comparing the source screen with the fields that hold screens, so a screen
     * replaced by a newer object no longer matches its old branch. Forms are read back by item
     * position, matching the order they were built in. Anything unmatched reaches the top browse
     * page only when it is that page's form.
     */
    public void commandAction(Command c, Displayable d) {
        // The emulator hands a command picked from its own menu list while that list is still the
        // current screen; the command waits until the list has made way for its screen again.
        if (display.getCurrent() instanceof List && !(display.getCurrent() instanceof ListScreen))
        {
            final Command command = c;
            final Displayable screen = d;
            display.callSerially(new Runnable()
            {
                public void run()
                {
                    commandAction(command, screen);
                }
            });
            return;
        }
        if (d == editSubredditForm) {
            if (c == cancelCommand) {
                display.setCurrent(subredditList);
            } else if (c == saveCommand) {
                // The list rows must stay in the same order as subreddits. A -1 selection makes
                // elementAt throw.
                int idx = subredditList.getSelectedIndex();
                Feed ei = (Feed) subreddits.elementAt(idx);
                TextField tf = (TextField) editSubredditForm.get(0);
                ei.title = tf.getString();
                tf = (TextField) editSubredditForm.get(1);
                ei.url = tf.getString();

                saveSubreddit(ei);
                showSubreddits();
            }
            // Cleared after any command, so this form no longer matches this branch.
            editSubredditForm = null;
        } else if (d == addSubredditForm) {
            if (c == cancelCommand) {
                display.setCurrent(subredditList);
            } else if (c == saveCommand) {
                TextField tf = (TextField) addSubredditForm.get(0);
                String name = tf.getString();
                tf = (TextField) addSubredditForm.get(1);
                String url = tf.getString();
                // Only the subreddit name is required; an empty display name is stored as the name
                // by saveSubreddit.
                if (url == null || url.length() == 0) {
                    showAlert((byte) -61, (byte) 3, "'Subreddit' field cannot be empty");
                    return;
                }
                saveSubreddit(new Feed(name, url, -1));
                showSubreddits();
            }
        } else if (d == bookmarkList) {
            if (c == backCommand) {
                display.setCurrent(mainMenu);
            } else {
                int selIdx = this.bookmarkList.getSelectedIndex();
                if (selIdx >= 0) {
                    Bookmark bi = (Bookmark) bookmarks.elementAt(selIdx);
                    if (bi != null) {
                        if (c == shareCommand) {
                            shareList = null;
                            editedItem = null;
                            showShareMenu();
                        } else if (c == gotoCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                            // Feed bookmarks reopen as articles; others open as plain pages with
                            // the image and time-range settings.
                            if (bi.isFeed) {
                                openArticle(bi.title, bi.url);
                            } else {
                                openUrl(bi.url, settings.showImages, settings.timeRange, true);
                            }
                        } else if (c == editCommand) {
                            this.editBookmarkForm = createForm("Edit Bookmark");
                            this.editBookmarkForm.append(createTextField("Title: ", bi.title, 1024, TextField.ANY));
                            this.editBookmarkForm.append(createTextField("URL: ", bi.url, 1024, TextField.ANY));
                            this.editBookmarkForm.addCommand(saveCommand);
                            this.editBookmarkForm.addCommand(cancelCommand);
                            this.editBookmarkForm.setCommandListener(this);
                            display.setCurrent(editBookmarkForm);
                        } else if (c == deleteCommand) {
                            showConfirm((byte) 4, fillTemplate("Are you sure you want to delete the bookmark: '%1'?", bi.title));
                        }
                    }
                }
            }
        } else if (d == editBookmarkForm) {
            if (c == cancelCommand) {
                display.setCurrent(bookmarkList);
            } else if (c == saveCommand) {
                // This relies on the bookmark list's selection being unchanged since the edit form
                // opened. Passing the existing recordId makes saveBookmark overwrite that record
                // rather than add one.
                Bookmark bi = (Bookmark) bookmarks.elementAt(bookmarkList.getSelectedIndex());
                TextField tf = (TextField) this.editBookmarkForm.get(0);
                String title = tf.getString();
                tf = (TextField) this.editBookmarkForm.get(1);
                String url = tf.getString();
                saveBookmark(title, url, bi.recordId, bi.isFeed);
                loadBookmarks();
                showBookmarks(false);
            }
        } else if (d == browserSettingsForm) {
            if (c == saveCommand) {
                // Items are read by position 0 to 3 (images, font size, browsing options, port),
                // the order the form was built. The font row index 0 to 2 is exactly the value
                // initFonts maps to small, medium and large.
                ChoiceGroup cg = (ChoiceGroupCheckbox) this.browserSettingsForm.get(0);
                settings.showImages = cg.isSelected(0);
                cg = (ChoiceGroupCheckbox) this.browserSettingsForm.get(1);
                settings.fontSize = cg.getSelectedIndex();
                cg = (ChoiceGroupCheckbox) this.browserSettingsForm.get(2);
                boolean[] bs = new boolean[6];
                cg.getSelectedFlags(bs);
                settings.identifyAsFirefox = bs[0];
                settings.cookiesEnabled = bs[1];
                settings.topBottomCommands = bs[2];
                settings.saveFormData = bs[3];
                settings.animatedGifs = bs[4];
                settings.javaScriptEnabled = bs[5];
                cg = (ChoiceGroupCheckbox) this.browserSettingsForm.get(3);
                // The port row index, 0 or 1, is stored; the form labels them 80 and 8080.
                settings.connectionPort = (byte) cg.getSelectedIndex();
                saveSettings();
            }
            display.setCurrent(settingsList);
        } else if (d == postsSettingsForm) {
            if (c == saveCommand) {
                try {
                    // A non-numeric or negative value becomes 10. A value of 0 is kept, and
                    // handleAction then adds no Load More row.
                    settings.postsPerListing = Integer.parseInt(((TextField) this.postsSettingsForm.get(0)).getString());
                } catch (NumberFormatException nfe) {
                    settings.postsPerListing = 10;
                }
                if (settings.postsPerListing < 0) {
                    settings.postsPerListing = 10;
                }
                saveSettings();
            }
            display.setCurrent(settingsList);
        } else if (d == imageOpsMenu) {
            if (c == cancelCommand) {
                // Zoom and OCR made the image's URL the current one
                restorePage(imageOpsItem.page);
                display.setCurrent(imageOpsParent);
            } else if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                int idx = imageOpsMenu.getSelectedIndex();
                if (idx != -1) {
                    // This assumes at least one browse page is on the page stack. lastElement
                    // throws on an empty Vector.
                    BrowsePage page = (BrowsePage) pages.lastElement();
                    boolean useCache = page.isNew;
                    byte timeRange = page.pageKind;
                    if (idx == ocrIndex) {
                        // OCR starts a mode 18 worker but writes only the URL now; the language
                        // chosen on languageList is written later, and only then is the worker
                        // started.
                        startWorker((byte) 18, true, true, timeRange, settings.useCache, null);

                        restorePage(imageOpsItem.page);
                        setBusy(false);
                        writeUrl(imageOpsItem.url);

                        languageList = new ListScreen("Document language", List.EXCLUSIVE);
                        String[] languages ={"Bulgarian","Chinese (Traditional)","Chinese (Simplified)","Czech","Danish","Dutch","English","Finnish",
                        "French","German","Greek","Hungarian","Indonesian","Italian","Japanese","Korean","Latvian","Norwegian","Polish","Portuguese","Romanian",
                        "Russian","Slovakian","Slovenian","Spanish","Swedish","Turkish","Ukrainian","Vietnamese"};

                        for (int j = 0; j < languages.length; ++j) {
                            this.languageList.append(languages[j], null);
                        }
                        languageList.addCommand(okCommand);
                        languageList.addCommand(backCommand);
                        languageList.setCommandListener(this);
                        display.setCurrent(languageList);
                    } else if (idx == saveIndex) {
                        loader.load(this, imageOpsItem.source, (String) imageOpsItem.data, display, null, settings.imageWidth, settings.imageHeight);
                    } else if (idx == zoomIndex) {
                        // zoomMode is set before startWorker so the worker and openPage both see
                        // it; openPage clears it when the page ends.
                        zoomMode = true;
                        restorePage(imageOpsItem.page);
                        startWorker((byte) 5, true, useCache, timeRange, settings.useCache, null);
                        writeUrl(imageOpsItem.url);
                        this.loaderThread.start();
                    } else if (idx == fullsizeIndex) {
                        restorePage(imageOpsItem.page);
                        // Fullsize uses mode 17 and sends the image URL with writeString, so
                        // currentUrl stays the page's URL; handleAction code 17 then builds the
                        // ImageView with fullsizeUrl.
                        startWorker((byte) 17, true, true, timeRange, false, null);
                        fullsizeUrl = (String) imageOpsItem.data;
                        setBusy(false);
                        writeString(imageOpsItem.url);

                        this.loaderThread.start();
                    }
                }
            }
        } else if (d == tweetBox) {
            if (c != cancelCommand) {
                String twitterMsg = this.tweetBox.getString();
                String account = settings.twitterAccount;
                if (twitterMsg == null) {
                    twitterMsg = "";
                }
                if (account == null) {
                    account = "";
                }
                // The tweet request writes the account and then the message.
                startWorker((byte) 30, true, settings.showImages, settings.timeRange, settings.useCache, null);
                writeString(account);
                writeString(twitterMsg);

                loaderThread.start();
            } else {
                display.setCurrent(shareMenu);
            }
        } else if (d == shareMenu) {
            if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                String url = null;
                int idx = -1;
                if (shareList != null) {
                    idx = shareList.getSelectedIndex();
                }
                // With no share list the link comes from where the menu was opened: the selected
                // bookmark, the selected headline's second link, or the contact's value.
                if (idx == -1) {
                    if (editedItem == null) {
                        if (isSelectedIndex(bookmarksIndex)) {
                            int selIdx = this.bookmarkList.getSelectedIndex();
                            if (selIdx >= 0) {
                                Bookmark bi = (Bookmark) bookmarks.elementAt(selIdx);
                                if (bi != null) {
                                    if (bi.url != null && bi.url.length() != 0) {
                                        url = bi.url;
                                    }
                                }
                            }
                        } else {
                            int selIdx;
                            if (currentList != null) {
                                selIdx = currentList.getSelectedIndex();
                                // The post list and commentLinks can differ in length, so the
                                // index is checked against commentLinks before use.
                                if (selIdx >= 0 && commentLinks != null && selIdx < commentLinks.size()) {
                                    url = (String) commentLinks.elementAt(selIdx);
                                }
                            }
                        }
                    } else if (mainMenu.getSelectedIndex() == contactsIndex) {
                        if (editedItem instanceof Contact) {
                            url = ((Contact) editedItem).getValue();
                        }
                    }
                } else if (idx == pageUrlIndex) {
                    url = currentUrl;
                } else if (idx == linkIndex || idx == imageUrlIndex) {
                    url = shareLink;
                }

                // drop the "fullsize:" marker in front of image links
                if (url != null && url.startsWith("fullsize:") && url.length() > 9) {
                    url = url.substring(9);
                }
                byte[] imageData = shareImage;
                String imageType = shareImageType;
                idx = shareMenu.getSelectedIndex();
                int shareListIndex = -1;
                if (shareList != null) {
                    shareListIndex = shareList.getSelectedIndex();
                }
                // Exactly one of link or image goes out. The imageShareIndex choice keeps the image
                // bytes and drops the URL, and every other choice drops the image.
                if (idx == -1) {
                    showAlert((byte) -81, (byte) 3, "Select how to share");
                    return;
                } else if (shareListIndex == imageShareIndex) {
                    // share the image itself instead of a link
                    url = null;
                } else {
                    imageData = null;
                    imageType = null;
                }
                if (idx == smsShareIndex) {
                    composeMessage(null, imageType, imageData, url);
                } else if (idx == twitterShareIndex) { // share over twitter
                    try {
                        // TextBox rejects initial text longer than its maximum, so a link over
                        // 1164 characters leaves tweetBox null and is reported.
                        tweetBox = new TextBox("Tweet", url, 1164, TextField.ANY);
                    } catch (IllegalArgumentException iae) {
                        tweetBox = null;
                    }
                    if (tweetBox == null) {
                        showAlert((byte) -83, (byte) 3, "Link is too large to tweet");
                        return;
                    }
                    tweetBox.addCommand(okCommand);
                    tweetBox.addCommand(cancelCommand);
                    tweetBox.setCommandListener(this);
                    // With no stored account the account form comes first, and its Ok then shows
                    // the tweet box.
                    if (settings.twitterAccount == null || settings.twitterAccount.length() == 0) {
                        showTweetForm(tweetBox, shareMenu, true);
                    } else {
                        display.setCurrent(tweetBox);
                    }
                }
            } else if (c == backCommand) {
                if (shareList == null) {
                    if (editedItem == null) {
                        if (isSelectedIndex(bookmarksIndex)) {
                            display.setCurrent(bookmarkList);
                        } else {
                            display.setCurrent(currentList);
                        }
                    } else {
                        if (mainMenu.getSelectedIndex() == contactsIndex) {
                            display.setCurrent(contactsList);
                        }
                    }
                } else {
                    display.setCurrent(shareList);
                }
            }
        } else if (d == shareList) {
            if (c == backCommand) {
                if (returnItem != null && returnDisplay instanceof Form) {
                    showItemOrForm(returnItem, (Form) returnDisplay);
                } else {
                    display.setCurrent(returnDisplay);
                }
            } else if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                showShareMenu();
            }
        } else if (d == tweetForm) {
            if (c != cancelCommand) {
                if (c == saveCommand || c == okCommand) {
                    // Ok stores the account only when none was stored before; Save, offered from
                    // the settings list, always stores it.
                    boolean saveSettings = (c == saveCommand || (settings.twitterAccount == null || settings.twitterAccount.length() == 0));
                    settings.twitterAccount = ((TextField) tweetForm.get(0)).getString();
                    if (saveSettings) {
                        saveSettings();
                    }
                    display.setCurrent(tweetFrom);
                }
            } else {
                tweetForm = null;
                display.setCurrent(tweetTo);
            }
        } else {
            if (d == helpList) {
                onHelpMenuCommand(c);
            } else if (d == popularList) {
                onPopularListCommand(c);
            } else if (d == recentList) {
                onRecentListCommand(c);
            } else if (d == currentList) {
                onPostListCommand(c);
            } else if (d == subredditList) {
                onSubredditsCommand(c);
            } else if (d == deliveryForm) {
                returnToCompose();
            } else if (d == searchForm) {
                onSearchCommand(c);
            } else if (d == letterList) {
                onFilteredListCommand(c);
            } else if (d == letterMenu) {
                onLetterMenuCommand(c);
            } else if (d == this.recipientList) {
                onRecipientListCommand(c, d);
            } else if (d == this.savedPagesList) {
                if (c == backCommand) {
                    display.setCurrent(mainMenu);
                } else {
                    if (c == openCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                        int idx = savedPagesList.getSelectedIndex();
                        if (idx == -1) {
                            return;
                        }
                        SavedPage sp = (SavedPage) savedPages.elementAt(idx);
                        clearPages();
                        System.gc();
                        // sp.load fills sp.data; its first byte is passed to SavedPageReader, and
                        // the read helpers then take the page from savedPageStream, starting at
                        // byte 0.
                        sp.load();
                        if (sp.data == null) {
                            display.setCurrent(savedPagesList);
                        } else {
                            showProgress("Loading content...");
                            byte tr = sp.data[0];
                            this.savedPageStream = new DataInputStream(new ByteArrayInputStream(sp.data));
                            new Thread(new SavedPageReader(this, tr)).start();
                        }
                    } else if (c == deleteCommand) {
                        showConfirm((byte) 8, "Are you sure you want to delete this saved web page?");
                    } else if (c == deleteAllCommand) {
                        showConfirm((byte) 9, "Are you sure you want to delete all saved web pages?");
                    }
                }
            } else if (d == contactForm) {
                onContactCommand(c);
            } else if (d == contactsList) {
                onContactsListCommand(c);
            } else if (d == phoneForm) {
                onPhoneCommand(c);
            } else if (d == composeForm || d == messageBox) {
                onComposeCommand(c);
            } else if (d == smsSettingsForm) {
                if (c == saveCommand) {
                    try {
                        settings.maxSmsLength = Integer.parseInt(((TextField) this.smsSettingsForm.get(0)).getString());
                    } catch (NumberFormatException nfe) {
                        settings.maxSmsLength = 140;
                    }
                    // A bad or non-positive length falls back to 140, so this form never stores a
                    // maximum that composeMessage's constructors would reject for being zero or
                    // less.
                    if (settings.maxSmsLength <= 0) {
                        settings.maxSmsLength = 140;
                    }
                    // The photo and delivery choice groups are only added to the form when
                    // mmsSender exists. Reading get(1) or get(2) without this same test would
                    // fail.
                    if (mmsSender != null) {
                        ChoiceGroup cg = (ChoiceGroupCheckbox) this.smsSettingsForm.get(1);
                        // Row 1 of the video/image group means capture as image.
                        settings.captureAsImage = cg.getSelectedIndex() == 1;
                        cg = (ChoiceGroupCheckbox) this.smsSettingsForm.get(2);
                        settings.notifyRead = cg.isSelected(0);
                        settings.sendAnonymously = cg.isSelected(1);
                    }
                    saveSettings();
                }
                display.setCurrent(settingsList);
            } else if (d == touchscreenSettingsForm) {
                if (c == saveCommand) {
                    ChoiceGroup cg = (ChoiceGroupCheckbox) touchscreenSettingsForm.get(0);
                    settings.requireSelect = cg.isSelected(0);
                    saveSettings();
                }
                touchscreenSettingsForm = null;
                display.setCurrent(settingsList);
            } else if (d == imageView) {
                if (c == backCommand) {
                    display.setCurrent(imageOpsMenu);
                } else if (c == saveCommand) {
                    loader.load(this, imageView.data, imageView.getTitle(), display, imageView.getUrl(), settings.imageWidth, settings.imageHeight);
                } else if (c == shareCommand) {
                    showShareMenu(null, null, imageView.data, imageView.getUrl(), imageView.getUrl(), false, true);
                }
            } else if (d == attachmentList) {
                onAttachmentListCommand(c);
            } else if (d == mediaForm) {
                if (c == saveCommand) {
                    // Saving media starts a mode 23 worker with the locator; handleAction code 23
                    // then clears the busy state and saves the returned bytes.
                    mediaForm.setBusy(true);
                    startWorker((byte) 23, true, false, (byte) 0, false, null);
                    writeString(mediaLocator);
                    loaderThread.start();
                } else {
                    mediaForm.commandAction(c, d);
                }
            } else if (d == languageList) {
                // The chosen language completes the OCR request written earlier but not yet
                // started.
                if (c == okCommand) {
                    int languageIndex = languageList.getSelectedIndex();
                    if (languageIndex != -1) {
                        writeString(languageList.getString(languageIndex));
                        loaderThread.start();
                    }
                } else if (c == backCommand) {
                    display.setCurrent(imageOpsMenu);
                }
            } else if (d == mainMenu) {
                handleMainMenuCommand(c);
            } else if (d == this.statsForm) {
                if (c == okCommand || c == backCommand) {
                    display.setCurrent(helpList);
                } else if (c == resetCommand) {
                    // This zeroes the data total and the SMS and MMS counts and starts the
                    // statistics period now, then re-runs the help list's select handling.
                    settings.totalBytes = 0;
                    smsSinceReset = 0;
                    mmsSinceReset = 0;
                    Date now = new Date();
                    settings.statsStart = now.getTime();
                    saveSettings();
                    commandAction(selectCommand, helpList);
                }
            } else if (d == this.settingsList) {
                if (c != backCommand) {
                    if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                        int idx = this.settingsList.getSelectedIndex();
                        if (idx != -1) {
                            if (idx == this.postsSettingsIndex) {
                                this.postsSettingsForm = createForm("Posts Settings");
                                // The field holds up to three characters, so at most 999 posts; a
                                // typed minus sign is handled by the save branch.
                                TextField tf = createTextField("Posts per listing: ", settings.postsPerListing + "", 3, TextField.NUMERIC);
                                this.postsSettingsForm.append(tf);
                                this.postsSettingsForm.setCommandListener(this);
                                this.postsSettingsForm.addCommand(cancelCommand);
                                this.postsSettingsForm.addCommand(saveCommand);
                                display.setCurrent(postsSettingsForm);
                            } else if (idx == this.browserSettingIndex) {
                                this.browserSettingsForm = createForm("Browser Settings");
                                // Each settings form is built afresh from the current values, and
                                // the item order here is what the save branch reads back by index.
                                ChoiceGroup cg = new ChoiceGroupCheckbox("Show images: ", List.EXCLUSIVE, new String[]{"On", "Off"}, null);
                                cg.setSelectedIndex(settings.showImages ? 0 : 1, true);
                                this.browserSettingsForm.append(cg);
                                cg = new ChoiceGroupCheckbox("Font size: ", List.EXCLUSIVE, new String[]{"Small", "Medium", "Large"}, null);
                                cg.setSelectedIndex(settings.fontSize, true);
                                this.browserSettingsForm.append(cg);
                                cg = new ChoiceGroupCheckbox("Browsing options: ", List.MULTIPLE, new String[]{"Identify as firefox", "Cookies enabled", "Enable 'top','bottom' commands",
                                    "Save form data", "Show animated GIFs", "JavaScript enabled"}, null);
                                cg.setSelectedIndex(0, settings.identifyAsFirefox);
                                cg.setSelectedIndex(1, settings.cookiesEnabled);
                                cg.setSelectedIndex(2, settings.topBottomCommands);
                                cg.setSelectedIndex(3, settings.saveFormData);
                                cg.setSelectedIndex(4, settings.animatedGifs);
                                cg.setSelectedIndex(5, settings.javaScriptEnabled);

                                this.browserSettingsForm.append(cg);
                                cg = new ChoiceGroupCheckbox("Connection port: ", List.EXCLUSIVE, new String[]{"80", "8080"}, null);
                                cg.setSelectedIndex(settings.connectionPort, true);
                                this.browserSettingsForm.append(cg);
                                this.browserSettingsForm.addCommand(cancelCommand);
                                this.browserSettingsForm.addCommand(saveCommand);
                                this.browserSettingsForm.setCommandListener(this);
                                display.setCurrent(browserSettingsForm);
                            } else if (idx == this.smsSettingIndex) {
                                this.smsSettingsForm = createForm("SMS Settings");
                                TextField tf = createTextField("Max text msg length: ", settings.maxSmsLength + "", 4, TextField.NUMERIC);
                                this.smsSettingsForm.append(tf);
                                if (mmsSender != null) {
                                    ChoiceGroup cg = new ChoiceGroupCheckbox("Capture photos as: ", List.EXCLUSIVE, new String[]{"video", "image"}, null);
                                    cg.setSelectedIndex(settings.captureAsImage ? 1 : 0, true);
                                    this.smsSettingsForm.append(cg);
                                    cg = new ChoiceGroupCheckbox("Delivery Options", List.MULTIPLE, new String[]{"Get notified when message is read", "Send anonymously"}, null);
                                    cg.setSelectedIndex(0, settings.notifyRead);
                                    cg.setSelectedIndex(1, settings.sendAnonymously);
                                    this.smsSettingsForm.append(cg);
                                }
                                this.smsSettingsForm.addCommand(cancelCommand);
                                this.smsSettingsForm.addCommand(saveCommand);
                                this.smsSettingsForm.setCommandListener(this);
                                display.setCurrent(smsSettingsForm);
                            } else if (idx == this.twitterSettingIndex) {
                                showTweetForm(settingsList, settingsList, false);
                            } else if (idx == this.touchscreenSettingIndex) {
                                touchscreenSettingsForm = createForm("Touchscreen Setting");
                                ChoiceGroup cg = new ChoiceGroupCheckbox(null, List.MULTIPLE, new String[]{"Require selection with 'Select' command"}, null);
                                cg.setSelectedIndex(0, settings.requireSelect);
                                touchscreenSettingsForm.append(cg);
                                touchscreenSettingsForm.addCommand(cancelCommand);
                                touchscreenSettingsForm.addCommand(saveCommand);
                                touchscreenSettingsForm.setCommandListener(this);
                                display.setCurrent(touchscreenSettingsForm);
                            }
                        }
                    }
                } else {
                    display.setCurrent(mainMenu);
                }
            } else if (d == confirmForm) {
                handleConfirmCommand(c);
            } else if (d == alertForm) {
                showForAlertType();
            } else if (this.pages != null && this.pages.size() > 0) {
                BrowsePage bp = (BrowsePage) this.pages.lastElement();
                if (d != bp.form) {
                    return;
                }
                handlePageCommand(c);
            }
        }
    }

	
	/**
	 * Shows messages as a plain form with Ok rather than an Alert, remembering the screen beneath
	 * and the code; msgType 1 to 3 select the Info, Warning or Error title.
	 */
	private void showAlert(byte type, byte msgType, String msg) {
		previousDisplayable = display.getCurrent();
		alertType = type;

		String title = null;
		if (msgType == 1) title = "Info";
		else if (msgType == 2) title = "Warning";
		else if (msgType == 3) title = "Error";
		else title = "Alert";
		alertForm = createForm(title);
		alertForm.append(msg);
		alertForm.addCommand(okCommand);
		alertForm.setCommandListener(this);
		display.setCurrent(alertForm);
	}

	
	/**
	 * Several return paths use the main menu selection to know where a flow began, so it must
	 * still point at that entry.
	 */
	private boolean isSelectedIndex(int index) {
		if (mainMenu.getSelectedIndex() == index) return true;
		else return false;
	}


	/**
	 * Finds a stored contact equal on the fields the given one has: both email and phone when it
	 * has both, else whichever it has, and the name only when it has neither. Example: a contact
	 * with phone P and email E matches only a stored contact with both; its name is ignored.
	 */
	private static Contact findMatch(Contact contact, Vector vector) {
		if (contact == null || vector == null) return null;
		boolean hasEmail = (contact.email != null && contact.email.length() != 0);
		boolean hasPhone = (contact.phone != null && contact.phone.length() != 0);
		boolean hasName = (contact.name != null && contact.name.length() != 0);
		if (!hasEmail && !hasPhone && !hasName) return null;
		
		int size = vector.size();
		for (int i = 0; i < size; i++) {
			Contact stored = null;
        	boolean emailMatches = false;
        	boolean phoneMatches = false;
        	boolean nameMatches = false;
        	stored = (Contact) vector.elementAt(i);
        	if (hasEmail) emailMatches = contact.email.equals(stored.email);
        	if (hasPhone) phoneMatches = contact.phone.equals(stored.phone);
        	if (hasName) nameMatches = contact.name.equals(stored.name);

        	boolean bothMatch = (hasEmail && hasPhone && emailMatches && phoneMatches);
        	boolean emailOnlyMatch = (hasEmail && emailMatches && !hasPhone);
        	boolean phoneOnlyMatch = (hasPhone && phoneMatches && !hasEmail);
        	boolean nameOnlyMatch = (hasName && nameMatches && !hasPhone && !hasEmail);
        	if (bothMatch || emailOnlyMatch || phoneOnlyMatch || nameOnlyMatch) {
        		return stored;
        	}
		}
		return null;
	}


	/**
	 * Appends the label of each reachable contact, skipping ones without phone or email and, when
	 * textOnly, ones without a phone, and selects rows that findMatch finds in selected. A null
	 * selected vector matches nothing.
	 */
	private void fillList(ListScreen list, Vector fromVector, Vector selected, boolean textOnly) {
		for (int i = 0; i < fromVector.size(); ++i) {
			Contact contact = (Contact) fromVector.elementAt(i);
			if (textOnly && (contact.phone == null || contact.phone.length() == 0)) continue;
			if ((contact.phone == null || contact.phone.length() == 0) && ((contact.email == null || contact.email.length() == 0))) continue;
			int index = list.append(contact.label(), null);
			Contact match = findMatch(contact, selected);
			boolean exists = (match != null);
			if (exists) {
				list.setSelectedIndex(index, true);
			}
		}
	}

	
	/**
	 * Appends and stores the contact unless findMatch finds an equal one; returns true only when
	 * it was added, and false for null.
	 */
	private boolean addUnique(Contact contact) {
		if (contact == null) return false;
		boolean exists = false;
		Contact match = findMatch(contact, contacts);
		if (match != null) exists = true;
	    if (exists == false) {
		    contacts.addElement(contact);
		    saveContact(contact);		    
	    }
	    if (!exists) return true;
	    else return false;
		
	}


	/**
	 * Adds a spacer after a text item so the next inline item does not run into it. Nothing is
	 * added after text ending in a space, after items that are not text, when the last item
	 * already ends its line, or when divider says the next item starts a new line.
	 */
	private static void addSpacer(BrowsePage page, boolean divider) {
		int len = page.form.size();
		if (len > 0) {
			Item lastItem = page.form.get(len - 1);
			if (lastItem instanceof StringItem) {
				StringItem stringItem = (StringItem) lastItem;
				String text = stringItem.getText();
				if (text != null && text.length() != 0) {
					if (text.charAt(text.length() - 1) == ' ') return;
					if (!divider && (lastItem.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0) {
						page.form.append(new Spacer(spacerWidth, 4));
					}
				}
			}
		}
	}


	// 0 = plain, 1 = bold, 2 = italic, 3 = bold italic
	private static void setFontStyle(StringItem stringItem, int fontStyle) {
		// Any other style value leaves the item's font unchanged.
		if (fontStyle == 1) stringItem.setFont(boldFont);
		else if (fontStyle == 2) stringItem.setFont(italicFont);
		else if (fontStyle == 3) stringItem.setFont(boldItalicFont);
		else if (fontStyle == 0) stringItem.setFont(plainFont);
	}


	/**
	 * Reads an animation: frame count, then each frame's delay, byte length and bytes. A frame of
	 * length 0 or undecodable data is kept as null. The item shows frame 0, and the animation
	 * thread is started with running false and added to the page's animations; with no frames null
	 * is returned.
	 */
	private ImageItem loadImage(BrowsePage page) {
		AnimatedImage animation = new AnimatedImage();
		animation.count = readInt();
		animation.delays = new int[animation.count];
		animation.images = new Vector();
		for (int i = 0; i < animation.count; ++i) {
			animation.delays[i] = readInt();
			byte[] buffer = null;
			int size = readInt();
			// With size 0 buffer stays null, createImage throws, and the frame is stored as null.
			if (size > 0) buffer = readBytes(size);
			Image image = null;
			try {
				image = Image.createImage(buffer, 0, size);
			} catch (Exception e) {}
			animation.images.addElement(image);
		}
		ImageItem imageItem = null;
		if (animation.images != null && animation.images.size() != 0) {
			Image image = (Image) animation.images.elementAt(0);
			animation.imageItem = new ImageItem(null, image, Item.LAYOUT_DEFAULT, null);
			imageItem = animation.imageItem;
		}
		page.animations.addElement(animation);
		animation.thread = new Thread(animation);
		animation.thread.setPriority(Thread.MIN_PRIORITY + 3);
		animation.running = false;
		animation.thread.start();
		return imageItem;		
	}


    /**
     * Builds a browse page from the tagged stream: it pushes the page, records a pending headline
     * as visited, then reads one tag byte at a time and appends items until a read throws, which
     * the outer catch treats as the end. That catch closes forms left open, adds commands that
     * depend on the finished page, keeps the worker's cached bytes and ends zoom mode.
     */
    private void openPage(byte kind) {
        String title = null;
        // Title: Zoom Image in zoom mode, the URL for kinds 5 and 10 (empty for event URLs), fixed
        // titles for 18 and 30, the article title for 32, otherwise Msg Body.
        if (this.zoomMode) {
            title = "Zoom Image";
        } else if (kind != 5 && kind != 10) {
            if (kind == 18) {
                title = "OCR Results";
            } else if (kind == 30) {
                title = "Tweet Results";
            } else if (kind == 32) {
                title = this.articleTitle;
                if (title == null) {
                    title = "Article";
                }
            }
        } else if (this.currentUrl != null && this.currentUrl.startsWith("event://")) {
            title = "";
        } else {
            title = this.currentUrl;
        }

        if (title == null) {
            title = "Msg Body";
        }

        BrowsePage page = new BrowsePage(title, this.currentUrl, kind, this.isNew, this.pageKind, this.isCached, this.zoomMode);

        // Keep the number of cached pages below the configured limit
        if (this.savedPageStream == null && settings.cacheEnabled && settings.cacheLimit > 0) {
            int cachedCount = 0;
            int size = this.pages.size();
            for (int index = 0; index < size; index++) {
                BrowsePage other;
                if ((other = (BrowsePage) this.pages.elementAt(index)) != null && other.cachedData != null) {
                    cachedCount++;
                }
            }

            if (cachedCount >= settings.cacheLimit) {
                // Example: a limit of 3 with 3 cached pages drops the oldest page's data, making
                // room for this page; its Save page command goes with it.
                int toDrop = cachedCount - settings.cacheLimit + 1;
                int total = this.pages.size();
                for (int index = 0; index < total && toDrop > 0; index++) {
                    BrowsePage other;
                    if ((other = (BrowsePage) this.pages.elementAt(index)) != null && other.cachedData != null) {
                        toDrop--;
                        other.cachedData = null;
                        other.form.removeCommand(savePageCommand);
                    }
                }
            }
        }

        this.pages.addElement(page);
        page.form.setCommandListener(this);
        page.form.addCommand(backCommand);
        page.form.addCommand(stopCommand);
        if (settings.topBottomCommands && !this.zoomMode) {
            page.form.addCommand(topCommand);
            page.form.addCommand(bottomCommand);
        }

        page.form.setTicker(new Ticker("Loading..."));
        // With deferred display a kind 5 page is shown now only when its URL has no anchor;
        // otherwise the end of loading shows it, unless the page was removed or an alert is
        // current.
        if (page.kind == 5 && settings.deferDisplay) {
            if (page.url != null && page.url.indexOf('#') == -1) {
                display.setCurrent(page.form);
            }
        } else {
            display.setCurrent(page.form);
        }

        Vector openForms = new Vector();
        String anchor = null;
        if (this.pendingKey != null && this.pendingKey.length() != 0) {
            String key = this.pendingKey;
            // A link is recorded once: its time is stored in redditr, and the selected headline
            // row changes from the unread to the read icon; a row showing a thumbnail keeps it.
            // currentList must still hold the selected row.
            if (key != null && key.length() != 0 && this.visitedLinks != null && !this.visitedLinks.containsKey(key)) {
                RecordStore store = null;

                try {
                    store = RecordStore.openRecordStore("redditr", true);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeUTF(key);
                    out.writeLong((new Date()).getTime());
                    out.flush();
                    byte[] record = bytes.toByteArray();
                    store.addRecord(record, 0, record.length);
                } catch (Exception e) {
                } finally {
                    this.visitedLinks.put(key, "");
                    if (this.currentList.getImage(this.currentList.getSelectedIndex()) == this.unreadIcon) {
                        this.currentList.set(this.currentList.getSelectedIndex(),
                                this.currentList.getString(this.currentList.getSelectedIndex()), this.readIcon);
                    }

                    closeQuietly(null, store);
                }
            }

            this.pendingKey = null;
        }

        try {
            boolean newLine = false;
            Vector pendingTags = null;
            boolean trailingBreak = false;
            String baseTitle = null;

            // Reads tagged page elements until the stream ends
            while (true) {
                // A line break trimmed from the end of the previous text becomes a new-line
                // request before the next item.
                if (trailingBreak) {
                    trailingBreak = false;
                    newLine = true;
                }

                // An IllegalArgumentException skips just the current tag and reading goes on; any
                // other throwable ends the page.
                try {
                    byte tag = this.readByte();
                    Item item = null;
                    Command command = null;
                    boolean isBlock = false;
                    switch (tag) {
                        case 1: {
                            byte style = this.readByte();
                            String text = this.readString();

                            // Leading spaces and breaks are removed, each break requesting a new
                            // line: a break followed by a space and "hi" leaves "hi" with newLine
                            // true.
                            while (text != null && text.length() != 0) {
                                if (text.charAt(0) == '\n') {
                                    newLine = true;
                                    if (text.length() == 1) {
                                        text = null;
                                        continue;
                                    }

                                    text = text.substring(1);
                                    continue;
                                }

                                if (text.charAt(0) != ' ') {
                                    break;
                                }

                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }

                                text = text.substring(1);
                            }

                            // Trailing spaces and breaks are removed the same way, a break setting
                            // trailingBreak for the next item.
                            while (text != null && text.length() != 0) {
                                int length = text.length();
                                if (text.charAt(length - 1) == '\n') {
                                    trailingBreak = true;
                                    if (text.length() == 1) {
                                        text = null;
                                        continue;
                                    }

                                    text = text.substring(0, length - 1);
                                    continue;
                                }

                                if (text.charAt(length - 1) != ' ') {
                                    break;
                                }

                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }

                                text = text.substring(0, length - 1);
                            }

                            // Text emptied by trimming adds nothing, but its new-line request
                            // carries over to the next item.
                            if (text != null && text.length() != 0) {
                                addSpacer(page, newLine);
                                StringItem textItem = new StringItem(null, text);
                                // Anchor names queued by tag 15 attach to the first entry added
                                // after them and are then cleared.
                                page.items.addElement(new PageItem(null, textItem, (byte) 11, null, null, pendingTags));
                                pendingTags = null;
                                setFontStyle(textItem, style);
                                if (newLine) {
                                    newLine = false;
                                    textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
                                }

                                page.form.append(textItem);
                            }
                            break;
                        }
                        case 3: {
                            // Tag 3 reads a deferred flag and a block flag; inline images carry
                            // their length and bytes before the link and target, while deferred
                            // ones are read as an animation by loadImage after them.
                            boolean deferred = this.readBoolean();
                            isBlock = this.readBoolean();
                            byte[] data;
                            String link;
                            String target;
                            if (!deferred) {
                                data = this.readBytes(this.readInt());
                                link = this.readString();
                                target = this.readString();
                            } else {
                                data = null;
                                link = this.readString();
                                target = this.readString();
                            }

                            if (deferred) {
                                item = this.loadImage(page);
                            } else {
                                try {
                                    item = new ImageItem(null, Image.createImage(data, 0, data.length), Item.LAYOUT_DEFAULT, null);
                                } catch (Exception e) {
                                    item = null;
                                }
                            }

                            if (item != null) {
                                if (isBlock) {
                                    item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
                                }

                                // Block images get only an Open command; inline ones get Share,
                                // the Image operations command when any flag is set, and Select
                                // link when a target exists.
                                if (isBlock) {
                                    command = new Command("Open", Command.ITEM, 1);
                                    page.items.addElement(new PageItem(command, item, (byte) 3, link, link, pendingTags));
                                } else {
                                    byte flags = 0;
                                    if (!this.zoomMode && !deferred) {
                                        // 7 offers zoom, fullsize and OCR, and 8 adds Save when a
                                        // loader exists, the bits tested when the Image command
                                        // builds its menu.
                                        flags = 7;
                                    }

                                    if (loader != null && !deferred) {
                                        if (this.zoomMode) {
                                            Command saveImage = new Command("Save", Command.ITEM, 4);
                                            item.addCommand(saveImage);
                                            page.items.addElement(new PageItem(saveImage, item, (byte) 8, this.currentUrl, data, null));
                                        } else {
                                            flags |= 8;
                                        }
                                    }

                                    command = new Command("Share", Command.ITEM, 4);
                                    item.addCommand(command);
                                    page.items.addElement(new PageItem(command, item, (byte) 21, link, data, null));
                                    if (flags != 0) {
                                        command = new Command("Image", Command.ITEM, 2);
                                        item.addCommand(command);
                                        PageItem imageEntry;
                                        (imageEntry = new PageItem(command, item, (byte) 22, link, link, pendingTags)).source = data;
                                        imageEntry.imageFlags = flags;
                                        imageEntry.page = page;
                                        page.items.addElement(imageEntry);
                                    }

                                    if (target != null && target.length() != 0) {
                                        command = new Command("Select link", Command.ITEM, 3);
                                        item.addCommand(command);
                                        page.items.addElement(new PageItem(command, item, (byte) 2, link, target, null));
                                    }
                                }

                                pendingTags = null;
                            }
                            break;
                        }
                        case 4: {
                            isBlock = this.readBoolean();
                            String text = this.readString();
                            String target = this.readString();
                            byte style = this.readByte();

                            // Only leading line breaks are removed here, not spaces.
                            while (text != null && text.length() != 0 && text.charAt(0) == '\n') {
                                newLine = true;
                                if (text.length() == 1) {
                                    text = null;
                                } else {
                                    text = text.substring(1);
                                }
                            }

                            while (text != null && text.length() != 0) {
                                int length = text.length();
                                if (text.charAt(length - 1) == '\n') {
                                    trailingBreak = true;
                                    if (text.length() == 1) {
                                        text = null;
                                        continue;
                                    }

                                    text = text.substring(0, length - 1);
                                    continue;
                                }

                                if (text.charAt(length - 1) != ' ') {
                                    break;
                                }

                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }

                                text = text.substring(0, length - 1);
                            }

                            // Empty link text falls back to the target; a link with neither adds
                            // nothing.
                            if (text == null || text.length() == 0) {
                                text = target;
                                if (target == null || text.length() == 0) {
                                    break;
                                }
                            }

                            addSpacer(page, newLine);
                            boolean isMail = false;
                            String address = null;
                            // A mailto target at least 9 characters long gives the trimmed address
                            // after its seven-character prefix.
                            if (!isBlock && target != null && target.startsWith("mailto:")) {
                                if (target.length() != 0 && target.length() >= 9) {
                                    address = target.substring(7).trim();
                                } else {
                                    address = null;
                                }

                                if (address != null && address.length() != 0) {
                                    isMail = true;
                                }
                            }

                            boolean canSms = false;
                            boolean canCall = false;
                            Contact contact;
                            if (isMail && (smsSender != null || mmsSender != null)
                                    && (contact = findMatch(new Contact(text), this.contacts)) != null) {
                                if (hasContactInfo(contact)) {
                                    canSms = true;
                                }

                                if (contact.phone != null && contact.phone.length() != 0) {
                                    canCall = true;
                                }
                            }

                            int appearance;
                            if (isMail && !canSms && !canCall) {
                                appearance = Item.PLAIN;
                            } else {
                                appearance = Item.HYPERLINK;
                            }

                            item = new StringItem(null, text, appearance);
                            if (isBlock) {
                                item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
                            }

                            setFontStyle((StringItem) item, style);
                            if (target != null) {
                                // Command type 8 is Command.ITEM.
                                Command shareLink = new Command("Share", 8, 4);
                                item.addCommand(shareLink);
                                page.items.addElement(new PageItem(shareLink, item, (byte) 21, target, target, null));
                            }

                            // Mail links get no Select link command.
                            if (!isMail) {
                                command = new Command("Select link", Command.ITEM, 1);
                                page.items.addElement(new PageItem(command, item, isBlock ? (byte) 3 : (byte) 2, target, target, pendingTags));
                                pendingTags = null;
                            }

                            if (canSms) {
                                Command smsCommand = new Command("SMS '" + text + "'", Command.ITEM, 2);
                                item.addCommand(smsCommand);
                                page.items.addElement(new PageItem(smsCommand, item, (byte) 12, address, text, null));
                                // The SMS command becomes the default only when no Select link
                                // command was set, that is for mail links.
                                if (command == null) {
                                    command = smsCommand;
                                }
                            }

                            if (canCall) {
                                Command phoneCommand = new Command("Phone '" + text + "'", Command.ITEM, 2);
                                item.addCommand(phoneCommand);
                                page.items.addElement(new PageItem(phoneCommand, item, (byte) 13, address, text, null));
                            }
                            break;
                        }
                        case 5: {
                            String pageName = this.readString();
                            page.form.setTitle(pageName);
                            baseTitle = pageName;
                            break;
                        }
                        case 8: {
                            String value;
                            if ((value = this.readString()) != null && value.length() != 0) {
                                // Tag 8 replaces the stored server string and saves settings at
                                // once.
                                settings.serverString = value;
                                saveSettings();
                            }
                            break;
                        }
                        // Tag 9 asks the platform to open a URL; a refusal shows alert 122, which
                        // returns to the top page.
                        case 9: {
                            String url = this.readString();
                            try {
                                this.platformRequest(url);
                                break;
                            } catch (Exception e) {
                                this.showAlert((byte) 122, (byte) 1, "Cannot display this URL");
                                break;
                            }
                        }
                        // Tag 10 opens a form: later fields join it until tag 12 closes it, and
                        // forms can nest on openForms.
                        case 10: {
                            FormDef form;
                            (form = new FormDef()).action = this.readString();
                            form.usePost = this.readBoolean();
                            openForms.addElement(form);
                            newLine = true;
                            break;
                        }
                        case 11: {
                            byte fieldType = this.readByte();
                            String fieldName = null;
                            FormField field = null;
                            // A submit field with an image carries its bytes and label first.
                            // Other fields read a name, except choice types 5 and 7, then a value
                            // for type 4 or a count.
                            if (fieldType == 3 && this.readBoolean()) {
                                byte[] imageData = this.readBytes(this.readInt());
                                String label = this.readString();
                                field = new FormField(fieldType, imageData, label);
                            }

                            int count = 0;
                            String value = null;
                            String initial = null;
                            boolean visible = true;
                            if (field == null) {
                                if (fieldType != 5 && fieldType != 7) {
                                    fieldName = this.readString();
                                }

                                if (fieldType == 4) {
                                    value = this.readString();
                                } else {
                                    count = this.readInt();
                                }

                                if (fieldType == 4) {
                                    field = new FormField(fieldType, fieldName, value);
                                } else if (fieldType != 5 && fieldType != 7) {
                                    field = new FormField(fieldType, fieldName, count);
                                } else {
                                    int choiceType;
                                    if (fieldType == 5) {
                                        choiceType = List.EXCLUSIVE;
                                    } else {
                                        choiceType = List.MULTIPLE;
                                    }

                                    ChoiceGroupCheckbox choices = new ChoiceGroupCheckbox(null, choiceType);
                                    String[] names = null;
                                    String[] values = null;
                                    if (count > 0) {
                                        names = new String[count];
                                        values = new String[count];
                                    }

                                    for (int index = 0; index < count; index++) {
                                        names[index] = this.readString();
                                        values[index] = this.readString();
                                        int appended = choices.append(this.readString(), null);
                                        if (this.readBoolean()) {
                                            choices.setSelectedIndex(appended, true);
                                        }
                                    }

                                    field = new FormField(fieldType, choices, names, values);
                                }

                                // Each field without image data reads an initial string; for
                                // submit fields it becomes the label, followed by name and value,
                                // and type 1 also reads a visibility flag.
                                if ((initial = this.readString()) == null || initial.length() == 0) {
                                    initial = null;
                                }

                                if (fieldType == 3) {
                                    field.label = initial;
                                    field.name = this.readString();
                                    field.value = this.readString();
                                } else if (fieldType == 1) {
                                    visible = this.readBoolean();
                                }
                            }

                            // A field outside any form gets a form of its own, closed at once, so
                            // buildQuery and submit still find it.
                            boolean standalone = false;
                            if (openForms.size() == 0) {
                                standalone = true;
                                openForms.addElement(new FormDef());
                            }

                            FormDef form;
                            (form = (FormDef) openForms.lastElement()).fields.addElement(field);
                            switch (field.type) {
                                case 1:
                                case 2:
                                    // Types 1 and 2 become text fields, 2 masked as a password; a
                                    // hidden type 1 field is still submitted but not shown.
                                    field.item = createTextField(null, initial, field.maxSize, field.type == 2 ? TextField.PASSWORD : TextField.ANY);
                                    if (visible) {
                                        page.form.append(field.item);
                                    }

                                    page.items.addElement(new PageItem(null, field.item, field.type == 1 ? (byte) 19 : (byte) 20, field, pendingTags));
                                    pendingTags = null;
                                    break;
                                case 3:
                                    if (field.imageData == null) {
                                        StringItem submitText = new StringItem(null, field.label, Item.BUTTON);
                                        item = submitText;
                                        submitText.setFont(plainFont);
                                    } else {
                                        try {
                                            item = new ImageItem(null, Image.createImage(field.imageData, 0, field.imageData.length), Item.LAYOUT_DEFAULT, "Submit");
                                        } catch (Exception e) {
                                            item = null;
                                        }
                                    }

                                    command = new Command("Submit", Command.ITEM, 1);
                                    field.command = command;
                                    // The submit entry stores its form's id as text; the Submit
                                    // handler finds the form by comparing that text with each id.
                                    page.items.addElement(new PageItem(command, item, (byte) 4, null, "" + form.id, pendingTags));
                                    pendingTags = null;
                                    break;
                                case 5:
                                case 7:
                                    item = field.item;
                                    break;
                                default:
                                    break;
                            }

                            if (standalone) {
                                FormDef finished = (FormDef) openForms.lastElement();
                                openForms.removeElement(finished);
                                page.forms.addElement(finished);
                            }
                            break;
                        }
                        case 12:
                            if (openForms.size() > 0) {
                                FormDef form = (FormDef) openForms.lastElement();
                                openForms.removeElement(form);
                                page.forms.addElement(form);
                            }
                            break;
                        case 13: {
                            String text = this.readString();
                            String number = this.readString();
                            StringItem phoneItem = new StringItem(null, text, Item.HYPERLINK);
                            item = phoneItem;
                            phoneItem.setFont(plainFont);
                            command = new Command("Phone", Command.ITEM, 1);
                            page.items.addElement(new PageItem(command, item, (byte) 6, number, number, pendingTags));
                            pendingTags = null;
                            break;
                        }
                        // Tag 14 opens a media dialog over the page; media that cannot load is
                        // finished at once, and Save is added only with a loader.
                        case 14:
                            this.mediaLocator = this.readString();
                            page.form.setTitle(this.mediaLocator);
                            this.mediaForm = new DialogForm(display, this.mediaLocator, page.form, true, cacheStore, null);
                            this.mediaForm.setCommandListener(this);
                            display.setCurrent(this.mediaForm);
                            if (!this.mediaForm.isLoaded()) {
                                this.mediaForm.finish(false);
                                break;
                            }

                            if (loader != null) {
                                this.mediaForm.addCommand(saveCommand);
                            }
                            break;
                        case 15:
                            // Tag 15 queues an anchor name for the next entry.
                            if (pendingTags == null) {
                                pendingTags = new Vector();
                            }

                            pendingTags.addElement(this.readString());
                            break;
                        // Tag 16 reads a select list: count, multiple flag, field name, then
                        // label, value and selected flag per option; every option is sent under
                        // the one field name.
                        case 16: {
                            int count;
                            if ((count = this.readInt()) > 0) {
                                boolean multiple = this.readBoolean();
                                String fieldName = this.readString();
                                ChoiceGroupCheckbox choices = new ChoiceGroupCheckbox(null, multiple ? List.MULTIPLE : List.EXCLUSIVE);
                                String[] names = new String[count];
                                String[] values = new String[count];

                                for (int index = 0; index < count; index++) {
                                    names[index] = fieldName;
                                    int appended = choices.append(this.readString(), null);
                                    values[index] = this.readString();
                                    if (this.readBoolean()) {
                                        choices.setSelectedIndex(appended, true);
                                    }
                                }

                                FormField field = new FormField((byte) 6, choices, names, values);
                                boolean standalone = false;
                                if (openForms.size() == 0) {
                                    standalone = true;
                                    openForms.addElement(new FormDef());
                                }

                                ((FormDef) openForms.lastElement()).fields.addElement(field);
                                item = choices;
                                if (standalone) {
                                    FormDef finished = (FormDef) openForms.lastElement();
                                    openForms.removeElement(finished);
                                    page.forms.addElement(finished);
                                }
                            }
                            break;
                        }
                        case 17:
                            // Tag 17 requests a scroll to an anchor; it is retried after each tag
                            // until an item bearing it has arrived.
                            anchor = this.readString();
                            break;
                        case 20: {
                            int hasTitle = this.readInt();
                            String message = this.readString();
                            // Tag 20 text joins an alert already shown, reading and dropping its
                            // title when one is sent, rather than stacking alerts.
                            if (display.getCurrent() instanceof Alert) {
                                Alert current = (Alert) display.getCurrent();
                                if (hasTitle != 0) {
                                    this.readString();
                                }

                                current.setString(current.getString() + "\n" + message);
                                break;
                            }

                            Alert alert;
                            switch (hasTitle) {
                                case 0:
                                    alert = new Alert("Alert", message, null, AlertType.INFO);
                                    break;
                                default:
                                    alert = new Alert(this.readString(), message, null, AlertType.INFO);
                                    break;
                            }

                            alert.setTimeout(Alert.FOREVER);
                            display.setCurrent(alert, page.form);
                            // Waits until the alert is current before queuing the second
                            // setCurrent.
                            while (display.getCurrent() != alert) {
                                Thread.yield();
                                try {
                                    Thread.sleep(1L);
                                } catch (Exception e) {
                                }
                            }
                            // Shown again after the page's own setCurrent, which MicroEmulator carries out later
                            // than an alert's and so would cover it.
                            final Alert shown = alert;
                            final Form pageForm = page.form;
                            display.callSerially(new Runnable()
                            {
                                public void run()
                                {
                                    display.setCurrent(shown, pageForm);
                                }
                            });
                            break;
                        }
                        case 21: {
                            // Tag 21 appends a suffix to the title set by tag 5; before any tag 5
                            // it is ignored.
                            String suffix = this.readString();
                            if (baseTitle != null) {
                                page.form.setTitle(baseTitle + suffix);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // The last command assigned above becomes the item's default.
                    if (item != null && command != null) {
                        item.setDefaultCommand(command);
                    }

                    if (item != null) {
                        // Also for an item whose commands are not its default one, such as Share
                        item.setItemCommandListener(this);
                        if (newLine) {
                            newLine = false;
                            item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
                        }

                        page.form.append(item);
                    }

                    // Block items are followed by a small spacer that ends the line.
                    if (isBlock) {
                        Spacer spacer;
                        (spacer = new Spacer(1, 8)).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
                        page.form.append(spacer);
                    }

                    Item anchorItem;
                    if (anchor != null && (anchorItem = findAnchor(page, anchor)) != null) {
                        anchor = null;
                        showItemOrForm(anchorItem, page.form);
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        } catch (Throwable e) {
            // A failed read is the normal end of the page; low memory also triggers a collection
            // before the final steps.
            if (e instanceof OutOfMemoryError) {
                System.gc();
            }

            // Forms still open are closed onto the page so their submit commands still find them.
            while (openForms.size() > 0) {
                FormDef form = (FormDef) openForms.lastElement();
                openForms.removeElement(form);
                page.forms.addElement(form);
            }

            Displayable current;
            if (page.kind == 5 && settings.deferDisplay && (current = display.getCurrent()) != page.form
                    && !(current instanceof Alert)) {
                boolean stillOpen = true;
                if (this.pages != null && this.pages.size() != 0) {
                    boolean found = false;

                    for (int index = 0; index < this.pages.size(); index++) {
                        if (page == this.pages.elementAt(index)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        stillOpen = false;
                    }
                } else {
                    stillOpen = false;
                }

                if (stillOpen) {
                    display.setCurrent(page.form);
                }
            }

            page.form.removeCommand(stopCommand);
            // Bookmark and Reload are offered only for live kind 5 and 32 pages, not saved or
            // zoomed ones, and Bookmark not for event URLs.
            if ((kind == 5 || kind == 32) && this.savedPageStream == null && !this.zoomMode) {
                if (this.currentUrl != null && !this.currentUrl.startsWith("event://")) {
                    page.form.addCommand(addBookmarkCommand);
                }

                page.form.addCommand(reloadCommand);
            }

            if (page.items != null) {
                int index = 0;
                int size = page.items.size();
                // Find is offered only when some entry holds a StringItem, since search looks only
                // at those.
                for (; index < size && !(((PageItem) page.items.elementAt(index)).item instanceof StringItem); index++) {
                }

                if (index < size) {
                    page.form.addCommand(findCommand);
                }
            }

            if (this.savedPageStream == null && settings.cacheEnabled) {
                page.form.addCommand(savePageCommand);
            }

            page.form.setTicker(null);
            if (this.savedPageStream == null && settings.cacheEnabled) {
                // The worker's cached bytes are kept for Save page; openPage trims older ones
                // against the limit when the next page opens.
                page.cachedData = this.loaderThread.getCachedData();
            }

            if (this.savedPageStream != null) {
                try {
                    this.savedPageStream.close();
                } catch (Exception closeError) {
                }

                this.savedPageStream = null;
            }

            this.zoomMode = false;
        }
    }


    /**
     * Turns an action code into screen work, reading any payload through the read helpers: 5, 10,
     * 18, 30 and 32 build a browse page, 17 a fullsize image view, 23 saves captured media, 29
     * fills the headline list and 31 stores the start image and shows the start screen.
     */
    public final void handleAction(byte action) {
        Image icon;
        boolean flag = false;
        int index;
        String text;
        String link;
        boolean newList = false;
        boolean anyRecord = false;
        Image image;
        byte[] bytes = null;
        byte[] thumb = null;

        switch (action) {
            case 5:
            case 10:
            case 18:
            case 30:
            case 32:
                openPage(action);
                return;
            case 17:
                try {
                    flag = readBoolean();

                    // The code 17 payload is a flag, then the image length and bytes; a false
                    // flag, a read error or an image ImageView cannot prepare gives alert -127.
                    if (flag) {
                        BrowsePage page = (BrowsePage) pages.lastElement();
                        bytes = readBytes(readInt());
                        imageView = new ImageView(page.url, bytes, fullsizeUrl);
                        flag = imageView.prepare();

                        if (flag) {
                            imageView.addCommand(backCommand);

                            if (loader != null)
                                imageView.addCommand(saveCommand);

                            imageView.addCommand(shareCommand);
                            imageView.setCommandListener(this);
                            display.setCurrent(imageView);
                            return;
                        }
                    }
                } catch (Throwable t) {
                    flag = false;
                }

                if (!flag)
                    showAlert((byte) -127, (byte) 3, "Failed to display image in fullsize mode");

                return;
            case 23:
                BrowsePage page = null;

                try {
                    flag = readBoolean();

                    if (flag) {
                        bytes = readBytes(readInt());
                    }
                } catch (Throwable t) {
                    flag = false;
                }
                // Busy state ends before the result is checked, so the dialog is usable again
                // after a failure.
                mediaForm.setBusy(false);

                if (flag) {
                    // The image belongs to the most recently pushed page in pages.
                    page = (BrowsePage) pages.lastElement();
                    loader.load(this, bytes, mediaLocator, display, page.url, settings.imageWidth, settings.imageHeight);
                } else {
                    showAlert((byte) -112, (byte) 3, "Unable to load this URL");
                }

                return;
            case 29:
                // Headlines of the main menu's Front Page are titled so; a subreddit's take the
                // text of its row in the subreddit list.
                if (isSelectedIndex(frontPageIndex))
                    text = "Front Page";
                else
                    text = subredditList.getString(subredditList.getSelectedIndex());

                String t = null;

                // A null list means first use: everything is created fresh, and newList marks that
                // commands must be attached below.
                if (currentList == null) {
                    newList = true;
                    currentList = new ListScreen(text, List.IMPLICIT);
                    postLinks = new Vector();
                    commentLinks = new Vector();
                } else {
                    currentList.setTicker(null);
                    currentList.setTitle(text);
                    final int size = currentList.size();

                    // A Load More batch continues the existing list: its trailing Load More row is
                    // removed first and added again below when the batch had records.
                    if (size > 0) {
                        t = currentList.getString(size - 1);

                        if ("Load More...".equals(t)) {
                            currentList.delete(size - 1);
                        }
                    }
                }

                // reads headlines until the stream runs out
                try {
                    while (true) {
                        // Each record is headline text, link, second link and a thumbnail flag,
                        // then, when set, the thumbnail length and bytes; the loop ends when a
                        // read fails at the end of the data.
                        text = readString();
                        link = readString();
                        t = readString();

                        if (t == null || t.length() == 0)
                            t = text;

                        flag = readBoolean();
                        image = null;

                        if (flag) {
                            try {
                                final int length = readInt();
                                bytes = readBytes(length);
                                image = Image.createImage(bytes, 0, length);
                            } catch (Exception e) {
                                image = null;
                            }
                        }

                        // Records with an empty title or link add no row. They still set anyRecord,
                        // so a later row is not auto-selected. postLinks and commentLinks grow only
                        // here, which keeps them index-aligned with the headline rows.
                        if (text != null && text.length() != 0 && link != null && link.length() != 0) {
                            // Icon choice: the thumbnail when one was decoded and thumbnails are
                            // on, otherwise the read or unread icon depending on whether the link
                            // is a key of visitedLinks.
                            if (image != null && settings.showThumbnails)
                                icon = image;
                            else {
                                if ((visitedLinks != null) && visitedLinks.containsKey(link))
                                    icon = readIcon;
                                else
                                    icon = unreadIcon;
                            }

                            index = currentList.append(text, icon);

                            // When bit 0 of deviceFlags is clear, rows with unreadIcon use boldFont
                            // and all others use plainFont.
                            if ((settings.deviceFlags & 1) == 0)
                                currentList.setFont(index, (icon == unreadIcon) ? boldFont : plainFont);

                            postLinks.addElement(link);
                            commentLinks.addElement(t);

                            // anyRecord is false only for the first record, so only that row is
                            // selected.
                            if (!anyRecord)
                                currentList.setSelectedIndex(index, true);
                        }

                        anyRecord = true;
                    }
                } catch (Exception e) {}

                // Example: a first fetch of 25 headlines gives 26 rows with Load More; a Load More
                // fetch that returns nothing keeps the list without that row and shows the "No
                // more headlines" alert.
                if (currentList.size() > 0) {
                    if (newList || anyRecord) {
                        if (settings.postsPerListing != 0) {
                            currentList.append("Load More...", loadMoreIcon);
                        }
                    }

                    if (newList) {
                        currentList.addCommand(backCommand);
                        currentList.addCommand(openCommand);
                        currentList.addCommand(commentsCommand);
                        currentList.addCommand(shareCommand);
                        currentList.setCommandListener(this);
                        display.setCurrent(currentList);
                    } else if (anyRecord) {
                        display.setCurrent(currentList);
                    } else {
                        showAlert((byte) -77, (byte) 1,
                                "No more headlines were found");
                    }
                } else {
                    showAlert((byte) -78, (byte) 1,
                            "No headlines were found");
                }

                return;
            case 31:
                boolean private_ = false;

                try {
                    // The code 31 payload starts with a byte that is skipped, then a flag; when it
                    // is false a second flag and the image length and bytes follow, and two
                    // strings come either way.
                    readByte();
                    flag = readBoolean();

                    if (!flag) {
                        private_ = readBoolean();
                        thumb = readBytes(readInt());
                        readString();
                        readString();
                    } else {
                        private_ = false;
                        thumb = null;
                        readString();
                        readString();
                    }
                } catch (Exception e) {
                    thumb = null;
                }

                // Bytes are stored in "redditl" only when the first flag is false, the second flag
                // is false and at least one byte was read. The start screen is shown either way.
                if (!flag && !private_ && thumb != null && thumb.length > 0) {
                    // Each stored start image is added as a new record, while showStartScreen
                    // reads record 1 only.
                    RecordStore store = null;

                    try {
                        store = RecordStore.openRecordStore("redditl", true);
                        store.addRecord(thumb, 0, thumb.length);
                        settings.hasStartImage = true;
                        saveSettings();
                    } catch (Exception e) {
                    } finally {
                        closeQuietly(null, store);
                    }
                }

                showStartScreen();
                return;
        }

        // Every action code not handled above returns to mainMenu.
        display.setCurrent(mainMenu);
    }


    // special characters in form values etc. must be encoded or they cause problems
    private static String urlEncode(String str) {
        // Null becomes empty. Spaces become '+', the listed punctuation becomes %XX, and
        // everything else, including characters beyond ASCII, is copied: "a b&c" gives "a+b%26c".
        if (str == null) {
            return "";
        }

        char c;
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < str.length(); ++i) {
            switch (c = str.charAt(i)) {
                case ' ':
                    buf.append("+");
                    break;
                case '!':
                    buf.append("%21");
                    break;
                case '@':
                    buf.append("%40");
                    break;
                case '#':
                    buf.append("%23");
                    break;
                case '$':
                    buf.append("%24");
                    break;
                case '%':
                    buf.append("%25");
                    break;
                case '&':
                    buf.append("%26");
                    break;
                case '*':
                    buf.append("%2A");
                    break;
                case '+':
                    buf.append("%2B");
                    break;
                case '/':
                    buf.append("%2F");
                    break;
                case ':':
                    buf.append("%3A");
                    break;
                case ';':
                    buf.append("%3B");
                    break;
                case '=':
                    buf.append("%3D");
                    break;
                case '?':
                    buf.append("%3F");
                    break;
                case ',':
                    buf.append("%2C");
                    break;
                case '[':
                    buf.append("%5B");
                    break;
                case ']':
                    buf.append("%5D");
                    break;
                case '\'':
                    buf.append("%27");
                    break;
                case '(':
                    buf.append("%28");
                    break;
                case ')':
                    buf.append("%29");
                    break;
                default:
                    buf.append(c);
                    break;
            }
        }

        return buf.toString();
    }


    /**
     * Appends name=value for each checked option. numParams counts the parameters still to come in
     * the whole query; it drops for each checked option, written or skipped, and '&' follows a
     * pair only while some remain. The new count is returned for buildQuery's loop.
     */
    private int appendChoiceParams(StringBuffer query, FormField field,
            int numParams) {
        String name;
        String value;
        String encoded;
        int selectedCount;
        boolean[] selected;
        String[] optionNames;
        String[] optionValues;
        ChoiceGroupCheckbox cg;

        if (field != null) {
            cg = (ChoiceGroupCheckbox) field.item;
            optionNames = field.optionNames;
            optionValues = field.optionValues;

            if (cg != null) {
                selectedCount = cg.size();
                selected = new boolean[selectedCount];

                if (cg.getSelectedFlags(selected) > 0) {
                    for (int i = 0; i < selectedCount; ++i) {
                        if (selected[i]) {
                            if (i >= optionNames.length || i >= optionValues.length) {
                                --numParams;
                            } else {
                                name = optionNames[i];

                                if (name == null || name.length() == 0) {
                                    --numParams;
                                } else {
                                    value = optionValues[i];
                                    encoded = urlEncode(value);
                                    query.append(name + "=" + encoded);

                                    if (--numParams > 0) {
                                        query.append("&");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return numParams;
    }


    /**
     * Builds a query in two passes: the first counts what will be sent, so the second can put '&'
     * only between pairs. Text, password and hidden fields send name=value, choice fields their
     * checked options, and a submit button only when it is the field pressed, or when no field is
     * given.
     */
    private String buildQuery(FormDef form, FormField field) {
        byte fieldType;
        int numParams;
        String name;
        String value;
        String encoded;
        FormField f;
        Vector fields;
        StringBuffer query = new StringBuffer();

        fields = form.fields;

        if (fields != null) {
            final int size = fields.size();

            if (size > 0) {
                numParams = 0;

                // 1st loop is only to determine number of parameters to submit
                for (int i = 0; i < size; ++i) {
                    f = (FormField) fields.elementAt(i);
                    fieldType = f.type;

                    if (fieldType == 1 ||
                         fieldType == 2 ||
                         fieldType == 4) {
                        ++numParams;
                    } else if (fieldType == 5 ||
                            fieldType == 6 ||
                            fieldType == 7) {
                        numParams += getSelectedCount((ChoiceGroupCheckbox) f.item);
                    } else if (fieldType == 3) {
                        if (field == null || field == f) {
                            if (f.name != null && f.name.length() != 0) {
                                if (f.value != null && f.value.length() != 0) {
                                    ++numParams;
                                }
                            }
                        }
                    }
                }

                // 2nd loop to do the actual appending
                for (int i = 0; i < size; ++i) {
                    f = (FormField) fields.elementAt(i);
                    fieldType = f.type;

                    if (fieldType == 1 ||
                         fieldType == 2 ||
                         fieldType == 4 ||
                         fieldType == 3) {
                        name = f.name;

                        if (fieldType == 3 ||
                                fieldType == 4) {
                            value = urlEncode(f.value);
                        } else {
                            value = urlEncode(((TextField) f.item).getString());
                        }

                        // a submit button sends its value as the parameter name
                        if (fieldType == 3) {
                            if (field != null && field != f) {
                                continue;
                            }

                            if (name == null || name.length() == 0) {
                                continue;
                            }

                            // Example: a button named go with value Search gives Search=go, since
                            // name and value swap here.
                            if (value != null && value.length() != 0) {
                                encoded = urlEncode(name);
                                name = value;
                                value = encoded;
                            } else {
                                continue;
                            }
                        }

                        // Names of text and hidden fields are written as stored, without encoding.
                        query.append(name + "=" + value);

                        if (--numParams > 0) {
                            query.append("&");
                        }
                    } else if (fieldType == 5 ||
                            fieldType == 6 ||
                            fieldType == 7) {
                        numParams = appendChoiceParams(query, f, numParams);
                    }
                }
            }
        }

        return query.toString();
    }


    /**
     * Pushes an item onto the top page's history, creating it on first use, only when collectItems
     * is on; Back later pops it to scroll back there.
     */
    private void addItemToPage(Object item) {
        BrowsePage page;

        if ((item instanceof Item) && settings.collectItems && item != null && pages != null && pages.size() > 0) {
            page = (BrowsePage) pages.lastElement();

            if (page != null) {
                if (page.history == null)
                    page.history = new Vector();

                page.history.addElement(item);
            }
        }
    }


    // finds the item for the anchor after '#' in the url
    private static Item findAnchor(BrowsePage page, String url) {
        if (url == null || url.length() == 0 || page.items == null)
            return null;

        int anchorIndex = url.indexOf('#');

        if (anchorIndex == -1 || anchorIndex + 1 >= url.length())
            return null;

        String text;
        int anchorCount;
        PageItem si;
        Vector v;
        // Named anchors are searched in entry order, and the first entry carrying the name wins.
        url = url.substring(anchorIndex + 1);

        if ("top".equals(url)) {
            v = page.items;

            if (v != null && v.size() > 0) {
                si = (PageItem) v.elementAt(0);

                if (si != null)
                    return si.item;
            }
        } else if ("bottom".equals(url)) {
            v = page.items;

            if (v != null && v.size() > 0) {
                si = (PageItem) v.elementAt(v.size() - 1);

                if (si != null)
                    return si.item;
            }
        } else {
            for (int i = 0; i < page.items.size(); ++i) {
                si = (PageItem) page.items.elementAt(i);

                if (si.anchors != null) {
                    v = si.anchors;
                    anchorCount = v.size();

                    for (int j = 0; j < anchorCount; ++j) {
                        text = (String) v.elementAt(j);

                        if (url.equals(text))
                            return si.item;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Replaces the current screen with an indefinitely running gauge; the work that follows must
     * set another screen to leave it.
     */
    public static void showProgress(String message) {
        Gauge gauge;
        progressForm = new Form("Progress");
        gauge = new Gauge(message, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        progressForm.append(gauge);
        display.setCurrent(progressForm);
    }


    /**
     * True as soon as one entry, parsed through Contact, has an e-mail address but no phone number.
     * A null or empty vector gives false.
     */
    private static boolean hasEmailRecipient(Vector links) {
        int len;

        if (links != null && links.size() > 0) {
            len = links.size();

            for (int i = 0; i < len; ++i) {
                Contact contact = new Contact((String) links.elementAt(i));

                if ((contact.email != null) && (contact.email.length() != 0) &&
                        (contact.phone == null || contact.phone.length() == 0))
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Finds the field whose submit command was picked, comparing by reference; null when no field
     * owns it.
     */
    private static FormField findFieldForCommand(Command command, FormDef form) {
        Vector fields;
        int size;

        if (form != null && (fields = form.fields) != null && (size = fields.size()) > 0) {
            for (int i = 0; i < size; ++i) {
                FormField field = (FormField) fields.elementAt(i);

                if (command == field.command)
                    return field;
            }
        }

        return null;
    }


    /**
     * Only http, https and mailto count, so other schemes are not offered for sharing.
     */
    private static boolean isUrl(String url) {
        boolean isUrl = false;

        if (url != null && url.length() != 0)
            if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("mailto:"))
                isUrl = true;

        return isUrl;
    }


    /**
     * Builds the Share What list: Page URL, Image, Current link and Image URL rows as the inputs
     * allow, remembering the image bytes, the link and where to return. In this implicit list the
     * last row selected here stays selected.
     */
    private void showShareMenu(Item currentItem, String url, byte[] imageBytes, String imageType, String link, boolean includeLink, boolean isImage) {
        shareImage = null;
        shareImageType = null;
        returnItem = currentItem;
        returnDisplay = display.getCurrent();
        shareList = new ListScreen("Share What", List.IMPLICIT);

        if (url != null && url.length() != 0 && isUrl(url)) {
            pageUrlIndex = shareList.append("Page URL", null);
            shareList.setSelectedIndex(pageUrlIndex, true);
        } else
            pageUrlIndex = -1;

        if (imageBytes != null) {
            shareImage = imageBytes;
            shareImageType = imageType;
            imageShareIndex = shareList.append("Image", null);
        } else
            imageShareIndex = -1;

        if (link != null && link.length() != 0 && isUrl(link)) {
            shareLink = link;

            if (includeLink) {
                linkIndex = shareList.append("Current link", null);
                shareList.setSelectedIndex(linkIndex, true);
            } else
                linkIndex = -1;

            if (isImage) {
                imageUrlIndex = shareList.append("Image URL", null);
                shareList.setSelectedIndex(imageUrlIndex, true);
            } else
                imageUrlIndex = -1;

        }

        shareList.addCommand(selectCommand);
        shareList.addCommand(backCommand);
        shareList.setCommandListener(this);
        display.setCurrent(shareList);
    }


	/**
	 * Finds the top page's entry owning the command, stops any running worker, and acts by entry
	 * type: 22 image operations, 21 sharing, 2 a link, 8 an image save, 13 and 6 calls, 12 a
	 * message, 3 a platform request and 4 a form submit.
	 */
	public void commandAction(Command command, Item item) {
		BrowsePage page;
		boolean forceRefresh;
		byte timeRange;
		boolean found;
		FormDef formDefinition;
		Enumeration formEnum;

		// Only the page on top of the page stack is handled, and nothing happens if that page
		// has no items.
		page = (BrowsePage) pages.lastElement();
		if (page.items == null) {
			return;
		}

		found = false;
		for (int index = 0; index < page.items.size() && !found; index++) {
			PageItem pageItem;

			pageItem = (PageItem) page.items.elementAt(index);
			if (command == pageItem.command) {
				found = true;
				stopWorker();
				forceRefresh = page.isNew;
				byte itemType = pageItem.type;
				timeRange = page.pageKind;
				if (itemType == 22) {
					int flags;
					imageOpsItem = pageItem;
					flags = imageOpsItem.imageFlags;
					if (flags != 0) {
						imageOpsParent = display.getCurrent();
						imageOpsMenu = new ListScreen("Image Ops", List.IMPLICIT);
						// Menu rows follow the flag bits: 2 fullsize, 1 zoom, 8 save, 4 OCR.
						if ((flags & 2) != 0) {
							fullsizeIndex = imageOpsMenu.append("Fullsize", null);
						} else {
							fullsizeIndex = -1;
						}
						if ((flags & 1) != 0) {
							zoomIndex = imageOpsMenu.append("Zoom", null);
						} else {
							zoomIndex = -1;
						}
						if ((flags & 8) != 0) {
							saveIndex = imageOpsMenu.append("Save", null);
						} else {
							saveIndex = -1;
						}
						if ((flags & 4) != 0) {
							ocrIndex = imageOpsMenu.append("OCR", null);
						} else {
							ocrIndex = -1;
						}
						imageOpsMenu.addCommand(selectCommand);
						imageOpsMenu.addCommand(cancelCommand);
						imageOpsMenu.setCommandListener(this);
						display.setCurrent(imageOpsMenu);
					}
				} else if (itemType == 21) {
					showShareMenu(pageItem.item, currentUrl, pageItem.source, (String)pageItem.data,
							(String)pageItem.data, pageItem.item instanceof StringItem, pageItem.item instanceof ImageItem);
				} else if (itemType == 2) {
					// The item goes onto the page history first, so Back returns to it.
					addItemToPage(item);
					cachedItem = null;
					String referrerUrl = page.url;
					String targetUrl = pageItem.url;
					boolean samePage = false;
					// A link to an anchor on the current page reuses the item already shown
					if (settings.localAnchors) {
						String referrerPage = null;
						int hashIndex;
						if (targetUrl != null && targetUrl.length() != 0 && referrerUrl != null && referrerUrl.length() != 0
								&& (hashIndex = targetUrl.lastIndexOf('#')) != -1) {
							targetUrl = targetUrl.substring(0, hashIndex);
							int referrerHashIndex;
							if ((referrerHashIndex = referrerUrl.lastIndexOf('#')) == -1) {
								referrerPage = referrerUrl;
							} else {
								referrerPage = referrerUrl.substring(0, referrerHashIndex);
							}

							// Example: page X#a linking to X#b is the same page once both anchors
							// are cut, so the item for b is shown without a request.
							samePage = referrerPage.equals(targetUrl);
						}
					}

					if (samePage) {
						cachedItem = findAnchor(page, pageItem.url);
					}
					if (cachedItem == null) {
						startWorker((byte) 5, true, forceRefresh, timeRange, settings.useCache, null);
						writeUrl(pageItem.url);
						loaderThread.start();
					} else {
						currentUrl = pageItem.url;
						showItemOrForm(cachedItem, page.form);
					}
				} else if (itemType == 8) {
					loader.load(this, pageItem.source, (String)pageItem.data, display, null, settings.imageWidth, settings.imageHeight);
				} else if (itemType == 13) {
					// Calls the stored contact matched from the entry's address.
					placeCall(findMatch(new Contact(pageItem.url), contacts).phone);
				} else if (itemType == 12) {
					if (pageItem.data != null && pageItem.url != null) {
						// An entry with both text and address messages the matching contact;
						// otherwise its data and bytes become the message's image and name.
						composeMessage(findMatch(new Contact(pageItem.url), contacts), null, null, null);
					} else {
						composeMessage(null, (String)pageItem.data, pageItem.source, null);
					}
				} else if (itemType == 3) {
					try {
						platformRequest(pageItem.url);
					} catch (Exception exception) {
						showAlert((byte) 117, (byte) 1, "Opening this advertisement was cancelled");
					}
				} else if (itemType == 6) {
					try {
						platformRequest(pageItem.url);
					} catch (Exception exception) {
						showAlert((byte) 119, (byte) 3, "Unable to place this phone call");
					}
				} else if (itemType == 4) {
					formDefinition = null;
					formEnum = page.forms.elements();
					while (formEnum.hasMoreElements()) {
						FormDef candidateForm = (FormDef) formEnum.nextElement();
						if (pageItem.url.equals("" + candidateForm.id)) {
							formDefinition = candidateForm;
							break;
						}
					}

					if (formDefinition == null) {
						// With no form matching the entry's id this moves on, and since found is
						// already true the loop then ends.
						continue;
					}
					FormField targetField;
					// A submit field with its own target URL fetches that URL; otherwise the
					// form's action is sent with the query, after ? for GET or as a separate
					// string with mode 10 for POST.
					if ((targetField = findFieldForCommand(command, formDefinition)) != null && targetField.targetUrl != null
							&& targetField.targetUrl.length() != 0) {
						startWorker((byte) 5, true, forceRefresh, timeRange, settings.useCache, null);
						writeUrl(targetField.targetUrl);
						loaderThread.start();
					} else {
						String queryValue = buildQuery(formDefinition, targetField);
						addItemToPage(item);
						if (!formDefinition.usePost) {
							StringBuffer requestUrl = new StringBuffer(formDefinition.action);
							if (queryValue != null && queryValue.length() != 0) {
								requestUrl.append("?" + queryValue);
							}
							startWorker((byte) 5, true, forceRefresh, timeRange, settings.useCache, null);
							writeUrl(requestUrl.toString());
							loaderThread.start();
						} else {
							startWorker((byte) 10, true, forceRefresh, timeRange, settings.useCache, null);
							writeString(formDefinition.action);
							if (queryValue == null) {
								queryValue = "";
							}
							currentUrl = formDefinition.action;
							writeString(queryValue);
							loaderThread.start();
						}
					}
				}
			}
		}
	}


	// Orders records by their first non-blank UTF string, ignoring case
	public int compare(byte[] bytesOne, byte[] bytesTwo) {
		DataInputStream readerOne = new DataInputStream(new ByteArrayInputStream(bytesOne));
		DataInputStream readerTwo = new DataInputStream(new ByteArrayInputStream(bytesTwo));
		String keyOne = null;
		String keyTwo = null;
		try {
			keyOne = readerOne.readUTF();
			keyTwo = readerTwo.readUTF();
			if (keyOne == null || keyOne.trim().length() == 0) {
				keyOne = readerOne.readUTF();
			}
			if (keyTwo == null || keyTwo.trim().length() == 0) {
				keyTwo = readerTwo.readUTF();
			}
		} catch (IOException exception) {
			// Unreadable data answers FOLLOWS. Example: titles Bob and alice compare as bob
			// against alice, so alice sorts first; a blank title falls back to the string after
			// it.
			return FOLLOWS;
		}

		int result;
		if ((result = keyOne.toLowerCase().compareTo(keyTwo.toLowerCase())) > 0) {
			return FOLLOWS;
		} else if (result < 0) {
			return PRECEDES;
		} else {
			return EQUIVALENT;
		}
	}


	/**
	 * Replaces every %1 with the value, or removes it when the value is null or empty: "Delete
	 * '%1'?" with Bob gives "Delete 'Bob'?".
	 */
	private static String fillTemplate(String template, String value) {
		if (template != null && template.length() != 0) {
			StringBuffer buffer;
			int separator;
			while ((separator = template.indexOf("%1")) != -1) {
				buffer = new StringBuffer(template.substring(0, separator));
				if (value != null && value.length() != 0) {
					buffer = buffer.append(value);
				}

				template = buffer.append(template.substring(separator + 2)).toString();
			}
		}

		return template;
	}


	/**
	 * Static bridges taking the instance explicitly, giving other classes of the package access to
	 * private state and helpers.
	 */
	static boolean addUnique(PicoReddit owner, Contact contact) {
		return owner.addUnique(contact);
	}


	static String setCurrentUrl(PicoReddit owner, String value) {
		return owner.currentUrl = value;
	}


	static String getCurrentUrl(PicoReddit owner) {
		return owner.currentUrl;
	}


	static boolean setZoomMode(PicoReddit owner, boolean value) {
		return owner.zoomMode = value;
	}


	static String readString(PicoReddit owner) {
		return owner.readString();
	}


	static String setArticleTitle(PicoReddit owner, String value) {
		return owner.articleTitle = value;
	}


	static boolean readBoolean(PicoReddit owner) {
		return owner.readBoolean();
	}


	static void showAlert(PicoReddit owner, byte type, byte msgType, String message) {
		owner.showAlert(type, msgType, message);
	}


	/**
	 * Turns parentheses into spaces and trims: "(Bob)" gives "Bob" and "a(b)c" gives "a b c".
	 */
	static String stripParens(PicoReddit owner, String text) {
		String value = text;
		if (value != null && value.length() != 0) {
			value = value.replace('(', ' ');
			value = value.replace(')', ' ');
			value = value.trim();
		}

		return value;
	}


	static byte setPageKind(PicoReddit owner, byte value) {
		return owner.pageKind = value;
	}


	static boolean setNew(PicoReddit owner, boolean value) {
		return owner.isNew = value;
	}


	static byte[] readBytes(PicoReddit owner, int length) {
		return owner.readBytes(length);
	}


	static void openPage(PicoReddit owner, byte value) {
		owner.openPage(value);
	}


	/**
	 * Empties contacts and reloads them in the same sorted order the constructor uses.
	 */
	static void reloadContacts(PicoReddit owner) {
		owner.contacts.removeAllElements();
		loadContacts(owner, owner.contacts);
	}


	static boolean setCached(PicoReddit owner, boolean flag) {
		return owner.isCached = flag;
	}
}
