/*
 * Stand-in for the LDAP server that the library talks to. It is not part of the library: it
 * starts the in-memory LDAP server of com.unboundid:unboundid-ldapsdk, with that package's
 * standard schema, on 127.0.0.1 only. Base dc=example,dc=com holds ou=people and ou=groups, and
 * cn=admin,dc=example,dc=com binds with the password secret. Tests start it with start(port);
 * main starts it from the command line.
 */
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapServer {

	public static final String BASE = "dc=example,dc=com";
	public static final String ADMIN = "cn=admin," + BASE;
	public static final String PASSWORD = "secret";

	/**
	 * Starts the server on 127.0.0.1 and the given port (0 picks a free one).
	 */
	public static InMemoryDirectoryServer start(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.addAdditionalBindCredentials(ADMIN, PASSWORD);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("127.0.0.1"), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example");
		server.add("dn: ou=people," + BASE, "objectClass: top",
				"objectClass: organizationalUnit", "ou: people");
		server.add("dn: ou=groups," + BASE, "objectClass: top",
				"objectClass: organizationalUnit", "ou: groups");
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 10389);
		System.out.println("LDAP server listening on 127.0.0.1:" + server.getListenPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
