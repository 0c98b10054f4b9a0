package org.vallerio.ldap;

/**
 * Lower-case LDAP attribute names used as keys in the attribute maps passed to the directory.
 */
public interface LDAPConstants {

	/**
	 * The CN attribute
	 */
	final String CN = "cn";
	/**
	 * The SN attribute
	 */
	final String SN = "sn";
	/**
	 * The MEMBER attribute
	 */
	final String MEMBER = "member";
	/**
	 * The UNIQUE MEMBER attribute
	 */
	final String UMEMBER = "uniquemember";
	/**
	 * The uid attribute (the attribute used as keyword in the directory)
	 */	
	final String UID = "uid";
	/**
	 * The EMPLNUMBER attribute
	 */
	final String EMPLNUMBER = "employeenumber";
	/**
	 * The postalcode attribute
	 */
	final String POSTALCOD = "postalcode";
	/**
	 * The OU atrribute 
	 */
	final String OU = "ou";
    /**
     * The password attribute
     */
    final String PASSWORD = "userPassword";
    /**
     * the objectclass attribute
     */
    final String OBJECTCLASS = "objectclass";

}
