package org.lanvolor.sword.keys;

import java.util.Vector;

/**
 * A list of verse keys, single verses or bounded ranges, that can be walked verse by verse.
 */
public class ListKey {

	private Vector<VerseKey> elements = new Vector<VerseKey>();
	private int index = 0;
	private VerseKey current = null;

	public void add(VerseKey key) {
		VerseKey k = key.position();
		if(key.isBoundSet()) {
			k.setLowerBound(key.getLowerBound());
			k.setUpperBound(key.getUpperBound());
		}
		elements.add(k);
	}

	public int getCount() {
		return elements.size();
	}

	public VerseKey getElement(int i) {
		return elements.get(i);
	}

	/** Position 1 is the first verse of the first element. */
	public void setPosition(int position) {
		index = position-1;
		current = index>=0 && index<elements.size() ? elements.get(index).getLowerBound() : null;
	}

	/** The next verse of the current range, then the first verse of the next element. */
	public void increment() {
		if(current==null) return;
		if(current.getHashNumber()<elements.get(index).getUpperBound().getHashNumber()) current.increment();
		else setPosition(index+2);
	}

	/** 0 while on a verse; non-zero once past the end or when empty. */
	public int popError() {
		return current==null ? 1 : 0;
	}

	VerseKey getCurrent() {
		return current;
	}

	/** Elements joined by "; ", as "Matt 5:1", "Matt 5:1-23", "John 1:1-2:5" or "Matt 28:20-Mark 1:3". */
	public String getShortRangeText() {
		StringBuffer retVal = new StringBuffer();
		for(VerseKey k : elements) {
			VerseKey lo = k.getLowerBound(), hi = k.getUpperBound();
			if(retVal.length()>0) retVal.append("; ");
			retVal.append(VerseKey.BOOKS[lo.book-1][0]+" "+lo.chapter+":"+lo.verse);
			if(lo.equals(hi)) continue;
			retVal.append("-");
			if(hi.book!=lo.book) retVal.append(VerseKey.BOOKS[hi.book-1][0]+" ");
			if(hi.book!=lo.book || hi.chapter!=lo.chapter) retVal.append(hi.chapter+":");
			retVal.append(hi.verse);
		}
		return retVal.toString();
	}
}
