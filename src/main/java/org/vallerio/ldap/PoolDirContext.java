package org.vallerio.ldap;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.event.EventContext;

import org.vallerio.pool.CannotCreateObj;
import org.vallerio.pool.ObjectPool;

/**
 * Pool of LDAP connections, one pool for each configuration Properties.
 */
public class PoolDirContext extends ObjectPool{

  /**
   * Constructor protegido
   */
  protected PoolDirContext (Properties props) throws Throwable {
    super(props);
  }

  /**
   * Metodo que crea un elemento a gestionar por el pool. En este caso, una
   * conexion LDAP
   * @return Object
   * @throws CannotCreateObj
   */
  protected Object create() throws CannotCreateObj{
    DirContext ncontext = null;
    try{
      // Each pooled object is a new InitialDirContext built from the pool configuration as its
      // JNDI environment.
      ncontext = new InitialDirContext(getConfiguration());
    }
    catch(Exception exc){
      // ejecMetodoControlFallos treats this as "no more connections" and stops retrying at once.
      throw new CannotCreateObj("Fallo al crear conexion LDAP",exc);
    }
    return ncontext;
  }

  /**
   * Metodo que crea la instancia del pool de conexiones LDAP
   * @param props Properties
   * @return ObjectPool
   * @throws Throwable
   */
  protected static ObjectPool createInstanciaPool(Properties props) throws Throwable{
    return new PoolDirContext (props);
  }



  /**
   * No se validan las conexiones LDAP
   * @return boolean
   * @throws Exception
   */
  public boolean estaOK() throws Exception {
    // Connections are never tested here, so a dead one is only noticed when a call fails with a
    // broken connection.
    return true;
  }

  /**
   * Metodo que destruye la conexion LDAP subyacente
   * @param o Object
   */
  protected void expire(Object o) {
    try {
      if (o != null && o instanceof DirContext){
        DirContext dc = (DirContext) o;
        // A failed close is ignored, since the connection is being thrown away anyway.
        dc.close();
      }
    }catch(NamingException e){
      //Si no se puede cerrar la conexion pues se descarta
    }
  }

  /**
   * Metodo que obtiene un objeto Singleton de PoolDirContext
   * @param props Properties
   * @return PoolDirContext
   * @throws Throwable
   */
  public static synchronized PoolDirContext getInstance(Properties props) throws Throwable{
    return (PoolDirContext) getInstanciaPool(props);
  }

  /**
   * Metodo que obtiene un objeto Singleton de ObjectPool
   * @param props Properties
   * @return ObjectPool
   * @throws Throwable
   */
  private static synchronized ObjectPool getInstanciaPool(Properties props)
      throws Throwable{
    // Pools are keyed by the props object. The first request for a key creates its pool, and later
    // requests share it.
    ObjectPool obj = (ObjectPool) stHtInstancias.get(props);
    if (obj == null){
      obj = createInstanciaPool (props);
      stHtInstancias.put (props,obj);
    }
    return obj;
  }

  public static void main(String arg[]) throws Throwable{
    PoolDirContext pool = getInstance (System.getProperties ());
    InitialDirContext d = (InitialDirContext) pool.checkOut ();
    EventContext ev = (EventContext) d.lookup ("");
    pool.checkIn (d);
  }

  /**
   * Se comprueba que el objeto que se pretende validar es una instancia de
   * DirContext y que tiene un Hashtable de configuracion
   * @param o Object
   * @return boolean
   */
  protected boolean validate(Object o) {
    boolean dev = true;
    // Valid only for a DirContext whose environment can be read and is not null.
    if (o instanceof DirContext){
      DirContext dir = (DirContext) o;
      Hashtable ht = null;
      try{
        ht = dir.getEnvironment ();
      }catch(NamingException ne){
        dev = false;
      }
      if (ht == null) dev = false;
    }else{
      dev = false;
    }
    return dev;
  }

}
