/*
 * Loads a directory server's LDAP schema into name lists on the viewer and into the static lookup
 * maps on App, and parses text schema files into the same maps. The constructor finds the
 * subschema DN, reads four schema attributes into a read-only Entry, and passes each value to
 * parseObject, which tokenises one definition and registers an ObjDef. reconcileObjects then fills
 * in attributes' syntax and their binary, integer or password flags. readEntry and listEntryNames
 * serve pseudo-entries for browsing the schema from those maps and lists. readSchemaFiles parses
 * user schema files and expands OID macros through the static alphaOIDs and oidMacros maps, which
 * outlive any one instance.
 */
package lv.jndi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import lv.app.App;
import lv.app.ObjDef;
import lv.app.Viewer;
import lv.ldap.Attr;
import lv.ldap.DXNamingEnumeration;
import lv.ldap.Entry;
import lv.log.Log;
import lv.utils.DNUtils;
import lv.utils.StdUtils;

public class SchemaOps {

	protected LdapContext ctx = null;
	private Entry schemaEntry = null;
	private String schemaRoot = null;
	private Viewer viewer = null;

	/**
	 * Definitions whose OID starts with a letter, keyed by that OID (for example "myOID:2");
	 * readSchemaFiles rewrites their oid and removes each entry it resolves, so unresolved ones
	 * stay for later calls.
	 */
	private static HashMap<String, ObjDef> alphaOIDs = new HashMap<String, ObjDef>();
	/**
	 * Macro name to macro value, filled from "objectidentifier name value" lines, for example base
	 * -> 1.2.3 and myOID -> base:7.
	 */
	private static HashMap<String, String> oidMacros = new HashMap<String, String>();

	public SchemaOps(LdapContext context, Viewer viewer) {
		this.ctx = context;
		this.viewer = viewer;
		Log.log.finest("Reading Schema info from directory context");
		// Order matters: getRawSchema reads from schemaRoot, and loadOIDsFromSchema returns early
		// when the schema entry is null.
		getSchemaRoot(true);
		schemaEntry = getRawSchema();
		loadOIDsFromSchema();
	}

