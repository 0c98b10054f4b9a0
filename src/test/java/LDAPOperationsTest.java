/*
 * Tests the ILDAPOperations object behind the shared Directory. The last two tests break the
 * connections of the shared server. noServerGivesCannotProceed starts the server listening again,
 * so later tests can still connect.
 */
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.CannotProceedException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;

import org.junit.Before;
import org.junit.Test;
import org.vallerio.ldap.Directory;
import org.vallerio.ldap.ILDAPOperations;

/**
 * Entry-level calls, the guard of the bound account and the retries over the connection pool.
 */
public class LDAPOperationsTest {

	private ILDAPOperations ops;

	@Before
	public void setUp() throws Exception {
		ops = Directory.getInstance(SharedServer.props()).getLDAPOperations();
	}

	/**
	 * A call made before JNDI has read the close fails with a plain NamingException, which is
	 * no broken connection to LDAPOperations; give JNDI's reader thread time to see it.
	 */
	private void awaitClientSeesClose() throws InterruptedException {
		// The 500 ms wait is a guess, not a guarantee that JNDI has seen the close.
		Thread.sleep(500);
	}

	@Test
	public void entryLevelCallsUseTheirScope() throws Exception {
		// A base-scope search returns only the ou=people entry itself.
		Set entry = SharedServer.names(ops.findEntry(SharedServer.PEOPLE, new String[] {"ou"}));
		assertEquals(1, entry.size());
		// One-level scope gives the direct children of the base: only the two ous, without the
		// base entry or the users under ou=people.
		Set children = SharedServer.names(ops.findOneLevel(LdapServer.BASE, "(objectclass=organizationalUnit)"));
		assertEquals(2, children.size());
		assertTrue(children.contains("ou=people") && children.contains("ou=groups"));
		try {
			ops.getEntryAttributes("ou=missing," + LdapServer.BASE);
			fail();
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void boundAccountCannotBeDeletedOrModified() throws Exception {
		try {
			// The upper-cased DN is still refused, so the check on the bound account ignores case.
			ops.deleteEntry(LdapServer.ADMIN.toUpperCase());
			fail();
		} catch (InvalidNameException expected) {
		}
		Map attrs = new HashMap();
		attrs.put("sn", "Admin");
		try {
			ops.modifyEntry(LdapServer.ADMIN, attrs, DirContext.REPLACE_ATTRIBUTE);
			fail();
		} catch (CannotProceedException expected) {
			assertTrue(expected.getMessage().startsWith("No se puede modificar"));
		}
	}

	@Test
	public void brokenConnectionIsDroppedAndCallRetried() throws Exception {
		// This first call makes sure a pooled connection exists for closeAllConnections to break.
		ops.findEntry(LdapServer.BASE);
		// false closes the connections without sending a notice of disconnection.
		SharedServer.server.closeAllConnections(false);
		awaitClientSeesClose();
		assertEquals(1, SharedServer.names(ops.findEntry(LdapServer.BASE)).size());
	}

	@Test
	public void noServerGivesCannotProceed() throws Exception {
		// With no server listening, the call fails with CannotProceedException. Listening resumes
		// on the same port because the port is fixed in the server's configuration.
		SharedServer.server.shutDown(true);
		awaitClientSeesClose();
		try {
			ops.findEntry(LdapServer.BASE);
			fail();
		} catch (CannotProceedException expected) {
		} finally {
			SharedServer.server.startListening();
		}
		assertEquals(1, SharedServer.names(ops.findEntry(LdapServer.BASE)).size());
	}
}
