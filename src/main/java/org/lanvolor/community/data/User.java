/*
 * Wraps a user XML document whose root carries the user id and, for surrogate users, an owner id,
 * with profile fields stored as child element values and Relationship and Project entries kept
 * under their own container blocks. The id and owner setters keep document key slots in step with
 * the attributes, and init rebuilds those slots at the end of every constructor. Relationship
 * helpers find entries by their oid attribute and create the container or entry when none is
 * found.
 */
package org.lanvolor.community.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.lanvolor.xml.XMLBlock;
import org.lanvolor.xml.XMLObject;
import org.w3c.dom.Node;

/**
 * Wrapper around a User XML document, accessed through the XMLObject class.
 *
 * Sample document:
<User oid="...">
   PROFILE:
    <EMail>...</EMail>
    <SocNetType>facebook</SocNetType>
    <SocNetID>...</SocNetID>
    <HomeURL>...</HomeURL>
    <PhotosURL>...</PhotosURL>
    <FullName>...</FullName>
    <Country>USA</Country>
    <Birthdate>yyyyMMdd</Birthdate>
   PROJECTS:
    <Projects>
      <Project oid="Monastery">
        <Plugins>
          <Plugin oid="plugin-desc">
            <blah/>
          </Plugin>
        </Plugins>
      </Project>
    </Projects>
   RELATIONSHIPS:
    <Relationships>
      <Relationship oid="...">
        <Birthdate>yyyyMMdd</Birthdate>
      </Relationship>
    </Relationships>
 *
 */
public class User extends org.lanvolor.xml.XMLObject {

	private static final long serialVersionUID = -824986692771208328L;

	/**
	 * Birthdate values use this fixed pattern: four-digit year, then two-digit month and day, with
	 * no separators. The formatter is shared, so it is used while holding its lock.
	 */
	static public DateFormat df = new SimpleDateFormat("yyyyMMdd");
	
	static public final String SOCNET_TYPE_MYSPACE = "myspace";
	static public final String SOCNET_TYPE_FACEBOOK = "facebook";

	static public final String RELATIONSHIP_SPOUSE = "spouse";
	static public final String RELATIONSHIP_CHILD = "child";
	
	public User(XMLObject block) {
		super(block);
		init();
	}
	
	public User() {
		super(XMLBlock.createXMLBlock("<User></User>"));
		init();
	}
	
	public User(String userID) {
		super(XMLBlock.createXMLBlock("<User></User>"));
		setID(userID);
		init();
	}

	/**
	 * setSurrogateOwner fills key slots 2 and 3 here, and init then sets them again from the
	 * ownerid attribute just written.
	 */
	public User(String ownerID,String userID) {
		super(XMLBlock.createXMLBlock("<User></User>"));
		setID(userID);
		setSurrogateOwner(ownerID);
		init();
	}

	public User(Node node) {
		super(node);
		init();
	}
	
	/**
	 * Slot 1 is "users" and slot 4 the user id; slots 2 and 3 are set only when an ownerid
	 * attribute exists, holding the owner id followed by "surrogates". Without an owner those two
	 * slots are left untouched.
	 */
	private void init()
	{
        // document keys
        setKey(1,"users");
        setKey(4,getID());
        String ownerID = getAttribute("ownerid");
        if(ownerID!=null) {
        	setKey(2,ownerID);
        	setKey(3,"surrogates");
        }
	}
	
    public void setID(String ID) {
		setAttribute("oid",ID);
        setKey(4,ID);
    }

    public String getID() {
        return getAttribute("oid");
    }

    public void setPermissions(long perms) {
		setAttribute("perms",Long.toString(perms));
    }

    /**
     * A missing or non-numeric perms attribute reads as 0 because Long.parseLong throws on null or
     * bad text: perms="abc" gives 0, while setPermissions(42) reads back as 42.
     */
    public long getPermissions() {
    	long retVal = 0;
    	try {
    		retVal = Long.parseLong(getAttribute("perms"));
    	}
    	catch(Exception e) {
    		retVal = 0;
    	}
        return retVal;
    }

