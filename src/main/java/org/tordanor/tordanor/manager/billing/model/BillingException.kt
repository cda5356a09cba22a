/*
 * Plain Exception subclass that only passes an optional message to its parent.
 */
package org.tordanor.tordanor.manager.billing.model

class BillingException(message: String? = null) :
    java.lang.Exception(message) {

}
