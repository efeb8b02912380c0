/*
 * Holds one LDAP schema element, which may be an attribute type, object class, syntax, matching
 * rule, or a supported control, extension or feature, in public fields that other code fills in.
 * getObjectProperties turns it into an ordered map for display. To build that map it resolves
 * syntax descriptions and follows SUP chains through the shared static maps App.oidToObject and
 * App.nameToObject, and it caches resolved descriptions in syntaxDESC on this object or its
 * superior. The static getObject looks up elements by OID, name or DN. All of these give useful
 * results only after the App maps are populated.
 */
package lv.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lv.log.Log;
import lv.utils.DNUtils;

/**
 * Class description:
 *  Definition of an LDAP schema object and its supporting
 *  metadata.
 */
public class ObjDef {

  /**
   * Keys and values for the property map. Some are schema keywords such as MUST or SINGLE-VALUE.
   * Others are display labels (NOT_AVAILABLE, SYNTAX_TYPE, FROM_SUPERIOR, SUPERIOR). The lowercase
   * type names are matched against DNs, as getObject does with LSTYPES.
   */
  public static final String DESC = "DESC",
          NAME = "NAME",
          OBJECT_NAME = "OBJECT-NAME",
          OBJECT_TYPE = "OBJECT-TYPE",
          ALIAS = "OBJECT-ALIAS",
          OID = "OID",
          SYNTAX = "SYNTAX",
          SUP = "SUP",
          OBSOLETE = "OBSOLETE",
          STRUCTURAL = "STRUCTURAL",
          AUXILIARY = "AUXILIARY",
          ABSTRACT = "ABSTRACT",
          X_DESC = "X-DESC",
          SINGLE = "SINGLE-VALUE",
          NO_USER_MOD ="NO-USER-MODIFICATION",
          MUST = "MUST",
          MAY = "MAY",
          EQUALITY = "EQUALITY",
          ORDERING = "ORDERING",
          SUBSTR = "SUBSTR",
          USAGE = "USAGE",
          COLLECTIVE = "COLLECTIVE",
          X_ORDER = "X-ORDER",
          X_NOT_READABLE = "X-NOT-HUMAN-READABLE",
          VALUES = "VALUES",
          X_BINARY_XFER = "X-BINARY-TRANSFER-REQUIRED",
          X_OBSCURE = "X-NOT-CLEAR-TEXT",
          SIBLINGS = "SIBLINGS",
          NOT_AVAILABLE = "Not Available",
          USER_APPLICATION = "userApplication",
          SYNTAX_TYPE = "SYNTAX Type",
          FROM_SUPERIOR = "From SUPerior",
          TRUE = "TRUE",
          TYPE = "TYPE",
          SUPERIOR = "SUPerior (Parent) of ",
          ATYPE = "attributetype",
          ATYPES = "attributetypes",
          OCTYPE = "objectclass",
          OCTYPES = "objectclasses",
          LSTYPE = "ldapsyntax",
          LSTYPES = "ldapsyntaxes",
          MRTYPE = "matchingrule",
          MRTYPES = "matchingrules",
          SETYPE = "supportedextension",
          SFTYPE = "supportedfeatures",
          SCTYPE = "supportedcontrol",
          OBJIDTYPE = "objectidentifier";

  /**
   * One of the App.OBJ_* constants; it picks the branch taken in toString and getObjectProperties.
   */
  public int objectType = App.OBJ_ATTRIBUTE;

  public String name = null;

  public String alias = null;

  public String oid = null;

  public String desc = null;

  public String sup = null;

  public String equality = null,
          ordering = null,
          substr = null;

  /**
   * May carry a length bound in braces, such as "1.2.3{32}". Lookups cut the text at "{" before
   * searching oidToObject, giving "1.2.3".
   */
  public String syntax = null;

