/*
 * Shows an Entry in a tabbed pane that holds the viewer's HTML editor, its table editor, or both,
 * and tracks which editor is current. init adds the tabs chosen by the views setting and listens
 * for tab changes; changeViews later adds or removes tabs. displayEntry, called as a DataSink,
 * keeps the incoming entry as current and original and may switch to a named editor for its object
 * classes. refreshEditors then hands the entry to that editor and swaps its component into the
 * selected tab. Printing goes through the Printable callback, which paints the current editor's
 * print component scaled to page width.
 */
package lv.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lv.app.App;
import lv.app.DataSink;
import lv.app.Viewer;
import lv.broker.DataBrokerQueryInterface;
import lv.editors.Editors;
import lv.editors.HTMLEntryEditor;
import lv.editors.TableEntryEditor;
import lv.jndi.UserProps;
import lv.ldap.Entry;
import lv.log.Log;
import lv.pods.EditorInfo;
import lv.tree.DITTree;

public class EntryDisplay extends JTabbedPane implements DataSink, Printable {
	/**
	 * HTMLRENDERER and EDITOR are view settings used alongside App.VIEWS_BOTH in the constructor
	 * and changeViews, while HTML_PANEL and TABLE_PANEL record which kind of tab is selected.
	 */
	public static final int HTMLRENDERER = 1;
	public static final int EDITOR = 2;
	private static final int HTML_PANEL = 0;
	private static final int TABLE_PANEL = 1;
	protected JScrollPane viewHolder;
	protected JPanel view;
	protected DataBrokerQueryInterface dataSource;
	protected Entry currentEntry = null;
	protected Entry originalEntry = null;
	protected EntryEditor currentEditor;
	protected HTMLEntryEditor htmlDisplay = null;
	protected TableEntryEditor tableDisplay = null;
	/**
	 * displayEntry reads this to ask for an HTML or a table named editor, so it has to follow the
	 * selected tab.
	 */
	private int currentPane = HTML_PANEL;
	protected Viewer viewer;
	private UserProps up = null;
	private int editViews;
	private DITTree smartTree = null;
	/**
	 * Set only while a print job runs, because the print(Graphics...) callback paints whatever
	 * this holds.
	 */
	private Component printComponent = null;

	/**
	 * Builds no tabs; init must run afterwards, once the viewer can supply its HTML and table
	 * editors.
	 */
	public EntryDisplay(Viewer viewer, int views) {
		super();
		this.editViews = views;
		this.viewer = viewer;
	}

