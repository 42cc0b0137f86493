package com.weldatec.PicoReddit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is also the command listener for its screens and the comparator that orders contact
 * records when they are loaded from the "redditc" store.
 */
public class PicoReddit extends MIDlet implements RedditCallback, CommandListener, ItemCommandListener, RecordComparator
{
  private Vector items;
  private ListScreen subredditScreen;
  private ListScreen menuScreen;
  public static long startTime = 0L;
  public static long endTime = 0L;
  static Display display;
  private DialogForm captureScreen;
  private String captureLocator;
  private Vector pages;
  private ListScreen recipientList;
  private int frontPageIndex;
  private ListScreen homeList = null;
  private ListScreen contactsList = null;
  private Displayable editorReturn;
  private Displayable editorNext;
  private Vector contacts = new Vector();
  private Displayable pickerSource;
  private ListScreen letterSourceList;
  private Form contactForm = null;
  private Form optionsForm;
  private byte alertType;
  private Displayable previousDisplayable;
  public static int activeCount = 0;
  private ListScreen letterMenu;
  private ListScreen letterList;
  private boolean singleSelect;
  private Form phoneForm;
  private Displayable phoneReturn;
  private Form composeForm;
  public static TextBox textBox = null;
  public static boolean active;
  public static boolean loaded;

  private static Command cmdMostPopular = new Command("Most popular", Command.SCREEN, 13);
  private static Command cmdMostRecent = new Command("Most recent", Command.SCREEN, 12);

  private byte[] buffer;
  private ListScreen detailList;
  private ListScreen resultList;
  private Form tweetForm;
  private Displayable tweetFrom;
  private Displayable tweetTo;

  private static Command cmdDetails;
  private static Command cmdCall;
  private static Command cmdNewContact;
  private static Command cmdAddContact;
  private static Command cmdCallPhone;
  private static Command cmdAlphabet;
  private static Command cmdSendMessage;
  private static Command cameraCommand;
  private static Command cmdMessagePhone;
  static final Command cmdOpen;
  static final Command cmdDone;
  private static Command cmdCancel;
  private static Command cmdSave;
  private static Command cmdSelect;
  private static Command cmdDelete;
  private static Command cmdBack;
  private static Command cmdEdit;

  private Object editedItem;
  private Command currentCommand;

  public static AppSettings settings;
  public static String sessionCookie;
  public static String authToken;
  public static String language;
  public static String apiHost;
  public static String appName;
  public static Font bodyFont;
  public static com.weldatec.store.DataStore cacheStore;
  public static com.weldatec.sms.SmsSender smsSender;
  public static com.weldatec.mms.MmsSender mmsSender;

  private boolean fromCompose;

  // a contact can be messaged if a sender exists for its phone number or email address
  private static boolean hasContactInfo(Link link)
  {
    boolean ok = false;

    if(mmsSender != null && (link.phone != null && link.phone.length() != 0 ||
       link.email != null && link.email.length() != 0))
    {
      ok = true;
    }

    if(smsSender != null && link.phone != null && link.phone.length() != 0)
    {
      ok = true;
    }

    return ok;
  }

  /**
   * Appends " label\n" for each selected contact that can be messaged. Selected contacts without
   * usable details are deselected and make the result false. With nothing selected it returns true
   * and leaves sb empty.
   */
  private boolean appendSelectedContacts(String to, ListScreen list, StringBuffer sb)
  {
    Link link;

    boolean[] selection = new boolean[list.size()];
    list.getSelectedFlags(selection);

    boolean ok = true;

    // add to 'To'
    for(int i = 0, j = selection.length; i < j; i++)
    {
      if(selection[i])
      {
        link = new Link(list.getString(i));

        if(hasContactInfo(link))
        {
          sb.append(" ").append(link.label()).append('\n');
        }
        else
        {
          ok = false;
          // Deselecting keeps the list in step with the recipients actually added.
          list.setSelectedIndex(i, false);
        }
      }
    }

    return ok;
  }

