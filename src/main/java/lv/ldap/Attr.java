/*
 * Wraps a JNDI BasicAttribute together with the schema object definition (ObjDef) found for its
 * ID, so that LDAP attribute values can be added, displayed and sorted according to that
 * definition's flags. Each constructor calls init, which takes the ObjDef from App.nameToObject or
 * from the shared App.pseudoObjects map, where it creates and registers a new one for an unknown
 * ID. init also builds the collation key that compareTo uses to order attributes by ID. The
 * value-adding methods check the single-valued flag, and the display methods check the password
 * and binary flags.
 */
package lv.ldap;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

import lv.app.App;
import lv.app.ObjDef;
import lv.log.Log;
import lv.pods.AVAInfo;
import lv.utils.Translate;

/**
 * this class maps atributeType definition to object definition<br>
 * it is based on Attribute so that it can be used for ldap operations<br>
 */
public class Attr extends BasicAttribute implements Iterable<Object>
{
	/**
	 * Schema definition bound by init; every flag getter at the end reads it, so it must be set
	 * before those are called.
	 */
	private ObjDef objDef = null;
	private CollationKey collationKey;
	/**
	 * Collator for the default locale, used only to derive collationKey from the ID.
	 */
	private Collator myCollator = Collator.getInstance();
	/**
	 * Caller-set flag returned by isMVC; it is independent of the schema's single-valued flag.
	 */
	private boolean multi = false;
	
	// constructor without values
	public Attr (String ID)
	{
		super (ID);
		init (ID);
	}

	/**
	 * single value constructor
	 * @param ID
	 * @param value
	 */
	public Attr (String ID, Object value)
	{
		super (ID, value);
		init (ID);
	}

	/**
	 * multi value constructor
	 * @param id
	 * @param list of values
	 */
	public Attr (String id, List<String> list)
	{
		// Values are added through BasicAttribute.add before init runs, so nothing here depends on
		// objDef yet.
		super (id);
		for (String value : list)
		{
			add (value);
		}		
		init (id);
	}

	/**
	 * copy constructor
	 * @param att to clone
	 */
	public Attr (Attribute att)
	{
		super (att.getID());
		init (att.getID());
		try
		{
			addValues (att.getAll());
		}
		catch (NamingException e)
		{
			Log.log.warning ("error reading attribute values for attribute " + getID() + e.getMessage());
		}
	}
	
	public Attr (Attr att)
	{
		super (att.getID());
		init (att.getID());
		try
		{
			addValues (att.getAll());
		}
		catch (NamingException e)
		{
			Log.log.warning ("error reading attribute values for attribute " + getID() + e.getMessage());
		}
	}

	
	/**
	 * iterator
	 * @return Iterator
	 */
	public Iterator <Object> iterator()
	{
		// Iterates by index through get(i) rather than the underlying value list.
		Iterator <Object> it = new Iterator <Object> ()
		{
			private int count = 0;
			private int max;
        {
        // The size is captured once when the iterator is created, so values added later are not
        // visited.
        max = size ();
        }
			public boolean hasNext ()
			{
				if (count < max) return true;
				else return false;
			}

			public Object next ()
			{
				try
				{
					return get(count++);
				}
				catch (Exception e)
				{
					// A failed get, such as calling next past the captured size, is logged and
					// yields null instead of throwing.
					Log.log.severe ("Attribute Value Iterator error"+e.getMessage());
					return null;
				}
			}

			public void remove ()
			{
				throw new UnsupportedOperationException("Attribute iterator");
			}
			public int getIndex ()
			{
				return count;
			}
		};
		return it;
	}

	protected void init (String id)
	{
		// Lookup order: the real schema map first, then the pseudo-object registry, so repeated
		// unknown IDs share one ObjDef.
		if (App.nameToObject.containsKey (id))
		{
			objDef = App.nameToObject.get (id);
		}
		// create or find a pseudo object
		else if (!App.pseudoObjects.containsKey(id))
		{
			Log.log.finest ("Attr not found: "+getID());
			objDef = new ObjDef(id);
			App.pseudoObjects.put(id, objDef);
		}
		else
			objDef= App.pseudoObjects.get(id);

		collationKey = myCollator.getCollationKey (getID());
	}

