package com.weldatec.PicoReddit;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.weldatec.media.ImageLoader;
import com.weldatec.messaging.SmsSender;
import com.weldatec.prefs.PreferenceStore;
import com.weldatec.storage.DataStore;

public class PicoReddit extends MIDlet implements RedditCallback, CommandListener, ItemCommandListener, RecordComparator {
    public static long bytesSince = 0L;
    public static long lastLoadTime = 0L;

    static final Command exitCommand;
    static final Command cmdDismiss;
    private static Command cmdSaveContact;
    private static Command backToListCommand;

    private static Command dropCommand;
    private static Command openLinkCommand;
    private static Command shareCommand;
    private static Command selectTextCommand;
    private static Command saveCommand;
    private static Command imageCommand;

    static Display display;

    private String pageTitle;
    private Vector events;

    private ListScreen historyList;
    private Vector historyUrls;
    private Hashtable history2;

    private Vector contacts = new Vector();

    private Image image;
    private Image readIcon;
    private DialogForm contentTypeSource;

    public static int activeCount = 0;
    public static TextBox textBox = null;
    public static boolean loaded;

    private PageLoader loaderThread = null;
    private String currentUrl;
    private boolean isNew;
    private byte pageKind;
    private boolean isCached;
    private String articleTitle;
    private String pendingKey;

    private DataInputStream input = null;
    private byte[] buffer;
    private boolean debugMode = false;
    public static AppSettings settings;
    public static String userAgent;
    public static String appName;
    public static String authToken;
    public static String optionText;
    public static String infoText;
    public static Font bodyFont2;
    public static ImageLoader sharer;
    public static DataStore cacheStore;
    public static PreferenceStore preferenceStore;
    public static SmsSender smsSender;

