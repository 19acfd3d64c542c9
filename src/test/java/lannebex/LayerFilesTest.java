/*
 * Tests the text formats of layer sets, raster layers and feature layers, each of which opens with
 * a GEOICE/ header line. It also covers TileSet's grid arithmetic and how FeatureLayer picks tiles
 * for a shape. file writes each text to a new temp file; fails loads a text as one kind of layer
 * and expects an exception whose message starts with the given words.
 */
package lannebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Path2D;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/** The layer set, raster and feature layer parsers, and how tiles are chosen and placed. */
public class LayerFilesTest {

	/** A new file each time, since URLDataCache keeps what it has read by URL. */
	static URL file(String text) throws Exception {
		File f = File.createTempFile("layer", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		// Paths inside the text resolve against this URL, so c.gtr names a file beside the temp
		// file.
		return f.toURI().toURL();
	}

	static void fails(String text, String kind, String message) throws Exception {
		try {
			URL url = file(text);
			if (kind.equals("set")) new LayerSet(url, true, null).load();
			else if (kind.equals("raster")) new RasterLayer(url, true, null).load();
			else new FeatureLayer(url).load();
			// fail throws an AssertionError, which is not an Exception, so a load that succeeds is
			// not caught and the test fails.
			fail("loaded: " + text);
		}
		catch (Exception e) {
			// Only the start of the message is checked, so the loader may add text after it.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void layerSetListsChildrenInReverse() throws Exception {
		// The file lists a, sub/b.gls and c, and the set is expected to hold them last first.
		// pixsize 2 4 gives two sizes and pixsize 8 one, three in all.
		URL url = file("GEOICE/LAYERSET\n' a comment\ntitle Demo\nextent 1 2 3 4\npixsize 2 4\npixsize 8\n"
			+ "layer a.gtr\nlayerset sub/b.gls off Sub set\nlayer c.gtr off\n");
		LayerSet set = new LayerSet(url, true, null);
		set.load();
		assertEquals("Demo", set.getTitle());
		// The third number of the extent line is expected in topX.
		assertEquals(3, set.getExtent().topX, 0);
		assertEquals(3, set.getPreferredPixelSizes().size());
		// Asking for 3 picks index 1 (size 4), the first size at least that coarse; 100 is coarser
		// than every size, so it falls to the last, index 2 (size 8).
		assertEquals(1, set.getBestPixelSizeIndex(3));
		assertEquals(2, set.getBestPixelSizeIndex(100));
		ArrayList<Object> children = set.getChildren();
		RasterLayer c = (RasterLayer)children.get(0);
		assertEquals(new URL(url, "c.gtr"), c.getURL());
		assertFalse(c.getDefaultVisible());
		LayerSet b = (LayerSet)children.get(1);
		// The words after off become the child set's title, here "Sub set".
		assertEquals("Sub set", b.getTitle());
		assertEquals(new URL(url, "sub/b.gls"), b.getURL());
		assertFalse(b.getDefaultVisible());
		// a has no off, so it is visible by default.
		assertTrue(((RasterLayer)children.get(2)).getDefaultVisible());
		// A title given to the constructor is used instead of the file's title line, and load is
		// never called here.
		assertEquals("Override", new LayerSet(file("GEOICE/LAYERSET\ntitle Own\n"), true, "Override").getTitle());
	}

	@Test
	public void parsersRejectBadLines() throws Exception {
		// A leading space spoils the header line.
		fails(" GEOICE/LAYERSET\n", "set", "Bad GeoICE layerset file");
		fails("GEOICE/LAYERSET\nextent 1 2 3\n", "set", "Bad extent description");
		// Two spaces between the sizes are rejected.
		fails("GEOICE/LAYERSET\npixsize 2  4\n", "set", "Invalid pixsize description");
		// Each loader needs its own header, so a RASTER file fails as a set and a LAYERSET file
		// fails as a raster.
		fails("GEOICE/RASTER\n", "set", "Bad GeoICE layerset file");
		fails("GEOICE/LAYERSET\n", "raster", "Bad GeoICE layer file");
		fails("GEOICE/RASTER\ntitle x\ntileset 0 0 4 256 256 4 4\n", "raster", "Bad tileset description in GeoICE layer file in line: 3");
		fails("GEOICE/RASTER\nalpha half\n", "raster", "Bad alpha parameter");
		fails("GEOICE/RASTER\n", "feature", "Bad GeoICE layer file");
		// x stands where the pixel size must be a number.
		fails("GEOICE/FEATURE\ntileset 0 0 x 256 256 1 1 tiles shp\n", "feature", "Bad tileset description");
		// An alias takes exactly one colon, as in NAME:Name.
		fails("GEOICE/FEATURE\nalias A:B:C\n", "feature", "Bad alias description");
	}

	@Test
	public void rasterLayerReadsItsFile() throws Exception {
		URL url = file("GEOICE/RASTER\ntitle Aerial\nlegend leg/a.png\ntileset 0 0 4 256 256 4 4 fine png\n"
			+ "tileset 0 0 16 256 256 1 1 coarse\ninfofeature info.gtf\nalpha 0.5\n");
		// load is never called, yet title, legend, info features and alpha are all read.
		RasterLayer layer = new RasterLayer(url, true, null);
		assertEquals("Aerial", layer.getTitle());
		assertEquals(new URL(url, "leg/a.png"), layer.getLegendURL());
		// Relative paths resolve against the layer file's URL.
		assertEquals(new URL(url, "info.gtf"), layer.infoFeatures().get(0));
		assertEquals(0.5f, layer.getAlpha(), 0);
		assertEquals("Kept", new RasterLayer(url, true, "Kept").getTitle());
		// the first tile set at least as coarse as asked, else the last
		Extent all = new Extent(-10, -10, 5000, 5000);
		// Asking for 3 picks the fine set at 4 m, whose 4 by 4 grid gives 16 tiles. Asking for 5
		// picks the coarse set at 16 m, whose tiles have no suffix. Asking for 100 is coarser than
		// both and falls to the last set, which has one tile.
		assertEquals(16, layer.getTiles(3, all).size());
		assertEquals(4.0, layer.getTiles(3, all).get(0).pixSize, 0);
		assertEquals(new URL(url, "coarse/0-0"), layer.getTiles(5, all).get(0).url);
		assertEquals(1, layer.getTiles(100, all).size());
	}

	@Test
	public void tilesCoverTheExtentFromTheSouthWest() throws Exception {
		URL layer = new URL("http://localhost/a/layer.gtr");
		// Read as origin 100, 200, pixel size 2, tiles of 256 by 256 pixels, 4 columns and 3 rows,
		// folder tiles and suffix png, so each tile spans 512 m.
		TileSet set = new TileSet("100 200 2 256 256 4 3 tiles png");
		assertTrue(set.isValid());
		assertEquals(100 + 4 * 512, set.getExtent().topX, 0);
		// x 600..1700 is columns 1 to 3 (0 is 100..612), y 0..300 is row 0
		ArrayList<Tile> tiles = set.getTiles(layer, new Extent(700, 0, 1700, 300));
		assertEquals(3, tiles.size());
		Tile first = tiles.get(0);
		// Tiles are named column-row under the folder, next to the layer URL.
		assertEquals(new URL("http://localhost/a/tiles/1-0.png"), first.url);
		assertEquals(612, first.originX, 0);
		assertEquals(200, first.originY, 0);
		assertEquals(0, set.getTiles(layer, new Extent(9000, 9000, 9100, 9100)).size());
		// y = 200 + 2 * 512 + 1 lies in row 2, the top row.
		Tile north = set.getTile(layer, 101, 200 + 2 * 512 + 1);
		assertEquals(new URL("http://localhost/a/tiles/0-2.png"), north.url);
		assertNull(set.getTile(layer, -500, 300));
		// The top edge, y = 200 + 3 * 512, counts as outside, as does x -500 to the left of the
		// origin.
		assertNull(set.getTile(layer, 101, 200 + 3 * 512));
		assertEquals(12, set.getAllTiles(layer).size());
		// Without a folder and a suffix, the description is not valid.
		assertFalse(new TileSet("100 200 2 256 256 4 3").isValid());
	}

	@Test
	public void featureLayerTilesTouchTheShape() throws Exception {
		// Three by three tiles of 100 pixels at 1 m a pixel from origin 0, 0, so each tile is 100
		// m, in folder t with suffix shp.
		FeatureLayer layer = new FeatureLayer(file("GEOICE/FEATURE\ntileset 0 0 1 100 100 3 3 t shp\nalias NAME:Name\n"));
		layer.load();
		assertEquals("Name", layer.getColumnAliases().get("NAME"));
		// a triangle whose box meets all nine tiles, but which misses the top right ones
		Path2D.Double triangle = new Path2D.Double();
		triangle.moveTo(10, 10);
		triangle.lineTo(290, 10);
		triangle.lineTo(10, 290);
		triangle.closePath();
		// The triangle's edge is x + y = 300. Tiles 2-1, 1-2 and 2-2 hold no point with x + y
		// below 300, so only 6 of the box's 9 tiles remain.
		assertEquals(9, layer.getTiles(0, (java.awt.geom.Rectangle2D.Double)triangle.getBounds2D()).size());
		assertEquals(6, layer.getTiles(0, triangle).size());
		// x 250, y 50 falls in column 2, row 0, so the tile is t/2-0.shp.
		assertTrue(layer.getTile(0, 250, 50).url.toString().endsWith("t/2-0.shp"));
	}
}
