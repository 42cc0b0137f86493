package com.weldatec.PicoReddit;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

import com.weldatec.image.ImagePicker;
import com.weldatec.mms.MmsSender;
import com.weldatec.service.ServiceClient;
import com.weldatec.sms.SmsSender;

/**
 * Main MIDlet: handles the commands of every screen, receives fetch callbacks and orders records
 * through RecordComparator.
 */
public class PicoReddit extends MIDlet implements RedditCallback, CommandListener,
	ItemCommandListener, RecordComparator
{
	private Vector entries;
	private ListScreen auxList = null;
	private Form infoForm;
	private Vector subreddits = new Vector();
	private ListScreen subredditList;
	private ListScreen postList;
	private Vector postLinks;
	private Vector commentLinks;
	private Image image;
	private String selectedLink;
	private String selectedTitle;
	public static long smsSinceReset = 0L;
	public static long smsThisMonth = 0L;
	public static long mmsSinceReset = 0L;
	public static long mmsThisMonth = 0L;
	static Display display;
	private ListScreen attachmentList;
	private ContentTypeResolver contentTypeResolver;
	private Form statsForm;
	private Vector pages;
	private ListScreen recipientList;
	private int frontPageIndex;
	private int subredditsIndex;
	private int composeIndex;
	private int composeImageIndex;
	private ListScreen mainMenu = null;
	private ListScreen infoMenu;
	private int statisticsIndex;
	private int guideIndex;
	private int aboutIndex;
	private int privacyIndex;
	private ListScreen settingsMenu;
	private Form editSubredditForm = null;
	private Form addSubredditForm;
	private Displayable returnScreen;
	private Form composeForm;
	private String attachmentName;
	private Form deliveryForm;
	public static TextBox messageBox = null;
	public static boolean hideAttachmentsBack;
	public static byte[] imageData;
	private Form searchForm;
	private String searchText = null;
	private ListScreen optionList;
	private ListScreen styleList;
	private int imageShareIndex;
	private int smsShareIndex;
	private int twitterShareIndex;
	private byte[] buffer;
	private ListScreen shareSourceList;
	private ListScreen shareMenu;
	private static Command shareCommand;
	private static Command deliveryCommand;
	private static Command findFromStartCommand;
	private static Command attachmentsBackCommand;
	private static Command removeImageCommand;
	private static Command attachImageCommand;
	private static Command replaceImageCommand;
	private static Command sendCommand;
	private static Command resetCommand;
	static final Command exitCommand;
	static final Command okCommand;
	private static Command cancelCommand;
	private static Command saveCommand;
	private static Command selectCommand;
	private static Command deleteCommand;
	private static Command backCommand;
	private static Command openCommand;
	private static Command editCommand;
	private static Command addCommand;
	private static Command commentsCommand;
	private FetchThread fetchThread = null;
	private Object shareItem;
	public static Settings settings;
	public static String appName;
	public static String appVersion;
	public static String vendorName;
	public static String deviceName;
	public static String platformName;
	public static String userAgent;
	public static String imageContentType;
	public static Font font;
	public static ImagePicker imagePicker;
	public static ServiceClient serviceClient;
	public static SmsSender smsSender;
	public static MmsSender mmsSender;

	/**
	 * Handles the compose screen commands. Send builds the recipient list and picks MMS or SMS,
	 * and the other commands manage the attached image and the delivery options.
	 */
	private void onComposeCommand(Command command) {
		if (command == backCommand) {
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
						// A phone number takes precedence over an e-mail address. E-mail
						// recipients are accepted only when an MMS sender exists, and contacts
						// with neither are dropped without notice.
						if ((contact = new Contact(recipientList.getString(i))).phoneNumber != null && contact.phoneNumber.length() != 0) {
							recipients.addElement(new String(contact.phoneNumber));
							added = true;
						} else if (contact.email != null && contact.email.length() != 0 && mmsSender != null) {
							recipients.addElement(new String(contact.email));
							added = true;
						}
						if (added) {
							rememberRecipient(contact);
						}
					}
				}
			}
			// Reached both when nothing was selected and when every selected contact lacked a
			// usable address.
			if (recipients.size() == 0) {
				showAlert((byte) -111, (byte) 3, "Missing recipient(s). Select 'Send to' and select recipient(s)");
			} else {
				String text;
				if (messageBox != null) {
					text = messageBox.getString();
				} else {
					text = ((TextField) composeForm.get(0)).getString();
				}
				// Empty text is rejected only for the standalone message box. The compose form
				// path sends even with no text, for example an image-only message.
				if (text != null && text.length() != 0 || messageBox == null) {
					boolean readReceipt = settings.readReceipt;
					boolean anonymous = settings.sendAnonymously;
					int priority = 1;
					// The delivery form exists only after it has been opened once. Until then the
					// saved settings and Normal priority apply.
					if (deliveryForm != null) {
						ChoiceGroup group = (ChoiceGroupCheckbox) deliveryForm.get(0);
						readReceipt = group.isSelected(0);
						anonymous = group.isSelected(1);
						// Priority is the choice index: 0 High, 1 Normal, 2 Low. No selection (-1)
						// falls back to Normal, and any value other than 1 forces the MMS path
						// below.
						if (mmsSender != null && (priority = ((ChoiceGroupCheckbox) deliveryForm.get(1)).getSelectedIndex()) == -1) {
							priority = 1;
						}
					}
					List attachments = attachmentList;
					showProgress("Sending message...");
					boolean mmsRequired = needsMms(recipients);
					// Anything beyond plain text to phone numbers goes out as MMS
					if (mmsSender != null && (attachments != null && attachments.size() > 0 || imageData != null || mmsRequired
							|| priority != 1 || readReceipt || anonymous)) {
						String imageType = null;
						if (imageData != null) {
							if (attachmentName == null) {
								if (imageContentType == null) {
									imageType = contentTypeResolver.getImageType();
								} else {
									String type;
									int spaceIndex;
									// Reduces a content type to a short image type. For example,
									// "type=image/png q" is cut at the space to "type=image/png",
									// then taken after '=' to give "image/png", and ends as "png".
									if ((spaceIndex = imageContentType.indexOf(' ')) == -1) {
										type = new String(imageContentType).trim();
									} else {
										type = new String(imageContentType.substring(0, spaceIndex)).trim();
									}
									int equalsIndex;
									if ((equalsIndex = type.indexOf('=')) != -1) {
										type = type.substring(equalsIndex + 1).trim();
									}
									// Only an all-lowercase or all-uppercase prefix is stripped;
									// other values pass through unchanged. A bare "image/" becomes
									// "jpg".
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
								String name = attachmentName;
								if (name != null && name.length() != 0) {
									String lowerCase = new String(name.toLowerCase());
									int dotIndex;
									// The extension comes from the last dot of the lowercased
									// name, and anything from '(' on is dropped. For example,
									// "Photo.JPG(2)" gives "jpg". A name with no dot, or ending in
									// a dot, gives "jpg".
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
						// A message composed from the main menu returns there. A share started
						// while browsing returns to the newest browse page, or to the main menu if
						// no page is open.
						if (mainMenu.getSelectedIndex() != composeIndex && mainMenu.getSelectedIndex() != composeImageIndex) {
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
						mmsSender.sendMultimedia(display, imagePicker, recipients, mmsRequired, text, priority, readReceipt, anonymous,
								settings.sendOptions, attachments, imageData, imageType, returnTo, editor);
					} else {
						// Without an MMS sender, plain SMS is used. If there is no SMS sender
						// either, nothing is sent.
						if (mmsSender == null) {
							if (smsSender != null) {
								Displayable editor;
								if (messageBox != null) {
									editor = messageBox;
								} else {
									editor = composeForm;
								}
								smsSender.send(display, recipients, text, returnScreen, editor);
							}
							return;
						}
						Displayable editor;
						if (messageBox != null) {
							editor = messageBox;
						} else {
							editor = composeForm;
						}
						mmsSender.sendText(display, recipients, text, settings.sendOptions, returnScreen, editor);
					}
				} else {
					showAlert((byte) -99, (byte) 3, "This text message is empty");
				}
			}
		} else if (command == attachImageCommand) {
			imagePicker.open(this, display, attachmentList, false, composeForm, hideAttachmentsBack ? null : attachmentsBackCommand,
					settings.selectKeyDisabled, settings.imageSource);
		} else if (command == replaceImageCommand) {
			if (imageData == null) {
				selectImage();
				return;
			}
			// Replacing an existing image needs confirmation. With no image yet, the picker opens
			// directly.
			showConfirm((byte) 11, "This will replace the current image, proceed?");
		} else if (command == attachmentsBackCommand) {
			if (attachmentList != null) {
				refreshAttachments();
				display.setCurrent(attachmentList);
			}
		} else if (command == removeImageCommand) {
			showConfirm((byte) 24, "Are you sure you want to remove this image?");
		} else if (command == deliveryCommand) {
			// Built once and then reused, so choices made here persist for later sends in this
			// session.
			if (deliveryForm == null) {
				deliveryForm = createForm("Delivery Options");
				ChoiceGroup group;
				(group = new ChoiceGroupCheckbox("Delivery Options", 2,
						new String[]{"Get notified when message is read", "Send anonymously"}, null))
						.setSelectedIndex(0, settings.readReceipt);
				group.setSelectedIndex(1, settings.sendAnonymously);
				deliveryForm.append(group);
				if (mmsSender != null) {
					ChoiceGroupCheckbox priorityGroup;
					(priorityGroup = new ChoiceGroupCheckbox("Message priority", 1, new String[]{"High", "Normal", "Low"},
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
		// Requires at least one page. The search always works on the last page, which is the one
		// on screen.
		BrowsePage page = (BrowsePage) pages.lastElement();
		if (command == cancelCommand) {
			display.setCurrent(page.form);
			return;
		}
		if (command == findFromStartCommand) {
			// Forgetting the last match makes the scan below start at the first item.
			page.lastMatch = null;
		}
		searchText = ((TextField) searchForm.get(0)).getString();
		settings.caseSensitiveSearch = ((ChoiceGroupCheckbox) searchForm.get(1)).isSelected(0);
		// Start right after the previous match, or at the first item
		int start = -1;
		if (page.items != null && page.items.size() > 0) {
			if (page.lastMatch != null) {
				int size = page.items.size();
				for (int i = 0; i < size; i++) {
					if (((SearchItem) page.items.elementAt(i)).item == page.lastMatch) {
						// Resumes right after the previous match and wraps to 0 past the end. If
						// that match is no longer among the items, start stays -1 and the search
						// reports not found.
						start = (i + 1) % size;
						break;
					}
				}
			} else {
				start = 0;
			}
		}
		Item match = null;
		if (start != -1) {
			int end;
			// A fresh search stops when the index wraps back to 0, so every item is visited once.
			// A continued search stops at the previous match itself. For example, with size 5 and
			// the last match at 2, it visits 3, 4, 0, 1.
			if (page.lastMatch == null) {
				end = 0;
			} else {
				end = (start + page.items.size() - 1) % page.items.size();
			}
			String search;
			if (settings.caseSensitiveSearch) {
				search = searchText;
			} else {
				search = searchText.toLowerCase();
			}
			int index = start;
			int size = page.items.size();
			do {
				SearchItem entry = (SearchItem) page.items.elementAt(index);
				String text;
				// Only StringItems with non-null text are searched.
				if (entry.item != null && entry.item instanceof StringItem && (text = ((StringItem) entry.item).getText()) != null) {
					if (!settings.caseSensitiveSearch) {
						text = text.toLowerCase();
					}
					if (text.indexOf(search) != -1) {
						match = entry.item;
						break;
					}
				}
			} while ((index = (index + 1) % size) != end);
		}
		// A miss stores null, so the next search starts again from the top.
		page.lastMatch = match;
		if (page.lastMatch == null) {
			showAlert((byte) -90, (byte) 1, "Search string not found");
			return;
		}
		showItem(page.lastMatch, page.form);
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
		// Anything other than selecting an existing feed is treated as add, edit or delete. The
		// list's own select key counts as selection only while the select key setting is enabled.
		if (command != selectCommand && (command != List.SELECT_COMMAND || settings.selectKeyDisabled) || feed == null) {
			if (command == addCommand) {
				addSubredditForm = createForm("Add Subreddit");
				addSubredditForm.append(createTextField("Display as: ", null, 1024, 0));
				addSubredditForm.append(createTextField("Subreddit: ", null, 1024, 0));
				addSubredditForm.addCommand(saveCommand);
				addSubredditForm.addCommand(cancelCommand);
				addSubredditForm.setCommandListener(this);
				display.setCurrent(addSubredditForm);
				return;
			}
			if (command == editCommand) {
				if (feed != null) {
					editSubredditForm = createForm("Edit Subreddit");
					editSubredditForm.append(createTextField("Display as: ", feed.name, 128, 0));
					editSubredditForm.append(createTextField("Subreddit: ", feed.subreddit, 1024, 0));
					editSubredditForm.addCommand(cancelCommand);
					editSubredditForm.addCommand(saveCommand);
					editSubredditForm.setCommandListener(this);
					display.setCurrent(editSubredditForm);
					return;
				}
			} else if (command == deleteCommand && feed != null) {
				showConfirm((byte) 29, fillTemplate("Are you sure you want to delete subreddit: '%1'?", feed.name));
			}
			return;
		}
		// Clearing the list makes the fetch build a new one starting at offset 0.
		postList = null;
		startTask((byte) 29, true, false, (byte) 0, false, null);
		setTaskText(feed.getUrl());
		setItemOffset(0);
		applyLoadSetting(settings.loadSetting);
		((Thread) fetchThread).start();
	}

	private void onOptionListCommand(Command command) {
		if (command == cancelCommand) {
			display.setCurrent(settingsMenu);
			return;
		}
		if (command == okCommand) {
			applyChoices(optionList);
			display.setCurrent(settingsMenu);
		}
	}

	private void onStyleListCommand(Command command) {
		if (command == cancelCommand) {
			display.setCurrent(settingsMenu);
			return;
		}
		if (command == okCommand) {
			applyChoices(styleList);
			display.setCurrent(settingsMenu);
		}
	}

	private void onInfoMenuCommand(Command command) {
		if (command == backCommand) {
			display.setCurrent(mainMenu);
			return;
		}
		if (command == selectCommand || command == List.SELECT_COMMAND && !settings.selectKeyDisabled) {
			int selectedIndex;
			if ((selectedIndex = infoMenu.getSelectedIndex()) == guideIndex) {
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
				String summary = "Since reset: " + formatSize(settings.bytesSinceReset) + " " + "data";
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
				if (settings.resetDate == 0L) {
					resetDate = "Never";
				} else {
					Date date = new Date(settings.resetDate);
					Calendar instance;
					(instance = Calendar.getInstance()).setTime(date);
					// Calendar fields 5, 2 and 1 are day of month, zero-based month and year. The
					// date is shown as day/month/year, for example 5/3/2012.
					resetDate = "" + instance.get(5) + "/" + (instance.get(2) + 1) + "/" + instance.get(1);
				}
				statsForm.append("Reset date: " + resetDate + "\n");
				statsForm.append("Data this month: " + formatSize(settings.bytesThisMonth) + "\n");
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

	private void showShareMenu() {
		// -2 means no source list is involved, so the menu is shown directly. -1 means a source
		// list exists but has no selection, so only the alert is shown.
		int selectedIndex = -2;
		if (shareSourceList != null && (selectedIndex = shareSourceList.getSelectedIndex()) == -1) {
			showAlert((byte) -82, (byte) 3, "Select an item to share");
		}
		if (selectedIndex != -1) {
			shareMenu = new ListScreen("Share Using", 3);
			// SMS is offered only if some sender exists, and an image needs MMS. Indices of
			// options not offered are set to -1.
			if (smsSender == null && mmsSender == null || selectedIndex == imageShareIndex && mmsSender == null) {
				smsShareIndex = -1;
			} else {
				smsShareIndex = shareMenu.append("SMS", null);
			}
			// Images cannot be shared to Twitter.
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

	private void openArticle(String title, String url) {
		// Earlier pages are discarded and garbage collected before the article fetch, so memory is
		// released before the new content loads.
		clearPages();
		System.gc();
		startTask((byte) 32, true, settings.articleImages, settings.articleFormat, settings.articleLinks, null);
		if (title == null) {
			title = "";
		}
		setTaskText(title);
		setTaskUrl(url);
		((Thread) fetchThread).start();
	}

	private void onPostListCommand(Command command) {
		if (command == backCommand) {
			// Back returns to the menu the post list was opened from.
			if (isMenuSelected(frontPageIndex)) {
				display.setCurrent(mainMenu);
				return;
			}
			display.setCurrent(subredditList);
			return;
		}
		if (command == openCommand || command == List.SELECT_COMMAND && !settings.selectKeyDisabled) {
			int selectedIndex;
			if ((selectedIndex = postList.getSelectedIndex()) >= 0) {
				String title = postList.getString(selectedIndex);
				// The trailing "Load More..." entry is recognised by its text.
				if ("Load More...".equals(title)) {
					startTask((byte) 29, true, false, (byte) 0, false, "Load More...");
					String url;
					if (isMenuSelected(subredditsIndex)) {
						// Relies on the subreddit list still selecting the feed whose posts are
						// shown.
						Feed feed = (Feed) subreddits.elementAt(subredditList.getSelectedIndex());
						url = feed.getUrl();
					} else {
						url = "http://www.reddit.com/.rss";
					}
					setTaskText(url);
					// The next batch is requested from the current number of list entries.
					setItemOffset(postList.size());
					applyLoadSetting(settings.loadSetting);
					((Thread) fetchThread).start();
					return;
				}
				selectedLink = (String) postLinks.elementAt(selectedIndex);
				selectedTitle = title;
				if (selectedLink != null && selectedLink.length() != 0 && title != null && title.length() != 0) {
					openArticle(title, selectedLink);
				}
			}
			return;
		}
		if (command == shareCommand) {
			shareSourceList = null;
			shareItem = null;
			showShareMenu();
			return;
		}
		int selectedIndex;
		// Comment links may be absent or fewer than the list entries, so the index is checked
		// first.
		if (command == commentsCommand && (selectedIndex = postList.getSelectedIndex()) >= 0 && commentLinks != null
				&& selectedIndex < commentLinks.size()) {
			String url = (String) commentLinks.elementAt(selectedIndex);
			openArticle(postList.getString(selectedIndex), url);
		}
	}

	/**
	 * Each record holds a UTF name, a UTF value and a boolean flag. Null strings are written as
	 * "". Any failure is ignored, and the store is always closed.
	 */
	private static void saveRecord(String name, String value, int recordId, boolean flag) {
		RecordStore store = null;
		try {
			// The store is created on first use.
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
			closeRecords(null, store);
		}
	}
}
