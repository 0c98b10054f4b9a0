/*
 * Tests Directory's user and group calls against the in-memory server that SharedServer starts.
 * The server and the Properties are shared by every test class, so each test creates users with
 * its own uids and they do not clash.
 */
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.junit.Before;
import org.junit.Test;
import org.vallerio.ldap.Directory;
import org.vallerio.ldap.InvalidGroup;
import org.vallerio.ldap.InvalidUser;
import org.vallerio.ldap.LDAPOperations;

/**
 * Users and groups through Directory.getInstance, against the stand-in server.
 */
public class DirectoryTest {

	private Directory dir;

	@Before
	public void setUp() throws Exception {
		dir = Directory.getInstance(SharedServer.props());
	}

	/**
	 * For example, luis and Lopez give cn "luis Lopez" and DN
	 * uid=luis,ou=people,dc=example,dc=com. The DN is returned for the calls that take a DN.
	 */
	private String createUser(String uid, String sn) throws Exception {
		Map attrs = new HashMap();
		attrs.put("uid", uid);
		attrs.put("cn", uid + " " + sn);
		attrs.put("sn", sn);
		String dn = "uid=" + uid + "," + SharedServer.PEOPLE;
		dir.createUser(dn, attrs);
		return dn;
	}

	@Test
	public void getInstanceJoinsTheSharedOperations() throws Exception {
		// One Directory is kept for a given Properties object, and it uses the LDAPOperations
		// instance for those same Properties.
		assertSame(dir, Directory.getInstance(SharedServer.props()));
		assertSame(LDAPOperations.getInstance(SharedServer.props()), dir.getLDAPOperations());
	}

	@Test
	public void createsAndReadsUser() throws Exception {
		Map attrs = new HashMap();
		attrs.put("uid", "ana");
		attrs.put("cn", "Ana Garcia");
		attrs.put("sn", "Garcia");
		// A String[] value becomes a multi-valued attribute, so mail has size 2.
		attrs.put("mail", new String[] {"ana@example.com", "agarcia@example.com"});
		dir.createUser("uid=ana," + SharedServer.PEOPLE, attrs);

		Attributes all = dir.getUserAttributes("ana");
		assertEquals(2, all.get("mail").size());
		assertEquals("Garcia", all.get("sn").get());
		Attribute classes = all.get("objectclass");
		// The object classes are not in the map passed in, so createUser must add them.
		assertTrue(classes.contains("inetOrgPerson") && classes.contains("extensibleObject"));

		// With a names array, only the listed attributes come back, so named has size 1.
		Attributes named = dir.getUserAttributes("ana", new String[] {"sn"});
		assertEquals(1, named.size());
		assertEquals("Garcia", named.get("sn").get());
		try {
			// An unknown uid raises InvalidUser rather than returning null.
			dir.getUserAttributes("nobody");
			fail();
		} catch (InvalidUser expected) {
		}
	}

	@Test
	public void findsUsersByFilter() throws Exception {
		createUser("luis", "Lopez");
		createUser("marta", "Martin");
		// Names are relative to the base set in SharedServer (PEOPLE), so the name is uid=luis and
		// not the full DN.
		Set found = SharedServer.names(dir.findUsers("(sn=Lopez)"));
		assertEquals(1, found.size());
		assertTrue(found.contains("uid=luis"));

		NamingEnumeration ne = dir.findUsers("(sn=Lopez)", new String[] {"cn"});
		Attributes attrs = ((SearchResult) ne.next()).getAttributes();
		assertEquals(1, attrs.size());
		assertEquals("luis Lopez", attrs.get("cn").get());
	}

	@Test
	public void modifiesUser() throws Exception {
		createUser("pedro", "Perez");
		Map attrs = new HashMap();
		attrs.put("sn", "Sanz");
		dir.modifyUser("pedro", attrs);
		assertEquals("Sanz", dir.getUserAttributes("pedro").get("sn").get());
		try {
			dir.modifyUser("nobody", attrs);
			fail();
		} catch (InvalidUser expected) {
		}
	}

	@Test
	public void deletesUsers() throws Exception {
		createUser("rosa", "Ruiz");
		String dn = createUser("sara", "Soto");
		dir.deleteUserByUid("rosa");
		dir.deleteUserByDN(dn);
		assertTrue(SharedServer.names(dir.findUsers("(|(uid=rosa)(uid=sara))")).isEmpty());
		try {
			// Deleting the same uid twice fails with InvalidUser. So does a DN under an ou that
			// does not exist.
			dir.deleteUserByUid("rosa");
			fail();
		} catch (InvalidUser expected) {
		}
		try {
			dir.deleteUserByDN("uid=sara,ou=missing," + LdapServer.BASE);
			fail();
		} catch (InvalidUser expected) {
		}
	}

	@Test
	public void uidWithFilterCharactersMatchesOnlyItself() throws Exception {
		// If * were not escaped in the uid filter, the lookup of "a*b" would match axyb. The test
		// expects InvalidUser instead, and expects "c(d" to be found literally.
		createUser("axyb", "Star");
		createUser("c(d", "Paren");
		assertEquals("c(d", dir.getUserAttributes("c(d").get("uid").get());
		try {
			dir.getUserAttributes("a*b");
			fail();
		} catch (InvalidUser expected) {
		}
	}

	@Test
	public void groupMembershipFollowsAddAndRemove() throws Exception {
		String group = "cn=team," + SharedServer.GROUPS;
		String juan = createUser("juan", "Jimenez");
		String lola = createUser("lola", "Lara");
		dir.createGroup(group);
		dir.addUserToGroup(juan, group);
		dir.addUserToGroup(lola, group);
		dir.removeUserFromGroup(juan, group);
		// Membership is read from the group's uniquemember values, which hold user DNs.
		Attribute members = dir.getLDAPOperations().getEntryAttributes(group).get("uniquemember");
		assertEquals(1, members.size());
		assertTrue(members.contains(lola));

		String missing = "cn=none," + SharedServer.GROUPS;
		try {
			// A group that does not exist raises InvalidGroup on both add and remove.
			dir.addUserToGroup(juan, missing);
			fail();
		} catch (InvalidGroup expected) {
		}
		try {
			dir.removeUserFromGroup(lola, missing);
			fail();
		} catch (InvalidGroup expected) {
		}
	}
}
