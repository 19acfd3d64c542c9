/*
 * Tests FeatureTableSelection against shapefile tiles served by AppletHost's local site. One test
 * builds a selection URL and parses it back; the other chooses a row by a key column and value.
 * Both need the HTTP server that AppletHost.site starts on first use.
 */
package elleria;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

import lannebex.FeatureLayer;
import lorvofen.AppletHost;

/** Selection URLs on the demo site, served as the applet reads them. */
public class FeatureTableSelectionTest {

	@Test
	public void urlRoundTrip() throws Exception {
		String site = AppletHost.site();
		// the layer URL's own escapes and plus signs come back as they were
		FeatureLayer layer = new FeatureLayer(new URL(site + "parcels/parcels.gtf?v=1+2%2B3"));
		layer.load();
		FeatureTable tile = FeatureReaderFactory.getFeatureTable(new URL(site + "parcels/tiles/0-0.shp"));
		// Polygon 27 of the tile is written into a URL and parsed into a new selection, which must
		// give back the class, index, layer and tile.
		URL url = new FeatureTableSelection(tile, layer, FeatureTable.SHAPE_TYPE_POLYGON, 27).getURL();
		FeatureTableSelection back = new FeatureTableSelection(url);
		assertEquals(FeatureTable.SHAPE_TYPE_POLYGON, back.getFeatureClass());
		assertEquals(27, back.getIndex());
		assertEquals(layer.getURL(), back.getFeatureLayer().getURL());
		assertEquals("Parcel", back.getFeatureLayer().getColumnAliases().get("PARCEL_ID"));
		assertEquals(tile.getSource(), back.getFTab().getSource());
		// The tile's first record is a null shape, so polygon 27 refers to row 28.
		assertEquals(28, back.getFTab().getPolygon(27).getReference());
	}

	@Test
	public void keyColumnSelectsARow() throws Exception {
		String tile = AppletHost.site() + "parcels/tiles/0-0.shp";
		FeatureTableSelection byNumber = new FeatureTableSelection(new URL(tile + "?columnKey=LOT_NO&keyValue=28"));
		// A key match gives ROW_SELECTION and the matching row's index. LOT_NO 28 and PARCEL_ID
		// P133 both find row 28, and the match replaces the featureClass=1 and index=4 given in
		// the URL.
		assertEquals(FeatureTable.ROW_SELECTION, byNumber.getFeatureClass());
		assertEquals(28, byNumber.getIndex());
		FeatureTableSelection byText = new FeatureTableSelection(new URL(tile + "?featureClass=1&index=4&columnKey=PARCEL_ID&keyValue=P133"));
		assertEquals(FeatureTable.ROW_SELECTION, byText.getFeatureClass());
		assertEquals(28, byText.getIndex());
		// no matching row leaves what the URL said
		FeatureTableSelection none = new FeatureTableSelection(new URL(tile + "?featureClass=1&index=4&columnKey=PARCEL_ID&keyValue=X"));
		assertEquals(1, none.getFeatureClass());
		assertEquals(4, none.getIndex());
	}
}
