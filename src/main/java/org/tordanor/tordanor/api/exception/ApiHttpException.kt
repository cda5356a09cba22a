/*
 * Wraps a Retrofit error response. While it is being built, it reads the error body as UTF-8 JSON
 * and keeps the first string found under a "msg" key, searching nested objects too. If reading or
 * parsing fails, the failure is logged and errorMessage stays null.
 */
package org.tordanor.tordanor.api.exception

import logging.Logger
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type
import okhttp3.ResponseBody
import okio.buffer
import okio.source
import retrofit2.HttpException
import retrofit2.Response

class ApiHttpException(response: Response<*>) : HttpException(response) {

  var errorMessage: String? = null
  private set

  companion object {

    /**
     * Searches depth-first in map iteration order, so a "msg" inside an earlier nested object wins
     * over a later top-level one. Lists are never searched.
     */
    private fun findMessage(jsonObject: Map<*, *>): String? {
      for ((key, value) in jsonObject) {
        if (key == "msg" && value is String) {
          return value
        }
        if (value is Map<*, *>) {
          val message = findMessage(value)
          if (message != null) {
            return message
          }
        }
      }
      return null
    }

    fun parseMessage(json: String): String? {
      val moshi = Moshi.Builder().build()
      val type: Type = Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java)
      val adapter: JsonAdapter<Map<String, *>> = moshi.adapter(type)
      // A JSON null literal returns null here. Malformed or non-object JSON throws, which
      // readErrorBody catches.
      val jsonObject = adapter.fromJson(json) ?: return null

      return findMessage(jsonObject)
    }

  }

  init {
    readErrorBody(response.errorBody())
  }

  /**
   * Throws NullPointerException when the wrapped exception carries no response.
   */
  constructor(exception: HttpException) : this(exception.response()!!) {
  }


  private fun readErrorBody(body: ResponseBody?) {
    if (body == null) {
      return
    }

    try {
      body.byteStream().source().buffer().use { bufferedSource ->
        val responseBodyString = bufferedSource.peek().readUtf8() // Read UTF-8 response body
        this.errorMessage = parseMessage(responseBodyString)
      }
    } catch (e: Throwable) {
      Logger.log("Cannot read error response")
    }
  }

}
