/*
 * Builds an LDIF change record that turns one directory entry into another, with all work done in
 * the constructor. Both entries are pruned with removeUnwantedAttributes, and a DataQuery over
 * them gives Entry the replacement, deletion and addition sets. Those sets are written into one
 * shared results list in that order, after a version line and comment header. The list is shown in
 * a TextWindow whose Save button writes the same list to a file. isOK and getMessage report the
 * identical-entry case and errors from the equality check.
 */
package lv.ldif;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;
import javax.swing.JDialog;

import lv.app.App;
import lv.app.Viewer;
import lv.broker.DataQuery;
import lv.gui.TextWindow;
import lv.jndi.Jn;
import lv.ldap.Attr;
import lv.ldap.Entry;
import lv.log.Log;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * compare 2 entries and generate LDIF for the changes.
 */

public class DiffLDIF {
    /**
     * LDIF output, one string per line or folded block. It stays null when the constructor returns
     * early for identical entries, so getResults can return null.
     */
    private List<String>  results=null;
    private boolean ok=true;
    private String msg="";
    private Viewer viewer=null;
    /**
     * DN of the target entry, used as the dn of the change record and in the window title.
     */
    private String fdn=null;
    /**
     * Height and width passed to the TextWindow, together with WIDTH below.
     */
    private int HEIGHT=500;
    private int WIDTH=700;
    
    /**
     * maximum length of LDIF lines for wrapping
     */
    private static final int MAX_LENGTH=76;
    
    /**
     * The constructor builds the list and opens the window itself, so no further call is needed to
     * display the result.
     */
    public DiffLDIF(Viewer viewer,Entry target,Entry compare,int mode)
    {
        this.viewer=viewer;
        fdn=target.getDN();
        String sdn=compare.getDN();
        try {
            // For identical entries, ok becomes false, results is never created and no window is
            // shown.
            if (target.equals(compare))
            {
                // exit if identical
                ok=false;
                msg=Translate.get("Entries are identical. No LDIF created.");
                return;
            }
        } catch (Exception e) { 
            ok=false;
            msg=Translate.get("Unexpected error: ")+e.getMessage();
        }
        
        // cleanup 
        Entry first=new Entry(target);
        Entry second=new Entry(compare);        
        first.removeUnwantedAttributes();
        second.removeUnwantedAttributes();
        
        // DataQuery carries both pruned entries; the three Entry set methods below each derive one
        // part of the difference from it.
        DataQuery dq=new DataQuery(null,Jn.MODIFY,first,second);
        
        // get the 3 sets
        BasicAttributes replacements=Entry.getReplacementSet(dq);
        // get removals
        BasicAttributes deletes=Entry.getDeletionSet(dq);       
        // get additions
        BasicAttributes adds=Entry.getAdditionSet(dq);
        
        // have a set of LDIF results
        results=new ArrayList<String>(); 
        // The LDIF version line must come before any record.
        results.add("version: 1\n");     
        // The header says "updates to" when both DNs match ignoring case, and "comparing" when
        // they differ. It passes through checkLDIFLine because the date and DNs can push it past
        // 76 characters.
        if (fdn.equalsIgnoreCase(sdn))
            results.add(checkLDIFLine("# "+Translate.get("LDIF created from updates to ")+fdn+Translate.get(" on ")+(new Date()).toString()+"\n"));
        else
            results.add(checkLDIFLine("# "+Translate.get("LDIF created by comparing ")+fdn+Translate.get(" with ")+sdn+Translate.get(" on ")+(new Date()).toString()+"\n"));
        
        NamingEnumeration<Attribute> ne=null;
        
        // list counters
        int rnum=replacements.size();
        int dnum=deletes.size();
        int anum=adds.size();
        
        results.add("# "+Translate.get("Replaces = ")+rnum+Translate.get(" Deletes = ")+dnum+Translate.get(" Adds = ")+anum+"\n");
        // Every block below belongs to this one modify record on the target DN.
        results.add("dn: "+fdn);
        results.add("changetype: modify");
        
        // use the replace ability of LDIF where possible
        
        // process the replace logic
        if (rnum>0) {
            // Each replaced attribute becomes "replace: name", then one encoded line per value,
            // then "-". If an exception occurs, it is logged and the constructor returns, leaving
            // a partial list and showing no window.
            ne=replacements.getAll();
            while (ne.hasMoreElements())
                try {
                    Attr attr=new Attr(ne.next());
                    String name=attr.getName();
                    results.add("replace: "+name);
                    Iterator it=attr.iterator();
                    while (it.hasNext())
                        results.add(LdifExport.ldifEncode(name,it.next()));
                    // end of the attribute
                    results.add("-");
                } catch (Exception e) {
                    Log.log.severe("Exception in LDIF replacement "+e.getMessage());
                    return;
                }   
        }
        
        // process the delete logic
        if (dnum>0) {
            // A delete block names only the attribute, so all its values are removed.
            ne=deletes.getAll();
            while (ne.hasMoreElements())
                try {
                    Attr attr=new Attr(ne.next());
                    String name=attr.getName();
                    results.add("delete: "+name);
                    // end of the attribute
                    results.add("-");
                } catch (Exception e) {
                    Log.log.severe("Exception in LDIF replacement "+e.getMessage());
                    return;
                }              
        }
        
        // process the add logic
        if (anum>0) {
            // Added attributes follow the same value-per-line layout as replacements.
            ne=adds.getAll();
            while (ne.hasMoreElements())
                try {
                    Attr attr=new Attr(ne.next());
                    String name=attr.getName();
                    results.add("add: "+name);
                    Iterator it=attr.iterator();
                    while (it.hasNext())
                        results.add(LdifExport.ldifEncode(name,it.next()));
                    // end of the attribute
                    results.add("-");
                } catch (Exception e) {
                    Log.log.severe("Exception in LDIF replacement "+e.getMessage());
                    return;
                }               
        }
  
        // show the results
        showResults();
    }
    
