// A stand-in for the vendor's transcoding gateway, answering from a folder: the HTTP server, the request decoding and the actions.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Usage: java gateway.Gateway PORT FOLDER. The resource at http://HOST/PATH is the file
 * FOLDER/HOST/PATH.
 */
public final class Gateway implements HttpHandler
{
	private static final String MEDIA = " mp3 wav mid midi amr aac m4a ogg 3gp mp4 ";
	private static final String IMAGES = " png jpg jpeg gif bmp wbmp ";
	private static final String[] LANGS = {"Bulgarian", "bul", "Chinese (Traditional)", "chi_tra", "Chinese (Simplified)", "chi_sim",
			"Czech", "ces", "Danish", "dan", "Dutch", "nld", "English", "eng", "Finnish", "fin", "French", "fra", "German", "deu",
			"Greek", "ell", "Hungarian", "hun", "Indonesian", "ind", "Italian", "ita", "Japanese", "jpn",
			"Korean", "kor", "Latvian", "lav", "Norwegian", "nor", "Polish", "pol", "Portuguese", "por", "Romanian", "ron",
			"Russian", "rus", "Slovakian", "slk", "Slovenian", "slv", "Spanish", "spa", "Swedish", "swe", "Turkish", "tur",
			"Ukrainian", "ukr", "Vietnamese", "vie"};
	private final File root;
	private final PrintStream log;

	Gateway(File root) throws IOException
	{
		this.root = root;
		this.log = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("usage: java gateway.Gateway PORT FOLDER");
			System.exit(2);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 16);
		server.createContext("/", new Gateway(new File(args[1]).getCanonicalFile()));
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public void handle(HttpExchange ex) throws IOException
	{
		byte[] answer;
		try
		{
			answer = answer(readAll(ex.getRequestBody()), ex.getRequestMethod() + " " + ex.getRequestURI());
		} catch (Exception e)
		{
			say("? " + q(ex.getRequestMethod() + " " + ex.getRequestURI()) + " error=" + q(e.toString()));
			answer = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		if (answer.length > 0)
		{
			ex.getResponseBody().write(answer);
		}
		ex.close();
	}

	private byte[] answer(byte[] body, String via) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		byte mode = in.readByte();
		in.readBoolean();
		boolean images = in.readBoolean();
		byte kind = in.readByte();
		boolean cached = in.readBoolean();
		String referrer = in.readUTF();
		boolean zoom = in.readBoolean();
		String url = null, s1 = null, s2 = null;
		int i1 = 0, i2 = 0;
		StringBuilder f = new StringBuilder();
		switch (mode)
		{
			case 31:
			case 23:
				url = in.readUTF();
				break;
			case 29:
				url = in.readUTF();
				i1 = in.readInt();
				i2 = in.readInt();
				f.append(" offset=" + i1 + " pageSize=" + i2);
				break;
			case 32:
				s1 = in.readUTF();
				url = in.readUTF();
				f.append(" title=" + q(s1));
				break;
			case 5:
				url = in.readUTF();
				if (url.startsWith("event://"))
				{
					int n = in.readInt();
					f.append(" forms=" + n);
					for (int k = 0; k < n; k++)
					{
						f.append(" form" + k + "=" + q(in.readUTF()) + ":" + q(in.readUTF()));
					}
				}
				break;
			case 10:
				url = in.readUTF();
				s1 = in.readUTF();
				f.append(" body=" + q(s1));
				break;
			case 17:
				f.append(" flag=" + in.readBoolean());
				url = in.readUTF();
				break;
			case 18:
				f.append(" flag=" + in.readBoolean());
				url = in.readUTF();
				s1 = in.readUTF();
				f.append(" language=" + q(s1));
				break;
			case 30:
				s1 = in.readUTF();
				s2 = in.readUTF();
				f.append(" account=" + q(s1) + " text=" + q(s2));
				break;
			default:
				break;
		}
		say(mode + " " + (url == null ? "-" : q(url)) + f + " imagesOn=" + images + " pageKind=" + kind + " cached=" + cached
				+ " referrer=" + q(referrer) + " zoom=" + zoom + " via=" + q(via));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		switch (mode)
		{
			case 31:
			{
				File start = new File(root, "start.png");
				o.writeByte(0);
				if (start.isFile())
				{
					byte[] b = Files.readAllBytes(start.toPath());
					o.writeBoolean(false);
					o.writeBoolean(false);
					o.writeInt(b.length);
					o.write(b);
				} else
				{
					o.writeBoolean(true);
				}
				o.writeUTF("");
				o.writeUTF("");
				break;
			}
			case 29:
				feed(o, url, i1, i2);
				break;
			case 5:
				if (zoom)
				{
					zoomPage(o, url);
				} else
				{
					page(o, url, images, null);
				}
				break;
			case 32:
				page(o, url, images, null);
				break;
			case 10:
				page(o, url, images, s1);
				break;
			case 17:
			case 23:
			{
				byte[] b = mode == 17 ? png(url) : read(url);
				o.writeBoolean(b != null);
				if (b != null)
				{
					o.writeInt(b.length);
					o.write(b);
				}
				break;
			}
			case 18:
				ocr(o, url, s1);
				break;
			case 30:
				say("TWEET account=" + s1 + " text=" + s2);
				o.writeByte(5);
				o.writeUTF("Tweet Results");
				text(o, 0, "The tweet of " + s1 + " was posted:");
				text(o, 0, "\n" + s2);
				break;
			default:
				break;
		}
		o.flush();
		return bytes.toByteArray();
	}

