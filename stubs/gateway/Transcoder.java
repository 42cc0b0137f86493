// A stand-in for the vendor's transcoding gateway, answering from a folder: turns an HTML page into the MIDlet's page tag stream.
package gateway;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns an HTML string into a stream of tagged binary records on the given DataOutputStream in two
 * passes: first it splits the page into text, start-tag and end-tag tokens, then it walks them in
 * order. Text is collected into runs that share one bold/italic style, and link or option text is
 * held until its element closes; a pending new-line flag carries block breaks into the next
 * record. Handlers that read ahead (title, script, button, textarea, radio groups, labels) mark
 * the tokens they consume as used so the walk skips them. When the walk ends, any open link is
 * closed, leftover text is flushed, and an end record is written for each form still open.
 */
final class Transcoder
{
	/**
	 * A token: kind 0 text, 1 start tag, 2 end tag.
	 */
	static final class Tok
	{
		int kind;
		String name;
		String text;
		Map<String, String> attrs = new HashMap<String, String>();
		boolean used;

		String a(String k)
		{
			String v = attrs.get(k);
			return v == null ? "" : v;
		}
	}

	private static final String BLOCKS = " p div br li ul ol dl dt dd tr table blockquote pre hr center section article header footer nav h1 h2 h3 h4 h5 h6 ";
	private final Gateway gw;
	private final String base;
	private final boolean images;
	private final DataOutputStream o;
	private final StringBuilder run = new StringBuilder();
	private int runStyle, bold, italic, forms;
	private boolean nl;
	// The open <a href>, absolute
	private String href;
	// A link that opens outside (target="_blank") is a block link, which the MIDlet hands to the
	// phone
	private String blockHref;
	private boolean tel, linkEmitted;
	private int linkStyle;
	// Non-null inside a link
	private StringBuilder linkText;
	// Non-null inside a <select>
	private List<String[]> options;
	private String selectName, optValue;
	private boolean selectMultiple, optSelected;
	private StringBuilder optText;

	Transcoder(Gateway gw, String base, boolean images, DataOutputStream o)
	{
		this.gw = gw;
		this.base = base;
		this.images = images;
		this.o = o;
	}

	/**
	 * Writes the tag stream of the page; a non-empty fragment gives the jump (tag 17) first.
	 */
	void run(String html, String fragment) throws IOException
	{
		if (fragment != null && fragment.length() > 0)
		{
			o.writeByte(17);
			o.writeUTF("#" + fragment);
		}
		List<Tok> toks = tokenize(html);
		for (int i = 0; i < toks.size(); i++)
		{
			Tok t = toks.get(i);
			if (t.used)
			{
				continue;
			}
			if (t.kind == 0)
			{
				text(t.text);
			} else if (t.kind == 1)
			{
				start(t, toks, i);
			} else
			{
				end(t.name);
			}
		}
		endLink();
		flushRun();
		while (forms-- > 0)
		{
			o.writeByte(12);
		}
	}

