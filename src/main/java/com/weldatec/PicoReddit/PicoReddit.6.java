package com.weldatec.PicoReddit;

import com.weldatec.browser.Browser;
import com.weldatec.loader.ImageLoader;
import com.weldatec.mail.MailService;
import com.weldatec.mms.MmsSender;
import com.weldatec.twitter.TwitterClient;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * This is the application's MIDlet. It acts as the single command listener for nearly every screen
 * and form it creates, and as a record comparator.
 */
public class PicoReddit extends MIDlet implements ActionHandler, CommandListener, ItemCommandListener, RecordComparator {

    private Vector pendingItems;
    private ContactListScreen menuPage = null;
    private Form statusForm;
    private Vector savedEntries = new Vector();
    private ContactListScreen subredditScreen;
    private ContactListScreen currentList;
    private Vector posts;
    private Vector history;
    public static long bytesSince = 0L;
    public static long sessionStartTime = 0L;
    public static long lastLoadTime = 0L;
    static Display display;
    private ContactListScreen listScreen;
    private ContactListScreen languageList;
    private FormScreen contentTypeSource;
    private String pageTitle;
    private Form statsForm;
    private Vector events;
    private ContactListScreen optionsList;
    private int bookmarksIndex;
    private int contactsIndex;
    private int postsSettingsIndex;
    private int touchscreenSettingIndex;
    private int browserSettingIndex;
    private int smsSettingIndex;
    private int twitterSettingIndex;
    private ContactListScreen itemList = null;
    private ContactListScreen contactsList = null;
    private ContactListScreen settingsList;
    private Form contactForm = null;
    private ContactListScreen settingsMenu = null;
    private Form postsSettingsForm = null;
    private Form smsSettingsForm = null;
    private Form touchscreenSettingsForm = null;
    private Form browserSettingsForm = null;
    private Form editSubredditForm = null;
    private Form addSubredditForm;
    private Form alertForm;
    private Form confirmForm;
    public static int activeCount = 0;
    private ContactListScreen savedPagesMenu;
    private ContactListScreen pageMenu;
    private Form searchOptionsForm;
    private Form composeForm;
    private Form deliveryForm;
    public static TextBox textBox = null;
    public static boolean loaded;
    public static boolean paused;
    private Vector savedPages = new Vector();
    private ContactListScreen savedPagesList;
    private DataInputStream input = null;
    private Form searchForm;
    private ContactListScreen deleteMenu;
    private ContactListScreen recentList;
    private PageLink selectedLink;
    private Displayable imageOpsParent;
    private ContactListScreen imageOpsMenu;
    private int saveIndex;
    private int fullsizeIndex;
    private int zoomIndex;
    private int languageIndex;
    private int currentUrlIndex;
    private int pageLinkIndex;
    private int shareIndex;
    private int pageLinkIndex2;
    private int smsShareIndex;
    private int twitterShareIndex;
    private byte[] buffer;
    private String shareImageType;
    private Displayable returnDisplay;
    private Item returnItem;
    private ContactListScreen shareList;
    private ContactListScreen shareMenu;
    private String shareLink;
    private Form tweetForm;
    private Displayable backScreen;
    private Displayable previousScreen;
    private TextBox tweetBox;
    private static Command shareCommand;
    private static Command resetCommand;
    static final Command closeCommand;
    static final Command okCommand;
    private static Command cancelCommand;
    private static Command saveCommand;
    private static Command selectCommand;
    private static Command deleteCommand;
    private static Command deleteAllCommand;
    private static Command backCommand;
    private static Command openCommand;
    private static Command editCommand;
    private static Command visitCommand;
    private FetchThread loaderThread = null;
    private Object editedItem;
    private String currentUrl;
    public static AppSettings settings;
    public static String userAgent;
    public static String cookie;
    public static String contentType;
    public static String feedUrl;
    public static String accountName;
    public static String accountType;
    public static String authToken;
    public static Font bodyFont;
    private boolean zoomRequested = false;
    private String fullsizeUrl = null;
    private ImageView currentPage = null;
    public static MailService mailService;
    public static ImageLoader loader;
    public static Browser browser;
    public static TwitterClient twitterClient;
    public static MmsSender smsSender;

