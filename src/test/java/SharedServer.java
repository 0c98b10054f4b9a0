import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The one stand-in server and the one Properties object that all test classes share, since the
 * library keeps singletons. The port is fixed at the first start so the server can be restarted.
 */
public class SharedServer {

	static final String PEOPLE = "ou=people," + LdapServer.BASE;
	static final String GROUPS = "ou=groups," + LdapServer.BASE;

	static InMemoryDirectoryServer server;
	private static Properties props;

	static synchronized Properties props() throws Exception {
		if (props == null) {
			ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			int port = socket.getLocalPort();
			socket.close();
			server = LdapServer.start(port);
			props = new Properties();
			props.setProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
			props.setProperty("java.naming.provider.url", "ldap://127.0.0.1:" + port);
			props.setProperty("java.naming.security.principal", LdapServer.ADMIN);
			props.setProperty("java.naming.security.credentials", LdapServer.PASSWORD);
			props.setProperty("es.tid.web.directory.base", PEOPLE);
		}
		return props;
	}

	/**
	 * The names of the search results
	 */
	static Set names(NamingEnumeration ne) throws Exception {
		Set names = new HashSet();
		while (ne.hasMore()) {
			names.add(((SearchResult) ne.next()).getName());
		}
		return names;
	}
}
