/*
 * Runs LDAP directory operations over connections borrowed from a shared PoolDirContext, retrying
 * on broken links. Each public method uses reflection to find the LDAPApi method with the same
 * name, whose first parameter is a DirContext followed by the caller's arguments, and passes it to
 * ejecMetodoControlFallos. That method checks out a connection, prepends it to the arguments,
 * invokes the method, and checks the connection back in. A CommunicationException rooted in an
 * IOException discards the connection and tries again with another one. The pool and the LDAPApi
 * instance are created once, in the constructor reached through getInstance.
 */
package org.vallerio.ldap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;
import org.vallerio.pool.CannotCreateObj;

/**
 * <p>Title: API de acceso a Backend/LDAP</p>
 * <p>Description: API de acceso a Backend de persistencia, instancia de DirContext</p>
 */

public class LDAPOperations implements ILDAPOperations {
  /**
   * The single shared instance; all callers share its pool and LDAPApi object.
   */
  private static LDAPOperations instance = null;
  /**
   * Synchronized so only one instance is built. The props are used only on the first call; later
   * calls return the existing instance whatever props they pass.
   */
  public synchronized static LDAPOperations getInstance (Properties props) throws CannotProceedException {
    if (instance == null) {
      instance = new LDAPOperations (props);
    }
    return instance;
  }
  private LDAPOperations () {

  }

  private PoolDirContext pool = null;
  private LDAPApi fieldAcceso;
  /**
   * Message of the CannotProceedException thrown when the pool or the LDAPApi instance cannot be
   * created.
   */
  protected static String EXCFALLOPOOL = "No se puede obtener pool de conexiones LDAP";

  private static Logger log = Logger.getLogger (LDAPOperations.class);

  /**
   * Constructor.
   *
   */
  private LDAPOperations (Properties props) throws CannotProceedException {
    // Any Throwable here, whether from the pool or from LDAPApi, becomes a CannotProceedException
    // carrying only EXCFALLOPOOL, so the construction error's own text is not passed on.
    try {
      this.pool = PoolDirContext.getInstance (props);
      this.fieldAcceso = new LDAPApi ();
    } catch (Throwable exc) {
      throw new CannotProceedException (EXCFALLOPOOL);
    }
  }

  /**
   * Crea la entrada. Si la conexion esta rota se reintenta con otra
   * conexion del pool.
   *
   */
  public void createEntry (String dn, Map attr) throws NamingException {
    try {
      // Reflection lookup needs LDAPApi.createEntry(DirContext, String, Map), so attr may be any
      // Map.
      Class cpars[] = {
        DirContext.class,
        String.class, Map.class};

      Method met = fieldAcceso.getClass ().getMethod ("createEntry", cpars);
      Object pars[] = {
        dn, attr};
      // The return value is ignored because entry creation yields nothing; failures arrive as the
      // NamingException rethrown by the helper.
      ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      // Raised only when LDAPApi has no method with exactly these parameter types. It is converted
      // to CannotProceedException so callers see only NamingException subclasses.
      throw new CannotProceedException (nose.toString ());
    }
  }

