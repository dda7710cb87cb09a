/*
 * Groups incoming samples into channels keyed by each item's key string and attaches comments to
 * the channel that last received a sample. Channel sets go to every channel whose station identity
 * has an entry in them. Writing rebuilds the channel sets from current channels, writes each
 * channel, then writes the sets. Inserts are synchronized; write is not.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/* A mapping of string keys to SudsChannel objects. Also performs the accumulation role of
 collecting  individual Suds samples into channels and writes them all out.
 */

public class SudsHash extends HashMap<String, SudsChannel> {
	private SudsChannel fMostRecentChannel = null;
	public SUDS_COMMENT fComment = null;
	private final Chansets fChansets = new Chansets();

	public synchronized SudsChannel get(NamedSuds key) {
		String keyString = key.toKeyString();
		return get(keyString);
	}

	public synchronized void insert(SUDS_CHANSET chanset) {
		fChansets.insert(chanset);
		for (SudsChannel sudchan : values()) {
			SUDS_STATIDENT statident = sudchan.fStatident;
			CHANSETENTRY entry = chanset.getEntry(statident);
			if (entry != null) {
				sudchan.insert(chanset);
			}
		}
	}
	public synchronized void insert(NamedSuds item) {
		SudsChannel sc = this.get(item);
		if (sc == null) {
			String key = item.toKeyString();
			sc = new SudsChannel();
			sc.insert(item);
			this.put(key, sc);
		} else {
			sc.insert(item);
		}
		fMostRecentChannel = sc;
	}

	/**
	 * Before any sample arrives, the comment is only kept in fComment and a message is printed.
	 */
	public synchronized void insert(SUDS_COMMENT item) {
		fComment = item;
		if(fMostRecentChannel != null ) {
			fMostRecentChannel.insert(item);
		} else {
			System.out.println("Null fMostRecentChannel!");
		}
	}

	public void write(OutputStream os) throws IOException {
		// The minimum is taken before the 'G' skip, so skipped channels count: channels 3 and 1
		// give 1.
		short firstChannel = 9999;
		// Cleared so only groups built from the channels below are written.
		fChansets.clear();
		for ( SudsChannel chan : this.values()) {
			if (firstChannel > chan.fStationcomp.channel) {
				firstChannel = chan.fStationcomp.channel;
			}
			String groupName = chan.getGroupName();
			if (chan.fStatident.component == 'G')
				continue;
			this.fChansets.insert(groupName, chan.fStatident);
			chan.write(os);
		}

		fChansets.write(os, firstChannel);
	}
}
