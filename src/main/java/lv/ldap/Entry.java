package lv.ldap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import lv.app.App;
import lv.app.ObjDef;
import lv.broker.DataQuery;
import lv.commons.cbutil.CBArray;
import lv.log.Log;
import lv.pods.AVAInfo;
import lv.utils.DNUtils;

/**
 * Class to hold details of a naming entry.
 * Used to hold search results, items in servers etc etc. Note: it is
 * <strong>not</strong> synchronised - but fine if only used in one thread at a
 * time.
 */
public class Entry implements Attributes, Iterable<Attr> {

    /**
     * Keys compare case-insensitively, so "cn" and "CN" name the same attribute, and iteration
     * runs in case-insensitive alphabetical order of the IDs.
     */
    public TreeMap<String, Attr> atts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public List<String> may = null;
    public List<String> must = null;
    private List<String> listAllOCs = null;
    private Attr attrOC = null;
    /**
     * Values for setStatus and getStatus. Only the copy constructor carries status over to another
     * Entry.
     */
    public static final int NORMAL = 0;
    public static final int NEW = 1;
    public static final int NEW_WRITTEN = 2;
    public static final int UPDATE = 3;
    public static final int DN_CHANGE = 4;
    private int status = NORMAL;
    private boolean objDef = false;
    /*
     * Entries should always keep a reference to their DN. Entries can be
     * manipulated by user in bad ways; eg. objectClass removed
     */
    protected String dn = null;
    private boolean modifiable = true;
    /**
     * Has this Entryobject been updated?
     */
    private boolean updated = false;

    /**
     * For entries created where we have the DN but no Attributes.
     * @param dn
     */
    public Entry(final String dn) {
        this.dn = dn;
    }

    /**
     * Creates an entry holding a single attribute.
     * @param attribute
     * @param dn 
     */
    public Entry(final Attribute attribute, final String dn) {
        put(new Attr(attribute));
        this.dn = dn;
    }

    /**
     * A null Attributes gives an entry with an empty DN and no attributes, and the objectClass
     * cache is not built.
     */
    public Entry(final Attributes attributes, final String dn) {
        if (attributes == null) { //allow for empty
            this.dn = "";
            return;
        }

        this.dn = dn;
        initAttributes(attributes);
    }

    /**
     * The attributes go into new Attr objects, but the objectClass cache starts out shared with
     * the source. If the source has an objectClass attribute, initAttributes rebuilds the cache
     * from the new Attr. The may and must caches are not carried over and are rebuilt on demand.
     */
    public Entry(final Entry source) {
        attrOC = source.attrOC;
        listAllOCs = source.listAllOCs;
        objDef = source.objDef;
        dn = source.dn;
        updated = source.updated;
        status = source.status;
        modifiable = source.modifiable;

        initAttributes(source);
    }

    //for SearchResults enumeration
    public Entry(final NamingEnumeration<?> newAtts) {
        while (newAtts.hasMoreElements()) {
            Object current = newAtts.nextElement();
            if (current instanceof Attr) {
                Attr attr = (Attr) current;
                put(attr); //as is    
            } else if (current instanceof SearchResult) {
                SearchResult sr = (SearchResult) current;
                dn = sr.getName();
                initAttributes(sr.getAttributes());
            } else {
                Log.log.severe("Unhandled Enumeration class " + current.getClass().toString());
            }
        }
    }

    @Override
    public Iterator<Attr> iterator() {
        return atts.values().iterator();
    }

    /**
     * Every attribute, even one that is already an Attr, is put as a new Attr, so this entry never
     * holds the source's Attr objects. The objectClass cache is built even when attributes is
     * null.
     */
    private void initAttributes(final Attributes attributes) {
        if (attributes != null) {
            Enumeration<? extends Attribute> e = attributes.getAll();
            while (e.hasMoreElements()) {
                Attribute attr = e.nextElement();
                if (attr instanceof Attr) {
                    Attr existing = (Attr) attr;
                    put(new Attr(existing));
                } else {
                    Attr wrapped = new Attr(attr);
                    put(wrapped);
                }
            }
        }
        buildObjectClasses();
    }