    public void setSurrogateOwner(String ownerID) {
		setAttribute("ownerid",ownerID);
        setKey(2,ownerID);
        setKey(3,"surrogates");
    }

    public String getSurrogateOwner() {
        return getAttribute("ownerid");
    }

    protected XMLBlock getProjectsBlock() {
    	XMLBlock projects = getBlock("Projects");
    	if(projects==null) {
    		projects = createBlock("Projects");
    	}
    	return projects;
    }

    /**
     * Even the read path through getRelationship goes through createBlock when the Relationships
     * container is absent.
     */
    protected XMLBlock getRelationshipsBlock() {
    	XMLBlock relationships = getBlock("Relationships");
    	if(relationships==null) {
    		relationships = createBlock("Relationships");
    	}
    	return relationships;
    }

    /**
     * Creates a Relationship only when none has this oid, so calling twice with the same
     * externalID updates its type instead of adding a second entry.
     */
    public void setRelationship(String externalID,String type) {
    	XMLBlock p = getRelationshipsBlock().getBlock("Relationship","oid",externalID);
    	if(p==null) {
    		p = getRelationshipsBlock().createBlock("Relationship");
    		p.setAttribute("oid",externalID);
    	}
    	p.setAttribute("type",type);
    }
    
    public XMLBlock getRelationship(String externalID) {
    	return getRelationshipsBlock().getBlock("Relationship","oid",externalID);
    }

    /**
     * Does nothing when no Relationship with this oid exists; call setRelationship first, then
     * this, to attach values such as a Birthdate.
     */
    public void setRelationshipValue(String externalID,String key,String value) {
    	XMLBlock p = getRelationship(externalID);
    	if(p!=null) p.setValue(key,value);
    }
    
    /**
     * Matches the Project child whose oid equals project.getID(); null when there is none.
     */
    public String getProjectValue(Project project,String key) {
    	XMLBlock p = getProjectsBlock().getBlock("Project","oid",project.getID());
    	if(p!=null) {
    		return p.getValue(key);
    	}
    	else return null;
    }
    
    public void setEMail(String value) {
    	setValue("EMail",value);
    }

    public String getEMail() {
    	return getValue("EMail");
    }

    public void setFullName(String value) {
    	setValue("FullName",value);
    }

    public String getFullName() {
    	return getValue("FullName");
    }

    /**
     * value must not be null, since it goes straight to DateFormat.format.
     */
    public void setBirthdate(Date value) {
    	synchronized(df) { setValue("Birthdate",df.format(value)); }
    }

    /**
     * Returns null when Birthdate is absent or does not parse; parse exceptions are swallowed.
     */
    public Date getBirthdate() {
    	Date retVal = null;
    	try {
    		synchronized(df) { retVal = df.parse(getValue("Birthdate")); }
    	}
    	catch(Exception e) {
    	}
    	return retVal;
    }
    
    public void setSocNetType(String value) {
    	setValue("SocNetType",value);
    }

    public String getSocNetType() {
    	return getValue("SocNetType");
    }

    public void setSocNetID(String value) {
    	setValue("SocNetID",value);
    }

    public String getSocNetID() {
    	return getValue("SocNetID");
    }

    public void setHomeURL(String value) {
    	setValue("HomeURL",value);
    }

    public String getHomeURL() {
    	return getValue("HomeURL");
    }

    public void setPhotosURL(String value) {
    	setValue("PhotosURL",value);
    }

    public String getPhotosURL() {
    	return getValue("PhotosURL");
    }

    public void setCountry(String value) {
    	setValue("Country",value);
    }

    public String getCountry() {
    	return getValue("Country");
    }

    public void setPostalCode(String value) {
    	setValue("PostalCode",value);
    }

    public String getPostalCode() {
    	return getValue("PostalCode");
    }

    /**
     * Builds a user in memory and sets its e-mail; nothing is printed or saved.
     */
    public static void main(String[] args) {
    	User u = new User("sampleuser");
    	u.setEMail("sampleuser@mail.example");
    }
}