  private void handleCommand(Command cmd, Displayable displayable)
  {
    if(cmd == cmdAlphabet)
    {
      PicoReddit midlet = this;
      StringBuffer buffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

      // This cast assumes the screen showing the Alphabet command is a ListScreen.
      midlet.letterSourceList = (ListScreen)display.getCurrent(); // return here on cancel
      midlet.letterMenu = new ListScreen("A-Z", List.IMPLICIT);
      midlet.letterMenu.setCommandListener(midlet);
      midlet.letterMenu.addCommand(cmdBack);
      StringBuffer sb = new StringBuffer();

      // only offer letters that have at least one contact
      for(int i = 0, j = buffer.length(); i < j; i++ )
      {
        sb.setLength(0);
        sb.append(buffer.charAt(i));

        if(midlet.hasContactsFor(sb.toString()))
        {
          midlet.letterMenu.append(sb.toString(), null);
        }
      }

      // When no letter has contacts, the menu offers only Back.
      if(midlet.letterMenu.size() > 0)
      {
        midlet.letterMenu.addCommand(cmdSelect);
      }

      display.setCurrent(midlet.letterMenu);
    }
    else if(cmd == cmdMostPopular)
    {
      showMostPopular();
    }
    else if(cmd == cmdMostRecent)
    {
      showMostRecent();
    }
    else if(cmd == cmdCancel)
    {
      showConfirm((byte)10, // cancel
        "Are you sure you want to cancel out of this SMS message?");
    }
    else if(cmd == cmdDone)
    {
      if(pickerSource == composeForm)
      {
        StringBuffer sb = new StringBuffer();

        boolean ok = appendSelectedContacts(null, recipientList, sb);

        if(sb.length() == 0)
        {
          // Alert -111 returns to previousDisplayable, which keeps the picker open.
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

          // With only the first item present, 'To' is appended at the end. Otherwise the search
          // starts at index 1, because item 0 is never the 'To' line.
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

            // The loop reached count without breaking, so no 'To' item exists yet.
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

          // The 'To' line is already updated when some contacts were dropped. Alert -92 then
          // returns to composeForm directly, not through returnToCompose.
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
          Link link;

          if(label != null && label.length() != 0)
          {
            link = new Link(label);

            if(link.phone != null && link.phone.length() != 0)
            {
              // Item 0 of phoneForm is the phone number TextField appended when the form is built.
              Item item = phoneForm.get(0);
              ((TextField)item).setString(link.phone);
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
    else if(cmd == cmdAddContact)
    {
      // A null editedItem together with cmdAddContact makes Save create a new contact instead of
      // editing one.
      editedItem = null;
      currentCommand = cmdAddContact;
      showContactEditor(pickerSource, displayable);
    }
  }

  private void onFilteredListCommand(Command c)
  {
    if(c == cmdCancel)
    {
      display.setCurrent(letterMenu);
    }
    else if(c == cmdDone)
    {
      // The letter list's selection is applied before returning to the source list.
      applySelection(letterList);
      display.setCurrent(letterSourceList);
    }
  }

  private void onLetterMenuCommand(Command c)
  {
    if(c == cmdBack)
    {
      display.setCurrent(letterSourceList);
    }
    else if(c == cmdSelect || (c == List.SELECT_COMMAND && !settings.selectShowsMenu))
    {
      String pattern = letterMenu.getString(letterMenu.getSelectedIndex());

      letterList = new ListScreen(pattern, singleSelect ? List.EXCLUSIVE : List.MULTIPLE);

      Link link;
      String label;
      int index;

      // show all contacts that match the chosen letter, keeping their selection
      for(int i = 0, j = letterSourceList.size(); i < j; i++)
      {
        link = new Link(letterSourceList.getString(i));

        if(matchesContact(pattern, link))
        {
          label = link.label();
          index = letterList.append(label, null);

          if(letterSourceList.isSelected(i))
          {
            letterList.setSelectedIndex(index, true);
          }
        }
      }

      letterList.setCommandListener(this);
      letterList.addCommand(cmdCancel);
      letterList.addCommand(cmdDone);
      display.setCurrent(letterList);
    }
  }

  // returns to the screen that belongs to the alert just dismissed
  private void showForAlertType()
  {
    // Each alert type decides which screen follows its dismissal; an unlisted type falls back to
    // previousDisplayable.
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
        // lastElement throws when pages is empty, so these alert types need at least one page
        // pushed.
        Page page = (Page)pages.lastElement();
        display.setCurrent(page.screen);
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
        display.setCurrent(previousDisplayable);
      break;

      case -106:
      case -99:
        returnToCompose();
      break;

      case -101:
      case -60:
        display.setCurrent(homeList);
      break;

      case -92:
        display.setCurrent(composeForm);
      break;

      case -90:
      {
        Page page = (Page)pages.lastElement();
        display.setCurrent(page.screen);
      }
      break;

      case -89:
        if(fromCompose)
        {
          // With no contacts yet, the user goes straight to adding one.
          if(contacts.size() == 0)
          {
            // there are no contacts yet
            commandAction(cmdAddContact, contactsList);
          }
          else
          {
            commandAction(cmdSelect, homeList);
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
        display.setCurrent(resultList);
      break;

      case -82:
        display.setCurrent(detailList);
      break;

      case -81:
        display.setCurrent(resultList);
      break;

      case -79:
        display.setCurrent(phoneReturn);
      break;

      case -78:
        // The alert returns to home when the front page entry is selected, otherwise to the
        // subreddit screen.
        if(isSelectedIndex(frontPageIndex))
        {
          display.setCurrent(homeList);
        }
        else
        {
          display.setCurrent(subredditScreen);
        }
      break;

      case -77:
        display.setCurrent(menuScreen);
      break;

      case -61:
        display.setCurrent(optionsForm);
      break;

      default:
        display.setCurrent(previousDisplayable);
      break;
    }
  }

  /**
   * Opens "redditc" without creating it, so a missing store yields no contacts. Any failure ends
   * loading silently and keeps the contacts read so far. The field order here must match
   * storeRecord: name, phone, email, useCount, lastUsed.
   */
  private static void loadRecords(RecordComparator rc, Vector vector)
  {
    RecordStore store = null;
    RecordEnumeration e = null;

    try
    {
      store = RecordStore.openRecordStore("redditc", false);

      e = store.enumerateRecords(null, rc, false);

      Link link;
      int id;
      DataInputStream stream;
      byte[] buff;

      while(e.hasNextElement())
      {
        id = e.nextRecordId();

        buff = store.getRecord(id);
        stream = new DataInputStream(new ByteArrayInputStream(buff));

        (link = new Link()).recordId = id;
        link.name = stream.readUTF();
        link.phone = stream.readUTF();
        
        try
        {
          // these fields may be missing from shorter records,
          // in which case reading fails and is ignored
          link.email = stream.readUTF();
          link.useCount = stream.readInt();
          link.lastUsed = stream.readLong();
        }
        catch(Exception ignore)
        {
        }
        
        vector.addElement(link);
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
   * Null fields are written as "" so that every readUTF in loadRecords succeeds; such fields load
   * back as "" rather than null. writeUTF fails on a string over 65535 encoded bytes, and then
   * nothing is stored.
   */
  private static void storeRecord(Link link)
  {
    boolean ok = true;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(baos);

    try
    {
      if(link.name == null)
      {
        stream.writeUTF("");
      }
      else
      {
        stream.writeUTF(link.name);
      }

      if(link.phone == null)
      {
        stream.writeUTF("");
      }
      else
      {
        stream.writeUTF(link.phone);
      }

      if(link.email == null)
      {
        stream.writeUTF("");
      }
      else
      {
        stream.writeUTF(link.email);
      }

      stream.writeInt(link.useCount);
      stream.writeLong(link.lastUsed);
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

        // A recordId of -1 marks a contact that has never been stored; addRecord's new id is kept
        // so the next save overwrites it.
        if(link.recordId != -1)
        {
          // overwrite previous record
          store.setRecord(link.recordId, buff, 0, buff.length);
        }
        else
        {
          link.recordId = store.addRecord(buff, 0, buff.length);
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
    if(cmd == cmdCancel)
    {
      // Without a return screen, Cancel goes to the contacts list, or home when that list is
      // empty.
      if(editorReturn == null)
      {
        if(contactsList.size() == 0)
        {
          display.setCurrent(homeList);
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
    else if(cmd == cmdSave)
    {
      Link link;
      if(currentCommand == cmdAddContact)
      {
        link = new Link();
      }
      else
      {
        // otherwise update existing contact
        link = (Link)editedItem;
      }

      // Form field order is name, email, phone, which differs from the stored order of name,
      // phone, email.
      link.name = ((TextField)contactForm.get(0)).getString();
      link.email = ((TextField)contactForm.get(1)).getString();
      link.phone = ((TextField)contactForm.get(2)).getString();

      // Alert -91 returns to previousDisplayable, so the contact is neither stored nor added.
      if((link.email == null || link.email.length() == 0) &&
         (link.phone == null || link.phone.length() == 0))
      {
        showAlert((byte)-91, (byte)3, "You must specify at least an email address "+
                   "or phone number for each contact");
        return;
      }

      // Storing first gives a new contact its record id before it joins the contacts vector.
      storeRecord(link);
      
      if(currentCommand == cmdAddContact)
      {
        // add to list of contacts
        contacts.addElement(link);
      }

      showContacts();

      int index = -1;
      if(editorNext == null)
      {
        display.setCurrent(contactsList);
        return;
      }
      else
      {
        // need to add in contact to list
        String label = link.label();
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

  private void showTweetForm(Displayable source, Displayable dest, boolean postTweet)
    {
        tweetFrom = source;
        tweetTo = dest;
        tweetForm = createForm("Twitter");

        if(postTweet)
        {
            tweetForm.addCommand(cmdDone);
        }
        else
        {
            tweetForm.addCommand(cmdSave);
        }

        tweetForm.addCommand(cmdCancel);
        tweetForm.append(createTextField("Twitter username or email: ", settings.twitterUser, 64, TextField.ANY));
        tweetForm.setCommandListener(this);
        display.setCurrent(tweetForm);
    }

  private void placeCall(String number)
  {
    try
    {
      // Any exception from the tel: request, including an unsupported scheme, ends in an alert
      // that returns to previousDisplayable.
      platformRequest("tel:"+number);
    }
    catch(Exception e)
    {
      showAlert((byte)-113, (byte)3, // no error sound
        "Unable to place this phone call");
    }
  }

  /**
   * Each call moves the first selected entry found after the leading run of selected entries to
   * index 0, then recurses. With A,B,C,D and B,D selected, the first call gives B,A,C,D and the
   * second gives D,B,A,C. The selected entries end up in reverse order, and the recursion depth
   * equals the number of moves.
   */
  private void moveSelectedToTop(ListScreen ls)
  {
    if(ls != null)
    {
      int k = ls.size();

      if(k > 0)
      {
        boolean[] flags = new boolean[k];

        // Stays -1 if getSelectedFlags throws, so the list is left unchanged.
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
          // k is reused here as the list length, replacing the selected count.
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

  private void onMainMenuCommand(Command cmd)
  {
    // When select does not open a menu, selecting a contact edits it.
    if(cmd == List.SELECT_COMMAND && !settings.selectShowsMenu)
    {
		// edit contact
		cmd = cmdEdit;
    }

    currentCommand = cmd;

    editedItem = null;

    contactForm = null;

    // Dropping the old form and edited item first lets this collection reclaim them.
    System.gc();

    if(cmd == cmdNewContact)
    {
      editedItem = null;
      showContactEditor(null, null);
    }
    else if(cmd == cmdEdit)
    {
      // This lookup relies on contacts and contactsList sharing the same order.
      editedItem = contacts.elementAt(contactsList.getSelectedIndex());
      showContactEditor(null, null);
    }
    else if(cmd == cmdDelete)
    {
      Link link = (Link)contacts.elementAt(contactsList.getSelectedIndex());
      String s = fillTemplate("Are you sure you want to delete '%1'?", link.label());

      showConfirm((byte)2, s);
    }
    else if(cmd == cmdBack)
    {
      // back to list from contacts
      display.setCurrent(homeList);
    }
    else if(cmd == cmdCallPhone)
    {
      Link link = (Link)contacts.elementAt(contactsList.getSelectedIndex());

      if(link.phone == null || link.phone.length() == 0)
      {
        showAlert((byte)-114, (byte)3, // no error sound
          fillTemplate("Missing phone number for contact: '%1'", link.label()));
      }
      else
      {
        phoneReturn = display.getCurrent();

        phoneForm = createForm("Phone");

        TextField f = createTextField("Phone #: ", link == null ? null : link.phone, 32, TextField.PHONENUMBER);
        phoneForm.append(f);

        startPhoneEntry(phoneForm, true, link);
        phoneForm.addCommand(cmdMessagePhone);
        phoneForm.addCommand(cmdCallPhone);
        phoneForm.addCommand(cmdCancel);
        phoneForm.setCommandListener(this);
        display.setCurrent(phoneForm);
      }
    }
    else if(cmd == cmdSendMessage)
    {
      Link contact = (Link)contacts.elementAt(contactsList.getSelectedIndex());

      // When neither sender exists, no alert is shown and nothing happens.
      if(hasContactInfo(contact))
      {
        openContactAction(contact, null, null, null);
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
    else if(cmd == cmdCall)
    {
      openCallMenu(false);
    }
    else if(cmd == cmdDetails)
    {
      detailList = null;
      editedItem = contacts.elementAt(contactsList.getSelectedIndex());
      resetEvents();
      showEditForm();
    }
  }

  private void onPhoneCommand(Command c)
  {
    if(c == cmdCancel)
    {
      display.setCurrent(phoneReturn);
    }
    else if(c == cmdMessagePhone)
    {
      sendToContact();
    }
    else if(c == cmdCallPhone)
    {
      String phone;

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
   * The count and timestamp, in milliseconds, are updated on the matching stored contact, not on
   * the link passed in, and are saved at once.
   */
  private void recordUse(Link link)
  {
    Link link2;

    if((link2 = findMatch(link, contacts)) != null)
    {
      link2.useCount++;
      link2.lastUsed = new Date().getTime();
      storeRecord(link2);
    }
  }

  private void openCapture()
  {
    if(settings.capturePhotos)
    {
      captureLocator = "capture://image";
    }
    else
    {
      captureLocator = "capture://video";
    }

    // The camera command is passed only until the application is marked loaded.
    captureScreen = new DialogForm(display, captureLocator, composeForm, false, cacheStore, loaded ? null : cameraCommand);
    captureScreen.setCommandListener(this);

    display.setCurrent(captureScreen);

    String error;

    // a non-null result is the reason the capture could not start
    if((error = captureScreen.startCapture()) != null)
    {
      showAlert((byte)-106, (byte)3, error);
    }
    else
    {
      display.setCurrent(captureScreen);
    }
  }
}