    /**
     * A missing objectClass is logged only when structuralObjectClass is also absent.
     */
    public void buildObjectClasses() {
        Attr oc = get("objectClass");
        if (oc != null) {
            addObjectClass(oc);
        } else if (get("structuralObjectClass") == null) {
            Log.log.finest("No objectClass Attribute for DN: " + dn);
        }
    }

    public void addObjectClass(final Attr oc) {
        // The cache must be cleared first, because getAllObjectClasses returns any non-empty
        // cached list without looking at attrOC.
        listAllOCs = null;
        attrOC = oc;
        listAllOCs = getAllObjectClasses();
    }

    public void setObjDef(final boolean ok) {
        objDef = ok;
    }

    public boolean isObjDef() {
        return objDef;
    }

    public void refreshDefinitions() {
        for (Attr attr : this) {
            attr.replaceObject(ObjDef.getObject(attr.getName()));
        }
    }

    public boolean contains(String attr) {
        return atts.containsKey(attr);
    }

    /*
     * getMay() works on the objectClasses of the current entry and caches the
     * result. The static getMay(String) works on a single objectClass without
     * that initialisation.
     */
    public List<String> getMay() {
        // Once set, this list is returned until the public field is set back to null;
        // addObjectClass does not reset it.
        if (may != null) {
            return may; //already cached
        }

        HashMap<String, String> um = new HashMap<>();
        List<String> tm = null;
        if (listAllOCs == null) {
            listAllOCs = getAllObjectClasses();
        }
        // listAllOCs already includes superclasses and "top", so "top" is skipped here. The map
        // keys drop duplicates, and the result is sorted.
        for (String oc : listAllOCs) {
            if (!oc.equalsIgnoreCase("top")) {
                if (App.nameToObject.containsKey(oc)) {
                    tm = App.nameToObject.get(oc).may;
                    if (tm != null) {
                        for (String attr : tm) {
                            um.put(attr, " ");
                        }
                    }
                } else {
                    Log.log.warning("OC not found = " + oc);
                }
            }
        }
        List<String> may = new ArrayList<>(um.keySet());
        Collections.sort(may);
        this.may = may;
        return may;
    }

    /*
     *Have to have 1 version in this class that initialises lists that 
     *track many things and one version that can be used without this 
     *initialisation. 
     */
    public static List<String> getMay(final String oc) {
        // Walks oc and its sup chain up to the class named "top". Duplicates are not removed, so
        // an attribute declared at two levels appears twice. "top" itself gives an empty list. An
        // unknown class is logged and also gives an empty list.
        if (oc == null) {
            return null;
        }

        List<String> may = new ArrayList<>();
        List<String> tm = null;
        ObjDef oo;
        if (!oc.equalsIgnoreCase("top")) {  //recurse to top, getMay() for each oc + sup...
            if (App.nameToObject.containsKey(oc)) {
                oo = App.nameToObject.get(oc);
                // This loop ends only when the sup chain reaches an ObjDef named "top".
                while (!oo.name.equalsIgnoreCase("top")) {
                    tm = oo.may;
                    if (tm != null) {
                        for (String attr : tm) {
                            may.add(attr);
                        }
                    }
                    oo = App.nameToObject.get(oo.sup);
                }
            } else {
                Log.log.warning("OC not found = " + oc);
            }
        }
        Collections.sort(may);
        return may;
    }

