package com.weldatec.PicoReddit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.weldatec.cache.CacheStore;
import com.weldatec.images.ImageLoader;
import com.weldatec.mms.MmsService;
import com.weldatec.network.NetworkClient;
import com.weldatec.sharing.Sharer;

/**
 * Also serves as the RecordComparator passed to every enumerateRecords call here, so its compare
 * method decides the order in which stored records are loaded.
 */
public class PicoReddit extends MIDlet implements ActionHandler, CommandListener, ItemCommandListener, RecordComparator
{
	private Vector pendingItems;
	private ListScreen mainList = null;
	private Form mainForm;
	private Vector savedEntries = new Vector();
	private ListScreen savedList;
	private ListScreen postList;
	private Vector postItems;
	private Vector commentItems;
	private Hashtable history2;
	private Image image;
	private Image readIcon;
	private Image menuIcon;
	private String currentTitle;
	private String currentUrl;
	public static long bytesSince = 0;
	public static long smsThisMonth = 0;
	public static long sessionStartTime = 0;
	public static long lastLoadTime = 0;
	static Display display;
	private ListScreen commentList;
	private ListScreen subredditList;
	private ListScreen searchList;
	private PageView pageView;
	private String pageTitle;
	private Form detailsForm;
	private Vector links;
	private ListScreen linkList;
	private Vector searchResults;
	private Vector subreddits;
	private int selectedIndex;
	private int postIndex;
	private int commentIndex;
	private int linkIndex;
	private int searchIndex;
	private int subredditIndex;
	private int savedIndex;
	private int bookmarkIndex;
	private int historyIndex;
	private int pageIndex;
	private int pageCount;
	private int scrollOffset;
	private int itemCount;
	private ListScreen optionsList = null;
	private ListScreen settingsList = null;
	private ListScreen shareList;
	private int fontSizeIndex;
	private int imagesIndex;
	private int sortIndex;
	private int timeoutIndex;
	private Displayable previousScreen = null;
	private Displayable returnScreen;
	private Displayable backScreen;
	private Vector contacts = new Vector();
	private Displayable lastScreen;
	private ListScreen menuList;
	private Form settingsForm = null;
	private ListScreen historyList = null;
	private Form aboutForm = null;
	private Form statsForm = null;
	private Form fontForm = null;
	private Form imagesForm = null;
	private Form networkForm = null;
	private Form editForm;
	private Form loginForm;
	private byte editMode;
	private Displayable editReturnScreen;
	private Form confirmForm;
	private byte confirmType;
	public static int currentState = 0;
	private ListScreen bookmarkList;
	private ListScreen feedList;
	private boolean sortAscending;
	private boolean sortPopular;
	private Form searchForm;
	private Displayable searchReturnScreen;
	private static Form waitForm;
	private Form errorForm;
	private String errorText;
	private Form infoForm;
	public static TextBox textBox = null;
	public static boolean loading;
	public static boolean aborted;
	public static byte[] sharedData;
	private Vector posts = new Vector();
	private ListScreen savedPostList;
	private DataInputStream input = null;
	private Form composeForm;
	private String searchText = null;
	private ListScreen popularList;
	private static Command cmdMostPopular = new Command("Most popular", Command.SCREEN, 13);
	private ListScreen recentList;
	private static Command cmdMostRecent = new Command("Most recent", Command.SCREEN, 12);
	private PopupMenu popupMenu;
	private Displayable popupReturnScreen;
	private ListScreen resultList;
	private int postCount;
	private int commentCount;
	private int loadedCount;
	private int totalCount;
	private int startIndex;
	private int endIndex;
	private int lineCount;
	private int lineHeight;
	private int screenWidth;
	private int screenHeight;
	private byte[] buffer;
	private String attachmentName;
	private Displayable attachReturnScreen;
	private Item returnItem;
	private ListScreen contactList;
	private ListScreen phoneList;
	private String messageText;
	private Form messageForm;
	private Displayable messageReturnScreen;
	private Displayable nextScreen;
	private TextBox tweetBox;
	private static Command shareCommand = new Command("Share", Command.SCREEN, 100);
	private static Command optionsCommand = new Command("Options", Command.SCREEN, 4);
	private static Command importCommand = new Command("Import", Command.SCREEN, 99);
	private static Command findCommand = new Command("Find", Command.SCREEN, 101);
	private static Command findNextCommand = new Command("Find next", Command.SCREEN, 2);
	private static Command findFirstCommand = new Command("Find first", Command.SCREEN, 1);
	private static Command savePageCommand = new Command("Save page", Command.SCREEN, 99);
	private static Command spareCommand;
	private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);
	private static Command addBookmarkCommand = new Command("Add bookmark", Command.SCREEN, 99);
	private static Command phoneCommand = new Command("Phone", Command.SCREEN, 10);
	private static Command sortAzCommand = new Command("A-Z", Command.SCREEN, 14);
	private static Command smsCommand = new Command("SMS", Command.SCREEN, 9);
	private static Command removeCommand = new Command("Remove", Command.SCREEN, 2);
	private static Command removeAttachmentCommand = new Command("Remove attachment", Command.SCREEN, 2);
	private static Command removeImageCommand = new Command("Remove image", Command.SCREEN, 5);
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
	private static Command backCommand = new Command("Back", Command.BACK, 98);
	private static Command openCommand = new Command("Open", Command.SCREEN, 12);
	private static Command editCommand = new Command("Edit", Command.SCREEN, 11);
	private static Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
	private static Command addSubredditCommand = new Command("Add subreddit", Command.SCREEN, 3);
	private static Command commentsCommand = new Command("Comments", Command.SCREEN, 99);
	private FetchThread loaderThread = null;
	private Object currentContent;
	private String pendingUrl;
	private boolean forceRefresh;
	private byte pageKind;
	private boolean waitForMore;
	private Command lastCommand;
	public static AppSettings settings;
	public static String platform = null;
	public static String profiles = null;
	public static String configuration = null;
	public static String locale = null;
	public static String encoding = null;
	public static String jarSize = null;
	public static String snapshotEncodings = null;
	public static String timeZone = null;
	private static int spacerWidth = 4;
	public static Font bodyFont2;
	private static Font bodyFont;
	private static Font subheadingFont;
	private static Font captionFont;
	private static Item cachedItem = null;
	private boolean firstTime = false;
	private String sharedUrl = null;
	private ImageView imageView = null;
	public static ImageLoader imageLoader = null;
	private boolean imageLoaderLoaded = false;
	public static Sharer sharer = null;
	private boolean sharerLoaded = false;
	public static CacheStore cacheStore = null;
	private boolean cacheStoreLoaded = false;
	public static NetworkClient networkClient = null;
	private boolean networkClientLoaded = false;
	public static MmsService mmsService = null;
	private boolean mmsServiceLoaded = false;
	private boolean fullScreen;

	static
	{
		// Created but never kept
		new Command("Twitter", Command.SCREEN, 99);
		new Command("Done", Command.SCREEN, 3);
		new Command("SMS", Command.SCREEN, 3);
	}

	private void loadSubreddits()
	{
		DataInputStream reader = null;
		RecordEnumeration records = null;
		int recordId;
		RecordStore recordStore = null;
		pendingItems = new Vector();
		try
		{
			// Opened without create, so a missing store throws at once and leaves pendingItems
			// empty. A corrupt record ends the loop but keeps the entries before it.
			recordStore = RecordStore.openRecordStore("redditb", false);
			records = recordStore.enumerateRecords(null, this, false);
			while (records.hasNextElement())
			{
				recordId = records.nextRecordId();

				byte[] buffer = recordStore.getRecord(recordId);
				reader = new DataInputStream(new ByteArrayInputStream(buffer));

				// Java evaluates arguments left to right, so the record layout is UTF, UTF,
				// boolean, read in the Bookmark constructor's parameter order.
				pendingItems.addElement(new Bookmark(reader.readUTF(), reader.readUTF(), recordId, reader.readBoolean()));
			}
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(records, recordStore);
		}
	}

	public PicoReddit()
	{
		DataInputStream reader = null;
		settings = new AppSettings();

		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("reddits", false);
			byte[] currentRecord = recordStore.getRecord(1);
			reader = new DataInputStream(new ByteArrayInputStream(currentRecord));

			// Fields are read in exactly this order, which fixes the record layout. Inserting or
			// reordering a field shifts every later read. If the record is short or the store is
			// missing, the exception stops reading there: fields already read keep their values
			// and the rest keep their AppSettings defaults.
			settings.theme = reader.readByte();
			settings.refreshMinutes = reader.readInt();
			settings.lastSyncTime = reader.readLong();
			settings.lastUpdateTime = reader.readLong();
			settings.lastMonth = reader.readInt();
			settings.monthBytes = reader.readLong();
			settings.deviceId = reader.readUTF();
			settings.pageSize = reader.readInt();
			settings.maxItems = reader.readInt();
			settings.showImages = reader.readBoolean();
			settings.autoLoad = reader.readBoolean();
			settings.confirmDelete = reader.readBoolean();
			settings.timeout = reader.readInt();
			settings.homePage = reader.readUTF();
			settings.useProxy = reader.readBoolean();
			bytesSince = reader.readLong();
			smsThisMonth = reader.readLong();
			sessionStartTime = reader.readLong();
			lastLoadTime = reader.readLong();
			settings.darkMode = reader.readBoolean();
			settings.sortMode = reader.readByte();
			settings.notify = reader.readBoolean();
			settings.retries = reader.readInt();
			settings.vibrate = reader.readBoolean();
			settings.cacheEnabled = reader.readBoolean();
			settings.fontSize = reader.readInt();
			settings.fullScreen = reader.readBoolean();
			settings.smsReceipt = reader.readBoolean();
			settings.smsCount = reader.readInt();
			settings.keepScreenOn = reader.readBoolean();
			settings.openInBrowser = reader.readBoolean();
			settings.externalBrowser = reader.readBoolean();
			settings.saveImages = reader.readBoolean();
			settings.signature = reader.readUTF();
			settings.hideNsfw = reader.readBoolean();
			settings.historyLimit = reader.readInt();
			settings.sendCopy = reader.readBoolean();
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(null, recordStore);
			// Runs in finally so the content-type flags are set even when no settings record
			// exists.
			loadContentTypes();
		}

		// Monthly counters restart when the month changes
		Date today = new Date();
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(today);
		int thisMonth = calendar.get(Calendar.MONTH);

		// Only the month number (0 to 11) is compared. A change resets the monthly byte and SMS
		// counters and writes the settings back at once.
		if (thisMonth != settings.lastMonth)
		{
			settings.lastMonth = thisMonth;
			settings.monthBytes = 0;
			smsThisMonth = 0;
			lastLoadTime = 0;
			saveSettings();
		}
		loadSubreddits();
		loadPosts();
		loadContacts(this, contacts);
		loadHistory();
		loadSavedEntries();

		// Read device properties
		try
		{
			jarSize = getAppProperty("MIDlet-Jar-Size");
		} catch (Exception ignored)
		{
		}
		// Each property read has its own try, so one failure does not skip the rest.
		try
		{
			platform = System.getProperty("microedition.platform");
		} catch (Exception ignored1)
		{
		}
		try
		{
			profiles = System.getProperty("microedition.profiles");
		} catch (Exception ignored1)
		{
		}
		try
		{
			configuration = System.getProperty("microedition.configuration");
		} catch (Exception ignored1)
		{
		}
		try
		{
			locale = System.getProperty("microedition.locale");
		} catch (Exception ignored1)
		{
		}
		try
		{
			encoding = System.getProperty("microedition.encoding");
		} catch (Exception ignored1)
		{
		}
		try
		{
			snapshotEncodings = System.getProperty("video.snapshot.encodings");
		} catch (Exception ignored1)
		{
		}
		// A blank value is treated as absent, so callers only need a null check.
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
		} catch (Exception ignored1)
		{
		}
		// Only these fields are defaulted to "". jarSize and snapshotEncodings may still be null.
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
		initFonts();
		// Optional modules: each factory throws ClassNotFoundException when its module is missing
		if (!sharerLoaded)
		{
			// The flag is set before the attempt, so a missing module is not looked up again. A
			// null service afterwards means the feature is unavailable.
			sharerLoaded = true;
			try
			{
				sharer = Sharer.load();
			} catch (ClassNotFoundException ignored)
			{
				sharer = null;
			}
		}
		if (!imageLoaderLoaded)
		{
			imageLoaderLoaded = true;
			try
			{
				imageLoader = ImageLoader.load();
			} catch (ClassNotFoundException ignored)
			{
				imageLoader = null;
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
		if (!networkClientLoaded)
		{
			networkClientLoaded = true;
			try
			{
				networkClient = NetworkClient.load();
			} catch (ClassNotFoundException ignored)
			{
				networkClient = null;
			}
		}
		if (!mmsServiceLoaded)
		{
			mmsServiceLoaded = true;
			try
			{
				mmsService = MmsService.load();
			} catch (ClassNotFoundException ignored)
			{
				mmsService = null;
			}
		}
		try
		{
			// One try covers all three icons. If one is missing, the icons after it are not loaded
			// either, and those fields stay null.
			readIcon = Image.createImage("/u.png");
			image = Image.createImage("/r.png");
			menuIcon = Image.createImage("/m.png");
		} catch (IOException ignored)
		{
		}
		return;
	}

	private static String formatSize(long size)
	{
		long k, mb;
		String unit = null;

		mb = k = 0;

		// Thresholds are strict, so exactly 1024 bytes shows as "1024 bytes" and exactly 1048576
		// as "1024 KB". The part after the dot is whole kilobytes, not a decimal fraction: 1572864
		// gives mb 1, then 524288 left gives k 512, so "1.512 MB". 2097252 gives "2 MB", because
		// the 100-byte remainder is dropped.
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

	private static void showItemOrForm(Item item, Form form)
	{
		try
		{
			// setCurrentItem throws when the item is not inside a Form. In that case the form
			// itself is shown instead.
			display.setCurrentItem(item);
		} catch (Exception ignored)
		{
			display.setCurrent(form);
		}
	}

	public static TextField createTextField(String label, String defaultValue, int maxSize, int constraints)
	{
		// TextField rejects an initial text longer than maxSize, so the default is cut to fit
		// first.
		if (defaultValue != null && defaultValue.length() > maxSize)
		{
			defaultValue = new String(defaultValue).substring(0, maxSize);
		}
		TextField textField1 = new TextField(label, defaultValue, maxSize, constraints);
		// LAYOUT_2 is required for the other layout directives to follow MIDP 2 semantics.
		textField1.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		return textField1;
	}

	public static Form createForm(String title)
	{
		return new Form(title);
	}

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

					// Content types are lowercased first, so the prefix tests are
					// case-insensitive. Either "image/jpeg" or "image/jpg" sets JPEG support.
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
	 * Either argument may be null. The enumeration is destroyed before the store is closed, and
	 * errors from either step are ignored.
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
			} catch (Exception ignored1)
			{
			}
		}
	}

	private void loadHistory()
	{
		DataInputStream reader = null;
		RecordEnumeration records = null;
		int recordId;
		RecordStore recordStore = null;

		history2 = new java.util.Hashtable();
		try
		{
			// Created if missing, unlike the other stores opened here.
			recordStore = RecordStore.openRecordStore("redditr", true);
			records = recordStore.enumerateRecords(null, this, false);

			Date currentDate = new Date();
			long dateDiff;

			// Entries older than 30 days are deleted
			while (records.hasNextElement())
			{
				recordId = records.nextRecordId();

				byte[] buffer = recordStore.getRecord(recordId);
				reader = new DataInputStream(new ByteArrayInputStream(buffer));
				String url = reader.readUTF();
				long date = reader.readLong();
				// 2592000000 ms is 30 × 86400000, that is 30 days. The enumeration is not kept
				// updated, so deleting the current record does not disturb the walk.
				if ((dateDiff = currentDate.getTime() - date) > 2592000000L)
				{
					recordStore.deleteRecord(recordId);
				} else
				{
					// Used as a set of visited URLs; the value is always "".
					history2.put(new String(url), "");
				}
			}
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(records, recordStore);
		}
	}

	private boolean saveSavedEntry(Feed feed)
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

				// An empty or missing title is stored as the URL, so every record has two UTF
				// strings, title then url, as loadSavedEntries expects.
				if (feed.title != null && feed.title.length() != 0)
				{
					writer.writeUTF(feed.title);
				} else
				{
					writer.writeUTF(feed.url);
				}
				writer.writeUTF(feed.url);

				writer.flush();
				byte[] data = buffer.toByteArray();

				// A recordId of -1 marks a feed not yet stored. It only gets its new id, and is
				// only appended to savedEntries, after the write has succeeded.
				if (feed.recordId == -1)
				{
					recordId = recordStore.addRecord(data, 0, data.length);
				} else
				{
					recordStore.setRecord(feed.recordId, data, 0, data.length);
				}
			} catch (Exception ignored)
			{
				// The finally block still closes the store before this false is returned.
				return result;
			} finally
			{
				 closeQuietly(null, recordStore);
			}
			result = true;
			if (feed.recordId == -1)
			{
				feed.recordId = recordId;
				savedEntries.addElement(feed);
			}
		}
		return result;
	}

	private void loadSavedEntries()
	{
		DataInputStream reader = null;
		RecordEnumeration records = null;
		int recordId;
		RecordStore recordStore = null;
		savedEntries = new Vector();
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
				savedEntries.addElement(feed);
			}
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(records, recordStore);
		}
	}

	private void loadPosts()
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

				// Appends without clearing posts, so a second call would duplicate entries.
				posts.addElement(post);
			}
		} catch (Exception ignored)
		{
		} finally
		{
			closeQuietly(records, recordStore);
		}
	}

	private static void initFonts()
	{
		int fontSize = 0;

		// Setting 0 maps to Font.SIZE_SMALL (8), 1 to SIZE_MEDIUM (0) and 2 to SIZE_LARGE (16).
		// Any other value stays 0, that is medium.
		if (settings.fontSize == 0)
		{
			fontSize = 8;
		} else if (settings.fontSize == 1)
		{
			fontSize = 0;
		} else if (settings.fontSize == 2)
		{
			fontSize = 16;
		}

		// Plain font and its space width for text layout
		bodyFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		spacerWidth = bodyFont2.charWidth(' ');
		// Bold, italic and bold-italic variants reuse the plain font's face, so all text styles
		// match in face and size.
		bodyFont = Font.getFont(bodyFont2.getFace(), Font.STYLE_BOLD, fontSize);
		subheadingFont = Font.getFont(bodyFont2.getFace(), Font.STYLE_ITALIC, fontSize);
		captionFont = Font.getFont(bodyFont2.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, fontSize);
	}
}
