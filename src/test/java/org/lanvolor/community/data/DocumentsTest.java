/*
 * Unit tests for quiz and user documents built on XML blocks. They cover question ordering and
 * answers, ids set at construction, user profile fields and relationships, and birthdates stored
 * as yyyyMMdd text and read back across threads. They also check that missing or malformed values
 * are tolerated.
 */
package org.lanvolor.community.data;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.Test;
import org.lanvolor.xml.XMLBlock;

public class DocumentsTest {

	/**
	 * The questions appear out of order (order 2 comes first) so that sorting is exercised; one
	 * question marks a correct answer, and the last has answer oids "2" and "10".
	 */
	static final String SAMPLE = "<Quiz projectID=\"17\" quizSetID=\"7\" oid=\"1\"><FullName>Sample Quiz</FullName><Questions>"
			+ "<Question oid=\"3\" order=\"2\"><QuestionText>Third?</QuestionText><Answer>x</Answer></Question>"
			+ "<Question oid=\"1\" order=\"1\" subOrder=\"1\"><QuestionText>To what Greek city is Obed closely related?</QuestionText>"
			+ "<Answer>Alexandria</Answer><Answer correct=\"true\">Philippi</Answer><Answer>Ephesus</Answer></Question>"
			+ "<Question oid=\"2\" order=\"1\" subOrder=\"2\"><QuestionText>Who?</QuestionText><Answer oid=\"2\">b</Answer><Answer oid=\"10\">a</Answer></Question>"
			+ "</Questions></Quiz>";

	@Test
	public void quizQuestionsInOrderWithAnswers() {
		// Wraps the parsed root node directly.
		Quiz q = new Quiz(XMLBlock.createXMLBlock(SAMPLE).getNode());
		assertEquals("Sample Quiz", q.getFullName());
		Quiz.Question[] questions = q.getQuestions();
		assertEquals(3, questions.length);
		// order 1 twice keeps document order, then order 2
		assertEquals("1", questions[0].getID());
		assertEquals("2", questions[1].getID());
		assertEquals("3", questions[2].getID());
		assertArrayEquals(new String[] {"Alexandria", "Philippi", "Ephesus"}, questions[0].getAnswers());
		assertEquals("Philippi", questions[0].getCorrectAnswer());
		// No answer of this question carries correct="true", so the result is null.
		assertNull(questions[1].getCorrectAnswer());
		// answers sort by oid as text: "10" before "2"
		assertArrayEquals(new String[] {"a", "b"}, questions[1].getAnswers());
	}

	@Test
	public void newQuizCarriesIdsAndEmptyQuestions() {
		// The arguments are the project, quiz set and quiz ids, in that order.
		Quiz q = new Quiz("17", "7", "3");
		assertEquals("17", q.getProjectID());
		assertEquals("7", q.getQuizSetID());
		assertEquals("3", q.getID());
		assertEquals(0, q.getQuestions().length);
		// A new quiz already holds an empty Questions element, which serializes as self-closing.
		assertTrue(q.toString().contains("<Questions/>"));
	}

	@Test
	public void userProfileAndRelationships() {
		// The second argument is the user id and the first is the surrogate owner.
		User u = new User("owner", "sampleuser");
		u.setEMail("sampleuser@mail.example");
		u.setCountry("USA");
		assertEquals("sampleuser", u.getID());
		assertEquals("owner", u.getSurrogateOwner());
		assertEquals("sampleuser@mail.example", u.getEMail());
		// Calendar months count from 0; the stored text is year, month and day as yyyyMMdd.
		Calendar c = new GregorianCalendar(1970, Calendar.MARCH, 4);
		u.setBirthdate(c.getTime());
		assertTrue(u.toString().contains("<Birthdate>19700304</Birthdate>"));
		assertEquals(c.getTime(), u.getBirthdate());
		u.setRelationship("friend", User.RELATIONSHIP_SPOUSE);
		// A second call for the same user replaces the type, leaving one Relationship block that
		// carries the later type.
		u.setRelationship("friend", User.RELATIONSHIP_CHILD);
		u.setRelationshipValue("friend", "Birthdate", "20000101");
		// For a user with no relationship this creates nothing, as the null lookup below shows.
		u.setRelationshipValue("stranger", "Birthdate", "20000101");
		assertEquals(1, u.getRelationshipsBlock().getBlocks("Relationship").length);
		assertEquals("child", u.getRelationship("friend").getAttribute("type"));
		assertEquals("20000101", u.getRelationship("friend").getValue("Birthdate"));
		assertNull(u.getRelationship("stranger"));
		// main is run only to show that it does not throw.
		User.main(new String[0]);
	}

	@Test
	public void birthdatesFromSeveralThreads() throws Exception {
		final Vector<String> wrong = new Vector<String>();
		Thread[] threads = new Thread[4];
		// Four threads, each with its own User and year; any date that does not survive the round
		// trip is recorded as its stored text.
		for(int t=0; t<threads.length; t++) {
			final int year = 1950+t;
			threads[t] = new Thread() {
				public void run() {
					User u = new User("u"+year);
					for(int i=0; i<500; i++) {
						// i%12 covers every month and 1+i%28 gives days 1 to 28, which every month
						// has; for example i=13 gives month index 1 and day 14.
						Date d = new GregorianCalendar(year, i%12, 1+i%28).getTime();
						u.setBirthdate(d);
						if(!d.equals(u.getBirthdate())) wrong.add(u.getValue("Birthdate"));
					}
				}
			};
			threads[t].start();
		}
		// Joining every thread before the assert ensures all 2000 round trips have finished.
		for(Thread t : threads) t.join();
		// An empty list means no round trip in any thread came back changed.
		assertEquals(new Vector<String>(), wrong);
	}

	@Test
	public void userMissingValues() {
		// perms is not a number and Birthdate is not yyyyMMdd text, so both read as missing.
		User u = new User(XMLBlock.createXMLBlock("<User oid=\"u\" perms=\"abc\"><Birthdate>soon</Birthdate>"
				+ "<Projects><Project oid=\"Monastery\"><Level>3</Level></Project></Projects></User>").getNode());
		// Unparsable permissions give 0 rather than an exception.
		assertEquals(0, u.getPermissions());
		u.setPermissions(12);
		assertEquals(12, u.getPermissions());
		assertNull(u.getBirthdate());
		assertNull(new User().getBirthdate());
		// Project values are looked up in the Project block whose oid matches.
		assertEquals("3", u.getProjectValue(new Project("Monastery"), "Level"));
		assertNull(u.getProjectValue(new Project("Other"), "Level"));
		assertNull(u.getSurrogateOwner());
	}
}