	// Pages
	private void page(DataOutputStream o, String url, boolean images, String received) throws IOException
	{
		File file = file(url);
		String ext = ext(file);
		if (file == null)
		{
			o.writeByte(5);
			o.writeUTF("Error");
			text(o, 0, "The URL " + url + " was not found.");
		} else if (MEDIA.contains(" " + ext + " "))
		{
			o.writeByte(14);
			o.writeUTF(strip(url));
		} else if (IMAGES.contains(" " + ext + " "))
		{
			byte[] png = images ? png(url) : null;
			if (png != null)
			{
				image(o, png, strip(url), "");
			} else
			{
				text(o, 0, images ? "This image cannot be shown." : "Images are turned off.");
			}
		} else
		{
			String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			if (!ext.startsWith("htm") && !html.trim().startsWith("<"))
			{
				html = "<pre>" + html.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</pre>";
			}
			int h = url.indexOf('#');
			new Transcoder(this, strip(url), images, o).run(html, h < 0 ? null : url.substring(h + 1));
		}
		if (received != null)
		{
			text(o, 0, "\nReceived: " + received);
		}
	}

	private void zoomPage(DataOutputStream o, String url) throws IOException
	{
		BufferedImage src = decode(read(url));
		if (src == null)
		{
			o.writeByte(5);
			o.writeUTF("Error");
			text(o, 0, "The image " + url + " was not found.");
			return;
		}
		BufferedImage big = new BufferedImage(src.getWidth() * 2, src.getHeight() * 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = big.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, big.getWidth(), big.getHeight(), null);
		g.dispose();
		image(o, encode(big), url, url);
	}

