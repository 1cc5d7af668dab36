/*
 * Exercises regularization rules against the test database and in memory: saving a rule and
 * reading it back as XML, adding and removing per-verse exceptions, looking rules up by verse,
 * user, group and visibility, and applying a list of rules to text with Regularization.regularize.
 * The rule helper stores each rule through saveNew so that lookups can find it. memoryRule builds
 * a rule that is never saved and is only handed to regularize. TestDB empties the tables around
 * each test, so each test sees only the rules it creates.
 */
package org.lanvolor.community.projects.ntmss.data;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.lanvolor.community.projects.ntmss.data.Regularization.RegularizationRule;
import org.lanvolor.sword.keys.VerseKey;

/** Regularization rules. */
public class RegularizationTest extends TestDB {

	/**
	 * Verse hash of John 1:1 as VerseKey computes it; the tests add 1 to it to get the hash of a
	 * different verse without parsing another reference.
	 */
	static final int JOHN_1_1 = new VerseKey("John.1.1").getHashNumber();

	/**
	 * Always stores options 0 and returns the copy given back by saveNew; a verse of 0 or less
	 * leaves the context verse unset, which the global rules below rely on.
	 */
	static RegularizationRule rule(String user, String group, int scope, int verse, String source, String target, int type, int visibility) {
		RegularizationRule r = new RegularizationRule();
		r.setUserID(user);
		r.setGroupName(group);
		r.setScope(scope);
		if(verse>0) r.setContextVerse(verse);
		r.setSourceWord(source);
		r.setTargetWord(target);
		r.setType(type);
		r.setVisibility(visibility);
		r.setOptions(0);
		return r.saveNew();
	}

	@Test
	public void rules() {
		// A verse-scoped spelling rule with visibility 0; after saving, the database must have
		// given it a positive id and a create date.
		RegularizationRule r = rule("alice", "ecm", RegularizationRule.SCOPE_VERSE, JOHN_1_1, "ιωαννης", "ιωανης", RegularizationRule.TYPE_SPELLING, 0);
		assertTrue(r.getRegularizationRuleID()>0);
		assertNotNull(r.getCreateDate());
		r.setComment("a & b");
		// Together the two flags must appear as options 5 in the XML below, with both codes joined
		// by |.
		r.setOptions(RegularizationRule.OPTION_IGNORE_SUPPLIED|RegularizationRule.OPTION_ONLY_NOMSAC);
		assertEquals(1, r.save(null));
		int id = (int)r.getRegularizationRuleID();
		// An exception can be set from an OSIS reference with a user and group, or from a raw
		// verse hash with null user and group.
		Regularization.setRuleException(id, "John.1.1", "alice", "ecm");
		Regularization.setRuleException(id, JOHN_1_1+1, null, null);

		String xml = RegularizationRule.getRegularizationRule(id).toFormattedXML();
		assertTrue(xml, xml.startsWith("<regularization regID=\""+id+"\" userID=\"alice\" group=\"ecm\" groupName=\"ecm\" scope=\"Verse\" visibility=\"Private\" contextVerse=\"John.1.1\" type=\"Spelling\" options=\"5\" optionsCodes=\"IGNORE_SUPPLIED|ONLY_NOMSAC\""));
		assertTrue(xml, xml.endsWith("<contextPost></contextPost><comment>a &amp; b</comment></regularization>"));
		// Fetching by id alone leaves the exceptions out of the XML.
		assertFalse(xml.contains("verseExceptions"));

		// The four-argument getter loads the exceptions for that verse, user and group, and the
		// XML then lists each one with both its reference and its hash.
		RegularizationRule withVerse = RegularizationRule.getRegularizationRule(id, "John.1.1", "alice", "ecm");
		assertTrue(withVerse.hasException("John.1.1"));
		assertTrue(withVerse.toFormattedXML().contains("<verseExceptions><verseException verse=\"John.1.1\" verseHash=\""+JOHN_1_1+"\"/></verseExceptions>"));
		// Only alice has an exception on John 1:1, so the lookup for bob reports none.
		assertFalse(RegularizationRule.getRegularizationRule(id, JOHN_1_1, "bob", null).hasException(JOHN_1_1));
		assertTrue(RegularizationRule.getRegularizationRule(id, JOHN_1_1+1, null, null).hasException(JOHN_1_1+1));
		assertNull(RegularizationRule.getRegularizationRule(id+100));

		// Deleting with user bob leaves alice's exception in place, and a lookup with null user
		// and group still finds it; deleting with null user and group then removes it.
		Regularization.deleteRuleException(id, JOHN_1_1, "bob", null);
		assertTrue(RegularizationRule.getRegularizationRule(id, JOHN_1_1, null, null).hasException(JOHN_1_1));
		Regularization.deleteRuleException(id, JOHN_1_1, null, null);
		assertFalse(RegularizationRule.getRegularizationRule(id, JOHN_1_1, null, null).hasException(JOHN_1_1));
		// Deleting the rule also leaves no row in the exception table, including the one set for
		// the second verse, which was never deleted directly.
		assertEquals(1, RegularizationRule.deleteRegularizationRule(id));
		assertNull(RegularizationRule.getRegularizationRule(id));
		assertEquals(0, r.getDataSet("SELECT * FROM REGULARIZATIONRULEEXCEPTION").size());
		// A rule with no context verse gives an empty reference, not null.
		assertEquals("", new RegularizationRule().getContextVerseOSISID());
	}

