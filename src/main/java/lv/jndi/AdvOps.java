package lv.jndi;

import java.net.ConnectException;
import java.util.ArrayList;

import javax.naming.CommunicationException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import lv.app.Viewer;
import lv.broker.DataQuery;
import lv.ldap.Entry;
import lv.log.Log;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class AdvOps extends JNDIOps {

	protected NameParser parser = getBaseNameParser();
	private Viewer viewer;

	public AdvOps( Viewer browser, LdapContext c) throws NamingException {
		super(c);
		viewer = browser;
		}
		
	public AdvOps( Viewer viewer, UserProps up)
							throws NamingException, CommunicationException, ConnectException {
		super( viewer, up );
		this.viewer = viewer;
	}

	/**
	 * Deletes the entry held as the delete entry of the request.
	 * @param rq
	 * @return DataQuery
	 */
	public DataQuery deleteTree( DataQuery rq ) {

		if ( rq.deleteEntry().getDN() == null ) {
			rq.setException( new NamingException("null DN passed to deleteTree."));
			rq.finish();
			return rq;
			}
		
		rq.setRequestDN( rq.deleteEntry().getDN());
		Log.log.info("deleting " + rq.requestDN());
		
		return deleteEntry( rq );
	}

	protected ArrayList<String> getChildren( DataQuery rq ) {
		ArrayList<String> children = new ArrayList<>();
		DataQuery rs = list( rq );
		// Collects the full DN of each entry returned by list.
		for (SearchResult sr : rs) {
			children.add( sr.getNameInNamespace());
		}
		return children;
	}

	// Performs an array of modifications
	public void modifyAttributes(String dn, ModificationItem[] modList) {
		DataQuery rq = new DataQuery(viewer.getUserProps(), Jn.MODIFY, dn);
		super.modifyAttributes(rq, modList);
		if ( rq.hasException() )
			StdUtils.errorLog( viewer, Translate.get("Unable to update entry: ") + dn, rq.getException(), true );
		else
			StdUtils.confirmLog( viewer, Translate.get("Successfully updated entry: ") + dn );
	}

	/**
	 * Adds, deletes or updates an entry in the directory depending on
	 * which of the old and new entries of the request are present.
	 * @param rq request and result holder
	 * @return DataQuery
	 */

	public DataQuery modifyEntry( DataQuery rq ) {

		Entry oldEntry = rq.oldEntry();
		Entry newEntry = rq.newEntry();

		if ( oldEntry != null ) {
			// Unwanted attributes are removed before the null, equality and modification-set
			// checks, so they never reach the directory.
			oldEntry.removeUnwantedAttributes();
			}

		if ( newEntry != null ) {
			newEntry.removeUnwantedAttributes();
		}

		if (( oldEntry == null ) && ( newEntry == null )){
			rq.setException(new Exception(
					"Invalid Operation: Both new and old are null" ));
			rq.finish();
			return rq;
			}

		// Read-only profiles reject every add, delete and update, but only after the both-null
		// check.
		if ( rq.up.readOnly ){
			rq.setException(new Exception(
					"Invalid Operation: Read Only Interface (Profile)" ));
			rq.finish();
			return rq;
		}

		// Add
		if ( oldEntry == null ) {
			addEntryToDirectory( rq );
			}
		// Delete
		else if ( newEntry == null ) {
			deleteTree( rq );
			}
		// Could be a change in key values - this is handled by another method
		else if (( oldEntry.getDN() != null )&&( newEntry.getDN() != null )){
			handleAnyNameChange( rq );
			// update; a refused rename stops it at its first exception check
			return updateEntry( rq );
			}
		// An entry without a DN
		else {
			rq.setException( new NamingException(
				"Internal Error: Entry with null DN passed to " +
				"JDB unthreadedModify.  Modify Request Cancelled." ));
			rq.finish();
			}
		return rq;
	}

	// Adds the new entry and marks it as added
	private DataQuery addEntryToDirectory( DataQuery rq ) {
		rq.setRequestDN( rq.newEntry().getDN());
		DataQuery dq = addEntry( rq );
		dq.newEntry().setStatus( Entry.NEW_WRITTEN );
		return dq;
	}

	// Renames are not supported; only an unchanged DN is accepted, any other fails the request
	public DataQuery handleAnyNameChange( DataQuery rq ) {
		String oldDN = rq.oldEntry().getDN();
		String newDN = rq.newEntry().getDN();

		if ( oldDN.equals(newDN )) {
			rq.setRequestDN( rq.newEntry().getDN());
			return rq;
			}

		else {
			Log.log.severe("Rename DN not currently supported");
			rq.setException( new NamingException( "Rename DN not currently supported" ));
			}
		return rq;
		}

	// Deletions, additions and replacements are sent as a single
	// modify operation.
	private DataQuery updateEntry( DataQuery rq  ){

		// Identical attributes mean nothing is sent, and the request is only finished.
		if ( Entry.attributesEqual( rq.oldEntry(), rq.newEntry())){
			rq.finish();
			return rq;
		}

		BasicAttributes reps = Entry.getReplacementSet( rq );
		if ( rq.hasException() ) {
			return rq;
		}
		BasicAttributes dels = Entry.getDeletionSet( rq );
		if ( rq.hasException() ) {
			return rq;
		}

		BasicAttributes adds = Entry.getAdditionSet( rq );
		if ( rq.hasException() ) {
			return rq;
		}

		Log.log.info("updateNode: " + rq.newEntry().getDN());
		// Sized for every attribute of the three sets, so loadMods fills it exactly.
		ModificationItem[] mods = new ModificationItem[
						dels.size() + reps.size() + adds.size()];

		int modIndex = 0;
		// Removals go first, then additions, then replacements, all in one modify call. Each call
		// continues at the index returned by the previous one.
		modIndex = loadMods( rq, mods, dels.getAll(), DirContext.REMOVE_ATTRIBUTE, modIndex );
		modIndex = loadMods( rq, mods, adds.getAll(), DirContext.ADD_ATTRIBUTE, modIndex );
		modIndex = loadMods( rq, mods, reps.getAll(), DirContext.REPLACE_ATTRIBUTE, modIndex );

		return modifyAttributes( rq, mods );
	}

	private int loadMods( DataQuery rq, ModificationItem[] mods,
				NamingEnumeration<Attribute> atts, int type, int index ){
		int ci = index;
		try {
			while ( atts.hasMore() ){
				Attribute temp = atts.next();
				mods [ci++] = new ModificationItem(type, temp);
				}
			}
		catch ( Exception e ){
			rq.setException(e);
			}
		return ci;
		}
	}
