/*
 * One saved SIM state change: the state and its transaction time.
 */
package com.prirador.tesseract

data class SimStateEntry(val state: String, val transactionTime: Long)