  /**
   * Borra la entrada. Si la conexion esta rota se reintenta con otra
   * conexion del pool.
   *
   */
  public void deleteEntry (String dn) throws NamingException {
    try {
      Class cpars[] = {
        DirContext.class,
        String.class};

      // The parameter list must match LDAPApi.deleteEntry(DirContext, String) exactly, or
      // getMethod fails.
      Method met = fieldAcceso.getClass ().getMethod ("deleteEntry", cpars);
      Object pars[] = {
        dn};
      ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

  /**
   * Ejecuta el metodo y controla los fallos.
   *
   */
  private Object ejecMetodoControlFallos (Method met, Object pars[])
      throws NamingException {
    Object dev = null;
    // One more attempt than the pool's maximum size, enough to discard every pooled connection and
    // still try a new one. With a maximum of 5 objects, up to 6 attempts are made.
    long maxReintentos = pool.getNumMaxObjetos () + 1;
    long numReintentos;
    boolean ejecExito = false;
    boolean hayFalloPool = false;
    DirContext dir = null;
    NamingException excepLanzar = null;
    CannotCreateObj excepPool = null;

    Object[] args;

    // The loop stops at the first result, including an ordinary LDAP error; when the pool cannot
    // supply a connection; or when the attempts run out.
    for (numReintentos = 0;
         !ejecExito && numReintentos < maxReintentos && !hayFalloPool;
         numReintentos++) {
      try {
        dir = (DirContext) pool.checkOut ();
        //El primer argumento debe ser siempre el objeto conexion LDAP
        args = obtenArgumentos (dir, pars);
        dev = met.invoke (fieldAcceso, args);
        ejecExito = true;
      } catch (InvocationTargetException ie) {
        NamingException excacc = (NamingException) ie.getTargetException ();
        // A broken connection is discarded instead of checked in, so it cannot be handed out
        // again, and the loop takes another connection.
        if (esExcepcionMalaConexion (excacc)) {
          log.warn ("El pool puede estar inestable, se descarta la conexion");
          pool.discardObject (dir);
        }
        else {
          // Any other LDAP error is the operation's real answer. Marking success ends the loop, so
          // the connection is returned to the pool before the error is rethrown.
          excepLanzar = excacc;
          ejecExito = true;
        }
      } catch (CannotCreateObj excobj) {
        excepPool = excobj;
        // A pool that cannot create connections ends the loop at once; retrying would fail the
        // same way.
        hayFalloPool = true;
        log.fatal ("El pool no puede dar mas conexiones");
      } catch (IllegalAccessException ilex) {
        //Esto es un chequeo de integridad, el fallo esta en el codigo, no tiene sentido trabajar con ello
        log.fatal ("Acceso ilegal, por aqui nunca deberia pasar");
        ejecExito = true;
        excepLanzar = new CannotProceedException (ilex.toString ());
      }
    }
    if (ejecExito) {
      // Only reached on the success path, where dir is the connection used on the last attempt.
      // Failed paths have already discarded their connection or never got one.
      pool.checkIn (dir);
      if (excepLanzar != null) { //se ha ejecutado sin errores pero el metodo ha lanzado una exceccion
        throw excepLanzar;
      }
    }
    else if (hayFalloPool) {
      throw new CannotProceedException (
          "Imposible obtener conexion LDAP para invocar servicio: " +
          met.getName () + " " + excepPool.toString ());
    }
    else {
      log.warn ("Se ha sobrepasado el numero de reintentos!!!");
      throw new CannotProceedException (
          "El pool de conexiones LDAP esta inestable");
    }

    // Null for void LDAPApi methods such as deleteEntry; otherwise the result that callers cast to
    // their return type.
    return dev;
  }

  /**
   * Dado un objeto DirContext y un array de Object devuelve un array de Objects
   * resultado de insertar la coneion DirContext como primer argumento del array
   * @param dir DirContext
   * @param pars Object[]
   * @return Object[]
   */
  private Object[] obtenArgumentos (DirContext dir, Object pars[]) {
    Object[] args;
    // One extra slot at index 0 holds the connection; the caller's arguments shift up by one in
    // their original order.
    args = new Object[pars.length + 1];
    args[0] = dir;
    for (int h = 1; h < args.length; h++) {
      args[h] = pars[h - 1];
    }
    return args;
  }

  /**
   * True si la excepcion indica una conexion rota (problema comunicacion por
   * algun cable fuera de la jurisdiccion o a quetal el backend)
   * @param ne NamingException
   * @return boolean
   */
  private boolean esExcepcionMalaConexion (NamingException ne) {
    boolean dev = false;

    // Only a CommunicationException whose root cause is an IOException counts as a dead link. Any
    // other NamingException, including a CommunicationException with no root cause, returns false
    // and is not retried.
    if (ne instanceof CommunicationException) {
      CommunicationException con = (CommunicationException) ne;
      if (con.getRootCause () instanceof IOException) {
        dev = true;
      }
    }
    return dev;

  }

  /***************************************************************************/
  /* Metodos - Envoltura de la implementacion de acceso                            */
  /***************************************************************************/

  public NamingEnumeration find (String base, String filter) throws
      NamingException {
    try {
      Class cpars[] = {
        DirContext.class,
        String.class, String.class};
      // The parameter types pick the two-string find overload, distinct from the one taking a
      // String[] of attributes.
      Method met = fieldAcceso.getClass ().getMethod ("find", cpars);
      Object pars[] = {
        base, filter};
      return (NamingEnumeration) ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

  public NamingEnumeration find (String base, String filter,
                                 String attributes[]) throws NamingException {
    try {
      Class cpars[] = {
        DirContext.class,
        String.class, String.class,
        String[].class};
      // String[].class selects the overload that limits which attributes are returned.
      Method met = fieldAcceso.getClass ().getMethod ("find", cpars);
      Object pars[] = {
        base, filter, attributes};
      return (NamingEnumeration) ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

  public NamingEnumeration findEntry (String dn) throws NamingException {
    try {
      Class cpars[] = {DirContext.class,
          String.class};
      // Resolves LDAPApi.findEntry(DirContext, String); the cast below relies on it returning a
      // NamingEnumeration.
      Method met = fieldAcceso.getClass ().getMethod ("findEntry", cpars);
      Object pars[] = {
          dn};
      return (NamingEnumeration) ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

  public NamingEnumeration findEntry (String dn,
                                      String attributes[]) throws
      NamingException {
    try {
      Class cpars[] = {DirContext.class,
          String.class,
          String[].class};
      Method met = fieldAcceso.getClass ().getMethod ("findEntry", cpars);
      Object pars[] = {
          dn, attributes};
      return (NamingEnumeration) ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

  public NamingEnumeration findOneLevel (String base, String filter) throws
      NamingException {
    try {
      Class cpars[] = {DirContext.class,
          String.class, String.class};
      // Resolves LDAPApi.findOneLevel(DirContext, String, String), searched from base with filter.
      Method met = fieldAcceso.getClass ().getMethod ("findOneLevel", cpars);
      Object pars[] = {
          base, filter};
      return (NamingEnumeration) ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

  public NamingEnumeration findOneLevel (String base, String filter,
                                         String attrs[]) throws
      NamingException {
    try {
      Class cpars[] = {
        DirContext.class,
        String.class, String.class,
        String[].class};
      Method met = fieldAcceso.getClass ()
          .getMethod ("findOneLevel", cpars);
      Object pars[] = {
        base, filter, attrs};
      return (NamingEnumeration) ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

  public Attributes getEntryAttributes (String dn) throws NamingException {
    try {
      Class cpars[] = {DirContext.class,
          String.class};
      Method met = fieldAcceso.getClass ()
                   .getMethod ("getEntryAttributes", cpars);
      Object pars[] = {
          dn};
      // The cast requires LDAPApi.getEntryAttributes to return an Attributes object or null.
      return (Attributes) ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

  public Attributes getEntryAttributes (String dn,
                                        String attrs[]) throws NamingException {
    try {
      Class cpars[] = {DirContext.class,
          String.class,
          String[].class};
      // The extra String[] selects the overload that fetches only the named attributes.
      Method met = fieldAcceso.getClass ().getMethod ("getEntryAttributes", cpars);
      Object pars[] = {
          dn, attrs};
      return (Attributes) ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

  public void modifyEntry (String dn, Map mods, int mod_op) throws
      NamingException {
    try {
      Class cpars[] = {
        DirContext.class,
        String.class, Map.class,
        Integer.TYPE};
      // Integer.TYPE makes getMethod look for a primitive int parameter, not an Integer one.
      Method met = fieldAcceso.getClass ().getMethod ("modifyEntry", cpars);
      Object pars[] = {
        dn, mods, new Integer (mod_op)};
      ejecMetodoControlFallos (met, pars);
    } catch (NoSuchMethodException nose) {
      throw new CannotProceedException (nose.toString ());
    }
  }

}