	/**
	 * Substitute the Objectdefinition bound to the Attribute.
	 * @param obj
	 */
	public void replaceObject (ObjDef obj)
	{
		objDef = obj;
	}
	
	public boolean addValues (NamingEnumeration<?> values)
	{
		boolean rslt = true;
		try
		{
			while (values.hasMore())
				add (values.next());
		} 
		catch (NamingException e)
		{
			Log.log.warning ("error adding values for attribute " + getID() + e.getMessage());
			rslt = false;
		}
		return rslt;
	}
	
	/**
	 * Refuses duplicates and refuses any single-valued attribute, even an empty one;
	 * addOrReplaceValue handles that case.
	 */
	public boolean addValue (Object value)
	{
		if (contains(value))
			return false;
		if (isSingleValued())
			return false;
		add (value);
		return true;	
	}
		
	public boolean addOrReplaceValue (Object value)
	{
		if (contains(value))
			return false;
		// A single-valued attribute keeps one value: the new value overwrites position 0 instead
		// of being appended, unless there is no value yet.
		if (isSingleValued () && size() > 0)
			set (0, value);
		else
			add (value);
		return true;
	}

	public boolean isString (String name)
	{
		// A ";binary" suffix on the given name forces a non-string answer whatever the schema
		// says.
		if (name.endsWith(";binary")) return false;
		return objDef.isString();
	}

	/**
	 * returns true if there is no value for this attribute
	 */
	public boolean isEmpty()
	{
		// Counts as empty with no values, or with exactly one value that is null, "" or
		// unreadable; for example ["", "x"] has size 2 and is not empty.
		boolean rslt = false;
		if (size() == 0)
			return true;
		if (size() == 1)
		{
			Object val = null;
			try {val = get();}
			catch (NamingException e) {return true;}
			if (val == null)
				return true;
			if ("".equals(val))
				return true;
		}
		return rslt;
	}

	/**
	 * The index is not used: the result is true whenever the value is present at any position.
	 */
	public boolean equals (int index, Object value)
	{
		if (size() == 0) return false;
		try
		{
			if (!contains (value))
				return false;
		}
		catch (Exception e) {return false;}
		return true;
	}
	
	@Override
	public Object set (int index, Object value)
	{
		// The write is skipped if the value already exists anywhere, and the new value is returned
		// instead of the old one.
		if (equals (index, value))
			return value;
		return super.set (index, value);
	}

	/**
	 * Static form of isEmpty for any Attribute, which also treats null as empty.
	 */
	public static boolean isEmpty (Attribute att)
	{
		boolean rslt = false;
		if (att == null) return true;
		if (att.size()==0)
			return true;
		if (att.size() == 1)
		{
			Object val = null;
			try {val = att.get();}
			catch (NamingException e) {return true;}
			if (val == null)
				return true;
			if ("".equals(val))
				return true;
		}
		return rslt;
	}
	
	public String unEscape (String escapeMe)
	{
		// The search restarts from the beginning after each removal, so every backslash is
		// dropped: a, \, \, b becomes "ab".
		int slashpos = escapeMe.indexOf('\\');
		String s = escapeMe;
		while (slashpos >= 0)
		{
			s = s.substring (0, slashpos)+s.substring(slashpos+1);
			slashpos = s.indexOf('\\');
		}
		return s;
	}
	
	public ObjDef getObject()
	{
		return objDef;
	}
	
	public String getSyntax()
	{
		return objDef.getSyntax ();
	}
	
	public String getName ()
	{
		return getID();
	}
	
	public String toString()
	{
	  return getID();
	}
	
	public boolean isObjectClass ()
	{	
		String id = getID();
		// Matched case-insensitively, so "objectClass", "OC" and "oc" all count.
		if (id.equalsIgnoreCase ("objectclass") ||
						id.equalsIgnoreCase ("oc"))
		return true;
		return false;
	}
	
