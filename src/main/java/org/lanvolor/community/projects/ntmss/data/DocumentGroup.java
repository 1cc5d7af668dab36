package org.lanvolor.community.projects.ntmss.data;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.lanvolor.data.DataObject;

/**
 * A document group row together with the documents linked to it through DOCUMENTGROUPDOCUMENT. The
 * linked documents are filled in by addChild while query rows are read, and are not saved back by
 * save().
 */
public class DocumentGroup extends DataObject<DocumentGroup>
{
  private static final long serialVersionUID = -7036717085446128875L;

  /**
   * The LEFT JOINs give one row per linked document. A group with no links still gives one row,
   * with DOCUMENTID null. PAGECOUNT counts PAGE rows per document and is 0 when there are none.
   */
  private static String LOOKUP = "SELECT *, (SELECT COUNT(1) FROM PAGE P WHERE P.DOCUMENTID=D.DOCUMENTID) AS PAGECOUNT FROM DOCUMENTGROUP DG LEFT JOIN DOCUMENTGROUPDOCUMENT DGD ON DGD.DOCUMENTGROUPID=DG.DOCUMENTGROUPID LEFT JOIN DOCUMENT D ON DGD.DOCUMENTID=D.DOCUMENTID WHERE 1=1";

  /**
   * The group row is deleted before its link rows. deleteDocumentGroup therefore returns the
   * number of links removed, not the number of groups.
   */
  private static String[] DELETE =
    {
      "DELETE FROM DOCUMENTGROUP WHERE DOCUMENTGROUPID={DOCUMENTGROUPID}",
      "DELETE FROM DOCUMENTGROUPDOCUMENT WHERE DOCUMENTGROUPID={DOCUMENTGROUPID}",
    };

  private static Logger logger = Logger.getLogger(DocumentGroup.class);

  /**
   * Deletes a documentGroup given the documentGroupID
   *
   * @param documentGroupID the documentGroup ID
   * @return the row count of the last delete statement
   */
  public static int deleteDocumentGroup(int documentGroupID)
  {
    DocumentGroup filter = new DocumentGroup();
    filter.setDocumentGroupID(documentGroupID);
    int count = 0;
    for (int i = 0; i < DELETE.length; i++)
    {
        // Each pass overwrites count, so only the last statement's row count is kept.
        count = filter.executeSQL(DELETE[i]);
    }

    return count;
  }

  /**
   * Overridden method to specify primary key fields
   */
  @Override
  public int save(DocumentGroup orig)
  {
    String[] keyCols = { "DOCUMENTGROUPID" };
    return save(orig, "DOCUMENTGROUP", keyCols);
  }

  /**
   * Overridden method to save a new document group and return it.
   *
   * @returns the newly inserted documentGroup
   */
  @Override
  public DocumentGroup saveNew()
  {
    return saveNew("DOCUMENTGROUP", new String[] { "DOCUMENTGROUPID" });
  }

  /**
   * Plural references
   */
  private Vector<Document> documents = new Vector<Document>();

  /**
   * Collects rows carrying a document into the documents list
   */
  @Override
  public void addChild(DocumentGroup child)
  {
    // A group without documents arrives with a null DOCUMENTID. Skipping that row keeps
    // getDocuments empty rather than holding a blank Document.
    if(child.getValue("DOCUMENTID")!=null)
    {
        Document p = new Document();
        p.copyFrom(child);
        documents.add(p);
    }

    super.addChild(child);
  }

  /**
   * Retrieves all document groups wanted
   */
  public static DocumentGroup[] getDocumentGroups(String userID)
  {
    DocumentGroup query = new DocumentGroup();

    String sql = LOOKUP;
    sql += " AND DG.USERID={USERID}";
    // The {USERID} placeholder is filled from the field of the same name, so the value must be set
    // before getDataSet runs.
    query.setUserID(userID);

    List<DocumentGroup> rows = query.getDataSet(sql, new String[] { "DOCUMENTGROUPID" });
    return rows.toArray(new DocumentGroup[0]);
  }
  /**
   * Retrieves all document groups wanted
   */
  public static DocumentGroup[] getDocumentGroupsByGroup(String groupID)
  {
    DocumentGroup query = new DocumentGroup();

    String sql = LOOKUP;
    sql += " AND DG.GROUPID={GROUPID}";
    query.setGroupID(groupID);

    List<DocumentGroup> rows = query.getDataSet(sql, new String[] { "DOCUMENTGROUPID" });
    return rows.toArray(new DocumentGroup[0]);
  }

  /**
   * Retrieves a documentGroup
   */
  public static DocumentGroup getDocumentGroup(int documentGroupID)
  {
    DocumentGroup query = new DocumentGroup();

    String sql = LOOKUP + " AND DG.DOCUMENTGROUPID={DOCUMENTGROUPID}";
    query.setDocumentGroupID(documentGroupID);

    List<DocumentGroup> rows = query.getDataSet(sql, new String[] { "DOCUMENTGROUPID" });
    // An unknown ID gives null, not an exception.
    return (rows.size()>0?rows.get(0):null);
  }

  /**
   * Retrieves a documentGroup
   */
  public static DocumentGroup getDocumentGroup(String documentGroupName)
  {
    DocumentGroup query = new DocumentGroup();

    String sql = LOOKUP + " AND DG.NAME={NAME}";
    query.setName(documentGroupName);

    List<DocumentGroup> rows = query.getDataSet(sql, new String[] { "DOCUMENTGROUPID" });
    // NAME is not used as a key here. If several groups share a name, only the first row returned
    // is used.
    return (rows.size()>0?rows.get(0):null);
  }

