package org.vallerio.ldap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Static wrappers around DirContext calls. Attribute maps carry a String for one value or a
 * String[] for several; entries of any other value type are skipped without error.
 */
public class LDAPApi {
    /**
     * Creates a new entry in the directory
     * @param directory	the directory in which the entry will be stored
     * @param dn	entry's dn
     * @param attributes	entry's attributes
     * @throws NamingException	in case the entry cannot be created
     */
    public static void createEntry(DirContext directory, String dn, Map attributes)
    throws NamingException {
            // The entry is created with all its attributes in one call.
            directory.createSubcontext(dn, htToAttributes(attributes));
    }
    /**
     * Deletes an entry from the directory
     * @param dn	entry's dn
     * @throws NamingException	in case the entry cannot be deleted
     */
    public static void deleteEntry(DirContext directory, String dn)
    throws NamingException{
    		// The entry of the bound principal cannot be deleted; dns are compared ignoring case.
    		// A context with no principal may delete any entry.
    		String dn_auth = getAuthenticatedUser(directory);
    		if (dn_auth == null || !dn_auth.equalsIgnoreCase(dn)) 
				directory.destroySubcontext(dn);
    		else 
    			throw new InvalidNameException(dn);
    }
    /**
     * Generic search operation (for <i>SCOPE_ONE_LEVEL</i>, 
     * <i>SCOPE_SUB_TREE</i> or <i>ALL</i>
     * @param directorio	The directory in which the search will be done
     * @param base	the base dn
     * @param filtro	the search filter
     * @param ambito	the search scope (values from {@link SearchControls})
     * @param atrs	attributes to return
     * @return	A naming enumeration containing the results of the search
     * @throws NamingException	in case of error during the search
     */
    private static NamingEnumeration doFind(DirContext directorio,
    			String base, String filtro, int ambito, String[] atrs)
    		throws NamingException{
    		NamingEnumeration res = null;
    		SearchControls ctls = new SearchControls();
    		ctls.setSearchScope(ambito);
    		// With no attribute list, the search returns every attribute of each match.
    		if (atrs != null) {
    			ctls.setReturningAttributes(atrs);   			
    		}
    		res = directorio.search(base, filtro, ctls);
    		return res;
    }
    /**
     * Allows to get the user attributes for a concrete user and a
     * specific set of attributes
     * @param dn	Entry identifier
     * @param attrs	Attributes name to get. 
     * If null, gets all the attributes of the entry  
     * @return	A {@link Attributes} object with the values of the entry
     * @throws NamingException	in case of error when getting the attributes
     * for the identifier
     */
    private static Attributes doGetEntryAttributes(DirContext directorio,
    					String dn, String[] attrs)
    	throws NamingException {
    	Attributes attrdev = null;
    		if (attrs != null) {
    			attrdev = directorio.getAttributes(dn, attrs);
    		} else {
    			attrdev = directorio.getAttributes(dn);
    		}
    		return attrdev;
    }
    
