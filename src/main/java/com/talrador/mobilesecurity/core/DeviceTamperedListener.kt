/*
 * Callback that receives a single tampered/not-tampered result.
 */
package com.talrador.mobilesecurity.core

/**
 * Result of MSRootCheckHelper.checkDeviceTampered.
 */
interface DeviceTamperedListener {
    fun onDeviceTamperedDetectionComplete(tampered: Boolean)
}
