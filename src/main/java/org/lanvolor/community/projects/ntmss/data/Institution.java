/*
 * Reads, writes and renders rows of the INSTITUTION table through the inherited DataObject
 * machinery. Each static finder creates an empty Institution, stores its filter values on it so
 * that the {NAME} placeholders in the SQL can be filled from them, then turns the result list from
 * getDataSet into an array. The instance methods save, saveNew and the accessors work on the
 * column values held by one row. toFormattedXML renders a row as either a single attribute-only
 * element or a full element with address and contact children.
 */
package org.lanvolor.community.projects.ntmss.data;

import java.util.List;

import org.apache.log4j.Logger;
import org.lanvolor.data.DataObject;

public class Institution extends DataObject<Institution>
{
  private static final long serialVersionUID = -1801440979420609814L;

  /**
   * The always-true "WHERE 1=1" lets callers append each filter as " AND ..." without checking
   * whether it is the first condition.
   */
  private static String LOOKUP = "SELECT * FROM INSTITUTION WHERE 1=1";

  private static String[] DELETE =
    {
      "DELETE FROM INSTITUTION WHERE INSTITUTIONID={INSTITUTIONID}",     
    };

  /**
   * Counts a document's pages per holding institution. Each page is outer-joined through shelf
   * pages and shelf instances to an institution. Pages on no shelf get INSTITUTIONIDORNULL -1 and
   * are grouped together. For example, a document with 10 pages, 6 of them on shelves of
   * institution 3, yields one row for institution 3 with PAGECOUNT 6 and one row for -1 with
   * PAGECOUNT 4. The outer join to J2 then adds the institution columns, which stay null for the
   * -1 row unless an institution has that ID.
   */
  private static String LOOKUPINSTBYDOC = "SELECT * FROM (SELECT T1.DOCUMENTID, COALESCE(T4.INSTITUTIONID, -1) INSTITUTIONIDORNULL, T4.NAME, count(*) PAGECOUNT FROM PAGE T1 LEFT OUTER JOIN SHELFINSTANCEPAGES T2 ON (T1.DOCUMENTID=T2.DOCUMENTID and T1.PAGEID=T2.PAGEID) LEFT OUTER JOIN SHELFINSTANCE T3 ON T3.SHELFID=T2.SHELFID LEFT OUTER JOIN INSTITUTION T4 ON T4.INSTITUTIONID=T3.INSTITUTIONID WHERE T1.DOCUMENTID={DOCUMENTID} GROUP BY T1.DOCUMENTID, INSTITUTIONIDORNULL, T4.NAME) J1 LEFT OUTER JOIN INSTITUTION J2 ON J2.INSTITUTIONID=J1.INSTITUTIONIDORNULL";

  private static Logger logger = Logger.getLogger(Institution.class);

  /**
   * Deletes a institution given the institutionID
   *
   * @param institutionID the institution ID
   * @return the number of rows updated
   */
  public static int deleteInstitution(int institutionID)
  {
    // The filter object carries only the ID that fills {INSTITUTIONID} in each DELETE statement.
    Institution filter = new Institution();
    filter.setInstitutionID(institutionID);
    int count = 0;
    for (int i = 0; i < DELETE.length; i++)
    {
        // Each pass overwrites count, so the result is the row count of the last statement in
        // DELETE.
        count = filter.executeSQL(DELETE[i]);
    }

    return count;
  }

  /**
   * Overridden method to specify primary key fields
   */
  @Override
  public int save(Institution orig)
  {
    // INSTITUTIONID is the key column that the inherited save uses for this table.
    String[] keyCols = { "INSTITUTIONID" };
    return save(orig, "INSTITUTION", keyCols);
  }

  /**
   * Overridden method to save a new institution and return it.
   *
   * @returns the newly inserted Institution
   */
  @Override
  public Institution saveNew()
  {
    return saveNew("INSTITUTION", new String[] { "INSTITUTIONID" });
  }

  /**
   * Retrieves all institutions
   */
  public static Institution[] getInstitutions()
  {
    Institution query = new Institution();

    String sql = LOOKUP;

    // No filter values are set, so every institution row is returned.
    List<Institution> rows = query.getDataSet(sql);
    return rows.toArray(new Institution[0]);
  }

  /**
   * Retrieves an institution
   */
  public static Institution getInstitution(int institutionID)
  {
    Institution query = new Institution();

    String sql = LOOKUP + " AND INSTITUTIONID={INSTITUTIONID}";
    query.setInstitutionID(institutionID);

    List<Institution> rows = query.getDataSet(sql);
    // Returns null rather than throwing when no row has the given ID.
    return (rows.size()>0?rows.get(0):null);
  }