	/**
	 * 
	 * @return all values for this attribute
	 */
	public Object[] getValues()
	{
		Object [] values = new Object[size()];
		try
		{
			for (int i=0; i<size(); i++)
			values[i] = get(i);
			return values;
		} 
		catch (NamingException e)
		{
			return new Object[0];
		}
	}
	
	/**
	 * 
	 * @param index 0 for single value
	 * @return byte array or null
	 */
	public byte [] getValue (int index)
	{
		try
		{
			Object o = get(index);
			// String values are turned into bytes with the platform default charset; any other
			// non-byte[] value fails the cast and is logged as an invalid index, returning null.
			if (o instanceof String)
				o = ((String)o).getBytes();
			return (byte[])o;
		} 
		catch (Exception e)
		{
			Log.log.warning ("Invalid index "+index+" for "+getName());
		}
		return null;
	}
	
	/**
	 * 
	 * @return all values as String array
	 */
	public String[] getStringValues()
	{
		String [] values = new String[size()];
		try
		{
			for (int i=0; i<size(); i++)
			values[i] = get(i).toString();
			return values;
		} 
		catch (NamingException e)
		{
			return new String[0];
		}
	}
	
	/**
	 * 
	 * @param index 0 for single value
	 * @return String or null
	 */
	public String getStringValue (int index)
	{
		try
		{
			return get(index).toString();
		} 
		catch (Exception e)
		{
			Log.log.warning ("Invalid index "+index+" for "+getName());
		}
		return null;
	}

	/**
	 * get display string for first value
	 * @return String
	 */
	public String getDisplayString()
	{
		return getDisplayString (0);
	}
	
	/**
	 * get display string for this value
	 * @param index
	 * @return String
	 */
	public String getDisplayString (int index)
	{
		Object o = null;
		try
		{
			o = get(index);
		} catch (Exception e)
		{
			Log.log.warning ("invalid value for "+getName()+" index="+index);
			return "";
		}
		return getDisplayString (o);
	}
	
	public String getDisplayString (Object o)
	{
		// Checks run in order: null, password mask, binary, then length, so a password value is
		// masked even if it is binary.
		if (o == null) return "";
		if (isPW()) return "********";
		if (isBinary())
		{
			return Translate.get("(non string data)");
		}
		else
		{
			String ts = o.toString();
			// Strings longer than 80 characters are replaced with a placeholder; an 81-character
			// value shows as "(long string)".
			if (ts.length()>80)
				return "(long string)";
			return ts;
		}
	}
	
	public AVAInfo getAVA (int index)
	{
		// If reading the value fails, the returned AVAInfo carries only attrName.
		AVAInfo ava = new AVAInfo();
		ava.attrName = getID().trim();
		try
		{
			ava.attrValue = get(index);
			ava.attrStringValue = getDisplayString (index);
			ava.ava = ava.attrName + "=" + ava.attrStringValue;
		}
		catch(Exception e)
		{
			Log.log.warning ("ResAttr error ="+e.getMessage());
		}
		return ava;
	}
	
	public AVAInfo getAVA()
	{
		return getAVA (0);
	}

	public boolean isSingleValued ()
	{
		return objDef.sv;
	}
	
	public void setCollationKey (CollationKey key)
	{
		collationKey = key;
	}
	
	public CollationKey getCollationKey ()
	{
		return collationKey;
	}
	
	public int compareTo (Object o)
	{
		// Assumes o is an Attr; the key comes from the ID unless setCollationKey replaced it.
		return collationKey.compareTo (((Attr)o).getCollationKey());
	}	

	public boolean isString() {return objDef.string;}
	public boolean isBinary() {return objDef.binary;}
	public boolean isOperational() {return objDef.operational;}
	public boolean isModifiable() {return objDef.modify;}
	public boolean isInteger() {return objDef.integer;}
	public boolean isBinaryNeeded()
	{
		// Keyed by the ObjDef's name, not the attribute ID, which can differ after replaceObject.
		return App.needBinary.containsKey (objDef.name);
	}
	public boolean isPW() {return objDef.pw;}
	public boolean isMVC() {return multi;}
	public void setMVC (boolean ok) { multi = ok;}
}
