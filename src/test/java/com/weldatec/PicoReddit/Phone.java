package com.weldatec.PicoReddit;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet in MicroEmulator (headless, record stores in memory) against the gateway
 * stand-in, which answers from a copy of src/test/resources/web; commands are given the way the
 * phone gives them, on the UI thread. Each test class runs in its own JVM (see pom.xml).
 */
class Phone
{
	static PicoReddit midlet;
	static File web;
	static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static synchronized PicoReddit start() throws Exception
	{
		if (midlet == null)
		{
			web = Files.createTempDirectory("web").toFile();
			copy(Paths.get("src/test/resources/web"), web.toPath());
			int port;
			try (ServerSocket free = new ServerSocket(0))
			{
				port = free.getLocalPort();
			}
			gateway.Gateway.main(new String[] { "" + port, web.getPath() });
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + port);
			System.setProperty("java.awt.headless", "true");
			System.setProperty("user.home", new File(web, "phone").getPath());
			System.setProperty("com.weldatec.contacts.file", new File(web, "phone/contacts.txt").getPath());
			final PrintStream console = System.out;
			System.setOut(new PrintStream(printed, true)
			{
				public void println(String line)
				{
					super.println(line);
					console.println(line);
				}
			});
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
					PicoReddit.class.getName() });
			midlet = (PicoReddit) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	private static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file))
				{
					Files.createDirectories(target);
				} else
				{
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * The page on top of the page stack.
	 */
	static BrowsePage top() throws Exception
	{
		return (BrowsePage) ((Vector) get("pages")).lastElement();
	}

	/**
	 * Waits until the screen with this title is shown.
	 */
	static Displayable waitFor(String title) throws InterruptedException
	{
		for (int tries = 0; tries < 200; tries++)
		{
			Displayable shown = current();
			if (shown != null && title.equals(shown.getTitle()))
			{
				Thread.sleep(100);
				return current();
			}
			Thread.sleep(50);
		}
		fail("expected \"" + title + "\" on screen, not \"" + (current() == null ? null : current().getTitle()) + "\": " + text(current()));
		return null;
	}

	/**
	 * The texts of a form's string items, or the rows of a list, one a line.
	 */
	static String text(Displayable screen)
	{
		StringBuffer text = new StringBuffer();
		if (screen instanceof Form)
		{
			Form form = (Form) screen;
			for (int index = 0; index < form.size(); index++)
			{
				Item item = form.get(index);
				if (item instanceof StringItem)
				{
					text.append(item.getLabel() == null ? "" : item.getLabel()).append(((StringItem) item).getText()).append('\n');
				}
			}
		} else if (screen instanceof List)
		{
			for (int index = 0; index < ((List) screen).size(); index++)
			{
				text.append(((List) screen).getString(index)).append('\n');
			}
		}
		return text.toString();
	}

	static Object get(String name) throws Exception
	{
		return field(name).get(midlet);
	}

	static void set(String name, Object value) throws Exception
	{
		field(name).set(midlet, value);
	}

	private static Field field(String name) throws NoSuchFieldException
	{
		Field field = PicoReddit.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Command command(String name) throws Exception
	{
		return (Command) get(name);
	}

	/**
	 * Gives the command, by its field's name, to the screen on show.
	 */
	static void press(String commandName) throws Exception
	{
		press(command(commandName));
	}

	static void press(final Command command) throws Exception
	{
		final Displayable screen = current();
		ui(new Runnable()
		{
			public void run()
			{
				midlet.commandAction(command, screen);
			}
		});
	}

	/**
	 * Gives the command to the screen on show through its own listener (an alert's, the loader's,
	 * the stand-ins' screens).
	 */
	static void key(Command command) throws Exception
	{
		Displayable screen = current();
		Method method = Displayable.class.getDeclaredMethod("getCommandListener");
		method.setAccessible(true);
		CommandListener listener = (CommandListener) method.invoke(screen);
		ui(() -> listener.commandAction(command, screen));
	}

	/**
	 * The commands of the screen.
	 */
	@SuppressWarnings("unchecked")
	static Vector<Command> commands(Displayable screen) throws Exception
	{
		Method method = Displayable.class.getDeclaredMethod("getCommands");
		method.setAccessible(true);
		return (Vector<Command>) method.invoke(screen);
	}

	/**
	 * The labels of the screen's commands.
	 */
	static Vector<String> labels(Displayable screen) throws Exception
	{
		Vector<String> labels = new Vector<String>();
		for (Command command : commands(screen))
		{
			labels.add(command.getLabel());
		}
		return labels;
	}

	/**
	 * Moves the selection of the list on show to the row and presses the select key.
	 */
	static void select(String row) throws Exception
	{
		List list = (List) current();
		for (int index = 0; index < list.size(); index++)
		{
			if (list.getString(index).equals(row))
			{
				list.setSelectedIndex(index, true);
				press(List.SELECT_COMMAND);
				return;
			}
		}
		fail("no row \"" + row + "\" in " + list.getTitle() + ": " + text(list));
	}

	/**
	 * Gives its command to the first item of the top page whose command has this label.
	 */
	static void pressItem(String label) throws Exception
	{
		pressItem(label, item -> true);
	}

	/**
	 * Gives its command to the first item of the top page whose command has this label and that is
	 * wanted, as the phone gives an item command.
	 */
	static void pressItem(String label, Predicate<Item> wanted) throws Exception
	{
		for (Object each : top().items)
		{
			PageItem found = (PageItem) each;
			if (found.command != null && found.command.getLabel().equals(label) && wanted.test(found.item))
			{
				Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
				listener.setAccessible(true);
				ItemCommandListener given = (ItemCommandListener) listener.invoke(found.item);
				ui(() -> given.commandAction(found.command, found.item));
				return;
			}
		}
		fail("no item command " + label);
	}

	/**
	 * Runs the task on the UI thread, as commands run, and waits for it.
	 */
	static void ui(final Runnable task) throws Exception
	{
		final Throwable[] thrown = new Throwable[1];
		final Object done = new Object();
		synchronized (done)
		{
			Display.getDisplay(midlet).callSerially(new Runnable()
			{
				public void run()
				{
					try
					{
						task.run();
					} catch (Throwable failure)
					{
						thrown[0] = failure;
					}
					synchronized (done)
					{
						done.notify();
					}
				}
			});
			done.wait(10000);
		}
		if (thrown[0] != null)
		{
			throw new AssertionError(thrown[0]);
		}
	}

	/**
	 * Calls a method of the MIDlet by its name and argument count.
	 */
	static Object call(String name, Object... arguments) throws Exception
	{
		for (Method method : PicoReddit.class.getDeclaredMethods())
		{
			if (method.getName().equals(name) && method.getParameterTypes().length == arguments.length)
			{
				method.setAccessible(true);
				try
				{
					return method.invoke(midlet, arguments);
				} catch (InvocationTargetException failure)
				{
					throw (Exception) failure.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
