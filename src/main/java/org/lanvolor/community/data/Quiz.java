/*
 * Wraps a quiz XML document whose root carries project, quiz set and quiz ids as attributes and
 * holds a Questions block of Question elements, each with question text and answers. Each id
 * setter writes both the attribute and the matching document key slot, and init re-derives the key
 * slots from the attributes at the end of every constructor. Readers get questions and answers
 * back sorted by attribute strings, with ties keeping document order.
 */
package org.lanvolor.community.data;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.lanvolor.xml.XMLBlock;
import org.lanvolor.xml.XMLDataElement;
import org.lanvolor.xml.XMLObject;
import org.w3c.dom.Node;

/**
 * Wrapper around a Quiz XML document, accessed through the XMLObject class.
 *
 * Sample document:
<Quiz projectID="17" quizSetID="7" oid="1">
  <FullName>Sample Quiz</FullName> 
  <Questions>
    <Question oid="1" type="sentia-multiplechoice" order="1" subOrder="1">
      <QuestionText>To what Greek city is Obed closely related?</QuestionText>
      <Answer>Alexandria</Answer>
      <Answer correct="true">Philippi</Answer>
      <Answer>Ephesus</Answer>
      <Answer>Ashdod</Answer>
      <Answer>Thessalonica</Answer>
    </Question>
    <Question oid="2" type="sentia-multiplechoice" order="1" subOrder="2">
      <QuestionText>Who were the occupants of the city when he lived there?</QuestionText>
      <Answer>Philistines</Answer>
      <Answer correct="true">Romans</Answer>
      <Answer>Greeks</Answer>
    </Question>
  </Questions>
</Quiz>
 *
 */
public class Quiz extends org.lanvolor.xml.XMLObject {

	private static final long serialVersionUID = -8454929679492675195L;

	public Quiz(XMLObject block) {
		super(block);
		init();
	}
	
	/**
	 * The id setters already fill key slots 3 to 5; init then rewrites them from the same
	 * attributes, so the values agree.
	 */
	public Quiz(String projectID,String quizSetID,String quizID) {
		super(XMLBlock.createXMLBlock("<Quiz></Quiz>"));
		setProjectID(projectID);
		setQuizSetID(quizSetID);
		setID(quizID);
		init();
	}
	
	public Quiz(Node node) {
		super(node);
		init();
	}
	
	/**
	 * Slots 1 and 2 hold fixed labels and slots 3 to 5 the project, quiz set and quiz ids. Ending
	 * with getQuestionsBlock brings a Questions block into being before getQuestions needs it.
	 */
	private void init()
	{
        // document keys
        setKey(1,"projects");
        setKey(3,getProjectID());
        setKey(2,"quizzes");
        setKey(4,getQuizSetID());
        setKey(5,getID());
    	getQuestionsBlock();
	}
	
    public void setProjectID(String projectID) {
    		setAttribute("projectID",projectID);
        setKey(3,projectID);
    }

    public String getProjectID() {
        return getAttribute("projectID");
    }

    public void setQuizSetID(String quizSetID) {
		setAttribute("quizSetID",quizSetID);
	    setKey(4,quizSetID);
    }

    public String getQuizSetID() {
        return getAttribute("quizSetID");
    }

    public void setID(String ID) {
		setAttribute("oid",ID);
        setKey(5,ID);
    }

    public String getID() {
        return getAttribute("oid");
    }

    /**
     * Falls back to createBlock when getBlock finds no Questions child.
     */
    protected XMLBlock getQuestionsBlock() {
    	XMLBlock questions = getBlock("Questions");
    	if(questions==null) {
    		questions = createBlock("Questions");
    	}
    	return questions;
    }

    public static class Question extends XMLBlock {

		private static final long serialVersionUID = -2577529302855014324L;

		public Question(Node n) {
    		super(n);
    	}
    	
    	public String getQuestionText() {
    		return getValue("QuestionText");
    	}
    	
    	public String[] getAnswers() {
    		Vector<String> retVal = new Vector<String>();
    		XMLBlock[] answers = getBlocks("Answer");
    	    // Answers are ordered by their oid attribute as strings, a missing oid counting as the
    	    // empty string and so sorting first; string order puts "10" before "2". Arrays.sort on
    	    // objects is stable, so answers with equal or absent oids, as in the sample, keep
    	    // document order.
    	    Arrays.sort(answers,new Comparator<XMLBlock>() {
    	      public int compare(XMLBlock o1,XMLBlock o2) {

    	        String order1 = o1.getAttribute("oid");
    	        String order2 = o2.getAttribute("oid");

    	        if(order1==null) order1 = "";
    	        if(order2==null) order2 = "";

    	        return order1.compareTo(order2);
    	      }
    	    });
    	    for(XMLBlock a : answers) {
    	    	XMLDataElement de = new XMLDataElement(a);
    	    	retVal.add(de.getText());
    	    }
    		return retVal.toArray(new String[]{});
    	}
    	
    	public String getID() {
    		return getAttribute("oid");
    	}
    	
    	/**
    	 * Returns the text of the first Answer whose correct attribute is exactly "true"; "TRUE"
    	 * or "1" do not match, and null comes back when no answer is marked.
    	 */
    	public String getCorrectAnswer() {

    		XMLBlock[] answers = getBlocks("Answer");
    	    for(XMLBlock a : answers) {
    	    	if("true".equals(a.getAttribute("correct"))) {
        	    	XMLDataElement de = new XMLDataElement(a);
        	    	return de.getText();
    	    	}
    	    }
    		return null;
    	}
    }
    
    public Question[] getQuestions() {
    	Question[] questions = (Question[])getQuestionsBlock().getBlocks("Question", Question.class);
	    // Questions are ordered by the order attribute compared as strings, so order="10" sorts
	    // before order="9", and subOrder is not consulted. In the sample both questions have
	    // order="1", so the stable sort leaves them in document order.
	    Arrays.sort(questions,new Comparator<Question>() {
	      public int compare(Question o1,Question o2) {

	        String order1 = o1.getAttribute("order");
	        String order2 = o2.getAttribute("order");

	        if(order1==null) order1 = "";
	        if(order2==null) order2 = "";

	        return order1.compareTo(order2);
	      }
	    });
	    return questions;
    }

    public void setFullName(String fullName) {
    	setValue("FullName",fullName);
    }

    public String getFullName() {
    	return getValue("FullName");
    }

    /**
     * anchorPoint and lessonRange are kept as plain child element values, with no parsing.
     */
    public void setAnchorPoint(String anchorPoint) {
    	setValue("anchorPoint",anchorPoint);
    }

    public String getAnchorPoint() {
    	return getValue("anchorPoint");
    }

    public void setLessonRange(String lessonRange) {
    	setValue("lessonRange",lessonRange);
    }

    public String getLessonRange() {
    	return getValue("lessonRange");
    }
    
}
