package com.weldatec.PicoReddit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * One request to the gateway. The MIDlet writes the request's fields, then starts the thread; it
 * posts the action code, the flags and the fields to settings.serverString, reads the whole answer
 * and hands it to the handler on the UI thread, which reads the answer's fields. While it runs its
 * message is on screen with Stop.
 */
public class FetchThread extends Thread implements CommandListener
{
	private Display display;
	private ActionHandler handler;
	private byte mode;
	private Displayable previous;
	private Form waitForm;
	private ByteArrayOutputStream request = new ByteArrayOutputStream();
	private DataOutputStream writer = new DataOutputStream(request);
	private byte[] answer;
	private DataInputStream reader;
	private HttpConnection connection;
	private volatile boolean cancelled;

	public FetchThread(Display display, ActionHandler handler, byte mode, boolean always, boolean isNew, byte pageKind,
			boolean isCached, String url, boolean zoomMode, String message)
	{
		this.display = display;
		this.handler = handler;
		this.mode = mode;
		waitForm = new Form("Please wait");
		waitForm.append(new Gauge(message == null ? "Loading..." : message, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		waitForm.addCommand(PicoReddit.stopCommand);
		waitForm.setCommandListener(this);
		try
		{
			// The header of every request; the fields the MIDlet writes follow it
			writer.writeByte(mode);
			writer.writeBoolean(always);
			writer.writeBoolean(isNew);
			writer.writeByte(pageKind);
			writer.writeBoolean(isCached);
			writer.writeUTF(url == null ? "" : url);
			writer.writeBoolean(zoomMode);
		} catch (IOException cannotHappen)
		{
		}
	}

	public void writeString(String value)
	{
		try
		{
			writer.writeUTF(value);
		} catch (IOException cannotHappen)
		{
		}
	}

	public void writeInt(int value)
	{
		try
		{
			writer.writeInt(value);
		} catch (IOException cannotHappen)
		{
		}
	}

	public void writeBoolean(boolean value)
	{
		try
		{
			writer.writeBoolean(value);
		} catch (IOException cannotHappen)
		{
		}
	}

	public void run()
	{
		previous = display.getCurrent();
		display.setCurrent(waitForm);
		OutputStream out = null;
		InputStream in = null;
		try
		{
			byte[] body = request.toByteArray();
			connection = (HttpConnection) Connector.open(PicoReddit.settings.serverString, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Content-Length", "" + body.length);
			out = connection.openOutputStream();
			out.write(body);
			out.flush();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				throw new IOException("The server answered " + connection.getResponseCode());
			}
			in = connection.openInputStream();
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				received.write(buffer, 0, count);
			}
			answer = received.toByteArray();
			// Sent and received bytes count in the figures of Statistics
			PicoReddit.settings.totalBytes += body.length + answer.length;
			PicoReddit.settings.monthBytes += body.length + answer.length;
		} catch (Exception failed)
		{
			if (!cancelled)
			{
				final Alert alert = new Alert("Error", "Unable to connect: " + failed.getMessage(), null, AlertType.ERROR);
				alert.setTimeout(3000);
				// Queued after the request screen, which the emulator shows later than an alert
				display.callSerially(new Runnable()
				{
					public void run()
					{
						display.setCurrent(alert, previous);
					}
				});
			}
			return;
		} finally
		{
			close(out, in);
		}
		if (!cancelled)
		{
			reader = new DataInputStream(new ByteArrayInputStream(answer));
			// The answer is handled from the screen the request came from; setCurrent is queued, so it
			// comes before the handler
			display.setCurrent(previous);
			display.callSerially(new Runnable()
			{
				public void run()
				{
					handler.handleAction(mode);
				}
			});
		}
	}

	private void close(OutputStream out, InputStream in)
	{
		try
		{
			if (out != null)
			{
				out.close();
			}
			if (in != null)
			{
				in.close();
			}
			if (connection != null)
			{
				connection.close();
			}
		} catch (IOException ignored)
		{
		}
	}

	/**
	 * A cancelled request hands nothing on; the connection is closed so a blocked read ends.
	 */
	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
		if (cancelled)
		{
			close(null, null);
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Stop
		setCancelled(true);
		display.setCurrent(previous);
		handler.requestStopped();
	}

	public String readString() throws IOException
	{
		return reader.readUTF();
	}

	public int readInt() throws IOException
	{
		return reader.readInt();
	}

	public boolean readBoolean() throws IOException
	{
		return reader.readBoolean();
	}

	public byte readByte() throws IOException
	{
		return reader.readByte();
	}

	public byte[] readBytes(int length) throws IOException
	{
		byte[] data = new byte[length];
		reader.readFully(data);
		return data;
	}

	/**
	 * The answer as a saved page keeps it: the kind byte, 64 bytes for the title, then the answer.
	 */
	public byte[] getCachedData()
	{
		byte[] data = new byte[65 + answer.length];
		data[0] = mode;
		System.arraycopy(answer, 0, data, 65, answer.length);
		return data;
	}
}
