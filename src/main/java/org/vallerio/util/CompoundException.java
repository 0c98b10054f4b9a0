package org.vallerio.util;

/**
 * Checked exception that keeps the exception that caused it.
 */
public class CompoundException extends Exception {

	public CompoundException() {
		super();
	}

	public CompoundException(String s) {
		super(s);
	}

	public CompoundException(String s, Throwable ex) {
		super(s, ex);
	}

}
