/*
 * Keeps a Bible position as absolute book, chapter and verse, with an optional lower and upper
 * bound that turn it into a range, and reads positions from OSIS refs, book names or prefixes,
 * short aliases and INTF ids. The BOOKS table holds names and per-chapter verse counts; the static
 * block turns the counts into the verses array, which increment, isValid and the range parser use
 * as chapter and verse limits. ParseVerseList splits a list, reads each part with readRef against
 * the end of the previous part, and adds the valid keys to a ListKey, which walks ranges with
 * getHashNumber and increment. Bounds and stored keys are copies made by position().
 */
package org.lanvolor.sword.keys;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A verse position (with optional bounds) in the KJV versification: testament 1 holds the 39 Old
 * Testament books, testament 2 the 27 New Testament books.
 */
public class VerseKey {

	/** OSIS name, English name and the verses of each chapter, in canon order. */
	static final String[][] BOOKS = {
		{"Gen", "Genesis", "31 25 24 26 32 22 24 22 29 32 32 20 18 24 21 16 27 33 38 18 34 24 20 67 34 35 46 22 35 43 55 32 20 31 29 43 36 30 23 23 57 38 34 34 28 34 31 22 33 26"},
		{"Exod", "Exodus", "22 25 22 31 23 30 25 32 35 29 10 51 22 31 27 36 16 27 25 26 36 31 33 18 40 37 21 43 46 38 18 35 23 35 35 38 29 31 43 38"},
		{"Lev", "Leviticus", "17 16 17 35 19 30 38 36 24 20 47 8 59 57 33 34 16 30 37 27 24 33 44 23 55 46 34"},
		{"Num", "Numbers", "54 34 51 49 31 27 89 26 23 36 35 16 33 45 41 50 13 32 22 29 35 41 30 25 18 65 23 31 40 16 54 42 56 29 34 13"},
		{"Deut", "Deuteronomy", "46 37 29 49 33 25 26 20 29 22 32 32 18 29 23 22 20 22 21 20 23 30 25 22 19 19 26 68 29 20 30 52 29 12"},
		{"Josh", "Joshua", "18 24 17 24 15 27 26 35 27 43 23 24 33 15 63 10 18 28 51 9 45 34 16 33"},
		{"Judg", "Judges", "36 23 31 24 31 40 25 35 57 18 40 15 25 20 20 31 13 31 30 48 25"},
		{"Ruth", "Ruth", "22 23 18 22"},
		{"1Sam", "1 Samuel", "28 36 21 22 12 21 17 22 27 27 15 25 23 52 35 23 58 30 24 42 15 23 29 22 44 25 12 25 11 31 13"},
		{"2Sam", "2 Samuel", "27 32 39 12 25 23 29 18 13 19 27 31 39 33 37 23 29 33 43 26 22 51 39 25"},
		{"1Kgs", "1 Kings", "53 46 28 34 18 38 51 66 28 29 43 33 34 31 34 34 24 46 21 43 29 53"},
		{"2Kgs", "2 Kings", "18 25 27 44 27 33 20 29 37 36 21 21 25 29 38 20 41 37 37 21 26 20 37 20 30"},
		{"1Chr", "1 Chronicles", "54 55 24 43 26 81 40 40 44 14 47 40 14 17 29 43 27 17 19 8 30 19 32 31 31 32 34 21 30"},
		{"2Chr", "2 Chronicles", "17 18 17 22 14 42 22 18 31 19 23 16 22 15 19 14 19 34 11 37 20 12 21 27 28 23 9 27 36 27 21 33 25 33 27 23"},
		{"Ezra", "Ezra", "11 70 13 24 17 22 28 36 15 44"},
		{"Neh", "Nehemiah", "11 20 32 23 19 19 73 18 38 39 36 47 31"},
		{"Esth", "Esther", "22 23 15 17 14 14 10 17 32 3"},
		{"Job", "Job", "22 13 26 21 27 30 21 22 35 22 20 25 28 22 35 22 16 21 29 29 34 30 17 25 6 14 23 28 25 31 40 22 33 37 16 33 24 41 30 24 34 17"},
		{"Ps", "Psalms", "6 12 8 8 12 10 17 9 20 18 7 8 6 7 5 11 15 50 14 9 13 31 6 10 22 12 14 9 11 12 24 11 22 22 28 12 40 22 13 17 13 11 5 26 17 11 9 14 20 23 19 9 6 7 23 13 11 11 17 12 8 12 11 10 13 20 7 35 36 5 24 20 28 23 10 12 20 72 13 19 16 8 18 12 13 17 7 18 52 17 16 15 5 23 11 13 12 9 9 5 8 28 22 35 45 48 43 13 31 7 10 10 9 8 18 19 2 29 176 7 8 9 4 8 5 6 5 6 8 8 3 18 3 3 21 26 9 8 24 13 10 7 12 15 21 10 20 14 9 6"},
		{"Prov", "Proverbs", "33 22 35 27 23 35 27 36 18 32 31 28 25 35 33 33 28 24 29 30 31 29 35 34 28 28 27 28 27 33 31"},
		{"Eccl", "Ecclesiastes", "18 26 22 16 20 12 29 17 18 20 10 14"},
		{"Song", "Song of Solomon", "17 17 11 16 16 13 13 14"},
		{"Isa", "Isaiah", "31 22 26 6 30 13 25 22 21 34 16 6 22 32 9 14 14 7 25 6 17 25 18 23 12 21 13 29 24 33 9 20 24 17 10 22 38 22 8 31 29 25 28 28 25 13 15 22 26 11 23 15 12 17 13 12 21 14 21 22 11 12 19 12 25 24"},
		{"Jer", "Jeremiah", "19 37 25 31 31 30 34 22 26 25 23 17 27 22 21 21 27 23 15 18 14 30 40 10 38 24 22 17 32 24 40 44 26 22 19 32 21 28 18 16 18 22 13 30 5 28 7 47 39 46 64 34"},
		{"Lam", "Lamentations", "22 22 66 22 22"},
		{"Ezek", "Ezekiel", "28 10 27 17 17 14 27 18 11 22 25 28 23 23 8 63 24 32 14 49 32 31 49 27 17 21 36 26 21 26 18 32 33 31 15 38 28 23 29 49 26 20 27 31 25 24 23 35"},
		{"Dan", "Daniel", "21 49 30 37 31 28 28 27 27 21 45 13"},
		{"Hos", "Hosea", "11 23 5 19 15 11 16 14 17 15 12 14 16 9"},
		{"Joel", "Joel", "20 32 21"},
		{"Amos", "Amos", "15 16 15 13 27 14 17 14 15"},
		{"Obad", "Obadiah", "21"},
		{"Jonah", "Jonah", "17 10 10 11"},
		{"Mic", "Micah", "16 13 12 13 15 16 20"},
		{"Nah", "Nahum", "15 13 19"},
		{"Hab", "Habakkuk", "17 20 19"},
		{"Zeph", "Zephaniah", "18 15 20"},
		{"Hag", "Haggai", "15 23"},
		{"Zech", "Zechariah", "21 13 10 14 11 15 14 23 17 12 17 14 9 21"},
		{"Mal", "Malachi", "14 17 18 6"},
		{"Matt", "Matthew", "25 23 17 25 48 34 29 34 38 42 30 50 58 36 39 28 27 35 30 34 46 46 39 51 46 75 66 20"},
		{"Mark", "Mark", "45 28 35 41 43 56 37 38 50 52 33 44 37 72 47 20"},
		{"Luke", "Luke", "80 52 38 44 39 49 50 56 62 42 54 59 35 35 32 31 37 43 48 47 38 71 56 53"},
		{"John", "John", "51 25 36 54 47 71 53 59 41 42 57 50 38 31 27 33 26 40 42 31 25"},
		{"Acts", "Acts", "26 47 26 37 42 15 60 40 43 48 30 25 52 28 41 40 34 28 41 38 40 30 35 27 27 32 44 31"},
		{"Rom", "Romans", "32 29 31 25 21 23 25 39 33 21 36 21 14 23 33 27"},
		{"1Cor", "1 Corinthians", "31 16 23 21 13 20 40 13 27 33 34 31 13 40 58 24"},
		{"2Cor", "2 Corinthians", "24 17 18 18 21 18 16 24 15 18 33 21 14"},
		{"Gal", "Galatians", "24 21 29 31 26 18"},
		{"Eph", "Ephesians", "23 22 21 32 33 24"},
		{"Phil", "Philippians", "30 30 21 23"},
		{"Col", "Colossians", "29 23 25 18"},
		{"1Thess", "1 Thessalonians", "10 20 13 18 28"},
		{"2Thess", "2 Thessalonians", "12 17 18"},
		{"1Tim", "1 Timothy", "20 15 16 16 25 21"},
		{"2Tim", "2 Timothy", "18 26 17 22"},
		{"Titus", "Titus", "16 15 15"},
		{"Phlm", "Philemon", "25"},
		{"Heb", "Hebrews", "14 18 19 16 14 20 28 13 28 39 40 29 25"},
		{"Jas", "James", "27 26 18 17 20"},
		{"1Pet", "1 Peter", "25 25 22 19 14"},
		{"2Pet", "2 Peter", "21 22 18"},
		{"1John", "1 John", "10 29 24 21 21"},
		{"2John", "2 John", "13"},
		{"3John", "3 John", "14"},
		{"Jude", "Jude", "25"},
		{"Rev", "Revelation of John", "20 29 22 11 14 17 17 13 21 11 19 17 18 20 8 21 18 24 21 15 27 21"},
	};
	/**
	 * Absolute books 1-39 are testament 1 and the rest are testament 2; getTestament, getBook,
	 * setTestament and INTF ids all rely on this split.
	 */
	static final int OT_BOOKS = 39;
	/** Short names of the INTF site that are not OSIS names or prefixes of names. */
	static final String[][] ALIASES = { {"mt", "Matt"}, {"mk", "Mark"}, {"lk", "Luke"} };
	/**
	 * verses[b][c] is the verse count of chapter c+1 in absolute book b+1.
	 */
	static int[][] verses = new int[BOOKS.length][];
	static {
		for(int b=0; b<BOOKS.length; b++) {
			// A one-chapter entry such as Obad's "21" becomes a one-element array, so chapters(31)
			// is 1 and lastVerse(31, 1) is 21.
			String[] c = BOOKS[b][2].split(" ");
			verses[b] = new int[c.length];
			for(int i=0; i<c.length; i++) verses[b][i] = Integer.parseInt(c[i]);
		}
	}

