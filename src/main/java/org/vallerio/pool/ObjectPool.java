package org.vallerio.pool;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Pool generico de objetos. Reparte los objetos libres que siguen siendo validos, crea
 * objetos nuevos hasta un maximo y, alcanzado este, espera a que se devuelva o descarte uno.
 */
public abstract class ObjectPool {

  /**
   * Instancias de pool, una por cada Properties de configuracion
   */
  protected static Hashtable stHtInstancias = new Hashtable();

  private static final int NUM_MAX_OBJETOS = 5;

  private Properties configuracion;
  private Vector libres = new Vector();
  private int numObjetos = 0;

  /**
   * Constructor protegido
   * @param props Properties de configuracion del pool
   */
  protected ObjectPool (Properties props) {
    this.configuracion = props;
  }

  protected abstract Object create() throws CannotCreateObj;

  protected abstract boolean validate(Object o);

  protected abstract void expire(Object o);

  public Properties getConfiguration() {
    return configuracion;
  }

  public int getNumMaxObjetos() {
    return NUM_MAX_OBJETOS;
  }

  /**
   * Obtiene un objeto del pool. Los libres que no son validos se destruyen; si no
   * queda ninguno libre se crea otro, o se espera si ya hay el maximo.
   * @return Object
   * @throws CannotCreateObj
   */
  public synchronized Object checkOut() throws CannotCreateObj {
    while (true) {
      while (!libres.isEmpty()) {
        Object o = libres.remove (libres.size () - 1);
        if (validate (o)) {
          return o;
        }
        expire (o);
        numObjetos--;
      }
      if (numObjetos < NUM_MAX_OBJETOS) {
        Object o = create ();
        numObjetos++;
        return o;
      }
      try {
        wait ();
      } catch (InterruptedException ie) {
        throw new CannotCreateObj ("Interrumpido esperando un objeto del pool", ie);
      }
    }
  }

  /**
   * Devuelve un objeto al pool
   * @param o Object
   */
  public synchronized void checkIn(Object o) {
    libres.add (o);
    notifyAll ();
  }

  /**
   * Destruye un objeto obtenido del pool y libera su hueco
   * @param o Object
   */
  public synchronized void discardObject(Object o) {
    expire (o);
    numObjetos--;
    notifyAll ();
  }

}
