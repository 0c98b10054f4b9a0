/*
 * Tests ObjectPool through PoolDirContext, using the pool for the shared Properties. Because that
 * pool is shared, each test checks every object it took back in.
 */
import static org.junit.Assert.*;

import java.util.Properties;

import javax.naming.directory.DirContext;

import org.junit.Test;
import org.vallerio.ldap.PoolDirContext;

/**
 * ObjectPool as PoolDirContext joins it, on the pool that the shared Properties own.
 */
public class PoolDirContextTest {

	/**
	 * If discardObject did not free a place, the checkOut after it would wait forever once the
	 * maximum is out. The timeout turns that hang into a failure.
	 */
	@Test(timeout = 10000)
	public void discardedConnectionFreesItsPlace() throws Throwable {
		PoolDirContext pool = PoolDirContext.getInstance(SharedServer.props());
		Object[] out = new Object[pool.getNumMaxObjetos()];
		for (int i = 0; i < out.length; i++) {
			out[i] = pool.checkOut();
		}
		pool.discardObject(out[0]);
		out[0] = pool.checkOut();
		for (int i = 0; i < out.length; i++) {
			pool.checkIn(out[i]);
		}
	}

	@Test
	public void closedConnectionIsNotHandedOut() throws Throwable {
		PoolDirContext pool = PoolDirContext.getInstance(SharedServer.props());
		DirContext closed = (DirContext) pool.checkOut();
		// The closed context should fail validate, so checkOut expires it and returns a different
		// one.
		closed.close();
		pool.checkIn(closed);
		Object next = pool.checkOut();
		pool.checkIn(next);
		assertNotSame(closed, next);
	}

	@Test
	public void mainChecksAConnectionOutOfThePoolForTheSystemProperties() throws Throwable {
		Properties props = SharedServer.props();
		String[] keys = {"java.naming.factory.initial", "java.naming.provider.url"};
		for (int i = 0; i < keys.length; i++) {
			// main reads these two system properties, so they are set from the shared Properties
			// and cleared in finally.
			System.setProperty(keys[i], props.getProperty(keys[i]));
		}
		try {
			PoolDirContext.main(new String[0]);
		} finally {
			for (int i = 0; i < keys.length; i++) {
				System.clearProperty(keys[i]);
			}
		}
	}
}
