/*
 * Builds a SQL where clause and its positional arguments in step, so the nth ? always matches the
 * nth argument. Subclasses add typed condition methods on top of these helpers and supply the
 * content URI. getSelection and getSelectionArgs then feed a resolver call. A builder only grows,
 * since nothing resets it, so each new query needs a new builder.
 */
package android.nearby.provider.base;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a where clause with its arguments. Conditions are joined with and(); each returns the
 * concrete builder so that calls can be chained.
 */
public abstract class SelectionBuilder<T extends SelectionBuilder<T>>
{
    private final StringBuilder selection = new StringBuilder();

    /**
     * Holds one entry per ? appended to selection, in the same order.
     */
    private final List<String> selectionArgs = new ArrayList<String>(5);

    protected abstract Uri getContentUri();

    public Uri getUri()
    {
        return getContentUri();
    }

    /**
     * The cast holds as long as each subclass names itself as T.
     */
    @SuppressWarnings("unchecked")
    private T self()
    {
        return (T) this;
    }

    /**
     * Adds "column = value" for one value and "column IN (...)" for several; a null value becomes
     * "column IS NULL".
     */
    public T addIn(String column, Object... values)
    {
        selection.append(column);
        // && binds tighter than ||, so this matches a null array or a lone null value;
        // addIn(column, null) passes a null array and lands here.
        if (values == null || values.length == 1 && values[0] == null) {
            selection.append(" IS NULL");
        } else if (values.length == 1) {
            // Example: addIn("block", 1) appends block=? with the argument "1"; addIn("_id", 1, 2,
            // 3) appends _id IN (?,?,?) with "1", "2" and "3".
            selection.append("=?");
            // String.valueOf turns true into "true", so booleans must go through toSelectionArg
            // first to become 1 or 0.
            selectionArgs.add(String.valueOf(values[0]));
        } else {
            appendList(" IN (", values);
        }
        return self();
    }

    /**
     * The caller has already appended the column name.
     */
    private void appendList(String operator, Object[] values)
    {
        selection.append(operator);
        for (int i = 0; i < values.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs.add(String.valueOf(values[i]));
        }
        selection.append(")");
    }

    /**
     * Adds "column NOT IN (...)"; a null value becomes "column IS NOT NULL".
     */
    protected T addNotIn(String column, Object... values)
    {
        selection.append(column);
        if (values == null || values.length == 1 && values[0] == null) {
            selection.append(" IS NOT NULL");
        } else {
            appendList(" NOT IN (", values);
        }
        return self();
    }

    protected T addLessThan(String column, Object value)
    {
        // Example: addLessThan("time", 500) appends time<? with the argument "500".
        selection.append(column).append("<?");
        selectionArgs.add(String.valueOf(value));
        return self();
    }

    /**
     * Conditions are otherwise joined with nothing between them, so and() must be called between
     * any two conditions.
     */
    public T and()
    {
        selection.append(" AND ");
        return self();
    }

    protected Object toSelectionArg(boolean value)
    {
        // Matches boolean columns stored as 1 and 0.
        return value ? 1 : 0;
    }

    protected Object[] toObjectArray(int... values)
    {
        Object[] result = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    protected String[] toStringArray(long... values)
    {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    public String getSelection()
    {
        // With no condition the resolver gets a null selection, so a delete through this builder
        // then applies no row filter of its own.
        return selection.length() == 0 ? null : selection.toString();
    }

    public String[] getSelectionArgs()
    {
        // Gives null rather than an empty array when there are no arguments.
        return selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    public int delete(ContentResolver contentResolver)
    {
        return contentResolver.delete(getUri(), getSelection(), getSelectionArgs());
    }
}
