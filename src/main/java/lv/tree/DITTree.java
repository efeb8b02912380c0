package lv.tree;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.directory.SearchResult;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lv.app.AddBM;
import lv.app.App;
import lv.app.BR;
import lv.app.DataSink;
import lv.app.DeleteBM;
import lv.app.ObjDef;
import lv.app.TreeExec;
import lv.app.Viewer;
import lv.broker.DataBroker;
import lv.broker.DataBrokerQueryInterface;
import lv.broker.DataQuery;
import lv.gui.GetDN;
import lv.jndi.UserProps;
import lv.ldap.Attr;
import lv.ldap.Entry;
import lv.log.Log;
import lv.pods.AVAInfo;
import lv.pods.DNInfo;
import lv.pods.Msg;
import lv.search.SearchGUI;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;
import lv.viewer.EntryDisplay;

/**
 * A JTree showing a directory tree. It is its own selection, expansion, drag and drop listener. It
 * holds the current entry and a copy of it, and forwards entries to the registered data sinks. Its
 * listeners act only while isActive() is true.
 */
public class DITTree
extends JTree
implements TreeSelectionListener, TreeExpansionListener,
DragGestureListener, DropTargetListener
{
	private Viewer viewer;
	/**
	 * The root of the DIT
	 */
	private DITNode rootNode;
	/**
	 * The tree model containing the {@link #rootNode rootNode} object.
	 */
	private DITModel treeModel;

	/**
	 * The current DN being displayed /operated upon. Note: kept separately
	 * from the entry object.
	 */
	private String currentDN; // The current active DN

	/**
	 * The mouse popup tool
	 */
	private DITPopupTool popupTreeTool;

	/**
	 * A node rendering object unique to each tree.
	 */
	private DITTreeCellRenderer treeCellRenderer;

	/**
	 * This member variable is of type DataBroker and contains the object that
	 * interfaces between the current search tree and the LDAP server. The object
	 * allows information to flow to-and-from the LDAP server to the search tree.
	 */
	private DataBroker treeDataSource;
	/**
	 * Sinks receive every published entry in registration order. An EntryDisplay sink also becomes
	 * the editor pane.
	 */
	private ArrayList<DataSink> treeDataSinks = new ArrayList<DataSink>();

	/**
	 * This  member variable is of type Entry and contains the contents of the
	 * current entry.
	 */
	private Entry currentEntry;
	/**
	 * Provides a quick reference to the original entry for update audits.
	 * Stored at the time a read operation is successful.
	 */
	private Entry originalEntry = null;

	/**
	 * The name of the Tree
	 */
	private String name;

	/**
	 * Tree Type
	 */
	private int treeType = 0;

	/** The entry display editor plugged in.
	 */
	private EntryDisplay pluggableEditorSource = null;

	private UserProps userProps = null;

	/**
	 * Set by connectTree and cleared by disconnectTree. Together with a non-null data source it
	 * gates mouse, selection and expansion handling.
	 */
	private boolean treeActive = false;
	/**
	 * While set, modifyEntry ignores requests. entryModify does not check this flag.
	 */
	private boolean ldifActive = false;

	private DragSource dragSource = null;
	/**
	 * Set when a drag starts and cleared on drop or disconnect. While true, new drag gestures are
	 * ignored.
	 */
	public boolean dragging = false;

	/**
	 * Counts the nodes added by the last search and is reset to zero when a search result is
	 * shown.
	 */
	private int numOfResults = 0;

	private String lastMsg = "";
	private Color msgColor = null;

	public DITTree(Viewer owner, String name, int type)
	{
		viewer=owner;
		this.treeType = type;
		this.name = name;

		// The root must exist before the model is built, because DITModel is constructed with it.
		setRootNode(App.NO_DIT);
		treeCellRenderer = new DITTreeCellRenderer(this);
		setCellRenderer(treeCellRenderer);
		treeModel = new DITModel(rootNode);
		setModel(treeModel);

		registerPopupTool(new DITPopupTool(this, viewer));
		// Only allow one item to be selected
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		addTreeSelectionListener(this);
		addTreeExpansionListener(this);
		// Runs after JTree has installed its own mouse listeners, so the popup listener can be
		// placed ahead of them.
		setTreeMouseListener();
		setEditable(false);
		// Runs after treeType is set, because that type decides whether drag and drop is enabled.
		initDnd();
	}

	/**
	 * Returns the name of the DIT.
	 */
	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}

	/**
	 * Get the tree type
	 * @return the tree type
	 */
	public int getType()
	{
		return treeType;
	}

	/**
	 * Return the currently selected node.
	 */
	protected DITNode getSelectedNode()
	{
		if (getSelectionPath() == null)
			return null;
		return  (DITNode)getSelectionPath().getLastPathComponent();
	}

	/**
	 * Registers the popup tool used by this tree.
	 */
	public void registerPopupTool(DITPopupTool tool)
	{
		popupTreeTool=tool;
	}

	/**
	 * Replaces the root node.
	 */
	public void setRootNode(int type)
	{
		// The old root's children are detached first. An unknown type only logs a warning and
		// leaves rootNode null.
		treePurge();
		switch (type)
		{
		case App.NO_DIT:
			rootNode = new DITNode(this, "", App.NODE_EMPTY);
			break;
		case App.WORLD_DIT:
			rootNode = new DITNode(this, "", App.NODE_WORLD);
			break;
		default:
			Log.log.warning("RootNode invalid type=" + type);
			break;
		}
	}
	/*
     Recursively remove all nodes from the tree
	 */
	private void treePurge()
	{
		if (rootNode == null)
			return;
		rootNode.removeAllChildren();
		rootNode = null;
	}

	/**
	 * Set the baseDN of the tree into its own top level
	 */
	public void setBaseDN(String basedn)
	{
		// The root is replaced by a type-1 node unless it is already the world root. An existing
		// world root keeps its suffixes, so several base DNs can share it.
		if (!rootNode.isWorld())
		{
			rootNode = new DITNode(this, "", App.NODE_WORLD);
		}
		treeModel.setRoot(rootNode);
		DITNode child = null;
		// An empty base DN adds a type-4 node with no dummy child, so it cannot be expanded.
		if (basedn.equals(""))
		{
			// rootdse is only entry on tree
			child = new DITNode(this, basedn, App.NODE_ROOTDSE);
			rootNode.add(child);
		}
		else
		{
			child = new DITNode(this, basedn, App.NODE_BASE);
			// A base DN that is already loaded returns before reload, leaving the tree as it was.
			if (DNUtils.baseDNExists(rootNode, basedn))
				return;
			rootNode.add(child);
			child.add(new DITNode(this));
		}
		treeModel.reload();
	}

	/**
	 * Expand all the paths from the current root to the  base DN
	 * "" means the level below the rootDN
	 */
	public void expandRootDN()
	{
		if (rootNode.getChildCount() > 0)
		{
			Enumeration<?> children = rootNode.children();
			while (children.hasMoreElements())
				expandPath(treeModel.getPathForNode((DITNode)children.nextElement()));
		}
		else
			collapseRow(0);
	}

	/**
	 * Retrieve the properties associated with the current active tree.
	 */
	public UserProps getProps()
	{
		return userProps;
	}

	/**
	 * Expand the parent path of the specified DN
	 */
	public void expandDN(String dn)
	{
		TreePath path = treeModel.getPathForDN(dn);
		expandPath(path.getParentPath());
	}

	/**
	 * Returns the root DITNode.
	 */
	public DITNode getRootNode()
	{
		return rootNode;
	}

	/**
	 * Returns the DIT's model, containing the DITNodes.
	 */
	public DITModel getTreeModel()
	{
		return treeModel;
	}

	/**
	 * Provides a path to a data source, which provides access to the LDAP data.
	 */
	public void registerDataSource(DataBroker s)
	{
		Log.log.fine("registering data source for tree " + getName());
		treeDataSource = s;
		if (s == null)
			return;
	}

	/**
	 * Get the tree's last message
	 */
	public Msg getLastMsg()
	{
		Msg msg = new Msg();
		msg.msg = lastMsg;
		msg.color = msgColor;
		return msg;
	}

	/**
	 * Set the tree's last message
	 */
	public void setLastMsg(String s, Color color)
	{
		lastMsg = s;
		msgColor = color;
	}

	/**
	 * Retrieve the data broker object containing the LDAP operation data.
	 */
	public DataBroker getDataSource()
	{
		return treeDataSource;
	}

	/**
	 * Attach a data sink object to this tree, which will trigger presetation
	 * changes based on a user's action on the tree.
	 */
	public void registerDataSink(DataSink s)
	{
		treeDataSinks.add(s);
		if (s instanceof EntryDisplay)
			registerPluggableEditorSource((EntryDisplay)s);
	}

	/**
	 * Connect the tree to allow operations
	 */
	public void connectTree(UserProps up)
	{
		treeActive = true;
		userProps = up;
		for (int i=0; i<treeDataSinks.size(); i++)
			treeDataSinks.get(i).connect();
	}

	/**
	 * disconnectTree - called when a tree is cleared. Resets the tree back
	 * to a known state, the one set originally.
	 */

	public void disconnectTree(DataBroker broker)
	{
		// Order matters: the tree is cleared and the sinks disconnected, then a fresh type-0 root
		// goes into the model before reload. The broker is rebound last and may be null.
		treeActive = false;
		dragging = false;
		lastMsg = "";
		treeClear();
		for (int i=0; i<treeDataSinks.size(); i++)
		{
			DataSink s = treeDataSinks.get(i);
			s.disconnect();
		}
		rootNode = new DITNode(this, "", App.NODE_EMPTY);
		treeModel.setRoot(rootNode);
		treeModel.reload();
		registerDataSource(broker);
	}


	/**
	 * treeClear - called when a tree is cleared. Resets the tree back
	 * 				to a known state, the one set originally.
	 *
	 */

	public void treeClear()
	{
		// Only rootNode is replaced; the model keeps the old root until a caller sets the root on
		// treeModel again.
		if (rootNode == null)
			return;
		rootNode.removeAllChildren();
		setRootNode(App.NO_DIT);
		currentEntry = null;
		originalEntry = null;
	}

	/**
	 * Clears the DIT from the "BaseDN" down (inclusive)
	 */
	public void clearNodesFromBaseDN()
	{
		// Suffix nodes are kept and everything below them is dropped. No model event is sent here,
		// so callers reload afterwards.
		if (rootNode == null)
			return;
		if (rootNode.getChildCount() == 0)
			return;
		DITNode child = null;
		Enumeration<?> children = rootNode.children();
		while (children.hasMoreElements())
		{
			child = (DITNode)children.nextElement();
			child.removeAllChildren();
			// The rootdse is not made expandable
			if (!child.isRootDSE())
				child.add(new DITNode(this)); // make node expandable
		}
	}

	/**
	 * treeUpdateFromLIST - updates the tree with the LIST request
	 * 		based upon the returned Result.
	 *
	 * Based upon the parent DITNode, we iterate the Enumeration adding child
	 * Entries if not already present.
	 *
	 * parent  = the node we found within our internal representation
	 * rq		= the results enumeration
	 */
	private void treeUpdateFromLIST(DITNode parent, DataQuery rq)
	{
		if (parent  == null || rq == null)
		{
			Log.log.finest("addCutting error p1 =" +parent+
					" p2 = " + rq);
			return;
		}

		// Only a lone dummy child is removed, and it goes through the model so the view is told.
		if (parent.getChildCount() == 1)
			if ((((DITNode)parent.getFirstChild()).isDummy()))
				treeModel.removeNodeFromParent(
						(DITNode)parent.getFirstChild());

		for (SearchResult sr : rq)
		{
			DITNode child;
			boolean alias = false;
			String ts = sr.getName();
            // A name starting with "ldap" is in URL form. It is URL-decoded as UTF-8, the URL part
            // is stripped and only the first RDN is kept. Any failure skips that result.
            if (ts.startsWith("ldap"))
            {
                // an alias = just need to create it at the top level
            	// Decode appropriately
            	try
            	{
            		ts = URLDecoder.decode (ts, "UTF-8");
            		ts = DNUtils.removeURL(ts);
            		ts = DNUtils.getFirstRDN(ts);
            		alias = true;
            	}
            	catch (Exception e)
            	{
            		Log.log.severe("Alias problem: " + e.getMessage());
            		continue;
            	}
            }
			child = new DITNode(this, ts);
			child.setAlias(alias);
			// alias can cause duplicates
			// check if exists already and if not add is to the tree
			if (!parent.hasChild(child.toString()))
			{
				parent.add(child);
				Entry te = new Entry(sr.getAttributes(), sr.getName());
				child.setOCandIcon(te.getAllObjectClasses());
			}
			// A node that allows children gets a dummy child so it can be expanded and listed
			// later.
			if (child.getAllowsChildren())
				child.add(new DITNode(this));
		}
		// Enumeration order not necessarily in a particular order, sort...
		parent.sort();
		treeModel.nodeStructureChanged(parent);
	}
	//END

	/** Let the main operating app to specify a pluggable editor pane that
	 * then processes the events and displays accordingly
	 */
	public void registerPluggableEditorSource(EntryDisplay display)
	{
		pluggableEditorSource=display;
	}

	/**
	 * Adds all nodes from the passed in DN to the base
	 */
	private DITNode addNode(String newDN, boolean alias)
	{
		DITNode child = null;

		// With no DIT yet, the new DN itself becomes the base DN.
		if (rootNode.isNoDIT())
		{
			setBaseDN(newDN);
		}
		// findBestParent returns the deepest loaded node on the DN's path and the unmatched
		// leading part. An empty remainder means the node already exists, and it is returned
		// without being selected.
		DNInfo result = DNUtils.findBestParent(rootNode, newDN);
		if (result.remainingDN.equals(""))
			return result.node;
		// we leave the node in the tree when adding, in order to expand the child
		DITNode parent = result.node;

		// Dummy children of the parent are dropped before the real children are added.
		for (int i = 0; i<parent.getChildCount(); i++)
			if ((((DITNode)parent.getChildAt(i)).isDummy()))
				parent.remove(i);

		// Index 0 is the leftmost RDN, so the loop runs from the end to build the path top-down.
		// For a remainder of "cn=a,ou=b" the array is [cn=a, ou=b]: ou=b is added first, then cn=a
		// below it.
		String rdna[] = DNUtils.dnToStringArray(result.remainingDN, result.baseDN);
		if (rdna == null)
		{
			Log.log.severe("Error in DN " + result.remainingDN);
			return null;
		}

		for (int i = rdna.length-1; i>-1; i--)
		{
			String rdn = rdna[i];
			child = new DITNode(this, rdn);
			parent.add(child);
			// Sorting and notifying at each level keeps the view in step with the nodes as they
			// are added.
			parent.sort();
			treeModel.nodeStructureChanged(parent);
			parent = child;
		}
		// every node needs to be expandable
		child = new DITNode(this);
		// The alias flag is set only on the deepest node. Its dummy child makes it expandable.
		parent.setAlias(alias);
		parent.add(child);
		// Selecting the new node fires valueChanged, which may read the entry.
		setSelectionPath(treeModel.getPathForDN(newDN));
		return parent;
	} // End AddNode

	/**
	 * method readRootDSE
	 * Reads the RootDSE for expandable children and updates the EntryView
	 */

	private void readRootDSE()
	{
		// no rootDSE exists if not on a tree
		// this is called after a tree is collapsed back to the base

		DITNode child = null;

		if (rootNode == null)
			return;
		if (rootNode.getChildCount() == 0)
			return;
		Enumeration<?> children = rootNode.children();
		while (children.hasMoreElements())
		{
			child = (DITNode)children.nextElement();
			if (child.isRootDSE())
			{
				DataQuery result = treeDataSource.getEntry(userProps, child.getRDN());
				displayReadEntryResult(result);
			}
		}
	}
	// END

	/**
	 * A refresh operation, relists the children of the DN
	 * Also causes a read of the current entry
	 */
	public void refresh(String dn)
	{
		// if dn is null then we are doing the entire selected tree
		if (dn == null)
		{
			// A null DN relists and reads every suffix under the root.
			Enumeration<?> children = rootNode.children();
			while (children.hasMoreElements())
			{
				DITNode child = (DITNode)children.nextElement();
				DataQuery results = treeDataSource.getChildren(userProps, child.getRDN());
				displayListResult(results, true);
			}
			return;
		}
		DITNode sn = DNUtils.getNodeForDN(rootNode, dn).node;
		/*
		Nothing to list for the root or the rootDSE.
		 */
		if (sn.isRoot())
			return;
		if (sn.isRootDSE())
			return;
		DataQuery results = treeDataSource.getChildren(userProps, dn);
		displayListResult(results, true);

	}

	public void refreshEditorPane()
	{
		if (!treeActive)
			return;
		pluggableEditorSource.displayEntry(currentEntry, treeDataSource, userProps);
	}

	public String getCurrentDN()
	{
		// Never returns null; an unset DN is returned as "".
		return currentDN == null? "": currentDN;
	}

	/**
	 * method collapses the tree back to the selected root
	 * Also causes a read of the rootDSE
	 */
	public void collapse()
	{
		// The order is: clear below the suffixes, reload the model, expand the suffix rows, then
		// read the rootDSE.
		if (rootNode.isNoDIT())
			return;
		clearNodesFromBaseDN();
		treeModel.reload();
		expandRootDN();
		readRootDSE();
	}

	public JTree getTree()
	{
		return this;
	}
	/**
	 * Make an entry - based upon getting an Attr, that one can add new entries to
	 * Displays a panel allowing selection of an object class (stored classes).
	 * The entry is flagged as new.
	 */
	public void makeNewEntry(String dn, int type)
	{
		Attr ocs;

		// are there any schemas to help?
		if (viewer.objectClasses.size() == 0)
		{
			if (App.objectClasses.size() == 0)
			{
				JOptionPane.showMessageDialog(viewer,Translate.get("No schema available, adding a new Entry is unavailable."),
						Translate.get("No Schema"), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Do we continue?
			Object[] options =
			{
					Translate.get("Continue"), Translate.get("Cancel")
			};
			int ans = JOptionPane.showOptionDialog(viewer,
					Translate.get("No schema available from the current server, adding a new Entry is unavailable."),
					Translate.get("No Schema"),
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null, options, options[0]);
			// Only "Continue", option 0, proceeds. "Cancel" or closing the dialog returns.
			if (ans != JOptionPane.OK_OPTION)
				return;
		}
		// At this point we have a schema
		if (type == App.NEW_ENTRY_SIBLING) // reuse the object classes of the current entry
		{
			publishEntryData(null, treeDataSource);
			ocs = new Attr("objectClass",currentEntry.getAllObjectClasses());
			currentEntry = new Entry(ocs,dn);
			currentEntry.setDN(dn);
		}
		else
		{
			OCPicker neWin = new OCPicker(viewer);
			neWin.getOCs(dn, App.OCS_NEW, null);
			Attr newOCs = neWin.getSelectedOCs();
			// A null result means the picker was cancelled.
			if (newOCs == null)
				return;

			currentEntry = new Entry(newOCs, dn);
			currentEntry.addAllObjectClasses();
		}
		currentEntry.setStatus(Entry.NEW);
		currentEntry.buildObjectClasses();

		//	Need to deep copy (clone) for safety
		originalEntry =  new Entry(currentEntry);
		publishEntryData(currentEntry, treeDataSource);
	}

	/**
	 * Returns the popup tool of this tree.
	 * @return the popup tool
	 */
	public DITPopupTool getPopupTool()
	{
		return popupTreeTool;
	}

	/**
	 * determine the status of the popup tool box
	 */
	public boolean popupToolVisible()
	{
		return (popupTreeTool.isVisible());
	}

	/**
	 * returns true if the tree can be modified
	 */
	public boolean isModifiable()
	{
		if (treeDataSource == null)
			return false;
		// Requires userProps whenever a data source is registered.
		return !userProps.readOnly;
	}

	/**
	 * Send off the Entry modification
	 */
	public void modifyEntry(Entry oldEntry, Entry newEntry)
	{
		if (ldifActive)
			return;
		// A null old entry means an add and a null new entry means a delete; with both null there
		// is nothing to send.
		if (oldEntry == null && newEntry == null)
			return;
		DataQuery result = treeDataSource.modifyEntry(userProps, oldEntry, newEntry);
		displayModifyResult(result);
	}
	/**
	 * Send off the Entry modification
	 */
	public DataQuery entryModify(Entry oldEntry, Entry newEntry)
	{
		// Unlike modifyEntry, this ignores ldifActive and shows no result; callers handle the
		// returned query.
		return treeDataSource.modifyEntry(userProps, oldEntry, newEntry);
	}
	/**
	 * Read the Entry
	 */
	public DataQuery entryRead(String dn)
	{
		return treeDataSource.getEntry(userProps, dn);
	}

	public DataQuery entryList(String dn)
	{
		return treeDataSource.getChildren(userProps, dn);
	}

	/* ----------------- Entry Operations ------------------- */

	/**
	 * Renames the subtree below an entry whose DN was changed by editing.
	 */

	public void renameTreeAfterEdit(Entry entry, String oldDN)
	{
		if (oldDN == null || entry == null)
			return;

		String hdr = Translate.get("Rename DN");

		DITEnum de = new DITEnum(this, oldDN);
		int count = de.count();
		// This is the position of oldDN's first RDN relative to the tree root. replaceRDN uses it
		// to rewrite that RDN in each descendant DN.
		int modifier = DNUtils.firstRDNPos(oldDN, rootNode, false);
		String modifiedRDN = DNUtils.getFirstRDN(entry.getDN());

		if (count  > 1)
		{
			String msg = Translate.get("The Rename DN operation involves ") +
					count + " entries.\n" +
					Translate.get("Do you want to proceed?");
			if (!StdUtils.confirm(viewer, msg, hdr))
				return;
		}
		String tdn;

		// first set up the delta Entry with the destination
		DataQuery req = entryModify(null, entry); // write to modify
		if (req.hasException())
		{
			StdUtils.errorLog(viewer, Translate.get("Error in Rename DN during nitial write."),
					req.getException(), true);
			return;
		}
		List<String> sdns = de.forwardList();
		for (int i=0; i<sdns.size(); i++)
		{
			// Index 0 of the forward list is the renamed entry itself, which was written above.
			if (i != 0) // skip first entry - not needed again here
			{
				req = entryRead(sdns.get(i));
				if (req.hasException())
				{
					StdUtils.errorLog(viewer, Translate.get("Error in Rename DN. Read = ") + i,
							req.getException());
					return;
				}
				// Set up with the new DN

				String resdn = req.getResultDN();
				tdn = DNUtils.replaceRDN(resdn, modifiedRDN, modifier, rootNode);
				req.resultEntry().setDN(tdn);

				req = entryModify(null, req.resultEntry()); // write to modify
				if (req.hasException())
				{
					StdUtils.errorLog(viewer, Translate.get("Error in Rename DN. Write = ") + i + " ",
							req.getException(), true);
					return;
				}
			}
		}
		// Any failed read or write returns before this point, so the old subtree is removed only
		// after all copies are written.
		List<String> rev = de.reverseList(); // remove old tree
		cutTree(rev, this, false);
		// The parent is relisted so that the renamed node appears in sorted order.
		refresh(DNUtils.getParentDN(rootNode, oldDN)); // ... to allow proper refresh guarantee DIT ordering
	}

	/**
	 * renameTree
	 * 	Renames a DIT Node based upon the user interaction supplied values
	 * @param dn
	 */

	public void renameTree(String dn)
	{
		if (dn == null)
			return;

		String hdr = Translate.get("Rename DN");

		DITEnum de = new DITEnum(this, dn);
		int count = de.count();
		int modifier = DNUtils.firstRDNPos(dn, rootNode, false);
		// General Setup
		String end = " entries.";
		if (count == 1)
			end = " entry.";

		String msg =
				Translate.get("The Rename DN operation involves ") +
				count + end;

		GetDN gdn = new GetDN(viewer,
				new String[] {Translate.get("Source DN"), dn},
				new String[] {Translate.get("Rename DN"), dn},
				new String[] {msg,
				Translate.get("If the naming RDN's attribute value does not exist, then,"),
				Translate.get("if single-valued it will be replaced, if multi-valued it will be added.")
		},
		hdr,
		"menu-edit.html#rename"
		);

		DNInfo di = gdn.getInfo();

		// Check for failure conditions: source=destination | not in same level
		if (di.dn1 == null)
			return;
		if (di.dn1.equalsIgnoreCase(di.dn2))
		{
			StdUtils.error(viewer, Translate.get("Source and Rename DN are the same. " +
				"Operation terminated."), hdr);
			return;
		}
		// Check to ensure the DN's match in size
		String toa[] = DNUtils.dnToStringArray(di.dn2);
		String froma[] = DNUtils.dnToStringArray(di.dn1);
		if (toa == null || froma == null)
		{
			Log.log.severe("Error in DN " + di.dn1 + " " + di.dn2);
			return;
		}
		String modifiedRDN = toa[0];
		if (toa.length != froma.length)
		{
			StdUtils.error(viewer, Translate.get("Source and Rename DN are not at the same " +
				"DIT level. Operation terminated."), hdr);
			return;
		}

		String tdn;

		// We need to set up the AVA's for each RDN for both single
		// valued and/or multi-valued attributes - wrt to entries only

		AVAInfo toavas[] = DNUtils.getRDNAVAs(toa[0]);

		List<String> sdns = de.forwardList();
		for (int i=0; i<sdns.size(); i++)
		{
			DataQuery req = entryRead(sdns.get(i));
			if (req.hasException())
			{
				StdUtils.errorLog(viewer, Translate.get("Error in Rename DN. Read = ") + i,
						req.getException());
				return;
			}
			// Set up with the new DN
			if (i == 0) // Add the newRDN AVA's
			{
				for (int k = 0; k<toavas.length; k++)
					req.resultEntry().add(toavas[k].attrName,toavas[k].attrValue);
			}

			String resdn = req.getResultDN();
			tdn = DNUtils.replaceRDN(resdn, modifiedRDN, modifier, rootNode);
			req.resultEntry().setDN(tdn);

			req =  entryModify(null, req.resultEntry()); // write to modify
			if (req.hasException())
			{
				StdUtils.errorLog(viewer, Translate.get("Error in Rename DN. Write = ") + i + " ",
						req.getException(), true);
				return;
			}
		}
		// The reverse list deletes children before parents.
		List<String> rev = de.reverseList(); // remove old tree
		cutTree(rev, this, false);
		refresh(DNUtils.getParentDN(rootNode, dn)); // ... to allow proper refresh guarantee DIT ordering
	} // END Rename

	/**
	 * copyTree - provides basic setup, obtation of the to/from information.
	 * 			All copy operations get the whole enumeration.
	 * @param t - the source and destination of the operation
	 * @param entry - if true, only a single entry is copied
	 */


	public void  copyTree(TreeExec t, boolean entry)
	{
		String msg = null;
		String op;

		String hdr = null;
		String modifiedRDN = null;
		AVAInfo ra[] = null;

		if (t.isCut)
			hdr = Translate.get("Cut Operation");
		else
			hdr = Translate.get("Copy Operation");

		// The paste actions are disabled as soon as a copy starts, whatever its outcome.
		BR br = viewer.getButtonRegister();
		br.setItemEnabled("PASTE_ALIAS", false);
		br.setItemEnabled("PASTE_ENTRY", false);
		br.setItemEnabled("PASTE", false);

		if (!checkCopyDNs(t))
			return;
		//Copy NODE
		// do a transform here because the data has to be read anyway...

		int modifier = DNUtils.firstRDNPos(t.sourceDN, rootNode, true);
		String mdn = DNUtils.transformDN(t.destDN, t.sourceDN, modifiedRDN, modifier, rootNode, false);

		// the destination already exists, ask for an alternative DN
		if (checkDNExists(this, mdn))
		{
			String[] sa = { Translate.get("The destination DN ") + mdn + Translate.get(" already exists in the DIT."),
					Translate.get("Specify an alternative DN in User DN or Cancel the operation.")};

			GetDN gdn = new GetDN(viewer,
					new String[] {Translate.get("Target DN"), mdn},
					new String[] {Translate.get("User DN"), mdn},
					sa,
					hdr+ Translate.get(" DN Destination Exists"),
					"menu-edit.html#paste-branch");

			DNInfo di = gdn.getInfo();

			// Check for failure conditions: source=destination | not in same level
			if (di.dn1 == null)
				return;
			if (di.dn1.equalsIgnoreCase(di.dn2))
			{
				StdUtils.error(viewer, Translate.get("Selected DN is unchanged from target. Operation terminated."), hdr);
				return;
			}

			// Check to ensure the DN's match in size

			String toa[] = DNUtils.dnToStringArray(mdn);
			String froma[] = DNUtils.dnToStringArray(di.dn2);

			if (toa.length != froma.length)
			{
				StdUtils.error(viewer, Translate.get("Selected DN is not the same size as original target. Operation terminated."), hdr);
				return;
			}

			if (checkDNExists(this, di.dn2))
			{
				StdUtils.error(viewer, Translate.get("User DN also exists. Operation terminated."), hdr);
				return;
			}

			modifiedRDN = DNUtils.getFirstRDN(di.dn2);
			ra = DNUtils.getRDNAVAs(modifiedRDN);

			// Now check the AVA values to ensure that they are legal
			for (AVAInfo r : ra)
			{
				ObjDef od = ObjDef.getObject(r.attrName);
				if (od == null)
				{
					StdUtils.error(viewer, Translate.get("One or more of the attributes in the User DN are not valid. Operation terminated."), hdr);
					return;
				}
			}

			// The target is recomputed with the user's RDN.
			mdn = DNUtils.transformDN(t.destDN, t.sourceDN, modifiedRDN, modifier, rootNode, false);
		}

		DITEnum te = new DITEnum(t.sourceTree, t.sourceDN);

		int count = te.count();
		if (entry)
			count = 1;
		if (te.count() > 1 && entry && t.isCut) // create unusual case
		{
			StdUtils.error(viewer,
					Translate.get("A cut for a tree has been requested with only a " +
						"single entry being copied. Operation not permitted."),
						hdr);
			return;
		}

		msg =
				Translate.get("from ") + t.sourceDN + "\n" +
				" to " + mdn + "\n";

		String end =" entries\n";
		if (te.count() == 1)
			end = " entry\n";
		if (modifiedRDN != null)
		{
			ra = DNUtils.getRDNAVAs(modifiedRDN);
			if (ra.length == 1)
			{
				ObjDef ob = ObjDef.getObject(ra[0].attrName);
				if (ob.isSingleValued())
					msg +=  Translate.get("The naming attribute is " +
						"single-valued and will be replaced.\n");
				else
					msg +=  Translate.get("The naming attribute is multi-valued " +
						"and will be added.\n");
			}
			else
				msg +=  Translate.get("The user RDN is multivalued. If an " +
					"attribute is single valued, the value will") + "\n" +
					Translate.get("be replaced. If multi-valued it will be added.") + "\n";
		}
		msg += Translate.get("Do you want to continue?");

		if (t.isCut)
			op =  Translate.get("This will copy, then delete (cut) ") +
					count + end;
		else
			op = Translate.get("This will copy ") + count + end;

		int r = JOptionPane.showConfirmDialog(viewer,
				op + msg,
				hdr,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (r != JOptionPane.YES_OPTION)
			return;
		int i = 0;

		// The forward list yields parents before children, so each parent is written before
		// anything below it. Only the first entry gets the user RDN values added.
		for (String s : te.forwardList())
		{
			String tdn;

			DataQuery req = t.sourceTree.entryRead(s);
			if (req.hasException())
			{
				StdUtils.errorLog(viewer, Translate.get("Unexpected read error during ") + hdr + " ",
						req.getException(), true);
				return;
			}
			// Set up with the new DN
			if (i == 0 && modifiedRDN != null)
				// override the DN at the top as needed
				for (int k = 0; k<ra.length; k++)
					req.resultEntry().add(ra[k].attrName, ra[k].attrValue);
			// Each DN is mapped from under the source to under the destination, using modifiedRDN
			// when one was chosen.
			tdn = DNUtils.transformDN(t.destDN, s, modifiedRDN, modifier, rootNode, true );
			req.resultEntry().setDN(tdn);

			req =  entryModify(null, req.resultEntry()); // write copy to modify
			if (req.hasException())
			{
				StdUtils.errorLog(viewer, Translate.get("Unexpected write error during ") + hdr + " ",
						req.getException(), true);
				return;
			}
			// In single-entry mode only the first entry is copied.
			if (entry)
			{
				break; // exit if only one entry is being cut
			}
			i += 1; // point past root of tree

		}
		// A cut deletes the source only after every write has succeeded, because each failed read
		// or write returns above.
		if (t.isCut)
		{
			List<String> rev = te.reverseList(); // remove old tree
			cutTree(rev, t.sourceTree, false);
			t.sourceTree.refresh(DNUtils.getParentDN(t.sourceTree.rootNode, t.sourceDN));
		}
		//  ensure proper expansion: need full DT not just primary node
		refresh(t.destDN);

		// Clears the pending operation armed by a drag or menu action.
		App.treeOps.disarm();
	} // End copyTree


	/**
	 * deleteTree - deletes the entries found from the super DN downward, test
	 * other than root level.
	 * @param dn
	 * @param childrenOnly - if true, the entry itself is kept
	 */

	public void deleteTree(String dn, boolean childrenOnly)
	{
		String mdn = dn;
		DITEnum te = new DITEnum(this, dn);
		String end = " entries ";
		int count =  te.count();
		// A DN with nothing loaded at or below it is ignored.
		if (count == 0)
			return;
		if (count == 1)
		{
			// nothing to delete below the entry
			if (childrenOnly)
			{
				StdUtils.error(viewer,
						Translate.get("The selected Entry has no children. Operation terminated."),
						Translate.get("Delete Children"));
				return;
			}
			end = " entry ";
		}
		else
		{
			if (childrenOnly)
			{
				// With childrenOnly the entry itself is not counted, and the message names its
				// first descendant as the starting point.
				count -= 1;
				mdn = te.forwardList().get(1);
			}
		}

		String msg = Translate.get(
				"This will delete " + count + end +
				Translate.get("starting from ") + mdn + "\n" +
				Translate.get("Do you want to continue?"));

		if (!StdUtils.confirm(viewer, msg, Translate.get("Delete Entries")))
			return;

		// The reverse list removes leaves before their parents, so no entry is deleted while it
		// still has children.
		List<String> rev = te.reverseList();
		cutTree(rev, this, childrenOnly); // remove old tree
		refresh(DNUtils.getParentDN(rootNode, dn)); // ... to allow proper refresh guarantee DIT ordering
	}

	/**
	 * cutTree - helper method especially for cutting portions of trees
	 *
	 * Takes IN a List containing DN's (all in String Form)
	 */

	public void cutTree(List<String> list, DITTree tree, boolean childrenOnly)
	{
		for (int i=0; i<list.size(); i++)
		{
			// The reverse list ends with the top entry of the subtree, so with childrenOnly that
			// entry is skipped and only its descendants are removed.
			if (childrenOnly && i == list.size()-1)
				break;
			Entry te = new Entry(list.get(i));
			// An Entry with an old side and a null new side is sent as a delete of that DN.
			DataQuery rq = tree.entryModify(te, null); // flags cut
			if (rq.hasException())
			{
				StdUtils.errorLog(viewer,Translate.get("Error while deleting ") + list.get(i),
						rq.getException(), true);
				// Stops at the first failed delete; the entries after it in the list, which are
				// ancestors of the failed one, stay in place.
				break;
			}
		}
	}

	private boolean checkCopyDNs(TreeExec t)
	{
		String ts=null;
		if (t.sourceDN == null)
			ts =  Translate.get("The Source DN for the operation is invalid." +
					" Operation terminated.");
		else
			if (t.destDN == null)
				ts = Translate.get("The destination DN for the operation is invalid." +
						" Operation terminated.");
			else
				if (t.destDN.equalsIgnoreCase(t.sourceDN))
					ts = Translate.get("The source and destination DNs for the operation are the same." +
							" Operation terminated.");

		if (ts != null)
		{
			StdUtils.errorLog(viewer, ts, true);
			return false;
		}

		if (!checkDNExists(t.sourceTree, t.sourceDN))
			ts =  Translate.get("The source DN for the copy operation does not exist." +
					" Operation terminated.");

		if (ts != null)
		{
			StdUtils.errorLog(viewer, ts, true);
			return false;
		}

		// Check for childdn as parent
		if (t.destDN.toLowerCase().contains(t.sourceDN.toLowerCase()))
		{
			ts =  Translate.get("The source DN contains the destination DN (recursive)." +
					" Operation terminated.");
			StdUtils.errorLog(viewer, ts, true);
			return false;
		}

		return true;
	}

	/**
	 * takes the DN and determines if exists in the DIT
	 */

	private boolean checkDNExists(DITTree tree, String dn)
	{
		// Checks only the nodes loaded in the given tree; the server is not queried.
		DNInfo res = DNUtils.getNodeForDN(tree.rootNode, dn);
		if (res.node  != null)
			return true;
		return false;
	}

	/* ------------------ Display Methods for Data Updates ------------- */
	/**
	 * displayListResult - displays the result in two distinct forms:
	 * If a root level list operation then the Nodes are created as such
	 * otherwise, the Nodes are pruned then re-added from the added location
	 * The nodes are sorted upon completion of a LIST.
	 */

	protected void displayListResult(DataQuery result, boolean readEntry)
	{
		DataQuery nr = result;

		DNInfo dni = DNUtils.getNodeForDN(rootNode, nr.requestDN());

		DITNode node = dni.node;

		// On an error or cancel, a dummy first child is removed and the list is retried once with
		// the query's own UserProps.
		if (nr.hasException() || nr.isCancelled())
		{
			if (node == null)
				return;
			if (node.getChildCount() > 0)
				if (((DITNode)node.getFirstChild()).isDummy())
					treeModel.removeNodeFromParent((DITNode)node.getFirstChild());
			// Need to repeat as a read might cause a new session
			nr =  treeDataSource.getChildren(nr.up, nr.requestDN());
			if (nr.hasException() || nr.isCancelled())
			{
				StdUtils.errorLog(viewer,"Unable to perform " + nr.getTypeString() + " operation at "
						+ nr.requestDN(), nr.getException(), false, nr.up.treeSource);
				// After a second failure the sinks are cleared and nothing in the tree is
				// relisted.
				publishEntryData(null, treeDataSource);
				return;
			}
			Log.log.warning("List retry worked for " + nr.requestDN());
		}

		// A DN that is not loaded yet gets its path created. addNode also selects it.
		if (node == null)
			node = addNode(nr.requestDN(), false);

		int c = nr.size();

		viewer.setStatus(new Msg(Translate.get("Listed ") +  nr.requestDN() +
				" (Entries = " + c + ")"), treeType);

		// Old children are dropped so that the listing fully replaces them.
		node.removeAllChildren();

		// Finally update the these nodes into the tree structure
		treeUpdateFromLIST(node, nr);

		if (readEntry) // Simply reads and expands, to allow use for new nodes as well
			readAndExpandDN(nr.requestDN());
	}

	public void readAndExpandDN(String dn)
	{
		DNInfo dni = DNUtils.getNodeForDN(rootNode, dn);
		// The DN must lie under one of this tree's suffixes.
		if (!dni.suffix)
		{
			StdUtils.errorLog(viewer, dn + Translate.get(" is not in this DIT. Operation terminated."));
			return;
		}
		DataQuery result = treeDataSource.getEntry(userProps, dn);
		displayReadEntryResult(result);
	}

	/**
	 * displayReadEntryResult - displays the entry read and selects its
	 * node in the tree, adding the node if it is missing but lies within
	 * a suffix of this tree.
	 */

	private void displayReadEntryResult(DataQuery result)
	{
		if (result.hasException())
		{
			String msg = "Unable to perform " + result.getTypeString() + " operation at "
					+ result.requestDN() +  " (May be empty DIT or permissions) ";
			// A cancel is recognised only by the word "cancelled" in the exception text. It is
			// logged, and the sinks keep their current content.
			if (result.getException().toString().indexOf("cancelled") > -1)
				Log.log.info(msg + " " + result.getException().toString());
			else
			{
				StdUtils.errorLog(viewer, msg, result.getException(), false, treeType);
				publishEntryData(null, treeDataSource);
			}
			return;
		}

		viewer.setStatus(new Msg(Translate.get("Read Entry at ") +
				result.requestDN()), treeType);

		// rootDSE and subschema trees are read only
		if (treeType == App.TREE_SCHEMA || treeType == App.TREE_ROOTDSE)
			result.resultEntry().setModifiable(false);

		DNInfo dni = DNUtils.getNodeForDN(rootNode, result.requestDN());
		DITNode sn = dni.node;

		// A DN that is not loaded but lies under one of this tree's suffixes has its path created.
		// Anything else is reported as not found.
		if (sn == null && !dni.suffix)
		{
			StdUtils.errorLog(viewer, "Not Found in this tree = " +  result.requestDN());
			return;
		}
		if (sn == null)
		{
			sn = addNode(result.requestDN(), false);
			if (sn == null)
				return;
		}

		// With no sinks registered, currentDN and currentEntry are left unchanged.
		if (treeDataSinks.size() == 0)
		{
			Log.log.warning("no data sink in display Node");
			return;
		}

		currentDN = result.requestDN();
		setEntry(result.resultEntry());
		// no need to publish if not the active tree...
		if (treeType != viewer.getActiveTreeIndex())
			return;
		publishEntryData(currentEntry, treeDataSource);
		TreePath current = treeModel.getPathForDN(result.requestDN());
		// some entries might not be located if the tree has been purged
		if (current == null)
		{
			Log.log.warning("Unable to find tree path for DN: " + result.requestDN());
			return;
		}
		if (!isExpanded(current))
			expandPath(current);
		// Selecting the path fires valueChanged on this tree.
		setSelectionPath(current);

		int row = getRowForPath(current);
		scrollRowToVisible(row);
	}

	private void setEntry(Entry newEntry)
	{
		currentEntry = newEntry;
		// originalEntry is a separate copy, so edits to the current entry do not change it. A null
		// entry clears both.
		originalEntry = null;
		if (newEntry  != null)
			originalEntry =  new Entry(newEntry);
	}

	/**
	 * method publishEntryData()
	 * Publishes the Entry, Listing data, and data source to the data sinks
	 * @param entry
	 * @param dataSource
	 */

	public void publishEntryData(Entry entry, DataBrokerQueryInterface dataSource)
	{
		for (int i=0; i<treeDataSinks.size(); i++)
			treeDataSinks.get(i).displayEntry(entry, treeDataSource, userProps);
	}

	/**
	 * displayModifyResult - what happend with the Entry Modify Request.
	 *
	 * @param result
	 */


	protected void displayModifyResult(DataQuery result)
	{
		if (result.hasException())
		{
			String msg = "Unable to perform " + result.getTypeString() + " operation on "
					+ result.requestDN();
			StdUtils.errorLog(viewer, msg, result.getException(), true, userProps.treeSource);
			// A failed modify is reported, and unless the new entry has status 2 the entry is
			// re-read so the sinks show the server's copy; a failed delete has no new entry.
			if (result.newEntry() == null || result.newEntry().getStatus() != Entry.NEW_WRITTEN)
			{
				DataQuery rq = treeDataSource.getEntry(userProps, result.requestDN());
				setEntry(rq.resultEntry());
				publishEntryData(rq.resultEntry(), treeDataSource);
			}

			return;
		}
		// the following relies on the display code to handle the many
		// configurations that come back

		String msg = "Successful " + result.getTypeString() + " operation on "
						+ result.requestDN();
		StdUtils.confirmLog(viewer, msg, viewer.getActiveTreeIndex());
		Entry oldEntry = result.oldEntry();
		Entry newEntry = result.newEntry();

		// New entry crearion
		if (oldEntry == null && newEntry != null)
		{
			String dn = DNUtils.getParent(newEntry.getDN());
			DataQuery results = treeDataSource.getChildren(userProps, dn);
			displayListResult(results, false);
			setEntry(newEntry);
			publishEntryData(newEntry, treeDataSource);
		}
		else // entry deletion
			if (newEntry == null)
			{
				String dn = DNUtils.getParent(oldEntry.getDN());
				DataQuery results = treeDataSource.getChildren(userProps, dn);
				displayListResult(results, true);
			}
			else
				if (!oldEntry.getDN().equals(newEntry.getDN()))
				{
					String dn = DNUtils.getParent(newEntry.getDN());
					DataQuery results = treeDataSource.getChildren(userProps, dn);
					displayListResult(results, false);
					DataQuery res = treeDataSource.getEntry(userProps, newEntry.getDN());
					displayReadEntryResult(res);
				}
				else
				{
					// Same DN: the entry is re-read so the display shows the values the server
					// holds.
					DataQuery res = treeDataSource.getEntry(userProps, newEntry.getDN());
					setEntry(res.resultEntry());
					publishEntryData(res.resultEntry(), treeDataSource);
				}
	} // display Modify

	// Making at least the top level both makes a new tree and sets the root.

	public void searchEntry(UserProps up, String baseDN, String filter, int searchLevel)
	{
		// The tree is emptied before searching; displaySearchResult rebuilds the root through
		// setBaseDN.
		treeClear();
		DataQuery result = viewer.getSearchBroker().search(up, baseDN, filter, searchLevel);
		displaySearchResult(result);
	}

	/* Finally - search results*/

	/**
	 * displaySearchResult
	 *
	 * Entries get converted to Nodes on the display
	 */

	protected void displaySearchResult(DataQuery result)
	{
		setNumOfResults(0);

		if (result.hasException())
		{
			String msg = "Unable to perform " + result.getTypeString() + " at "
					+ result.requestDN();
			StdUtils.errorLog(viewer, msg, result.getException(), false, treeType);
			return;
		}

		boolean alias = false;
		String base = result.requestDN();

		// The base is set even when the search finds nothing, so the tree shows at least the base.
		setBaseDN(base);

		if (result.size() > 0)
		{
			for (SearchResult sr : result)
			{
				alias = false;
				String search = sr.getNameInNamespace();

				// A result outside the base is kept only if it is in URL form; the tree then also
				// gets the common base of the result and the search base. Other outside results
				// are skipped.
				if (!DNUtils.dnInBase(search, base))
				{
					String ts = sr.getName();
					if (ts.startsWith("ldap"))
					{
						setBaseDN(DNUtils.getCommonBaseDN(search, base));
						alias = true;
					}
					else
					{
						Log.log.severe("Wierd Search Result DN: " + search +" " + ts);
						continue;
					}
				}
				// goes around the world each DN!
				DITNode child = addNode(search, alias);
				numOfResults += 1;
				Entry te = new Entry(sr.getAttributes(), sr.getName());
				child.setOCandIcon(te.getAllObjectClasses());
			}
			viewer.setStatus(new Msg("Search From: " + result.requestDN() +
				" Filter = " + result.filter() +  " (" + result.size() + ")"), treeType);
		}
		else
			viewer.setBadStatus("Search From: " + result.requestDN() +
				" Filter = " + result.filter() +  " (" + result.size() + ")" +
				" - no entries found", treeType);
	}
	/**
	 * Get the number of results from the last search
	 * @return number of results of last search
	 */
	public int getNumOfResults()
	{
		return numOfResults;
	}

	/**
	 * Set the number of results of the last search
	 * @param numOfResults
	 */
	public void setNumOfResults(int numOfResults)
	{
		this.numOfResults = numOfResults;
	}

	/**
	 * setTreeMouseListener() associates the popup mouse listener with the
	 * tree, ahead of the existing mouse listeners.
	 */

	protected void setTreeMouseListener()
	{
		// remove the existing listeners
		MouseListener[] listeners = getMouseListeners();

		for (MouseListener listener : listeners)
			removeMouseListener(listener);
		// now add NEW private mouse listener first
		PopupMouseListener mouseListener = new PopupMouseListener();
		addMouseListener(mouseListener);
		// now readd the original remainder
		for (MouseListener listener : listeners)
			addMouseListener(listener);
	}

	class PopupMouseListener
	implements MouseListener
	{
		public void mouseClicked(MouseEvent e)
		{
		}

		public void mousePressed(MouseEvent e)
		{
			doPopupStuff(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			doPopupStuff(e);
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public boolean doPopupStuff(MouseEvent e)
		{
			if (!isActive())
				return false;

			// Both press and release call this because platforms differ on which event is the
			// popup trigger.
			if (!e.isPopupTrigger())
				return false;
			TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path == null)
				return false;
			// Selecting first fires valueChanged, so the entry under the pointer is read before
			// its menu opens.
			setSelectionPath(path);
			DITNode sn = (DITNode)path.getLastPathComponent();
            if (sn.isEmpty())
                return false;
			String thisDN = DNUtils.getDNForNode(sn);
			if (!thisDN.equals(currentDN))
			    currentDN = thisDN;

			if (treeDataSource != null)
			{
				// if the node has its own menu then show it...
				// otherwise default to the tree popup
				if (getSelectedNode().getPopupMenu() != null)
				{
					getSelectedNode().getPopupMenu().show(DITTree.this,e.getX(), e.getY());
				}
				else
				{
                    Toolkit toolKit = Toolkit.getDefaultToolkit();
                    // ensure the popup doesn't go off the screen
                    popupTreeTool.show(DITTree.this,e.getX(), e.getY());
                    // Adjust location for height of popup...
                    if ((int)popupTreeTool.getLocationOnScreen().getY() > (toolKit.getScreenSize().height ) - (popupTreeTool.getHeight() + 30))
                        popupTreeTool.show(DITTree.this,e.getX(), e.getY() - popupTreeTool.getHeight());
                }
			}
			return true; // successful show
		} // end method
	} // end class

	/* -------------- Listeners for changes to the DIT ----------------- */

	/**
	 *  expandable nodes are found and their preserved DN is obtained and
	 * a read of the children is therefore attempted
	 */
	public void treeCollapsed(TreeExpansionEvent e)
	{
	}

	public void treeExpanded(TreeExpansionEvent e)
	{
		if (!isActive())
			return;
		DITNode node = (DITNode)e.getPath().getLastPathComponent();

		String dn  = DNUtils.getDNForNode(node);

		// read the object classes if the node doesn't have them yet
		if (!node.hasOCs())
			node.setOCandIcon(viewer.getJndiBroker().readEntryOC(userProps, dn));
		if (node.getChildCount() > 0)
			try
			{
				// A dummy first child means the node has not been listed yet, so it is listed here
				// and then read.
				if (((DITNode)node.getFirstChild()).isDummy())
				{
					// have to redo the list as a delay can corrupt...
					DataQuery results = treeDataSource.getChildren(userProps, dn);
					displayListResult(results, true);
				}
			}
			catch (NoSuchElementException err)
			{
				Log.log.warning("unexpected exception expanding tree node " +err.getMessage());
			}
	}

	/**
	 * Tree tick valueChanged: gets attributes by picking a DITnode from the
	 * model. We rely on the default Selection Model.
	 *
	 * If an existing tree is the source, we selectiveley follow the expansion
	 * tree itself. If one of our subtrees, we go obtain the actual Entry and
	 * switch to the Editor display.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		if (!isActive())
			return;
		TreePath path = getSelectionPath();
		if (path == null)
			return;
		DITNode node = (DITNode)path.getLastPathComponent();
		if (node.isEmpty())
			return;
		// When the selection is removed, the selection is cleared.
		if (!e.isAddedPath())
		{
			setSelectionPath(null);
			displayReadEntryResult(null);
		}
		else
			if (!node.getRDN().equals(currentDN))
			{
				DataQuery result = treeDataSource.getEntry(userProps, DNUtils.getDNForNode(node));
				displayReadEntryResult(result);
			}
	}

	/**
	 * method isActive - determines if the tree is connected and has a data source
	 * @return yes if active
	 */
	protected boolean isActive()
	{
		if (!treeActive)
			return false;
		if (treeDataSource == null)
			return false;
		return true;
	}

	/**
	 * Override
	 */
	public void validate()
	{
		super.validate();
	}

	/**
	 *
	 * **************** DnD Methods **************************
	 */

	/**
	 * Create the DND, assuming is not a rootDSE or subschema tree
	 */

	private void initDnd()
	{
		// Schema and root DSE trees get neither a drag source nor a drop target.
		if (treeType == App.TREE_SCHEMA || treeType == App.TREE_ROOTDSE)
			return;
		dragSource = new DragSource();
		DragGestureRecognizer dgr =
				dragSource.createDefaultDragGestureRecognizer(
						this,            //Component
						DnDConstants.ACTION_COPY_OR_MOVE,   //specifies valid actions
						this             //DragGestureListener
						);
		dgr.setSourceActions(dgr.getSourceActions() + 16);
		// sets up target for CDTE
		new DropTarget(this, this);
	}

	/*
	 * Drag Gesture Handler
	 */

	public void dragGestureRecognized(DragGestureEvent e)
	{
		if (dragging || !treeActive)
			return;
		boolean move = e.getDragAction() == DnDConstants.ACTION_MOVE;

		App.treeOps.arm(currentDN, this, getSelectedNode(), move);

		if (App.treeOps.sourceNode != null)
		{
			dragging = true;

			//	holding class.
			Transferable transferable =	new TreeTransfer(App.treeOps);

			// We pass Transferable object.
			Cursor cursor = DragSource.DefaultCopyDrop;
			if (e.getDragAction() == DnDConstants.ACTION_MOVE)
				cursor = DragSource.DefaultMoveDrop;

			try
			{
				// A failure to start is only logged; dragging stays true until the drag ends,
				// dropped here, elsewhere or nowhere, or disconnectTree.
				dragSource.startDrag(e,	cursor, transferable, new DragSourceAdapter()
				{
					public void dragDropEnd(DragSourceDropEvent dsde)
					{
						dragging = false;
					}
				});
			}
			catch (Exception ex)
			{
				Log.log.warning("Drag start error: " + ex.getMessage());
			}
		}
	}

	/**
	 * Take the drop and initiate the copy/move to that point
	 */

	public void drop(DropTargetDropEvent e)
	{
		// Cleared first so that a new drag can start whatever the outcome of this drop.
		dragging = false;
		try
		{
			// obtain the transferable "data"
			Transferable tr = e.getTransferable();
			//flavor not supported, reject drop
			if (!tr.isDataFlavorSupported(App.flavor))
			{
				e.rejectDrop();
				Log.log.warning("Invalid drop flavor.");
				return;
			}
			TreeExec dnd  = (TreeExec)tr.getTransferData(App.flavor);
			Point loc = e.getLocation();
			// get target, and restrict
			TreePath destinationPath = getPathForLocation(loc.x, loc.y);
			// A drop outside any row throws here, and the catch below rejects it.
			dnd.destNode = (DITNode)destinationPath.getLastPathComponent();

			String msg = testDropTarget(dnd.destNode, dnd.sourceNode);
			if (msg != null)
			{
				e.rejectDrop();
				StdUtils.errorLog(viewer, msg);
				return;
			}
			// This is determined by the current location (i.e. tree we are dragging into)
			// and set accordingly.
			dnd.destDN = DNUtils.getDNForNode(dnd.destNode);
			//Handle the action
			dnd.isCut =	e.getDropAction() == DnDConstants.ACTION_MOVE;
			// copyTree, including its dialogs, runs before the drop is accepted.
			copyTree(dnd, false);
			e.acceptDrop(e.getDropAction());
			e.getDropTargetContext().dropComplete(true);
		}
		catch (Exception ex)
		{
			Log.log.warning("Drop Fail: " + ex.getMessage() );
			e.rejectDrop();
		}
	}
	/*
	 * Methods below implement the DropTargetListener
	 * Note: not all implemented - left empty
	 */

	public void dragEnter(DropTargetDragEvent e)	{	}

	public void dragExit(DropTargetEvent e)	{	}

	public void dragOver(DropTargetDragEvent e)	{	}

	public void dropActionChanged(DropTargetDragEvent e)
	{
		Cursor cursor = DragSource.DefaultCopyDrop;
		if (e.getDropAction() == DnDConstants.ACTION_MOVE)
			cursor = DragSource.DefaultMoveDrop;
		setCursor(cursor);
	}

	private String testDropTarget(DITNode d, DITNode s)
	{
		if (d == null  || s == null)
			return Translate.get("Invalid: bad drop location.");
		if (d.equals(s))
			return Translate.get("Invalid: Destination cannot be same as source.");
		// Test if parent or child equivalent etc etc
		if (s.isNodeDescendant(d))
			return Translate.get("Invalid: Destination in same branch.");
		return null;
	}

	/**
	 * inner class needed to allow "transfering" of the data being
	 * dnd'd
	 */
	public class TreeTransfer
	implements Transferable
	{
		/**
		 * The TreeExec object itself is handed over, and only App.flavor is accepted.
		 */
		TreeExec treeOps = null;

		public TreeTransfer(TreeExec dnd)
		{
			treeOps = dnd;
		}

		public Object getTransferData(DataFlavor df)
		throws UnsupportedFlavorException
		{
			if (isDataFlavorSupported(df))
				return	treeOps;
			else
				throw new UnsupportedFlavorException(df);
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return	App.flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor df)
		{
			return df.equals(App.flavor);
		}
	}


	/**
	 * Method to call the delete Bookmark interface
	 */
	public void openDeleteBookmarkDialog()
	{
		new DeleteBM(viewer);
		viewer.getMainMenu().updateBookmarkMenu();
	}
	/**
	 * Method to call the add Bookmark interface
	 */
	public void openAddBookmarkDialog()
	{
		new AddBM(viewer, currentDN, "bookmark-edit.html");
		viewer.getMainMenu().updateBookmarkMenu();
	}

	/**
	 * raises the search gui
	 */
	public void openSearch(String dn)
	{
		new SearchGUI(dn, viewer);
	}

	/* ------------------- Misc Public Methods ------------------- */

	/**
	 * Return the original entry - i.e. as read from the current panel at that
	 * point.
	 * @return the original entry
	 */
	public Entry originalEntry()
	{
		return originalEntry;
	}

	/** Mark the tree blocked here
	 *
	 */

	public void startLdifOperation(int type)
	{
		ldifActive = true;
	}
	/**
	 * Clear the blocked status
	 * @param type - if import, the tree should be refreshed
	 */
	public void stopLdifOperation(int type)
	{
		ldifActive = false;
		// An import relists every suffix when the operation ends.
		if (type == App.LDIF_IMPORT)
			refresh(null);
	}
} // End Class DITTree
