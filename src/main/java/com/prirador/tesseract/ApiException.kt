package com.prirador.tesseract

import org.json.JSONObject

/**
 * A failed call: the message, and for an HTTP answer its status code and JSON body.
 */
class ApiException(message: String, val code: Int? = null, val json: JSONObject? = null) : Exception(message)