	private void ocr(DataOutputStream o, String url, String label) throws IOException
	{
		o.writeByte(5);
		o.writeUTF("OCR Results");
		String lang = null;
		for (int i = 0; i < LANGS.length; i += 2)
		{
			if (LANGS[i].equals(label))
			{
				lang = LANGS[i + 1];
			}
		}
		byte[] png = png(url);
		if (lang == null)
		{
			text(o, 0, "OCR failed: the language " + label + " is not supported.");
			return;
		}
		if (png == null)
		{
			text(o, 0, "OCR failed: the image " + url + " was not found.");
			return;
		}
		File img = File.createTempFile("gw-ocr", ".png"), err = File.createTempFile("gw-ocr", ".err");
		try
		{
			Files.write(img.toPath(), png);
			ProcessBuilder pb = new ProcessBuilder("tesseract", img.getPath(), "stdout", "-l", lang);
			pb.redirectError(err);
			pb.environment().put("OMP_THREAD_LIMIT", "1");
			Process p;
			try
			{
				p = pb.start();
			} catch (IOException e)
			{
				text(o, 0, "OCR failed: tesseract is not installed.");
				return;
			}
			String out = new String(readAll(p.getInputStream()), "UTF-8");
			if (!p.waitFor(120, TimeUnit.SECONDS))
			{
				p.destroy();
				text(o, 0, "OCR failed: tesseract timed out.");
				return;
			}
			String msg = new String(Files.readAllBytes(err.toPath()), "UTF-8");
			if (p.exitValue() != 0)
			{
				text(o, 0, msg.contains("Failed loading language") || msg.contains("Error opening data file")
						? "OCR failed: the " + label + " language data (" + lang + ") of tesseract is not installed."
						: "OCR failed: " + msg.trim());
				return;
			}
			boolean any = false;
			for (String line : out.split("\n"))
			{
				line = line.replaceAll("[\\p{Cntrl}]", "").trim();
				if (line.length() > 0)
				{
					text(o, 0, (any ? "\n" : "") + line);
					any = true;
				}
			}
			if (!any)
			{
				text(o, 0, "No text was found in the image.");
			}
		} catch (InterruptedException e)
		{
			text(o, 0, "OCR failed: interrupted.");
		} finally
		{
			img.delete();
			err.delete();
		}
	}

	private void feed(DataOutputStream o, String url, int offset, int size) throws IOException
	{
		File file = file(url);
		if (file == null)
		{
			return;
		}
		NodeList items;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setExpandEntityReferences(false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			items = dbf.newDocumentBuilder().parse(file).getElementsByTagNameNS("*", "item");
		} catch (Exception e)
		{
			say("! feed " + q(url) + " " + q(e.toString()));
			return;
		}
		for (int i = Math.max(0, offset), n = 0; i < items.getLength() && (size <= 0 || n < size); i++, n++)
		{
			Element item = (Element) items.item(i);
			String link = resolve(url, child(item, "link")), comments = child(item, "comments");
			String thumb = null;
			NodeList t = item.getElementsByTagNameNS("*", "thumbnail");
			if (t.getLength() > 0)
			{
				thumb = ((Element) t.item(0)).getAttribute("url");
			}
			NodeList enc = item.getElementsByTagNameNS("*", "enclosure");
			for (int k = 0; thumb == null && k < enc.getLength(); k++)
			{
				if (((Element) enc.item(k)).getAttribute("type").startsWith("image"))
				{
					thumb = ((Element) enc.item(k)).getAttribute("url");
				}
			}
			byte[] png = thumb == null || thumb.length() == 0 ? null : png(resolve(url, thumb));
			o.writeUTF(cut(child(item, "title")));
			o.writeUTF(link);
			o.writeUTF(comments.length() > 0 ? resolve(url, comments) : link);
			o.writeBoolean(png != null);
			if (png != null)
			{
				o.writeInt(png.length);
				o.write(png);
			}
		}
	}

