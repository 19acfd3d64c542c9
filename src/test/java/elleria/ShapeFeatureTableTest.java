/*
 * Reads shapefile tiles from the stubs/site folder through FeatureReaderFactory and checks their
 * geometry, record references and attribute cells. It also builds a shapefile byte by byte for
 * ShapeReader, checks which inputs give no table at all, and checks the conversions between text
 * and number cells.
 */
package elleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** Shapefile tiles of the demo site read through FeatureReaderFactory, and one built here. */
public class ShapeFeatureTableTest {
	/**
	 * When the build sets no basedir property, the path falls back to the working directory.
	 */
	static final File SITE = new File(System.getProperty("basedir", "."), "stubs/site");

	static FeatureTable read(String path) throws Exception {
		return FeatureReaderFactory.getFeatureTable(new File(SITE, path).toURI().toURL());
	}

	@Test
	public void polygonsKeepTheirRecordNumberAfterANullShape() throws Exception {
		// The first record is a null shape, so there are 33 rows but only 32 polygons, and polygon
		// 27 refers to row 28.
		FeatureTable t = read("parcels/tiles/0-0.shp");
		assertEquals(32, t.numPolygons());
		assertEquals(0, t.numPoints());
		assertEquals(33, t.numRows());
		assertEquals("PARCEL_ID", t.getColumns().get(0).getName());
		assertEquals(DataCellType.TEXT, t.getColumns().get(0).getType());
		assertEquals(DataCellType.NUMERIC, t.getColumns().get(1).getType());
		// findColumnIndex is expected to ignore case: lot_no finds LOT_NO at 1.
		assertEquals(1, t.findColumnIndex("lot_no"));
		ReferencedPath2D p133 = t.getPolygon(27);
		assertEquals(28, p133.getReference());
		assertEquals("P133", t.getRow(28).get(0).getString());
		assertEquals(28.0, t.getRow(28).get(1).getDouble(), 0);
		assertEquals("Conservation", t.getRow(28).get(3).getString());
		assertEquals(381540, p133.getCullRect().x, 0);
		assertEquals(420, p133.getCullRect().height, 0);
		assertEquals("", t.getRow(0).get(0).getString());
	}

	@Test
	public void polygonWithTwoPartsHasTwoRings() throws Exception {
		FeatureTable t = read("parcels/tiles/0-0.shp");
		ReferencedPath2D lot = t.getPolygon(19);
		assertEquals("P123", t.getRow(lot.getReference()).get(0).getString());
		int moves = 0;
		// Counts SEG_MOVETO segments, and each ring of the path starts with one.
		for (PathIterator it = lot.getPathIterator(null); !it.isDone(); it.next()) {
			if (it.currentSegment(new double[6]) == PathIterator.SEG_MOVETO) moves++;
		}
		assertEquals(2, moves);
		assertEquals(false, lot.contains(381200, 6441570 + 210)); // the gap between the parts
		assertEquals(true, lot.contains(381200, 6441570 + 100));
	}

	@Test
	public void polylinesAndPoints() throws Exception {
		FeatureTable roads = read("roads/tiles/0-0.shp");
		assertEquals(3, roads.numPolylines());
		assertEquals("Lake Crescent", roads.getRow(roads.getPolyline(2).getReference()).get(0).getString());
		assertEquals(383500, roads.getPolyline(2).getCullRect().getMaxX(), 1e-6);
		FeatureTable bores = read("bores/tiles/0-0.shp");
		assertEquals(6, bores.numPoints());
		assertEquals(381260, bores.getPoint(1).x, 0);
		assertEquals(6441900, bores.getPoint(1).y, 0);
		assertEquals("B202", bores.getRow(bores.getPoint(1).getReference()).get(0).getString());
		assertEquals(19.5, bores.getRow(1).get(1).getDouble(), 0);
	}

	@Test
	public void aSkippedRecordLongerThanTheReadBufferIsPassedWhole() throws Exception {
		// A 100-byte main header, then an 8-byte record header with 10000 bytes of content, then a
		// point record of 8 header bytes and 20 content bytes.
		ByteBuffer b = ByteBuffer.allocate(100 + 8 + 10000 + 8 + 20);
		// File code 9994 is big-endian; the file length at byte 24 is counted in 16-bit words,
		// hence capacity / 2.
		b.putInt(9994).putInt(24, b.capacity() / 2).position(28);
		// Version 1000 and shape type 1 are little-endian at bytes 28 and 32; the bounds are left
		// as zero.
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(1);
		// a multipoint record, a kind the reader skips, then a point
		b.position(100);
		// Record 1 gives its 10000 content bytes as 5000 words, and the reader must pass all of
		// them to reach record 2.
		b.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt(10000 / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(8);
		b.position(100 + 8 + 10000);
		// Record 2 has 10 words of content: shape type 1 and the x and y doubles.
		b.order(ByteOrder.BIG_ENDIAN).putInt(2).putInt(10).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(381260).putDouble(6441900);
		ShapeReader r = new ShapeReader();
		r.read(new ByteArrayInputStream(b.array()));
		assertEquals(1, r.getPoints().size());
		// The skipped record still counts, so the point in record 2 refers to row 1.
		assertEquals(1, r.getPoints().get(0).getReference());
		assertEquals(6441900, r.getPoints().get(0).y, 0);
	}

	@Test
	public void onlyReadableShapefilesGiveATable() throws Exception {
		// A layer file, a folder and a missing tile are each expected to give null instead of
		// throwing.
		assertNull(read("parcels/parcels.gtf"));
		assertNull(read("parcels/tiles"));
		assertNull(read("parcels/tiles/9-9.shp"));
		// 200 zero bytes lack the 9994 file code, so this file must give null as well.
		File notShape = File.createTempFile("geoice", ".SHP");
		notShape.deleteOnExit();
		java.nio.file.Files.write(notShape.toPath(), new byte[200]);
		assertNull(FeatureReaderFactory.getFeatureTable(notShape.toURI().toURL()));
	}

	@Test
	public void cellsConvertBetweenTextAndNumber() {
		assertEquals("1", new NumberDataCell(1.0).getString());
		assertEquals("2.5", new NumberDataCell(2.5).getString());
		assertEquals(1043.0, new TextDataCell("1043").getDouble(), 0);
		// JUnit's assertEquals for doubles treats NaN as equal to NaN, so this check can pass.
		assertEquals(Double.NaN, new TextDataCell("Old Camp").getDouble(), 0);
	}
}
