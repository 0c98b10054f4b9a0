/*
 * Loads directory settings from example/directory.properties, gets the Directory for them and
 * walks one user through its lifecycle, printing a line after each step. It needs three arguments:
 * uid, cn and sn. The group steps take the user's full DN, while modifying, reading and deleting
 * take only the uid.
 */
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

import org.vallerio.ldap.Directory;

/**
 * The library's example: DirectoryExample uid cn sn creates the user, puts it in the group
 * cn=staff, finds, modifies and reads it, then takes it out of the group and deletes it.
 */
public class DirectoryExample {

	public static void main(String[] args) throws Exception {
		// Fewer than three arguments end the run with ArrayIndexOutOfBoundsException before
		// anything is created.
		String uid = args[0];
		Properties props = new Properties();
		// The path is relative to the working directory, so run this from the project root.
		FileInputStream in = new FileInputStream("example/directory.properties");
		props.load(in);
		in.close();
		Directory dir = Directory.getInstance(props);

		String group = "cn=staff,ou=groups,dc=example,dc=com";
		try {
			dir.createGroup(group);
			System.out.println("Created group " + group);
		} catch (NameAlreadyBoundException e) {
			System.out.println("Group " + group + " is already there");
		}

		// The uid goes in unescaped; for example, uid ana gives
		// uid=ana,ou=people,dc=example,dc=com.
		String dn = "uid=" + uid + ",ou=people,dc=example,dc=com";
		Map attrs = new HashMap();
		attrs.put("uid", uid);
		attrs.put("cn", args[1]);
		attrs.put("sn", args[2]);
		dir.createUser(dn, attrs);
		System.out.println("Created user " + dn);

		dir.addUserToGroup(dn, group);
		System.out.println("Added " + dn + " to " + group);

		NamingEnumeration found = dir.findUsers("(uid=" + uid + ")");
		// Takes the first result without calling hasMore.
		System.out.println("Found " + ((SearchResult) found.next()).getName());

		Map changes = new HashMap();
		// For example, Garcia becomes GARCIA.
		changes.put("sn", args[2].toUpperCase());
		dir.modifyUser(uid, changes);
		System.out.println("Changed sn to " + changes.get("sn"));

		System.out.println("Attributes: " + dir.getUserAttributes(uid));

		dir.removeUserFromGroup(dn, group);
		System.out.println("Removed " + dn + " from " + group);

		dir.deleteUserByUid(uid);
		System.out.println("Deleted " + uid);
	}
}
