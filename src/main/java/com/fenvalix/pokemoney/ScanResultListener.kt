/*
 * Callback from the scan fragment: onText gets live recognized text and onResult gets a candidate
 * result.
 */
package com.fenvalix.pokemoney

interface ScanResultListener {
    fun onResult(result: String?, forceFinish: Boolean = false)

    fun onText(result: String?)
}
