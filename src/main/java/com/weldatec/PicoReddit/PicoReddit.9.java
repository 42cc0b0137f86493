package com.weldatec.PicoReddit;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

public class PicoReddit extends MIDlet implements ActionHandler, CommandListener, ItemCommandListener, RecordComparator {

    private ContactListScreen subredditScreen;
    private ContactListScreen currentList;
    private Vector postLinks;
    private Vector history;
    private Hashtable history2;
    // used to flag pages as read
    private javax.microedition.lcdui.Image image;
    private javax.microedition.lcdui.Image readIcon;
    private javax.microedition.lcdui.Image loadMoreIcon;
    public static long bytesSince = 0;
    /**
     * The display for this MIDlet.
     */
    static Display display;

    private String pageTitle;

    private Vector events;
    private int frontPageIndex;

    private ContactListScreen itemList = null;
    private static Form progressForm;
    public static TextBox textBox = null;
    public static boolean attachmentsAdded;
    public static boolean loaded;

    private int pageUrlIndex;
    private int linkIndex;
    private int shareIndex;
    private int imageUrlIndex;

    private byte[] buffer;
    private String shareImageType;
    private Displayable returnDisplay;
    private Item returnItem;
    private ContactListScreen shareList;
    private String shareLink;

    private static Command backCommand;
    static final Command defaultCommand;
    static final Command alternateCommand;
    private static Command cmdSaveContact;
    private static Command backCommand2;
    private static Command backToListCommand;
    private static Command openCommand;
    private static Command refreshCommand;

    public static Settings settings;
    public static String userName;
    public static String userPassword;
    public static String sessionToken;
    public static String sessionCookie;
    public static Font bodyFont2;
    private static Font bodyFont;

    private String sharedUrl = null;
    private ImageView currentPage = null;

    public static com.weldatec.loader.Loader loader;
    public static com.weldatec.module.Module module;
    public static com.weldatec.service.Service service;

