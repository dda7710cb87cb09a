/*
 * A cache of site data sets kept in access order, which drops the least recently used entry once
 * the size exceeds max. Both put and get clone the set, so changes made by callers never reach the
 * stored entry. put ignores a null key or set and returns null.
 */
package com.garderel.wave;

import java.util.LinkedHashMap;
import java.util.Map;

public class SiteDataSetCache extends LinkedHashMap<String,SiteDataSet>{
	private int _max = 5000;
	public SiteDataSetCache(int max) {
		super(max, 1.0f, true); //true means access order
		_max = max;
	}
	public SiteDataSet put(String key, SiteDataSet sds){
		SiteDataSet sds2 = null;
		if( key != null && sds != null ){
			sds2 = (SiteDataSet)sds.clone();
			super.put(key,sds2);
		}
		return sds2;
	}
	public SiteDataSet get(Object item){
		SiteDataSet sds = super.get(item);
		SiteDataSet sds2 = null;
		if( sds != null ){
			sds2 = (SiteDataSet)sds.clone();
		}
		return sds2;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > _max;
	}

}
