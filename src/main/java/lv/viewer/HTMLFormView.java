/*
 * Turns a submitted HTML form into an LDAP entry change. submitData receives the URL-encoded form
 * data, and parseData decodes each name=value pair into attributes on a copy of the editor's
 * current entry, or builds a new entry when a "new-entry" field is present. submitData then checks
 * the result with checkMustAttributes and checkNamingAttributes and compares it with the original
 * entry from EntryDisplay. It then reports that nothing changed, hands the entry to the editor, or
 * asks the active tree to modify it. The editor's submit-forced flag steers each of these
 * branches.
 */
package lv.viewer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.text.Element;
import javax.swing.text.html.FormView;

import lv.app.App;
import lv.app.ObjDef;
import lv.app.Viewer;
import lv.editors.HTMLEntryEditor;
import lv.ldap.Attr;
import lv.ldap.Entry;
import lv.log.Log;
import lv.pods.EntryInfo;
import lv.pods.Msg;
import lv.utils.StdUtils;
import lv.utils.Translate;

class HTMLFormView extends FormView {

	public static final String SUBMIT = "Submit";

	private HTMLEntryEditor editor;
	private Viewer viewer;

	private EntryDisplay entryDisplay = null;

	public HTMLFormView(Element elem, HTMLEntryEditor display, Viewer browser, EntryDisplay ed) {
		super(elem);
		viewer = browser;
		editor = display;
		entryDisplay = ed;
	}

	@Override
	protected void submitData(String data) {
		// An empty query string has nothing to submit, so no entry is touched.
		if (data.isEmpty()) {
			return;
		}

		Entry currentEntry = editor.currentEntry;
		Entry originalEntry = null;
		String dn = currentEntry.getDN();

		// transfer current Attr from data into a copy of the current entry

		EntryInfo res = parseData(data, currentEntry);
		// parseData leaves res.entry null when decoding or parsing fails, or when a new entry has
		// no naming attribute or objectClass.
		if (res.entry == null) { // an error occurred
			StdUtils.errorLog(viewer, Translate.get("Unable to Update or Add Entry - see log for details"), null, true, viewer.getActiveTreeIndex());
			return;
		}
		Entry newEntry = res.entry;

		if (!res.newEntry) {

			// check our Mandatory attrs and naming attrs are consistent
			if (!editor.wasSubmitForced()) {
				// don't check if submit was forced
				try {
					// Exceptions from these checks are only logged, so the submit carries on after
					// them.
					if (!newEntry.checkMustAttributes()) {
						StdUtils.errorLog(viewer, Translate.get("All Mandatory Attributes must have values!"), true);
						return;
					}
					if (!newEntry.checkNamingAttributes()) {
						StdUtils.errorLog(viewer, Translate.get("All Mandatory Attributes must have values!"), true);
						return;
					}

				} catch (Exception e) {
					Log.log.warning("error parsing name  " + e);
				}

				// Puts back the DN read before parsing, so the edited entry keeps its original DN.
				newEntry.setDN(dn);
			}

			originalEntry = entryDisplay.getOriginalEntry();
			// When the attributes match the original, the tree is never modified; a forced submit
			// still passes the unchanged entry to the editor, with false as the second argument.
			if (Entry.attributesEqual(originalEntry, newEntry)) {
				if (!editor.wasSubmitForced()) {
					// done nothing
					viewer.setStatus(new Msg(Translate.get("Submit not actioned - no changes for DN: " + currentEntry.getDN())), viewer.getActiveTreeIndex());
				} else { // re submit was forced
					editor.submitTriggered(newEntry, false);
				}
				return;
			}
		} else {
			// A forced submit of a new entry returns without adding anything.
			if (editor.wasSubmitForced()) {
				// can't force a add ...
				return;
			}
			newEntry.setStatus(Entry.NEW);
		}

		if (editor.wasSubmitForced()) {
			editor.submitTriggered(newEntry, true);
		} else {
			// For a new entry originalEntry is still null here, so modifyEntry receives null as
			// the old entry.
			editor.updating = true;
			viewer.getActiveTree().modifyEntry(originalEntry, newEntry);
		}
	}

