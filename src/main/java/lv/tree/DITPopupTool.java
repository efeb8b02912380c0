package lv.tree;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import lv.app.App;
import lv.app.BR;
import lv.app.Viewer;
import lv.gui.Gn;
import lv.ldap.Attr;
import lv.ldap.Entry;
import lv.ldif.LdifExport;
import lv.log.Log;
import lv.pods.AVAInfo;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * This class represents a Popup Menu containing buttons affecting the operation
 * of the current entry, and allowing this options to be passed to the button
 * pane.
 */
public class DITPopupTool extends JPopupMenu implements ActionListener {

	/** The items of the popup menu */
	private JMenuItem cut, copy, paste, pasteEntry, pasteAlias, delete, deleteChildren, rename, search, newChild,
			newSibling, refresh, bookmark, ldifSubTree, ldifEntry;
	/**
	 * The BR object allows this tool to enable and disable buttons on other
	 * tools (e.g the Button pane).
	 */
	private BR br = null;
	/** The DIT object for the currently selected directory. */
	private DITTree tree;
	/**
	 * Parent component for dialogs and the source of the active tree used by the LDIF export.
	 */
	private Viewer viewer;

	/**
	 * Constructor
	 * 
	 * @param tree    - the active DIT Tree
	 * @param browser - the active Browser
	 */
	public DITPopupTool(final DITTree tree, Viewer browser) {
		super();
		this.tree = tree;
		viewer = browser;

		// The items that appear on the pop-up menu are registered with the
		// button register, so they are shared with the button pane.

		add(bookmark = new JMenuItem(Gn.BOOKMARK_ADD,
				new ImageIcon(App.activeThemeIconsDirectory + "badge-3x.png")));
		add(search = new JMenuItem(Gn.SEARCH,
				new ImageIcon(App.activeThemeIconsDirectory + "magnifying-glass-3x.png")));
		add(new JPopupMenu.Separator());
		add(newChild = new JMenuItem(Gn.NEW_CHILD,
				new ImageIcon(App.activeThemeIconsDirectory + "child-3x.png")));
		add(newSibling = new JMenuItem(Gn.NEW_SIBLING,
				new ImageIcon(App.activeThemeIconsDirectory + "sibling-3x.png")));
		add(new JPopupMenu.Separator());
		add(cut = new JMenuItem(Gn.CUT_ENTRY, new ImageIcon(App.activeThemeIconsDirectory + "cut-3x.png")));
		add(copy = new JMenuItem(Gn.COPY_ENTRY, new ImageIcon(App.activeThemeIconsDirectory + "copy-3x.png")));
		add(paste = new JMenuItem(Gn.PASTE_BRANCH,
				new ImageIcon(App.activeThemeIconsDirectory + "paste-3x.png")));
		add(pasteEntry = new JMenuItem(Gn.PASTE_ENTRY,
				new ImageIcon(App.activeThemeIconsDirectory + "paste-entry-3x.png")));
		add(pasteAlias = new JMenuItem(Gn.PASTE_ALIAS,
				new ImageIcon(App.activeThemeIconsDirectory + "paste-alias-3x.png")));
		add(new JPopupMenu.Separator());
		add(delete = new JMenuItem(Gn.DELETE_ENTRY,
				new ImageIcon(App.activeThemeIconsDirectory + "delete-3x.png")));
		add(deleteChildren = new JMenuItem(Gn.DELETE_CHILDREN,
				new ImageIcon(App.activeThemeIconsDirectory + "delete-children-3x.png")));
		add(rename = new JMenuItem(Gn.RENAME_ENTRY,
				new ImageIcon(App.activeThemeIconsDirectory + "loop-circular-3x.png")));
		add(new JPopupMenu.Separator());
		add(ldifSubTree = new JMenuItem(Gn.EXPORT_TREE,
				new ImageIcon(App.activeThemeIconsDirectory + "arrow-circle-bottom-3x.png")));
		add(ldifEntry = new JMenuItem(Gn.EXPORT_ENTRY,
				new ImageIcon(App.activeThemeIconsDirectory + "arrow-bottom-3x.png")));
		add(new JPopupMenu.Separator());
		add(refresh = new JMenuItem(Gn.REFRESH_ENTRY,
				new ImageIcon(App.activeThemeIconsDirectory + "reload-3x.png")));

		bookmark.setToolTipText(Translate.get("Bookmark the currently selected Entry"));
		bookmark.setAccelerator(KeyStroke.getKeyStroke("B".charAt(0), ActionEvent.CTRL_MASK, false));
		search.setAccelerator(KeyStroke.getKeyStroke("F".charAt(0), ActionEvent.CTRL_MASK, false));
		search.setToolTipText(Translate.get("Search for an currentEntry in the directory."));
		cut.setAccelerator(KeyStroke.getKeyStroke("U".charAt(0), ActionEvent.CTRL_MASK, false));
		cut.setToolTipText(Translate.get("Select a subtree to move."));
		copy.setAccelerator(KeyStroke.getKeyStroke("O".charAt(0), ActionEvent.CTRL_MASK, false));
		copy.setToolTipText(Translate.get("Select a subtree to copy."));
		paste.setAccelerator(KeyStroke.getKeyStroke("P".charAt(0), ActionEvent.CTRL_MASK, false));
		paste.setToolTipText(Translate.get("Paste a previously selected subtree."));
		pasteEntry.setAccelerator(KeyStroke.getKeyStroke("E".charAt(0), ActionEvent.CTRL_MASK, false));
		pasteEntry.setToolTipText(Translate.get("Paste a previously selected Entry."));
		delete.setAccelerator(KeyStroke.getKeyStroke("D".charAt(0), ActionEvent.CTRL_MASK, false));
		delete.setToolTipText(Translate.get("Delete the currently selected Entry (and any children)."));
		deleteChildren.setAccelerator(KeyStroke.getKeyStroke("D".charAt(0), ActionEvent.CTRL_MASK, false));
		deleteChildren.setToolTipText(Translate.get("Delete only the children of the currently selected Entry."));
		rename.setAccelerator(KeyStroke.getKeyStroke("M".charAt(0), ActionEvent.CTRL_MASK, false));
		rename.setToolTipText(Translate.get("Rename an currentEntry."));
		newChild.setAccelerator(KeyStroke.getKeyStroke("N".charAt(0), ActionEvent.CTRL_MASK, false));
		newChild.setToolTipText(Translate.get("Create a Child Entry for this node."));
		newSibling.setAccelerator(KeyStroke.getKeyStroke("S".charAt(0), ActionEvent.CTRL_MASK, false));
		newSibling.setToolTipText(Translate.get("Create a Sibling Entry for this node (using same objectClass)"));
		ldifSubTree.setAccelerator(KeyStroke.getKeyStroke("T".charAt(0), ActionEvent.CTRL_MASK, false));
		ldifSubTree.setToolTipText(Translate.get("Save Subtree (from selected Entry) as LDIF"));
		ldifEntry.setAccelerator(KeyStroke.getKeyStroke("E".charAt(0), ActionEvent.CTRL_MASK, false));
		ldifEntry.setToolTipText(Translate.get("Save selected Entry as LDIF"));
		refresh.setAccelerator(KeyStroke.getKeyStroke("R".charAt(0), ActionEvent.CTRL_MASK, false));
		refresh.setToolTipText(Translate.get("Refresh an currentEntry."));

		// This must run after every item has been added, because it only reaches items already on
		// the menu. Separators are skipped because they are not JMenuItems.
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) instanceof JMenuItem) {
				((JMenuItem) getComponent(i)).addActionListener(this);
			}
		}

		// The menu stays hidden until show() is called with a selected node.
		this.setVisible(false);

		// Registering with the button register lets the button pane share each item's enabled
		// state, so toggling a key here affects both places.
		br = browser.getButtonRegister();
		br.registerItem("PASTE", paste);
		br.registerItem("PASTE_ENTRY", pasteEntry);
		br.registerItem("PASTE_ALIAS", pasteAlias);
		br.registerItem("COPY", copy);
		br.registerItem("CUT", cut);
		br.registerItem("DELETE", delete);
		br.registerItem("DELETE_CHILDREN", deleteChildren);
		br.registerItem("CHILD", newChild);
		br.registerItem("SIBLING", newSibling);
		br.registerItem("RENAME", rename);
		br.registerItem("REFRESH", refresh);
		br.registerItem("BOOKMARKS", bookmark);
		br.registerItem("SEARCH", search);
		br.registerItem("LDIF_SUBTREE", ldifSubTree);
		br.registerItem("LDIF_ENTRY", ldifEntry);
		// The paste items start disabled because nothing has been armed by cut or copy when the
		// menu is built.
		br.setItemEnabled("PASTE", false);
		br.setItemEnabled("PASTE_ENTRY", false);
		br.setItemEnabled("PASTE_ALIAS", false);
	}

	/**
	 * Displays the Popup menu. This over-rides a similar method from the
	 * JPopupMenu class, and is called by the system when a popup trigger is
	 * received for the object to which the popup menu is associated.
	 * 
	 * (overriden from JPopupMenu)
	 */
	public void show(Component invoker, int x, int y) {

		// The invoker is assumed to be a DITTree; any other component throws ClassCastException.
		// This local variable shadows the field of the same name.
		DITTree tree = (DITTree) invoker;
		DITNode node = tree.getSelectedNode();
		boolean modifiable = true;

		// No menu appears when nothing is selected or when the root node is selected.
		if (node == null) {
			return;
		}
		if (node.isRoot()) {
			return;
		}
		// Schema trees and read-only connections cannot be renamed. Only RENAME is toggled here;
		// the other items keep whatever state they already have.
		if (tree.getType() == App.TREE_SCHEMA) {
			modifiable = false;
		}
		if (tree.getProps().readOnly) {
			modifiable = false;
		}

		br.setItemEnabled("RENAME", modifiable);

		super.show(invoker, x, y);
	}

	/**
	 * Get currently selected TreePath for this DIT
	 */
	public TreePath getActivePath() {
		return tree.getSelectionPath();
	}

	/**
	 * Get currently selected DITNode
	 */
	public DITNode getActiveNode() {
		TreePath path = getActivePath();
		// Returns null when the tree has no selection.
		return path == null ? null : ((DITNode) path.getLastPathComponent());
	}

	/**
	 * This default code is shared by any objects that respond to an user event
	 * (in this case, mostly button presses). Over-rides the standard ActionListener
	 * method and obeys whatever system commands are listed, for whichever component
	 * happened to trigger this listener.
	 */
	public void actionPerformed(ActionEvent ev) {

		// Dispatch compares the event source by identity against each item field.
		Object event = ev.getSource();
		// The menu is hidden before the action runs, since several actions open dialogs.
		this.setVisible(false);
		repaint();

		if (event == cut) {
			cut();
		} else if (event == copy) {
			copy();
		} else if (event == paste) {
			paste(false);
		} else if (event == pasteEntry) {
			paste(true);
		} else if (event == pasteAlias) {
			pasteAlias();
		} else if (event == delete) {
			delete(false);
		} else if (event == deleteChildren) {
			delete(true);
		} else if (event == rename) {
			rename();
		} else if (event == newChild) {
			newEntry(App.NEW_ENTRY_CHILD);
		} else if (event == newSibling) {
			newEntry(App.NEW_ENTRY_SIBLING);
		} else if (event == refresh) {
			refresh();
		} else if (event == bookmark) {
			tree.openAddBookmarkDialog();
		} else if (event == search) {
			tree.openSearch(tree.getCurrentDN());
		} else if (event == ldifSubTree) {
			ldifSave(App.LDIF_TREE);
		} else if (event == ldifEntry) {
			ldifSave(App.LDIF_ENTRY);
		} else {
			Log.log.warning("Unknown event in popup menu:\n" + ev.toString());
		}
	}

	/**
	 * Handler for CUT Tree operation
	 */
	public void cut() {
		// True marks a move; pasteAlias reads the same flag back as treeOps.isCut. Copy passes
		// false.
		App.treeOps.arm(tree.getCurrentDN(), tree, true);
	}

	/**
	 * Handler for COPY Tree operation
	 */
	public void copy() {
		App.treeOps.arm(tree.getCurrentDN(), tree, false);
	}

	/**
	 * Handler for REFRESH operation
	 */
	public void refresh() {
		tree.refresh(tree.getCurrentDN());
	}

	/**
	 * Handler for RENAME operation
	 */
	public void rename() {
		tree.renameTree(tree.getCurrentDN());
	}

	/**
	 * Exports the current entry (type 0) or its subtree (type 1) as LDIF
	 */
	private void ldifSave(int type) {
		String dn = tree.getCurrentDN();
		// The export uses the viewer's active tree, not the tree field, together with this tree's
		// current DN.
		new LdifExport(dn, viewer.getActiveTree(), viewer, type);
	}

	/**
	 * Handler for PASTE operation Pastes tree to current location. Works for either
	 * a Cut tree or a Copied tree.
	 * 
	 * @param entryOnly - switch for pasting whole branches, or just entries
	 *                        (basically true ->paste entry, false -> paste branch)
	 */
	public void paste(boolean entryOnly) {
		// Set the active DN as the destination for these operations
		App.treeOps.destDN = tree.getCurrentDN();
		// destDN must be set before this call, because copyTree receives the shared treeOps
		// holding both source and destination.
		tree.copyTree(App.treeOps, entryOnly);
	}

	/**
	 * Handler for DELETE operation
	 * 
	 * @param childrenOnly - switch for whether the currently selected node itself
	 *                       is the last node to be deleted.
	 */
	public void delete(boolean childrenOnly) {
		String activeDN = tree.getCurrentDN();
		tree.deleteTree(activeDN, childrenOnly);
		// Any delete disables Paste Alias, whatever was deleted.
		br.setItemEnabled("PASTE_ALIAS", false);
	}

	/**
	 * Handler for ADD operation
	 * 
	 * @param type - the type of add operation (0 = CHILD, 1 = SIBLING)
	 */
	public void newEntry(int type) {
		// The menu is hidden here too, because this method can also be called directly.
		this.setVisible(false);
		repaint();

		String dn = tree.getCurrentDN();

		// A sibling is created under the parent of the current entry.
		if (type == App.NEW_ENTRY_SIBLING) {
			dn = DNUtils.getParent(dn);
		}

		tree.makeNewEntry(dn, type);
	}

	/**
	 * Handler for Paste Alias operation
	 */
	public void pasteAlias() {

		String aliasDN = tree.getCurrentDN();
		String aliasedDN = App.treeOps.sourceDN;
		String hdr = Translate.get("Paste Alias");

		// The DNs are compared case-insensitively, and an entry cannot become an alias of itself.
		if (aliasDN.equalsIgnoreCase(aliasedDN)) {
			StdUtils.error(viewer, Translate.get("Source and destination DN are the same. Operation terminated."),
					Translate.get("Paste Alias"));
			return;
		}

		// A cut source is refused; only a copied source can be aliased.
		if (App.treeOps.isCut) {
			StdUtils.error(viewer, Translate.get("Cannot Alias a Cut Entry or branch. Operation terminated."),
					Translate.get("Paste Alias"));
			return;
		}

		DITEnum de = new DITEnum(tree, aliasDN);
		int count = de.count();
		String insert = "";
		// The count covers the selected subtree. The warning text is inserted only when more than
		// one entry will go, for example count 3 gives "(and delete 3 Entries) ".
		if (count > 1) {
			insert = Translate.get("(and delete ") + count + Translate.get(" Entries) ");
		}
		String msg = Translate.get("This will replace the Entry ") + insert + aliasDN + "\n"
				+ Translate.get("with an alias Entry that will point to ") + aliasedDN + "\n"
				+ Translate.get("Do you want to continue?");
		int r = JOptionPane.showConfirmDialog(viewer, msg, hdr, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Any answer other than Yes, including closing the dialog, cancels the operation.
		if (r != JOptionPane.YES_OPTION) {
			return;
		}

		// The existing subtree at aliasDN is removed, in reversed enumeration order, before the
		// alias entry is written at the same DN.
		List<String> rev = de.reverseList();
		tree.cutTree(rev, tree, false);
		Entry alias = new Entry(aliasDN);
		// The alias class requires aliasedObjectName, and extensibleObject allows the extra naming
		// attribute added below.
		Attr oc = new Attr("objectClass", "top");
		oc.add("alias");
		oc.add("extensibleObject");
		alias.put(oc);
		alias.put(new Attr("aliasedObjectName", aliasedDN));
		AVAInfo[] ra = DNUtils.getRDNAVAs(DNUtils.getFirstRDN(aliasedDN));
		// Only the first AVA of the aliased DN's first RDN is copied, so a multi-valued RDN
		// contributes just one attribute.
		alias.put(new Attr(ra[0].attrName, ra[0].attrValue));

		tree.modifyEntry(null, alias);

		tree.refresh(DNUtils.getParentDN(tree.getRootNode(), aliasDN));
	}
}
