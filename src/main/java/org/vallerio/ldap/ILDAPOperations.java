/*
 * Lists the entry operations that Directory is built on: creating, deleting, searching, reading
 * attributes and modifying, each addressed by a dn or a search base, with failures raised as
 * NamingException.
 */
package org.vallerio.ldap;

import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public interface ILDAPOperations {

	void createEntry(String dn, Map attributes) throws NamingException;

	void deleteEntry(String dn) throws NamingException;

	NamingEnumeration find(String base, String filter)
	throws NamingException;

	NamingEnumeration find(String base, String filter, String[] attributes)
	throws NamingException;

    NamingEnumeration findEntry(String dn) throws NamingException;

    NamingEnumeration findEntry(String dn, String[] attributes)
	throws NamingException;

    NamingEnumeration findOneLevel(String base, String filter)
	throws NamingException;

    NamingEnumeration findOneLevel(String base, String filter,
			String[] attributes)
	throws NamingException;

    Attributes getEntryAttributes(String dn) throws NamingException;

    Attributes getEntryAttributes(String dn, String[] attributes)
	throws NamingException;

	/**
	 * modtype is a DirContext modification constant; Directory passes ADD_ATTRIBUTE,
	 * REPLACE_ATTRIBUTE or REMOVE_ATTRIBUTE, and turns a NameNotFoundException from group changes
	 * into InvalidGroup.
	 */
	void modifyEntry(String dn, Map attrs, int modtype)
	throws NamingException;

}