    private void openPage(byte kind) {
        String title = null;
        if (this.debugMode) {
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

        Page page = new Page(title, this.currentUrl, kind, this.isNew, this.pageKind, this.isCached, this.debugMode);

        // Keep the number of cached pages below the configured limit
        if (this.input == null && settings.cacheEnabled && settings.cacheLimit > 0) {
            int cachedCount = 0;
            int size = this.events.size();
            for (int index = 0; index < size; index++) {
                Page other;
                if ((other = (Page) this.events.elementAt(index)) != null && other.cachedData != null) {
                    cachedCount++;
                }
            }

            if (cachedCount >= settings.cacheLimit) {
                int toDrop = cachedCount - settings.cacheLimit + 1;
                int total = this.events.size();
                for (int index = 0; index < total && toDrop > 0; index++) {
                    Page other;
                    if ((other = (Page) this.events.elementAt(index)) != null && other.cachedData != null) {
                        toDrop--;
                        other.cachedData = null;
                        other.form.removeCommand(dropCommand);
                    }
                }
            }
        }

        this.events.addElement(page);
        page.form.setCommandListener(this);
        page.form.addCommand(backToListCommand);
        page.form.addCommand(exitCommand);
        if (settings.showExtraCommands && !this.debugMode) {
            page.form.addCommand(saveCommand);
            page.form.addCommand(imageCommand);
        }

        page.form.setTicker(new Ticker("Loading..."));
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
            if (key != null && key.length() != 0 && this.history2 != null && !this.history2.containsKey(key)) {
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
                    this.history2.put(key, "");
                    if (((List) this.historyList).getImage(((List) this.historyList).getSelectedIndex()) == this.readIcon) {
                        ((List) this.historyList).set(((List) this.historyList).getSelectedIndex(),
                                ((List) this.historyList).getString(((List) this.historyList).getSelectedIndex()), this.image);
                    }

                    closeQuietly((RecordEnumeration) null, store);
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
                if (trailingBreak) {
                    trailingBreak = false;
                    newLine = true;
                }

                try {
                    byte tag = this.readByte();
                    Item item = null;
                    Command command = null;
                    boolean isBlock = false;
                    switch (tag) {
                        case 1: {
                            byte style = this.readByte();
                            String text = this.readString();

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

                            if (text != null && text.length() != 0) {
                                this.addSpacer(page, newLine);
                                StringItem textItem = new StringItem(null, text);
                                page.items.addElement(new PageItem(null, textItem, (byte) 11, null, null, pendingTags));
                                pendingTags = null;
                                this.setFontStyle(textItem, style);
                                if (newLine) {
                                    newLine = false;
                                    textItem.setLayout(16640);
                                }

                                page.form.append(textItem);
                            }
                            break;
                        }
                        case 3: {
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
                                    item = new ImageItem(null, Image.createImage(data, 0, data.length), 0, null);
                                } catch (Exception e) {
                                    item = null;
                                }
                            }

                            if (item != null) {
                                if (isBlock) {
                                    item.setLayout(item.getLayout() | 512 | 16384);
                                }

                                if (isBlock) {
                                    command = new Command("Open", 8, 1);
                                    page.items.addElement(new PageItem(command, item, (byte) 3, link, link, pendingTags));
                                } else {
                                    byte flags = 0;
                                    if (!this.debugMode && !deferred) {
                                        flags = 7;
                                    }

                                    if (sharer != null && !deferred) {
                                        if (this.debugMode) {
                                            Command saveImage = new Command("Save", 8, 4);
                                            item.addCommand(saveImage);
                                            page.items.addElement(new PageItem(saveImage, item, (byte) 8, this.currentUrl, data, null));
                                        } else {
                                            flags |= 8;
                                        }
                                    }

                                    command = new Command("Share", 8, 4);
                                    item.addCommand(command);
                                    page.items.addElement(new PageItem(command, item, (byte) 21, link, data, null));
                                    if (flags != 0) {
                                        command = new Command("Image", 8, 2);
                                        item.addCommand(command);
                                        PageItem imageEntry;
                                        (imageEntry = new PageItem(command, item, (byte) 22, link, link, pendingTags)).data = data;
                                        imageEntry.flags = flags;
                                        page.items.addElement(imageEntry);
                                    }

                                    if (target != null && target.length() != 0) {
                                        command = new Command("Select link", 8, 3);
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

                            if (text == null || text.length() == 0) {
                                text = target;
                                if (target == null || text.length() == 0) {
                                    break;
                                }
                            }

                            this.addSpacer(page, newLine);
                            boolean isMail = false;
                            String address = null;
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
                            Link contact;
                            if (isMail && (preferenceStore != null || smsSender != null)
                                    && (contact = findMatch(new Link(text), this.contacts)) != null) {
                                if (this.checkItem(contact)) {
                                    canSms = true;
                                }

                                if (contact.phoneNumber != null && contact.phoneNumber.length() != 0) {
                                    canCall = true;
                                }
                            }

                            int appearance;
                            if (isMail && !canSms && !canCall) {
                                appearance = 0;
                            } else {
                                appearance = 1;
                            }

                            item = new StringItem(null, text, appearance);
                            if (isBlock) {
                                item.setLayout(16896);
                            }

                            this.setFontStyle((StringItem) item, style);
                            if (target != null) {
                                Command shareLink = new Command("Share", 8, 4);
                                item.addCommand(shareLink);
                                page.items.addElement(new PageItem(shareLink, item, (byte) 21, target, target, null));
                            }

                            if (!isMail) {
                                command = new Command("Select link", 8, 1);
                                page.items.addElement(new PageItem(command, item, isBlock ? (byte) 3 : (byte) 2, target, target, pendingTags));
                                pendingTags = null;
                            }

                            if (canSms) {
                                Command smsCommand = new Command("SMS '" + text + "'", 8, 2);
                                item.addCommand(smsCommand);
                                page.items.addElement(new PageItem(smsCommand, item, (byte) 12, address, text, null));
                                if (command == null) {
                                    command = smsCommand;
                                }
                            }

                            if (canCall) {
                                Command phoneCommand = new Command("Phone '" + text + "'", 8, 2);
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
                                settings.serverString = value;
                                saveSettings();
                            }
                            break;
                        }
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
                                        choiceType = 1;
                                    } else {
                                        choiceType = 2;
                                    }

                                    ChoiceField choices = new ChoiceField(null, choiceType);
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
                                            ((ChoiceGroup) choices).setSelectedIndex(appended, true);
                                        }
                                    }

                                    field = new FormField(fieldType, choices, names, values);
                                }

                                if ((initial = this.readString()) == null || initial.length() == 0) {
                                    initial = null;
                                }

                                if (fieldType == 3) {
                                    field.submitName = this.readString();
                                    field.submitValue = this.readString();
                                } else if (fieldType == 1) {
                                    visible = this.readBoolean();
                                }
                            }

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
                                    field.item = createTextField(null, initial, field.maxSize, field.type == 2 ? 65536 : 0);
                                    if (visible) {
                                        page.form.append(field.item);
                                    }

                                    page.items.addElement(new PageItem(null, field.item, field.type == 1 ? (byte) 19 : (byte) 20, field, pendingTags));
                                    pendingTags = null;
                                    break;
                                case 3:
                                    if (field.imageData == null) {
                                        StringItem submitText = new StringItem(null, field.label, 2);
                                        item = submitText;
                                        submitText.setFont(bodyFont2);
                                    } else {
                                        try {
                                            item = new ImageItem(null, Image.createImage(field.imageData, 0, field.imageData.length), 0, "Submit");
                                        } catch (Exception e) {
                                            item = null;
                                        }
                                    }

                                    command = new Command("Submit", 8, 1);
                                    field.command = command;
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
                            StringItem phoneItem = new StringItem(null, text, 1);
                            item = phoneItem;
                            phoneItem.setFont(bodyFont2);
                            command = new Command("Phone", 8, 1);
                            page.items.addElement(new PageItem(command, item, (byte) 6, number, number, pendingTags));
                            pendingTags = null;
                            break;
                        }
                        case 14:
                            this.pageTitle = this.readString();
                            page.form.setTitle(this.pageTitle);
                            this.contentTypeSource = new DialogForm(display, this.pageTitle, page.form, true, cacheStore, null);
                            this.contentTypeSource.setCommandListener(this);
                            display.setCurrent(this.contentTypeSource);
                            if (!this.contentTypeSource.isLoaded()) {
                                this.contentTypeSource.finish(false);
                                break;
                            }

