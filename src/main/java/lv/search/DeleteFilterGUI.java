/*
 * Shows a dialog listing the saved search filter names from SearchModel, lets the user pick one,
 * asks for confirmation and removes it through SearchModel.removeFilter. The constructor takes a
 * snapshot of the names, builds the list through getScrollList, which stores the JList in a field,
 * and then shows the dialog. The Delete button calls delete(), which reads that field and the
 * snapshot.
 */
package lv.search;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import lv.app.MainMenu;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBDialog;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class DeleteFilterGUI extends CBDialog {
  SearchModel searchModel = new SearchModel();
  JList<String> list;
  MainMenu mainMenu;
  ArrayList<String> filterNames;
  Viewer viewer = null;
  public DeleteFilterGUI(Viewer viewer){
    super(viewer, Translate.get("Delete Search Filter"), "delete-filter.html");
    this.viewer = viewer;
    mainMenu = viewer.getMainMenu();
    // The names are read once, so filters added elsewhere while the dialog is open do not appear.
    filterNames = SearchModel.getFilterNames();
    display.addln(new JLabel(Translate.get("Select a Search Filter to Delete")+":"));
    display.makeWide();
    String[] sa = new String[filterNames.size()];
    sa = filterNames.toArray(sa);
    // Each name is used as its own tooltip, so a name too long for the list can still be read.
    display.add(getScrollList(sa, sa));
    CBButton btnDelete = new CBButton(Translate.get("Delete"),
        Translate.get("Delete the selected filters."));
    btnDelete.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){delete();}
    });
    // Drops the dialog's default buttons and adds Delete, Cancel and Help in that order.
    buttonPanel.removeAll();
    buttonPanel.add(btnDelete);
    buttonPanel.add(Cancel);
    buttonPanel.add(Help);
    btnDelete.setToolTipText(Translate.get("Click here to delete the selected filter."));
    Cancel.setToolTipText(Translate.get("Click here to exit."));
    Help.setToolTipText(Translate.get("Click here for Help."));
    setSize(300,200);
    StdUtils.center(this,viewer);
    // Shown only after sizing and centering, so it appears in its final place.
    setVisible(true);
  } //end constructor
  /**
  * Method for JLists with tooltips.
  * <br>Usage: add(this.getScrollList(names, descriptions));
  */
  protected JScrollPane getScrollList(String[] items, final String[] toolTips) {
    list = new JList<String>(items){
    //Subclass JList to show the tooltip of the item under the mouse.
      public String getToolTipText(MouseEvent e) {
        // Swing returns -1 only for an empty list, otherwise the index of the nearest item.
        int index = locationToIndex(e.getPoint());
        if(-1 < index) return toolTips[index];
        else return null;
      }
    };
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // A non-null tooltip registers the list with the tooltip manager, so the getToolTipText
    // override is called.
    list.setToolTipText("");
    JScrollPane sp = new JScrollPane(list);
    sp.setPreferredSize(new Dimension(250,100));
    sp.setMinimumSize(new Dimension(250,100));
    sp.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
    return sp;
  } //end getScrollList
  public void delete(){
    // With no filters or no selection the dialog stays open and nothing happens.
    if(filterNames.size() <= 0)return;
    if(list.getSelectedIndex() == -1) return;
    String name = list.getSelectedValue();
    if(StdUtils.confirm(viewer,
    Translate.get("Do you want to delete the Search Filter ")
    +name+"?", Translate.get("Delete Search Filter")))
    SearchModel.removeFilter(name, viewer);
    // Closes the dialog whether or not the user confirmed.
    dispose();
  } //end delete
} //end class