    public final void handleAction(byte action) {
        Object object;
        boolean unread = false;
        int index;
        String text;
        String text2;
        boolean cancel = false;
        boolean footer = false;
        Image image;
        byte[] bytes = null;
        byte[] thumb = null;
        PicoReddit reddit = this;

        switch (action) {
            case 5:
            case 10:
            case 18:
            case 30:
            case 32:
                reddit.processAction(action);
                return;
            case 17:
                try {
                    // Expects a flag, then a length-prefixed byte block. Any read or decode
                    // failure, or prepare() returning false, ends in the alert below.
                    unread = reddit.readBoolean();

                    if (unread) {
                        BrowsePage page = (BrowsePage) reddit.events.lastElement();
                        bytes = reddit.readBytes(reddit.readInt());
                        reddit.currentPage = new ImageView(page.url, bytes, reddit.sharedUrl);
                        unread = reddit.currentPage.prepare();

                        if (unread) {
                            reddit.currentPage.addCommand(backToListCommand);

                            // The save command is offered only when a loader module is present.
                            if (loader != null)
                                reddit.currentPage.addCommand(cmdSaveContact);

                            reddit.currentPage.addCommand(backCommand);
                            reddit.currentPage.setCommandListener(reddit);
                            display.setCurrent(reddit.currentPage);
                            return;
                        }
                    }
                } catch (Throwable t) {
                    unread = false;
                }

                if (!unread)
                    reddit.showAlert((byte) -127, (byte) 3, "Failed to display image in fullsize mode");

                return;
            case 23:
                BrowsePage page = null;

                try {
                    unread = reddit.readBoolean();

                    if (unread) {
                        bytes = reddit.readBytes(reddit.readInt());
                    }
                } catch (Throwable t) {
                    unread = false;
                }

                if (unread) {
                    // The image belongs to the most recently pushed page in events.
                    page = (BrowsePage) reddit.events.lastElement();
                    loader.load(reddit, bytes, reddit.pageTitle, display, page.url, settings.imageWidth, settings.imageHeight);
                } else {
                    reddit.showAlert((byte) -112, (byte) 3, "Unable to load this URL");
                }

                return;
            case 29:
                // frontPageIndex is the subredditScreen row that stands for the front page; other
                // rows use their own text as the title.
                if (reddit.isSelectedIndex(reddit.frontPageIndex))
                    text = "Front Page";
                else
                    text = ((List) reddit.subredditScreen).getString(((List) reddit.subredditScreen).getSelectedIndex());

                String t = null;

                // A null list means first use: everything is created fresh, and cancel marks that
                // commands must be attached below.
                if (reddit.currentList == null) {
                    cancel = true;
                    reddit.currentList = new ContactListScreen(text, List.IMPLICIT);
                    reddit.postLinks = new Vector();
                    reddit.history = new Vector();
                } else {
                    reddit.currentList.setTicker(null);
                    reddit.currentList.setTitle(text);
                    final int ii = reddit.currentList.size();

                    if (ii > 0) {
                        t = reddit.currentList.getString(ii - 1);

                        if ("Load More...".equals(t)) {
                            reddit.currentList.delete(ii - 1);
                        }
                    }
                }

                // reads headlines until the stream runs out
                try {
                    // The loop has no normal exit. Each record is read in full, and the first
                    // exception (normally the end of the stream) ends it. A partly read record is
                    // dropped.
                    while (true) {
                        text = reddit.readString();
                        text2 = reddit.readString();
                        // The third string falls back to the title when it is empty.
                        t = reddit.readString();

                        if (t == null || t.length() == 0)
                            t = text;

                        unread = reddit.readBoolean();
                        image = null;

                        if (unread) {
                            try {
                                final int length = reddit.readInt();
                                bytes = reddit.readBytes(length);
                                image = Image.createImage(bytes, 0, length);
                            } catch (Exception e) {
                                image = null;
                            }
                        }

                        // Records with an empty title or link add no row. They still set footer,
                        // so a later row is not auto-selected. postLinks and history grow only
                        // here, which keeps them index-aligned with the headline rows.
                        if (text != null && text.length() != 0 && text2 != null && text2.length() != 0) {
                            // Icon choice: the thumbnail when one was decoded and thumbnails are
                            // on, otherwise the read or unread icon depending on whether the link
                            // is a key of history2.
                            if (image != null && settings.showThumbnails)
                                object = image;
                            else {
                                if ((reddit.history2 != null) && reddit.history2.containsKey(text2))
                                    object = reddit.image;
                                else
                                    object = reddit.readIcon;
                            }

                            index = reddit.currentList.append(text, (javax.microedition.lcdui.Image) object);

                            // When bit 0 of displayFlags is clear, rows with readIcon use bodyFont
                            // and all others use bodyFont2.
                            if ((settings.displayFlags & 1) == 0)
                                ((List) reddit.currentList).setFont(index, (object == reddit.readIcon) ? bodyFont : bodyFont2);

                            reddit.postLinks.addElement(text2);
                            reddit.history.addElement(t);

                            // footer is false only for the first record, so only that row is
                            // selected.
                            if (!footer)
                                ((List) reddit.currentList).setSelectedIndex(index, true);
                        }

                        footer = true;
                    }
                } catch (Exception e) {}

                if (((List) reddit.currentList).size() > 0) {
                    // "Load More..." is appended only to a new list or after at least one record,
                    // and only when pageSize is nonzero. It is always the last row and is removed
                    // before the next page is merged in.
                    if (cancel || footer) {
                        if (settings.pageSize != 0) {
                            reddit.currentList.append("Load More...", reddit.loadMoreIcon);
                        }
                    }

                    if (cancel) {
                        reddit.currentList.addCommand(backToListCommand);
                        reddit.currentList.addCommand(openCommand);
                        reddit.currentList.addCommand(refreshCommand);
                        reddit.currentList.addCommand(backCommand);
                        reddit.currentList.setCommandListener(reddit);
                        display.setCurrent(reddit.currentList);
                    } else if (footer) {
                        display.setCurrent(reddit.currentList);
                    } else {
                        reddit.showAlert((byte) -77, (byte) 1,
                                "No more headlines were found");
                    }
                } else {
                    reddit.showAlert((byte) -78, (byte) 1,
                            "No headlines were found");
                }

                return;
            case 31:
                boolean private_ = false;

                try {
                    // The leading byte is read and discarded. Both branches consume two trailing
                    // strings so the stream stays in step.
                    reddit.readByte();
                    unread = reddit.readBoolean();

                    if (!unread) {
                        private_ = reddit.readBoolean();
                        thumb = reddit.readBytes(reddit.readInt());
                        reddit.readString();
                        reddit.readString();
                    } else {
                        private_ = false;
                        thumb = null;
                        reddit.readString();
                        reddit.readString();
                    }
                } catch (Exception e) {
                    thumb = null;
                }

                // Bytes are stored in "redditl" only when the first flag is false, the second flag
                // is false and at least one byte was read. The saved-pages screen is shown either
                // way.
                if (!unread && !private_ && thumb != null && thumb.length > 0) {
                    RecordStore store = null;

                    try {
                        store = RecordStore.openRecordStore("redditl", true);
                        store.addRecord(thumb, 0, thumb.length);
                        settings.hasSavedPages = true;
                        saveSettings();
                    } catch (Exception e) {
                    } finally {
                        closeRecords(null, store);
                    }
                }

                reddit.showSavedPages();
                return;
        }

        // Every action code not handled above returns to itemList.
        display.setCurrent(itemList);
    }

