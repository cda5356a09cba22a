/*
 * An exception that always carries a message and optionally a cause.
 */
package org.tordanor.tordanor.commonui.utility.error

class MessageException(message: String, cause: Throwable? = null) : Exception(message, cause)