	private static String child(Element e, String name)
	{
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c instanceof Element && name.equals(c.getLocalName()) && c.getNamespaceURI() == null)
			{
				return c.getTextContent().trim();
			}
		}
		return "";
	}

	// Stream helpers
	static void text(DataOutputStream o, int style, String s) throws IOException
	{
		o.writeByte(1);
		o.writeByte(style);
		o.writeUTF(cut(s));
	}

	private static void image(DataOutputStream o, byte[] png, String link, String target) throws IOException
	{
		o.writeByte(3);
		o.writeBoolean(false);
		o.writeBoolean(false);
		o.writeInt(png.length);
		o.write(png);
		o.writeUTF(link);
		o.writeUTF(target);
	}

	static String cut(String s)
	{
		return s.length() > 8000 ? s.substring(0, 8000) : s;
	}

	// The folder

	/**
	 * The file for an http(s) URL, or null: no query or fragment, index.html for a folder, never
	 * outside the folder.
	 */
	File file(String url)
	{
		if (url == null)
		{
			return null;
		}
		url = strip(url);
		int q = url.indexOf('?');
		if (q >= 0)
		{
			url = url.substring(0, q);
		}
		String low = url.toLowerCase();
		int p = low.startsWith("http://") ? 7 : low.startsWith("https://") ? 8 : -1;
		if (p < 0)
		{
			return null;
		}
		int slash = url.indexOf('/', p);
		String host = slash < 0 ? url.substring(p) : url.substring(p, slash), path = slash < 0 ? "/" : url.substring(slash);
		host = host.substring(host.lastIndexOf('@') + 1);
		if (host.indexOf(':') >= 0)
		{
			host = host.substring(0, host.indexOf(':'));
		}
		try
		{
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
			if (path.endsWith("/"))
			{
				path += "index.html";
			}
			File f = new File(new File(root, host.toLowerCase()), path).getCanonicalFile();
			if (host.length() == 0 || !f.getPath().startsWith(root.getPath() + File.separator))
			{
				return null;
			}
			if (f.isDirectory())
			{
				f = new File(f, "index.html");
			}
			return f.isFile() ? f : null;
		} catch (Exception e)
		{
			return null;
		}
	}

	private static String ext(File f)
	{
		String n = f == null ? "" : f.getName().toLowerCase();
		return n.lastIndexOf('.') < 0 ? "" : n.substring(n.lastIndexOf('.') + 1);
	}

	byte[] read(String url)
	{
		File f = file(url);
		try
		{
			return f == null ? null : Files.readAllBytes(f.toPath());
		} catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * The image at the URL as PNG bytes, or null.
	 */
	byte[] png(String url)
	{
		byte[] b = read(url);
		if (b != null && b.length > 8 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
		{
			return b;
		}
		BufferedImage img = decode(b);
		return img == null ? null : encode(img);
	}

	/**
	 * The frames of an animated GIF at the URL, each a delay in milliseconds and the frame as PNG
	 * bytes, or null when the image is no GIF or has one frame.
	 */
	java.util.List<Object[]> frames(String url)
	{
		byte[] b = read(url);
		if (b == null || b.length < 6 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F')
		{
			return null;
		}
		try
		{
			javax.imageio.ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(b)));
			int count = reader.getNumImages(true);
			if (count < 2)
			{
				return null;
			}
			java.util.List<Object[]> frames = new java.util.ArrayList<Object[]>();
			for (int i = 0; i < count; i++)
			{
				Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				NodeList control = ((Element) tree).getElementsByTagName("GraphicControlExtension");
				// The GIF's delay is in hundredths of a second
				int delay = control.getLength() == 0 ? 0 : 10 * Integer.parseInt(((Element) control.item(0)).getAttribute("delayTime"));
				frames.add(new Object[] {delay, encode(reader.read(i))});
			}
			return frames;
		} catch (Exception e)
		{
			return null;
		}
	}

	private static BufferedImage decode(byte[] b)
	{
		try
		{
			return b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
		} catch (Exception e)
		{
			return null;
		}
	}

	private static byte[] encode(BufferedImage img)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			return ImageIO.write(img, "png", out) ? out.toByteArray() : null;
		} catch (Exception e)
		{
			return null;
		}
	}

	// URLs
	static String strip(String url)
	{
		int h = url.indexOf('#');
		return h < 0 ? url : url.substring(0, h);
	}

	static String resolve(String base, String href)
	{
		href = href.trim();
		if (href.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*"))
		{
			return href;
		}
		try
		{
			return new URL(new URL(base), href).toString();
		} catch (Exception e)
		{
			return href;
		}
	}

	// Misc
	private synchronized void say(String line)
	{
		log.println(line);
	}

	/**
	 * A log value: as it is when plain, else quoted with escapes.
	 */
	private static String q(String s)
	{
		if (s == null)
		{
			return "null";
		}
		if (s.length() > 0 && !s.matches(".*[\\s\"\\\\\\p{Cntrl}].*"))
		{
			return s;
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
		{
			if (c == '"' || c == '\\')
			{
				b.append('\\').append(c);
			} else if (c == '\n')
			{
				b.append("\\n");
			} else if (c < 32)
			{
				b.append(String.format("\\u%04x", (int) c));
			} else
			{
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