    // special characters in form values etc. must be encoded or they cause problems
    private static String urlEncode(String str) {
        // Null maps to an empty string. Space becomes '+', the listed reserved characters become
        // %XX, and every other character, including non-ASCII, is copied unchanged. Example: "a
        // b&c" gives "a+b%26c".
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
                    buf.append((char) c);
                    break;
            }
        }

        return buf.toString();
    }

    /**
     * Emits name=value for each selected option of a choice field and returns the remaining
     * parameter count. Names are appended raw; only values are encoded.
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
            cg = (ChoiceGroupCheckbox) field.control;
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

                                    // numParams is the count still to emit. Skipped options
                                    // decrement it too, so it stays in step with the count made in
                                    // buildQuery.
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
                // Both loops must agree on which fields emit a parameter. The count drives the "&"
                // placement, so a field counted but never appended would leave a trailing "&".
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
                        // Choice fields count one parameter per selected option, matching what
                        // appendChoiceParams emits.
                        numParams += countSelected((ChoiceGroupCheckbox) f.control);
                    } else if (fieldType == 3) {
                        // A submit button counts only if it is the pressed one (or none was given)
                        // and has both a name and a value.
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

                        // Types 3 and 4 send their stored value; types 1 and 2 read the live
                        // TextField text.
                        if (fieldType == 3 ||
                                fieldType == 4) {
                            value = urlEncode(f.value);
                        } else {
                            value = urlEncode(((TextField) f.control).getString());
                        }

                        // a submit button sends its value as the parameter name
                        if (fieldType == 3) {
                            if (field != null && field != f) {
                                continue;
                            }

                            if (name == null || name.length() == 0) {
                                continue;
                            }

                            // Both sides end up encoded: value holds the already encoded f.value,
                            // and the original name is encoded here. A button named "go" with
                            // value "Search" yields "Search=go".
                            if (value != null && value.length() != 0) {
                                encoded = urlEncode(new String(name));
                                name = value;
                                value = encoded;
                            } else {
                                continue;
                            }
                        }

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

    private void addItemToPage(Object item) {
        BrowsePage page;

        // Only Items are collected, and only while collectItems is on and a page is open. They go
        // to the newest page, whose vector is created on first use.
        if ((item instanceof Item) && settings.collectItems && item != null && events != null && events.size() > 0) {
            page = (BrowsePage) events.lastElement();

            if (page != null) {
                if (page.items == null)
                    page.items = new Vector();

                page.items.addElement(item);
            }
        }
    }

    // finds the item for the anchor after '#' in the url
    private static Item findAnchor(BrowsePage page, String url) {
        // page must be non-null. Returns null when there is no '#' or nothing follows it.
        if (url == null || url.length() == 0 || page.url2 == null)
            return null;

        int anchorIndex = url.indexOf('#');

        if (anchorIndex == -1 || anchorIndex + 1 >= url.length())
            return null;

        String text;
        int index2;
        SearchItem si;
        Vector v;
        url = url.substring(anchorIndex + 1);

        // "top" and "bottom" map to the first and last search entries and are checked first, so an
        // anchor with either name is never matched below.
        if ("top".equals(url)) {
            v = page.url2;

            if (v != null && v.size() > 0) {
                si = (SearchItem) v.elementAt(0);

                if (si != null)
                    return si.item;
            }
        } else if ("bottom".equals(url)) {
            v = page.url2;

            if (v != null && v.size() > 0) {
                si = (SearchItem) v.elementAt(v.size() - 1);

                if (si != null)
                    return si.item;
            }
        } else {
            // The first entry whose anchor list holds the fragment exactly (case-sensitive) wins.
            for (int i = 0; i < page.url2.size(); ++i) {
                si = (SearchItem) page.url2.elementAt(i);

                if (si.anchors != null) {
                    v = si.anchors;
                    index2 = v.size();

                    for (int j = 0; j < index2; ++j) {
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
     * Each call builds a new form with an indefinite running gauge and shows it at once; display
     * must already be set.
     */
    public static void showProgress(String message) {
        Gauge gauge;
        progressForm = new Form("Progress");
        gauge = new Gauge(message, false, -1, Gauge.CONTINUOUS_RUNNING);
        progressForm.append(gauge);
        display.setCurrent(progressForm);
    }

    /**
     * True as soon as one entry, parsed through Contact, has an href but no label. A null or empty
     * vector gives false.
     */
    private static boolean hasPendingLink(Vector links) {
        int len;

        if (links != null && links.size() > 0) {
            len = links.size();

            for (int i = 0; i < len; ++i) {
                Contact contact = new Contact((String) links.elementAt(i));

                if ((contact.href != null) && (contact.href.length() != 0) &&
                        (contact.label == null || contact.label.length() == 0))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private static FormField findFieldForCommand(Command command, FormDef form) {
        Vector fields;
        int size;

        if (form != null && (fields = form.fields) != null && (size = fields.size()) > 0) {
            for (int i = 0; i < size; ++i) {
                FormField field = (FormField) fields.elementAt(i);

                // Commands are compared by identity; the first field holding this command is
                // returned.
                if (command == field.command)
                    return field;
            }
        }

        return null;
    }

    private static boolean isUrl(String url) {
        boolean isUrl = false;

        // Only these case-sensitive prefixes count as a URL.
        if (url != null && url.length() != 0)
            if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("mailto:"))
                isUrl = true;

        return isUrl;
    }

    private void showShareMenu(Item currentItem, String url, byte[] buffer2, String imageType, String link, boolean includeLink, boolean isImage) {
        // Image state is cleared before it may be set again, so an earlier image is never offered
        // with a new page.
        buffer = null;
        shareImageType = null;
        returnItem = currentItem;
        // Records the screen and item that were current before the share list replaces them.
        returnDisplay = display.getCurrent();
        shareList = new ContactListScreen("Share What", List.IMPLICIT);

        // An index of -1 marks an option that is absent from the list.
        if (url != null && url.length() != 0 && isUrl(url)) {
            pageUrlIndex = shareList.append("Page URL", null);
            ((List) shareList).setSelectedIndex(pageUrlIndex, true);
        } else
            pageUrlIndex = -1;

        if (buffer2 != null) {
            buffer = buffer2;
            shareImageType = imageType;
            shareIndex = shareList.append("Image", null);
        } else
            shareIndex = -1;

        if (link != null && link.length() != 0 && isUrl(link)) {
            shareLink = link;

            if (includeLink) {
                linkIndex = shareList.append("Current link", null);
                ((List) shareList).setSelectedIndex(linkIndex, true);
            } else
                linkIndex = -1;

            if (isImage) {
                // On this implicit list each setSelectedIndex replaces the previous selection, so
                // the last row added here starts selected.
                imageUrlIndex = shareList.append("Image URL", null);
                ((List) shareList).setSelectedIndex(imageUrlIndex, true);
            } else
                imageUrlIndex = -1;

        }

        shareList.addCommand(backCommand2);
        shareList.addCommand(backToListCommand);
        shareList.setCommandListener(this);
        display.setCurrent(shareList);
    }
}