	@Test
	public void lookups() {
		// Alice gets a verse rule with visibility 1, a once rule at John 1:1 and a global rule.
		// Bob gets a verse rule at the next verse and a global rule in group igntp. With the
		// boolean flag set, only the rules saved with visibility 1 are counted.
		rule("alice", "ecm", RegularizationRule.SCOPE_VERSE, JOHN_1_1, "a", "b", 0, 1);
		rule("alice", "ecm", RegularizationRule.SCOPE_ONCE, JOHN_1_1, "c", "d", 0, 0);
		rule("bob", "ecm", RegularizationRule.SCOPE_VERSE, JOHN_1_1+1, "e", "f", 0, 1);
		RegularizationRule g1 = rule("alice", "ecm", RegularizationRule.SCOPE_GLOBAL, 0, "g", "h", 0, 0);
		rule("bob", "igntp", RegularizationRule.SCOPE_GLOBAL, 0, "i", "j", 0, 1);

		// Both of alice's John 1:1 rules match, whatever their scope, so the count is 2.
		assertEquals(2, Regularization.getRulesByVerse("alice", false, "John.1.1").length);
		assertEquals(1, Regularization.getRulesByVerse("alice", true, JOHN_1_1).length);
		assertEquals(0, Regularization.getRulesByVerse("alice", false, "John.1.1", "igntp").length);
		// A null user matches any user, but bob's verse rule sits at another verse, so the count
		// is still 2.
		assertEquals(2, Regularization.getRulesByVerse(null, false, JOHN_1_1, null).length);
		// Both global rules match; with the flag set, only bob's visibility 1 rule is left.
		assertEquals(2, Regularization.getRulesGlobal(null, false).length);
		assertEquals(1, Regularization.getRulesGlobal(null, true).length);
		assertEquals(1, Regularization.getRulesGlobal("alice", false, "ecm").length);

		int g1id = (int)g1.getRegularizationRuleID();
		// The exception on the global rule is only reported when the lookup is made for John 1:1;
		// a lookup for John 1:2 returns the rule without it.
		Regularization.setRuleException(g1id, JOHN_1_1, "alice", "ecm");
		RegularizationRule[] withException = Regularization.getRulesGlobal("alice", false, "ecm", "John.1.1");
		assertTrue(withException[0].hasException(JOHN_1_1));
		assertFalse(Regularization.getRulesGlobal("alice", false, "ecm", "John.1.2")[0].hasException(JOHN_1_1));

		// Making all of alice's ecm rules public brings her second John 1:1 rule into the flagged
		// lookup.
		Regularization.setRulesVisibility("alice", "ecm", RegularizationRule.VISIBILITY_PUBLIC);
		assertEquals(2, Regularization.getRulesByVerse("alice", true, JOHN_1_1).length);
		assertEquals("Public", Regularization.getRulesGlobal("alice", true)[0].getVisibilityText());
	}

