package lv.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * An in-memory NamingEnumeration: a list that can be added to, removed from and sorted, read
 * through a cursor. Unlike the enumerations JNDI hands out, it never throws while enumerating.
 */
public class DXNamingEnumeration<T> implements NamingEnumeration<T> {

    private final ArrayList<T> list = new ArrayList<>();
    /** Index of the next element to hand out. */
    private int pos = 0;

    public DXNamingEnumeration() {
    }

    public DXNamingEnumeration(final Collection<? extends T> c) {
        list.addAll(c);
    }

    /**
     * Reads the given enumeration through to its end.
     */
    public DXNamingEnumeration(final NamingEnumeration<? extends T> e) throws NamingException {
        while (e.hasMore()) {
            list.add(e.next());
        }
    }

    @Override
    public boolean hasMore() {
        return pos < list.size();
    }

    @Override
    public T next() {
        if (pos >= list.size()) {
            throw new NoSuchElementException();
        }
        return list.get(pos++);
    }

    @Override
    public boolean hasMoreElements() {
        return hasMore();
    }

    @Override
    public T nextElement() {
        return next();
    }

    @Override
    public void close() {
        pos = list.size();
    }

    public void add(final T o) {
        list.add(o);
    }

    /**
     * Removes the first element equal to o.
     */
    public boolean remove(final Object o) {
        return list.remove(o);
    }

    public int size() {
        return list.size();
    }

    /**
     * Sorts in place and returns this enumeration. Attrs are ordered by their collation keys,
     * anything else by its string form, ignoring case.
     */
    public DXNamingEnumeration<T> sort() {
        list.sort(new Comparator<T>() {
            public int compare(T a, T b) {
                if (a instanceof Attr && b instanceof Attr) {
                    return ((Attr) a).compareTo(b);
                }
                return a.toString().compareToIgnoreCase(b.toString());
            }
        });
        return this;
    }
}