	/**
	 * The B number is the book within the key's current testament, not the absolute book.
	 */
	private static final Pattern INTF_ID = Pattern.compile("^[Bb](\\d+)[Kk](\\d+)[Vv](\\d+)$");
	/**
	 * Group 1 is a book name with an optional leading 1-4 and further words, as "Song of Solomon";
	 * group 2 is the chapter and group 3 the verse, split by ':' or '.'. "John 3:16" and
	 * "John.3.16" both give John, 3, 16.
	 */
	private static final Pattern REF = Pattern.compile("^((?:[1-4]\\s*)?[A-Za-z]+(?:\\s+[A-Za-z]+)*)\\.?\\s*(?:(\\d+)(?:\\s*[:.]\\s*(\\d+))?)?$");
	/**
	 * Bare numbers, "5" or "5:3", are read only against a context.
	 */
	private static final Pattern NUMBERS = Pattern.compile("^(\\d+)(?:\\s*[:.]\\s*(\\d+))?$");

	/** Absolute book (1-66), chapter and verse. */
	int book = 1, chapter = 1, verse = 1;
	/**
	 * When true, chapter 0 and verse 0 are positions for increment and isValid.
	 */
	boolean intros = false;
	String versificationSystem = "KJV";
	/**
	 * These are null unless a range is set; the getters then fall back to the key's own position,
	 * so an unbounded key acts as a one-verse range.
	 */
	VerseKey lowerBound = null, upperBound = null;

