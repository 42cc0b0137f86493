/*
 * Opens one local image page by calling openUrl on the UI thread, as a bookmark's Visit does, and
 * drives its image and media items through Image Ops and the save flow. Each test starts where the
 * previous one left off. Files under web serve as the gateway's copies: tests compare them with
 * the source resources, delete some to reach the error paths, and restore one. Saved files are
 * read from the emulator's file system folder. Clearing PicoReddit.loader shows that the Save
 * entries disappear.
 */
package com.weldatec.PicoReddit;

import static com.weldatec.PicoReddit.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Images and page media: Image Ops (Fullsize, Zoom, Save, OCR) on a page's image, and saving a
 * page's media through the file module.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImagesTest
{
	static final String PAGE = "http://example.com/images/";

	@BeforeClass
	public static void openThePage() throws Exception
	{
		start();
		waitFor("PicoReddit");
		// as a bookmark's Visit opens a page
		onUi(() -> call("openUrl", PAGE, true, (byte) 0, true));
		// loaded waits until the page's ticker is gone before the tests use the page.
		loaded("Pictures");
	}

	@Test
	public void a_imageOpensImageOpsWithTheEntriesItsFlagsAllowAndCancelReturnsToThePage() throws Exception
	{
		pressItem("Image");
		assertEquals("Fullsize\nZoom\nSave\nOCR\n", text(waitFor("Image Ops")));
		key("Cancel");
		assertSame(top().form, waitFor("Pictures"));
	}

	@Test
	public void b_fullsizeShowsTheImageBytesWithBackSaveAndShare() throws Exception
	{
		pressItem("Image");
		waitFor("Image Ops");
		select("Fullsize");
		ImageView view = (ImageView) waitFor("sign.png");
		// Fullsize shows exactly the bytes of the gateway file.
		assertArrayEquals(bytes("sign.png"), view.data);
		assertEquals("[Save, Back, Share]", labels(view).toString());
		key("Share");
		assertTrue(text(waitFor("Share What")).startsWith("Image\n"));
		key("Back");
		waitFor("sign.png");
		key("Back");
		waitFor("Image Ops");
	}

	@Test
	public void c_zoomShowsTheImageEnlargedOnAZoomImagePageWhoseImageOffersSave() throws Exception
	{
		select("Zoom");
		Form zoom = loaded("Zoom Image");
		// The zoomed image is 240 pixels wide.
		assertEquals(240, ((ImageItem) zoom.get(0)).getImage().getWidth());
		pressItem("Save");
		assertEquals("file:///c/sign.png", ((TextBox) waitFor("Save as")).getString());
		key("Ok");
		dismiss();
		waitFor("Zoom Image");
		// The saved file is larger than the source, so Save on this page stores the zoomed image,
		// not the original bytes.
		assertTrue(saved("sign.png").length > bytes("sign.png").length);
		key("Back");
		waitFor("Image Ops");
	}

	@Test
	public void d_saveStoresTheImageOnThePhonesFileSystem() throws Exception
	{
		select("Save");
		waitFor("Save as");
		key("Ok");
		dismiss();
		waitFor("Image Ops");
		assertArrayEquals(bytes("sign.png"), saved("sign.png"));
	}

	@Test
	public void e_ocrReadsTheImageInTheChosenLanguageAndBackFromTheLanguagesStartsNoRequest() throws Exception
	{
		select("OCR");
		waitFor("Document language");
		key("Back");
		waitFor("Image Ops");
		// Back from the language list leaves the loader thread unstarted.
		assertEquals(Thread.State.NEW, ((Thread) get("loaderThread")).getState());
		select("OCR");
		List languages = (List) waitFor("Document language");
		// Chooses the seventh entry of the language list.
		languages.setSelectedIndex(6, true);
		key("Ok");
		assertTrue(text(loaded("OCR Results")).contains("HELLO"));
		key("Back");
		waitFor("Image Ops");
		key("Cancel");
		waitFor("Pictures");
		// After Cancel, the page's URL is current again.
		assertEquals(PAGE, get("currentUrl"));
	}

	@Test
	public void f_fullsizeSaysWhyWhenTheGatewayHasNoImage() throws Exception
	{
		// Deleting the gateway's copy makes Fullsize fail.
		new File(web, "example.com/images/sign.png").delete();
		pressItem("Image");
		waitFor("Image Ops");
		select("Fullsize");
		assertEquals("Failed to display image in fullsize mode\n", text(waitFor("Error")));
		key("Ok");
		assertSame(top().form, waitFor("Pictures"));
	}

	@Test
	public void g_mediaSaveFetchesTheBytesAndSavesThemOrSaysWhyWhenTheGatewayHasNone() throws Exception
	{
		pressItem("Select link");
		waitFor("Media");
		key("Save");
		assertEquals("file:///c/song.mp3", ((TextBox) waitFor("Save as")).getString());
		key("Ok");
		dismiss();
		// No ticker on the Media screen means the save has finished.
		assertNull(waitFor("Media").getTicker());
		assertArrayEquals(bytes("song.mp3"), saved("song.mp3"));
		new File(web, "example.com/images/song.mp3").delete();
		key("Save");
		assertEquals("Unable to load this URL\n", text(waitFor("Error")));
		key("Ok");
		// After the error, the screen titled with the media URL is the top page's form.
		assertSame(top().form, waitFor(PAGE + "song.mp3"));
	}

	@Test
	public void h_withoutTheFileModuleNoSaveIsOffered() throws Exception
	{
		// Puts back the image deleted in an earlier test, copied from the source resources.
		Files.copy(new File("src/test/resources/web/example.com/images/sign.png").toPath(), new File(web, "example.com/images/sign.png").toPath());
		// With the loader cleared, neither Image Ops nor the image view offers Save.
		PicoReddit.loader = null;
		onUi(() -> call("openUrl", PAGE, true, (byte) 0, true));
		loaded("Pictures");
		pressItem("Image");
		assertEquals("Fullsize\nZoom\nOCR\n", text(waitFor("Image Ops")));
		select("Fullsize");
		assertEquals("[Back, Share]", labels(waitFor("sign.png")).toString());
	}

	@Test
	public void i_anAnimatedImageShowsItsFramesInTurn() throws Exception
	{
		onUi(() -> call("openUrl", PAGE, true, (byte) 0, true));
		loaded("Pictures");
		AnimatedImage animation = (AnimatedImage) top().animations.elementAt(0);
		// Two frames, the second with a delay of 200. Twelve samples 50 ms apart, about 600 ms in
		// all, should catch both frames.
		assertEquals(2, animation.count);
		assertEquals(200, animation.delays[1]);
		java.util.Set<Object> shown = new java.util.HashSet<Object>();
		for (int sample = 0; sample < 12; sample++)
		{
			shown.add(animation.imageItem.getImage());
			Thread.sleep(50);
		}
		assertEquals(2, shown.size());
	}

	static void onUi(Callable<Object> task) throws Exception
	{
		// Wraps any checked exception so the Callable can run as the Runnable that ui takes.
		ui(() -> {
			try
			{
				task.call();
			} catch (Exception failed)
			{
				throw new RuntimeException(failed);
			}
		});
	}

	/** Waits for the page with this title to finish loading. */
	static Form loaded(String title) throws Exception
	{
		Form page = (Form) waitFor(title);
		// Polls up to 200 times, 50 ms apart (about ten seconds), for the ticker to clear. The
		// form is returned even if the ticker is still there.
		for (int tries = 0; tries < 200 && page.getTicker() != null; tries++)
		{
			Thread.sleep(50);
		}
		return page;
	}

	/** Dismisses the file module's alert, as its timeout does in the window. */
	static void dismiss() throws Exception
	{
		waitFor("Info");
		// Phone.key is named in full because the local key(String) hides every statically imported
		// method named key.
		Phone.key(Alert.DISMISS_COMMAND);
	}

	/** Gives the command with this label to the listener of the screen on show. */
	static void key(String label) throws Exception
	{
		Displayable screen = current();
		for (Command command : commands(screen))
		{
			if (command.getLabel().equals(label))
			{
				Phone.key(command);
				return;
			}
		}
		// Fails with the screen's title and command labels when no label matches.
		fail("no command " + label + " on " + screen.getTitle() + " " + labels(screen));
	}

	static byte[] bytes(String name) throws Exception
	{
		return Files.readAllBytes(new File("src/test/resources/web/example.com/images", name).toPath());
	}

	static byte[] saved(String name) throws Exception
	{
		// The phone's c: root maps to this folder under web.
		return Files.readAllBytes(new File(web, "phone/.microemulator/filesystem/c/" + name).toPath());
	}
}