	// parse the query template
	public EntryInfo parseData(String data, Entry oldEntry) {
		// transfer current attr into a copy of the original entry
		Entry newEntry = new Entry(oldEntry);
		ObjDef objDef = null;

		// Returning res with its entry unset is how every failure below is reported to submitData.
		EntryInfo res = new EntryInfo();
		String dn = null;
		boolean setnaming = false;
		boolean second = false;
		boolean createEntry = false;
		// namingRDN gathers "attr=value" for naming fields; attrNames records attributes already
		// handled so that repeats add values; delAttrs keeps attributes removed for empty fields
		// so a later placeholder can restore them.
		ArrayList<String> namingRDN = new ArrayList<String>();
		List<String> attrNames = new ArrayList<String>();
		HashMap<String, Attr> delAttrs = new HashMap<String, Attr>();

		// parse escape characters
		String[] pairs = data.split("&");

		int idx = 0;
		try {
			for (; idx < pairs.length; idx++) {
				// Pairs are decoded in place; if decoding fails, idx still points at the failing
				// pair for the log message.
				pairs[idx] = URLDecoder.decode(pairs[idx], "UTF-8");
			}
		} catch (Exception e) {
			Log.log.warning("Invalid query String " + pairs[idx] + " error: " + e.getMessage());
			return res;
		}
		try {
			for (String pair : pairs) {
				setnaming = false;
				second = false;

				int i = pair.indexOf("=");
				if (i == -1) {
					Log.log.warning("Invalid Submit Attribute = " + pair);
					continue;
				}
				String attr = pair.substring(0, i);

				// Markers are stripped in order: the one-character naming marker, then "!" for a
				// second value, then everything from "+" on. For example "cn+2!" gives second=true
				// and attr "cn".
				if (attr.endsWith(App.NAMING_ATTRIBUTE_ID)) {
					attr = attr.substring(0, attr.length() - 1);
					setnaming = true;
				}
				if (attr.endsWith("!")) {
					attr = attr.substring(0, attr.length() - 1);
					second = true;
				}
				if (attr.indexOf("+") > -1) {
					attr = attr.substring(0, attr.indexOf("+"));
				}

				String value = "";
				// A pair ending in "=" keeps the empty value.
				if (i != pair.length() - 1) {
					value = pair.substring(i + 1).trim();
				}

				// An empty field removes the attribute unless an earlier pair already set it, so
				// values given before are not erased.
				if (value.isEmpty()) {
					Attr at = newEntry.get(attr);
					if (at != null) {
						if (!attrNames.contains(attr)) {
							// want to delete the Attr
							delAttrs.put(attr, newEntry.remove(attr));
						}
					}
					continue;
				}

				if (attr.equalsIgnoreCase(SUBMIT))
					continue;
				// Placeholder values mean the field was not edited, so the existing attribute is
				// kept, or restored if an earlier empty pair deleted it.
				if (value.equals(App.LONG_STRING) || value.equals(App.NON_STRING_DATA) || value.equals(App.GROUP_EDIT)) {
					// a place holder no value was updated
					if (!attrNames.contains(attr)) {
						attrNames.add(attr);
					}
					if (delAttrs.containsKey(attr)) {
						newEntry.put(delAttrs.get(attr));
					}
					continue;
				}
				// This field carries the parent DN and switches parsing to creating a new entry.
				if (attr.equalsIgnoreCase("new-entry")) {
					createEntry = true;
					dn = value;
					continue;
				}

				objDef = ObjDef.getObject(attr);
				if (objDef == null) {
					Log.log.warning("No object: " + attr);
					continue;
				}

				// The dummy password is treated like a placeholder, so the stored password stays
				// unchanged.
				if (objDef.isPW() && value.equals(App.DUMMY_PASSWORD)) {
					if (!attrNames.contains(attr)) {
						attrNames.add(attr);
					}
					if (delAttrs.containsKey(attr)) {
						newEntry.put(delAttrs.get(attr));
					}
					continue;
				}
				if (second) {
					// we have to set a new objectClass
					// we only allow one 
					// a second value after '~' is stored in the attribute
					int index = value.indexOf('~');
					if (index != -1) {
						if (index!= value.length() -1) {
							String secValue = value.substring(index +1);
							if (!attrNames.contains("objectClass")) {
								newEntry.put(new Attr("objectClass", secValue));
							}
							attrNames.add("objectClass");	
						}
						value = value.substring(0, index);
					}
				}

				if (setnaming) {
					namingRDN.add(attr + "=" + value);
				}
				// The first occurrence replaces the attribute, except for binary ones; later
				// occurrences append only to multi-valued attributes.
				if (!attrNames.contains(attr)) {
					if (!objDef.isBinary()) {
						newEntry.put(new Attr(attr, value));
					}
					attrNames.add(attr);
				} else {
					if (!newEntry.get(attr).isSingleValued()) {
						newEntry.get(attr).addValue(value);
					}
				}

			}
		} catch (Exception e) {

			StdUtils.errorLog(viewer, "Unable to submit form: error in the query url:" + data, e, true);
			return res;
		}

		if (createEntry) {
			// add a new entry
			if (namingRDN.size() == 0) {
				Log.log.warning("No naming attribute for new entry - abandoned");
				return res;
			}
			// Naming RDNs are joined with "+" in front of the parent DN, so cn=a and sn=b under
			// ou=x give "cn=a+sn=b,ou=x".
			String ts = "";
			for (String na : namingRDN) {
				if (ts.isEmpty()) {
					ts = na;
				} else {
					ts += "+" + na;
				}
			}
			newEntry.setDN(ts + "," + dn);
			if (newEntry.get("objectClass") == null) {
				Log.log.warning("No objectClass for new entry - abandoned");
				return res;
			}
			newEntry.buildObjectClasses();
			res.entry = newEntry;
			res.newEntry = true;
			return res;
		}

		res.entry = newEntry;
		return res;
	}

}