    public List<String> getMust() {
        if (must != null) {
            return must; //already cached
        }
        List<String> must = new ArrayList<>();
        List<String> tm = null;
        if (listAllOCs == null) {
            listAllOCs = getAllObjectClasses();
        }
        for (String oc : listAllOCs) {
            if (!oc.equalsIgnoreCase("top")) {
                if (App.nameToObject.containsKey(oc)) {
                    tm = App.nameToObject.get(oc).must;
                    if (tm != null) {
                        for (String attr : tm) {
                            // Duplicates are dropped with a case-sensitive contains check, so "cn"
                            // and "CN" would both be kept.
                            if (!must.contains(attr)) {
                                must.add(attr);
                            }
                        }
                    }
                } else {
                    Log.log.warning("OC not found = " + oc);
                }
            }
        }
        Collections.sort(must);
        this.must = must;
        return must;
    }

    public static List<String> getMust(final String oc) {
        if (oc == null) {
            return null;
        }
        List<String> must = new ArrayList<>();
        List<String> tm = null;
        ObjDef oo;
        if (!oc.equalsIgnoreCase("top")) {//recurse up to top 
            if (App.nameToObject.containsKey(oc)) {
                oo = App.nameToObject.get(oc);
                while (!oo.name.equalsIgnoreCase("top")) {
                    tm = oo.must;
                    if (tm != null) {
                        for (String attr : tm) {
                            must.add(attr);
                        }
                    }
                    oo = App.nameToObject.get(oo.sup);
                }
            } else {
                Log.log.warning("OC not found = " + oc);
            }
        }
        Collections.sort(must);
        return must;
    }

