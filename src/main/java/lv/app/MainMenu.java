/*
 * Builds the application's menu bar: nine top-level menus whose items are made through the
 * setMenuItem helpers, tagged with an Integer "key" client property, and wired to listeners that
 * turn clicks into calls on the viewer, the active DITTree, dialogs and LDIF import and export.
 * Most items share one listener, created in setupFileMenu, that switches on that key. The
 * recent-connection, search and bookmark menus have their own listeners and are rebuilt from App
 * lists by the update methods. setupFileMenu must run before the other setup methods because they
 * attach its listener, and setupOptionsMenu must run before setConnectedState, which the
 * constructor calls last. updateOptionsMenu pushes a UserProps object's alias, referral and
 * attribute settings back into the option radio buttons.
 */
package lv.app;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lv.cert.CertsDisplay;
import lv.cert.KeystoreManager;
import lv.cert.SecurityViewer;
import lv.commons.cbutil.CBAbout;
import lv.editors.HTMLEntryEditor;
import lv.gui.Gn;
import lv.gui.PrefDialog;
import lv.jndi.Jn;
import lv.jndi.UserProps;
import lv.ldif.LdifExport;
import lv.ldif.LdifImport;
import lv.log.Log;
import lv.search.DeleteFilterGUI;
import lv.search.RetAttrs;
import lv.search.SearchExecute;
import lv.search.SearchModel;
import lv.search.TransparentList;
import lv.tree.DITTree;
import lv.utils.ConnectUtils;
import lv.utils.FileUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Keeps the menus and the items later code needs by reference: the listeners compare event sources
 * with these fields, and the setup methods register them by name with the viewer's button
 * register.
 */
@SuppressWarnings("serial")
public class MainMenu extends JMenuBar {
	/**
	 * Window this bar belongs to; every action goes through it, and the constructor installs this
	 * bar on it.
	 */
	private Viewer	viewer;

	protected JMenu			fileMenu;
	protected JMenu			recent;			//List of recent connections
	protected JMenu			editMenu;
	protected JMenuItem		cut;
	protected JMenuItem		copy;
	protected JMenuItem		paste;
	protected JMenuItem		pasteEntry;
	protected JMenuItem		delete;
	protected JMenuItem		deleteChildren;
	protected JMenuItem		rename;
	protected JMenuItem		newChild;
	protected JMenuItem		newSibling;
	protected JMenuItem		pasteAlias;
	protected JMenu			ldifMenu;
	protected JMenuItem		subExport;		//Export the current entry and children to LDIF
	protected JMenuItem		entryExport;
	protected JMenuItem		importFile;
	protected JMenuItem		viewLdif;
	protected JMenu			searchMenu;
	protected JMenuItem		search;
	protected JMenuItem		deleteFilter;
	protected JMenuItem		attrList;
	protected JMenu			bookmarkMenu;
	protected JMenuItem		editBookmark;
	protected JMenuItem		addBookmark;	//Bookmark This Entry
	protected JMenuItem		deleteBookmark;	//Delete a bookmark
	protected JMenu			viewMenu;
	protected JMenuItem		refresh = null;	//Refresh entry
	protected JMenu			optionsMenu; //Application options
	protected JMenu			usm;			//Attributes selected from List
	/**
	 * Referral submenu, enabled with the connection and synced by setReferralMenu.
	 */
	protected JMenu			rsm;
	/**
	 * Alias-dereference submenu; setAliasMenu finds its four radio items by key.
	 */
	protected JMenu			asm;
	protected JMenuItem		userPreferences;	//User Preferences
	protected JMenuItem		copyHTML;
	protected JMenu			certMenu;
	protected JMenu			helpMenu;

	/**
	 * Tree the latest action targeted; each listener reassigns it before use, so between events it
	 * only reflects the most recent action.
	 */
	protected DITTree		tree;

	/**
	 * Shared dispatcher for most items. It is null until setupFileMenu runs, and setMenuItem skips
	 * a null listener, so the later setup methods depend on that call order.
	 */
	private ActionListener	genericListener	= null;
	/**
	 * System clipboard, fetched once when the bar is built; the copy-HTML action writes to it.
	 */
	private Clipboard		clip			= Toolkit.getDefaultToolkit().getSystemClipboard();


	/**
	 * Build order differs from display order: each menu is filled by its setup method, then the
	 * add calls fix the left-to-right order. setupFileMenu comes first because it creates
	 * genericListener.
	 */
	public MainMenu(Viewer viewer) {
		super();
		this.viewer = viewer;
		 fileMenu = new JMenu(Translate.get("File"));
		 fileMenu.setMnemonic('F');
		 setupFileMenu(fileMenu);
		 editMenu = new JMenu(Translate.get("Edit"));
		 editMenu.setMnemonic('E');
		 setupEditMenu(editMenu);
		 viewMenu = new JMenu(Translate.get("View"));
		 viewMenu.setMnemonic('V');
		 setupViewMenu(viewMenu);
		 ldifMenu = new JMenu(Translate.get("LDIF"));
		 ldifMenu.setMnemonic('L');
		 setupLdifMenu(ldifMenu);
		 searchMenu = new JMenu(Translate.get("Search"));
		 searchMenu.setMnemonic('S');
		 setupSearchMenu(searchMenu);
		 bookmarkMenu = new JMenu(Translate.get("Bookmark"));
		 bookmarkMenu.setMnemonic('B');
		 setupBookmarkMenu(bookmarkMenu);
		 optionsMenu = new JMenu(Translate.get("Options"));
		 optionsMenu.setMnemonic('O');
		 setupOptionsMenu(optionsMenu);
		 certMenu = new JMenu(Translate.get("Certificates"));
		 certMenu.setMnemonic('i');
		 setupCertMenu(certMenu);
		 helpMenu = new JMenu(Translate.get("Help"));
		 helpMenu.setMnemonic('H');
		 setupHelpMenu(helpMenu);
		 add(fileMenu);
		 add(editMenu);
		 add(viewMenu);
		 add(bookmarkMenu);
		 add(searchMenu);
		 add(ldifMenu);
		 add(optionsMenu);
		 add(certMenu);
		 add(helpMenu);
		 // Installs this bar on the viewer. setConnectedState then disables the
		 // connection-dependent menus, which needs usm, rsm and asm from setupOptionsMenu to exist
		 // already.
		 viewer.setJMenuBar(this);
		 setConnectedState(false);
	 }

	/**
	 * Sets the File Menu Options up
	 */

