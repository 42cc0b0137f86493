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
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class PicoReddit extends MIDlet implements RedditCallback, CommandListener, ItemCommandListener, RecordComparator {
	
	public static long bytesSince = 0L;
	public static long lastLoadTime = 0L;
	static Display display;
	
	private ListScreen itemList = null;
	private Vector contacts = new Vector();
	private Form alertForm;
	private byte alertType;
	private Displayable previousDisplayable;
	
	public static TextBox textBox = null;
	
	private byte[] buffer;
	
	static final Command okCommand;
	static final Command cmdDismiss;
	
	public static String authToken;
	public static String contentType;

	private static int spacerWidth;
	
	public static Font bodyFont2;
	private static Font bodyFont;
	private static Font subheadingFont;
	private static Font captionFont;
	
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
		alertForm.addCommand(cmdDismiss);
		alertForm.setCommandListener(this);
		display.setCurrent(alertForm);
	}
	
	private boolean isSelectedIndex(int index) {
		if (itemList.getSelectedIndex() == index) return true;
		else return false;
	}

	private static Link findMatch(Link link, Vector vector) {
		if (link == null || vector == null) return null;
		boolean useAllUrl = (link.url != null && link.url.length() != 0);
		boolean useAllSubreddit = (link.subreddit != null && link.subreddit.length() != 0);
		boolean useAllTitle = (link.title != null && link.title.length() != 0);
		if (!useAllUrl && !useAllSubreddit && !useAllTitle) return null;
		
		int size = vector.size();
		for (int i = 0; i < size; i++) {
			Link link2 = null;
        	boolean matchUrl = false;
        	boolean matchSubreddit = false;
        	boolean matchTitle = false;
        	link2 = (Link) vector.elementAt(i);
        	if (useAllUrl) matchUrl = link.url.equals(link2.url);
        	if (useAllSubreddit) matchSubreddit = link.subreddit.equals(link2.subreddit);
        	if (useAllTitle) matchTitle = link.title.equals(link2.title);

        	boolean conditionAll = (useAllUrl && useAllSubreddit && matchUrl && matchSubreddit);
        	boolean conditionUrl = (useAllUrl && matchUrl && !useAllSubreddit);
        	boolean conditionSubreddit = (useAllSubreddit && matchSubreddit && !useAllUrl);
        	boolean conditionTitle = (useAllTitle && matchTitle && !useAllSubreddit && !useAllUrl);
        	if (conditionAll || conditionUrl || conditionSubreddit || conditionTitle) {
        		return link2;
        	}
		}
		return null;
	}

	private void fillList(ListScreen list, Vector fromVector, Vector vector, boolean deleteFromVector) {
		for (int i = 0; i < fromVector.size(); ++i) {
			Link link = (Link) fromVector.elementAt(i);
			if (deleteFromVector && (link.subreddit == null || link.subreddit.length() == 0)) continue;
			if ((link.subreddit == null || link.subreddit.length() == 0) && ((link.url == null || link.url.length() == 0))) continue;
			int index = list.append(link.label(), null);
			Link match = findMatch(link, vector);
			boolean exists = (match != null);
			if (exists) {
				list.setSelectedIndex(index, true);
			}
		}
	}
	
	private boolean addUnique(Link link) {
		if (link == null) return false;
		boolean exists = false;
		Link match = findMatch(link, contacts);
		if (match != null) exists = true;
	    if (exists == false) {
		    contacts.addElement(link);
		    saveLink(link);		    
	    }
	    if (!exists) return true;
	    else return false;
		
	}

	private static void addSpacer(Page page, boolean divider) {
		int len = page.items.size();
		if (len > 0) {
			Item lastItem = (Item) page.items.get(len - 1);
			if (lastItem instanceof StringItem) {
				StringItem stringItem = (StringItem) lastItem;
				String text = stringItem.getText();
				if (text != null && text.length() != 0) {
					if (text.charAt(text.length() - 1) == ' ') return;
					if (!divider && (lastItem.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0) {
						page.items.append(new Spacer(spacerWidth, 4));
					}
				}
			}
		}
	}

	// 0 = normal, 1 = body, 2 = subheading, 3 = caption
	private static void setFontStyle(StringItem stringItem, int fontStyle) {
		if (fontStyle == 1) stringItem.setFont(bodyFont);
		else if (fontStyle == 2) stringItem.setFont(subheadingFont);
		else if (fontStyle == 3) stringItem.setFont(captionFont);
		else if (fontStyle == 0) stringItem.setFont(bodyFont2);
	}

	private ImageItem loadImage(Page page) {
		AnimatedImage animation = new AnimatedImage();
		animation.count = readInt();
		animation.delays = new int[animation.count];
		animation.images = new Vector();
		for (int i = 0; i < animation.count; ++i) {
			animation.delays[i] = readInt();
			byte[] buffer = null;
			int size = readInt();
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
			animation.imageItem = new ImageItem(null, image, 0, null);
			imageItem = animation.imageItem;
		}
		page.animations.addElement(animation);
		animation.thread = new Thread(animation);
		animation.thread.setPriority(Thread.MIN_PRIORITY + 3);
		animation.running = false;
		animation.thread.start();
		return imageItem;		
	}


}
