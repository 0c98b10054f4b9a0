package org.vallerio.ldap;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.CannotProceedException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.vallerio.util.IConfigurable;

/**
 * Manages users and groups under the base tree named by the BASE property. Users are found by uid
 * or addressed by dn, and every directory call goes through the ILDAPOperations set on this
 * object.
 */
public class Directory
implements LDAPConstants, IDirectory, DirectoryMessages, IConfigurable {

	/**
	 * This is one shared object. Each getInstance call replaces its configuration and operations,
	 * so every holder sees the last properties passed.
	 */
	private static Directory instance = new Directory();
	/**
	 * Returns an instance of Directory
	 * @return	an instance of Directory
	 */
	public static Directory getInstance(Properties props)
	throws CannotProceedException {
		// The configuration is replaced before the operations are fetched, so a
		// CannotProceedException from the next line still leaves the new properties in place.
		instance.setConfiguration(props);
		instance.setLDAPOperations(LDAPOperations.getInstance(props));
		return instance;
	}
	/**
	 * The LDAPOperations instance used to access the directory
	 */
	protected ILDAPOperations acceso = null;
    private String fconf = null;
    /**
     * Group to be used when creating a group
     */
    private static final Map group = new HashMap();
    /**
     * Classes associated to a group
     */
    private static final String[] groupClass = {"top", "groupOfUniqueNames"};
    /**
     * Classes associated to an user
     */
    private static final String[] userClass =
            {"top", "person", "inetOrgPerson", "extensibleObject"};

    static{
        // Groups are created holding only this objectclass value list; members are added later
        // through addUserToGroup.
        group.put(OBJECTCLASS, groupClass);
    }
    /**
     * Impl properties
     */
    private Properties cfg;
    private static final int SIZE_PROPS = 10;
    /**
     * Property name (base) used in the properties file
     */
    public static final String BASE = "es.tid.web.directory.base";
    public static final String PROP_ATTR_PROFILE
            = "es.tid.web.directory.profile.attribute";
    /**
     * A Directory instance
     */
    public static IDirectory def;

    private Directory() {
    }

	/**
	 * Adds userdn as one more uniquemember value of the group. A NameNotFoundException from the
	 * change becomes InvalidGroup, with the original kept as cause.
	 */
	public void addUserToGroup(String userdn, String groupdn)
	throws InvalidGroup, NamingException {
		try{
			Map attrs = new Hashtable();
			attrs.put(UMEMBER, userdn);
			getLDAPOperations().modifyEntry(groupdn, attrs,
					DirContext.ADD_ATTRIBUTE);
		}catch(NameNotFoundException ne){
			throw new InvalidGroup(INVALIDGROUP + groupdn, ne);
		}
	}

	/**
	 * Creates a group with dn = dn
	 * @param dn	group's dn
	 * @throws NamingException	@see {@link javax.naming.InitialDirContext}
	 */
	public void createGroup(String dn)
	throws NamingException {
		getLDAPOperations().createEntry(dn, group);
	}

	public void createUser(String dn, Map attributes) throws NamingException {
		// This writes into the caller's map and replaces any objectclass it already held.
		attributes.put(OBJECTCLASS, userClass);
		getLDAPOperations().createEntry(dn, attributes);
	}

	public void deleteUserByDN(String dn)
	throws NamingException, InvalidUser {
		try {
			getLDAPOperations().deleteEntry(dn);
		} catch (NameNotFoundException ne) {
			throw new InvalidUser(INVALIDUSER + dn, ne);
		}
	}

	public void deleteUserByUid(String uid)
	throws NamingException, InvalidUser {
		String dn = obtenerDNUsuario(uid);
		if (dn != null)
			getLDAPOperations().deleteEntry(dn);
		else
			throw new InvalidUser(INVALIDUSER + uid, new NameNotFoundException());
	}

	public NamingEnumeration findUsers(String filter) throws NamingException {
		return getLDAPOperations().find(getBase(), filter);
	}

	public NamingEnumeration findUsers(String filter, String[] attributes)
	throws NamingException {
		return getLDAPOperations().find(getBase(), filter, attributes);
	}
	/**
	 * Gets the name of the "profile" attribute
	 * @return	the name of the "profile" attribute
	 */
	private String getAttributeProfile() {
		return getConfiguration().getProperty(PROP_ATTR_PROFILE);
	}
	/**
	 * Gets the directory base tree
	 * @return	the directory base tree
	 */
	protected String getBase() {
		return getConfiguration().getProperty(BASE);
	}
	/* (non-Javadoc)
	 * @see IConfigurable#getConfiguration()
	 */
	public Properties getConfiguration() {
		return this.cfg;
    }
	public ILDAPOperations getLDAPOperations() {
		return acceso;
	}

	public Attributes getUserAttributes(String uid)
	throws InvalidUser, NamingException {
		Attributes attrs = null;
		String dn = obtenerDNUsuario(uid);
		if (dn != null) {
			attrs = getLDAPOperations().getEntryAttributes(dn);
		} else {
			throw new InvalidUser(INVALIDUSER + uid, new NameNotFoundException());
		}
		return attrs;
	}

	public Attributes getUserAttributes(String uid, String[] attributes)
	throws InvalidUser, NamingException {
		Attributes attrs = null;
		String dn = obtenerDNUsuario(uid);
		if (dn != null) {
			attrs = getLDAPOperations().getEntryAttributes(dn, attributes);
		} else {
			throw new InvalidUser(INVALIDUSER + uid, new NameNotFoundException());
		}
		return attrs;
	}

	public void modifyUser(String uid, Map attributes)
	throws InvalidUser, NamingException {
		String dn = obtenerDNUsuario(uid);
		if (dn != null) {
			getLDAPOperations().modifyEntry(dn, attributes,
										DirContext.REPLACE_ATTRIBUTE);
		} else {
			throw new InvalidUser(INVALIDUSER + uid);
		}
	}

	/**
	 * Returns the dn of the first entry whose uid matches, or null when none does. The search
	 * result name is relative to the base, so the base is appended: uid=jdoe,ou=people under
	 * dc=example,dc=com gives uid=jdoe,ou=people,dc=example,dc=com.
	 */
	protected String obtenerDNUsuario(String uid) throws NamingException {
		String dev = null;
		// The uid is escaped so characters such as * or ( match literally instead of changing the
		// filter. For example, uid a*b gives the filter uid=a\2ab.
		String filtro = UID + "=" + escapeFilterValue(uid);
		NamingEnumeration ne = getLDAPOperations().find(getBase(), filtro);
		if (ne.hasMore()) {
			SearchResult sr = (SearchResult) ne.next();
			dev = sr.getName() + "," + getBase();
		}
		ne.close();
		return dev;
	}

	/**
	 * Escapes the characters with a special meaning in a search filter value
	 * @param value	the value to escape
	 * @return	the escaped value
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each character with a meaning in filter syntax becomes a backslash and its two-digit
			// hex code; all other characters are copied unchanged.
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void removeUserFromGroup(String userdn, String groupdn)
	throws InvalidGroup, InvalidUser, NamingException {
		try{
			Map attrs = new HashMap();
			attrs.put(UMEMBER, userdn);
			getLDAPOperations().modifyEntry(groupdn, attrs,
					DirContext.REMOVE_ATTRIBUTE);
		}catch(NameNotFoundException exc){
			throw new InvalidGroup(INVALIDGROUP + groupdn, exc);
		}
	}

	/**
     * Sets the configuration of the directory impl.
     * The impl properties may include the directory tree base
     * (<i>es.tid.web.directory.base</i>) and the profile attribute
     * (<i>es.tid.web.directory.profile.attribute</i>).
     *
     * @param cfg the impl properties
     */
    public void setConfiguration(Properties cfg) {
        this.cfg = cfg;
    }
	/* (non-Javadoc)
	 * @see IDirectory#setLDAPOperations(org.vallerio.ldap.ILDAPOperations)
	 */
	public void setLDAPOperations(ILDAPOperations ops) {
		acceso = ops;
	}
}
