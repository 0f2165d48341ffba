/*
 * Stand-in applet host, not a browser: no Java plug-in or appletviewer runs here.
 * It reads the first <applet> tag of an HTML page, hosts the applet in a Frame,
 * prints the pages that the applet asks to open, and plays the page's script:
 * each line on standard input calls one public method of the applet.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
	static {
		// A browser accepts javascript: URLs, which the applet builds when no script bridge answers
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL url) throws IOException {
				throw new IOException("no script engine for " + url);
			}
		});
	}
	URL documentBase, codeBase;
	String code;
	int width, height;
	Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	Applet applet;
	Frame frame;

	public AppletViewer(String page) throws IOException {
		documentBase = new File(page).exists() ? new File(page).toURI().toURL() : new URL(page);
		String html;
		try(InputStream in = documentBase.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		if(!tag.find()) {
			throw new IOException("no <applet> tag in " + page);
		}
		Map<String, String> attributes = attributes(tag.group(1));
		code = attributes.get("code").replaceFirst("\\.class$", "");
		width = Integer.parseInt(attributes.get("width"));
		height = Integer.parseInt(attributes.get("height"));
		codeBase = new URL(documentBase, attributes.getOrDefault("codebase", ".").replaceFirst("([^/])$", "$1/"));
		Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
		while(param.find()) {
			attributes = attributes(param.group(1));
			params.put(attributes.get("name"), attributes.get("value"));
		}
	}
	static Map<String, String> attributes(String text) {
		Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(text);
		while(m.find()) {
			map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
		}
		return map;
	}
	public Applet open() throws ReflectiveOperationException {
		applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(width, height));
		frame = new Frame(documentBase.toString());
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
		return applet;
	}
	public void call(String line) {
		List<String> words = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while(m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		try {
			for(Method method : applet.getClass().getMethods()) {
				Class<?> types[] = method.getParameterTypes();
				if(!words.isEmpty() && method.getName().equals(words.get(0)) && types.length == words.size() - 1) {
					Object args[] = new Object[types.length];
					for(int i = 0; i < types.length; i++) {
						String word = words.get(i + 1);
						args[i] = types[i] == int.class ? (Object)Integer.valueOf(word) : types[i] == boolean.class ? (Object)Boolean.valueOf(word) : word;
					}
					method.invoke(applet, args);
					return;
				}
			}
			System.out.println("error: no method for " + line);
		} catch(InvocationTargetException e) {
			System.out.println("error: " + e.getCause());
		} catch(Exception e) {
			System.out.println("error: " + e);
		}
	}
	public static void main(String args[]) throws Exception {
		AppletViewer viewer = new AppletViewer(args[0]);
		viewer.open();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null) {
			viewer.call(line);
		}
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	/**
	 * The requested size is ignored here, whereas the JDK appletviewer resizes the applet's window
	 * to it.
	 */
	public void appletResize(int width, int height) {}

	// AppletContext
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * Always null here, while the JDK appletviewer looks up an applet of that name on the same
	 * page.
	 */
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(List.of(applet)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
	/**
	 * Printed to standard output here instead of shown in the viewer window's status line.
	 */
	public void showStatus(String status) { System.out.println("status: " + status); }
	/**
	 * Streams are discarded here and getStream always returns null, whereas the JDK appletviewer
	 * keeps each stream by its key.
	 */
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