	static RegularizationRule memoryRule(int scope, int verse, String source, String target, int type, int options) {
		RegularizationRule r = new RegularizationRule();
		r.setScope(scope);
		r.setContextVerse(verse);
		r.setSourceWord(source);
		r.setTargetWord(target);
		r.setType(type);
		r.setOptions(options);
		return r;
	}

	@Test
	public void regularize() {
		Vector<RegularizationRule> rules = new Vector<RegularizationRule>();
		rules.add(memoryRule(RegularizationRule.SCOPE_GLOBAL, 0, "ουν", "οὖν", RegularizationRule.TYPE_SPELLING, 0));
		rules.add(memoryRule(RegularizationRule.SCOPE_VERSE, JOHN_1_1, "λογος", "λόγος", RegularizationRule.TYPE_SPELLING, 0));
		// runs after the other rules, on their output
		rules.add(memoryRule(RegularizationRule.SCOPE_GLOBAL, 0, "λόγος ην", "λόγος-ἦν", RegularizationRule.TYPE_PARALLEL_SEGMENTATION, 0));
		// The abbreviation rule carries ONLY_NOMSAC.
		rules.add(memoryRule(RegularizationRule.SCOPE_GLOBAL, 0, "θς", "θεος", RegularizationRule.TYPE_ABBREVIATION, RegularizationRule.OPTION_ONLY_NOMSAC));

		// The double space collapses to one. The verse rule then turns λογος into λόγος, and the
		// segmentation rule matches λόγος ην in that output.
		assertEquals("οὖν λόγος-ἦν", Regularization.regularize(JOHN_1_1, rules, "ουν  λογος ην"));
		// At the next verse the verse rule does not fire, so λογος keeps its form and the
		// segmentation rule, written for λόγος, finds nothing.
		assertEquals("οὖν λογος ην", Regularization.regularize(JOHN_1_1+1, rules, "ουν λογος ην"));
		assertEquals("whole words only", "ουνα λογοςx", Regularization.regularize(JOHN_1_1, rules, "ουνα λογοςx"));
		// With ONLY_NOMSAC the abbreviation is expanded only where it is written with the
		// combining overline U+0305, which is dropped from the result; the bare θς stays as it is.
		assertEquals("θεος και θς", Regularization.regularize(JOHN_1_1, rules, "θ\u0305ς\u0305 και θς"));
		rules.add(memoryRule(RegularizationRule.SCOPE_GLOBAL, 0, "και", "καί", RegularizationRule.TYPE_SPELLING, 0));
		assertEquals("a word written twice", "καί καί αβρααμ", Regularization.regularize(JOHN_1_1, rules, "και και αβρααμ"));
		// the words stand for themselves, not for patterns
		rules.add(memoryRule(RegularizationRule.SCOPE_GLOBAL, 0, "ι.", "$1\\", RegularizationRule.TYPE_SPELLING, 0));
		// So ι. leaves ιν alone, and the target's $ and backslash are written out as they stand.
		assertEquals("ιν $1\\", Regularization.regularize(JOHN_1_1, rules, "ιν ι."));
		// Null text gives null and empty text gives empty.
		assertNull(Regularization.regularize(JOHN_1_1, rules, null));
		assertEquals("", Regularization.regularize(JOHN_1_1, rules, ""));
	}
}