	// Tokenizer
	static List<Tok> tokenize(String s)
	{
		List<Tok> list = new ArrayList<Tok>();
		int i = 0, n = s.length();
		while (i < n)
		{
			int lt = s.indexOf('<', i);
			if (lt < 0)
			{
				lt = n;
			}
			if (lt > i)
			{
				list.add(textTok(s.substring(i, lt)));
			}
			if (lt >= n)
			{
				break;
			}
			if (s.startsWith("<!--", lt))
			{
				int e = s.indexOf("-->", lt + 4);
				i = e < 0 ? n : e + 3;
				continue;
			}
			char c1 = lt + 1 < n ? s.charAt(lt + 1) : ' ';
			if (c1 == '!' || c1 == '?')
			{
				int e = s.indexOf('>', lt);
				i = e < 0 ? n : e + 1;
				continue;
			}
			boolean end = c1 == '/';
			int j = lt + (end ? 2 : 1), k = j;
			while (k < n && Character.isLetterOrDigit(s.charAt(k)))
			{
				k++;
			}
			if (k == j)
			{
				list.add(textTok("<"));
				i = lt + 1;
				continue;
			}
			Tok t = new Tok();
			t.kind = end ? 2 : 1;
			t.name = s.substring(j, k).toLowerCase();
			i = k;
			while (i < n && s.charAt(i) != '>')
			{
				if (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/')
				{
					i++;
					continue;
				}
				int a = i;
				while (i < n && !Character.isWhitespace(s.charAt(i)) && "=>".indexOf(s.charAt(i)) < 0)
				{
					i++;
				}
				String name = s.substring(a, i).toLowerCase(), val = "";
				while (i < n && Character.isWhitespace(s.charAt(i)))
				{
					i++;
				}
				if (i < n && s.charAt(i) == '=')
				{
					i++;
					while (i < n && Character.isWhitespace(s.charAt(i)))
					{
						i++;
					}
					if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\''))
					{
						int e = s.indexOf(s.charAt(i), i + 1);
						if (e < 0)
						{
							e = n;
						}
						val = s.substring(i + 1, e);
						i = Math.min(n, e + 1);
					} else
					{
						int a2 = i;
						while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>')
						{
							i++;
						}
						val = s.substring(a2, i);
					}
				}
				t.attrs.put(name, decode(val));
			}
			i = Math.min(n, i + 1);
			list.add(t);
			if (!end && " script style title textarea ".contains(" " + t.name + " "))
			{
				// Raw text up to the end tag
				int e = s.toLowerCase().indexOf("</" + t.name, i);
				if (e < 0)
				{
					e = n;
				}
				list.add(textTok(s.substring(i, e)));
				i = e;
			}
		}
		return list;
	}

	private static Tok textTok(String s)
	{
		Tok t = new Tok();
		t.text = s;
		return t;
	}

	static String decode(String s)
	{
		if (s.indexOf('&') < 0)
		{
			return s;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int e = c == '&' ? s.indexOf(';', i) : -1;
			String r = e > i + 1 && e - i < 12 ? entity(s.substring(i + 1, e)) : null;
			if (r == null)
			{
				b.append(c);
			} else
			{
				b.append(r);
				i = e;
			}
		}
		return b.toString();
	}

	private static String entity(String n)
	{
		try
		{
			if (n.startsWith("#x") || n.startsWith("#X"))
			{
				return new String(Character.toChars(Integer.parseInt(n.substring(2), 16)));
			}
			if (n.startsWith("#"))
			{
				return new String(Character.toChars(Integer.parseInt(n.substring(1))));
			}
		} catch (RuntimeException e)
		{
			return null;
		}
		String[] t = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ", "copy", "\u00a9",
				"reg", "\u00ae", "mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "laquo", "\u00ab", "raquo", "\u00bb", "euro", "\u20ac"};
		for (int i = 0; i < t.length; i += 2)
		{
			if (t[i].equals(n))
			{
				return t[i + 1];
			}
		}
		return null;
	}

	private static String collapse(String s)
	{
		return s.replaceAll("\\s+", " ");
	}

	// Walker
	private int style()
	{
		return (bold > 0 ? 1 : 0) | (italic > 0 ? 2 : 0);
	}

	private void text(String raw) throws IOException
	{
		String s = collapse(decode(raw));
		if (options != null)
		{
			if (optText != null)
			{
				optText.append(s);
			}
			return;
		}
		if (linkText != null)
		{
			linkText.append(s);
			return;
		}
		if (s.trim().length() == 0 && run.length() == 0)
		{
			return;
		}
		if (run.length() > 0 && style() != runStyle)
		{
			flushRun();
		}
		if (run.length() == 0)
		{
			runStyle = style();
		}
		run.append(s);
	}

	private void flushRun() throws IOException
	{
		String s = run.toString().trim();
		run.setLength(0);
		if (s.length() == 0)
		{
			return;
		}
		// Keeps each writeUTF well below 64 KB
		for (int i = 0; i < s.length(); i += 8000)
		{
			o.writeByte(1);
			o.writeByte(runStyle);
			o.writeUTF((nl ? "\n" : "") + s.substring(i, Math.min(s.length(), i + 8000)));
			nl = false;
		}
	}

	/**
	 * A block boundary: the next element starts on a new line.
	 */
	private void block() throws IOException
	{
		flushRun();
		flushLinkText();
		nl = true;
	}

	/**
	 * Before an element that is not text: flush text and give it the pending new line.
	 */
	private void beforeItem() throws IOException
	{
		flushRun();
		flushLinkText();
		if (nl)
		{
			o.writeByte(1);
			o.writeByte(0);
			o.writeUTF("\n");
			nl = false;
		}
	}

	private void anchor(String name) throws IOException
	{
		if (name.length() == 0)
		{
			return;
		}
		flushRun();
		flushLinkText();
		o.writeByte(15);
		o.writeUTF(name);
	}

	private void link(String text, String target, int style) throws IOException
	{
		o.writeByte(4);
		o.writeBoolean(target.equals(blockHref));
		o.writeUTF(Gateway.cut((nl ? "\n" : "") + text));
		o.writeUTF(Gateway.cut(target));
		o.writeByte(style);
		nl = false;
	}

	private void flushLinkText() throws IOException
	{
		if (linkText == null)
		{
			return;
		}
		String s = linkText.toString().trim();
		linkText.setLength(0);
		if (s.length() == 0)
		{
			return;
		}
		linkEmitted = true;
		if (tel)
		{
			beforeItem();
			o.writeByte(13);
			o.writeUTF(Gateway.cut(s));
			o.writeUTF(href);
		} else
		{
			link(s, href, linkStyle);
		}
	}

	private void endLink() throws IOException
	{
		if (linkText == null)
		{
			return;
		}
		flushLinkText();
		// A link with no text: the MIDlet shows the target
		if (!linkEmitted)
		{
			if (tel)
			{
				beforeItem();
				o.writeByte(13);
				o.writeUTF(href.substring(4));
				o.writeUTF(href);
			} else
			{
				link("", href, linkStyle);
			}
		}
		linkText = null;
		href = null;
	}

	private void start(Tok t, List<Tok> toks, int i) throws IOException
	{
		String n = t.name;
		anchor(t.a("id"));
		if (n.equals("a"))
		{
			anchor(t.a("name"));
			String h = t.a("href").trim();
			if (h.length() == 0 || h.toLowerCase().startsWith("javascript:"))
			{
				return;
			}
			endLink();
			flushRun();
			tel = h.toLowerCase().startsWith("tel:");
			href = tel ? h : Gateway.resolve(base, h);
			linkText = new StringBuilder();
			linkEmitted = false;
			linkStyle = style();
			blockHref = "_blank".equals(t.a("target")) ? href : null;
		} else if (n.equals("b") || n.equals("strong"))
		{
			bold++;
		} else if (n.equals("i") || n.equals("em") || n.equals("cite"))
		{
			italic++;
		} else if (BLOCKS.contains(" " + n + " "))
		{
			block();
			if (n.length() == 2 && n.charAt(0) == 'h' && Character.isDigit(n.charAt(1)))
			{
				bold++;
			}
			if (n.equals("li"))
			{
				text("- ");
			}
		} else if (n.equals("td") || n.equals("th"))
		{
			text(" ");
		} else if (n.equals("title") || n.equals("script") || n.equals("style"))
		{
			Tok next = i + 1 < toks.size() ? toks.get(i + 1) : null;
			if (next != null && next.kind == 0)
			{
				next.used = true;
				String title = collapse(decode(next.text)).trim();
				if (n.equals("title") && title.length() > 0)
				{
					o.writeByte(5);
					o.writeUTF(Gateway.cut(title));
				}
				// A script's alert('...') is a server alert (tag 20), without a title
				java.util.regex.Matcher alert = java.util.regex.Pattern.compile("alert\\(\\s*['\"](.*?)['\"]\\s*\\)").matcher(title);
				if (n.equals("script") && alert.find())
				{
					o.writeByte(20);
					o.writeInt(0);
					o.writeUTF(alert.group(1));
				}
			}
		} else if (n.equals("meta") && t.a("http-equiv").equalsIgnoreCase("refresh") && t.a("content").indexOf("url=") != -1)
		{
			// A refresh to another URL: the URL the MIDlet asks the phone to open (tag 9)
			o.writeByte(9);
			o.writeUTF(Gateway.resolve(base, t.a("content").substring(t.a("content").indexOf("url=") + 4).trim()));
		} else if (n.equals("img"))
		{
			image(t);
		} else if (n.equals("embed") || n.equals("audio") || n.equals("video") || n.equals("source"))
		{
			if (t.a("src").length() == 0)
			{
				return;
			}
			String url = Gateway.resolve(base, t.a("src"));
			beforeItem();
			link("Media: " + url.substring(url.lastIndexOf('/') + 1), url, 0);
		} else if (n.equals("form"))
		{
			endLink();
			flushRun();
			String action = t.a("action").trim();
			action = action.length() == 0 ? Gateway.strip(base) : Gateway.resolve(base, action);
			o.writeByte(10);
			o.writeUTF(action);
			o.writeBoolean(t.a("method").equalsIgnoreCase("post"));
			// Tag 10 starts a new line by itself
			nl = false;
			forms++;
		} else if (n.equals("input"))
		{
			input(t, toks, i);
		} else if (n.equals("button"))
		{
			StringBuilder label = new StringBuilder();
			for (int j = i + 1; j < toks.size() && !(toks.get(j).kind == 2 && toks.get(j).name.equals("button")); j++)
			{
				if (toks.get(j).kind == 0)
				{
					label.append(decode(toks.get(j).text));
				}
				toks.get(j).used = true;
			}
			String type = t.a("type").toLowerCase();
			if (type.length() == 0 || type.equals("submit"))
			{
				submit(t.a("name"), collapse(label.toString()).trim().length() > 0 ? collapse(label.toString()).trim() : t.a("value"));
			}
		} else if (n.equals("textarea"))
		{
			Tok next = i + 1 < toks.size() ? toks.get(i + 1) : null;
			String init = "";
			if (next != null && next.kind == 0)
			{
				next.used = true;
				init = Gateway.cut(decode(next.text));
				if (init.startsWith("\n"))
				{
					init = init.substring(1);
				}
			}
			beforeItem();
			o.writeByte(11);
			o.writeByte(1);
			o.writeUTF(t.a("name"));
			o.writeInt(Math.max(1000, init.length()));
			o.writeUTF(init);
			o.writeBoolean(true);
		} else if (n.equals("select"))
		{
			endLink();
			flushRun();
			options = new ArrayList<String[]>();
			selectName = t.a("name");
			selectMultiple = t.attrs.containsKey("multiple");
		} else if (n.equals("option") && options != null)
		{
			endOption();
			optText = new StringBuilder();
			optValue = t.attrs.get("value");
			optSelected = t.attrs.containsKey("selected");
		}
	}

	private void end(String n) throws IOException
	{
		if (n.equals("a"))
		{
			endLink();
		} else if (n.equals("b") || n.equals("strong"))
		{
			bold = Math.max(0, bold - 1);
		} else if (n.equals("i") || n.equals("em") || n.equals("cite"))
		{
			italic = Math.max(0, italic - 1);
		} else if (BLOCKS.contains(" " + n + " "))
		{
			block();
			if (n.length() == 2 && n.charAt(0) == 'h' && Character.isDigit(n.charAt(1)))
			{
				bold = Math.max(0, bold - 1);
			}
		} else if (n.equals("form") && forms > 0)
		{
			endLink();
			flushRun();
			o.writeByte(12);
			forms--;
			nl = true;
		} else if (n.equals("option"))
		{
			endOption();
		} else if (n.equals("select") && options != null)
		{
			endOption();
			List<String[]> opts = options;
			options = null;
			beforeItem();
			o.writeByte(16);
			o.writeInt(opts.size());
			if (opts.size() > 0)
			{
				o.writeBoolean(selectMultiple);
				o.writeUTF(selectName);
				for (String[] op : opts)
				{
					o.writeUTF(op[0]);
					o.writeUTF(op[1]);
					o.writeBoolean(op[2] != null);
				}
			}
		}
	}

	private void endOption()
	{
		if (optText == null)
		{
			return;
		}
		String label = optText.toString().trim();
		options.add(new String[] {label, optValue != null ? optValue : label, optSelected ? "" : null});
		optText = null;
	}

	private void image(Tok t) throws IOException
	{
		String src = t.a("src"), alt = t.a("alt").trim();
		if (src.length() == 0)
		{
			return;
		}
		String url = Gateway.resolve(base, src);
		java.util.List<Object[]> frames = images ? gw.frames(url) : null;
		if (frames != null)
		{
			// An animated image: the MIDlet shows its frames in turn, each for its delay
			beforeItem();
			o.writeByte(3);
			o.writeBoolean(true);
			o.writeBoolean(false);
			o.writeUTF(url);
			o.writeUTF(href != null && !tel ? href : "");
			o.writeInt(frames.size());
			for (Object[] frame : frames)
			{
				o.writeInt((Integer) frame[0]);
				o.writeInt(((byte[]) frame[1]).length);
				o.write((byte[]) frame[1]);
			}
			if (href != null)
			{
				linkEmitted = true;
			}
			return;
		}
		byte[] png = images ? gw.png(url) : null;
		// Images off or not found: at most the alt text, so a link keeps its text
		if (png == null)
		{
			if (alt.length() > 0 && (images || linkText != null))
			{
				text(" " + alt + " ");
			}
			return;
		}
		beforeItem();
		o.writeByte(3);
		o.writeBoolean(false);
		o.writeBoolean(false);
		o.writeInt(png.length);
		o.write(png);
		o.writeUTF(url);
		o.writeUTF(href != null && !tel ? href : "");
		if (href != null)
		{
			linkEmitted = true;
		}
	}

	private void input(Tok t, List<Tok> toks, int i) throws IOException
	{
		String type = t.a("type").toLowerCase(), name = t.a("name"), value = t.a("value");
		if (type.equals("hidden"))
		{
			o.writeByte(11);
			o.writeByte(4);
			o.writeUTF(name);
			o.writeUTF(value);
			o.writeUTF("");
			return;
		}
		if (type.equals("submit"))
		{
			submit(name, value);
			return;
		}
		if (type.equals("image"))
		{
			byte[] png = images ? gw.png(Gateway.resolve(base, t.a("src"))) : null;
			if (png == null)
			{
				submit(name, t.a("alt"));
				return;
			}
			beforeItem();
			o.writeByte(11);
			o.writeByte(3);
			o.writeBoolean(true);
			o.writeInt(png.length);
			o.write(png);
			o.writeUTF(t.a("alt"));
			return;
		}
		if (type.equals("checkbox") || type.equals("radio"))
		{
			List<String[]> opts = new ArrayList<String[]>();
			opts.add(new String[] {name, value.length() > 0 ? value : "on", label(t, toks, i), t.attrs.containsKey("checked") ? "" : null});
			// The radio group of this name, in this form
			for (int j = i + 1; type.equals("radio") && j < toks.size(); j++)
			{
				Tok u = toks.get(j);
				if (u.kind == 2 && u.name.equals("form"))
				{
					break;
				}
				if (u.kind == 1 && u.name.equals("input") && !u.used && u.a("type").equalsIgnoreCase("radio") && u.a("name").equals(name))
				{
					u.used = true;
					opts.add(new String[] {name, u.a("value").length() > 0 ? u.a("value") : "on", label(u, toks, j),
							u.attrs.containsKey("checked") ? "" : null});
				}
			}
			beforeItem();
			o.writeByte(11);
			o.writeByte(type.equals("radio") ? 5 : 7);
			o.writeInt(opts.size());
			for (String[] op : opts)
			{
				o.writeUTF(op[0]);
				o.writeUTF(op[1]);
				o.writeUTF(op[2]);
				o.writeBoolean(op[3] != null);
			}
			o.writeUTF("");
			return;
		}
		if (type.equals("reset") || type.equals("button") || type.equals("file"))
		{
			return;
		}
		int max = 256;
		try
		{
			max = Integer.parseInt(t.a("maxlength").trim());
		} catch (NumberFormatException e)
		{
			// Keeps the default
		}
		max = Math.max(Math.max(max, 1), value.length());
		beforeItem();
		o.writeByte(11);
		o.writeByte(type.equals("password") ? 2 : 1);
		o.writeUTF(name);
		o.writeInt(max);
		o.writeUTF(value);
		if (!type.equals("password"))
		{
			o.writeBoolean(true);
		}
	}

	/**
	 * The label of a checkbox or radio: the text right after it, else its value.
	 */
	private static String label(Tok t, List<Tok> toks, int i)
	{
		Tok next = i + 1 < toks.size() ? toks.get(i + 1) : null;
		if (next != null && next.kind == 0 && !next.used)
		{
			String s = collapse(decode(next.text)).trim();
			if (s.length() > 0)
			{
				next.used = true;
				return s;
			}
		}
		return t.a("value").length() > 0 ? t.a("value") : t.a("name");
	}

	/**
	 * A text submit button (tag 11 type 3, no image): name, size 0, initial = label, then
	 * submitName = label and submitValue = the HTML name, so that the MIDlet's query
	 * ("submitValue=submitName") sends name=label as a browser does.
	 */
	private void submit(String name, String label) throws IOException
	{
		if (label.length() == 0)
		{
			label = "Submit";
		}
		beforeItem();
		o.writeByte(11);
		o.writeByte(3);
		o.writeBoolean(false);
		o.writeUTF(name);
		o.writeInt(0);
		o.writeUTF(label);
		o.writeUTF(label);
		o.writeUTF(name);
	}
}