	public VerseKey() {
	}

	public VerseKey(String text) {
		setText(text);
	}

	public VerseKey(int hash) {
		setHashNumber(hash);
	}

	public VerseKey(ListKey list) {
		copyFrom(list);
	}

	public void setVersificationSystem(String name) {
		versificationSystem = name;
	}

	public void setIntros(boolean intros) {
		this.intros = intros;
	}

	public int getTestament() {
		return book>OT_BOOKS ? 2 : 1;
	}

	/** Keeps the book number within the testament. */
	public void setTestament(int testament) {
		int b = getBook();
		// Absolute book 43 (book 4 of testament 2) with setTestament(1) gives min(4, 39) = 4;
		// absolute book 5 with setTestament(2) gives 39 + min(5, 27) = 44.
		book = testament==2 ? OT_BOOKS+Math.min(b, BOOKS.length-OT_BOOKS) : Math.min(b, OT_BOOKS);
	}

	/** The book's number within its testament. */
	public int getBook() {
		return book>OT_BOOKS ? book-OT_BOOKS : book;
	}

	public int getHashNumber() {
		// John 3:16 packs to 43003016, so comparing these numbers compares positions in canon
		// order.
		return book*1000000+chapter*1000+verse;
	}

	public void setHashNumber(int hash) {
		// This is the inverse of getHashNumber; the bounds are left as they were.
		book = hash/1000000;
		chapter = (hash/1000)%1000;
		verse = hash%1000;
	}

