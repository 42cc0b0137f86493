package com.weldatec.PicoReddit;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

public class PicoReddit extends MIDlet implements RedditCallback, CommandListener, ItemCommandListener, RecordComparator {
    private Vector bookmarks;
    private ListScreen bookmarkList = null;
    private Vector subreddits = new Vector();
    private ListScreen subredditList;
    private ListScreen currentList;
    private Vector postLinks;
    private Image image;
    private String articleTitle;
    public static long totalBytes = 0L;
    public static long requestCount = 0L;
    static Display display;
    private ListScreen attachmentList;
    private Vector events;
    private ListScreen recipientsList;
    private Vector recipients;
    private int savedIndex;
    private int frontPageIndex;
    private int subredditsIndex;
    private int bookmarksIndex;
    private int contactsIndex;
    private int settingsIndex;
    private int helpIndex;
    private int tellFriendIndex;
    private int postsSettingIndex;
    private int touchscreenSettingIndex;
    private int browsingSettingIndex;
    private int smsSettingIndex;
    private int twitterSettingIndex;
    private ListScreen mainMenuList = null;
    private ListScreen contactsList = null;
    private ListScreen helpList;
    private int statisticsIndex;
    private int guideIndex;
    private int aboutIndex;
    private int privacyIndex;
    private Vector contacts = new Vector();
    private Displayable returnDisplayable;
    private ListScreen settingsList = null;
    private byte confirmType;
    public static int activeCount = 0;
    private Displayable previousDisplayable;
    private Form composeForm;
    private String attachmentName;
    private Form deliveryForm;
    public static TextBox messageBox = null;
    public static boolean fileAttached;
    public static boolean imageAttached;
    public static byte[] imageData;
    private Vector savedPages = new Vector();
    private ListScreen savedPagesList;
    private Form searchForm;
    private String searchText = null;
    private ListScreen sourceList;
    private static Command newBookmarkCommand;
    private static Command sendMmsCommand;
    private static Command openFindCommand;
    private static Command findCommand;
    private static Command clearCommand;
    private static Command savePageCommand;
    private static Command addContactCommand;
    private static Command addBookmarkCommand;
    private static Command detachCommand;
    private static Command removeImageCommand;
    private static Command attachFileCommand;
    private static Command captureCommand;
    private static Command sendCommand;
    private static Command reloadCommand;
    private static Command topCommand;
    private static Command bottomCommand;
    static final Command stopCommand;
    private static Command yesCommand;
    private static Command noCommand;
    static final Command okCommand;
    private static Command cancelCommand;
    private static Command openCommand;
    private static Command deleteCommand;
    private static Command deleteAllCommand;
    private static Command exitCommand;
    private static Command backCommand;
    private static Command openPageCommand;
    private static Command editCommand;
    private static Command viewCommand;
    private static Command newCommand;
    private PageLoader loaderThread = null;
    private String currentUrl;
    public static AppSettings settings;
    public static String settingAppName;
    public static String feedUrl;
    public static String apiHost;
    public static String userAgent;
    public static String platformName;
    public static Font defaultFont;
    public static com.weldatec.contacts.PhoneContacts phoneContacts;
    public static com.weldatec.files.FileAccess fileAccess;
    public static com.weldatec.capture.MediaCapture mediaCapture;
    public static com.weldatec.sms.SmsSender smsSender;
    public static com.weldatec.mms.MmsSender mmsSender;
    private boolean importingContacts;

    private void refreshRecipientsList() {
        recipientsList = buildRecipientsList(recipientsList, recipients, "To", false, false);
    }

    private void refreshRecipientsList(boolean fixedRecipients, boolean textOnly) {
        recipientsList = buildRecipientsList(recipientsList, recipients, "To", fixedRecipients, textOnly);
    }

