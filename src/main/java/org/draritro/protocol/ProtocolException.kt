/*
 * Exception for protocol errors, with an optional underlying cause.
 */
package org.draritro.protocol

class ProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)
