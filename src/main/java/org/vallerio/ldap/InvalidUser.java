package org.vallerio.ldap;

import org.vallerio.util.CompoundException;

/**
 * Exception thrown when the provided user does not exists
 *
 */
public class InvalidUser extends CompoundException {

	public InvalidUser() {
		super();
	}

	public InvalidUser(String s) {
		super(s);
	}

	/**
	 * Callers here pass the uid or dn in s and the naming exception as cause.
	 */
	public InvalidUser(String s, Throwable ex) {
		super(s, ex);
	}

}
