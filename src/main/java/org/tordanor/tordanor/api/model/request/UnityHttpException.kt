/*
 * Same fields as UnityException, except that the status code is required and non-null.
 */
package org.tordanor.tordanor.api.model.request

class UnityHttpException(
  val type: String,
  override val message: String? = null,
  val innerException: UnityException? = null,
  val statusCode: Int
) : Exception()
