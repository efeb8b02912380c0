package lv.utils;

import javax.swing.JOptionPane;

import lv.app.Viewer;

public class SecurityUtils {

	/**
	 * Ask the user how to handle an alias that already exists in the keystore
	 * @param viewer parent component for the dialogs
	 * @param alias existing alias
	 * @return alias to use, or null if the import is to be aborted
	 */

	public static String fixAlias(Viewer viewer,String alias) {
		
		int r;
		String a = alias;
		
	    // Option order maps to YES, NO and CANCEL results. Cancel is the default.
	    final Object[] options = {Translate.get("OK"), Translate.get("Change"), Translate.get("Cancel")};
	    
	    r = JOptionPane.showOptionDialog(viewer,
				    alias + Translate.get(" already exists as an alias in the Keystore.\nOK will overwite the existing certificate, Change will prompt for new alias name,\nCancel will abort the import."),
				    Translate.get("Alias Already Exists"),
				    JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.ERROR_MESSAGE,
				    null,options,options[2]);
   	       	
	    if (r == JOptionPane.YES_OPTION) {
	    	return alias;
	    }
	    
	    // Closing the dialog returns CLOSED_OPTION, which matches neither test and falls through
	    // to the rename prompt.
	    if (r == JOptionPane.CANCEL_OPTION) {
	    	return null;
	    }
		// user changed selected Alias
		a  = (String)JOptionPane.showInputDialog(
                viewer,
                Translate.get("Enter/Edit Alias Name"),
                Translate.get("Change Alias"),
                JOptionPane.WARNING_MESSAGE,
                null,
                null,
                alias);
			
			// A cancelled or empty entry aborts the import.
			if ((a == null) || (a.length() == 0 )) {
				return null;
			}
			
		return a;
	}
}
