package org.vallerio.pool;

/**
 * Excepcion lanzada cuando el pool no puede crear un objeto nuevo.
 */
public class CannotCreateObj extends Exception {

  public CannotCreateObj(String s, Throwable ex) {
    super(s, ex);
  }

}
