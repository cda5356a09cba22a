/*
 * Declares an unchecked exception that carries no message and no cause.
 */
package org.tordanor.tordanor.ui.emailcollection

internal class NonceNotFoundException : RuntimeException()