                            if (sharer != null) {
                                this.contentTypeSource.addCommand(cmdSaveContact);
                            }
                            break;
                        case 15:
                            if (pendingTags == null) {
                                pendingTags = new Vector();
                            }

                            pendingTags.addElement(this.readString());
                            break;
                        case 16: {
                            int count;
                            if ((count = this.readInt()) > 0) {
                                boolean multiple = this.readBoolean();
                                String fieldName = this.readString();
                                ChoiceField choices = new ChoiceField(null, multiple ? 2 : 1);
                                String[] names = new String[count];
                                String[] values = new String[count];

                                for (int index = 0; index < count; index++) {
                                    names[index] = fieldName;
                                    int appended = choices.append(this.readString(), null);
                                    values[index] = this.readString();
                                    if (this.readBoolean()) {
                                        ((ChoiceGroup) choices).setSelectedIndex(appended, true);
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
                            anchor = this.readString();
                            break;
                        case 20: {
                            int hasTitle = this.readInt();
                            String message = this.readString();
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

                            alert.setTimeout(-2);
                            display.setCurrent(alert, page.form);
                            while (display.getCurrent() != alert) {
                                Thread.yield();
                                try {
                                    Thread.sleep(1L);
                                } catch (Exception e) {
                                }
                            }
                            break;
                        }
                        case 21: {
                            String suffix = this.readString();
                            if (baseTitle != null) {
                                page.form.setTitle(baseTitle + suffix);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    if (item != null && command != null) {
                        item.setDefaultCommand(command);
                        item.setItemCommandListener(this);
                    }

                    if (item != null) {
                        if (newLine) {
                            newLine = false;
                            item.setLayout(16640);
                        }

                        page.form.append(item);
                    }

                    if (isBlock) {
                        Spacer spacer;
                        (spacer = new Spacer(1, 8)).setLayout(16896);
                        page.form.append(spacer);
                    }

                    Item anchorItem;
                    if (anchor != null && (anchorItem = this.findItem(page, anchor)) != null) {
                        anchor = null;
                        showItemOrForm(anchorItem, page.form);
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                System.gc();
            }

            while (openForms.size() > 0) {
                FormDef form = (FormDef) openForms.lastElement();
                openForms.removeElement(form);
                page.forms.addElement(form);
            }

            Displayable current;
            if (page.kind == 5 && settings.deferDisplay && (current = display.getCurrent()) != page.form
                    && !(current instanceof Alert)) {
                boolean stillOpen = true;
                if (this.events != null && this.events.size() != 0) {
                    boolean found = false;

                    for (int index = 0; index < this.events.size(); index++) {
                        if (page == (Page) this.events.elementAt(index)) {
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

            page.form.removeCommand(exitCommand);
            if ((kind == 5 || kind == 32) && this.input == null && !this.debugMode) {
                if (this.currentUrl != null && !this.currentUrl.startsWith("event://")) {
                    page.form.addCommand(openLinkCommand);
                }

                page.form.addCommand(shareCommand);
            }

            if (page.items != null) {
                int index = 0;
                int size = page.items.size();
                for (; index < size && !(((PageItem) page.items.elementAt(index)).item instanceof StringItem); index++) {
                }

                if (index < size) {
                    page.form.addCommand(selectTextCommand);
                }
            }

            if (this.input == null && settings.cacheEnabled) {
                page.form.addCommand(dropCommand);
            }

            page.form.setTicker(null);
            if (this.input == null && settings.cacheEnabled) {
                page.cachedData = this.loaderThread.getCachedData();
            }

            if (this.input != null) {
                try {
                    this.input.close();
                } catch (Exception closeError) {
                }

                this.input = null;
            }

            this.debugMode = false;
        }
    }
}