    /**
     * Dispatch goes by the identity of the displayable the command came from, and the first
     * matching branch wins. Commands from any screen not matched here, including stale browse
     * screens, are ignored.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == editSubredditForm) {
            if (c == cancelCommand) {
                display.setCurrent(subredditScreen);
            } else if (c == saveCommand) {
                // The list rows must stay in the same order as savedEntries. A -1 selection makes
                // elementAt throw.
                int idx = subredditScreen.getSelectedIndex();
                Feed ei = (Feed) savedEntries.elementAt(idx);
                TextField tf = (TextField) editSubredditForm.get(0);
                ei.name = tf.getString();
                tf = (TextField) editSubredditForm.get(1);
                ei.url = tf.getString();

                saveSavedEntry(ei);
                updateSubredditList();
            }
            // The edit form is dropped after any command, so the next edit builds a fresh one.
            editSubredditForm = null;
        } else if (d == addSubredditForm) {
            if (c == cancelCommand) {
                display.setCurrent(subredditScreen);
            } else if (c == saveCommand) {
                TextField tf = (TextField) addSubredditForm.get(0);
                String name = tf.getString();
                tf = (TextField) addSubredditForm.get(1);
                String url = tf.getString();
                // Only the URL is required, and the name may be empty. Returning here leaves the
                // add form on screen so the user can correct it.
                if (url == null || url.length() == 0) {
                    showAlert((byte) -61, (byte) 3, "'Subreddit' field cannot be empty");
                    return;
                }
                saveSavedEntry(new Feed(name, url, -1));
                updateSubredditList();
            }
        } else if (d == menuPage) {
            if (c == backCommand) {
                display.setCurrent(itemList);
            } else {
                int selIdx = this.menuPage.getSelectedIndex();
                // A -1 index means the list is empty or nothing is selected.
                if (selIdx >= 0) {
                    Bookmark bi = (Bookmark) pendingItems.elementAt(selIdx);
                    if (bi != null) {
                        if (c == shareCommand) {
                            shareList = null;
                            editedItem = null;
                            showShareMenu();
                        } else if (c == visitCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                            if (bi.isFeed) {
                                openFeed(bi.title, bi.url);
                            } else {
                                startFeedLoad(bi.url, settings.showImages, settings.timeRange, true);
                            }
                        } else if (c == editCommand) {
                            this.statusForm = createForm("Edit Bookmark");
                            this.statusForm.append(createTextField("Title: ", bi.title, 1024, 0));
                            this.statusForm.append(createTextField("URL: ", bi.url, 1024, 0));
                            this.statusForm.addCommand(saveCommand);
                            this.statusForm.addCommand(cancelCommand);
                            this.statusForm.setCommandListener(this);
                            display.setCurrent(statusForm);
                        } else if (c == deleteCommand) {
                            showConfirm((byte) 4, fillTemplate("Are you sure you want to delete the bookmark: '%1'?", bi.title));
                        }
                    }
                }
            }
        } else if (d == statusForm) {
            if (c == cancelCommand) {
                display.setCurrent(menuPage);
            } else if (c == saveCommand) {
                // This relies on the bookmark list's selection being unchanged since the edit form
                // opened. Passing the existing recordId makes saveRecord overwrite that record
                // rather than add one.
                Bookmark bi = (Bookmark) pendingItems.elementAt(menuPage.getSelectedIndex());
                TextField tf = (TextField) this.statusForm.get(0);
                String title = tf.getString();
                tf = (TextField) this.statusForm.get(1);
                String url = tf.getString();
                saveRecord(title, url, bi.recordId, bi.isFeed);
                loadBookmarks();
                showBookmarks(false);
            }
        } else if (d == browserSettingsForm) {
            if (c == saveCommand) {
                // Items are read back by position, so indexes 0 to 3 must match the order the form
                // is built in under browserSettingIndex. The six flags match the six "Browsing
                // options" entries in order.
                ChoiceGroup cg = (ChoiceGroupCheckbox) this.browserSettingsForm.get(0);
                settings.showImages = cg.isSelected(0);
                cg = (ChoiceGroupCheckbox) this.browserSettingsForm.get(1);
                // This is an index into Small, Medium and Large (0 to 2).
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
                // This stores the choice index, not a port number: 0 means "80" and 1 means
                // "8080".
                settings.connectionPort = (byte) cg.getSelectedIndex();
                saveSettings();
            }
            display.setCurrent(settingsMenu);
        } else if (d == postsSettingsForm) {
            if (c == saveCommand) {
                try {
                    // Non-numeric or negative input falls back to 10. Zero is kept as entered.
                    settings.postsPerListing = Integer.parseInt(((TextField) this.postsSettingsForm.get(0)).getString());
                } catch (NumberFormatException nfe) {
                    settings.postsPerListing = 10;
                }
                if (settings.postsPerListing < 0) {
                    settings.postsPerListing = 10;
                }
                saveSettings();
            }
            display.setCurrent(settingsMenu);
        } else if (d == imageOpsMenu) {
            if (c == cancelCommand) {
                display.setCurrent(imageOpsParent);
            } else if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                int idx = imageOpsMenu.getSelectedIndex();
                if (idx != -1) {
                    // This assumes at least one browse page is on the event stack. lastElement
                    // throws on an empty Vector.
                    BrowsePage page = (BrowsePage) events.lastElement();
                    // The zoom and fullsize requests reuse the current page's cached flag and time
                    // range.
                    boolean useCache = page.cached;
                    byte timeRange = page.state;
                    if (idx == languageIndex) {
                        // The worker is set up here but not started. It starts only once a
                        // language is picked from languageList, with that language name added as
                        // its last parameter. Going back from the list leaves it unstarted.
                        startWorker((byte) 18, true, true, timeRange, settings.useCache, null);

                        restorePage(selectedLink.page);
                        setBusy(false);
                        addRequestUrl(selectedLink.imageUrl);

                        languageList = new ContactListScreen("Document language", 1);
                        // The label itself, not its index, is sent as the request parameter, so
                        // changing any entry's text changes what is sent.
                        String[] languages ={"Bulgarian","Chinese (Traditional)","Chinese (Simplified)","Czech","Danish","Dutch","English","Finnish",
                        "French","German","Greek","Hungarian","Indonesian","Italian","Jaspanese","Korean","Latvian","Norwegian","Polish","Portuguese","Romanian",
                        "Russian","Slovakian","Slovenian","Spanish","Swedish","Turkish","Ukranian","Vietnamese"};

                        for (int j = 0; j < languages.length; ++j) {
                            this.languageList.append(languages[j], null);
                        }
                        languageList.addCommand(okCommand);
                        languageList.addCommand(backCommand);
                        languageList.setCommandListener(this);
                        display.setCurrent(languageList);
                    } else if (idx == saveIndex) {
                        loader.load(this, selectedLink.title, (String) selectedLink.url, display, null, settings.requireSelect, settings.openInBrowser);
                    } else if (idx == zoomIndex) {
                        zoomRequested = true;
                        restorePage(selectedLink.page);
                        startWorker((byte) 5, true, useCache, timeRange, settings.useCache, null);
                        addRequestUrl(selectedLink.imageUrl);
                        // The order matters: startWorker first, then the request parameters, then
                        // start.
                        this.loaderThread.start();
                    } else if (idx == fullsizeIndex) {
                        restorePage(selectedLink.page);
                        startWorker((byte) 17, true, true, timeRange, false, null);
                        fullsizeUrl = (String) selectedLink.url;
                        setBusy(false);
                        addRequestParam(selectedLink.imageUrl);

                        this.loaderThread.start();
                    }
                }
            }
        } else if (d == tweetBox) {
            // Any command other than cancel sends. Null text or account are turned into empty
            // strings so neither parameter is null.
            if (c != cancelCommand) {
                String twitterMsg = this.tweetBox.getString();
                String account = settings.twitterAccount;
                if (twitterMsg == null) {
                    twitterMsg = "";
                }
                if (account == null) {
                    account = "";
                }
                startWorker((byte) 30, true, settings.showImages, settings.timeRange, settings.useCache, null);
                addRequestParam(account);
                addRequestParam(twitterMsg);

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
                // With no share list, the link comes from whichever screen opened the share menu:
                // a bookmark, a post-list row, or a contact.
                if (idx == -1) {
                    if (editedItem == null) {
                        if (isSelectedIndex(bookmarksIndex)) {
                            int selIdx = this.menuPage.getSelectedIndex();
                            if (selIdx >= 0) {
                                Bookmark bi = (Bookmark) pendingItems.elementAt(selIdx);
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
                                // The post list and history can differ in length, so the index is
                                // checked against history before use.
                                if (selIdx >= 0 && history != null && selIdx < history.size()) {
                                    url = (String) history.elementAt(selIdx);
                                }
                            }
                        }
                    } else if (itemList.getSelectedIndex() == contactsIndex) {
                        if (editedItem instanceof Contact) {
                            url = ((Contact) editedItem).getValue();
                        }
                    }
                } else if (idx == currentUrlIndex) {
                    url = currentUrl;
                } else if (idx == pageLinkIndex || idx == pageLinkIndex2) {
                    url = shareLink;
                }

                // drop the "fullsize:" marker in front of image links
                if (url != null && url.startsWith("fullsize:") && url.length() > 9) {
                    url = url.substring(9);
                }
                byte[] imageData = buffer;
                String imageType = shareImageType;
                idx = shareMenu.getSelectedIndex();
                int idx2 = -1;
                if (shareList != null) {
                    idx2 = shareList.getSelectedIndex();
                }
                // Exactly one of link or image goes out. The shareIndex choice keeps the image
                // bytes and drops the URL, and every other choice drops the image.
                if (idx == -1) {
                    showAlert((byte) -81, (byte) 3, "Select how to share");
                    return;
                } else if (idx2 == shareIndex) {
                    // share the image itself instead of a link
                    url = null;
                } else {
                    imageData = null;
                    imageType = null;
                }
                if (idx == smsShareIndex) {
                    shareContent(null, imageType, imageData, url);
                } else if (idx == twitterShareIndex) { // share over twitter
                    try {
                        // MIDP throws IllegalArgumentException when the initial text is longer
                        // than the box's maximum size, which is how over-long links are caught. A
                        // null url just gives an empty box.
                        tweetBox = new TextBox("Tweet", url, 1164, 0);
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
                    // With no account stored, the account form is shown first and then returns to
                    // the tweet box.
                    if (settings.twitterAccount == null || settings.twitterAccount.length() == 0) {
                        showTwitterAccountForm(tweetBox, shareMenu, true);
                    } else {
                        display.setCurrent(tweetBox);
                    }
                }
            } else if (c == backCommand) {
                // Back returns along the same path that was used to find the URL above.
                if (shareList == null) {
                    if (editedItem == null) {
                        if (isSelectedIndex(bookmarksIndex)) {
                            display.setCurrent(menuPage);
                        } else {
                            display.setCurrent(currentList);
                        }
                    } else {
                        if (itemList.getSelectedIndex() == contactsIndex) {
                            display.setCurrent(contactsList);
                        }
                    }
                } else {
                    display.setCurrent(shareList);
                }
            }
        } else if (d == shareList) {
            if (c == backCommand) {
                // When the share list was opened from a form item, going back returns to that item
                // rather than just the form.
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
                    // Decided before the account is overwritten. Save always persists, and OK
                    // persists only when no account was stored yet. Otherwise an OK change lasts
                    // only until settings are next reloaded.
                    boolean saveSettings = (c == saveCommand || (settings.twitterAccount == null || settings.twitterAccount.length() == 0));
                    settings.twitterAccount = ((TextField) tweetForm.get(0)).getString();
                    if (saveSettings) {
                        saveSettings();
                    }
                    display.setCurrent(backScreen);
                }
            } else {
                // Cancel discards the form so it is rebuilt on next use, and returns to the screen
                // shown before it.
                tweetForm = null;
                display.setCurrent(previousScreen);
            }
        } else {
            if (d == settingsList) {
                onSettingsCommand(c);
            } else if (d == deleteMenu) {
                onDisplayNameCommand(c);
            } else if (d == recentList) {
                onSubredditCommand(c);
            } else if (d == currentList) {
                onPostListCommand(c);
            } else if (d == subredditScreen) {
                onSubredditsCommand(c);
            } else if (d == deliveryForm) {
                returnToCompose();
            } else if (d == searchForm) {
                onSearchCommand(c);
            } else if (d == pageMenu) {
                onPageMenuCommand(c);
            } else if (d == savedPagesMenu) {
                onSavedPagesMenuCommand(c);
            } else if (d == this.optionsList) {
                handleListCommand(c, d);
            } else if (d == this.savedPagesList) {
                if (c == backCommand) {
                    display.setCurrent(itemList);
                } else {
                    if (c == openCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                        int idx = savedPagesList.getSelectedIndex();
                        if (idx == -1) {
                            return;
                        }
                        SavedPage sp = (SavedPage) savedPages.elementAt(idx);
                        resetEvents();
                        // The old browse pages were just released, so collect them before the
                        // saved page's bytes are loaded.
                        System.gc();
                        sp.load();
                        // A failed load leaves data null and stays on the saved-page list.
                        if (sp.data == null) {
                            display.setCurrent(savedPagesList);
                        } else {
                            showLoading("Loading content...");
                            // The stream wraps the whole array from index 0, so the reader sees
                            // this leading time-range byte again as its first byte.
                            byte tr = sp.data[0];
                            this.input = new DataInputStream(new ByteArrayInputStream(sp.data));
                            new Thread(new SavedPageReader(this, tr)).start();
                        }
                    } else if (c == deleteCommand) {
                        showConfirm((byte) 8, "Are you sure you want to delete this saved web page?");
                    } else if (c == deleteAllCommand) {
                        showConfirm((byte) 9, "Are you sure you want to delete all saved web pages?");
                    }
                }
            } else if (d == contactForm) {
                onContactFormCommand(c);
            } else if (d == contactsList) {
                onContactsListCommand(c);
            } else if (d == searchOptionsForm) {
                onSearchOptionsCommand(c);
            } else if (d == composeForm || d == textBox) {
                onSendCommand(c);
            } else if (d == smsSettingsForm) {
                if (c == saveCommand) {
                    try {
                        // Non-numeric, zero or negative input falls back to 140.
                        settings.maxSmsLength = Integer.parseInt(((TextField) this.smsSettingsForm.get(0)).getString());
                    } catch (NumberFormatException nfe) {
                        settings.maxSmsLength = 140;
                    }
                    if (settings.maxSmsLength <= 0) {
                        settings.maxSmsLength = 140;
                    }
                    // The photo and delivery choice groups are only added to the form when
                    // smsSender exists. Reading get(1) or get(2) without this same test would
                    // fail.
                    if (smsSender != null) {
                        ChoiceGroup cg = (ChoiceGroupCheckbox) this.smsSettingsForm.get(1);
                        // Index 1 is "image" and index 0 is "video".
                        settings.captureAsImage = cg.getSelectedIndex() == 1;
                        cg = (ChoiceGroupCheckbox) this.smsSettingsForm.get(2);
                        settings.notifyRead = cg.isSelected(0);
                        settings.sendAnonymously = cg.isSelected(1);
                    }
                    saveSettings();
                }
                display.setCurrent(settingsMenu);
            } else if (d == touchscreenSettingsForm) {
                if (c == saveCommand) {
                    ChoiceGroup cg = (ChoiceGroupCheckbox) touchscreenSettingsForm.get(0);
                    settings.requireSelect = cg.isSelected(0);
                    saveSettings();
                }
                // The form is rebuilt from current settings each time it is opened.
                touchscreenSettingsForm = null;
                display.setCurrent(settingsMenu);
            } else if (d == currentPage) {
                if (c == backCommand) {
                    display.setCurrent(imageOpsMenu);
                } else if (c == saveCommand) {
                    loader.load(this, currentPage.getTitle(), currentPage.getUrl(), display, null, settings.requireSelect, settings.openInBrowser);
                } else if (c == shareCommand) {
                    shareStartLoadQuick(null, null, currentPage.getTitle(), currentPage.getUrl(), currentPage.getUrl(), false, true);
                }
            } else if (d == listScreen) {
                handleCommand(c);
            } else if (d == contentTypeSource) {
                if (c == saveCommand) {
                    // Only save is handled here. Every other command goes to the form's own
                    // handler.
                    contentTypeSource.setBusy(true);
                    startWorker((byte) 23, true, false, (byte) 0, false, null);
                    addRequestParam(pageTitle);
                    loaderThread.start();
                } else {
                    contentTypeSource.commandAction(c, d);
                }
            } else if (d == languageList) {
                if (c == okCommand) {
                    int existingType = languageList.getSelectedIndex();
                    if (existingType != -1) {
                        // The selected language's label is what is added to the request.
                        addRequestParam(languageList.getString(existingType));
                        loaderThread.start();
                    }
                } else if (c == backCommand) {
                    display.setCurrent(imageOpsMenu);
                }
            } else if (d == itemList) {
                onItemListCommand(c);
            } else if (d == this.statsForm) {
                if (c == okCommand || c == backCommand) {
                    display.setCurrent(settingsList);
                } else if (c == resetCommand) {
                    // This zeroes the byte counters and starts the statistics period now, then
                    // re-runs the settings list's select handling.
                    this.settings.totalBytes = 0;
                    this.bytesSince = 0;
                    this.sessionStartTime = 0;
                    Date now = new Date();
                    this.settings.statsStart = now.getTime();
                    saveSettings();
                    commandAction(selectCommand, settingsList);
                }
            } else if (d == this.settingsMenu) {
                if (c != backCommand) {
                    if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
                        int idx = this.settingsMenu.getSelectedIndex();
                        if (idx != -1) {
                            if (idx == this.postsSettingsIndex) {
                                this.postsSettingsForm = createForm("Posts Settings");
                                TextField tf = createTextField("Posts per listing: ", settings.postsPerListing + "", 3, 2);
                                this.postsSettingsForm.append(tf);
                                this.postsSettingsForm.setCommandListener(this);
                                this.postsSettingsForm.addCommand(cancelCommand);
                                this.postsSettingsForm.addCommand(saveCommand);
                                display.setCurrent(postsSettingsForm);
                            } else if (idx == this.browserSettingIndex) {
                                this.browserSettingsForm = createForm("Browser Settings");
                                ChoiceGroup cg = new ChoiceGroupCheckbox("Show images: ", List.EXCLUSIVE, new String[]{"On", "Off"}, null);
                                // Index 0 is "On", which the save path reads back with
                                // isSelected(0).
                                cg.setSelectedIndex(this.settings.showImages ? 0 : 1, true);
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
                                // The stored value is a choice index, so it must stay 0 or 1 to
                                // match the two ports listed.
                                cg.setSelectedIndex(settings.connectionPort, true);
                                this.browserSettingsForm.append(cg);
                                this.browserSettingsForm.addCommand(cancelCommand);
                                this.browserSettingsForm.addCommand(saveCommand);
                                this.browserSettingsForm.setCommandListener(this);
                                display.setCurrent(browserSettingsForm);
                            } else if (idx == this.smsSettingIndex) {
                                this.smsSettingsForm = createForm("SMS Settings");
                                TextField tf = createTextField("Max text msg length: ", settings.maxSmsLength + "", 4, 2);
                                this.smsSettingsForm.append(tf);
                                if (smsSender != null) {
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
                                showTwitterAccountForm(settingsMenu, settingsMenu, false);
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
                    display.setCurrent(itemList);
                }
            } else if (d == confirmForm) {
                onConfirmCommand(c);
            } else if (d == alertForm) {
                onAlertDismissed();
            } else if (this.events != null && this.events.size() > 0) {
                BrowsePage bp = (BrowsePage) this.events.lastElement();
                if (d != bp.screen) {
                    return;
                }
                onBrowseCommand(c);
            }
        }
    }

}
