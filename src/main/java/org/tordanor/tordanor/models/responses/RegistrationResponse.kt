/*
 * Carries an account's registration record from the server, with the JSON key "_id" read into id.
 */
package org.tordanor.tordanor.models.responses

import account.Authorization
import account.Subscription
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The generated adapter rejects JSON lacking any non-null field, while terminatedAt,
 * activeSubscription and authorization may be null.
 */
@JsonClass(generateAdapter = true)
data class RegistrationResponse(@Json(name = "_id") val id: String,
                                  val email: String,
                                  val createdAt: Long,
                                  val modifiedAt: Long,
                                  val terminatedAt: Long?,
                                  val isRegistered: Boolean,
                                  val activeSubscription: Subscription?,
                                  val authorization: Authorization?)
