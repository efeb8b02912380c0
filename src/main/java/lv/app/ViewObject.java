/*
 * Shows schema object definitions and LDIF file contents as HTML in one reusable dialog owned by
 * the viewer. displayObject resolves a name or OID through App's lookup maps, builds a title
 * saying whether the viewer's matching list contains the resolved name, and renders HTML from
 * HTMLEntryEditor. displayLdif picks a file and hands it to displayFile, which wraps its lines in
 * a pre block. Both paths share the editor pane, its stylesheet and setEyeCandy, and each adds its
 * body rule again before rendering because the stylesheet is shared.
 */
package lv.app;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import lv.commons.cbutil.CBParse;
import lv.editors.HTMLEntryEditor;
import lv.log.Log;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class ViewObject {
	private JDialog dg;
	private JEditorPane jep;
	private HTMLEditorKit kit;
	private JScrollPane sp;
	private StyleSheet style;
	private Document doc;
	private Viewer viewer=null;
	private final int WINDOW_WIDTH=700;
	private final int WINDOW_HEIGHT=700;
	private final String BODY_RULE="body {"
		+"color:black;"
		+"font:12px sans-serif;"
		+"background-color:white;"
		+"}";
	private final String BODY_RULE_MONOSPACE="body {"
		+"color:black;"
		+"font:10px monospace;"
		+"background-color:white;"
		+"}";
	private final String H1_RULE="h1 {"
		+"font:bold 16px sans-serif;"
		+"}";
	private static final String HTML_LDIF_4ISH_BASE=
			"<html><head><title>LDAP Object Definition</title></head>"
			+"<style type=\"text/css\"><!--\n"
			+"h1 {  font-family: Arial, Helvetica, sans-serif; font-size: 12pt; color: black}\n"
			+"body {  font: monospace 8pt; background-color:white;color:black;}\n"
			+"a {color:black;}\n"
			+".red {color:red;}\n"
			+".blue {color:blue;}\n"
			+".white {color:white;}\n"
			+"-->\n"
			+"</style><body>";
	
	private static final String HTML_LDIF_HEADER="<h1>LDIF Display</h1>"
			+"<h1>";

	public ViewObject(Viewer v) {
		viewer=v;
		dg = new JDialog(viewer);
		// Excluding the dialog from application-modal blocking keeps it usable while another modal
		// dialog is open.
		dg.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		// Hiding instead of disposing lets every later display reuse this same dialog and pane.
		dg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		jep=new JEditorPane();
		jep.setEditable(false);
		kit=new HTMLEditorKit();
		jep.setEditorKit(kit);
		sp=new JScrollPane(jep);
		dg.getContentPane().add(sp);
		doc=kit.createDefaultDocument();
		jep.setDocument(doc);
		style=kit.getStyleSheet();
		style.addRule(BODY_RULE);
		style.addRule(H1_RULE);
	}

	
	public void displayObject(String object) {
		String msg="";
		String realName=object;
		ObjDef obj=null;
		
		style.addRule(BODY_RULE);
		
		// A leading digit sends the text to the OID map and anything else to the name maps; an
		// empty string throws here from charAt(0).
		if(!Character.isDigit(object.charAt(0))) {
			
			// Names are tried in nameToObject first, then syntaxToObject; if both miss, obj stays
			// null and the title reads "not found".
			if(!App.nameToObject.containsKey(object)) {
				
				if(App.syntaxToObject.containsKey(object)) {
					obj=(App.syntaxToObject.get(object));
				}else {
					msg=object+" not found";
				}
				
			}else {
				obj=App.nameToObject.get(object);
			}
			if(obj!=null) {
				// Syntaxes are identified by their desc, other types by name; with an alias the
				// canonical name comes first, so looking up alias "x" of name "y" gives "y (x)
				// Type = ...".
				if(obj.objectType==App.OBJ_SYNTAX) {
					realName=obj.desc;
					msg=object+" ("+obj.getSyntax()+")"
							+" Type = "+obj.toString();
				}else {
					realName=obj.name;
					if(obj.alias!=null) {
						if(object.equals(obj.name)) {
							msg=object+" ("+obj.alias+")"
									+" Type = "+obj.toString();
						}else {
							msg=obj.name+" ("+object+")"
									+" Type = "+obj.toString();
						}
					}else {
						msg=object+" Type = "+obj.toString();
					}
				}
			}
		
		}else {
			if(!App.oidToObject.containsKey(object)) {
				msg=object+" not found";
			}else {
				obj=(App.oidToObject.get(object));
				if(obj.objectType==App.OBJ_SYNTAX) {
					realName=obj.desc;
					msg=object+" ("+realName+")"
							+" Type = "+obj.toString();
				}else {
					realName=obj.name;
					if(realName!=null) {
						msg=object+" ("+obj.name+")"
								+" Type = "+obj.toString();
					}else {
						// With no name on the definition, the OID itself is used to render and to
						// check support.
						realName=object;
						
						msg=object+" ("+obj.toString()+")";
					}
				}
				
			}
		}
		if(obj!=null) {
			boolean ok=false;
			// Any type outside these four cases leaves ok false, so it is labelled not supported.
			switch(obj.objectType){
			case App.OBJ_ATTRIBUTE:
				if(viewer.attributeNames.contains(realName))
					ok=true;
				break;
			case App.OBJ_SYNTAX:
				if(viewer.ldapSyntaxes.contains(realName))
					ok=true;
				break;
			case App.OBJ_MATCHINGRULE:
				if(viewer.matchingRules.contains(realName))
					ok=true;
				break;
			case App.OBJ_OBJECTCLASS:
				if(viewer.objectClasses.contains(realName))
					ok=true;
				break;
			default:
			}
			if(ok) {	
				msg+=" ("+Translate.get("supported")+")";
			}else {
				msg+=" ("+Translate.get("not supported")+")";
			}
		}
		
		setEyeCandy(dg,msg,WINDOW_WIDTH,WINDOW_HEIGHT);
		if(obj!=null) {
			jep.setText(HTMLEntryEditor.getObjHTML(obj,App.HTML_4ISH,null));
		}else {
			// Here realName is still the text that was asked for, since no definition was found.
			jep.setText(HTMLEntryEditor.getObjHTML(realName,App.HTML_4ISH));
		}
		StdUtils.center(dg,viewer);
		dg.setVisible(true);
	}
	
	public void displayLdif() {
		File f=StdUtils.chooseFile(viewer,
				App.appProps.getProperty("ldif.dir"),
				"View LDIF File",
				App.FILE_SUFFIX_LDIF,true);
		// A cancelled chooser returns without touching the dialog.
		if(f==null) return;
		// The chosen folder is stored so the next chooser opens there.
		App.appProps.setProperty("ldif.dir",f.getParent());
		displayFile(f,HTML_LDIF_HEADER,Translate.get("LDIF "));
	}
	
	
	private void displayFile(File f, String title, String label) {
		
		String html=HTML_LDIF_4ISH_BASE;
		html+=title;
		
		style.addRule(BODY_RULE_MONOSPACE);
		html+=f.toString()+"</h1>\n<pre>";
		try {
			BufferedReader br=new BufferedReader(new FileReader(f));
			String line=null;
			while((line=br.readLine())!=null) {
				// Each line goes through CBParse.toHTML before being appended, with its newline
				// restored for the pre block.
				html+=CBParse.toHTML(line)+"\n";
			}
			html+="</pre></body></html>";
			br.close();
			String msg=Translate.get("LDIF ")+f.toString();
			setEyeCandy(dg,msg,WINDOW_WIDTH,WINDOW_HEIGHT);
			jep.setText(html);
			// Resets the caret to the start so a long file opens at its top.
			jep.setCaretPosition(0);
			
			StdUtils.center(dg,viewer);
	
			dg.setVisible(true);
		}catch(Exception e) {
			Log.log.warning("Error reading file"
					+f.toString());
		}
	}

	
	//Sets title, icon image and size of the dialog.
	private void setEyeCandy(JDialog dialog, String title, int width, int height){
		dialog.setTitle(title);
		dialog.setIconImage(LDAPviewer.getImageIcon("LV32.png").getImage());
		dialog.setSize(width,height);
	}
	

}
