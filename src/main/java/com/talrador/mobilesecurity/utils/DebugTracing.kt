package com.talrador.mobilesecurity.utils

/**
 * The app's name for the libraries' debug log.
 */
class DebugTracing : com.TalraDor.common.DebugTracing() {
    companion object {
        private val instance = DebugTracing()

        @JvmStatic
        fun getInstance(): DebugTracing = instance
    }
}