    private static Attributes doSearchEntryAttributes(DirContext dir, 
			String dn, String[] attrs)
		throws NamingException {
    	Attributes attrdev = null;
		NamingEnumeration ne = null;
		if (attrs == null) {
			ne = findEntry(dir, dn);
		} else {
			ne = findEntry(dir, dn, attrs);
		}
		if (ne.hasMore()) {
			SearchResult sr = (SearchResult) ne.next();
			attrdev = sr.getAttributes();
		}
		return attrdev;
    }
    /**
     * Searches all the entries in the subtree pointed by base dn with a
     * specific filter 
     * @param directory	the directory in which the search will be done
     * @param base	the subtree base dn
     * @param filter	the search filter
     * @return	A naming enumeration containing the results of the search
     * @throws NamingException	in case of error when searching
     */
    public static NamingEnumeration find(DirContext directory, String base, String filter)
    throws NamingException {
    				// Subtree scope includes the base entry itself and all its descendants.
    				return doFind(directory, base, filter, 
    						SearchControls.SUBTREE_SCOPE, null);
    }
    /**
     * Searches all the entries in the subtree pointed by base dn with a
     * specific filter 
     * @param directory	the directory in which the search will be done
     * @param base	the subtree base dn
     * @param filter	the search filter
     * @param attributes	attributes to return
     * @return	A naming enumeration containing the results of the search
     * @throws NamingException	in case of error when searching
     */
    public static NamingEnumeration find(DirContext directory, String base,
    		String filter, String[] attributes)
		throws NamingException {
					return doFind(directory, base, filter, 
    						SearchControls.SUBTREE_SCOPE, attributes);
    } 
    /**
     * Searches for an entry identified by his dn
     * @param dn	the entry's dn
     * @return	A naming enumeration containing the results of the search
     * @throws NamingException	in case of error when searching the entry or
     * the entry does not exists
     */
    public static NamingEnumeration findEntry(DirContext directory, String dn)
	throws NamingException {
	NamingEnumeration ne = null;
	SearchControls ctls = new SearchControls();
	// Object scope with objectclass=* matches exactly the entry at dn, since every entry has an
	// objectclass.
	ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
	String filtro = "objectclass=*";
	ne = directory.search(dn, filtro, ctls);
	return ne;
}
    /**
     * Searches for an entry identified by his dn
     * @param dn	the entry's dn
     * @param attributes	attributes to return
     * @return	A naming enumeration containing the results of the search
     * @throws NamingException	in case of error when searching the entry or
     * the entry does not exists
     */
    public static NamingEnumeration findEntry(DirContext directory, 
			String dn, String[] attributes)
	throws NamingException {
	NamingEnumeration ne = null;
	SearchControls ctls = new SearchControls();
	ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
	ctls.setReturningAttributes(attributes);
	String filtro = "objectclass=*";
	ne = directory.search(dn, filtro, ctls);
	return ne;
}
    public static NamingEnumeration findOneLevel(DirContext directory, 
    		String base, String filter)
	throws NamingException {
    				// One-level scope returns only the immediate children of base, not base
    				// itself.
    				return doFind(directory, base, filter, 
    						SearchControls.ONELEVEL_SCOPE, null);
}
    public static NamingEnumeration findOneLevel(DirContext directory, String base,
    		String filter, String[] attributes)
		throws NamingException {
    					return doFind(directory, base, filter, 
    						SearchControls.ONELEVEL_SCOPE, attributes);
    }
    private static String getAuthenticatedUser(DirContext dir)
    throws NamingException {
    	// The principal is null for an anonymous context, which the delete and modify guards treat
    	// as no restriction.
    	return (String) 
    			dir.getEnvironment().get(Context.SECURITY_PRINCIPAL);
    }
    /**
     * Reads the entry directly instead of searching; a missing dn raises NameNotFoundException.
     */
    public static Attributes getEntryAttributes(DirContext directory, String dn)
    	throws NamingException {
    		return doGetEntryAttributes(directory, dn, null);
    }
    public static Attributes getEntryAttributes(DirContext directory, String dn,
	        String[] attributes) throws NamingException{
    		return doGetEntryAttributes(directory, dn, attributes);
    }
    /**
     * Generates the correspondent {@link Attributes} structure 
     * from the {@link Hashtable}
     * @param ht	The {@link Hashtable} with the values
     * @return	The {@link Attributes} structure
     */
    private static Attributes htToAttributes(Hashtable ht) {
    		Attributes attrs = new BasicAttributes(true);
    		
    		Attribute attr = null;
    		Enumeration claves;
    		String nombreAtrib = null;
    		Object obj = null;
    		    		
    		claves = ht.keys();
    		while (claves.hasMoreElements()) {
    			nombreAtrib = (String) claves.nextElement();
    			obj = ht.get(nombreAtrib);
    			if (obj instanceof String) {
    				attrs.put(nombreAtrib, obj);
    			} else if (obj instanceof String[]) {
    				String[] arr = (String[]) obj;
    				attr = new BasicAttribute(nombreAtrib);
    				for(int i = 0; i < arr.length; i++) {
    					attr.add(arr[i]);
    				}
    				attrs.put(attr);
    			}
    		}    		
    		return attrs;
    	}
    
