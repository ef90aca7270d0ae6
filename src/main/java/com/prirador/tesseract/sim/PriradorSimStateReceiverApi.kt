/*
 * Global registry of SIM state listeners; the copy-on-write list may change while listeners are
 * being called.
 */
package com.prirador.tesseract.sim

import com.prirador.tesseract.SimStateEntry

import java.util.concurrent.CopyOnWriteArrayList

object PriradorSimStateReceiverApi {
    /**
     * Called on the main thread with the saved entries, the new one first, after each SIM state change.
     */
    val simStateChangeListeners = CopyOnWriteArrayList<(List<SimStateEntry>) -> Unit>()
}
