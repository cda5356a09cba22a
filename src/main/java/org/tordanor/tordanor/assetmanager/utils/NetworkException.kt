/*
 * A runtime exception for a failed network response, whose message joins the status code, status
 * text and request URL.
 */
package org.tordanor.tordanor.assetmanager.utils

import network.NetworkResponse

class NetworkException(private val code: Int, statusMessage: String, private val response: NetworkResponse) : RuntimeException("Code " + code + " Msg " + statusMessage + " Url " + response.request().url())
