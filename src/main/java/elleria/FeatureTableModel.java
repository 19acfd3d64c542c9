/*
 * Presents a FeatureTable as a read-only Swing TableModel. Column names and classes come from its
 * DataCellType list, the row count comes from numRows, and each value comes from the matching cell
 * of getRow. Adding or removing listeners does nothing.
 */
package elleria;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class FeatureTableModel implements TableModel {
	FeatureTable featureTable = null;

	public FeatureTableModel(FeatureTable ftab) {
		featureTable = ftab;
	}

	public void addTableModelListener(TableModelListener arg0) {
//		not implemented
	}

	/**
	 * NUMERIC columns report Double and any other type code reports String, matching the boxing
	 * done in getValueAt.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		DataCellType dct = featureTable.getColumns().get(columnIndex);
		if (dct.getType() == DataCellType.NUMERIC) {
			return Double.class;
		}
		return String.class;
	}

	public int getColumnCount() {
		return featureTable.getColumns().size();
	}

	public String getColumnName(int columnIndex) {
		DataCellType dct = featureTable.getColumns().get(columnIndex);
		return dct.getName();
	}

	public int getRowCount() {
		return featureTable.numRows();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// get the cell
		DataCell dc = featureTable.getRow(rowIndex).get(columnIndex);
		// The cell's own type chooses the result, so it must agree with its column's type or the
		// view gets a value of the wrong class.
		if (dc.getType() == DataCellType.NUMERIC) {
			// return a Double object
			return new Double(dc.getDouble());
		}
		else {
			return dc.getString();
		}
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// cells are not editable
		return false;
	}

	public void removeTableModelListener(TableModelListener arg0) {
	//		not implemented			
	}

	public void setValueAt(Object arg0, int rowIndex, int columnIndex) {
	// cells are not editable
	}

}
