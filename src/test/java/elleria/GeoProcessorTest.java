/*
 * Tests GeoProcessor's clip, merged area, per-value summary and area routines, and the copying and
 * merging of MemoryFeatureTable, on a small table built in memory. The helpers row, box and areas
 * make cells, rectangular paths and a map from name to area; other test classes reuse table. Areas
 * are compared to within 1e-9.
 */
package elleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Clip, merge, summary and area, on tables built in memory. */
public class GeoProcessorTest {

	static ArrayList<DataCell> row(Object... values) {
		ArrayList<DataCell> row = new ArrayList<DataCell>();
		// A String becomes a TextDataCell; any other value is cast to Double for a NumberDataCell,
		// so numbers must be passed as doubles such as 1.0.
		for (Object v : values) row.add(v instanceof String ? new TextDataCell((String)v) : new NumberDataCell((Double)v));
		return row;
	}

	static Path2D.Double box(double x0, double y0, double x1, double y1) {
		// Rectangle2D takes width and height, so corners are turned into sizes: box(5, 0, 15, 10)
		// starts at x 5 and is 10 wide.
		return new Path2D.Double(new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0));
	}

	/** Polygons a (0..10), b (20..30) and c (5..15), all 10 high, and two points. */
	static MemoryFeatureTable table(String idColumn) {
		// The second column's name is a parameter, so tests can pass FeatureTable.GTF_ID_FIELD to
		// see merge skip ids it already holds.
		MemoryFeatureTable t = new MemoryFeatureTable(new ArrayList<DataCellType>(Arrays.asList(
			new DataCellType(DataCellType.TEXT, "NAME"), new DataCellType(DataCellType.NUMERIC, idColumn))));
		t.addPoint(new Point2D.Double(12, 5), row("inside", 1.0));
		t.addPolygon(box(0, 0, 10, 10), row("a", 1.0));
		t.addPolygon(box(20, 0, 30, 10), row("b", 2.0));
		t.addPolygon(box(5, 0, 15, 10), row("c", 1.0));
		t.addPoint(new Point2D.Double(50, 50), row("outside", 2.0));
		return t;
	}

	static Map<String, Double> areas(FeatureTable t) {
		Map<String, Double> areas = new HashMap<String, Double>();
		for (int i = 0; i < t.numPolygons(); i++) {
			ReferencedPath2D p = t.getPolygon(i);
			// Keys on the NAME cell of each polygon's row, so if two polygons shared a name only
			// the last area would be kept.
			areas.put(t.getRow(p.getReference()).get(0).getString(), GeoProcessor.CalculateArea(p));
		}
		return areas;
	}

	@Test
	public void clipKeepsTheOverlapsWithTheirRows() {
		// The clip box x 8..22 cuts a to 8..10 (area 20), b to 20..22 (20) and c to 8..15 (70).
		// The point at x 12 is kept and the one at x 50 is dropped.
		MemoryFeatureTable clipped = GeoProcessor.ClipByPolygon(table("class"), box(8, 0, 22, 10));
		assertEquals(3, clipped.numPolygons());
		assertEquals(1, clipped.numPoints());
		assertEquals("inside", clipped.getRow(clipped.getPoint(0).getReference()).get(0).getString());
		Map<String, Double> areas = areas(clipped);
		assertEquals(20, areas.get("a"), 1e-9);
		assertEquals(20, areas.get("b"), 1e-9);
		assertEquals(70, areas.get("c"), 1e-9);
		// a lies inside c, so the merged area counts it once
		assertEquals(90, GeoProcessor.CalculateArea(GeoProcessor.CalculateMergedArea(clipped)), 1e-9);
	}

	@Test
	public void summaryMergesPolygonsByValue() {
		MemoryFeatureTable t = table("class");
		// In column 1, a and c are 1.0 and overlap on x 5..10, so their union 0..15 gives 150; b
		// alone is 2.0 and gives 100.
		MemoryFeatureTable byClass = GeoProcessor.SummarisePolygons(t, t.getColumns().get(1));
		Map<String, Double> areas = areas(byClass);
		assertEquals(2, areas.size());
		assertEquals(150, areas.get("1"), 1e-9);
		assertEquals(100, areas.get("2"), 1e-9);
		// The summary cell keeps the column's numeric type, and areas keys it by getString, which
		// writes 1.0 as "1".
		assertEquals(DataCellType.NUMERIC, byClass.getRow(0).get(0).getType());
		MemoryFeatureTable byName = GeoProcessor.SummarisePolygons(t, t.getColumns().get(0));
		assertEquals(3, byName.numPolygons());
		// A column the table does not have gives null, not an empty table.
		assertNull(GeoProcessor.SummarisePolygons(t, new DataCellType(DataCellType.TEXT, "missing")));
	}

	@Test
	public void areaOfRingsAndHoles() {
		// clockwise, as shapefiles store outer rings, and with a hole cut by Area
		Path2D.Double ring = new Path2D.Double();
		ring.moveTo(0, 0);
		ring.lineTo(0, 4);
		ring.lineTo(3, 4);
		ring.lineTo(3, 0);
		ring.closePath();
		// The 3 by 4 ring is traced clockwise, yet the result must still be a positive 12.
		assertEquals(12, GeoProcessor.CalculateArea(ring), 1e-9);
		java.awt.geom.Area holed = new java.awt.geom.Area(box(0, 0, 10, 10));
		holed.subtract(new java.awt.geom.Area(box(2, 2, 4, 4)));
		// The 100 of the square minus the 2 by 2 hole gives 96.
		assertEquals(96, GeoProcessor.CalculateArea(new Path2D.Double(holed)), 1e-9);
	}

	@Test
	public void mergeSkipsFeaturesAlreadyHeldById() {
		// With GTF_ID_FIELD as the second column, merging an equal table adds no rows. With a
		// plain column name, the same merge doubles the polygons to 6 and the rows to 10.
		MemoryFeatureTable withIds = new MemoryFeatureTable(table(FeatureTable.GTF_ID_FIELD), 0, 2, -1, -1, 0, 1);
		assertEquals(5, withIds.numRows());
		// rows are polygons first, then points
		assertEquals("outside", withIds.getRow(withIds.getPoint(1).getReference()).get(0).getString());
		withIds.merge(table(FeatureTable.GTF_ID_FIELD), 0, 2, -1, -1, 0, 1);
		assertEquals(5, withIds.numRows());
		MemoryFeatureTable plain = new MemoryFeatureTable(table("class"), 0, 2, -1, -1, 0, 1);
		plain.merge(table("class"), 0, 2, -1, -1, 0, 1);
		assertEquals(6, plain.numPolygons());
		assertEquals(10, plain.numRows());
		// Merged polygons follow the ones already held, so polygon 5 is the second copy of c.
		assertEquals("c", plain.getRow(plain.getPolygon(5).getReference()).get(0).getString());
	}
}