	public String getOSISRef() {
		// book must be 1-66, otherwise the array index throws.
		return BOOKS[book-1][0]+"."+chapter+"."+verse;
	}

	public String toString() {
		return isBoundSet() ? getLowerBound().getOSISRef()+"-"+getUpperBound().getOSISRef() : getOSISRef();
	}

	static int chapters(int book) {
		return verses[book-1].length;
	}

	static int lastVerse(int book, int chapter) {
		// Chapter 0 has no verses, so with intros a key on chapter 0 is valid only on verse 0.
		return chapter<1 ? 0 : verses[book-1][chapter-1];
	}

	/** Moves to the next position; with intros, chapter and verse 0 are positions too. */
	public void increment() {
		int first = intros ? 0 : 1;
		// With intros, 1:0 moves to 1:1, and chapter 0 moves to 1:0 because lastVerse is 0. At the
		// last verse of Rev, no branch applies and the key stays put.
		if(verse<lastVerse(book, chapter)) verse++;
		else if(chapter<chapters(book)) {
			chapter++;
			verse = first;
		}
		else if(book<BOOKS.length) {
			book++;
			chapter = verse = first;
		}
	}

	public boolean equals(Object o) {
		// Only positions are compared; bounds, intros and versification are ignored.
		return (o instanceof VerseKey) && ((VerseKey)o).getHashNumber()==getHashNumber();
	}

	public int hashCode() {
		return getHashNumber();
	}

	/**
	 * Returns a copy without bounds, so a stored or returned key cannot change this key's bounds.
	 */
	VerseKey position() {
		VerseKey k = new VerseKey();
		k.book = book;
		k.chapter = chapter;
		k.verse = verse;
		k.intros = intros;
		k.versificationSystem = versificationSystem;
		return k;
	}

	public void setLowerBound(VerseKey k) {
		lowerBound = k.position();
	}

	public void setUpperBound(VerseKey k) {
		upperBound = k.position();
	}

	public boolean isBoundSet() {
		// A key with one bound set still counts as a range; the missing end falls back to the
		// key's own position.
		return lowerBound!=null || upperBound!=null;
	}

	public VerseKey getLowerBound() {
		return lowerBound!=null ? lowerBound.position() : position();
	}

	public VerseKey getUpperBound() {
		return upperBound!=null ? upperBound.position() : position();
	}

	/** Takes the list's current verse. */
	public void copyFrom(ListKey list) {
		// getCurrent is null before setPosition or past the end of the list; in that case this key
		// keeps its position and bounds.
		VerseKey k = list.getCurrent();
		if(k!=null) setHashNumber(k.getHashNumber());
	}

	/** The absolute book a name, OSIS name, short name or prefix of one names, or -1. */
	static int findBook(String name) {
		// Whitespace is dropped and case ignored, so "1 john" matches "1John" and "Song of
		// Solomon" matches too.
		String n = name.replaceAll("\\s", "").toLowerCase();
		for(String[] a : ALIASES) if(a[0].equals(n)) return findBook(a[1]);
		for(int b=0; b<BOOKS.length; b++) {
			if(BOOKS[b][0].toLowerCase().equals(n) || BOOKS[b][1].replaceAll("\\s", "").toLowerCase().equals(n)) return b+1;
		}
		// Exact matches win; otherwise the first prefix in canon order wins, so "Jo" gives 6
		// (Josh) while "Joh" gives 43 (John).
		for(int b=0; b<BOOKS.length; b++) {
			if(BOOKS[b][0].toLowerCase().startsWith(n) || BOOKS[b][1].replaceAll("\\s", "").toLowerCase().startsWith(n)) return b+1;
		}
		return -1;
	}