  /**
   * Retrieves the document groups containing a document
   */
  public static DocumentGroup[] getDocumentGroups(int docID)
  {
    DocumentGroup query = new DocumentGroup();

    // The EXISTS tests DGD.DOCUMENTGROUPID rather than filtering DGD.DOCUMENTID directly. This way
    // every document of a matching group is still joined, not only docID. Groups with no links
    // never match.
    String sql = LOOKUP + " AND EXISTS (SELECT 1 FROM DOCUMENTGROUPDOCUMENT DGDD WHERE DGDD.DOCUMENTGROUPID=DGD.DOCUMENTGROUPID AND DGDD.DOCUMENTID={DOCUMENTID})";
    query.setIntValue("DOCUMENTID",docID);

    List<DocumentGroup> rows = query.getDataSet(sql, new String[] { "DOCUMENTGROUPID" });
    return rows.toArray(new DocumentGroup[0]);
  }

  /**
   * Call to link a document to the current group
   */
  public int linkDocument(int docID)
  {
    // DOCUMENTID stays set on this object after the call. DOCUMENTGROUPID must already be set, for
    // example by saveNew or a lookup.
    setIntValue("DOCUMENTID", docID);
    return executeSQL("INSERT INTO DOCUMENTGROUPDOCUMENT (DOCUMENTGROUPID, DOCUMENTID) VALUES ({DOCUMENTGROUPID}, {DOCUMENTID})");
  }

  /**
   * Removes documents from the current group.
   * @param docID the ID to unlink.  Specify -1 to unlink all from the current group.
   * @return the number of unlinked items.
   */
  public int unlinkDocument(int docID)
  {
    String sql = "DELETE FROM DOCUMENTGROUPDOCUMENT WHERE DOCUMENTGROUPID={DOCUMENTGROUPID}";
    // Any negative docID, not only -1, removes every link of the group. An ID of 0 is treated as a
    // real document.
    if(docID >-1)
    {
        sql += " AND DOCUMENTID={DOCUMENTID}";
        setIntValue("DOCUMENTID", docID);
    }

    return  executeSQL(sql);
  }

  /**
   * Getters and setters
   */

  public int getDocumentGroupID()
  {
    return getIntValue("DOCUMENTGROUPID");
  }
  public void setDocumentGroupID(int val)
  {
    setIntValue("DOCUMENTGROUPID",val);
  }

  public String getName()
  {
    return getStringValue("NAME");
  }
  public void setName(String val)
  {
    setValue("NAME",val);
  }

  public String getDescription()
  {
    return getStringValue("DESCRIPTION");
  }
  public void setDescription(String val)
  {
    setValue("DESCRIPTION",val);
  }

  public String getUserID()
  {
    return getStringValue("USERID");
  }
  public void setUserID(String val)
  {
    setValue("USERID",val);
  }

  public String getGroupID()
  {
    return getStringValue("GROUPID");
  }
  public void setGroupID(String val)
  {
    setValue("GROUPID",val);
  }


  /**
   * Defaults all values - not required in this case
   */
  public void defaultAll() { }

  /**
   * @return the documents
   */
  public Document[] getDocuments()
  {
    return documents.toArray(new Document[0]);
  }

  /**
   * Override of method, defaults output
   * @return the XML - formatted
   */
  public String toFormattedXML()
  {
    return toFormattedXML(DETAIL_COMPLETE | FORMAT_FULL);
  }

  /**
   * Generates the XML for the document group
   * @param outputType detail type and format type
   * @return the XML for the document group
   */
  public String toFormattedXML(int outputType)
  {
    if((outputType&DETAIL_MASK)==DETAIL_HEADERONLY)
    {
        // Header-only output drops the description and the document list. IDs are written without
        // canonize, and only free-text fields are passed through it.
        return "<documentGroup documentGroupID=\""+getDocumentGroupID()+"\" name=\""+org.lanvolor.utils.HTTPUtils.canonize(getName())+"\" userID=\""+getUserID()+"\" groupID=\""+getGroupID()+"\"/>";
    } else {
        StringBuffer retVal = new StringBuffer();

        retVal.append("<documentGroup documentGroupID=\""+getDocumentGroupID()+"\" name=\""+org.lanvolor.utils.HTTPUtils.canonize(getName())+"\" userID=\""+getUserID()+"\" groupID=\""+getGroupID()+"\">");

        retVal.append("<description>"+org.lanvolor.utils.HTTPUtils.canonize(getDescription())+"</description>");

        // The count attribute comes from the documents collected by addChild. It is 0 for a group
        // with no links.
        retVal.append("<documents count=\""+documents.size()+"\">");
        for (Document p : documents)
        {
            retVal.append("<document docID=\""+p.getDocumentID()+"\" gaNum=\""+org.lanvolor.utils.HTTPUtils.canonize(p.getGANumber())+"\" originYearDescription=\""+org.lanvolor.utils.HTTPUtils.canonize(p.getOriginYearDescription())+"\" pageCount=\""+p.getPageCount()+"\" leavesDescription=\""+org.lanvolor.utils.HTTPUtils.canonize(p.getLeavesDescription())+"\"/>");
        }

        retVal.append("</documents>");
        retVal.append("</documentGroup>");
        
        return retVal.toString();
    }
  }
}