  /**
   * Among these flags, only string and modify start true. When xOrdered is set, siblings chooses
   * the X-ORDER value: SIBLINGS if true, VALUES if false.
   */
  public boolean binary = false,
                 xfer = false,
                 nhr = false,
                 string = true,
                 octet = false,
                 pw = false,
                 integer = false,
                 obscure = false,
                 obsolete = false,
                 sv = false,
                 collective = false,
                 modify = true,
                 xOrdered = false,
                 values = false,
                 siblings = false;

  public String usage = null;

  public boolean operational = false;

  /**
   * Lazily filled by getObjectProperties with the desc of the syntax object found by OID, or with
   * NOT_AVAILABLE when no object has that OID; once set, it is not recomputed.
   */
  public String syntaxDESC = null;

  public String ocType = null;

  public String xdesc = null;

  /**
   * Copied into the property map last, so a key equal to an earlier one replaces that entry's
   * value but keeps its earlier position.
   */
  public HashMap<String, String> exts = new HashMap<String, String>();

  /**
   * Put into the property map by reference, so the map returned by getObjectProperties shares
   * these list objects with this and superior definitions.
   */
  public List<String> must = null,
                      may = null;

  public ObjDef() { }

  public ObjDef(int type) {
    this.objectType = type;
  }

  public ObjDef(int type, boolean ops) {
    // Passing ops as true marks the object operational and not user-modifiable; when ops is false
    // the field defaults stay.
    this.objectType = type;
    if (ops) {
      this.modify = false;
      this.operational = true;
    }
  }

  // Undefined object
  public ObjDef(String name) {
    // Placeholder for a name missing from the schema: operational, not modifiable, with objectType
    // left at the attribute default.
    this.name = name;
    this.modify = false;
    this.operational = true;
    this.desc = "UNDEFINED OBJECT";
  }

  public String getDesc() {
    // X-DESC wins over DESC whenever it is set.
    if (this.xdesc == null)
      return this.desc;
    else
      return this.xdesc;
  }

  @Override
  public String toString() {
    // Gives the display label used as the OBJECT-TYPE value; an unknown type is logged and yields
    // "unknown".
    switch (this.objectType) {
      case App.OBJ_ATTRIBUTE :
        return "Attribute";
      case App.OBJ_SYNTAX :
        return "ldapSyntax";
      case App.OBJ_MATCHINGRULE :
        return "matchingRule";
      case App.OBJ_OBJECTCLASS :
        return "objectClass";
      case App.OBJ_CONTROL :
        return "supportedControl";
      case App.OBJ_EXTENSION :
        return "supportedExtension";
      case App.OBJ_FEATURE :
        return "supportedFeatures";
      default :
        Log.log.warning("Invalid type" + this.objectType);
        return "unknown";
    }
  }

