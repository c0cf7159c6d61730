// Stand-in for the Android support library's ArraySet, which its r7 release lacks: a set kept in
// an array list, for the few items that the app tracks.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
	private final ArrayList<E> items = new ArrayList<E>();

	@Override
	public boolean add(E item) {
		// Linear scan; the library ArraySet binary-searches hash codes.
		if (this.items.contains(item)) {
			return false;
		}
		return this.items.add(item);
	}

	@Override
	public Iterator<E> iterator() {
		return this.items.iterator();
	}

	@Override
	public int size() {
		return this.items.size();
	}
}
