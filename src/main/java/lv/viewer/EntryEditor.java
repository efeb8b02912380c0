package lv.viewer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JTree;

import lv.app.DataSink;
import lv.app.Viewer;

/**
 * A component shown as one tab of EntryDisplay. Its display component is the tab content, name,
 * icon and tool tip label the tab, and its data sink receives the entry.
 */
public interface EntryEditor {
	public JComponent getDisplayComponent();

	public Component getPrintComponent();

	public DataSink getDataSink();

	public boolean isUnique();

	public String getName();

	public javax.swing.ImageIcon getIcon();

	public String getToolTip();

	public void registerComponents(JMenuBar menu, JToolBar buttons, JTree tree,JPopupMenu popup, Viewer viewer);

	public void unload();
    /**
     * Get an icon for this entry if we have
     * a custom one.
     * 
     * @param dn The DN of the entry
     * @return The icon or null
     */
    public ImageIcon getTreeIcon(String dn);
    /**
     * Get a replacement tree menu.
     * 
     * @param dn The dn of the entry (Quick access if needed)
     * @return The PopupMenu or null
     */
	public JPopupMenu getPopupMenu(String dn);
	/**
	 * Hide all children of this DN.
	 * 
	 * @param dn
	 * @return true if hidden
	 */
	public boolean hideSubEntries(String dn);

	/**
	 * Called by EntryDisplay before a new entry replaces the one being shown.
	 */
	public void checkForUnsavedChanges();
	public void connect();
	public void disconnect();
}