    /**
     * Does this entry have the correct values for the mandatory attributes.
     * Relies on entry knowing its objectClasses
     * @return 
     */
    public boolean checkMustAttributes() {
        String an;
        Attr attr;
        List<String> must = getMust();
        // An attribute that is present but has zero values counts as missing. An empty must list
        // passes.
        for (Iterator<String> iterator = must.iterator(); iterator.hasNext();) {
            an = iterator.next();
            attr = get(an);
            if (attr == null) {
                return false;
            }
            if (attr.size() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does the entry have the correct values for the naming attributes.
     * Relies on entry knowing its DN.
     * @return 
     */
    public boolean checkNamingAttributes() {
        boolean ok;
        // Each AVA of the first RDN must be among the attribute's values under equals, so the
        // match is exact and case-sensitive for strings.
        AVAInfo[] naming = DNUtils.getRDNAVAs(getNamingAttributes());
        Attr attr;
        for (AVAInfo r : naming) {
            attr = get(r.attrName);
            if (attr == null) {
                return false;
            }
            ok = false;
            for (Object o : attr) {
                if (o.equals(r.attrValue)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares this entry's first RDN with rdn regardless of AVA order, after trimming and
     * ignoring case on names and string values. For example, "cn=Fred+uid=f1" matches
     * "uid=F1+cn=fred".
     */
    public boolean checkNamingAttributes(final String rdn) {
        boolean ok;
        AVAInfo[] naming = DNUtils.getRDNAVAs(getNamingAttributes());
        AVAInfo[] rdna = DNUtils.getRDNAVAs(rdn);
        if (naming.length != rdna.length) {
            return false;
        }
        for (AVAInfo r : naming) {
            String name = r.attrName.trim();
            String value = r.attrStringValue.trim();
            ok = false;
            for (AVAInfo ir : rdna) {
                if (ir.attrName.trim().equalsIgnoreCase(name) && ir.attrStringValue.trim().equalsIgnoreCase(value)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return false;
            }
            ok = false;
        }
        return true;
    }

    /* *********The Interface ******************** */
    @Override
    public Attr get(final String attrID) {
        if (attrID == null) {
            return null;
        }

        return atts.get(attrID);
    }

    @Override
    public DXNamingEnumeration<Attr> getAll() {
        return new DXNamingEnumeration<>(atts.values()).sort();
    }

    public List<Attr> getAttArrayList() {
        return new ArrayList<>(atts.values());
    }

    /**
     * Return a clone that only has the non-null attributes.
     * @return 
     */
    public Entry getAsNonNullAttributes() {
        // The new entry gets the same Attr objects through the NamingEnumeration constructor. Its
        // DN is null and it has no objectClass cache.
        return new Entry(getAllNonNull());
    }

    /**
     * Have to get enumeration and then for each attribute test to see if it is
     * emtpy.
     * @return 
     */
    public DXNamingEnumeration<Attr> getAllNonNull() {
        DXNamingEnumeration<Attr> re = new DXNamingEnumeration<>();
        for (Attr attr : this) {
            if (attr != null) {
                try {
                    // An attribute whose first value is null is left out. An attribute with no
                    // values can throw here instead; it is logged and left out.
                    if (attr.get() != null) {
                        re.add(attr);
                    }
                } catch (NoSuchElementException e) {
                    Log.log.warning("NoSuchElement reading " + attr.getID() + e.getMessage());
                } catch (NamingException e) {
                    Log.log.warning("whoops: Naming Exception reading " + attr.getID() + e.getMessage());
                }
            }
        }
        re.sort();
        return re;
    }

    /**
     * Returns all objectClasses and their superclasses.
     *
     * @return
     */
    public DXNamingEnumeration<String> getSortedObjectClasses() {
        DXNamingEnumeration<String> returnEnumeration = new DXNamingEnumeration<>();
        if (listAllOCs == null) {
            listAllOCs = getAllObjectClasses();
        }
        for (String attr : listAllOCs) {
            returnEnumeration.add(attr);
        }
        returnEnumeration.sort();
        return returnEnumeration;
    }

    public List<String> getNames() {
        return new ArrayList<>(atts.keySet());
    }

    @Override
    public NamingEnumeration<String> getIDs() {
        return new DXNamingEnumeration<>(atts.keySet());
    }

    @Override
    public Attribute put(final Attribute attr) {
        return put(new Attr(attr));
    }

    public Attr put(final Attr attr) {
        if (attr == null) {
            return null;
        }
        // Removing first makes the map store the new attribute's spelling of the ID. TreeMap.put
        // on an equal key would keep the old key object. The replaced Attr is returned, or null if
        // there was none.
        Attr old = get(attr.getID());
        if (old != null) {
            atts.remove(old.getID());
        }
        atts.put(attr.getID(), attr);
        return old;
    }

    /**
     * Creates a new attribute holding the given value and puts it in this
     * Entry.
     */
    @Override
    public Attr put(final String attr, final Object val) {
        return put(new Attr(attr, val));
    }

    /**
     * Adds value to attributes, creates attribute if necessary. If identical
     * value exists does not add. Returns Attribute effected.
     */
    public Attr add(final String name, final Object val) {
        // An existing value is left alone and the attribute is returned unchanged. A new attribute
        // is created only when none exists under this name.
        Attr attr = get(name);
        if (attr != null) {
            if (attr.contains(val)) {
                return attr;
            }
            attr.addOrReplaceValue(val);
            return attr;
        } else {
            //make and return new 1
            Attr created = new Attr(name, val);
            put(created);
            return created;
        }
    }

    public void put(final Enumeration<Attribute> attributeList) {
        while (attributeList.hasMoreElements()) {
            Attribute attribute = attributeList.nextElement();
            // Both branches end in put(Attribute), so every element is stored as a new Attr.
            if (attribute instanceof Attr) {
                put(attribute);
            } else {
                Attr attr = new Attr(attribute);
                put(attr);
            }
        }
    }

    @Override
    public Attr remove(final String attrID) {
        return atts.remove(attrID);
    }

    @Override
    public int size() {
        return atts.size();
    }

    /**
     * Returns a list of the objectClasses.
     *
     * @return
     */
    public List<String> getAllObjectClasses() {
        // Only a non-empty list counts as cached, so an entry without usable objectClasses
        // recomputes on every call. With no objectClass attribute at all, a fresh empty list is
        // returned and not stored.
        if (listAllOCs != null && listAllOCs.size() > 0) {
            return listAllOCs; //cached value.
        }
        NamingEnumeration vals;
        List<String> locs = new ArrayList<>();
        ObjDef obj = null;
        String toc;
        if (attrOC == null) {
            attrOC = get("objectClass");
            if (attrOC == null) {
                return new ArrayList<>();
            }
        }
        try {
            vals = attrOC.getAll();
            while (vals.hasMoreElements()) {
                toc = (String) vals.nextElement();
                // "top" is not added directly, but it comes back through the superclass chains.
                // Unknown classes are skipped, and they are logged only once the schema has been
                // read.
                if (!toc.equalsIgnoreCase("top")) {
                    if (App.nameToObject.containsKey(toc)) {
                        //skip duplicate OCs, then add the superclasses
                        if (!locs.contains(toc)) {
                            locs.add(toc);
                            obj = App.nameToObject.get(toc);
                            while (obj.sup != null) {
                                if (!locs.contains(obj.sup)) {
                                    locs.add(obj.sup);
                                }
                                obj = App.nameToObject.get(obj.sup);
                            }
                        }
                    } else if (App.schemaRead) {
                        Log.log.warning("objectClass Not Found = " + toc);
                    }
                }
            }
        } catch (NamingException e) {
            Log.log.warning("NE Exception: " + e.getMessage());
            // On failure the cache keeps its earlier value and callers get null, not an empty
            // list.
            return null;
        }
        List<String> socs = new ArrayList<>();
        String top = null;
        // Picks the most specific structural class. A later structural class replaces the current
        // choice if the current choice appears in its sup chain. For example, person,
        // organizationalPerson and inetOrgPerson yield inetOrgPerson.
        for (String oc : locs) {
            obj = App.nameToObject.get(oc);
            if ("STRUCTURAL".equals(obj.ocType)) {
                socs.add(oc);
                if (top == null) {
                    top = oc;
                } else {
                    while (obj.sup != null) {
                        if (top.equalsIgnoreCase(obj.sup)) {
                            top = oc;
                        }
                        obj = App.nameToObject.get(obj.sup);
                    }
                }
            }
        }
        // Order is the chosen structural class, then its superclass chain (which ends with "top"),
        // then the remaining classes in the order first met.
        listAllOCs = new ArrayList<>();
        if (top != null) {
            listAllOCs.add(top);
            obj = App.nameToObject.get(top);
            while (obj.sup != null) {
                listAllOCs.add(obj.sup);
                obj = App.nameToObject.get(obj.sup);
            }
        }
        for (String oc : locs) {
            if (!listAllOCs.contains(oc)) {
                listAllOCs.add(oc);
            }
        }
        return listAllOCs;
    }

    public void addAllObjectClasses() {
        // Writes the expanded list, including superclasses and "top", back into objectClass. add
        // skips values that are already there.
        Attr oc = get("objectClass");
        if (oc != null) {
            List<String> ocs = getAllObjectClasses();
            for (String toc : ocs) {
                add("objectClass", toc);
            }
        }
    }

    public void removeUnwantedAttributes() {
        DXNamingEnumeration<Attr> atts = getAll();
        while (atts.hasMoreElements()) {
            Attr attr = atts.nextElement();
            // Removes attributes with no values and operational attributes.
            if (attr.size() == 0) {
                remove(attr.getID());
            } else if (attr.isOperational()) {
                remove(attr.getID());
            }
        }
    }

    /**
     * Method supports business logic interpretation of objectClass change.
     * Problem of course is that objectClass could be entirely changed. First
     * thing is to create a new Entry; that's what this method does. Want to
     * copy all values that are present and valid in the list of Must and May
     * Attributes for the new ObjectClass -and on the second thought for any
     * sub-classes.
     *
     * @param ocs The new objectClass values.
     * @return
     */
    public Entry changeOCs(final Attr ocs) {
        List<String> allMust = new ArrayList<>();
        List<String> allMay = new ArrayList<>();
        //and new list of objectClass values; build ne on that
        Entry ne = new Entry(ocs, dn);
        // Each new class contributes its own must and may attributes and those of its
        // superclasses, through the static lookups.
        for (Object o : ocs) {
            String oc = o.toString();
            allMust.addAll(getMust(oc));
            allMay.addAll(getMay(oc));
        }
        List<String> ceAttrs = getNames();
        for (String ceAttr : ceAttrs) {
            // objectClass is skipped because ne already holds ocs. The names must match the schema
            // lists exactly, case included. The kept attributes are the same Attr objects as in
            // this entry.
            if (!ceAttr.equalsIgnoreCase("objectClass")) {
                if (allMust.contains(ceAttr)) {
                    ne.put(get(ceAttr));
                } else if (allMay.contains(ceAttr)) {
                    ne.put(get(ceAttr));
                }
            }
        }
        //ne has all values for attributes determined by entry ...
        ne.addObjectClass(ocs);
        return ne;
    }

    /**
     * Get the additions to be made to this Entry. Assume DN is the same.
     *
     * @return BasicAttributes
     */
    public static BasicAttributes getAdditionSet(final DataQuery rq) {
        BasicAttributes adds = new BasicAttributes();
        Entry oldEntry = rq.oldEntry();
        DXNamingEnumeration<Attr> newAttrs = rq.newEntry().getAll();
        Attr oldAttr;
        Attr newAttr;
        while (newAttrs.hasMore()) {
            newAttr = newAttrs.next();
            String sattr = newAttr.getID();
            // New attributes with no data are never additions. An attribute that is missing or
            // empty in the old entry is added whole.
            if (emptyAtt(newAttr)) {
                continue; //adds are things with data
            }

            oldAttr = oldEntry.get(sattr);
            if (oldAttr == null || emptyAtt(oldAttr)) { //new Attrib
                adds.put(newAttr);
            } else if (oldAttr.size() > 1 || newAttr.size() > 1) {    //now work out additions 
                // The per-value difference needs an equality rule in the schema. Without one the
                // attribute is skipped here and handled by getReplacementSet.
                if (oldAttr.getObject().equality != null) {    //will be null on new entry.  
                    try {
                        DXNamingEnumeration<?> addv = getMissingValues(oldAttr.getAll(), newAttr.getAll());
                        if (addv.size() > 0) {
                            Attribute na = new BasicAttribute(sattr);
                            while (addv.hasMore()) {
                                na.add(addv.next());
                            }
                            adds.put(na);
                        }
                    } catch (Exception e) {
                        // The error is recorded on rq, and the loop goes on with the next
                        // attribute.
                        Log.log.warning("Problem: " + e.getMessage());
                        rq.setException(e);
                    }
                }
            }
        }
        return adds;
    }

    /**
     * Calculate the Replacement Set
     *
     * @return BasicAttributes of replace attributes OR null if an error.
     */
    public static BasicAttributes getReplacementSet(final DataQuery rq) {
        BasicAttributes reps = new BasicAttributes();
        DXNamingEnumeration<Attr> newAttrs;
        Entry oldEntry = rq.oldEntry();
        newAttrs = rq.newEntry().getAll();
        Attribute oldAttr;
        Attr newAttr;
        String sattr = null;
        try {
            while (newAttrs.hasMore()) {
                newAttr = newAttrs.next();
                //return a set of replacements  
                if (newAttr != null && newAttr.size() == 1 || newAttr.getObject().equality == null) {
                    sattr = newAttr.getID();
                    oldAttr = oldEntry.get(sattr);
                    // An attribute is replaced whole only when its values differ from the old ones
                    // in any order.
                    if (oldAttr != null && oldAttr.size() == 1 || newAttr.getObject().equality == null) {
                        if (!attributesEqual(newAttr, oldAttr)) {
                            reps.put(newAttr);
                        }
                    }
                }
            }
            return reps;
        } catch (Exception e) {
            Log.log.warning("replacement set error: " + sattr + " " + e.getMessage());
            rq.setException(e);
            // Callers get null on any error, after the exception has been stored on rq.
            return null;
        }
    }

    /**
     * Method to calculate all attributes that will be completely deleted by
     * attributes in this Entry. Could be thought of as EntryMinusEntry.
     *
     * @param rq
     * @return
     */
    public static BasicAttributes getDeletionSet(final DataQuery rq) {
        BasicAttributes dels = new BasicAttributes();
        Entry oldEntry = rq.oldEntry();
        DXNamingEnumeration<Attr> oldAttrs = oldEntry.getAll();
        Attr oldAttr;
        Attr newAttr;
        while (oldAttrs.hasMore()) {
            oldAttr = oldAttrs.next();
            if (emptyAtt(oldAttr)) {
                continue;
            }
            String sattr = oldAttr.getID();
            // A ";binary" suffix is stripped before the new entry is searched, so
            // "userCertificate;binary" is looked up as "userCertificate".
            int pos = sattr.indexOf(";binary");
            if (pos > -1) {
                sattr = sattr.substring(0, pos);
            }
            newAttr = rq.newEntry().get(sattr);
            if (newAttr == null) {
                // An attribute missing from the new entry is sent as an empty attribute, which
                // deletes all its values.
                newAttr = new Attr(sattr);  //deleted
            }
            if (emptyAtt(newAttr)) {
                dels.put(newAttr);
            } else if (oldAttr.size() > 1 || newAttr.size() > 1) {
                if (oldAttr.getObject().equality != null) {
                    try {
                        // Values in the old attribute and not in the new one are deleted, for
                        // example old {a,b,c} and new {a} gives {b,c}.
                        DXNamingEnumeration<?> delv = getMissingValues(newAttr.getAll(), oldAttr.getAll());
                        if (delv.size() > 0) {
                            Attribute na = new BasicAttribute(sattr);
                            while (delv.hasMore()) {
                                na.add(delv.next());
                            }
                            dels.put(na);
                        }
                    } catch (Exception e) {
                        Log.log.warning("deletionset " + e.getMessage());
                        rq.setException(e);
                        // Unlike getAdditionSet, any failure here returns null for the whole set.
                        return null;
                    }
                }
            }
        }
        return dels;
    }

    //compares the values of both attributes regardless of their order
    private static boolean attributesEqual(final Attribute first, final Attribute second) throws NamingException {
        // Value order is ignored. Two nulls, or two attributes with no values, count as equal. IDs
        // are compared ignoring case only after the sizes and first values match.
        if (first == null && second == null) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        if (first.size() == 0 && second.size() == 0) {
            return true;
        }
        if (first.size() != second.size()) {
            return false;
        }

        if (first.get() == null && second.get() == null) {
            return true;
        }

        if (first.get() == null || second.get() == null) {
            return false;
        }

        if (!first.getID().equalsIgnoreCase(second.getID())) {
            return false;
        }

        try {
            Object[] firstValues = CBArray.enumerationToArray(first.getAll());
            Object[] secondValues = CBArray.enumerationToArray(second.getAll());
            return CBArray.isUnorderedEqual(firstValues, secondValues);
        } catch (NamingException e) {
            Log.log.warning("Naming Exception testing attributes " + first.getID() + " & "
                    + second.getID() + " in Entry:attributesEqual() " + e.getMessage());
            return false;
        }
    }

    /**
     * Compares two sets of attributes.
     *
     * @param a
     * @param b
     * @return false if attributes are different or one of the two is null.
     */
    public static boolean attributesEqual(final Attributes a, final Attributes b) {
        if (a == null && b == null) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        // If a is an Entry, this uses Entry.equals.
        return a.equals(b);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        try {
            if (!(o instanceof Attributes)) {
                return false;
            }
            return equals((Attributes) o);
        } catch (NamingException e) {
            Log.log.warning("Equals exception " + e.getMessage());
            return false;
        }
    }

    /**
     * Test to determine whether these attributes match those of the other set.
     */
    public boolean equals(final Attributes atts) throws NamingException {
        if (atts == null) {
            return false;
        }
        // The sizes must match, and every attribute here must find one with the same ID in atts,
        // with the same emptiness and the same values in any order.
        if (size() == 0 && atts.size() == 0) {
            return true;
        }
        if (size() != atts.size()) {
            return false;
        }
        //check each attribute .... is same     
        DXNamingEnumeration<Attr> testAtts = getAll();

        Attribute testAtt;
        Attribute bAtt;
        String ID;
        while (testAtts.hasMore()) {
            testAtt = testAtts.next();
            ID = testAtt.getID();
            bAtt = atts.get(ID);
            if ((emptyAtt(bAtt)) ^ (emptyAtt(testAtt))) {
                return false;
            }
            if (!attributesEqual(testAtt, bAtt)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes 2 enumerations of objects and removes all objects in the first set
     * from the second set.
     *
     * @param removals these values will be removed
     * @param base enumeration to have values removed
     * @return DXNamingEnumeration, possibly empty, never null
     */
    private static DXNamingEnumeration<?> getMissingValues(final NamingEnumeration<?> removals, final NamingEnumeration<?> base) throws NamingException {
        // Returns base minus removals, for example base {a,b,c} and removals {b} gives {a,c}. The
        // base enumeration is read through to build the result.
        DXNamingEnumeration<?> ret = new DXNamingEnumeration<>(base);

        if (removals == null) {
            return ret;
        }
        while (removals.hasMore()) {
            ret.remove(removals.next());
        }
        return ret;
    }

    /*
     * @return an array of String, representing the names of the Attributes.  
     * Returns an empty list if there are no attributes.
     */
    public String[] toIDStringArray() {
        return getNames().toArray(new String[0]);
    }

    /**
     * Is the attribute empty.
     *
     * @param att
     * @return
     */
    public static boolean emptyAtt(final Attribute att) {
        return Attr.isEmpty(att);
    }

    public static BasicAttributes makeAtts(final Attribute[] vals) {
        BasicAttributes atts = new BasicAttributes();
        for (Attribute val : vals) {
            atts.put(val);
        }
        return atts;
    }

    /**
     * Set the status of this Entry - is it synchronised, modified etc.
     * @param s 
     */
    public void setStatus(final int s) {
        status = s;
    }

    /**
     * Get this Entry's status or state.
     * @return 
     */
    public int getStatus() {
        return status;
    }

    public void setDN(String dn) {
        this.dn = dn;
    }
    
    public String getDN() {
        return dn;
    }

    public String getNamingAttributes() {
        if (dn == null) {
            return null;
        }
        // Only the first RDN is returned, for example "cn=Fred,o=Org" gives "cn=Fred".
        return DNUtils.getFirstRDN(dn);
    }

    /**
     * Return the value of a attribute.
     * @param attributeName The attribute's name or id.
     * @return The value or a null value.
     */

    public String getString(String attributeName) {
        Attribute att = get(attributeName);
        if (att == null) {
            return null;
        }
        // A present attribute with no values returns "" so callers can tell it from an absent one,
        // which returns null. Only the first value is read.
        if (att.size() == 0) {
            return "";
        }
        try {
            Object value = att.get(); // may have multiple values; this just works on first .. :-(
            if (value == null) {
                return null;
            }

            return value.toString();
        } catch (NamingException e) {
            return null;
        }
    }

    /**
     * @param b 
     */
    public void setUpdated(final boolean b) {
        updated = b;
    }

    /**
     * @return 
     */
    public boolean isUpdated() {
        return updated;
    }

    /**
     * If Entry is an editable Entry ... if false it can't be edited.
     * @return 
     */
    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(final boolean edit) {
        modifiable = edit;
    }
    
        /**
         * Matches the case-insensitive key order of atts.
         */
        public boolean isCaseIgnored(){
        return true;
    }

    @Override
    public Entry clone() {
        return new Entry(this);
    }
}
