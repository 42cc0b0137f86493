package com.weldatec.PicoReddit;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.weldatec.mail.MailService;
import com.weldatec.media.ImageLoader;
import com.weldatec.phone.PreferenceStore;
import com.weldatec.sms.SmsSender;

public class PicoReddit extends MIDlet implements ActionHandler, CommandListener, ItemCommandListener, RecordComparator {
    private Vector subreddits = new Vector();
    private ContactListScreen historyList;
    public static long bytesSince = 0;
    public static long smsThisMonth = 0;
    public static long sessionStartTime = 0;
    public static long lastLoadTime = 0;
    static Display display;
    private ContactListScreen listScreen;
    private ContactListScreen backupList;
    private Vector events;
    private Vector selectedNames;
    private int savedIndex;
    private int frontPageIndex;
    private int loadMoreIndex;
    private int bookmarksIndex;
    private int contactsIndex;
    private int settingsIndex;
    private int helpIndex;
    private int lastMenuIndex;
    private ContactListScreen itemList = null;
    private ContactListScreen contactsList = null;
    private Displayable previousScreen = null;
    private Displayable returnScreen;
    private Displayable nextScreen;
    private Vector contacts = new Vector();
    private ContactListScreen recipientList;
    private Form contactForm = null;
    private Form confirmForm;
    private byte confirmAction;
    public static int activeCount = 0;
    private boolean sortPopular;
    private boolean sortAscending;
    private Form composeForm;
    public static TextBox textBox = null;
    public static boolean attachmentsAdded;
    public static boolean loaded;
    private DataInputStream savedPageStream = null;
    private ContactListScreen deleteMenu;
    private static Command cmdMostPopular = new Command("Most popular", 1, 13);
    private ContactListScreen recentList;
    private static Command cmdMostRecent = new Command("Most recent", 1, 12);
    private byte[] buffer;
    private static Command backCommand;
    private static Command cmdCall;
    private static Command cmdEdit;
    private static Command cmdBookmark;
    private static Command cmdMail;
    private static Command cmdOpenInBrowser;
    private static Command cmdSmsContact;
    private static Command cmdDeleteItem;
    private static Command cancelCommand;
    private static Command attachImageCommand;
    static final Command exitCommand;
    private static Command cmdConfirmYes;
    private static Command cmdConfirmNo;
    static final Command cmdDismiss;
    private static Command cancelEditCommand;
    private static Command cmdSaveContact;
    private static Command backCommand2;
    private static Command cmdSettings;
    private static Command cmdSearch;
    private static Command backToListCommand;
    private static Command cmdEditContact;
    private FetchThread loaderThread = null;
    private Object editedItem;
    private String currentUrl;
    private boolean isNew;
    private byte pageKind;
    private boolean isCached;
    private Command currentCommand;
    public static AppSettings settings;
    public static String accountName;
    public static String appName;
    public static String userAgent;
    public static String authToken;
    public static String feedUrl;
    public static String cookie;
    public static String contentType;
    public static String apiHost;
    public static Font bodyFont2;
    private static Font bodyFont;
    private boolean debugMode = false;
    public static MailService mailService;
    public static ImageLoader loader;
    public static PreferenceStore phoneService;
    public static SmsSender smsSender;

