/*
 * Checks that a JTable over a FeatureTableModel of GeoProcessorTest's five-row table shows two
 * columns, text as String and numbers as Double.
 */
package elleria;

import static org.junit.Assert.assertEquals;

import javax.swing.JTable;

import org.junit.Test;

public class FeatureTableModelTest {

	@Test
	public void wholeTableInAJTable() {
		JTable table = new JTable(new FeatureTableModel(GeoProcessorTest.table("class")));
		assertEquals(2, table.getColumnCount());
		assertEquals(5, table.getRowCount());
		assertEquals("NAME", table.getColumnName(0));
		assertEquals(String.class, table.getColumnClass(0));
		assertEquals(Double.class, table.getColumnClass(1));
		// The expected rows follow the order the table added them, so row 2 is "b" and row 4 is
		// "outside".
		assertEquals("b", table.getValueAt(2, 0));
		assertEquals(2.0, table.getValueAt(4, 1));
	}
}
