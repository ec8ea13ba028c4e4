package jp.co.sylalio.bepal.android.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for collections.
 */
public class CollectionUtils {

	/**
	 * Returns a new, changeable set of the array's values; later changes to the array do not show
	 * in it, so callers may change the array while they iterate the set.
	 */
	public static <T> Set<T> sparseArrayToSet(SparseArray<T> sparseArray) {
		final Set<T> set = new HashSet<T>();
		for (int i = 0; i < sparseArray.size(); i++) {
			set.add(sparseArray.valueAt(i));
		}
		return set;
	}
}