    private void prepareMessage(Form previous, boolean fixedRecipients, Contact recipient) {
        attachmentList = new ListScreen("Attached files", List.IMPLICIT);
        attachmentList.addCommand(attachFileCommand);
        attachmentList.addCommand(detachCommand);
        attachmentList.addCommand(okCommand);
        attachmentList.addCommand(cancelCommand);
        attachmentList.setCommandListener(this);
        recipientsList = null;
        // With no recipient given, recipients stays null rather than an empty vector.
        if (recipient == null) {
            recipients = null;
        } else {
            recipients = new Vector();
            recipients.addElement(recipient);
        }
        // Without MMS support only text messages can be sent
        boolean textOnly = fixedRecipients || mmsSender == null;
        refreshRecipientsList(fixedRecipients, textOnly);
        returnDisplayable = previous;
    }

    /**
     * Open and delete commands are added only when there is at least one saved page. saveIndex
     * ends equal to the page count.
     */
    private void showSavedPageList() {
        savedPagesList = new ListScreen("Saved Pages", List.IMPLICIT);
        int saveIndex;

        for (saveIndex = 0; saveIndex < savedPages.size(); saveIndex++) {
            SavedPage sp = (SavedPage) savedPages.elementAt(saveIndex);
            savedPagesList.append(sp.title, null);
        }

        if (saveIndex > 0) {
            savedPagesList.addCommand(openPageCommand);
            savedPagesList.addCommand(deleteCommand);
            savedPagesList.addCommand(deleteAllCommand);
        }

        savedPagesList.addCommand(backCommand);
        savedPagesList.setCommandListener(this);

        display.setCurrent(savedPagesList);
    }