  /**
   * Retrieves institutions in the specified country and place
   * @param country the country code
   * @param place the place
   */
  public static Institution[] getInstitutions(String country, String place)
  {
    // Delegates with customInstNamesOnly false, which in turn passes listeOnly false, so neither
    // of those filters is applied.
    return getInstitutions(country, place, false);
  }

  /**
   * Retrieves institutions in the specified country and place
   * @param country the country code
   * @param place the place
   * @param customInstNamesOnly only institutions having a custom name
   */
  public static Institution[] getInstitutions(String country, String place, boolean customInstNamesOnly)
  {
    return getInstitutions(country, place, customInstNamesOnly, false);
  }

  /**
   * Retrieves institutions in the specified country and place
   * @param country the country code
   * @param place the place
   * @param customInstNamesOnly only institutions having a custom name
   * @param listeOnly only institutions with shelves holding documents in the 10000-49998 ID range
   */
  public static Institution[] getInstitutions(String country, String place, boolean customInstNamesOnly, boolean listeOnly)
  {
    Institution query = new Institution();

    // Column C counts the institution's shelf instances through a correlated subquery, so each
    // institution yields one row whatever its number of shelves.
    String sql = "SELECT I.*, (SELECT COUNT(1) FROM SHELFINSTANCE SI where SI.INSTITUTIONID=I.INSTITUTIONID";
    if(listeOnly)
    {
        // With listeOnly, only shelves that hold a page of a document with ID from 10000 to 49998
        // are counted, because the upper bound is strict.
        sql+=" AND EXISTS(select 1 from SHELFINSTANCEPAGES SIP where SIP.SHELFID=SI.SHELFID and SIP.DOCUMENTID >= 10000 and SIP.DOCUMENTID < 49999)";
    }
    sql+=") C FROM INSTITUTION I WHERE 1=1";

    // A null country or place leaves that condition out, so passing both as null matches
    // institutions in every location.
    if(country!=null)
    {
        sql+=" AND COUNTRY={COUNTRY}";
        query.setValue("COUNTRY",country);
    }
    if(place!=null)
    {
        sql+=" AND PLACE={PLACE}";
        query.setValue("PLACE",place);
    }
    if(customInstNamesOnly)
    {
        sql+=" AND CUSTOMINSTNAME IS NOT NULL";
    }
    if(listeOnly)
    {
        // Keeps only institutions whose restricted shelf count C is above zero.
        sql+=" HAVING C > 0";
    }
    sql+=" ORDER BY NAME";

    List<Institution> rows = query.getDataSet(sql);
    return rows.toArray(new Institution[0]);
  }

  /**
   * Retrieves institutions holding a given document
   * @param documentID the document ID
   */
  public static Institution[] getInstitutionsHoldingDocument(int documentID)
  {
    Institution query = new Institution();

    String sql = LOOKUPINSTBYDOC;
    // DOCUMENTID fills the one placeholder in LOOKUPINSTBYDOC.
    query.setIntValue("DOCUMENTID", documentID);

    List<Institution> rows = query.getDataSet(sql);
    return rows.toArray(new Institution[0]);
  }

  /**
   * Getters and setters
   */

  public int getInstitutionID()
  {
    return getIntValue("INSTITUTIONID");
  }
  public void setInstitutionID(int val)
  {
    setIntValue("INSTITUTIONID",val);
  }

  public String getInstitutionName()
  {
    return getStringValue("NAME");
  }
  /**
   * Reads the CUSTOMINSTNAME column, which the customInstNamesOnly filter tests for non-null.
   */
  public String getInstitutionNameCustom()
  {
    return getStringValue("CUSTOMINSTNAME");
  }
  public void setInstitutionName(String val)
  {
    setValue("NAME", val);
  }

  public String getAddress1()
  {
    return getStringValue("ADDRESS1");
  }
  public void setAddress1(String val)
  {
    setValue("ADDRESS1", val);
  }

  public String getAddress2()
  {
    return getStringValue("ADDRESS2");
  }
  public void setAddress2(String val)
  {
    setValue("ADDRESS2", val);
  }

  public String getPostCode()
  {
    return getStringValue("POSTCODE");
  }
  public void setPostCode(String val)
  {
    setValue("POSTCODE", val);
  }

  public String getPlace()
  {
    return getStringValue("PLACE");
  }
  public void setPlace(String val)
  {
    setValue("PLACE", val);
  }

  public String getCountry()
  {
    return getStringValue("COUNTRY");
  }
  public void setCountry(String val)
  {
    setValue("COUNTRY", val);
  }

  public String getInstitutionURL()
  {
    return getStringValue("INSTITUTIONURL");
  }
  public void setInstitutionURL(String val)
  {
    setValue("INSTITUTIONURL", val);
  }

