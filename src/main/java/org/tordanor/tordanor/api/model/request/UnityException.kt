/*
 * Exception read from JSON with capitalized keys, whose cause chain nests further instances
 * through InnerException.
 */
package org.tordanor.tordanor.api.model.request

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
class UnityException(
  @Json(name = "Type") val type: String,
  @Json(name = "Message") override val message: String? = null,
  @Json(name = "InnerException") override val cause: UnityException? = null,
  @Json(name = "StatusCode") val statusCode: Int?
  ) : Exception() {

  fun asHttpException(): UnityHttpException? {
    // Needs both a Type containing "HttpException" and a StatusCode. For example, Type
    // "IOException" with 404 gives null.
    if (type.contains("HttpException") && statusCode != null) {
      return UnityHttpException(type = type, message = message, innerException = cause, statusCode = statusCode)
    }

    return null
  }

}
