package org.vallerio.ldap;

import org.vallerio.util.CompoundException;

/**
 * Exception thrown when the provided group does not exists
 *
 */
public class InvalidGroup extends CompoundException {

	public InvalidGroup() {
		super();
	}

	public InvalidGroup(String s) {
		super(s);
	}

	/**
	 * Callers here pass the group dn in s and the naming exception as cause.
	 */
	public InvalidGroup(String s, Throwable ex) {
		super(s, ex);
	}

}
