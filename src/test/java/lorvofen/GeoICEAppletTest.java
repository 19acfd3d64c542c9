/*
 * Drives GeoICEApplet inside an AppletHost and checks its fields, its Swing controls and the
 * painted map. Events are passed straight to the applet's listener methods on the event thread.
 * pixel repeats the applet's world-to-screen conversion, so tests can click and sample colours at
 * world points. map repaints up to 100 times, 100 ms apart, until the picture passes its check.
 * After each test the frame is disposed.
 */
package lorvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import lannebex.LayerTreeNode;

/**
 * The applet's jobs, run through GeoICEApplet in a test host on the demo site. Parcel P133 (lot
 * 28, x 381540..381940, y 6441570..6441990) is polygon 27 of parcels/tiles/0-0.shp, whose first
 * record is a null shape, so its record number is 28.
 */
public class GeoICEAppletTest {
	/**
	 * RGB values with alpha masked off, as rgb returns them: parcel edges are red, and the
	 * selection outline and the scale bar are black.
	 */
	static final int RED = 0xff0000, BLACK = 0x000000;
	AppletHost host;

	@After
	public void close() throws Exception {
		// host is null if no test started it, and frame is null if init threw before the frame was
		// made.
		if (host != null && host.frame != null) host.close();
	}

	GeoICEApplet start(String... params) throws Exception {
		host = new AppletHost(params);
		return host.start();
	}

	double zoom(GeoICEApplet a) {
		// The current pixel size in metres, taken from the root layer set's list at zoomIndex.
		return a.rootNode.getLayerSet().getPreferredPixelSizes().get(a.zoomIndex);
	}

	/** The panel pixel of a world point, as the applet converts them. */
	int[] pixel(GeoICEApplet a, double x, double y) {
		Rectangle r = a.renderPanel.getBounds();
		// World y grows upward and screen y downward, so y is subtracted from the centre. At 4 m a
		// pixel, a point 400 m east of the centre lands 100 px right of the middle.
		return new int[] {(int)Math.round((x - a.centreX) / zoom(a)) + r.width / 2,
			(int)Math.round((a.centreY - y) / zoom(a)) + r.height / 2};
	}

	/** Paints the map panel until the picture passes the check, and returns it. */
	BufferedImage map(GeoICEApplet a, Predicate<BufferedImage> check) throws Exception {
		BufferedImage img = null;
		for (int i = 0; i < 100; i++) {
			// A new TYPE_INT_RGB image on each pass, the panel's size, so no earlier picture can
			// pass the check.
			BufferedImage shot = new BufferedImage(a.renderPanel.getWidth(), a.renderPanel.getHeight(), BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> a.renderPanel.paint(shot.getGraphics()));
			img = shot;
			if (check.test(img)) return img;
			Thread.sleep(100);
		}
		// About ten seconds of tries before the test fails.
		throw new AssertionError("the map never showed what was expected");
	}

	int rgb(BufferedImage img, GeoICEApplet a, double x, double y) {
		int[] p = pixel(a, x, y);
		// Masks off alpha so the value can be compared with RED and BLACK.
		return img.getRGB(p[0], p[1]) & 0xffffff;
	}

	/** Delivers an event on the event thread, as the host does, so it cannot race the applet's painting. */
	static void onEdt(Runnable event) throws Exception {
		SwingUtilities.invokeAndWait(event);
	}

	void click(GeoICEApplet a, double x, double y) throws Exception {
		int[] p = pixel(a, x, y);
		onEdt(() -> {
			// Press and release at one point, both in one event-thread task, so nothing else runs
			// between them.
			a.mousePressed(new MouseEvent(a.renderPanel, MouseEvent.MOUSE_PRESSED, 0, 0, p[0], p[1], 1, false));
			a.mouseReleased(new MouseEvent(a.renderPanel, MouseEvent.MOUSE_RELEASED, 0, 0, p[0], p[1], 1, false));
		});
	}

