package lv.commons.cbutil;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * List selection model that allows one selected row only, and scrolls its list so that the
 * newly selected row is visible.
 */
public class CBSingleSelectionModel extends DefaultListSelectionModel {

	private static final long serialVersionUID = 1L;

	private final JList<?> list;

	/**
	 * @param list the list this model is set on
	 */
	public CBSingleSelectionModel(JList<?> list) {
		this.list = list;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	@Override
	public void setSelectionInterval(int index0, int index1) {
		super.setSelectionInterval(index0, index1);
		if (index1 >= 0)
			list.ensureIndexIsVisible(index1);
	}
}