    /**
     * wrap the long lines in the LDIF
     *
     * @param s the incoming string
     * @return the coded string
     */
    public static String checkLDIFLine(String s)
    {
        // The first line keeps 76 characters; each continuation line starts with a space and
        // carries 75 more, so it is 76 long too. For a 200-character string the output is 76, then
        // 75 (len 124 to 49), then the last 49.
        if (s.length()<=MAX_LENGTH)
            // OK
            return s;
        // initial processing;
        String eol="\n";        
        int len=s.length()-MAX_LENGTH;
        int ptr=MAX_LENGTH;
        
        // preload
        String ts=s.substring(0,ptr)+eol;
        while (len>0)
        {          
            // When exactly 75 characters remain, the else branch takes them all in one final line.
            if (len>(MAX_LENGTH-1))
            {
                ts=ts+" "+s.substring(ptr,ptr+MAX_LENGTH-1)+eol;
                len-=(MAX_LENGTH-1);
                ptr+=(MAX_LENGTH-1);
            } else {
                ts=ts+" "+s.substring(ptr);
                len=0;
            }
        }        
        return ts;
    }
    
    ActionListener saveListener=null;
    
    private void showResults()
    {
        // Walks up from the button to the top of the parent chain, keeping the outermost JDialog
        // found, so it can close it after saving or cancelling.
        saveListener=new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                JDialog dg=null;
                Component c=(Component)e.getSource();
                while (c!=null)
                {
                    c=c.getParent();
                    if (c instanceof JDialog)
                        dg=(JDialog)c;
                }
                File f=StdUtils.chooseFile(viewer,
                    App.appProps.getProperty("ldif.dir"),
                    Translate.get("Save as LDIF"),App.FILE_SUFFIX_LDIF,false);
                // A null file means the chooser was cancelled, so the dialog is closed and nothing
                // is written.
                if (f==null)
                {
                    if (dg!=null)
                        dg.dispose();
                    return;
                }
                // Remembers the chosen directory as the starting point for the next save.
                App.appProps.setProperty("ldif.dir",f.getParent());
                StdUtils.writeTextFile(viewer,f,results);                
                if (dg!=null)
                    dg.dispose();
            }
        };
        
        String[] btns={
            Translate.get("Save")
        };
        
        String[] tooltips={
            Translate.get("Save contents of display to LDIF")
        };
        
        ActionListener[] actions={
            saveListener
        };  
        
        // The buttons, tooltips and actions arrays are matched by index.
        TextWindow tw=new TextWindow(viewer,results,Translate.get("Update LDIF for ")+fdn,
            btns,tooltips,actions,WIDTH,HEIGHT,0,"ldif-update.html");
        // A window failure is only logged; ok and msg are not changed.
        if (!tw.isOK()) 
        {
            Log.log.warning("TextWindow error: "+tw.getMessage());
            return;
        }
    }

    public List<String> getResults() {
        return results;
    }
    
    public boolean isOK()
    {
        return ok;
    }
    
    /**
     * return error message if not OK
     * @return the message
     */
    public String getMessage()
    {
        return msg;
    }
    
    /**
     * return error message 
     * @return the message
     */
    public String toString()
    {
        return msg;
    }    
}