	public void init() {
		htmlDisplay = (HTMLEntryEditor)viewer.getHTMLEditor();
		tableDisplay = (TableEntryEditor)viewer.getTableEditor();
		// With both views the HTML tab is added first and stays current; the table becomes current
		// only when it is the sole view.
		if(editViews == App.VIEWS_BOTH || editViews == HTMLRENDERER) {
			add(htmlDisplay);
			currentEditor = htmlDisplay;
			currentPane = HTML_PANEL;
		}
		if(editViews == App.VIEWS_BOTH || editViews == EDITOR) {
			add(tableDisplay);
			if(editViews == EDITOR) {
				currentEditor = tableDisplay;
				currentPane = TABLE_PANEL;
			}
		}
		this.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Object selectedPanel = getSelectedComponent();
				if(selectedPanel instanceof HTMLEntryEditor) {
				      currentEditor = htmlDisplay;
				      currentPane = HTML_PANEL;
				}
				else if(selectedPanel instanceof TableEntryEditor) {
				      currentEditor = tableDisplay;
				      currentPane = TABLE_PANEL;
				}
				else {
					Log.log.warning("Panel invalid "+currentPane);
				}
				  // Re-displays only when an entry is shown, and disconnect clears currentEntry,
				  // so nothing is pushed to the editors after disconnecting.
				  if(currentEntry != null)
				    refreshEditors();
			}
		});
	}
	@Override
	public void connect() {
		if(htmlDisplay != null)
			htmlDisplay.connect();
		if(tableDisplay != null)
			tableDisplay.connect();
	}
	@Override
	public void disconnect() {
		if(htmlDisplay != null)
			htmlDisplay.disconnect();
		if(tableDisplay != null)
			tableDisplay.disconnect();
		currentEntry = null;
	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(Color.black);

		Dimension d = printComponent.getSize(); //get size of document
		double panelWidth = d.width; //width in pixels
		double panelHeight = d.height; //height in pixels


		double pageHeight = pf.getImageableHeight();
		double pageWidth = pf.getImageableWidth();

		// Page count is the ceiling of the scaled height over the page height: an 800x2000
		// component on a 400x600 imageable area gives scale 0.5, scaled height 1000 and 2 pages,
		// so pageIndex 2 returns NO_SUCH_PAGE.
		double scale = pageWidth/panelWidth;
		int totalNumPages = (int)Math.ceil(scale * panelHeight/pageHeight);
		// Make sure not print empty pages
		if(pageIndex >= totalNumPages) {
			return Printable.NO_SUCH_PAGE;
		}

		// Shift Graphic to line up with beginning of print-imageable region
		g2.translate(pf.getImageableX(), pf.getImageableY());

		// Shift Graphic to line up with beginning of next page to print
		g2.translate(0f, -pageIndex*pageHeight);

		//scale the page so the width fits...
		g2.scale(scale, scale);

		// Both translations come before the scale, so the page offset is in page units; page 1 in
		// the example above paints the component shifted up by 600.
		printComponent.paint(g2); //repaint the page for printing
		return Printable.PAGE_EXISTS;

	}

	public void print() {
		final PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		// The component is fetched on the calling thread before the worker starts, while the
		// dialog and the job itself run on the worker thread.
		final Component printMe = getPrintComponent();

		//run printing in a separate thread
		Thread worker = new Thread() { //start inner class --------
		  @Override
		  public void run() {
		    if(job.printDialog()) {
		      try {
		      	synchronized(this) {
		      		// job.print calls back into print(Graphics...) for each page, so the component
		      		// must be in place before it and is cleared afterwards.
		      		printComponent = printMe;
		      		job.print();
		      		printComponent = null;
		      	}
		      } catch(Exception ex) {
		      	Log.log.warning("error printing: "+ex);
			  }
		    }
		  }
		}; //end inner class ----------------------------------
		worker.start();
  	}

	/**
	 * Each branch moves from the old setting to the new one by adding or removing only the tabs
	 * that differ; the final else covers the table-only setting, and an unchanged setting returns
	 * at once.
	 */
	public void changeViews(int views) {
		if(views == editViews)
			return;
		HTMLEntryEditor hd = (HTMLEntryEditor)viewer.getHTMLEditor();
		TableEntryEditor td = (TableEntryEditor)viewer.getTableEditor();

		if(editViews == App.VIEWS_BOTH) {
			if(views == HTMLRENDERER) {
				remove(td);
				currentEditor = hd;
			} else {
				remove(hd);
				currentEditor = td;
			}
		} else if(editViews == HTMLRENDERER) {
			if(views == App.VIEWS_BOTH) {
				add(td);
				currentEditor = hd;
			} else {
				remove(hd);
				add(td);
				currentEditor = td;
			}
		} else {
			if(views == App.VIEWS_BOTH) {
				// Back in front of the table, as init places it, and selected, so the tab shown
				// is the current editor.
				add(hd, 0);
				setSelectedIndex(0);
				currentEditor = hd;
			} else {
				add(hd);
				remove(td);
				currentEditor = hd;
			}
		}
		editViews = views;
	}

	@Override
	public void displayEntry(Entry entry,DataBrokerQueryInterface ds,UserProps up) {
		  // The previous editor handles unsaved changes before the shown entry is replaced; this
		  // is skipped when nothing was shown.
		  if((currentEditor != null) && (currentEntry != null))
		  	currentEditor.checkForUnsavedChanges();
		  dataSource = ds;
		  this.up = up;
		  smartTree = viewer.getActiveTree();
		  if(entry != null) {
			// Two separate Entry objects are built from the argument, so currentEntry and
			// originalEntry are never the same object here.
			currentEntry = new Entry(entry);
			originalEntry = new Entry(entry);
		  	List<String> ocs = currentEntry.getAllObjectClasses();
		  	// The editor type, HTML or table, matches the selected tab. A named
		  	// editor for the object classes replaces the current one only if found.
		  	int type = EditorInfo.EDITOR_OBJECTCLASS_HTML;
		  	if(currentPane == TABLE_PANEL) {
		  		type = EditorInfo.EDITOR_OBJECTCLASS_TABLE;
		  	}
		  	Editors ed = viewer.getNamedEditor(type,ocs);
		  	if(ed != null)
		  		currentEditor = (EntryEditor) ed;
		  	refreshEditors();
		  } else {
		  	// A null entry still refreshes the current editor so that it shows no entry.
		  	currentEntry = null;
		  	refreshEditors();
		  }
	}

/**
 * Only the viewer is stored; the menu, toolbar, tree and popup arguments are not used.
 */
public void registerComponents(JMenuBar menu, JToolBar buttons, JTree tree, JPopupMenu treeMenu,Viewer viewer) {
	  this.viewer = viewer;
  }

  /**
   * When the current editor's component is not already a tab, as with a named editor, it replaces
   * the selected tab at the same index, taking the editor's name, icon and tooltip; with no tab
   * selected the index is -1 and nothing is swapped.
   */
  private void refreshEditors() {
	  if(currentEditor != null) {
		currentEditor.getDataSink().displayEntry(currentEntry,dataSource,up);
		JComponent display = currentEditor.getDisplayComponent();
		if(indexOfComponent(display) == -1) {
			// Not in the panel, swap it into the selected tab
			String title = currentEditor.getName();
			ImageIcon icon = currentEditor.getIcon();
			String toolTip = currentEditor.getToolTip();
			// Remove the old component and insert the new one at the same index
			int index = getSelectedIndex();
			if(index >= 0) {
				super.remove(index);
				super.insertTab(title,icon,display,toolTip,index);
				super.setSelectedIndex(index);
			}
		}
	} else {
	  	Log.log.warning("No editor available");
	}
  }

  /**
   * currentEditor must already be set before this is called, since it is used directly.
   */
  public Component getPrintComponent() {
  	return currentEditor.getPrintComponent();
  }
  @Override
public boolean canCreateEntry() {
	  return true;
  }
  @Override
public void remove(int index) {
	super.remove(index);
  }
  @Override
public void removeAll() {
	super.removeAll();
  }

  /**
   * Unlike setOriginalEntry, a non-null argument is stored as a new Entry built from it rather
   * than as the given object.
   */
  public void setCurrentEntry(Entry entry) {
	  if(entry == null)
		  currentEntry = null;
	  else
		  currentEntry = new Entry(entry);
  }
  public Entry getCurrentEntry() {
	  return currentEntry;
  }
  public Entry getOriginalEntry() {
	  return originalEntry;
  }
  public void setOriginalEntry(Entry original) {
	  originalEntry = original;
  }
  public DITTree getTree() {
	  return smartTree;
  }
}
