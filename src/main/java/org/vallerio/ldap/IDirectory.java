/*
 * Declares the user and group upkeep calls for a directory; calls that take a uid first look up
 * that user's entry and throw InvalidUser when no entry matches, while the dn calls act on the
 * name they are given. Directory, which implements it, reaches the server only through the
 * ILDAPOperations passed to setLDAPOperations, so that must be set before any other call.
 */
package org.vallerio.ldap;

import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.vallerio.util.IConfigurable;

public interface IDirectory extends IConfigurable{
    /**
     * {@link IConfigurable} common attribute names
     */
    final String BASE = "es.tid.web.directory.base";

	void addUserToGroup(String userdn, String groupdn)
	throws InvalidGroup, NamingException;

	void createGroup(String dn) throws NamingException;

	void createUser(String dn, Map attributes) throws NamingException;

	void deleteUserByDN(String dn) throws NamingException, InvalidUser;

	void deleteUserByUid(String uid) throws NamingException, InvalidUser;

	NamingEnumeration findUsers(String filter) throws NamingException;

	NamingEnumeration findUsers(String filter, String[] attributes)
	throws NamingException;

	Attributes getUserAttributes(String uid)
	throws InvalidUser, NamingException;

	Attributes getUserAttributes(String uid, String[] attributes)
	throws InvalidUser, NamingException;

	/**
	 * Directory writes these values with DirContext.REPLACE_ATTRIBUTE, so each named attribute
	 * loses its old values.
	 */
	void modifyUser(String uid, Map attributes)
	throws InvalidUser, NamingException;

	void removeUserFromGroup(String userdn, String groupdn)
	throws InvalidGroup, InvalidUser, NamingException;

	void setLDAPOperations(ILDAPOperations ops) ;
}
