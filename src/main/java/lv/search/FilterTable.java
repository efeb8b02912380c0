/*
 * Table whose cells can be edited only when their model value is non-null.
 */
package lv.search;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class FilterTable extends JTable {
  private TableModel tm = null;

  public FilterTable(TableModel tm) {
    super(tm);
    this.tm = tm;
  }

  // Deal with possible null values in the grid.
  public boolean isCellEditable(int row, int col){
    // View indices are converted to model indices so that sorting or moved columns do not check
    // the wrong cell.
    Object o = tm.getValueAt(convertRowIndexToModel(row), convertColumnIndexToModel(col));
    if(o == null) return false;
    else return true;
  }
}
