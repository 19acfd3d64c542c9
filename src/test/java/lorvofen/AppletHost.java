/*
 * Hosts GeoICEApplet for tests. A static HttpServer on a free loopback port serves the stubs/site
 * folder, and each host acts as the applet's stub and its context. Parameters start from a home
 * view and a layer set source, and constructor arguments may replace them. showDocument calls are
 * recorded in shown for tests to read. Call start to run init and show the applet in a frame, then
 * close to dispose of the frame.
 */
package lorvofen;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

/**
 * Test host standing in for IcedTea-Web: serves stubs/site on localhost, hands the applet its
 * parameters and document base, and records the documents it shows.
 */
public class AppletHost implements AppletStub, AppletContext {
	/** The demo data site. */
	public static final File SITE = new File(System.getProperty("basedir", "."), "stubs/site");
	/**
	 * Started once by site and shared by every host; base is the URL prefix the server answers on.
	 */
	static HttpServer server;
	static String base;

	final Map<String, String> params = new HashMap<String, String>();
	final List<URL> shown = new ArrayList<URL>();
	URL documentBase;
	GeoICEApplet applet;
	JFrame frame;

	/**
	 * synchronized, so callers arriving together start only one server; later calls return the
	 * same base.
	 */
	public static synchronized String site() throws Exception {
		if (server == null) {
			Path root = SITE.toPath().toAbsolutePath();
			// Port 0 lets the system choose a free port, and a backlog of 0 takes the system
			// default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				// The path after the leading slash resolves under root; normalize folds away ..
				// segments, so the startsWith check refuses any path that leaves the folder.
				Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
				if (file.startsWith(root) && Files.isRegularFile(file)) {
					byte[] data = Files.readAllBytes(file);
					exchange.sendResponseHeaders(200, data.length);
					try (OutputStream os = exchange.getResponseBody()) { os.write(data); }
				} else {
					// A length of -1 sends a response with no body.
					exchange.sendResponseHeaders(404, -1);
				}
				// Closes the exchange on both the 200 path and the 404 path.
				exchange.close();
			});
			server.start();
			base = "http://localhost:" + server.getAddress().getPort() + "/";
		}
		return base;
	}

	AppletHost(String... nameValues) throws Exception {
		// Relative sources such as demo.gls resolve against this page at the site root.
		documentBase = new URL(site() + "geoice.html");
		params.put("source", "demo.gls");
		params.put("homeX", "381700");
		params.put("homeY", "6441900");
		params.put("homeScale", "4");
		// Arguments come in name and value pairs and are applied after the defaults, so they
		// replace them; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
	}

	/** Sizes the applet, runs init and shows it in a frame, as the plug-in does. */
	GeoICEApplet start() throws Exception {
		applet = new GeoICEApplet();
		applet.setStub(this);
		applet.setSize(1000, 700);
		// init runs on the calling thread before any frame exists; start runs on the event thread
		// once the frame is visible.
		applet.init();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("GeoICE");
			frame.add(applet);
			frame.setSize(1000, 700);
			frame.setVisible(true);
			applet.start();
		});
		return applet;
	}

	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	/**
	 * The code base is the same page URL, since one local site serves everything.
	 */
	public URL getCodeBase() { return documentBase; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return null; }
	public void showDocument(URL url) { shown.add(url); }
	public void showDocument(URL url, String target) { shown.add(url); }
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
