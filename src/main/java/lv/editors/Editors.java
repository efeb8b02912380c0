package lv.editors;

import lv.app.Viewer;
import lv.ldap.Attr;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;

/**
 * Contract for attribute editors. registerObjects says which attributes an editor handles, and one
 * of the two editAttribute methods then starts an edit.
 */
public interface Editors {

	/**
	 * User should implement this method to register the editor.
	 *@return : an EditorInfo object.
	 */
	public EditorInfo registerObjects();

	/**
	 * User should implement this method to provide central
	 * dispatching of the attribute that is to be edited.
	 *@param TableAttribute
	 */
	public void editAttribute(TableAttribute av);

	/**
	 * User should implement this method if the attribute to be edited
	 * is not a TableAttribute but just a plain Attr.
	 *@param Attr
	 *@param String name
     *@param int index => in case of multiple same value
	 */
	public void editAttribute(Attr attr, String name, int index);

	/**
	 *User calls this to put the editor in view or edit mode,
	 *default is edit mode.
	 */
	public void viewOnly(boolean viewOnly);

	/**
	 * User calls this to set the Viewer window for the editor.
	 * @param viewer
	 */
	public void setViewer(Viewer viewer);

}