    private void composeMessage(Contact recipient, String attachmentName, byte[] imageBytes, String text) {
        deliveryForm = null;
        this.attachmentName = attachmentName;
        imageData = imageBytes;
        previousDisplayable = display.getCurrent();
        boolean created = true;
        TextField field = null;
        // TextBox and TextField throw IllegalArgumentException when the text is longer than the
        // maximum size or the size is not positive. Either case ends up in the too-large alert.
        try {
            // A plain text box is only offered when there is no image to show
            if (imageData == null) {
                messageBox = new TextBox("SMS Message", text, settings.maxMessageSize, 0);
            } else {
                messageBox = null;
            }
            composeForm = createForm("SMS/MMS Message");
            field = createTextField("Text: ", text, settings.maxMessageSize, 0);
        } catch (IllegalArgumentException ex) {
            created = false;
        }
        // On failure nothing is shown except the alert. The fields set above already hold the new
        // attachment name and image bytes.
        if (!created) {
            showAlert((byte) -79, (byte) 3,
                    formatText("Message too large. Change maximum message size at: %1 -> Settings -> SMS", "PicoReddit"));
            return;
        }
        composeForm.append(field);
        if (mmsSender != null && fileAccess != null) {
            fileAttached = false;
            composeForm.addCommand(attachFileCommand);
            if (messageBox != null) {
                messageBox.addCommand(attachFileCommand);
            }
        }
        if (mmsSender != null) {
            if (mediaCapture != null) {
                composeForm.addCommand(captureCommand);
                if (messageBox != null) {
                    messageBox.addCommand(captureCommand);
                }
            }
            if (imageData == null) {
                imageAttached = false;
            } else {
                // If the bytes cannot be decoded as an image, the image is dropped and the message
                // goes on without it.
                try {
                    composeForm.append(new ImageItem("", Image.createImage(imageData, 0, imageData.length), 0, ""));
                    composeForm.addCommand(removeImageCommand);
                    imageAttached = true;
                } catch (Exception ex) {
                    imageData = null;
                }
            }
        }
        // prepareMessage rebuilds attachmentList, so clearing it for devices without MMS or file
        // access has to come after this call.
        prepareMessage(composeForm, false, recipient);
        if (mmsSender == null || fileAccess == null) {
            attachmentList = null;
        }
        if (mmsSender != null) {
            composeForm.addCommand(sendMmsCommand);
            if (messageBox != null) {
                messageBox.addCommand(sendMmsCommand);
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
        // The recipients list is rebuilt last, after the compose commands are in place, with fixed
        // recipients and text-only both off.
        refreshRecipientsList();
    }

    private void showSubreddits() {
        subredditList = new ListScreen("Subreddits", List.IMPLICIT);

        int size = subreddits.size();

        for (int i = 0; i < size; i++) {
            Feed r = (Feed) subreddits.elementAt(i);
            subredditList.append(r.name, null);
        }

        subredditList.addCommand(backCommand);
        subredditList.addCommand(newCommand);

        // Open, edit and delete need a selected entry, so they are offered only when the list is
        // not empty.
        if (subredditList.size() > 0) {
            subredditList.addCommand(openCommand);
            subredditList.addCommand(editCommand);
            subredditList.addCommand(deleteCommand);
        }

        subredditList.setCommandListener(this);

        display.setCurrent(subredditList);
    }

    /**
     * With no bookmarks, close returns quietly to the main menu, as after deleting the last one.
     * Otherwise an alert is shown.
     */
    private void showBookmarks(boolean close) {
        if (bookmarks.size() == 0) {
            if (close) {
                display.setCurrent(mainMenuList);
            } else
                showAlert((byte) 196, (byte) 1, "You currently have no bookmarks");
        } else {
            bookmarkList = new ListScreen("Bookmarks", List.IMPLICIT);

            int size = bookmarks.size();

            for (int i = 0; i < size; i++) {
                Bookmark r = (Bookmark) bookmarks.elementAt(i);
                String url = r.title;
                // Entries without a title are listed by their URL.
                if (url == null || url.length() == 0)
                    url = r.url;
                bookmarkList.append(url, null);
            }

            bookmarkList.addCommand(backCommand);
            bookmarkList.addCommand(editCommand);
            bookmarkList.addCommand(deleteCommand);
            bookmarkList.addCommand(viewCommand);
            bookmarkList.addCommand(newBookmarkCommand);
            bookmarkList.setCommandListener(this);

            display.setCurrent(bookmarkList);
        }
    }

    private void handleMainMenuCommand(Command command) {
        // Only the open command, or SELECT when the ignoreSelectCommand setting is off, acts on
        // the selected entry. Among other commands only exit is handled.
        if (command != openCommand && (command != List.SELECT_COMMAND || settings.ignoreSelectCommand)) {
            if (command == exitCommand) {
                shutdown();
                notifyDestroyed();
            }
        } else {
            int selectedIndex = mainMenuList.getSelectedIndex();
            if (selectedIndex == frontPageIndex) {
                currentList = null;
                startFeedLoad((byte) 29, true, false, (byte) 0, false, null);
                showStatus("http://www.reddit.com/.rss");
                setFeedParam(0);
                setFeedParam(settings.feedPageSize);
                // The loader is started last, after the status and both feed parameters have been
                // set.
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
                loadContacts();
                // With no stored contacts, the user is offered an import only if phone contacts
                // can be read. Otherwise the add-contact screen opens directly.
                if (contacts.size() == 0) {
                    if (phoneContacts == null) {
                        commandAction(addContactCommand, contactsList);
                    } else {
                        showConfirm((byte) 13, "Import contacts from phone contact list into PicoReddit?");
                    }
                } else {
                    display.setCurrent(contactsList);
                }
            } else if (selectedIndex == settingsIndex) {
                settingsList = new ListScreen("Settings", List.IMPLICIT);
                postsSettingIndex = settingsList.append("Posts", null);
                touchscreenSettingIndex = settingsList.append("Touchscreen", null);
                browsingSettingIndex = settingsList.append("Browsing", null);
                // -1 marks the SMS entry as absent. Any entries after it then sit one index lower.
                if (mmsSender == null && smsSender == null) {
                    smsSettingIndex = -1;
                } else {
                    smsSettingIndex = settingsList.append("SMS", null);
                }
                twitterSettingIndex = settingsList.append("Twitter", null);
                settingsList.addCommand(backCommand);
                settingsList.addCommand(openCommand);
                settingsList.setCommandListener(this);
                display.setCurrent(settingsList);
            } else if (selectedIndex == helpIndex) {
                helpList = new ListScreen("Help", List.IMPLICIT);
                guideIndex = helpList.append("Users Guide", null);
                aboutIndex = helpList.append("About", null);
                privacyIndex = helpList.append("Privacy", null);
                statisticsIndex = helpList.append("Statistics", null);
                helpList.addCommand(openCommand);
                helpList.addCommand(backCommand);
                helpList.setCommandListener(this);
                display.setCurrent(helpList);
            } else if (selectedIndex == tellFriendIndex) {
                composeMessage(null, null, null,
                        formatText("Read articles from reddit.com on any Java phone using PicoReddit. Enter http://download.example/wap into your cellphone browser to download.",
                        "PicoReddit"));
            }
        }
    }

    private void importContacts(boolean importingContacts) {
        showWaitScreen("Importing contacts...");
        this.importingContacts = importingContacts;
        // The flag is stored before the import thread starts. The import runs off the calling
        // thread, so the wait screen can be shown meanwhile.
        new Thread(new ContactImporter(this)).start();
    }

    private void deleteSavedPage() {
        int selectedIndex = savedPagesList.getSelectedIndex();
        SavedPage page = (SavedPage) savedPages.elementAt(selectedIndex);
        int recordId = page.recordId;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("redditp", false);
            // Failure to delete the record is ignored. The page is removed from the list
            // regardless.
            store.deleteRecord(recordId);
        } catch (Exception ex) {
        } finally {
            closeQuietly(null, store);
        }
        savedPages.removeElementAt(selectedIndex);
        // Deleting the last saved page returns to the main menu, since an empty list has nothing
        // to show.
        if (savedPages.size() == 0) {
            display.setCurrent(mainMenuList);
            return;
        }
        showSavedPageList();
    }

    // Handles the answer to the confirmation dialog identified by confirmType
    private void handleConfirmCommand(Command command) {
        switch (confirmType) {
            // Any command other than no deletes the selected contact.
            case 2:
                if (command == noCommand) {
                    display.setCurrent(contactsList);
                    return;
                }
                deleteSelectedContact();
                break;
            case 4:
                if (command == noCommand) {
                    display.setCurrent(bookmarkList);
                    return;
                }
                if (command == yesCommand) {
                    RecordStore store = null;
                    try {
                        Bookmark bookmark = (Bookmark) bookmarks.elementAt(bookmarkList.getSelectedIndex());
                        store = RecordStore.openRecordStore("redditb", false);
                        store.deleteRecord(bookmark.recordId);
                        // The bookmark leaves the list only if deleting its record succeeded. On
                        // failure it stays and the list is simply shown again.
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
                        RecordStore.deleteRecordStore("redditp");
                    } catch (Exception ex) {
                    }
                    // Failure to delete the store is ignored. The in-memory list is emptied either
                    // way.
                    savedPages = new Vector();
                    display.setCurrent(mainMenuList);
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(savedPagesList);
                    return;
                }
                break;
            case 10:
                // No returns to the recipients list. Yes abandons the message and goes back to the
                // screen shown before composing.
                if (command == noCommand) {
                    refreshRecipientsList();
                    return;
                }
                if (command == yesCommand) {
                    display.setCurrent(previousDisplayable);
                    return;
                }
                break;
            case 11:
                // Any command other than no sends the message.
                if (command == noCommand) {
                    display.setCurrent(composeForm);
                    return;
                }
                sendMessage();
                return;
            case 13:
                // Choosing no falls back to adding a contact by hand, as happens when phone
                // contacts are unavailable.
                if (command == yesCommand) {
                    importContacts(true);
                    return;
                }
                if (command == noCommand) {
                    commandAction(addContactCommand, contactsList);
                    return;
                }
                break;
            case 24:
                // The text field is always appended to the compose form first, so an attached
                // image can only sit at index 1. Anything else at that index is left alone.
                if (command == yesCommand) {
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
                    // Unlike bookmarks, the feed is removed from the list even when deleting its
                    // record fails.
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
     * events works as a stack of open pages, with the current page last. Each page's history holds
     * the list screens and items to return to within it.
     */
    private void handlePageCommand(Command command) {
        BrowsePage page = null;
        if (events != null && events.size() > 0) {
            page = (BrowsePage) events.lastElement();
        }
        if (command == backCommand) {
            stopWorker();
            // Pages opened from a list return straight to that list.
            if (page != null && page.fromList) {
                events.removeElement(page);
                display.setCurrent(sourceList);
                return;
            }
            // With only the current page left and no history within it, browsing ends. The main
            // menu selection then decides which screen to return to.
            if (events.size() <= 1 && (page == null || page.history == null || page.history.size() <= 0)) {
                if (events.size() == 1) {
                    ((BrowsePage) events.lastElement()).release();
                }
                resetEvents();
                if (isSelectedIndex(savedIndex)) {
                    display.setCurrent(savedPagesList);
                    return;
                }
                if (isSelectedIndex(helpIndex)) {
                    display.setCurrent(helpList);
                    return;
                }
                if (!isSelectedIndex(frontPageIndex) && !isSelectedIndex(subredditsIndex)) {
                    display.setCurrent(mainMenuList);
                    return;
                }
                display.setCurrent(currentList);
                return;
            }
            if (page.history == null || page.history.size() == 0) {
                // Nothing left to go back to on this page, return to the previous page
                events.removeElement(page);
                page.release();
                page = (BrowsePage) events.lastElement();
            }
            // The page just returned to may itself have no history, and then its form is shown as
            // it is.
            if (page.history == null || page.history.size() == 0) {
                display.setCurrent(page.form);
                return;
            }
            // The most recent history entry is popped. It is either a list screen or an item
            // inside the page's form.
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
                // Titles longer than 64 characters are cut, since only 64 bytes are reserved for
                // them in the record.
                if (titleStr.length() > 64) {
                    titleStr = titleStr.substring(0, 64);
                }
                // The title is stored as 64 bytes after the record's first byte
                for (int length = titleStr.length(); length <= 64; length++) {
                    titleStr = titleStr.concat(" ");
                }
                byte[] pageData = page.pageData;
                // This writes the padded title into the page's own data at bytes 1 to 64, so
                // pageData must hold at least 65 bytes. A shorter array throws here, and the save
                // is reported as failed.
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
            // After a successful save, the command is removed and the data dropped, so the same
            // page cannot be saved twice.
            page.form.removeCommand(savePageCommand);
            page.pageData = null;
            showAlert((byte) -105, (byte) 1,
                    formatText("Web page has been successfully saved in '%1 -> Saved Pages'", "PicoReddit"));
        } else if (command == addBookmarkCommand) {
            // Type 32 pages are flagged when stored as bookmarks.
            addBookmark(page.form.getTitle(), currentUrl, -1, page.type == 32);
            saveBookmarks();
            showAlert((byte) -59, (byte) 1, "Bookmark successfully added");
        } else if (command == reloadCommand) {
            if (events != null && events.size() > 0) {
                BrowsePage last = (BrowsePage) events.lastElement();
                if (last != null && last.url != null) {
                    // The current page is dropped and released, then loaded again from its URL
                    // with the same type and load flags.
                    events.removeElement(last);
                    last.release();
                    startFeedLoad(last.type, true, last.keepHistory, last.loadMode, last.forceReload, null);
                    // Type 32 pages show the article title as status, with a placeholder when none
                    // is known.
                    if (last.type == 32) {
                        if (articleTitle == null) {
                            articleTitle = "<headline>";
                        }
                        showStatus(articleTitle);
                    }
                    loadUrl(last.url);
                    loaderThread.start();
                }
            }
        } else if (command == openFindCommand) {
            searchForm = createForm("Find");
            searchForm.append(createTextField("Search for: ", searchText, 128, 0));
            // One-entry checkbox, preset from the saved exactMatch setting.
            ChoiceGroupCheckbox exactMatch = new ChoiceGroupCheckbox(null, 2, new String[]{"Exact match"}, null);
            exactMatch.setSelectedIndex(0, settings.exactMatch);
            searchForm.append(exactMatch);
            searchForm.addCommand(cancelCommand);
            searchForm.addCommand(clearCommand);
            searchForm.addCommand(findCommand);
            searchForm.setCommandListener(this);
            display.setCurrent(searchForm);
        } else if (command == topCommand) {
            // Top and bottom are found through the anchors "#top" and "#bottom". Nothing happens
            // if the page lacks them.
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
     * Returns the count reported by getSelectedFlags. A null or empty choice, or any exception,
     * gives 0.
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
}
