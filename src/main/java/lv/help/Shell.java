/*
 * Lets the user pick a named set from a .menu file and returns the .shell file lines tagged for
 * that set. The constructor builds both paths from the user misc directory and a folder name, and
 * records whether both files exist. getShell then shows the menu lines in a combo box and passes
 * the chosen position, as a decimal string, to getShellData. getShellData keeps only the lines
 * whose bracketed tag names that position or "a".
 */
package lv.help;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import lv.app.App;
import lv.app.Viewer;
import lv.log.Log;
import lv.utils.StdUtils;
import lv.utils.Translate;

/*
 * Populates a shell configuration from a .menu file (the selectable sets)
 * and a .shell file (lines tagged with the sets they belong to).
 */

public class Shell {

	private Viewer viewer = null;
	private String menuFile = null;
	private String shellFile = null;

	private boolean ok = false;

	public Shell( Viewer viewer, String folder ){
		this.viewer = viewer;
		// The directory and folder are joined with no separator added.
		menuFile = App.userMiscDirectory + folder + ".menu";
		shellFile = App.userMiscDirectory + folder + ".shell";
		// Only existence is checked; a file that cannot be read shows up later as a logged read
		// failure and an empty result.
		ok = checkFiles( menuFile, shellFile );
	}

	public boolean isOK(){
		return ok;
		}

	private boolean checkFiles( String menuPath, String shellPath ){
		if (( shellPath == null ) || ( menuPath == null )){
			return false;
		}
		File f = new File( menuPath );
		if ( !f.exists()){
			return false;
		}
		f = new File( shellPath );
		if ( !f.exists()){
			return false;
		}
		return true;
	}

	public String getShell(){
		ArrayList<String> sc = getMenu( menuFile );
		JComboBox<String> combo = StdUtils.makeComboBox( sc );
		combo.setToolTipText(Translate.get("Select the required set."));
		int response = JOptionPane.showConfirmDialog(viewer, combo,
					Translate.get("Populate Shell Configuration"), JOptionPane.OK_CANCEL_OPTION);
		if (response != JOptionPane.OK_OPTION) {
			return null;
		}
		// The position counts only non-comment menu lines. Tags are single characters, so only
		// positions 0 to 9 can match, and with an empty menu the value -1 matches only lines
		// tagged "a".
		String sel = String.valueOf( combo.getSelectedIndex());
		sc = getShellData( shellFile, sel );
		// Joins the matched lines, each ending in a newline; no match gives an empty string, while
		// null means the user cancelled.
		String ts = "";
		for ( String s : sc ){
			ts += ( s + "\n" );
		}
		return ts;
	}

	private ArrayList<String> getMenu( String path ){
		ArrayList<String> text = new ArrayList<> ();
		Scanner sc = null;
		try{
			sc = new Scanner( new File( path ));
			while ( sc.hasNextLine() ) {
				String ts = sc.nextLine();
				if (ts.startsWith("#")){
					continue;
				}
				text.add( ts ); 
				}
		    }
		catch (Exception e){
			Log.log.warning("Shell Read fail: " +  path + " " + e.getMessage());
			}
		finally{
			if ( sc != null ){
				sc.close();
				}
			}
		return text;
	}
	
	public static ArrayList<String> getShellData(  String file, String selection ){
		ArrayList<String> text = new ArrayList<>();
		Scanner sc = null;
		try{
			sc = new Scanner( new File( file ));
			while ( sc.hasNextLine() ) {
				String ts = nextLine( selection, sc.nextLine());
				if ( ts != null ){
					text.add( ts ); 
					} 
				}
		    }
		catch (Exception e){
			Log.log.warning("Shell Read fail: " +  file + " " + e.getMessage());
			}
		finally{
			if ( sc != null ){
				sc.close();
				}
			}
		return text;
	}

	/**
	 * Returns the text of a line of the form "[tags] text" if one of the
	 * single character tags is "a" (all) or equals the selection,
	 * otherwise null.
	 */
	private static String nextLine(String selection, String line){
			String ts = line.trim();
			if (ts.startsWith("#")) {
				return null;
			}
			if (!ts.startsWith("[")) {
				return null;
			}
			// Searching from 1 skips the opening bracket; a line with no closing bracket is
			// dropped.
			int pos = ts.indexOf(']',1);
			if (pos == -1) {
				return null;
			}
			
			// For "[02] ls -l" the tag is "02" and the text is "ls -l", and selection "2" matches
			// the second character. "A" also counts as all, and "[]" matches nothing.
			String cmp = ts.substring(1,pos);
			ts = ts.substring(pos+1).trim();
			
			// Single entry
			if (cmp.length() == 1) {
				if (cmp.equalsIgnoreCase("a")) {
					return ts;
				} else if (cmp.equals(selection)) {
					return ts;
				} else {
					return null;
				}
			}

			String[] sa = new String[cmp.length()];
			for (int i=0; i < sa.length; i++){
				sa[i] = Character.valueOf(cmp.charAt(i)).toString();
				}
			for (int i=0; i < sa.length; i++){
				if (sa[i].equalsIgnoreCase("a")) {
					return ts;
					}
				else if (sa[i].equals(selection)) {
					return ts;
					}
				}
			
			return null;
	    }
	}