    /**
     * The fields are written in a fixed order and that order is the record format, so any code
     * that reads record 1 must read them in exactly this sequence; new fields belong at the end.
     * writeUTF throws NullPointerException on a null string, so userName, password and
     * homeSubreddit must never be null.
     */
    public static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        boolean written = true;
        try {
            out.writeByte(settings.version);
            out.writeInt(settings.fontSize);
            out.writeLong(settings.installTime);
            out.writeLong(settings.lastRunTime);
            out.writeInt(settings.runCount);
            out.writeLong(settings.lastUpdateCheck);
            out.writeUTF(settings.userName);
            out.writeInt(settings.stateFlags);
            out.writeInt(settings.deviceFlags);
            out.writeBoolean(settings.showImages);
            out.writeBoolean(settings.showThumbnails);
            out.writeBoolean(settings.showScores);
            out.writeInt(settings.maxStories);
            out.writeUTF(settings.password);
            out.writeBoolean(settings.rememberPassword);
            out.writeLong(bytesSince);
            out.writeLong(smsThisMonth);
            out.writeLong(sessionStartTime);
            out.writeLong(lastLoadTime);
            out.writeBoolean(settings.fullScreen);
            out.writeByte(settings.sortOrder);
            out.writeBoolean(settings.cachePages);
            out.writeInt(settings.cacheSize);
            out.writeBoolean(settings.scaleImages);
            out.writeBoolean(settings.autoRefresh);
            out.writeInt(settings.refreshInterval);
            out.writeBoolean(settings.cacheImages);
            out.writeBoolean(settings.useProxy);
            out.writeInt(settings.connectionTimeout);
            out.writeBoolean(settings.vibrateOnLoad);
            out.writeBoolean(settings.confirmExit);
            out.writeBoolean(settings.wrapTitles);
            out.writeBoolean(settings.showDomains);
            out.writeUTF(settings.homeSubreddit);
            out.writeBoolean(settings.startOffline);
            out.writeInt(settings.lineSpacing);
            out.writeBoolean(settings.nsfwFilter);
            out.flush();
        } catch (IOException ioError) {
            // An IOException (including a string over 65535 encoded bytes) skips storing, but
            // applySettings below still runs with the in-memory values.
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
                    // addRecord only yields ID 1 while the store has never held a record, so this
                    // relies on "reddits" containing nothing but the settings.
                    store.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException storeError) {
                // A store failure is ignored; the settings stay in memory and are applied anyway.
                ;
            } finally {
                closeQuietly((RecordEnumeration)null, store);
            }
        }
        applySettings();
    }

    private void showContactForm(Displayable returnScreen, Displayable nextScreen) {
        this.returnScreen = returnScreen;
        this.nextScreen = nextScreen;
        Contact contact = (Contact)this.editedItem;
        String title;
        if(this.currentCommand == cmdEditContact) {
            title = "Edit Contact";
        } else {
            title = "New Contact";
        }
        this.contactForm = createForm(title);
        String name;
        if(this.currentCommand == cmdEditContact) {
            name = contact.name;
        } else {
            name = null;
        }
        this.contactForm.append(createTextField("Display name: ", name, 128, 0));
        String email;
        if(this.currentCommand == cmdEditContact) {
            email = contact.email;
        } else {
            email = null;
        }
        this.contactForm.append(createTextField("Email address: ", email, 128, 1));
        String phone;
        if(this.currentCommand == cmdEditContact) {
            phone = contact.phone;
        } else {
            phone = null;
        }
        this.contactForm.append(createTextField("Phone number: ", phone, 128, 3));
        ((Displayable)this.contactForm).addCommand(cancelEditCommand);
        ((Displayable)this.contactForm).addCommand(cmdSaveContact);
        ((Displayable)this.contactForm).setCommandListener(this);
        display.setCurrent(this.contactForm);
    }

    private void showSavedPages() {
        RecordStore store = null;
        byte[] record;
        try {
            store = RecordStore.openRecordStore("redditl", false);
            record = store.getRecord(1);
        } catch (Exception readError) {
            record = null;
        } finally {
            closeQuietly((RecordEnumeration)null, store);
        }
        SavedPagesScreen screen = new SavedPagesScreen(record, this.itemList);
        display.setCurrent(screen);
    }

    /**
     * After pauseApp the saved screen is simply shown again; the menu is only built when no screen
     * was saved.
     */
    public void startApp() {
        if(this.previousScreen != null) {
           Display.getDisplay(this).setCurrent(this.previousScreen);
        } else {
           // first run: probe the device and add the default subreddits
           if((settings.stateFlags & 1) == 0) {
              // The flag is set before saveSettings below, so the first-run setup and default
              // subreddits happen once per install.
              settings.stateFlags |= 1;
              try {
                 // checks whether the list supports a font per element
                 ContactListScreen probe = new ContactListScreen("", 3);
                 display.setCurrent(probe);
                 // Needs an existing element at index 0 for setFont; a device that rejects the
                 // per-element font throws here and gets deviceFlags bit 1.
                 probe.setFont(probe.append("", (Image)null), bodyFont);
                 probe.append("", (Image)null);
              } catch (IndexOutOfBoundsException unsupported) {
                 settings.deviceFlags |= 1;
              }

              this.saveSavedEntry(new Feed("Pics", "pics", -1));
              this.saveSavedEntry(new Feed("Funny", "funny", -1));
              this.saveSavedEntry(new Feed("Politics", "politics", -1));
              this.saveSavedEntry(new Feed("Gaming", "gaming", -1));
              this.saveSavedEntry(new Feed("AskReddit", "AskReddit", -1));
              this.saveSavedEntry(new Feed("Aww", "aww", -1));
              this.saveSavedEntry(new Feed("IAmA", "IAmA", -1));
              this.saveSavedEntry(new Feed("Movies", "movies", -1));
              this.saveSavedEntry(new Feed("Science", "science", -1));
              this.saveSavedEntry(new Feed("Technology", "technology", -1));
              this.saveSavedEntry(new Feed("TodayILearned", "todayilearned", -1));
              this.saveSavedEntry(new Feed("WTF", "WTF", -1));
              this.saveSavedEntry(new Feed("World News", "worldnews", -1));
              saveSettings();
           }

           this.itemList = new ContactListScreen("PicoReddit", 3);
           // Menu indices follow append order; entries that are left out keep -1, and every later
           // index shifts, so selection handling must compare against these fields, never against
           // fixed numbers.
           this.frontPageIndex = ((ContactListScreen)this.itemList).append("Front Page", (Image)null);
           if(this.subreddits == null || this.subreddits.size() == 0) {
              this.loadMoreIndex = -1;
           }

           if(this.subreddits != null && this.subreddits.size() != 0) {
              this.loadMoreIndex = ((ContactListScreen)this.itemList).append("Subreddits", (Image)null);
           }

           this.bookmarksIndex = ((ContactListScreen)this.itemList).append("Bookmarks", (Image)null);
           this.savedIndex = ((ContactListScreen)this.itemList).append("Saved Pages", (Image)null);
           // Contacts and Tell A Friend both need a phone or SMS service.
           if(phoneService == null && smsSender == null) {
              this.contactsIndex = -1;
           } else {
              this.contactsIndex = ((ContactListScreen)this.itemList).append("Contacts", (Image)null);
           }

           this.settingsIndex = ((ContactListScreen)this.itemList).append("Settings", (Image)null);
           if(phoneService == null && smsSender == null) {
              this.lastMenuIndex = -1;
           } else {
              this.lastMenuIndex = ((ContactListScreen)this.itemList).append("Tell A Friend", (Image)null);
           }

           this.helpIndex = ((ContactListScreen)this.itemList).append("Help", (Image)null);
           ((Displayable)this.itemList).addCommand(backCommand2);
           ((Displayable)this.itemList).addCommand(cmdSearch);
           ((Displayable)this.itemList).setCommandListener(this);
           if(!settings.startOffline) {
              // startWorker must come first: loadFeed writes the request into the new worker, and
              // it is only started once the request is complete.
              this.startWorker((byte)31, true, true, (byte)0, false, "Initializing...");
              this.loadFeed("http://www.reddit.com/.rss");
              this.loaderThread.start();
           } else {
              // Offline start shows stored pages and never creates a worker.
              this.showSavedPages();
           }
        }
    }

    public void pauseApp() {
        // Remembered so startApp can return to this screen on resume.
        this.previousScreen = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        saveSettings();
    }

    /**
     * The worker is built from currentUrl as it is at this moment.
     */
    private void startWorker(byte mode, boolean unusedFlag, boolean isNew, byte pageKind, boolean isCached, String message) {
        this.isNew = isNew;
        this.pageKind = pageKind;
        this.isCached = isCached;
        this.loaderThread = new FetchThread(display, this, mode, true, isNew, pageKind, isCached, this.currentUrl, this.debugMode, message);
    }

    private void showStatus(String text) {
        // Goes to the worker created by startWorker; calling this before one exists fails.
        this.loaderThread.writeString(text);
    }

    private void setBusy(boolean busy) {
        this.loaderThread.writeBoolean(false);
    }

    private void setProgress(int value) {
        this.loaderThread.writeInt(value);
    }

    /**
     * A non-null savedPageStream means a stored page is being replayed instead of live data. Any
     * failure is handed to rethrow and its result thrown, so callers need not declare IOException.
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
     * Unlike the other readers this one passes IOException through to the caller.
     */
    private byte readByte() throws IOException {
        if(this.savedPageStream != null) {
            return this.savedPageStream.readByte();
        } else {
            return this.loaderThread.readByte();
        }
    }

    /**
     * Cancels and then waits for the thread to end; an interrupt ends the wait early, so the
     * worker may still be running afterwards.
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

    private void deleteContact() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("redditc", false);
            // The selected index is read here and again below, so the selection must not change in
            // between.
            store.deleteRecord(((Contact)this.contacts.elementAt(this.contactsList.getSelectedIndex())).recordId);
        } catch (RecordStoreException storeError) {
            ;
        } finally {
            closeQuietly((RecordEnumeration)null, store);
            // Removed in finally so the vector stays aligned with the list even when the record
            // delete fails.
            this.contacts.removeElementAt(this.contactsList.getSelectedIndex());
        }

        this.showContacts();
        // With no contacts left the empty list is skipped and the main menu is shown.
        if(this.contacts.size() > 0) {
            display.setCurrent(this.contactsList);
        } else {
            display.setCurrent(this.itemList);
        }

    }

    private void showConfirm(byte action, String message) {
        // Remembers which action a Yes answer carries out.
        this.confirmAction = action;
        display.getCurrent();
        this.confirmForm = createForm("Confirm Action");
        ((Displayable)this.confirmForm).addCommand(cmdConfirmYes);
        ((Displayable)this.confirmForm).addCommand(cmdConfirmNo);
        ((Displayable)this.confirmForm).setCommandListener(this);
        this.confirmForm.append(message);
        display.setCurrent(this.confirmForm);
    }

    private void resetEvents() {
        this.events = new Vector();
        activeCount = 0;
    }

    private void loadFeed(String url) {
        this.currentUrl = url;
        this.showStatus(url);
        // event URLs also send the fields of the last page's forms
        if(url.startsWith("event://")) {
            BrowsePage page;
            if((page = (BrowsePage)this.events.lastElement()) == null || page.forms == null) {
                this.setProgress(0);
                return;
            }

            int count = page.forms.size();
            this.setProgress(count);
            for(int index = 0; index < count; ++index) {
                FormDef form;
                if((form = (FormDef)page.forms.elementAt(index)) != null && form.name != null && form.name.length() != 0) {
                    this.showStatus(form.name);
                } else {
                    this.showStatus("");
                }

                String text;
                if((text = fieldText(form, (String)null)) == null) {
                    text = "";
                }

                this.showStatus(text);
            }
        }
    }

    private void startFeedLoad(String url, boolean isNew, byte pageKind, boolean unusedFlag) {
        // History is cleared and memory reclaimed before the new worker and its buffers are
        // created.
        this.resetEvents();
        System.gc();
        this.startWorker((byte)5, true, isNew, pageKind, settings.cachePages, (String)null);
        this.loadFeed(url);
        this.loaderThread.start();
    }

    private void showMostPopular() {
        // The current screen must be a ContactListScreen, or this cast fails.
        this.recipientList = (ContactListScreen)display.getCurrent();
        Vector selected = new Vector();
        int size;
        if((size = ((List)this.recipientList).size()) > 0) {
            boolean[] flags = new boolean[size];
            if(((List)this.recipientList).getSelectedFlags(flags) > 0) {
                for(int index = 0; index < size; ++index) {
                    if(flags[index]) {
                        // Checked entries become Contacts so fillList can pre-select them in the
                        // new list.
                        selected.addElement(new Contact(((List)this.recipientList).getString(index)));
                    }
                }
            }
        }

        this.deleteMenu = new ContactListScreen("Most Popular", this.sortPopular?3:2);
        Vector found = new Vector();
        this.findMatch((RecordComparator)(new Contact()), found);
        this.fillList(this.deleteMenu, found, selected, this.sortAscending);
        ((Displayable)this.deleteMenu).setCommandListener(this);
        ((Displayable)this.deleteMenu).addCommand(cancelEditCommand);
        ((Displayable)this.deleteMenu).addCommand(cmdDismiss);
        display.setCurrent(this.deleteMenu);
    }

    private void showMostRecent() {
        this.recipientList = (ContactListScreen)display.getCurrent();
        Vector selected = new Vector();
        int size;
        if((size = ((List)this.recipientList).size()) > 0) {
            boolean[] flags = new boolean[size];
            if(((List)this.recipientList).getSelectedFlags(flags) > 0) {
                for(int index = 0; index < size; ++index) {
                    if(flags[index]) {
                        selected.addElement(new Contact(((List)this.recipientList).getString(index)));
                    }
                }
            }
        }

        this.recentList = new ContactListScreen("Most Recent", this.sortPopular?1:2);
        Vector found = new Vector();
        this.findMatch(new RecentComparator(), found);
        this.fillList(this.recentList, found, selected, this.sortAscending);
        ((Displayable)this.recentList).setCommandListener(this);
        ((Displayable)this.recentList).addCommand(cancelEditCommand);
        ((Displayable)this.recentList).addCommand(cmdDismiss);
        display.setCurrent(this.recentList);
    }

    // true if the upper-cased, trimmed text starts with the given prefix
    private static boolean startsWithIgnoreCase(String prefix, String text) {
        String upper;
        return text != null && (upper = text.toUpperCase().trim()).startsWith(prefix)?true:false;
    }

    private boolean matchesContact(String searchText, Contact contact) {
       if(startsWithIgnoreCase(searchText, contact.name) || startsWithIgnoreCase(searchText, contact.email)) {
          return true;
       }
       else {
          return false;
       }
    }

    /**
     * True at the first entry whose name or email starts with the search text.
     */
    private boolean searchSubreddits(String searchText) {
        int size = ((List)this.recipientList).size();

        for(int index = 0; index < size; ++index) {
            if(this.matchesContact(searchText, new Contact(((List)this.recipientList).getString(index)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Selection state is copied by matching strings, so every duplicate entry in recipientList
     * gets the same state.
     */
    private void applySelection(ContactListScreen source) {
        int size = ((List)source).size();
        int targetSize = ((List)this.recipientList).size();

        for(int index = 0; index < size; ++index) {
            boolean selected = ((List)source).isSelected(index);
            String text = ((List)source).getString(index);

            for(int target = 0; target < targetSize; ++target) {
                if(((List)this.recipientList).getString(target).equals(text)) {
                    ((List)this.recipientList).setSelectedIndex(target, selected);
                }
            }
        }

        this.refreshSelection(this.recipientList);
    }

    /**
     * Only the strings are copied; images and selection state are not kept. A null listScreen
     * gives a null backup.
     */
    private void backupSubredditList() {
        if(this.listScreen == null) {
            this.backupList = null;
        } else {
            this.backupList = new ContactListScreen(((Displayable)this.listScreen).getTitle(), 3);
            int size = ((List)this.listScreen).size();

            for(int index = 0; index < size; ++index) {
                this.backupList.append(((List)this.listScreen).getString(index), (Image)null);
            }

        }
    }

    /**
     * listScreen must be non-null here; it is emptied first, and with no backup it stays empty and
     * the field becomes null.
     */
    private void restoreSubredditList() {
        ((List)this.listScreen).deleteAll();
        if(this.backupList == null) {
            this.listScreen = null;
        } else {
            int size = ((List)this.backupList).size();

            for(int index = 0; index < size; ++index) {
                this.listScreen.append(((List)this.backupList).getString(index), (Image)null);
            }

        }
    }

    private void returnToCompose() {
        // A pending text box takes precedence over the compose form.
        if(textBox != null) {
            display.setCurrent(textBox);
        } else {
            display.setCurrent(this.composeForm);
        }

    }

    private void handleCommand(Command command) {
        int index;
        if(command == cmdDismiss) {
            StringBuffer text = new StringBuffer();

            for(index = 0; index < ((List)this.listScreen).size(); ++index) {
                // Every entry gets a trailing newline, so the text is empty only when the list has
                // no entries.
                text.append(((List)this.listScreen).getString(index) + "\n");
            }

            boolean isEmpty = text.toString() == null || text.toString().length() == 0;

            // the attachments, if any, are shown in the last item of the form
            boolean hasAttachmentItem = false;
            int itemCount = this.composeForm.size();
            Item lastItem = null;
            // The attachment item is only recognised as a StringItem in the last position, so
            // nothing may be appended to the form after it.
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
                    StringItem attachmentItem;
                    (attachmentItem = (StringItem)lastItem).setText(text.toString());
                }
            } else if(!isEmpty) {
                this.composeForm.append(new StringItem("Attachments: ", text.toString()));
            }

            if(isEmpty) {
                // cancelCommand is added and removed in step with attachmentsAdded so it is never
                // added twice or removed when absent.
                if(attachmentsAdded) {
                    ((Displayable)this.composeForm).removeCommand(cancelCommand);
                    attachmentsAdded = false;
                }

                this.returnToCompose();
            } else {
                if(!attachmentsAdded) {
                    ((Displayable)this.composeForm).addCommand(cancelCommand);
                    attachmentsAdded = true;
                }

                if(textBox != null) {
                    ((TextField)this.composeForm.get(0)).setString(textBox.getString());
                    textBox = null;
                }

                display.setCurrent(this.composeForm);
            }
        } else if(command == cmdDeleteItem) {
            // -1 means nothing is selected, so nothing is deleted.
            if((index = ((List)this.listScreen).getSelectedIndex()) != -1) {
                ((List)this.listScreen).delete(index);
            }

            display.setCurrent(this.listScreen);
        } else if(command == cancelEditCommand) {
            this.restoreSubredditList();
            this.returnToCompose();
        } else if(command == attachImageCommand) {
            loader.browseImages(this, display, this.listScreen, false, (String)null, (String)null, settings.scaleImages, settings.cacheImages);
        } else if(command == cancelEditCommand) {
            display.setCurrent(this.composeForm);
        }

    }

    private void showContacts() {
        if(this.contactsList == null) {
            // The screen is reused and only its entries rebuilt; adding a command that is already
            // on a Displayable has no effect, so repeated calls do not duplicate commands.
            this.contactsList = new ContactListScreen("Contacts", 3);
        } else {
            ((List)this.contactsList).deleteAll();
        }

        for(int index = 0; index < this.contacts.size(); ++index) {
            this.contactsList.append(((Contact)this.contacts.elementAt(index)).getDisplayName(), (Image)null);
        }

        ((Displayable)this.contactsList).addCommand(backToListCommand);
        ((Displayable)this.contactsList).addCommand(cmdEditContact);
        cmdEdit = cmdBookmark;
        ((Displayable)this.contactsList).addCommand(cmdMail);
        // SMS is only offered when a phone or SMS service exists.
        if(phoneService != null || smsSender != null) {
            ((Displayable)this.contactsList).addCommand(cmdSmsContact);
        }

        ((Displayable)this.contactsList).addCommand(backCommand);
        ((Displayable)this.contactsList).addCommand(cmdEdit);
        ((Displayable)this.contactsList).addCommand(cmdSettings);
        if(mailService != null) {
            ((Displayable)this.contactsList).addCommand(cmdCall);
        }

        ((Displayable)this.contactsList).setCommandListener(this);
    }

    private ContactListScreen createListScreen(ContactListScreen list, Vector selected, String title, boolean sortPopular, boolean sortAscending) {
       boolean created = false;
       // Sort flags, commands and entries are only set for a new list; an existing list keeps its
       // own.
       if(list == null) {
           created = true;
           this.sortPopular = sortPopular;
           this.sortAscending = sortAscending;
           list = new ContactListScreen(title, sortPopular?3:2);
           ((Displayable)list).addCommand(cmdBookmark);
           ((Displayable)list).addCommand(cmdMostRecent);
           ((Displayable)list).addCommand(cmdMostPopular);
           ((Displayable)list).addCommand(cmdOpenInBrowser);
           ((Displayable)list).addCommand(cancelEditCommand);
           ((Displayable)list).addCommand(cmdDismiss);
           ((Displayable)list).setCommandListener(this);
           this.fillList((ContactListScreen)list, this.contacts, selected, sortAscending);
       }

       // remember the names that are selected in the list
       List choices = list;
       // Stays null when nothing is selected; otherwise holds the selected strings in list order.
       this.selectedNames = null;
       int size;
       if(choices != null && (size = choices.size()) > 0) {
           boolean[] flags = new boolean[size];
           int selectedCount;
           if((selectedCount = choices.getSelectedFlags(flags)) > 0) {
               this.selectedNames = new Vector();
               int found = 0;

               // Stops as soon as all selected entries are found.
               for(int index = 0; index < size && found < selectedCount; ++index) {
                   if(flags[index]) {
                       this.selectedNames.addElement(choices.getString(index));
                       ++found;
                   }
               }
           }
       }

       if(title != null) {
           this.refreshSelection(list);
       }

       // A newly created list is returned without being shown; only an existing one is made
       // current here.
       if(!created) {
           display.setCurrent(list);
       }

       return list;
   }

}
