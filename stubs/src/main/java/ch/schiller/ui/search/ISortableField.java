// Stand-in for the maker's UI library (ch.schiller.ui.search.ISortableField): a field a list can be sorted by.
package ch.schiller.ui.search;

import java.util.Comparator;

public interface ISortableField<T> {

    String getDisplayName();

    Comparator<T> getComparator();
}