  /**
   * This method returns a map with the properties for the object
   *
   * @return LinkedHashMap<String, List<String>>
   */
  public LinkedHashMap<String,List<String>> getObjectProperties() {
    LinkedHashMap<String,List<String>> props = new LinkedHashMap<String,List<String>>();
    // Resolves and caches the syntax description before the map is built, stripping any "{...}"
    // bound for the lookup. Matching rules reach this block too, so a matching rule with a braced
    // syntax is looked up by its stripped OID here.
    if ((syntax != null) && (syntaxDESC == null)) {
      int i = syntax.indexOf("{");
      if (i > -1) {
        String ts = syntax.substring(0, i);
        if (!App.oidToObject.containsKey(ts))
          syntaxDESC = NOT_AVAILABLE;
        else
          syntaxDESC = App.oidToObject.get(ts).desc;
      } else {
        if (!App.oidToObject.containsKey(syntax))
          syntaxDESC = NOT_AVAILABLE;
        else
          syntaxDESC = App.oidToObject.get(syntax).desc;
      }
    }
    // Insertion order in the LinkedHashMap is the display order, so OBJECT-TYPE always comes
    // first.
    List<String> ls = new ArrayList<String>();
    ls.add(toString());
    props.put(OBJECT_TYPE, ls);

    ls = new ArrayList<String>();
    if (name != null) {
      ls.add(name);
      props.put(OBJECT_NAME, ls);
    }

    ls = new ArrayList<String>();
    if (alias != null) {
      ls.add(alias);
      props.put(ALIAS, ls);
    }

    // OID is added even when null, as a one-element list holding null.
    ls = new ArrayList<String>();
    ls.add(oid);
    props.put(OID, ls);

    if (desc != null) {
      ls = new ArrayList<String>();
      ls.add(desc);
      props.put(DESC, ls);
    }

    if (sup != null) {
      ls = new ArrayList<String>();
      ls.add(sup);
      props.put(SUP, ls);
    }

    // The label lets the object class walk leave the whole switch, not just its loop.
    typeSwitch:
    switch (this.objectType) {
      case App.OBJ_ATTRIBUTE :

        // An attribute without SUP shows its own syntax and matching rules. With a SUP, those
        // entries come from the superior only, and the attribute's own fields of those kinds are
        // not shown.
        if (sup == null) {
          if (syntax != null) {
            ls = new ArrayList<String>();
            ls.add(syntax);
            props.put(SYNTAX, ls);
            if (syntaxDESC != null) {
              ls = new ArrayList<String>();
              ls.add(syntaxDESC);
              props.put(SYNTAX_TYPE, ls);
            }
          }
          if (equality != null) {
            ls = new ArrayList<String>();
            ls.add(equality);
            props.put(EQUALITY, ls);
          }
          if (substr != null) {
            ls = new ArrayList<String>();
            ls.add(substr);
            props.put(SUBSTR, ls);
          }
          if (ordering != null) {
            ls = new ArrayList<String>();
            ls.add(ordering);
            props.put(ORDERING, ls);
          }

        } else {
          // A header key with a null value marks where the inherited section starts.
          props.put(FROM_SUPERIOR + " (" + this.sup + ")", null);
          // A sup that names no loaded object adds nothing below the header.
          ObjDef oo = App.nameToObject.get(this.sup);
          if (oo != null && oo.syntax != null) {
            ls = new ArrayList<String>();
            ls.add(oo.syntax);
            props.put(SYNTAX, ls);
            // The resolved description is cached on the superior, so later calls for any attribute
            // sharing that SUP reuse it.
            if (oo.syntaxDESC == null) {
              String ts = oo.syntax;
              int i = ts.indexOf("{");
              if (i > -1) {
                ts = oo.syntax.substring(0, i);
              }
              if (App.oidToObject.containsKey(ts)) {
                oo.syntaxDESC = App.oidToObject.get(ts).desc;
              } else {
                oo.syntaxDESC = NOT_AVAILABLE;
              }
            }
            ls = new ArrayList<String>();
            ls.add(oo.syntaxDESC);
            props.put(SYNTAX_TYPE, ls);
            if (oo.equality != null) {
              ls = new ArrayList<String>();
              ls.add(oo.equality);
              props.put(EQUALITY, ls);
            }
            if (oo.substr != null) {
              ls = new ArrayList<String>();
              ls.add(oo.substr);
              props.put(SUBSTR, ls);
            }
            if (oo.ordering != null) {
              ls = new ArrayList<String>();
              ls.add(oo.ordering);
              props.put(ORDERING, ls);
            }
          }
        }
        // Presence-only flags are stored with a null value; consumers must treat null as "set, no
        // value".
        if (this.sv) {
          props.put(SINGLE, null);
        }
        if (this.obsolete) {
          props.put(OBSOLETE, null);
        }
        if (this.nhr) {
          props.put(X_NOT_READABLE, null);
        }
        if (xdesc != null) {
          ls = new ArrayList<String>();
          ls.add(this.xdesc);
          props.put(X_DESC, ls);
        }
        if (this.obscure) {
          ls = new ArrayList<String>();
          ls.add(TRUE);
          props.put(X_OBSCURE, ls);
        }
        if (this.usage != null) {
          ls = new ArrayList<String>();
          ls.add(this.usage);
          props.put(USAGE, ls);
        }
        if (this.collective)
          props.put(COLLECTIVE, null);
        if (!this.modify)
          props.put(NO_USER_MOD, null);
        if (this.xOrdered) {
          ls = new ArrayList<String>();
          if (this.siblings)
            ls.add(SIBLINGS);
          else
            ls.add(VALUES);
          props.put(X_ORDER, ls);
        }
        break;

      case App.OBJ_OBJECTCLASS :

        // ocType is added as is, so a null ocType becomes a list holding null.
        ls = new ArrayList<String>();
        ls.add(this.ocType);
        props.put(TYPE, ls);
        if (obsolete) {
          ls = new ArrayList<String>();
          props.put(OBSOLETE, ls);
        }
        String last = "";
        // Walks up the class chain. For A SUP B SUP top, this adds MUST-A and MAY-A, then "From B"
        // with "SUPerior (Parent) of A", then MUST-B and MAY-B, and stops at top. Each class on
        // the chain needs a non-null name.
        ObjDef oo = this;
        while (true) {
          // Reaching "top" ends the chain normally, without a warning
          if (oo.name.equalsIgnoreCase("top")) {
            // Leaving through the label skips the missing-superior warning below.
            break typeSwitch;
          }
          last = oo.name;
          if (oo.must != null)
            props.put(MUST + "-" + oo.name, oo.must);
          if (oo.may != null)
            props.put(MAY + "-" + oo.name, oo.may);
          // A null or unknown SUP ends only the loop, so control falls through to the warning
          // check.
          if (oo.sup == null || !App.nameToObject.containsKey(oo.sup))
            break;
          oo = App.nameToObject.get(oo.sup);
          // Moving onto top adds no "From top" entry; the next pass sees top and leaves the
          // switch.
          if (oo.name.equalsIgnoreCase("top")) {
            continue;
          }
          ls = new ArrayList<String>();
          ls.add(SUPERIOR + last);
          props.put("From " + oo.name, ls);

        }
        // The walk ended without reaching top; the warning is suppressed only when the last class
        // reached is AUXILIARY.
        if (!oo.ocType.equals(AUXILIARY)) {
          Log.log.warning("OC Superior Not Found = " + oo.sup);
        }
        break;

      case App.OBJ_SYNTAX :

        if (nhr) {
          ls = new ArrayList<String>();
          ls.add(TRUE);
          props.put(X_NOT_READABLE, ls);
        }
        if (xfer) {
          ls = new ArrayList<String>();
          ls.add(TRUE);
          props.put(X_BINARY_XFER, ls);
        }
        if (xdesc != null) {
          ls = new ArrayList<String>();
          ls.add(xdesc);
          props.put(X_DESC, ls);
        }
        break;

      case App.OBJ_MATCHINGRULE :
        // Normally already resolved by the block at the start of the method; if it still needs
        // resolving, the full syntax text is looked up without stripping braces. The description
        // goes under the X-DESC key.
        if ((syntax != null) && (syntaxDESC == null)) {
          if (App.oidToObject.containsKey(syntax)) {
            syntaxDESC = App.oidToObject.get(syntax).desc;
          } else {
            syntaxDESC = NOT_AVAILABLE;
          }
        }
        ls = new ArrayList<String>();
        ls.add(syntaxDESC);
        props.put(X_DESC, ls);
        break;

      case App.OBJ_CONTROL :
      case App.OBJ_EXTENSION :
      case App.OBJ_FEATURE :

        // Uses DESC, then X-DESC, then NOT_AVAILABLE, so this entry always has a non-null value.
        ls = new ArrayList<String>();
        if (desc != null)
          ls.add(desc);
        else if (xdesc != null)
          ls.add(xdesc);
        else
          ls.add(NOT_AVAILABLE);
        props.put(DESC, ls);
        break;

      default :
        Log.log.warning("Invalid Type = " + this.objectType);
    }

    // Extension keys are arbitrary, so they may replace any standard entry added above.
    if (this.exts.size() > 0) {
      Iterator<Map.Entry<String, String>> i = this.exts.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry<String, String> me = i.next();
        ls = new ArrayList<String>();
        ls.add(me.getValue());
        props.put(me.getKey(), ls);
      }
    }