	/**
	 * Reads {book, chapter, verse} with -1 for a missing chapter or verse; with a context, a text
	 * naming no book takes the context's book, and a lone number its chapter too.
	 */
	static int[] readRef(String text, VerseKey context) {
		text = text.trim();
		Matcher m = NUMBERS.matcher(text);
		// Without a context, bare numbers fall through to REF, which needs a book name, so they
		// throw.
		if(context!=null && m.matches()) {
			// With context John 3:16, "5" gives John 3:5 and "5:3" gives John 5:3.
			if(m.group(2)==null) return new int[] {context.book, context.chapter, Integer.parseInt(m.group(1))};
			return new int[] {context.book, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
		}
		m = REF.matcher(text);
		int b = m.matches() ? findBook(m.group(1)) : -1;
		if(b<0) throw new IllegalArgumentException("No book named in: "+text);
		return new int[] {b, m.group(2)==null ? -1 : Integer.parseInt(m.group(2)), m.group(3)==null ? -1 : Integer.parseInt(m.group(3))};
	}

	/** Reads OSIS refs, names and prefixes with chapter and verse, and INTF ids such as B04K1V1. */
	public void setText(String text) {
		// A parsed text is a single position, so old bounds are dropped first.
		lowerBound = upperBound = null;
		Matcher m = INTF_ID.matcher(text.trim());
		int[] r;
		if(m.matches()) {
			int b = Integer.parseInt(m.group(1));
			// The testament is the key's own before parsing: a new key (Genesis) reads B04K1V1 as
			// book 4, Numbers, while a key in testament 2 reads it as 43, John.
			r = new int[] {getTestament()==2 ? OT_BOOKS+b : b, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
			// Only the book is range-checked here; the chapter and verse are taken as given.
			if(b<1 || r[0]>(getTestament()==2 ? BOOKS.length : OT_BOOKS)) throw new IllegalArgumentException("No such book: "+text);
		}
		else r = readRef(text, null);
		book = r[0];
		// A missing chapter or verse becomes 1, so "John" sets John 1:1.
		chapter = r[1]<0 ? 1 : r[1];
		verse = r[2]<0 ? 1 : r[2];
	}

	boolean isValid() {
		int first = intros ? 0 : 1;
		return book>=1 && book<=BOOKS.length && chapter>=first && chapter<=chapters(book) && verse>=first && verse<=lastVerse(book, chapter);
	}

	/**
	 * Parses references split on ';' or ','. A verse gives a key; a range, a chapter or a book
	 * gives a bounded key. Unreadable parts are skipped.
	 */
	public ListKey ParseVerseList(String list, String context, boolean expandRange) {
		ListKey retVal = new ListKey();
		// context sets the book and chapter that bare numbers refer to; if context is null or
		// unreadable, the exception is swallowed and previous stays on this key's position.
		VerseKey previous = position();
		try {
			previous.setText(context);
		} catch(Exception e) {}
		// "John 3:16, 18" reads 18 as John 3:18, because previous ends at John 3:16.
		for(String part : list.split("[;,]")) {
			if(part.trim().length()<1) continue;
			try {
				// A part that starts with '-' is read whole, fails in readRef and is skipped.
				int dash = part.indexOf('-');
				int[] a = readRef(dash>0 ? part.substring(0, dash) : part, previous);
				VerseKey lower = position();
				lower.lowerBound = lower.upperBound = null;
				lower.book = a[0];
				lower.chapter = a[1]<0 ? 1 : a[1];
				lower.verse = a[2]<0 ? 1 : a[2];
				// The upper end is read against lower, so "John 3:16-18" ends at John 3:18 and
				// "John 3:16-4:2" ends at John 4:2.
				int[] b = dash>0 ? readRef(part.substring(dash+1), lower) : a;
				VerseKey upper = lower.position();
				upper.book = b[0];
				// A missing chapter or verse widens to the end: "John" runs from 1:1 to 21:25, and
				// "John 3" from 3:1 to 3:36.
				upper.chapter = b[1]<0 ? chapters(b[0]) : b[1];
				upper.verse = b[2]<0 ? lastVerse(b[0], upper.chapter) : b[2];
				// Parts outside the tables or with a reversed range are dropped silently.
				if(!lower.isValid() || !upper.isValid() || upper.getHashNumber()<lower.getHashNumber()) continue;
				// A single verse stays unbounded, but a dash that collapses to one verse, as in
				// "John 3:16-16", still gets bounds.
				if(!lower.equals(upper) || dash>0) {
					lower.setLowerBound(lower);
					lower.setUpperBound(upper);
				}
				retVal.add(lower);
				// Bare numbers in the next part continue from this part's end: "Matt 5:1-10, 12"
				// gives Matt 5:12.
				previous = upper;
			} catch(Exception e) {}
		}
		return retVal;
	}
}