	Map<String, Object> row(GeoICEApplet a) {
		Map<String, Object> row = new HashMap<String, Object>();
		JTable t = a.dataTable;
		for (int c = 0; c < t.getModel().getColumnCount(); c++) {
			// Keys are the model's column names, which the tests expect to be layer aliases such
			// as Parcel, and only row 0 is read.
			row.put(t.getModel().getColumnName(c), t.getModel().getValueAt(0, c));
		}
		return row;
	}

	/**
	 * Depth-first: each child is checked before its own children are searched.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container)child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void startShowsTreeAndHomeView() throws Exception {
		GeoICEApplet a = start();
		// The home parameters give centre 381700 at 4 m a pixel.
		assertEquals(381700, a.centreX, 0);
		assertEquals(4.0, zoom(a), 0);
		JTree tree = find(a.getContentPane(), JTree.class);
		assertEquals(4, tree.getRowCount());
		assertEquals("Environment", ((LayerTreeNode)tree.getPathForRow(2).getLastPathComponent()).getLayerSet().getTitle());
		assertEquals(4, a.rootNode.getVisibleRasterLayers().size()); // Wetlands is listed off
		// the parcels' red edges at P133's west side, and the scale bar's black half
		BufferedImage img = map(a, i -> rgb(i, a, 381540, 6441780) == RED);
		// at 4 m a pixel the bar is 1000 m, 250 px from 2/5 of the width, its right half black
		assertEquals(BLACK, img.getRGB(img.getWidth() * 2 / 5 + 200, img.getHeight() - 25) & 0xffffff);
	}

	@Test
	public void badLayerSetLeavesNoControls() throws Exception {
		// A feature layer file is not a layer set, so the applet is expected to add no controls
		// and leave rootNode null.
		GeoICEApplet a = start("source", "bores/bores.gtf");
		assertNull(a.rootNode);
		assertEquals(0, a.getContentPane().getComponentCount());
	}

	@Test
	public void zoomButtonsStepThePixelSizes() throws Exception {
		GeoICEApplet a = start();
		// Zooming in steps from 4 to 2, the finest size, and a second step stays at 2. Two steps
		// out from 2 reach 8, and the centre never moves.
		onEdt(() -> a.actionPerformed(new ActionEvent(a.zoomInButton, 0, "")));
		assertEquals(2.0, zoom(a), 0);
		onEdt(() -> a.actionPerformed(new ActionEvent(a.zoomInButton, 0, "")));
		assertEquals(2.0, zoom(a), 0);
		onEdt(() -> a.actionPerformed(new ActionEvent(a.zoomOutButton, 0, "")));
		onEdt(() -> a.actionPerformed(new ActionEvent(a.zoomOutButton, 0, "")));
		assertEquals(8.0, zoom(a), 0);
		assertEquals(381700, a.centreX, 0);
		assertEquals(6441900, a.centreY, 0);
		// the red edge of P133 moves to its place at 8 m a pixel
		map(a, i -> rgb(i, a, 381540, 6441780) == RED);
	}

	@Test
	public void wheelZoomKeepsThePointUnderTheCursor() throws Exception {
		GeoICEApplet a = start();
		// After the wheel goes from 4 m to 2 m, the point must stay on the same pixel, which means
		// the centre moves halfway toward it. A positive rotation zooms in and a negative one
		// zooms out.
		int[] p = pixel(a, 381540, 6441780);
		onEdt(() -> a.mouseWheelMoved(new MouseWheelEvent(a.renderPanel, MouseEvent.MOUSE_WHEEL, 0, 0, p[0], p[1], 0, false,
			MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		assertEquals(2.0, zoom(a), 0);
		assertEquals(p[0], pixel(a, 381540, 6441780)[0]);
		assertEquals(p[1], pixel(a, 381540, 6441780)[1]);
		onEdt(() -> a.mouseWheelMoved(new MouseWheelEvent(a.renderPanel, MouseEvent.MOUSE_WHEEL, 0, 0, p[0], p[1], 0, false,
			MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
		assertEquals(4.0, zoom(a), 0);
	}

	@Test
	public void dragPansTheMap() throws Exception {
		GeoICEApplet a = start();
		// Dragging from (100, 100) to (150, 80) moves the map 50 px right and 20 px up, so at 4 m
		// a pixel the centre moves 200 m west and 80 m south.
		onEdt(() -> a.mousePressed(new MouseEvent(a.renderPanel, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, false)));
		onEdt(() -> a.mouseDragged(new MouseEvent(a.renderPanel, MouseEvent.MOUSE_DRAGGED, 0, 0, 150, 80, 1, false)));
		onEdt(() -> a.mouseReleased(new MouseEvent(a.renderPanel, MouseEvent.MOUSE_RELEASED, 0, 0, 150, 80, 1, false)));
		assertEquals(381700 - 50 * 4, a.centreX, 0);
		assertEquals(6441900 - 20 * 4, a.centreY, 0);
		// A press and release with a drag between them selects nothing.
		assertNull(a.selectedFeature);
		map(a, i -> rgb(i, a, 381540, 6441780) == RED);
	}

	@Test
	public void coordinateLabelFollowsTheMouse() throws Exception {
		GeoICEApplet a = start();
		int[] p = pixel(a, 381000, 6442000);
		// 700 m west and 100 m north are exactly 175 px and 25 px at 4 m a pixel, so the label
		// shows the point unchanged.
		onEdt(() -> a.mouseMoved(new MouseEvent(a.renderPanel, MouseEvent.MOUSE_MOVED, 0, 0, p[0], p[1], 0, false)));
		assertEquals("(E, N): 381000, 6442000", a.coordLabel.getText());
	}

	@Test
	public void checkboxHidesALayerAndItsLegend() throws Exception {
		GeoICEApplet a = start();
		JTree tree = find(a.getContentPane(), JTree.class);
		// Row 0 is the parcels layer, and its legend makes the row taller than 30 px.
		Rectangle parcels = tree.getPathBounds(tree.getPathForRow(0));
		assertTrue(parcels.height > 30); // the legend stands under the title
		map(a, i -> rgb(i, a, 381540, 6441780) == RED);
		// Clicks near the row's top left corner and sends the event to every mouse listener on the
		// tree.
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.event.MouseListener l : tree.getMouseListeners())
				l.mouseClicked(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, parcels.x + 5, parcels.y + 5, 1, false));
		});
		assertFalse(((LayerTreeNode)tree.getPathForRow(0).getLastPathComponent()).isVisible());
		// Hiding the layer also drops its legend, so the row shrinks below 30 px.
		assertTrue(tree.getPathBounds(tree.getPathForRow(0)).height < 30);
		// The red edge must now be gone from the map.
		map(a, i -> rgb(i, a, 381540, 6441780) != RED);
	}

	@Test
	public void clickIdentifiesTheParcelAfterANullRecord() throws Exception {
		GeoICEApplet a = start();
		// 381740, 6441800 lies inside P133; the row is found through polygon 27's reference to row
		// 28, past the null first record.
		click(a, 381740, 6441800);
		Map<String, Object> row = row(a);
		assertEquals("P133", row.get("Parcel"));
		// Lot number is numeric, so the model gives a Double, 28.0.
		assertEquals(28.0, row.get("Lot number"));
		assertEquals("Conservation", row.get("Land use"));
		// A parcel selection shows an enabled report button, while the bore point test expects it
		// disabled.
		assertTrue(a.reportButton.isVisible() && a.reportButton.isEnabled());
		// outlined in black over the red edge
		map(a, i -> rgb(i, a, 381540, 6441780) == BLACK);
	}

	@Test
	public void clickNearABoreSelectsThePoint() throws Exception {
		GeoICEApplet a = start();
		// 20 m east and 12 m south of bore B202 are 5 px and 3 px at 4 m a pixel, and the bore is
		// still selected.
		click(a, 381260 + 20, 6441900 - 12);
		assertEquals("B202", row(a).get("Bore"));
		assertFalse(a.reportButton.isEnabled());
	}

	@Test
	public void reportSendsTheValuesOfEveryLayer() throws Exception {
		GeoICEApplet a = start();
		click(a, 381740, 6441800);
		// The report goes out through the context's showDocument, which the host records.
		onEdt(() -> a.actionPerformed(new ActionEvent(a.reportButton, 0, "")));
		assertEquals(1, host.shown.size());
		URL url = host.shown.get(0);
		assertEquals("/module/enviro", url.getPath());
		Map<String, String> q = new HashMap<String, String>();
		// Each value is URL-decoded, and the split limit of 2 keeps any = inside a value.
		for (String pair : url.getQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		// The reporter value is the selection URL for polygon 27, with the layer file's URL
		// encoded inside it.
		assertTrue(q.get("reporter").endsWith("/parcels/tiles/0-0.shp?featureClass=2&index=27&featureLayer="
			+ URLEncoder.encode(AppletHost.base + "parcels/parcels.gtf", "UTF-8")));
		for (String key : "remveg tuart tec rel drf fauna epp92 ccw rew otherwet esa dia bf waterways srt hmpass lmpass".split(" ")) {
			assertNotNull(key, q.get(key));
		}
		assertTrue(q.get("remveg"), q.get("remveg").contains("Karrakatta Complex 8.40 ha"));
		assertTrue(q.get("tuart"), q.get("tuart").contains("30% cover 8.40 ha"));
		assertEquals("12 - Banksia woodlands (SCP20a, Endangered)", q.get("tec"));
		// Areas carry two decimals, and several values are joined with semicolons, as in drf and
		// dia.
		assertEquals("4.20", q.get("rel"));
		assertEquals("2033 - R;2034 - P3", q.get("drf"));
		assertEquals("1.51", q.get("ccw"));
		assertEquals("1043 - Old Camp (Registered, Artefacts);2077 - Creek Line (Lodged, Mythological)", q.get("dia"));
		assertEquals("387 - Tuart and Banksia bushland", q.get("bf"));
		assertEquals("6.72", q.get("hmpass"));
		assertEquals("10.08", q.get("lmpass"));
	}

	@Test
	public void selectLayerParameterCentresOnTheParcel() throws Exception {
		// The centre becomes the middle of P133's bounds: (381540 + 381940) / 2 = 381740 and
		// (6441570 + 6441990) / 2 = 6441780.
		GeoICEApplet a = start("selectLayer", URLEncoder.encode("parcels/tiles/0-0.shp?featureClass=2&index=27", "UTF-8"));
		assertEquals(381740, a.centreX, 0);
		assertEquals(6441780, a.centreY, 0);
		assertEquals(27, a.selectedFeature.getIndex());
		map(a, i -> rgb(i, a, 381540, 6441780) == BLACK);
	}

	@Test
	public void badSelectLayerKeepsTheHomeView() throws Exception {
		// A trailing % is not a complete escape; the test expects no selection and the home view.
		GeoICEApplet a = start("selectLayer", "parcels/tiles/0-0.shp?featureClass=2&index=27%");
		assertNull(a.selectedFeature);
		assertEquals(381700, a.centreX, 0);
		map(a, i -> rgb(i, a, 381540, 6441780) == RED);
	}

	@Test
	public void selectLayerInThePageUrlFindsTheRowByKey() throws Exception {
		host = new AppletHost();
		// Here selectLayer comes from the page URL's query, after another parameter, and not from
		// the applet parameters.
		host.documentBase = new URL(host.documentBase + "?x=1&selectLayer="
			+ URLEncoder.encode("parcels/tiles/0-0.shp?columnKey=PARCEL_ID&keyValue=P133", "UTF-8"));
		GeoICEApplet a = host.start();
		// The key selection ends as featureClass 2, as in the report URL, with index 27, centred
		// on P133 and zoomed to 2 m a pixel.
		assertEquals(2, a.selectedFeature.getFeatureClass());
		assertEquals(27, a.selectedFeature.getIndex());
		assertEquals(381740, a.centreX, 0);
		assertEquals(2.0, zoom(a), 0);
	}
}
