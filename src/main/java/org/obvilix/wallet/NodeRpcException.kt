/*
 * Carries a numeric RPC error code, with the message prefixed by it.
 */
package org.obvilix.wallet

class NodeRpcException(val code: Int, message: String) : IllegalStateException("RPC $code: $message")