	protected void setupFileMenu(JMenu fileMenu) {
		// Reads the Integer "key" client property that setMenuItem or addSubItem puts on every
		// item and switches on it; an item without that property would throw on the cast and
		// unboxing.
		genericListener = new ActionListener() {
			@Override
			 public void actionPerformed(ActionEvent e) {
				 JMenuItem src = (JMenuItem) e.getSource();
				 // Re-fetched on each event so the action works on whichever tree is active at
				 // click time.
				 tree = viewer.getActiveTree();
				 boolean ok;
				 int k = ((Integer) src.getClientProperty("key")).intValue();
				 switch (k) {
					case Gn.RADIO_REF_IGNORE:
					case Gn.RADIO_REF_FOLLOW:
					case Gn.RADIO_DEREF_ALWAYS:
					case Gn.RADIO_DEREF_NEVER:
					case Gn.RADIO_DEREF_SEARCHING:
					case Gn.RADIO_DEREF_FINDING:
					case Gn.RADIO_ATTR_USER:
					case Gn.RADIO_ATTR_OPERATIONAL:
					case Gn.RADIO_ATTR_BOTH:
						// A radio item reports its new selection; updateFromOptionsMenu gets the
						// key, that flag and the active tree's LDAP context, so the active tree
						// needs a data source here.
						ok = ((JRadioButtonMenuItem)src).isSelected();
						tree.getProps().updateFromOptionsMenu(k,ok,tree.getDataSource().getLdapContext());
						break;
					case Gn.MENU_FILE_CONNECT:
						ConnectUtils.connect(viewer, "");
						break;
					case Gn.MENU_FILE_DISCONNECT:
						ConnectUtils.disconnect(viewer);
						break;
					case Gn.MENU_FILE_PRINT:
						print();
						break;
					case Gn.MENU_FILE_REFRESH:
						// Collapses the directory tree by index, whichever tree tab is active.
						viewer.trees[App.TREE_DIT].collapse();
						break;
					case Gn.MENU_FILE_NEW_WINDOW:
						viewer.parent.createNewBrowser();
						break;
					case Gn.MENU_FILE_CLOSE_WINDOW:
						viewer.closeWindow();
						break;
					case Gn.MENU_FILE_EXIT:
						viewer.shutdown();
						break;
					case Gn.MENU_EDIT_COPY_BRANCH:
						tree.getPopupTool().copy();
						break;
					case Gn.MENU_EDIT_DELETE_ENTRY:
						tree.getPopupTool().delete(false);
						break;
					case Gn.MENU_EDIT_DELETE_CHILDREN:
						tree.getPopupTool().delete(true);
						break;
					case Gn.MENU_EDIT_CUT_BRANCH:
						tree.getPopupTool().cut();
						break;
					case Gn.MENU_EDIT_CHILD:
						tree.getPopupTool().newEntry(App.NEW_ENTRY_CHILD);
						break;
					case Gn.MENU_EDIT_SIBLING:
						tree.getPopupTool().newEntry(App.NEW_ENTRY_SIBLING);
						break;
					case Gn.MENU_EDIT_PASTE_BRANCH:
						tree.getPopupTool().paste(false);
						break;
					case Gn.MENU_EDIT_PASTE_ENTRY:
						tree.getPopupTool().paste(true);
						break;
					case Gn.MENU_EDIT_PASTE_ALIAS:
						tree.getPopupTool().pasteAlias();
						break;
					case Gn.MENU_VIEW_REFRESH:
						tree.getPopupTool().refresh();
						break;
					case Gn.MENU_VIEW_OBJECT:
						new GetObject(viewer);
						break;
					case Gn.MENU_EDIT_RENAME:
						tree.getPopupTool().rename();
						break;
					case Gn.MENU_LDIF_EXPORT_SUBTREE:
						ldifSave(App.LDIF_TREE);
						break;
					case Gn.MENU_LDIF_EXPORT_ENTRY:
						ldifSave(App.LDIF_ENTRY);
						break;
					case Gn.MENU_LDIF_IMPORT_FILE:
						importLdif();
						break;
					case Gn.MENU_LDIF_VIEW_FILE:
						viewer.viewObject.displayLdif();
						break;
					case Gn.MENU_OPTIONS_COPY:
						// Takes the HTML editor's text and puts it on the clipboard as a
						// StringSelection with no owner.
						clip.setContents(new StringSelection(((HTMLEntryEditor)viewer.getHTMLEditor()).getHTMLText()),null);
						break;
					case Gn.MENU_OPTIONS_PREFERENCE:
						doPreferences();
						break;
					case Gn.MENU_OPTIONS_DEREF_ALIAS:
					case Gn.MENU_OPTIONS_USER_ATTRUBUTES:
					case Gn.MENU_OPTIONS_REFERRALS:
						// These keys sit on the three option submenus themselves, so there is
						// nothing to do.
						break;
					case Gn.MENU_CERT_TRUSTED:
						new KeystoreManager(viewer,false,"keystore-trusted.html");
						break;
					case Gn.MENU_CERT_CLIENT_CERTS:
						new KeystoreManager(viewer,true,"keystore-client.html");
						break;
					case Gn.MENU_CERT_VIEW_ALL:
						new CertsDisplay(viewer);
						break;
					case Gn.MENU_CERT_VIEW_SECURITY:
						new SecurityViewer(viewer,null);
						break;
					case Gn.MENU_HELP_ABOUT:
						showAboutMessage();
						break;
					case Gn.MENU_HELP_CONTENTS:
						// With App.javaEight set, the built-in help viewer loads index.html from
						// the user help directory; otherwise the system browser opens the online
						// help, and a failure is only logged.
						if (App.javaEight) {
							App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "index.html");
							App.helpViewer.setVisible(true);
						} else {
							try {
								Desktop.getDesktop().browse(new URI ("http://docs.example/books/ldap/lv/help"));
							} catch (Exception ee) {
									Log.log.warning("failed to start browser");
							}
						}
						break;

					default:
						// Unknown keys are logged, not rejected.
						Log.log.warning("Menu Item not handled: " + k);
				}
				// Repaints after every branch, the logged default included.
				viewer.repaint();
			}
		};
		// Each row follows the setMenuItem layout: label, mnemonic or Ctrl accelerator, tooltip,
		// 'E' for enabled, icon path, then the dispatch key.
		setMenuItem(fileMenu,genericListener,new String[] {Translate.get("Connect"),"C",Translate.get("Connect to a directory server."), "E", App.activeThemeIconsDirectory + "link-intact-3x.png"},Gn.MENU_FILE_CONNECT);
		recent = new JMenu(Translate.get("Recent"));
		recent.setMnemonic('R');
		recent.setIcon(new ImageIcon(App.activeThemeIconsDirectory + "link-intact-green-3x.png"));
		// The Recent submenu carries a key but no listener; its entries get their own from
		// setupConnectSubmenu.
		recent.putClientProperty("key", Gn.MENU_FILE_RECENT);
		setupConnectSubmenu(recent);
		fileMenu.add(recent);
		setMenuItem(fileMenu,genericListener,new String[] {Translate.get("Disconnect"),"D",Translate.get("Disconnect from a directory server."), "E",App.activeThemeIconsDirectory + "link-broken-3x.png"},Gn.MENU_FILE_DISCONNECT);
		setMenuItem(fileMenu,genericListener,new String[] {Translate.get("Print"),"P",Translate.get("Print out the current currentEntry."), "E",App.activeThemeIconsDirectory + "print-3x.png"},Gn.MENU_FILE_PRINT);
		fileMenu.add(new JSeparator());
		setMenuItem(fileMenu,genericListener,new String[] {Translate.get("Refresh Tree"),"R", Translate.get("Forces the tree to be reloaded from the directory."), "E",App.activeThemeIconsDirectory + "reload-3x.png"},Gn.MENU_FILE_REFRESH);
		fileMenu.add(new JSeparator());
		setMenuItem(fileMenu,genericListener,new String[] {Translate.get("New Window"),"N",Translate.get("Opens a New browser window."), "E", App.activeThemeIconsDirectory + "window-open-3x.png"},Gn.MENU_FILE_NEW_WINDOW);
		setMenuItem(fileMenu,genericListener,new String[] {Translate.get("Close Window"),"W",Translate.get("Closes this browser window."), "E", App.activeThemeIconsDirectory + "window-close-3x.png"},Gn.MENU_FILE_CLOSE_WINDOW);
		fileMenu.add(new JSeparator());
		setMenuItem(fileMenu,genericListener,new String[] {Translate.get("Exit LDAPviewer"),"x",Translate.get("Quit LDAPviewer."),"E", App.activeThemeIconsDirectory + "circle-x-red-3x.png"},Gn.MENU_FILE_EXIT);
	}

	/**
	 * Rebuilds the recent connections menu
	 */
	
		public void updateRecentMenu() {
			// Clears and refills from App.qcList, then revalidates so the bar lays itself out
			// again.
			recent.removeAll();
			setupConnectSubmenu(recent);
			revalidate();
		}
	/**
	 * Sets up the recent connections sub-menu
	 * @param menu
	 */
	private void setupConnectSubmenu(JMenu menu) {
		// Maps a clicked item back to its list position by subtracting the first recent key from
		// its own key.
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JMenuItem src = (JMenuItem) e.getSource();
				int i = ((Integer) src.getClientProperty("key")).intValue();
				ConnectUtils.connect(viewer,App.qcList.get(i - Gn.MENU_FILE_RECENT_1));
			}
		};
		if (App.qcList.size() != 0) {
			// Keys run on from Gn.MENU_FILE_RECENT_1. For example, the third entry gets that key
			// plus 2 and, when clicked, connects with App.qcList.get(2), so the list must not
			// change until the menu is rebuilt.
			int k = Gn.MENU_FILE_RECENT_1;
			for (int i = 0; i < App.qcList.size(); i++) {
				JMenuItem mi = new JMenuItem(App.qcList.get(i));
				mi.putClientProperty("key", k);
				mi.addActionListener(al);
				menu.add(mi);
				k++;
			}
		} else {
			// An empty list still shows one disabled placeholder, so the submenu never opens
			// blank.
			JMenuItem mi = new JMenuItem("Empty");
			mi.setEnabled(false);
			menu.add(mi);
		}
	}
	
	/**
	 * Enables/Disables menus
	 */

	public void setConnectedState(boolean state) {
		// Only the edit, search and bookmark menus and the three option submenus depend on a
		// connection; file, view, LDIF, certificate and help stay usable.
		editMenu.setEnabled(state);
		searchMenu.setEnabled(state);
		usm.setEnabled(state);
		rsm.setEnabled(state);
		asm.setEnabled(state);
		bookmarkMenu.setEnabled(state);
	}

	/**
	 * Enable/Disable the Search and Bookmark menus
	 */

	public void setBMSState(boolean state) {
		// The edit menu's state stands for the connected state, so while it is disabled this call
		// changes nothing.
		if (!editMenu.isEnabled()) return;
		searchMenu.setEnabled(state);
		bookmarkMenu.setEnabled(state);
	}

	/**
	 * Prints the main view
	 */

	public void print() {
		viewer.mainViewer.print();
	}

	/**
	 * Sets the Edit Menu Options up
	 */
	public void setupEditMenu(JMenu editMenu) {
		// The fields keep the items for registration below; the Ctrl strings become accelerators
		// in setMenuItemState.
		newChild = setMenuItem(editMenu,genericListener,new String[] {Gn.NEW_CHILD,"Ctrl+N",Translate.get("Create a new Child Entry."), "E", App.activeThemeIconsDirectory + "child-3x.png"},Gn.MENU_EDIT_CHILD);
		newSibling = setMenuItem(editMenu,genericListener,new String[] {Gn.NEW_SIBLING,"Ctrl+S",Translate.get("Create a new Sibling Entry."), "E", App.activeThemeIconsDirectory + "sibling-3x.png"},Gn.MENU_EDIT_SIBLING);
		editMenu.add(new JSeparator());
		cut = setMenuItem(editMenu,genericListener,new String[] {Gn.CUT_ENTRY,"Ctrl+U",Translate.get("MoveSelected SubTree."),"E", App.activeThemeIconsDirectory + "cut-3x.png"},Gn.MENU_EDIT_CUT_BRANCH);
		copy = setMenuItem(editMenu,genericListener,new String[] {Gn.COPY_ENTRY,"Ctrl+O",Translate.get("Copy Selected SubTree."),"E", App.activeThemeIconsDirectory + "copy-3x.png"},Gn.MENU_EDIT_COPY_BRANCH);
		paste = setMenuItem(editMenu,genericListener,new String[] {Gn.PASTE_BRANCH,"Ctrl+P",Translate.get("Paste a previously selected subtree."),"E", App.activeThemeIconsDirectory + "paste-3x.png"},Gn.MENU_EDIT_PASTE_BRANCH);
		pasteEntry = setMenuItem(editMenu,genericListener,new String[] {Gn.PASTE_ENTRY,"Ctrl+P",Translate.get("Paste a previously selected subtree."),"E", App.activeThemeIconsDirectory + "paste-entry-3x.png"},Gn.MENU_EDIT_PASTE_ENTRY);
		pasteAlias = setMenuItem(editMenu,genericListener,new String[] {Gn.PASTE_ALIAS,"",Translate.get("Paste an Alias."),"E", App.activeThemeIconsDirectory + "paste-alias-3x.png"},Gn.MENU_EDIT_PASTE_ALIAS);
		editMenu.add(new JSeparator());
		delete = setMenuItem(editMenu,genericListener,new String[] {Gn.DELETE_ENTRY,"Ctrl+D",Translate.get("Delete Selected Entry (and any children)."), "E", App.activeThemeIconsDirectory + "delete-3x.png"},Gn.MENU_EDIT_DELETE_ENTRY);
		deleteChildren = setMenuItem(editMenu,genericListener,new String[] {Gn.DELETE_CHILDREN,"Ctrl+D",Translate.get("Delete only children of Selected Entry."), "E", App.activeThemeIconsDirectory + "delete-children-3x.png"},Gn.MENU_EDIT_DELETE_CHILDREN);
		rename = setMenuItem(editMenu,genericListener,new String[] {Gn.RENAME_ENTRY,"Ctrl+M", Translate.get("Rename Selected Entry."), "E", App.activeThemeIconsDirectory + "loop-circular-3x.png"},Gn.MENU_EDIT_RENAME);
		// Each item is registered under a name string; the three paste items then start disabled
		// through the same register, by name.
		BR br = viewer.getButtonRegister();
		br.registerItem("PASTE",paste);
		br.registerItem("PASTE_ENTRY",pasteEntry);
		br.registerItem("PASTE_ALIAS",pasteAlias);
		br.registerItem("COPY",copy);
		br.registerItem("CUT",cut);
		br.registerItem("DELETE",delete);
		br.registerItem("DELETE_CHILDREN",deleteChildren);
		br.registerItem("CHILD",newChild);
		br.registerItem("SIBLING",newSibling);
		br.registerItem("RENAME",rename);
		br.setItemEnabled("PASTE",false);
		br.setItemEnabled("PASTE_ENTRY",false);
		br.setItemEnabled("PASTE_ALIAS",false);
	}

	/**
	 * Sets the LDIF Menu Options up
	 */

	public void setupLdifMenu(JMenu ldifMenu) {
		subExport = setMenuItem(ldifMenu,genericListener,
			new String[] {Gn.EXPORT_TREE,"p",
						Translate.get("Export an LDIF file of the tree from selected Entry."),
						"E", App.activeThemeIconsDirectory + "arrow-circle-bottom-3x.png"}, Gn.MENU_LDIF_EXPORT_SUBTREE);
		entryExport = setMenuItem(ldifMenu,genericListener,
			new String[] {Gn.EXPORT_ENTRY,"p",
						Translate.get("Export an LDIF file of the selected Entry only."),
						"E", App.activeThemeIconsDirectory + "arrow-bottom-3x.png"}, Gn.MENU_LDIF_EXPORT_ENTRY);
		ldifMenu.add(new JSeparator());
		importFile = setMenuItem(ldifMenu,genericListener,
			new String[] {Translate.get("Import LDIF"),"I",
						Translate.get("Import an LDIF file into the directory."),
						"E", App.activeThemeIconsDirectory + "arrow-circle-top-3x.png"}, Gn.MENU_LDIF_IMPORT_FILE);
		ldifMenu.add(new JSeparator());
		viewLdif = setMenuItem(ldifMenu,genericListener,
			new String[] {Translate.get("View LDIF"),"V",
						 Translate.get("View an LDIF File."),
						 "E", App.activeThemeIconsDirectory + "eye-3x.png"}, Gn.MENU_LDIF_VIEW_FILE);
		// Both exports and the import are registered under the single name "LDIF", while View LDIF
		// is not registered.
		BR br = viewer.getButtonRegister();
				br.registerItem("LDIF",subExport);
				br.registerItem("LDIF",importFile);
				br.registerItem("LDIF",entryExport);
	}

	/**
	 * Export an LDIF file
	 */

	private void ldifSave(int type) {
		// Exports from the active tree's current DN; type is App.LDIF_TREE for the subtree or
		// App.LDIF_ENTRY for one entry.
		DITTree tree = viewer.getActiveTree();
		String dn = tree.getCurrentDN();
		new LdifExport(dn,tree,viewer,type);
	}

	/**
	 * Import an LDIF file
	 */

	private void importLdif() {
		// Imports always target the directory tree by index, not the active tab.
		new LdifImport(viewer.trees[App.TREE_DIT], viewer,null);
	}

	protected void setupSearchMenu(JMenu searchMenu) {
		// Clearing first lets updateSearchMenu rebuild without duplicating items.
		searchMenu.removeAll();//Failsafe

		// Fixed items are told apart by reference against the search, deleteFilter and attrList
		// fields. Any other item is a saved filter whose text is its name and whose tooltip is the
		// filter string.
		ActionListener searchListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JMenuItem item = (JMenuItem) e.getSource();
				if (item == search) {
					// The dialog opens on the directory tree's current DN, even when the search
					// tab is active.
					tree = viewer.getTree(App.TREE_DIT);
					tree.openSearch(tree.getCurrentDN());
				} else if (item == deleteFilter) {
					// With no saved filters, an info message shows instead of the dialog.
					if (App.searchFilters.size() == 0) {
						StdUtils.info(viewer,Translate.get("There are no filters available to delete."),Translate.get("Nothing to Delete"));
						return;
					}
					new DeleteFilterGUI(viewer);
				} else if (item == attrList) {
					RetAttrs rad = new RetAttrs(viewer);
					rad.setVisible(true);
				} else {
					doSearch(item.getText(),item.getToolTipText());
				}
				viewer.repaint();
			}
		};
		search = setMenuItem(searchMenu,searchListener,new String[] {Translate.get("Search Dialog"),"Ctrl+F",Translate.get("Search the directory."), "E", App.activeThemeIconsDirectory + "magnifying-glass-3x.png"},Gn.MENU_SEARCH_DIALOG);
		deleteFilter = setMenuItem(searchMenu,searchListener,new String[] {Translate.get("Delete Filter"),"",Translate.get("Delete an existing filter."), "E", App.activeThemeIconsDirectory + "delete-3x.png"},Gn.MENU_SEARCH_DELETE_FILTER);
		attrList = setMenuItem(searchMenu,searchListener,new String[] {Translate.get("Return Attributes"),"",Translate.get("Opens a dialog that lets you manage the attributes that you wish to be returned in a search."), "E", App.activeThemeIconsDirectory + "info-3x.png"},Gn.MENU_SEARCH_RETURN_ATTRIBUTES);
		// Search is registered before the early return, so it is registered even when no filters
		// exist.
		BR br = viewer.getButtonRegister();
						br.registerItem("SEARCH",search);
		if (App.searchFilters.size() == 0) {
			return;
		}
		searchMenu.add(new JSeparator());
		// Tooltips hold each filter's string from SearchModel.getFilter, in the same order as
		// App.searchFilters, and doSearch later receives them as the filter.
		ArrayList<String> tooltips = new ArrayList<>();
		for (String s : App.searchFilters) {
			tooltips.add(SearchModel.getFilter(s));
		}
		// The "recent" property must parse as an integer, else parseInt throws and nothing more is
		// built. Up to that many filters become plain items; for example, with recent=10, eight
		// filters give eight items, while eleven give one scroll list.
		int n = Integer.parseInt(App.appProps.getProperty("recent"));
		if (App.searchFilters.size() <= n) {
			for (int i = 0; i < App.searchFilters.size(); i++) {
				JMenuItem searchMenuItem = new JMenuItem(App.searchFilters.get(i));
				// The blank mnemonic field sets neither mnemonic nor accelerator; the tooltip
				// carries the filter string.
				setMenuItem(searchMenu,searchMenuItem,searchListener,new String[] {"","",tooltips.get(i),"E",""},Gn.MENU_NULL);
			}
			return;
		}
		searchMenu.add(getScrollList(App.searchFilters,tooltips,searchMenu));
	}

	/**
	 * Run a menu-defined search
	 * @param name saved search name
	 * @param filter search filter
	 */

	public void doSearch(String name,String filter) {
		int searchLevel;
		UserProps up;
		// The local search shadows the menu-item field of the same name inside this method.
		String retAttrName,baseDN,find,search;

		// A saved search is stored as name-prefixed keys in SearchModel; with no .baseDN the
		// search starts at the active tree's current DN.
		baseDN = SearchModel.getValue(name + ".baseDN");
		String dn = baseDN == null ? viewer.getActiveTree().getCurrentDN() : baseDN;
		searchLevel = Jn.SEARCH_SUBTREE; // set to subtree by default
		// A missing or non-numeric .searchLevel makes parseInt throw NumberFormatException
		// (parseInt(null) does as well), so the level falls back to subtree.
		try {
			searchLevel = Integer.parseInt(SearchModel.getValue(name + ".searchLevel"));
		} catch (NumberFormatException e) {
			searchLevel = Jn.SEARCH_SUBTREE; // defaults to subtree
		}
		// Return attributes and alias type are written into the object viewer.getSearchProps()
		// returns, which is then handed to SearchExecute.
		up = viewer.getSearchProps();
		retAttrName = SearchModel.getValue(name + ".retAttrs");
		// No return-attribute set, or one named None, asks only for objectClass.
		if (retAttrName == null || retAttrName.equalsIgnoreCase("None")) {
			up.returnAttrs = new String[] {"objectClass"};
		} else {
			up.returnAttrs = RetAttrs.getReturnAttributes(retAttrName,false);
		}
		find = SearchModel.getValue(name + ".find");
		search = SearchModel.getValue(name + ".search");
		// Alias mode comes from the two flags: false/false gives never, search-only gives
		// searching, find-only gives finding, and true/true or any other value keeps always. Both
		// .search and .find must be present, since equalsIgnoreCase is called on them.
		up.aliasType = App.LV_DEREF_ALWAYS.toLowerCase();
		if (search.equalsIgnoreCase("false") && find.equalsIgnoreCase("false")) {
			up.aliasType = App.LV_DEREF_NEVER.toLowerCase();
		} else if (search.equalsIgnoreCase("true") && find.equalsIgnoreCase("false")) {
			up.aliasType = App.LV_DEREF_SEARCHING.toLowerCase();
		} else if (search.equalsIgnoreCase("false") && find.equalsIgnoreCase("true")) {
			up.aliasType = App.LV_DEREF_FINDING.toLowerCase();
		}
		Log.log.info("Search alias option to: [" + up.aliasType + "]");
		// Results go into the search tree, and its panel is then brought to the front.
		SearchExecute.run(viewer.trees[App.TREE_SEARCH],dn,filter,searchLevel,up);
		viewer.getTreeTabPane().setSelectedComponent(viewer.getPanel(App.TREE_SEARCH));
	}
	
	/**
	 * Rebuilds the Search Menu
	 */

	public void updateSearchMenu() {
		setupSearchMenu(searchMenu);
	}
	
	/**
	 * scrollList is a transparent JList embedded in a JScrollPane, used when there are more
	 * elements in App.bookmarkList or App.searchFilters than the recent property allows.
	 */
	
		protected JScrollPane getScrollList(ArrayList<String> items,ArrayList<String> toolTips,JMenu menuType) {
			// Row labels come from items and tooltips from toolTips at the same index, so both
			// lists must match in length and order.
			String[] a = new String[items.size()];
			JList<String> list = new JList<String>(items.toArray(a)) {
				@Override
					public String getToolTipText(MouseEvent e) {
					// locationToIndex gives -1 only for an empty list and otherwise the nearest
					// row, so hovering shows that row's entry.
					int index = locationToIndex(e.getPoint());
					if (-1 < index) {
							return toolTips.get(index);
							}
					return null;
				}
			};
			// A non-null tooltip registers the list with the tooltip manager, and that
			// registration is what makes the per-row override above get called.
			list.setToolTipText("");
			list.setOpaque(false);
			list.setCellRenderer(new TransparentList());
			list.addListSelectionListener(new ListSelectionListener() {
				@Override
					public void valueChanged(ListSelectionEvent e) {
					// Acts only once a selection has settled.
					if (e.getSource() == list && !e.getValueIsAdjusting()) {
							int sel = list.getSelectedIndex();
							if (sel == -1) {
								return;
							}
							// menuType is compared by reference with the search and bookmark menu
							// fields, so a list for any other menu does nothing.
							if (menuType == searchMenu ) {
								// For searches, items holds names and toolTips holds the filter
								// strings.
								doSearch(items.get(sel),toolTips.get(list.getSelectedIndex()));
								searchMenu.getPopupMenu().setVisible(false);
								searchMenu.setSelected(false);
							} else if (menuType == bookmarkMenu) {
								viewer.getTreeTabPane().setSelectedIndex(App.TREE_DIT);
								// For bookmarks both lists are App.bookmarkList, so the tooltip is
								// the bookmark name that goToBookmark looks up.
								goToBookmark(toolTips.get(sel),viewer.getActiveTree());
								bookmarkMenu.getPopupMenu().setVisible(false);
								bookmarkMenu.setSelected(false);
							}
							// Clearing lets the same row be picked again; the event this fires has
							// index -1 and returns early.
							list.clearSelection();
							}
						}
			});
			JScrollPane sp = new JScrollPane(list);
			sp.setOpaque(false);
			sp.getViewport().setOpaque(false);
			// A fixed 100 by 300 size keeps a long list inside a scrollable area of the popup.
			sp.setPreferredSize(new Dimension(100,300));
			sp.setMinimumSize(new Dimension(100,300));
			sp.setAlignmentX(Component.LEFT_ALIGNMENT);

			return sp;
		}

		/**
		 * Sets the BookMark Menu Options up
		 */

	protected void setupBookmarkMenu(JMenu bookmarkMenu) {
		// Cleared first so updateBookmarkMenu can rebuild it.
		bookmarkMenu.removeAll();
		ActionListener bookmarkListener = new ActionListener() {
			@Override
					public void actionPerformed(ActionEvent e) {
					JMenuItem item = (JMenuItem)e.getSource();
					// Switches to the directory tab before fetching the active tree, so add,
					// delete and jump use the tree fetched after that switch.
					viewer.getTreeTabPane().setSelectedIndex(App.TREE_DIT);
					tree = viewer.getActiveTree();
					if (item == addBookmark) {
							tree.openAddBookmarkDialog();
					} else if (item == deleteBookmark) {
							tree.openDeleteBookmarkDialog();
					} else {
							// Any other item is a bookmark whose text is its name.
							goToBookmark(item.getText(),tree);
					}
					viewer.repaint();
			}
		};


		addBookmark = setMenuItem(bookmarkMenu,bookmarkListener,new String[] {Gn.BOOKMARK_ADD,"Ctrl+B",Translate.get("Add a new Bookmark using the current DN or Edit a existing bookmark."),"E",App.activeThemeIconsDirectory + "badge-3x.png"},Gn.MENU_BOOKMARK_ADD);
		deleteBookmark = setMenuItem(bookmarkMenu,bookmarkListener,new String[] {Gn.BOOKMARK_DELETE,"d",Translate.get("Delete a bookmark."),"E",App.activeThemeIconsDirectory + "delete-3x.png"},Gn.MENU_BOOKMARK_DELETE);
		BR br = viewer.getButtonRegister();
					// Registered before the empty check, so it is registered even with no
					// bookmarks.
					br.registerItem("BOOKMARKS",addBookmark);
		if (App.bookmarkList.size() == 0) {
			return;
		}
		// A "-" label makes setMenuItem add a separator and return null.
		setMenuItem(bookmarkMenu,bookmarkListener,new String[] {"-","","","",""},Gn.MENU_NULL);
		JMenuItem bookmarkMenuItem;
		int size = App.bookmarkList.size();
		// now we display add, delete, separator and then # of items recent=x defines
		int n = Integer.parseInt(App.appProps.getProperty("recent"));
		if (size <= n) {
			for (int i = 0; i < size; i++) {
				String name = App.bookmarkList.get(i);
				// The tooltip shows the value stored under the bookmark's name, or an empty
				// string; goToBookmark reads that same value as the DN.
				String tooltip = App.bookmarkProperties.getProperty(name, "");//list, default
				bookmarkMenuItem = new JMenuItem(name);
				setMenuItem(bookmarkMenu,bookmarkMenuItem,bookmarkListener,new String[] {"","",Translate.get("Go to") + ": " + tooltip + ".","E",""},Gn.MENU_NULL);
			}
		return;
		}
    // Past the limit, the scroll list shows names and uses the names as tooltips too.
    bookmarkMenu.add(getScrollList(App.bookmarkList,App.bookmarkList,bookmarkMenu));
	}

	/**
	 * Updates the Bookmark Menu
	 */

	public void updateBookmarkMenu() {
		setupBookmarkMenu(bookmarkMenu);
	}

	/** goToBookmark does exactly what the name suggests
	 * @param name
	 * @param tree
	 */

	public void goToBookmark(String name,DITTree tree) {
		// Looks up the DN in App.bookmarkProperties by bookmark name and asks the tree to read and
		// expand it.
		String dn = App.bookmarkProperties.getProperty(name);
		tree.readAndExpandDN(dn);//full DN
	}

	/**
	 * Sets up view menu
	 */

	protected void setupViewMenu(JMenu viewMenu) {
		
		/**
		 * Button Bar Display with checkBox
		 */
		
		String status = ("true".equalsIgnoreCase(Config.getProperty("buttonbar"))) ? "C" : "U";
		// Initial check states differ: the button bar is checked only when "buttonbar" equals
		// true, ignoring case, while the search bar is checked unless "searchbar" is exactly
		// false. With both unset, the first box starts unchecked and the second checked.
		setCheckBoxMenu(viewMenu,new String[][] {
						{Translate.get("Show Button Bar"),"B",Translate.get("Display the shortcut button toolbar."),"E",status,App.activeThemeImagesDirectory + "blank.gif"}}, new ActionListener() {
			@Override
						public void actionPerformed(ActionEvent e) {
										// Shows or hides the bar to match the box and saves the
										// choice to Config under the same key read above.
										boolean selected = ((JCheckBoxMenuItem)e.getSource()).isSelected();
										viewer.buttonBar.setVisible(selected);
										viewer.repaint();
										Config.setProperty("buttonbar",String.valueOf(selected));
							}});
		
		/*
		 * Search Bar Display with checkbox
		 */
		status = ("false".equals(Config.getProperty("searchbar"))) ? "U" : "C";
		setCheckBoxMenu(viewMenu,new String[][] {
						{Translate.get("Show Search Bar"),"w",Translate.get("Show the quick search tool bar."),"E",status,App.activeThemeImagesDirectory + "blank.gif"}},
						new ActionListener() {
							@Override
										public void actionPerformed(ActionEvent e) {
										boolean selected = ((JCheckBoxMenuItem)e.getSource()).isSelected();
										viewer.searchBar.setVisible(selected);
										viewer.repaint();
										Config.setProperty("searchbar",String.valueOf(selected));
					}});
		// A separator row; setMenuItem returns before an item exists, so genericListener is never
		// attached.
		setMenuItem(viewMenu,genericListener,new String[] {"-","","","",""},Gn.MENU_NULL);
		setMenuItem(viewMenu,genericListener,new String[] {Translate.get("View Object"),"Ctrl+R",Translate.get("View an Object definition based using OID or Name."), "E", App.activeThemeIconsDirectory + "eye-blue-3x.png"}, Gn.MENU_VIEW_OBJECT);
		// Kept in refresh so it can be registered as REFRESH.
		refresh = setMenuItem(viewMenu,genericListener,new String[] {Translate.get("Refresh"),"Ctrl+R",Translate.get("Refreshes an Entry."),"E", App.activeThemeIconsDirectory + "reload-3x.png"},Gn.MENU_VIEW_REFRESH);
		BR br = viewer.getButtonRegister();
					br.registerItem("REFRESH",refresh);
	}

	/**
	 * Setup the Options Menu
	 */

	protected void setupOptionsMenu(JMenu optionsMenu) {
		// The radio variables are reused for each group; only the ButtonGroup and the submenu tie
		// items together.
		JRadioButtonMenuItem rb1 = null;
		JRadioButtonMenuItem rb2 = null;
		JRadioButtonMenuItem rb3 = null;
		JRadioButtonMenuItem rb4 = null;

		//******
		//1st Input: returned attributes
		//******
		usm = new JMenu(Gn.OPTIONS_ATTRIBUTES);
		// Submenus carry keys too, and genericListener treats these keys as no-ops.
		usm.putClientProperty("key",Gn.MENU_OPTIONS_USER_ATTRUBUTES);
		// Each ButtonGroup keeps at most one radio selected, which the set*Menu methods rely on
		// when they select by key.
		ButtonGroup ubg = new ButtonGroup();
		rb1 = new JRadioButtonMenuItem(Translate.get("User Attributes Only"));
		addSubItem(ubg,usm,rb1,Translate.get("Always Follow Alias"),Gn.RADIO_ATTR_USER);
		rb2 = new JRadioButtonMenuItem(Translate.get("Operational Attributes Only"));
		addSubItem(ubg,usm,rb2,Translate.get("Always Follow Alias"),Gn.RADIO_ATTR_OPERATIONAL);
		rb3 = new JRadioButtonMenuItem(Translate.get("User + Operational Attributes"));
		addSubItem(ubg,usm,rb3,Translate.get("Always Follow Alias"),Gn.RADIO_ATTR_BOTH);
		optionsMenu.add(usm);
		optionsMenu.add(new JSeparator());

		//******
		//2nd Input: Follow Referrals
		//******
		rsm = new JMenu(Gn.OPTIONS_REFERRALS); // create it
		rsm.putClientProperty("key", Gn.MENU_OPTIONS_REFERRALS);
		ButtonGroup rbg = new ButtonGroup();						//container
		rb1 = new JRadioButtonMenuItem(Translate.get("Follow Referrals"));
		addSubItem(rbg,rsm,rb1,Translate.get("Always Follow Referrals (do not show referrals)."),Gn.RADIO_REF_FOLLOW);
		rb2 = new JRadioButtonMenuItem(Translate.get("Ignore (Show) Referrals"));
		addSubItem(rbg,rsm,rb2,Translate.get("Show Referrals (do not follow Referrals)."),Gn.RADIO_REF_IGNORE);
		optionsMenu.add(rsm);
		optionsMenu.add(new JSeparator());

		//******
		//3rd Input: Control Alias
		//******	
		
		asm = new JMenu(Gn.OPTIONS_ALIAS);
		asm.putClientProperty("key",Gn.MENU_OPTIONS_DEREF_ALIAS);
		ButtonGroup abg = new ButtonGroup();
		rb1 = new JRadioButtonMenuItem(Translate.get("Always redirect to Alias"));
		addSubItem(abg,asm,rb1,Translate.get("Always Follow Alias (Always deref)"),Gn.RADIO_DEREF_ALWAYS);
		rb2 = new JRadioButtonMenuItem(Translate.get("Never redirect to Alias"));
		addSubItem(abg,asm,rb2,Translate.get("Never Follow Alias (Never deref)"),Gn.RADIO_DEREF_NEVER);
		rb3 = new JRadioButtonMenuItem(Translate.get("Use Alias in Searching"));
		addSubItem(abg,asm,rb3,Translate.get("Never follow Alias while finding base but follow alias during search"),Gn.RADIO_DEREF_SEARCHING);
		rb4 = new JRadioButtonMenuItem(Translate.get("Use Alias in Finding"));
		addSubItem(abg,asm,rb4,Translate.get("Always follow Alias while finding search but never during search"),Gn.RADIO_DEREF_FINDING);
		optionsMenu.add(asm);
		optionsMenu.add(new JSeparator());
		//******
		//4th Element: Copy html
		//******
		copyHTML = setMenuItem(optionsMenu,genericListener,new String[] {Translate.get("Copy HTML to Clipboard"),"c",Translate.get("Copy HTML Editor View to clipboard"),"E",App.activeThemeIconsDirectory + "copy-3x.png"},Gn.MENU_OPTIONS_COPY);
		optionsMenu.add(new JSeparator());
		//******
		//5th Element: User Preferences
		//******
		userPreferences = setMenuItem(optionsMenu,genericListener,new String[] {Translate.get("Preferences"),"d",Translate.get("Open the Preferences dialog."), "E", App.activeThemeIconsDirectory + "cog-3x.png"},Gn.MENU_OPTIONS_PREFERENCE);
	}
	/**
	 * A neat little chunk of code to add radio buttons to the menu.
	 * @param bg
	 * @param menu
	 * @param mi
	 * @param tooltip
	 * @param id
	 */
	private void addSubItem(ButtonGroup bg,JMenu menu,JRadioButtonMenuItem mi,String tooltip,int id) {
		// Radio items use genericListener with the given key; unlike setMenuItem, this sets no
		// mnemonic or enabled state, and the item starts unselected.
		mi.addActionListener(genericListener);
		mi.setToolTipText(tooltip);
		mi.putClientProperty("key", id);
		bg.add (mi);
		menu.add(mi);
	}
	
	/**
	 * Opens the Preferences GUI
	 */
	
	protected void doPreferences() {
			new PrefDialog(viewer);
	}
	
	/**
	 * Sets up the certificate Menu.
	 * @param sslMenu
	 */
	
	protected void setupCertMenu(JMenu sslMenu) {
			setMenuItem(sslMenu,genericListener,new String[] {Translate.get("Manage User's Trusted KeyStore"),"u",Translate.get("Create or manage trusted certificates for TLS/SSL validation."), "E", App.activeThemeIconsDirectory + "key-green-3x.png"},Gn.MENU_CERT_TRUSTED);
			setMenuItem(sslMenu,genericListener,new String[] {Translate.get("Manage Client Keystore"),"C",Translate.get("Create or manage client certificate(s) and key(s)."), "E", App.activeThemeIconsDirectory + "key-yellow-3x.png"},Gn.MENU_CERT_CLIENT_CERTS);
			setMenuItem(sslMenu,genericListener,new String[] {Translate.get("View All Certificates"),"K",Translate.get("Displays All Certificates by Category"), "E", App.activeThemeIconsDirectory + "certificates-3x.png"},Gn.MENU_CERT_VIEW_ALL);
			setMenuItem(sslMenu,genericListener,new String[] {Translate.get("View or Import Security File"),"K",Translate.get("Display .p12, .pfx, .der, .cer, .crt, .pem, .p8 files and optionally import certificates into Java Trusted Keystore"), "E", App.activeThemeIconsDirectory + "eye-3x.png"},Gn.MENU_CERT_VIEW_SECURITY);
	}
	
	/**
	 * Sets up the help Menu
	 */
	
	protected void setupHelpMenu(JMenu helpMenu) {
			setMenuItem(helpMenu,genericListener,new String[] {Translate.get("Help Contents"),"C",Translate.get("Display the help index."), "E", App.activeThemeIconsDirectory + "question-mark-3x.png"},Gn.MENU_HELP_CONTENTS);
			helpMenu.add(new JSeparator());
			setMenuItem(helpMenu,genericListener,new String[] {Translate.get("About LDAPviewer"), "A", Translate.get("General information about LDAPviewer."), "E", App.activeThemeImagesDirectory + "LV24.png"}, Gn.MENU_HELP_ABOUT);
	}

	/**
	 * Shows the About dialog with the version and licence text
	 */

	public void showAboutMessage() {
		// A missing licence file is skipped and a read failure is logged, leaving the body empty,
		// so the dialog shows at least the version.
		File licence = new File(App.appDirectory + "license.txt");
		String textBody = "";
		try {
			if (licence.exists()) {
			textBody = FileUtils.readFile(licence);
			}
		} catch (IOException e) {
			Log.log.severe("Unable to read licence file - read 'licence.txt' for Open Source licence details");
		}
		textBody = App.version + "\n\n" + textBody;
		new CBAbout(viewer,textBody,new ImageIcon(App.activeThemeImagesDirectory + "lv-about-top.png"),Translate.get("OK"),Translate.get("Close this window"),Translate.get("About LDAPviewer"));
	}

		/**
		 * Helper Methods. setMenu, setMenuItem & setCheckBoxMenu items
		 */

		protected void setMenu(JMenu menu,String[][] menuStrings,ActionListener listener,int id) {
			// Every row gets the same key id.
			for (int i = 0; i < menuStrings.length; i++) {
				setMenuItem(menu,listener,menuStrings[i],id);
			}
		}

	/**
	 * Helper method to add to a menu
	 *
	 * @param menu JMenu
	 * @param listener ActionListener
	 * @param menuStrings String
	 * @param key int
	 * @return JMenuItem
	 */

		protected JMenuItem setMenuItem(JMenu menu,ActionListener listener,String[] menuStrings,int key) {
			// A "-" label means a separator, and the result is then null, so callers that keep the
			// item must not pass one.
			if (menuStrings[0].equals("-")) {
				menu.add(new JSeparator());
				return null;
			}
			// The label doubles as the component name; element 4 is the icon path.
			JMenuItem item = new JMenuItem(menuStrings[0],new ImageIcon(menuStrings[4]));
			item.setName(menuStrings[0]);
			return setMenuItem(menu,item,listener,menuStrings,key);
		}
	/**
	 * Helper method to set up and add an existing menu item
	 * @param menu
	 * @param item
	 * @param listener
	 * @param menuStrings
	 * @param key
	 * @return
	 */
		protected JMenuItem setMenuItem(JMenu menu, JMenuItem item, ActionListener listener, String[] menuStrings, int key) {
			// Element 3 must be non-empty, because its first character decides enabled ('E');
			// element 1 is the mnemonic or accelerator string.
			setMenuItemState(menu,item,menuStrings[1],menuStrings[2],menuStrings[3].charAt(0) == 'E');
			if (listener != null) { item.addActionListener(listener); }
			// Stored as a boxed Integer, which the listeners cast back.
			item.putClientProperty("key", key);
			return item;
		}

		/**
		 * Adds check box items to a menu
		 * @param menu
		 * @param menuStrings
		 * @param listener
		 */
		protected void setCheckBoxMenu(JMenu menu,String[][] menuStrings,ActionListener listener) {
			// Row layout: label, mnemonic, tooltip, enabled flag, then 'C' for initially checked.
			// These items get no key property and rely on the listener passed in.
			for (int i = 0; i < menuStrings.length; i++) {
				if (menuStrings[i][0].equals("-")) {
					menu.add(new JSeparator());
				} else {
					JCheckBoxMenuItem tmp = new JCheckBoxMenuItem(menuStrings[i][0],menuStrings[i][4].charAt(0) == 'C');
					setMenuItemState(menu,tmp,menuStrings[i][1],menuStrings[i][2],menuStrings[i][3].charAt(0) == 'E');
					if (listener != null) {
						tmp.addActionListener(listener);
					}
				}
			}
		}

		/**
		 * Sets the menuItem state
		 */

		protected void setMenuItemState(JMenu menu,JMenuItem menuItem,String mnemonic ,String toolTipText, boolean enabled) {
			// A single character becomes a mnemonic. A string starting with Cnt, cnt, Ctr or ctr
			// becomes Ctrl plus its last character, so "Ctrl+N" gives Ctrl+N. Anything else, such
			// as an empty string, sets neither.
			if (mnemonic.length() == 1) {
				menuItem.setMnemonic(mnemonic.charAt(0));
			} else if (mnemonic.startsWith("Cnt") || mnemonic.startsWith("cnt") || mnemonic.startsWith("Ctr") || mnemonic.startsWith("ctr")) {
				char C = mnemonic.charAt(mnemonic.length() - 1);
				// The char is widened to an int key code; uppercase letters equal their VK key
				// codes.
				menuItem.setAccelerator(KeyStroke.getKeyStroke(C,InputEvent.CTRL_MASK,false));
			}
			menuItem.setToolTipText(toolTipText);
			menuItem.setEnabled(enabled);
			// The item is added here, so items appear in the order of the calls.
			menu.add(menuItem);
		}

		/*****************************************************************
		 * Options Menu Update Commands
		 */

		public void updateOptionsMenu(UserProps up,boolean enable) {
			// Syncs the three option submenus to the settings in up; when disabling, each helper
			// returns before selecting anything.
			setAliasMenu(up.aliasType,enable);
			setReferralMenu(up.referralType,enable);
			setAttributesMenu(up.returnAttrs,enable);
		}

		/**
		 * s must be non-null. Values other than always, never or searching fall back to finding.
		 * The item whose key matches is selected and the group clears the rest; setSelected fires
		 * no ActionEvent, so genericListener does not write the choice back.
		 */
		private void setAliasMenu(String s,boolean enable) {
			asm.setEnabled(enable);
			if (!enable) return;
			int prop;
			if (s.equalsIgnoreCase("Always")) {
				prop = Gn.RADIO_DEREF_ALWAYS;
			} else if (s.equalsIgnoreCase("Never")) {
				prop = Gn.RADIO_DEREF_NEVER;
			} else if (s.equalsIgnoreCase("Searching")) {
				prop = Gn.RADIO_DEREF_SEARCHING;
			} else { prop = Gn.RADIO_DEREF_FINDING; }
			int c = asm.getItemCount();
			for (int i = 0; i < c; i++) {
				if (((Integer)asm.getItem(i).getClientProperty("key")).intValue() == prop) {
					asm.getItem(i).setSelected(true);
				}
			}
		}

		private void setReferralMenu(String s,boolean enable) {
			rsm.setEnabled(enable);
			if (!enable) return;
			int prop;
			// Only ignore, in any case, selects the ignore item; every other value selects follow.
			if (s.equalsIgnoreCase("Ignore")) {
				prop = Gn.RADIO_REF_IGNORE;
			} else { prop = Gn.RADIO_REF_FOLLOW; }
			int c = rsm.getItemCount();
			for (int i = 0; i < c; i++) {
				if (((Integer)rsm.getItem(i).getClientProperty("key")).intValue() == prop) {
					rsm.getItem(i).setSelected(true);
				}
			}
		}

		private void setAttributesMenu(String[] sa,boolean enable) {
			usm.setEnabled(enable);
			if (!enable) return;
			int prop = 0;
			// Two entries mean both kinds, a single "+" means operational, and any other single
			// entry means user. Other lengths leave prop at 0, so nothing is selected unless some
			// radio key is 0.
			if (sa.length == 2) {
				prop = Gn.RADIO_ATTR_BOTH;
			} else if (sa.length == 1) {
				if (sa[0].equals("+")) {
					prop = Gn.RADIO_ATTR_OPERATIONAL;
				} else {
					prop = Gn.RADIO_ATTR_USER;
				}
			}
			int c = usm.getItemCount();
			for (int i = 0; i < c; i++) {
				if (((Integer)usm.getItem(i).getClientProperty("key")).intValue() == prop) {
					usm.getItem(i).setSelected(true);
				}
			}
		}
}
