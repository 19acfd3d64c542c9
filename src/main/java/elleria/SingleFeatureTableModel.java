package elleria;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/** Table model for the content of a feature in the feature client overview descriptive data
  */
public class SingleFeatureTableModel implements TableModel {
	
	private FeatureTableSelection selection;

	public SingleFeatureTableModel (FeatureTableSelection sel) {
		selection = sel;
	}

	public FeatureTable getFTab() {
		return selection.getFTab();
	}

  public void addTableModelListener(TableModelListener l) {
  }
  
  /**
   * Get the class of the column's content.
   */
  public Class<?> getColumnClass (int columnIndex) {
	int foundColumn = columnIndex;
	Map<String, String> aliases = selection.getFeatureLayer().getColumnAliases();
	if (aliases.size() > 0) {
	  FeatureTable featureTable = selection.getFTab();
	  Set<String> keys = aliases.keySet();
	  Iterator<String> it = keys.iterator();
	  for (int i=0; i<columnIndex; i++)
		it.next();
	  String key = it.next();
	  foundColumn = featureTable.findColumnIndex (key);
	}
    DataCellType dct = selection.getFTab().getColumns().get(foundColumn);
    if (dct.getType() == DataCellType.NUMERIC)
      return Double.class;
    else
      return String.class;
  }
    
  /**
   * Determine the number of columns to display.
   *
   * @return Number of columns to display.
   */
  public int getColumnCount() {
	  Map<String, String> aliases = selection.getFeatureLayer().getColumnAliases();
	  if (aliases.size() == 0)
		  return selection.getFTab().getColumns().size();
	  else
		  return aliases.size();
  }
    
  /**
   * Get the column name for the given column number (0 is the first).
   *
   * @return column name as string
   */
  public String getColumnName (int columnIndex) {
	Map<String, String> aliases = selection.getFeatureLayer().getColumnAliases();
	if (aliases.size() == 0)
		return selection.getFTab().getColumns().get(columnIndex).getName();
	else {
		Set<String> keys = aliases.keySet();
		Iterator<String> it = keys.iterator();
		for (int i=0; i<columnIndex; i++) {
			it.next();
		}
    	return aliases.get(it.next());
	}
  }
    
  /**
   * Determine row count.
   * 
   * @return number of rows in the model - always 1, because only a single feature is shown.
   */
  public int getRowCount() {
    return 1;
  }
    
  /**
   * Get value for the selected cell.
   * 
   * @return the value of the cell (it's a cell, therefore always a single value.
   */
  public Object getValueAt (int rowIndex, int columnIndex) {
    DataCell cell = null;
    FeatureTable featureTable = selection.getFTab();
    int featureClass = selection.getFeatureClass();
    int index = selection.getIndex();
    // get the real column index
    int foundColumn = columnIndex;
	Map<String, String> aliases = selection.getFeatureLayer().getColumnAliases();
	if (aliases.size() > 0) {
	  Set<String> keys = aliases.keySet();
	  Iterator<String> it = keys.iterator();
	  for (int i=0; i<columnIndex; i++) {
        it.next();
	  }
	  String key = it.next();
	  foundColumn = featureTable.findColumnIndex (key);
	}
	// get the cell
    if (featureClass == FeatureTable.SHAPE_TYPE_POLYGON) {
      cell = featureTable.getRow (featureTable.getPolygon(index).getReference()).get (foundColumn);
    }
    else if (featureClass == FeatureTable.SHAPE_TYPE_POLYLINE) {
      cell = featureTable.getRow (featureTable.getPolyline(index).getReference()).get (foundColumn);
    }
    else if (featureClass == FeatureTable.SHAPE_TYPE_POINT) {
      cell = featureTable.getRow (featureTable.getPoint(index).getReference()).get (foundColumn);
    }
    // cell now contains the selected cell; we get the value from the cell
    if (cell.getType() == DataCellType.NUMERIC)
      return new Double (cell.getDouble());
    else
      return cell.getString();
  }

  /**
   * Check, wether a table cell may be edited. The answer is always no, because the descriptive data table is read-only.
   * @return false
   */
  public boolean isCellEditable (int rowIndex, int columnIndex) {
	  return false;
  }

  public void removeTableModelListener(TableModelListener l)
  {
  }
  
  public void setValueAt (Object aValue, int rowIndex, int columnIndex)
  {
  }
}
