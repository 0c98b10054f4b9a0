package org.vallerio.ldap;

/**
 * Several messages for {@link IDirectory} 
 * implementors
 *
 */
public interface DirectoryMessages {
	/**
	 * Message indicating an invalid group 
	 */
	final String INVALIDGROUP = "Grupo no v\u00e1lido:";
	/**
	 * Message indicating an invalid user
	 */
	final String INVALIDUSER = "Usuario no v\u00e1lido:";
	/**
	 * Message indicating an error when creating a directory
	 */
	final String UNABLE_INST = "Unable to instantiate directory class";

}
