/*
 * Carries a user's subscription status and contact details, reading the JSON key "authorization"
 * into accountAuthorization.
 */
package org.tordanor.tordanor.models.responses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.tordanor.tordanor.models.AccountAuthorization

/**
 * Every property is non-null, so a response missing any field, even phone or title, fails to
 * parse.
 */
@JsonClass(generateAdapter = true)
data class SubscriptionStatusResponse(@Json(name = "authorization") val accountAuthorization: AccountAuthorization,
                                      val status: String,
                                      val userId: String,
                                      val email: String,
                                      val name: String,
                                      val title: String,
                                      val phone: String,
                                      val activeSubscription: APISubscription,
                                      val therapist: Boolean)