  public String getLogoURL()
  {
    // The logo accessors map to the LOGOURL1 column.
    return getStringValue("LOGOURL1");
  }
  public void setLogoURL(String val)
  {
    setValue("LOGOURL1", val);
  }

  public String getContactName()
  {
    return getStringValue("CONTACTNAME");
  }
  public void setContactName(String val)
  {
    setValue("CONTACTNAME", val);
  }

  public String getContactEmail()
  {
    return getStringValue("CONTACTEMAIL");
  }
  public void setContactEmail(String val)
  {
    setValue("CONTACTEMAIL", val);
  }

  public String getContactPhone()
  {
    return getStringValue("CONTACTPHONE");
  }
  public void setContactPhone(String val)
  {
    setValue("CONTACTPHONE", val);
  }

  public String getContactFax()
  {
    return getStringValue("CONTACTFAX");
  }
  public void setContactFax(String val)
  {
    setValue("CONTACTFAX", val);
  }

  public String getGeoLocator()
  {
    return getStringValue("GEOLOCATOR");
  }
  public void setGeoLocator(String val)
  {
    setValue("GEOLOCATOR", val);
  }

  /**
   * Defaults all values - not required in this case
   */
  public void defaultAll() { }

  /**
   * Override of method, defaults output
   * @return the XML - formatted
   */
  public String toFormattedXML()
  {
    // The full form is used unless the caller asks for less detail.
    return toFormattedXML(DETAIL_COMPLETE | FORMAT_FULL);
  }

  /**
   * Generates the XML for the institution
   * @param outputType detail type and format type
   * @return the XML for the institution
   */
  public String toFormattedXML(int outputType)
  {
    // Only the detail bits of outputType are compared, so the format bits in it do not affect
    // which branch is taken.
    if((outputType&DETAIL_MASK)==DETAIL_HEADERONLY)
    {
        // The shelfCount attribute appears only when the row has a C column, which only the
        // four-argument getInstitutions query produces. Text values pass through
        // HTTPUtils.canonize before being placed in attributes, while the numeric ID is written as
        // is.
        return "<institution instID=\""+getInstitutionID()+"\" name=\""+org.lanvolor.utils.HTTPUtils.canonize(getInstitutionName())+"\" place=\""+org.lanvolor.utils.HTTPUtils.canonize(getPlace())+"\" country=\""+org.lanvolor.utils.HTTPUtils.canonize(getCountry())+"\""+(getValue("C")!=null?" shelfCount=\""+getIntValue("C")+"\"":"")+"/>";
    } else {
        StringBuffer retVal = new StringBuffer();

        // Unlike the header-only form, this opening tag also carries nameCustom, and the address
        // and contact values follow as child elements.
        retVal.append("<institution instID=\""+getInstitutionID()+"\" name=\""+org.lanvolor.utils.HTTPUtils.canonize(getInstitutionName())+"\" nameCustom=\""+org.lanvolor.utils.HTTPUtils.canonize(getInstitutionNameCustom())+"\" place=\""+org.lanvolor.utils.HTTPUtils.canonize(getPlace())+"\" country=\""+org.lanvolor.utils.HTTPUtils.canonize(getCountry())+"\""+(getValue("C")!=null?" shelfCount=\""+getIntValue("C")+"\"":"")+">");
        retVal.append("<address1>"+org.lanvolor.utils.HTTPUtils.canonize(getAddress1())+"</address1>");
        retVal.append("<address2>"+org.lanvolor.utils.HTTPUtils.canonize(getAddress2())+"</address2>");
        retVal.append("<postCode>"+org.lanvolor.utils.HTTPUtils.canonize(getPostCode())+"</postCode>");
        retVal.append("<institutionURL>"+org.lanvolor.utils.HTTPUtils.canonize(getInstitutionURL())+"</institutionURL>");
        retVal.append("<logoURL>"+org.lanvolor.utils.HTTPUtils.canonize(getLogoURL())+"</logoURL>");
        retVal.append("<contactName>"+org.lanvolor.utils.HTTPUtils.canonize(getContactName())+"</contactName>");
        retVal.append("<contactEmail>"+org.lanvolor.utils.HTTPUtils.canonize(getContactEmail())+"</contactEmail>");
        retVal.append("<contactPhone>"+org.lanvolor.utils.HTTPUtils.canonize(getContactPhone())+"</contactPhone>");
        retVal.append("<contactFax>"+org.lanvolor.utils.HTTPUtils.canonize(getContactFax())+"</contactFax>");
        retVal.append("<geoLocator>"+org.lanvolor.utils.HTTPUtils.canonize(getGeoLocator())+"</geoLocator>");
        retVal.append("</institution>");

        return retVal.toString();
    }
  }
}
