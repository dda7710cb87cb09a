package com.garderel.util;

import java.util.ArrayList;

/**
 * This is an object for managing a list of objects
 * sorted by a key using a binary search.
 */
public class SortedArrayList<T> extends ArrayList<T>
{
	/**
	 * Constructs an empty list with at least the specified initial capacity.
	 */
	public SortedArrayList(int initialCapacity)
	{
		super(initialCapacity);
	}

	public SortedArrayList()
	{
		super();
	}

	//_________________________________________________________________
	/** Adds an objects in sorted order. 
	 * A binary search is used to insert the object
	 * in order.
	 */
	public synchronized void addSorted(T obj) 
	{
		// findBigger returns -1 to append when obj compares above the last element, and 0 when
		// below the first.
		ensureCapacity(size() + 1);
		int index = findBigger(obj);
		if (index >= 0) add(index,obj);
		else add(obj);
	}
	//_________________________________________________________________
	/** Comparison operator to pass to findBigger(Object obj).
	 * Override this in subclasses of SortedArrayList.
	 */
	protected int compare(Object obj1, Object obj2)
	{
		// Always -1, so without an override each addSorted puts the new element at index 0,
		// reversing insertion order.
		System.out.println("Huh? why compare here?");
		return -1;
	}
	//_________________________________________________________________
	/** Find the index of an object that is just 
	 * bigger than obj.
	 * obj comes earlier in the list.
	 */
	int findBigger(Object obj)
	{
		if (!isEmpty()) {
			if (compare(obj,get(size()-1)) > 0) return -1;
			if (compare(obj,get(0)) < 0) return 0;
			return findBigger(obj,0,size()-1);
		}
		else return -1;
	}
	//_________________________________________________________________
	int findBigger(Object obj, int lo, int hi)
	{
		if (lo==hi) return lo;
		// Example: lo 0 and hi 4 give mid 2. When hi = lo + 1, mid equals lo and hi is returned.
		int mid = (hi+lo)/2;
		if (compare(obj,get(mid)) < 0) return findBigger(obj,lo,mid); 
		else if (mid != lo) return findBigger(obj,mid,hi);
		else return hi; //lo==mid check

	}

	//_________________________________________________________________
	public void resort()
	{
		// A shallow copy of the list. Every element is re-inserted, so a changed compare() takes
		// effect.
		SortedArrayList<T> v = (SortedArrayList<T>)clone();
		clear();
		for(T v1: v) {
			addSorted(v1);
		}
	}
	//_________________________________________________________________
	@Override
	public String toString()
	{
		String s = "----- " + size() + " elements\n";
		for(T t: this) {
			s += t.toString() + "\n";
		}
		s += "=====";
		return s;
	}
	//_________________________________________________________________
	/**
	 * The object with the sorted key 
	 * @return the first element (with the lowest sorted key)
	 * from the list.  If size() == 0 then null is returned.
	 */
	public T first()
	{
		int sz = size();
		if (sz > 0) return get(0);
		else return null;
	}
	//_________________________________________________________________
	/**
	 * The object with the sorted key 
	 * @return the last element (with the highest sorted key)
	 * from the list.  If size() == 0 then null is returned.
	 */
	public T last()
	{
		int sz = size();
		if (sz > 0) return get(size()-1);
		else return null;
	}
	//_________________________________________________________________
}
