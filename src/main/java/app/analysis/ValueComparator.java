package app.analysis;

import java.util.Comparator;
import java.util.Map;

/** Compares map entries by value; the order factor decides the direction. */
public final class ValueComparator implements Comparator
{
    public final int order;

    @Override
    public final int compare(Object obj, Object obj1)
    {
        // The arguments are swapped, so order 1 sorts descending (values 5 and 3 give 5 first) and
        // -1 sorts ascending.
        return ((Comparable)((Map.Entry) obj1).getValue()).compareTo(((Map.Entry) obj).getValue()) * order;
    }

    public ValueComparator(int order)
    {
        this.order = order;
    }
}
