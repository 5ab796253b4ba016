// Stand-in for the RPC library's RemoteApi, which no registry serves.
package fleet.rpc

/**
 * Marks an interface as a remote API; [M] is the type of the meta value that its providers describe it with.
 */
interface RemoteApi<M>