	protected void loadOIDsFromSchema() {
		// The viewer lists are emptied so a reload does not duplicate names; the App maps are not
		// cleared, and parseObject merges definitions whose OID is already known.
		viewer.objectClasses.clear();
		viewer.attributeNames.clear();
		viewer.ldapSyntaxes.clear();
		viewer.matchingRules.clear();

		if (schemaEntry == null)
			return;

		String value = null;
		String id = null;
		ObjDef obj = null;

		// objectClass is held aside while the schema attributes are parsed and is put back at the
		// end, but only when no NamingException occurs.
		Attr ocs = schemaEntry.remove("objectClass");

		try {
			DXNamingEnumeration<Attr> rawSchemaAtts = schemaEntry.getAll();
			while (rawSchemaAtts.hasMoreElements()) {
				Attr rawSchemaAtt = rawSchemaAtts.nextElement();
				id = rawSchemaAtt.getID();

				// Each attribute id becomes the singular keyword that parseObject switches on:
				// "matchingRules" minus one char gives "matchingRule ", "ldapSyntaxes" minus two
				// gives "ldapSyntax ". parseObject lowercases the keyword, so the server's id case
				// does not matter.
				if (id.equalsIgnoreCase("matchingrules")) {
					id = id.substring(0, id.length() - 1) + " ";
				} else if (id.equalsIgnoreCase("attributetypes")) {
					id = id.substring(0, id.length() - 1) + " ";
				} else if (id.equalsIgnoreCase("ldapsyntaxes")) {
					id = id.substring(0, id.length() - 2) + " ";
				} else if (id.equalsIgnoreCase("objectclasses")) {
					id = id.substring(0, id.length() - 2) + " ";
				} else {
					continue;
				}

				NamingEnumeration<?> values = rawSchemaAtt.getAll();
				while (values.hasMoreElements()) {
					value = (String) values.nextElement();
					obj = parseObject(id + value);
					// obj is null for objectidentifier and unknown types. For a duplicate OID it
					// is still the new object, so its name is listed even though only the earlier
					// definition stays in the maps.
					if (obj != null) {
						if (obj.objectType == App.OBJ_ATTRIBUTE) { // attribute
							viewer.attributeNames.add(obj.name);

						} else if (obj.objectType == App.OBJ_OBJECTCLASS) { // object
							viewer.objectClasses.add(obj.name);

						} else if (obj.objectType == App.OBJ_MATCHINGRULE) { // matching
															// rule
							viewer.matchingRules.add(obj.name);

						} else if (obj.objectType == App.OBJ_SYNTAX) { // ldap
															// syntax
							viewer.ldapSyntaxes.add(obj.desc);
						}
					}
				}
			}

			// listEntryNames hands these lists out as they are, so sorting here fixes the browse
			// order.
			Collections.sort(viewer.objectClasses, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(viewer.attributeNames, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(viewer.ldapSyntaxes, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(viewer.matchingRules, String.CASE_INSENSITIVE_ORDER);

			// Runs only after every value is parsed, so SUP and syntax lookups succeed whatever
			// order the server returned the definitions in.
			reconcileObjects();

			schemaEntry.put(ocs); // put original value set back
									// into entry
			schemaEntry.addObjectClass(ocs); // make sure the
												// objectClass attr
												// available in the
												// entry's defn

			schemaEntry.refreshDefinitions();
		} catch (NamingException e) {
			Log.log.log(Level.WARNING, "Unable to read schema oids: ", e);
		}
	}

	/**
	 * Returns non modifiable entry for schema
	 */
	public Entry getRawSchema() {

		if (schemaEntry != null)
			return schemaEntry;

		Log.log.finest("reading raw schema from " + schemaRoot);

		Entry entry = null;
		Attributes atts = null;

		try {
			// The schema is fetched in four getAttributes calls, each given one Jn filter array.
			// The first call creates the entry and the others add their attribute to it.
			entry = new Entry(ctx.getAttributes(schemaRoot, Jn.FILTER_LDAP_SYNTAXES), schemaRoot);
			atts = ctx.getAttributes(schemaRoot, Jn.FILTER_LDAP_ATTRIBUTETYPES);
			entry.put(atts.get("attributeTypes"));

			atts = ctx.getAttributes(schemaRoot, Jn.FILTER_LDAP_MATCHINGRULES);
			entry.put(atts.get("matchingRules"));

			atts = ctx.getAttributes(schemaRoot, Jn.FILTER_LDAP_OBJECTCLASSES);
			entry.put(atts.get("objectClasses"));

			if (entry.size() == 0) {
				Log.log.warning("Unable to read schema details from directory: " + schemaRoot);
			}
		} catch (Exception e) {
			Log.log.warning("Exception reading schema from: " + schemaRoot + " " + e.getMessage());
		}

		if (entry != null)
			entry.setModifiable(false);
		// The flag is set even when the read failed or the entry is empty.
		App.schemaRead = true;
		return entry;
	}

	/**
	 * Identify name of schema root
	 */
	public String getSchemaRoot(boolean first) {
		if (schemaRoot != null)
			return schemaRoot;

		if (ctx != null) {
			try {

				// The root DSE (empty DN) names the subschema entry; when it lacks
				// subschemaSubentry, schemaRoot stays null and no fallback applies.
				Attributes atts = ctx.getAttributes("", new String[] { "subschemaSubentry" });
				if (atts != null && atts.get("subschemaSubentry") != null)
					schemaRoot = (String) atts.get("subschemaSubentry").get();

				Log.log.info("schema root read as being: '" + schemaRoot + "'");
			} catch (NamingException e) {
				Log.log.severe("Read Subschema Exception: " + e.getMessage());
				// On the first failure the user-props handler is invoked and the lookup is retried
				// once. A second failure falls back to "cn=Subschema". With a null context the
				// result is null.
				if (first) {
					viewer.getUserProps().authError(viewer, App.LV_AUTH_SCHEMA, e, ctx);
					return getSchemaRoot(false);
				} else
					schemaRoot = "cn=Subschema";
			}
		}

		return schemaRoot;
	}

	/**
	 * - GetObjects from schema - Construct results
	 */
	public Entry readEntry(String dn) {
		// Splitting on '=', ',' and '/' puts the first RDN's value at parts[1]. For
		// "cn=cn,cn=attributeTypes,cn=Subschema" that is "cn", which is looked up by name and then
		// by syntax description.
		String[] parts = dn.split("[=,/]");

		if (parts.length < 2) {
			Log.log.warning("Invalid Schema DN:" + dn);
			return null;
		}

		if (dn.equalsIgnoreCase(schemaRoot)) {
			return schemaEntry;
		} else if (App.nameToObject.containsKey(parts[1])) {
			return objectToAttributes(App.nameToObject.get(parts[1]), dn);
		} else if (App.syntaxToObject.containsKey(parts[1])) {
			return objectToAttributes(App.syntaxToObject.get(parts[1]), dn);
		} else {
			Log.log.warning("Object not found = " + dn);
		}
		return null;
	}

	/**
	 * Build a non-modifiable entry for the requested object, carrying the
	 * schema's objectClass attribute
	 */
	private Entry objectToAttributes(ObjDef obj, String dn) {

		Attr ocs = schemaEntry.get("objectClass");
		// Only the schema entry's objectClass attribute is carried, so schemaEntry must be
		// non-null here.
		Entry entry = new Entry(ocs, dn);
		entry.addObjectClass(ocs);
		entry.setObjDef(true);
		entry.setModifiable(false);
		return entry;
	}

	/**
	 * @param dn
	 * @return list of object or attribute names/oids
	 */
	public Entry listEntryNames(String dn) {
		Entry entry = new Entry("");

		if (schemaEntry == null)
			return entry;

		Attr attr = null;
		ArrayList<String> names = null;
		String attrName = null;

		// The first RDN names the pseudo-attribute: "cn=attributeTypes,cn=Subschema" gives
		// attrName "attributeTypes".
		String pseudoRDN = DNUtils.getFirstRDN(dn);
		String[] sa = pseudoRDN.split("=");
		if (sa.length != 2) {
			Log.log.warning("Invalid RDN:" + pseudoRDN + " DN:" + dn);
			return entry;
		}
		attrName = sa[1];

		// Depth is the count of comma-separated parts. One part is the schema root, and two parts
		// are a group such as attributeTypes. Deeper DNs fall through and return the empty entry.
		String[] dna = dn.split(",");

		int level = dna.length;

		switch (level) {
		case 1:
			// The whole DN must equal schemaRoot case-sensitively, which holds only when the root
			// is a single RDN.
			if (pseudoRDN.equals(schemaRoot)) {
				// Assemble Attribute for pseudo RDN name (=names) with attrs as
				// items
				attr = new Attr(attrName);
				List<String> e = schemaEntry.getNames();
				for (String ss : e) {
					// Only the four schema group names become values, so objectClass and any other
					// attribute of the schema entry are left out.
					if (ss.equalsIgnoreCase("attributeTypes") 
							|| ss.equalsIgnoreCase("objectClasses") 
							|| ss.equalsIgnoreCase("ldapSyntaxes") 
							|| ss.equalsIgnoreCase("matchingRules")) {
						attr.add(ss);
					}
				}
				entry = new Entry(attr, dn);
				entry.setDN(dn);
			} else {
				Log.log.warning("Expected " + schemaRoot + " got " + dn);
			}
			break;
		case 2:
			// Assemble Attribute for pseudo RDN name (=names) with attrs as
			// items
			attr = new Attr(attrName);

			if (attrName.equalsIgnoreCase("attributeTypes")) {
				names = viewer.attributeNames;
			} else if (attrName.equalsIgnoreCase("objectClasses")) {
				names = viewer.objectClasses;
			} else if (attrName.equalsIgnoreCase("ldapSyntaxes")) {
				names = viewer.ldapSyntaxes;
			} else if (attrName.equalsIgnoreCase("matchingRules")) {
				names = viewer.matchingRules;
			}

			// An unrecognised group name leaves names null, and the empty entry is returned.
			if (names != null) {
				for (String mn : names) {
					attr.add(mn);
				}
				entry = new Entry(attr, dn);
				entry.setDN(dn);
			}
		}
		return entry;
	}

	/**
	 * getNewBinaryAttributes - return space-separated names of binary
	 * attributes
	 */
	public String getNewBinaryAttributes() {
		if (schemaEntry == null)
			return "";

		String ts = "";
		if (App.binaryToObject.size() == 0)
			return "";

		// Names are joined with a trailing space that trim removes; two binary attributes a and b
		// give "a b".
		Iterator<Map.Entry<String, ObjDef>> it = App.binaryToObject.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ObjDef> pair = it.next();
			ts = ts + pair.getValue().name + " ";
		}
		return ts.trim();
	}

//	****************************************************************************************
//	*** Schema Management below
//	****************************************************************************************

	/**
	 * Read the schema files found in the user schema directory
	 */
	public static void readSchemaFiles() {

		String[] fileNames;
		Map.Entry<String, ObjDef> me;
		String key = "";
		String alphakey = "";
		String rump = "";
		String macro = "";
		ObjDef alpha = null;

		// Files matched by the "schema" filter are parsed before those matched by "schemax". All
		// of them feed the same static maps, so a repeated OID merges into the first definition.
		fileNames = StdUtils.readFilteredDirectory(App.userSchemaDirectory, "schema");

		if (fileNames != null) {
			for (String fname : fileNames) {
				parseSchemaFile(App.userSchemaDirectory + fname);
			}
		}

		fileNames = StdUtils.readFilteredDirectory(App.userSchemaDirectory, "schemax");

		if (fileNames != null) {
			for (String fname : fileNames) {
				parseSchemaFile(App.userSchemaDirectory + fname);
			}
		}

		Iterator<Map.Entry<String, ObjDef>> it = alphaOIDs.entrySet().iterator();
		while (it.hasNext()) {

			me = it.next();
			key = me.getKey();
			alphakey = key;
			// A key "myOID:2" splits into macro name "myOID" and suffix ".2". A key without ':'
			// keeps an empty suffix.
			if (key.indexOf(":") > -1) {
				alphakey = key.substring(0, key.indexOf(":"));
				rump = "." + key.substring(key.indexOf(":") + 1);
			}

			/*
			 * ugly ... loop - Search defined macros keys and the replace - A
			 * key could be pointing to some other key!
			 */
			if (oidMacros.containsKey(alphakey)) {
				alpha = me.getValue();
				macro = oidMacros.get(alphakey);
				String suffix;
				String nkey;

				while (macro.indexOf(":") > -1) {
					suffix = macro.substring(macro.indexOf(":") + 1);
					nkey = macro.substring(0, macro.indexOf(":"));
					if (oidMacros.containsKey(nkey)) {
						macro = oidMacros.get(nkey) + "." + suffix;
					} else {
						Log.log.warning("Error in macro expansion = " + nkey);
						break;
					}
				}
				alpha.oid = macro + rump;
				// Removing through the iterator keeps iteration valid; keys whose macro is unknown
				// stay in alphaOIDs.
				it.remove();
			}
			// Reset so a following key without ':' does not inherit this key's suffix.
			rump = "";
		}
	}

	/**
	 * Read individual schema file and parse out elements to ObjDefs
	 * 
	 * @param fname
	 */
	private static void parseSchemaFile(String fname) {
		// If reading fails part way, the lines already read are still parsed.
		List<String> lines = new ArrayList<String>();
		String line = null;
		try {
			// open the file
			FileReader fileReader = new FileReader(fname);

			// read the file into an array
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			while ((line = bufferedReader.readLine()) != null) {
				lines.add(line);
			}
			bufferedReader.close(); // close the file
		} catch (Exception e) {
			Log.log.warning("Error reading schema file " + fname + " " + e.toString());
		}

		line = "";
		boolean first = true;
		String ts;
		for (String s : lines) {
			// Only lines starting with '#' and completely empty lines are skipped; a
			// whitespace-only line is kept as part of the current definition.
			if (s.startsWith("#") || s.equals(""))
				continue;

			ts = s.toLowerCase().trim();
			// A line starting with a definition keyword ends the definition being built, which is
			// parsed before the new one starts. The first keyword has nothing to flush.
			if (ts.startsWith("attributetype") || ts.startsWith("objectclass") || ts.startsWith("matchingrule")
					|| ts.startsWith("ldapsyntax") || ts.startsWith("supportedfeatures")
					|| ts.startsWith("supportedextension") || ts.startsWith("supportedcontrol")
					|| ts.startsWith("objectidentifier")) {

				if (first) {
					first = false;
				} else {
					parseObject(line);
					line = "";
				}
			}
			// Lines are joined with no separator, so tokens stay apart only when a continuation
			// line begins with whitespace.
			line = line + s;
		}

		// The last definition is never followed by a keyword line, so it is parsed here.
		if (!line.equals("")) { // process last line in file - if any
			parseObject(line);
		}
	}

	/**
	 * Parse Object from an individual schema string ... and return Object
	 * definition
	 * 
	 * @param object
	 */
	private static ObjDef parseObject(String object) {

		if (object.equals(""))
			return null;

		String bits[] = object.split("(\\( | \\)|\t\\)|\\(\n|[ \n\t\r\f$'])+");

		ObjDef obj = null;
		switch (bits[0].toLowerCase()) {
		case "attributetype":
			obj = new ObjDef();
			parseObject(obj, bits);
			break;
		case "objectclass":
			obj = new ObjDef(App.OBJ_OBJECTCLASS);
			parseObject(obj, bits);
			break;
		case "matchingrule":
			obj = new ObjDef(App.OBJ_MATCHINGRULE, true);
			parseObject(obj, bits);
			break;
		case "ldapsyntax":
			obj = new ObjDef(App.OBJ_SYNTAX, true);
			parseObject(obj, bits);
			break;
		case "supportedfeatures":
			obj = new ObjDef(App.OBJ_FEATURE, true);
			parseObject(obj, bits);
			break;
		case "supportedextension":
			obj = new ObjDef(App.OBJ_EXTENSION, true);
			parseObject(obj, bits);
			break;
		case "supportedcontrol":
			obj = new ObjDef(App.OBJ_CONTROL, true);
			parseObject(obj, bits);
			break;
		case "objectidentifier":
			// "objectidentifier myOID base:7" stores a macro and returns null, so callers list
			// nothing for it.
			oidMacros.put(bits[1], bits[2]);
			break;
		default:
			Log.log.warning("Schema unsupported type =" + bits[0]);
		}
		return obj;
	}

	/**
	 * parse Common areas of ObjDef objects attribute / objectclass / syntax
	 * 
	 * @param obj
	 * @param bits
	 */
	private static void parseObject(ObjDef obj, String[] bits) {

		// bits[1] is always the OID. Keyword matching below is case-sensitive, and a description
		// word equal to a keyword is read as that keyword.
		obj.oid = bits[1];
		String ts = "";
		int i, len;
		len = bits.length;

		/*
		 * do default then override from schema as it's encountered
		 */
		boolean capturing = false;
		boolean were = false;
		boolean desc = false;

		for (i = 2; i < len; ++i) {
			switch (bits[i]) {
			case "OBSOLETE":
				capturing = false;
				obj.obsolete = true;
				break;
			case "NO-USER-MODIFICATION":
				capturing = false;
				obj.modify = false;
				break;
			case "STRUCTURAL":
				capturing = false;
				obj.ocType = "STRUCTURAL";
				break;
			case "AUXILIARY":
				capturing = false;
				obj.ocType = "AUXILIARY";
				break;
			case "ABSTRACT":
				capturing = false;
				obj.ocType = "ABSTRACT";
				break;
			case "MUST":
				capturing = false;
				// i is not advanced past the list, so the loop then meets the listed names in the
				// default branch, where they only trigger storing a pending description.
				obj.must = assembleList(i, bits, len);
				break;
			case "MAY":
				capturing = false;
				obj.may = assembleList(i, bits, len);
				break;
			case "SINGLE-VALUE":
				capturing = false;
				obj.sv = true;
				break;
			case "NAME":
				capturing = false;
				obj.name = bits[i + 1];

				// use a following lower-case name as alias if present
				if ((i + 2) < len && !Character.isUpperCase(bits[i + 2].charAt(0))) {
					obj.alias = bits[i + 2];
					i++;
				}
				i++;
				break;
			case "SYNTAX":
				capturing = false;
				obj.syntax = bits[i + 1];
				// mark as binary if the syntax is already known as binary
				if (App.binaryToObject.containsKey(obj.syntax)) {
					obj.binary = true;
				}
				i++;
				break;
			case "SUP":
				capturing = false;
				obj.sup = bits[i + 1];
				i++;
				break;
			case "DESC":
				// Words after DESC are collected until a keyword stops capturing. Because quotes
				// are delimiters, "DESC 'Common  name'" yields "Common name" with single spaces.
				capturing = true;
				were = true;
				desc = true;
				break;
			case "EQUALITY":
				capturing = false;
				obj.equality = bits[i + 1];
				i++;
				break;
			case "X-NOT-HUMAN-READABLE":
				capturing = false;
				obj.nhr = true;
				obj.string = false;
				break;
			case "X-BINARY-TRANSFER-REQUIRED":
				capturing = false;
				obj.xfer = true;
				obj.string = false;
				break;
			case "X-NOT-CLEAR-TEXT":
				capturing = false;
				obj.obscure = true;
				break;
			case "X-DESC":
				capturing = true;
				were = true;
				desc = false;
				break;
			case "ORDERING":
				capturing = false;
				obj.ordering = bits[i + 1];
				i++;
				break;
			case "COLLECTIVE":
				capturing = false;
				obj.collective = true;
				break;
			case "SUBSTR":
				capturing = false;
				obj.substr = bits[i + 1];
				i++;
				break;
			case "USAGE":
				capturing = false;
				obj.usage = bits[i + 1];
				// Any usage other than userApplication, compared case-insensitively, makes the
				// attribute operational and read-only.
				if (!obj.usage.equalsIgnoreCase("userApplication")) { // anything
																		// but
																		// userApps
					obj.operational = true;
					obj.modify = false;
				}
				i++;
				break;
			case "X-ORDER":
				capturing = false;
				obj.xOrdered = true;
				if (bits[i + 1].equals("VALUES")) {
					obj.values = true;
				}
				i++;
				break;
			default:
				if (bits[i].startsWith("X-")) {
					capturing = false;
					// Unlisted X- extensions keep only their first value token.
					obj.exts.put(bits[i], bits[i + 1]);
					i++;
					break;
				}
				// skip any extraneous parens
				if (bits[i].equals("("))
					break;

				// while capturing, collect the space-separated description words
				if (capturing) {
					ts = ts + bits[i] + " ";
				}
				// otherwise store any collected description
				else {
					if (were) {
						if (desc) {
							obj.desc = ts.trim();
						} else {
							obj.xdesc = ts.trim();
						}
						ts = "";
						were = false;
					}
				}
				break;
			}
		}

		if (were) {
			if (desc) {
				obj.desc = ts.trim();
			} else {
				obj.xdesc = ts.trim();
			}
		}

		/*
		 * - If we've already seen this oid, then update basic fields and
		 * return
		 */
		if (App.oidToObject.containsKey(obj.oid)) {
			ObjDef existing = App.oidToObject.get(obj.oid);

			existing.desc = obj.desc; // get / set description from duplicate
			if (obj.objectType == App.OBJ_OBJECTCLASS) {
				existing.must = obj.must; // some have must, some do not
				existing.may = obj.may; // ditto above
			}
			return; // we're done
		}

		// KNOWN/NEW ObjDef: populate the various repositories and maps
		switch (obj.objectType) {
		// Attributes are found by name, by alias and by OID. Syntaxes are found by OID and by
		// description. Matching rules are found by name and OID. Features, extensions and controls
		// are found by OID only.
		case App.OBJ_ATTRIBUTE:
			App.nameToObject.put(obj.name, obj);
			if (obj.alias != null)
				App.nameToObject.put(obj.alias, obj);
			App.oidToObject.put(obj.oid, obj);
			App.oidToName.put(obj.oid, obj.name);
			break;
		case App.OBJ_SYNTAX:
			App.oidToObject.put(obj.oid, obj);
			if (App.nameToObject.containsKey(obj.desc))
				Log.log.info("Duplicate name (LS) = " + obj.desc);
			App.syntaxToObject.put(obj.desc, obj);
			break;
		case App.OBJ_MATCHINGRULE:
			App.nameToObject.put(obj.name, obj);
			App.oidToObject.put(obj.oid, obj);
			break;
		case App.OBJ_FEATURE:
			App.oidToObject.put(obj.oid, obj);
			break;
		case App.OBJ_EXTENSION:
			App.oidToObject.put(obj.oid, obj);
			break;
		case App.OBJ_CONTROL:
			App.oidToObject.put(obj.oid, obj);
			break;
		case App.OBJ_OBJECTCLASS:
			App.nameToObject.put(obj.name, obj);
			App.oidToObject.put(obj.oid, obj);
			App.oidToName.put(obj.oid, obj.name);
			break;
		default:
			Log.log.warning("Schema Parse bad type = " + obj.objectType);
		}

		// A letter at the start marks a macro reference, which readSchemaFiles expands.
		if (Character.isLetter(obj.oid.charAt(0)))
			alphaOIDs.put(obj.oid, obj);
	}

	/**
	 * Assemble must / may lists into ObjDef List
	 * 
	 * @param start
	 * @param sa
	 * @param end
	 */
	private static List<String> assembleList(int start, String sa[], int end) {

		List<String> list = new ArrayList<String>();
		// Collects names up to the next MAY, MUST or X- extension or the end of the tokens, skipping
		// parentheses. For example, "MUST ( cn $ sn ) MAY x" gives cn and sn.
		for (int i = start + 1; i < end; ++i) {
			// Only MAY, MUST and X- tokens end a list; this relies on MUST and MAY coming after
			// the other standard keywords, as LDAP object class definitions place them.
			if (sa[i].equals("(")) {
				continue;
			}
			if (sa[i].equals("MAY") || sa[i].equals("MUST") || sa[i].startsWith("X-"))
				break;
			list.add(sa[i]);
		}
		return list;
	}
	
	/**
	 * Handle all the long series of cases where objectClass, attributeTypes
	 * and LDAP Syntaxes need to be reconciled with each other
	 */
	private static void reconcileObjects() {
		ObjDef obj = null;
		Iterator<Map.Entry<String, ObjDef>> it = null;
		Map.Entry<String, ObjDef> pair = null;
		String ts;

		it = App.nameToObject.entrySet().iterator();
		// Attributes registered under an alias appear twice in nameToObject and are processed
		// twice with the same outcome.
		while (it.hasNext()) {
			pair = it.next();
			obj = pair.getValue();
			if (obj.objectType != App.OBJ_ATTRIBUTE)
				continue;
			// A missing syntax is taken from SUP, going up at most two levels. For an attribute
			// with SUP name where name has a syntax, the syntax and name's matching rules replace
			// the attribute's own. If the grandparent also lacks a syntax, the attribute is logged
			// at the null check below.
			if (obj.syntax == null) {
				if (obj.sup == null) {
					Log.log.finest("No SYNTAX or SUP" + obj.name);
					continue;
				}

				if (!App.nameToObject.containsKey(obj.sup)) {
					Log.log.finest("SUP " + obj.sup + " N/A  for " + obj.name);
					continue;
				}

				ObjDef sup = App.nameToObject.get(obj.sup);

				if (sup.syntax == null) {
					if (sup.sup == null) {
						Log.log.finest("SUP to SUP to SUP " + obj.name + " and " + sup.name);
						continue;
					}

					if (!App.nameToObject.containsKey(sup.sup)) {
						Log.log.finest("SUP's SUP NF " + obj.name + " and " + sup.name + " SUP " + sup.sup);
						continue;
					}

					sup = App.nameToObject.get(sup.sup);
				}

				obj.syntax = sup.syntax;
				obj.ordering = sup.ordering;
				obj.equality = sup.equality;
				obj.substr = sup.substr;
				if (sup.desc == null) {
					obj.syntaxDESC = "Not Available";
				} else {
					obj.syntaxDESC = sup.desc;
				}
			}

			ts = obj.syntax;
			if (ts == null) {
				Log.log.finest("Null syntax for " + obj.name);
				continue;
			}

			// A length bound is stripped before lookup: "1.2.3{64}" is looked up as "1.2.3".
			if (ts.indexOf("{") > -1) {
				ts = ts.substring(0, ts.indexOf("{"));
			}

			if (!App.oidToObject.containsKey(ts)) {
				Log.log.finest("OID " + obj.syntax + " N/A  for " + obj.name);
				continue;
			}
			ObjDef syntax = App.oidToObject.get(ts);

			// The first matching case wins. Only binary-transfer attributes go into needBinary.
			// Password syntax sets binary but is not added to binaryToObject, so
			// getNewBinaryAttributes omits it. The attribute's own X-NOT-CLEAR-TEXT flag counts
			// only when none of the syntax cases apply.
			if (syntax.xfer) {
				App.needBinary.put(obj.name, obj);
				App.binaryToObject.put(obj.name, obj);
				obj.binary = true;
				obj.string = false; // reverse the string default setting
			} else if (syntax.nhr) {
				App.binaryToObject.put(obj.name, obj);
				obj.binary = true;
				obj.string = false; // reverse the string default setting
			} else if (syntax.oid.equals(Jn.SYNTAX_BINARY)) {
				App.binaryToObject.put(obj.name, obj);
				obj.binary = true;
				obj.string = false; // reverse the string default setting
			} else if (syntax.oid.equals(Jn.SYNTAX_INTEGER)) {
				obj.integer = true;
				obj.string = false; // reverse the string default setting
			} else if (syntax.oid.equals(Jn.SYNTAX_PASSWORD)) {
				obj.pw = true;
				obj.binary = true;
				obj.string = false;
			} else if(obj.obscure) {
				obj.pw = true;
			}
		}
	}
}
