/*
 * Unchecked exception for this package, built on VertxException; its constructors take a message,
 * a cause, or both and pass them on.
 */
package net.quarivo.via;

import org.vertx.java.core.VertxException;

/**
 * An Via exception.
 * 
 */
public class ViaException extends VertxException {

  public ViaException(String message) {
    super(message);
  }

  public ViaException(String message, Throwable cause) {
    super(message, cause);
  }

  public ViaException(Throwable cause) {
    super(cause);
  }

}
