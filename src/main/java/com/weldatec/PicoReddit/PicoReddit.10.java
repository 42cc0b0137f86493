package com.weldatec.PicoReddit;

import com.weldatec.image.ImageLoader;
import com.weldatec.data.DataStore;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * MIDlet that also acts as the command listener for screens and items, and as the comparator for
 * sorting stored records.
 */
public class PicoReddit extends MIDlet
	implements ActionHandler, CommandListener, ItemCommandListener, RecordComparator {

	public static String appName;
	public static String accountName;

	static Display display;
	public static String authToken;
	public static String versionText;
	public static AppSettings settings;

	static final Command exitCommand;

	private static Command cancelEditCommand;

	private static Command backCommand2;

	private FetchThread loaderThread = null;
	private String currentUrl;
	private boolean isNew;
	private byte pageKind;
	private boolean isCached;

	private boolean itemSelected = false;

	public static boolean attachmentsAdded;
	public static boolean loaded;
	private Vector contacts=new Vector();
	public static ImageLoader loader;
	public static DataStore cacheStore;

	private Displayable previousScreen2;
	private ContactListScreen imageOpsMenu;
	private int saveIndex;
	private int fullsizeIndex;
	private int zoomIndex;
	private int ocrIndex;

	private byte[] buffer;

	public static Font bodyFont2;
	private String articleTitle;
	private String pageTitle;

	private PageItem pendingAction;
	private Vector events;
	public static long bytesSince = 0;

	public static long lastLoadTime = 0;
	public static int activeCount = 0;
	public static TextBox textBox = null;

	private static Item cachedItem;

	public void commandAction(Command command, Item item) {
		BrowsePage page;
		boolean forceRefresh;
		byte formMethod;
		boolean found;
		FormDef formDefinition;
		Enumeration formEnum;

		// Only the page on top of the events stack is handled, and nothing happens if that page
		// has no items.
		page = (BrowsePage) events.lastElement();
		if (page.items == null) {
			return;
		}

		found = false;
		// The search stops at the first item whose command matches, so only one action runs per
		// command.
		for (int index = 0; index < page.items.size() && !found; index++) {
			PageItem pageItem;

			pageItem = (PageItem) page.items.elementAt(index);
			if (command == pageItem.command) {
				found = true;
				stopWorker();
				forceRefresh = page.refresh;
				byte itemType = pageItem.type;
				formMethod = page.method;
				if (itemType == 22) {
					int flags;
					pendingAction = pageItem;
					flags = pendingAction.imageFlags;
					// With no image flags no menu is shown. Each option gets its own bit (Fullsize
					// 2, Zoom 1, Save 8, OCR 4), and an absent option's index is -1, so a list
					// position never matches it.
					if (flags != 0) {
						previousScreen2 = display.getCurrent();
						imageOpsMenu = new ContactListScreen("Image Ops", 3);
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
						imageOpsMenu.addCommand(backCommand2);
						imageOpsMenu.addCommand(cancelEditCommand);
						imageOpsMenu.setCommandListener(this);
						display.setCurrent(imageOpsMenu);
					}
				} else if (itemType == 21) {
					showFormItem(pageItem.item, currentUrl, pageItem.source, (String)pageItem.data,
							(String)pageItem.data, pageItem.item instanceof StringItem, pageItem.item instanceof ImageItem);
				} else if (itemType == 2) {
					showItem(item);
					cachedItem = null;
					String referrerUrl = page.url;
					String targetUrl = pageItem.url;
					boolean protocolPresent = false;
					// A link to an anchor on the current page reuses the item already shown
					if (settings.localAnchors) {
						String referrerUrl2 = null;
						// The anchor check runs only when both URLs are non-empty and the target
						// has a '#'. Both sides are compared without their fragment, so "p#a"
						// against "p" or "p#b" counts as the same page.
						int protocolPos;
						if (targetUrl != null && targetUrl.length() != 0 && referrerUrl != null && referrerUrl.length() != 0
								&& (protocolPos = targetUrl.lastIndexOf('#')) != -1) {
							targetUrl = targetUrl.substring(0, protocolPos);
							int protocolPos2;
							if ((protocolPos2 = referrerUrl.lastIndexOf('#')) == -1) {
								referrerUrl2 = referrerUrl;
							} else {
								referrerUrl2 = referrerUrl.substring(0, protocolPos2);
							}

							protocolPresent = referrerUrl2.equals(targetUrl);
						}
					}

					if (protocolPresent) {
						cachedItem = findItem(page, pageItem.url);
					}
					// If no anchor item is found on this page, the link is fetched as a new page.
					if (cachedItem == null) {
						startWorker((byte) 5, true, forceRefresh, formMethod, settings.connectMode, null);
						loadFeed(pageItem.url);
						loaderThread.start();
					} else {
						currentUrl = pageItem.url;
						showItemOrForm(cachedItem, page.form);
					}
				} else if (itemType == 8) {
					loader.load(this, pageItem.source, (String)pageItem.data, display, null, settings.imageWidth, settings.imageHeight);
				} else if (itemType == 13) {
					openLink(findMatch(new Contact(pageItem.url), contacts).address);
				} else if (itemType == 12) {
					if (pageItem.data != null && pageItem.url != null) {
						showLink(findMatch(new Contact(pageItem.url), contacts), null, null, null);
					} else {
						showLink(null, (String)pageItem.data, pageItem.source, null);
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
						// Forms are matched by comparing the item's url with the form id written
						// as decimal text.
						if (pageItem.url.equals("" + candidateForm.id)) {
							formDefinition = candidateForm;
							break;
						}
					}

					if (formDefinition == null) {
						// If no form matches, the command is dropped. Found is already true, so
						// the loop ends here.
						continue;
					}
					FormField targetField;
					// A field with a non-empty target URL loads that URL directly instead of
					// submitting the form.
					if ((targetField = findField(command, formDefinition)) != null && targetField.targetUrl != null
							&& targetField.targetUrl.length() != 0) {
						startWorker((byte) 5, true, forceRefresh, formMethod, settings.connectMode, null);
						loadFeed(targetField.targetUrl);
						loaderThread.start();
					} else {
						String queryValue = buildQuery(formDefinition, targetField);
						showItem(item);
						if (!formDefinition.post) {
							StringBuffer requestUrl = new StringBuffer(formDefinition.action);
							// "?" is added only when there is a query, so an empty query leaves
							// the action URL unchanged.
							if (queryValue != null && queryValue.length() != 0) {
								requestUrl.append("?" + queryValue);
							}
							startWorker((byte) 5, true, forceRefresh, formMethod, settings.connectMode, null);
							loadFeed(requestUrl.toString());
							loaderThread.start();
						} else {
							startWorker((byte) 10, true, forceRefresh, formMethod, settings.connectMode, null);
							showStatus(formDefinition.action);
							// A POST always sends a body string, which is empty when there is no
							// query.
							if (queryValue == null) {
								queryValue = "";
							}
							currentUrl = formDefinition.action;
							showStatus(queryValue);
							loaderThread.start();
						}
					}
				}
			}
		}
	}

	// Orders records by their first non-blank UTF string, ignoring case
	public int compare(byte[] bytesOne, byte[] bytesTwo) {
		// Each record is read as a run of UTF strings. A blank first string is replaced by the
		// second one, so a record holding "" then "bob" sorts as "bob".
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytesOne));
		DataInputStream dataIn2 = new DataInputStream(new ByteArrayInputStream(bytesTwo));
		String primaryLabel = null;
		String primaryValue = null;
		try {
			primaryLabel = dataIn.readUTF();
			primaryValue = dataIn2.readUTF();
			if (primaryLabel == null || primaryLabel.trim().length() == 0) {
				primaryLabel = dataIn.readUTF();
			}
			if (primaryValue == null || primaryValue.trim().length() == 0) {
				primaryValue = dataIn2.readUTF();
			}
		} catch (IOException exception) {
			// If either record cannot be read, the first one sorts after the second.
			return FOLLOWS;
		}

		int result;
		// Lowercasing both sides makes "bob" against "Alice" compare as "bob" against "alice",
		// which gives FOLLOWS.
		if ((result = primaryLabel.toLowerCase().compareTo(primaryValue.toLowerCase())) > 0) {
			return FOLLOWS;
		} else if (result < 0) {
			return PRECEDES;
		} else {
			return EQUIVALENT;
		}
	}

	/**
	 * Replaces every "%1" with the value, so "Hi %1!" with "Bob" gives "Hi Bob!". A null or empty
	 * value just removes the marker, and a null or empty template is returned unchanged.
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
	 * Static accessors that let other classes reach this instance's private state through an owner
	 * reference.
	 */
	static boolean checkItem(PicoReddit owner, Contact contact) {
		return owner.addUnique(contact);
	}

	static String setCurrentUrl(PicoReddit owner, String value) {
		return owner.currentUrl = value;
	}

	static String getCurrentUrl(PicoReddit owner) {
		return owner.currentUrl;
	}

	static boolean setItemSelected(PicoReddit owner, boolean value) {
		return owner.itemSelected = value;
	}

	static String readTitle(PicoReddit owner) {
		return owner.readString();
	}

	static String setLastText(PicoReddit owner, String value) {
		return owner.articleTitle = value;
	}

	static boolean checkReady(PicoReddit owner) {
		return owner.readBoolean();
	}

	static void showError(PicoReddit owner, byte errorCode, byte detail, String message) {
		owner.showAlert((byte) 167, (byte) 1, message);
	}

	/**
	 * Turns parentheses into spaces and trims the result, so "(abc)" becomes "abc". Null and empty
	 * text are returned unchanged.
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

	static byte setState(PicoReddit owner, byte value) {
		return owner.pageKind = value;
	}

	static boolean setLoading(PicoReddit owner, boolean value) {
		return owner.isNew = value;
	}

	static byte[] loadBytes(PicoReddit owner, int length) {
		return owner.readBytes(65);
	}

	static void forwardByte(PicoReddit owner, byte value) {
		owner.openPage(value);
	}

	/**
	 * The list is emptied first, so the refresh shows no entries.
	 */
	static void resetEntries(PicoReddit owner) {
		owner.contacts.removeAllElements();
		refreshContacts(owner, owner.contacts);
	}

	static boolean clearPending(PicoReddit owner, boolean flag) {
		return owner.isCached = false;
	}

}
