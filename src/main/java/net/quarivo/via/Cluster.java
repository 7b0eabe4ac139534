package net.quarivo.via;

import java.util.Set;

/**
 * Cluster resource interface.
 * 
 */
public interface Cluster {

  /**
   * Returns the cluster address.
   * 
   * @return The cluster address.
   */
  String getAddress();

  /**
   * Returns a set of all nodes in the cluster.
   * 
   * @return A set of all nodes in the cluster.
   */
  Set<Node> getNodes();

  /**
   * Returns a node from the cluster.
   * 
   * @param address
   *          The address of the node.
   * @return A cluster node.
   */
  Node getNode(String address);

  /**
   * Indicates whether a node exists in the cluster.
   * 
   * @param address
   *          The address of the node to check.
   * @return Indicates whether the given address exists in the cluster.
   */
  boolean hasNode(String address);

}
