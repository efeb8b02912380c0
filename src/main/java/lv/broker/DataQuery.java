package lv.broker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.directory.SearchResult;

import lv.jndi.UserProps;
import lv.ldap.Entry;

/**
 * One request to a data broker and its result. The type is one of the operation codes of
 * lv.jndi.Jn (2 read, 3 list, 4 search, 5 modify, 9 connect...). Brokers never throw: a failure
 * is set on the query as its exception. List and search results are iterated as SearchResults.
 */
public class DataQuery implements Iterable<SearchResult> {

  /** Names of the Jn operation codes, indexed by code, for messages. */
  private static final String[] TYPE_NAMES = { "Unknown", "Exists", "Read Entry", "List",
      "Search", "Modify", "Copy", "Cross Window Copy", "Extended", "Connect" };

  /** The properties the request runs with; may be null. */
  public UserProps up;
  /** Attributes to return from a read or a search; null returns all user attributes. */
  public String[] returnAttrs = null;
  /** Search scope: 0 base, 1 one level, 2 subtree. */
  public int searchLevel = 0;
  public String requestDN = null;

  private int type;
  /** The search filter, or the destination DN of a copy. */
  private String filter = null;
  private Entry oldEntry = null;
  private Entry newEntry = null;
  private Entry entry = null;
  private List<SearchResult> results = new ArrayList<>();
  private Exception exception = null;
  private boolean cancelled = false;

  public DataQuery(UserProps up, int type) {
    this.up = up;
    this.type = type;
  }

  public DataQuery(UserProps up, int type, String dn) {
    this(up, type);
    requestDN = dn;
  }

  public DataQuery(UserProps up, int type, String dn, String filter) {
    this(up, type, dn);
    this.filter = filter;
  }

  public DataQuery(UserProps up, int type, String dn, String filter, int searchLevel) {
    this(up, type, dn, filter);
    this.searchLevel = searchLevel;
  }

  /**
   * A modify: a null old entry is an add, a null new entry a delete. The request DN is the new
   * entry's DN, or the old one's for a delete.
   */
  public DataQuery(UserProps up, int type, Entry oldEntry, Entry newEntry) {
    this(up, type);
    this.oldEntry = oldEntry;
    this.newEntry = newEntry;
    if (newEntry != null)
      requestDN = newEntry.getDN();
    else if (oldEntry != null)
      requestDN = oldEntry.getDN();
  }

  @Override
  public Iterator<SearchResult> iterator() {
    return results.iterator();
  }

  /** Number of list or search results. */
  public int size() {
    return results.size();
  }

  public DataQuery setResult(List<SearchResult> results) {
    this.results = (results == null) ? new ArrayList<>() : results;
    return this;
  }

  public DataQuery setEntry(Entry e) {
    entry = e;
    return this;
  }

  /** The entry read; null when the read failed. */
  public Entry resultEntry() {
    return entry;
  }

  /** The DN of the entry read, or the request DN when there is none. */
  public String getResultDN() {
    if (entry != null && entry.getDN() != null)
      return entry.getDN();
    return requestDN;
  }

  public Entry oldEntry() {
    return oldEntry;
  }

  public Entry newEntry() {
    return newEntry;
  }

  /** The entry a delete removes: the old entry of the modify. */
  public Entry deleteEntry() {
    return oldEntry;
  }

  public String requestDN() {
    return requestDN;
  }

  public void setRequestDN(String dn) {
    requestDN = dn;
  }

  public String filter() {
    return filter;
  }

  /** A null exception clears an earlier failure. */
  public DataQuery setException(Exception e) {
    exception = e;
    return this;
  }

  public Exception getException() {
    return exception;
  }

  public boolean hasException() {
    return exception != null;
  }

  /** JDB marks a connect that succeeded; nothing reads it. */
  public void setStatus(boolean ok) {
  }

  /**
   * Marks the request complete. A request whose thread was interrupted meanwhile (a cancelled
   * SwingWorker) counts as cancelled.
   */
  public void finish() {
    cancelled = Thread.currentThread().isInterrupted();
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public String getTypeString() {
    return TYPE_NAMES[type];
  }

  /**
   * The failure has been reported to the user: drop it so it is not reported again.
   */
  public void squelch() {
    exception = null;
  }
}
