package jp.co.sylalio.bepal.android.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Iterates a list outward from a start index.  The order of indices is fixed when the iterator is
 * made; the items are read from the list when next() returns them.
 */
public class DpsIterator<T> implements Iterator<T> {

	public enum TraversalType {
		/**
		 * start, start + 1, start - 1, start + 2, start - 2, ...
		 */
		OUTWARD_HIGH_INDEX_FIRST
	}

	private final List<T> _list;
	private final List<Integer> _indices;
	private int _position = 0;

	/**
	 * @param list the list to iterate
	 * @param startIndex the index to start from
	 * @param type the order of the traversal
	 * @param wrapAround false skips indices outside the list; true wraps them around its ends, so
	 *                   every item is visited once
	 */
	public DpsIterator(List<T> list, int startIndex, TraversalType type, boolean wrapAround) {
		_list = list;

		final int size = list.size();
		final Set<Integer> indices = new LinkedHashSet<Integer>();
		// The furthest offset that still reaches an index on either side.
		final int maxOffset = wrapAround ? size : Math.max(startIndex, size - 1 - startIndex);

		for (int offset = 0; offset <= maxOffset; offset++) {
			addIndex(indices, startIndex + offset, size, wrapAround);
			addIndex(indices, startIndex - offset, size, wrapAround);
		}

		_indices = new ArrayList<Integer>(indices);
	}

	private static void addIndex(Set<Integer> indices, int index, int size, boolean wrapAround) {
		if (wrapAround && size > 0) {
			index = ((index % size) + size) % size;
		}
		if (index >= 0 && index < size) {
			indices.add(index);
		}
	}

	@Override
	public boolean hasNext() {
		return _position < _indices.size();
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return _list.get(_indices.get(_position++));
	}

	/**
	 * @return the index of the item the next call to next() returns, or -1 at the end
	 */
	public int getIndexOfNextItem() {
		return hasNext() ? _indices.get(_position) : -1;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