    return props;

  }

  /**
   * Returns the syntax of an attribute, taken from its SUP when not set,
   * without any length bound; null for other object types.
  */
  public String getSyntax() {
    // Follows SUP only one level, reading the superior's own syntax field, so it returns null if
    // that superior has no syntax either. A bound is stripped, so "1.2.3{32}" gives "1.2.3".
    if (this.objectType != App.OBJ_ATTRIBUTE)
      return null;
    String sx = null;
    if (this.syntax == null) {
      if (this.sup == null) {
        Log.log.warning("No syntax and no SUP for " + this.name);
      } else if (App.nameToObject.containsKey(this.sup)) {
        sx = App.nameToObject.get(this.sup).syntax;
      } else
        Log.log.warning("SUP " + this.sup + " not found for " + this.name);
    } else
      sx = this.syntax;
    if ((sx != null) && (sx.indexOf("{") > -1))
      sx = sx.substring(0, sx.indexOf("{"));
    return sx;
  }

  public boolean isOperational() {
    return this.operational;
  }

  public boolean isModifiable() {
    return this.modify;
  }

  public boolean isInteger() {
    return this.integer;
  }

  public boolean isBinary() {
    return this.binary;
  }

  public boolean isString() {
    return this.string;
  }

  public boolean isBinaryNeeded() {
    // True only if this object's name is a key in App.needBinary.
    return App.needBinary.containsKey(this.name);
  }

  public boolean isPW() {
    return this.pw;
  }

  public boolean isSingleValued() {
    return this.sv;
  }

  /**
   * This method returns the schema object given a name, alias or
   * as a RDN, or as a OID string
   */
  public static ObjDef getObject(String name) {
    // name must be non-empty, because its first character is read. A leading digit means an OID:
    // braces are stripped and a miss returns null without the warning below.
    ObjDef obj = null;
    String ts = name;
    if (Character.isDigit(name.charAt(0))) {
      if (ts.indexOf("{") > -1)
        ts = ts.substring(0, ts.indexOf("{"));
      if (!App.oidToObject.containsKey(ts))
        return null;
      else
        return App.oidToObject.get(ts);
    }
    // A plain name is tried in nameToObject first and falls back to syntaxToObject.
    if (ts.indexOf("=") == -1) {
      if (!App.nameToObject.containsKey(name)) {
        if (App.syntaxToObject.containsKey(name))
          obj = App.syntaxToObject.get(name);
      } else
        obj = App.nameToObject.get(name);
    } else {
      // A DN: the value of the first RDN is the key. If the DN mentions ldapsyntaxes in any case,
      // syntaxToObject is searched before nameToObject; otherwise only nameToObject is searched.
      String rdn = DNUtils.getFirstRDN(ts);
      String[] ava = rdn.split("=");
      String attrName = ava[1];
      if (ts.toLowerCase().indexOf(LSTYPES) > -1) {
        if (App.syntaxToObject.containsKey(attrName))
          obj = App.syntaxToObject.get(attrName);
        else if (App.nameToObject.containsKey(attrName)) {
          obj = App.nameToObject.get(attrName);
        }
      } else if (App.nameToObject.containsKey(attrName)) {
        obj = App.nameToObject.get(attrName);
      }
    }
    // Misses from the name and DN paths are logged and still return null.
    if (obj == null)
      Log.log.warning("Object not found: " + name);
    return obj;

  }

}
