package net.quarivo.via;

/**
 * A failure to assign a deployment to a node, or to release it.
 * 
 */
public class AssignmentException extends ViaException {

  public AssignmentException(String message) {
    super(message);
  }

}
