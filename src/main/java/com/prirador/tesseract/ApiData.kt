/*
 * Sealed result type, so a when over Success and Error needs no else branch.
 */
package com.prirador.tesseract

/**
 * The result of a call: Success with the answer's data, or Error with what went wrong.
 */
sealed class ApiData<T> {
    data class Success<T>(val data: T?) : ApiData<T>()

    data class Error<T>(val throwable: ApiException) : ApiData<T>()
}
