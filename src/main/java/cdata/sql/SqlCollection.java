package cdata.sql;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of model parts. clone copies the list and clones each item that is ISqlCloneable, so a
 * cloned statement can be changed without touching the source.
 */
public class SqlCollection<T> extends ArrayList<T> implements ISqlCloneable {
    public SqlCollection() {
    }

    public SqlCollection(Collection<? extends T> items) {
        super(items);
    }

    @SafeVarargs
    public static <T> SqlCollection<T> of(T... items) {
        SqlCollection<T> c = new SqlCollection<T>();
        for (T t : items) c.add(t);
        return c;
    }

    public T removeAt(int index) {
        return remove(index);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        SqlCollection<T> copy = new SqlCollection<T>();
        for (T item : this) {
            copy.add(item instanceof ISqlCloneable ? (T) ((ISqlCloneable) item).clone() : item);
        }
        return copy;
    }
}