    private static Attributes htToAttributes(Map ht) {
		// The attribute set ignores case in names, so keys cn and CN land on the same attribute
		// and the one put last wins.
		Attributes attrs = new BasicAttributes(true);
		
		Attribute attr = null;
		Set claves;
		String nombreAtrib = null;
		Object obj = null;
		String[] arr;
		
		claves = ht.keySet();
		Iterator it = claves.iterator();
		while (it.hasNext()) {
			nombreAtrib = (String) it.next();
			obj = ht.get(nombreAtrib);
			if (obj instanceof String) {
				attrs.put(nombreAtrib, obj);
			} else if (obj instanceof String[]) {
				arr = (String[]) obj;
				// A String[] becomes one multi-valued attribute; an empty array gives an attribute
				// with no values.
				attr = new BasicAttribute(nombreAtrib);
				for(int i = 0; i < arr.length; i++) {
					attr.add(arr[i]);
				}
				attrs.put(attr);
			}
		}
		return attrs;
	}
    /**
     * Generates the {@link ModificationItem} array with the desired
     * modification type
     * @param ht	The {@link Hashtable} with the values
     * @param tipomod	The kind of modification allowed (values from 
     * {@link DirContext})
     * @return	The {@link ModificationItem} array with the desired
     * modification type
     */
    private static ModificationItem[] htToModifications(
    		Hashtable ht, int tipomod) {
    		ModificationItem[] mis = null;
    		Vector mods = new Vector();    		
    		Attribute attrs = null;
    		String nombreAtrib = null;
    		String[] valoresAtrib;
    		ModificationItem mi;
    		
    		Enumeration claves = ht.keys();

    		while (claves.hasMoreElements()) {
    			nombreAtrib = (String) claves.nextElement();
    			if (ht.get(nombreAtrib) instanceof String) {
    				String valorAtrib = (String) ht.get(nombreAtrib);
    				attrs = new BasicAttribute(nombreAtrib, valorAtrib);
    				mi = new ModificationItem(tipomod, attrs);
    				mods.addElement(mi);
    			} else if (ht.get(nombreAtrib) instanceof String[]) {
    				valoresAtrib = (String[]) ht.get(nombreAtrib);
    				attrs = new BasicAttribute(nombreAtrib);
    				for (int j = 0; j < valoresAtrib.length; j++) {
    					attrs.add(valoresAtrib[j]);
    				}
    				mi = new ModificationItem(tipomod, attrs);
    				mods.addElement(mi);
    			}
    		}
    		mis = new ModificationItem[mods.size()];
    		for (int h = 0; h < mods.size(); h++) {
    			mis[h] = (ModificationItem) mods.elementAt(h);
    		}
    		return mis;
    	}
    
    /**
     * Each key yields one ModificationItem with the same modtype. With REMOVE_ATTRIBUTE, only the
     * listed values are removed, so {uniquemember: one dn} drops just that member. With no values,
     * REPLACE_ATTRIBUTE and REMOVE_ATTRIBUTE delete the whole attribute.
     */
    private static ModificationItem[] htToModifications(Map ht, int tipomod) {
		ModificationItem[] mis = null;
		Vector mods = new Vector();
		Attribute attrs = null;
		String nombreAtrib = null;
		String[] valoresAtrib;
		ModificationItem mi = null;
		
		Set claves = ht.keySet();
		Iterator it = claves.iterator();
		while (it.hasNext()) {
			nombreAtrib = (String) it.next();
			if (ht.get(nombreAtrib) instanceof String) {
				String valorAtrib = (String) ht.get(nombreAtrib);
				attrs = new BasicAttribute(nombreAtrib, valorAtrib);
				mi = new ModificationItem(tipomod, attrs);
				mods.addElement(mi);
			} else if (ht.get(nombreAtrib) instanceof String[]) {
				valoresAtrib = (String[]) ht.get(nombreAtrib);
				attrs = new BasicAttribute(nombreAtrib);
				for (int j = 0; j < valoresAtrib.length; j++) {
					attrs.add(valoresAtrib[j]);
				}
				mi = new ModificationItem(tipomod, attrs);
				mods.addElement(mi);
			}
		}
		// The array is sized to the accepted entries only, so it can be shorter than the map, and
		// an empty map gives an empty array.
		mis = new ModificationItem[mods.size()];
		for (int h = 0; h < mods.size(); h++) {
			mis[h] = (ModificationItem) mods.elementAt(h);
		}
		return mis;
	}
    /**
     * Modifies one entry
     * @param dn	The dn of the entry which is going to be modified
     * @param attrs	A Map with the attributes which are going to be 
     * affected and his values
     * @param modtype	The kind of modification
     * @throws NamingException	When the attributes cannot be modified
     */
    public static void modifyEntry(DirContext directory, String dn, Map attrs, int modtype)
    	throws NamingException {
    		// This is the same guard as deleteEntry: the bound principal's own entry cannot be
    		// modified, and the attempt is reported as CannotProceedException.
    		String dn_auth = getAuthenticatedUser(directory);
    		if (dn_auth == null || !dn_auth.equalsIgnoreCase(dn)) 
    			directory.modifyAttributes(dn, htToModifications(attrs, modtype));
    		else 
    			throw new CannotProceedException("No se puede modificar este " +
    					"usuario, para no afectar al funcionamiento del " +
    					"sistema");
    	}
}
