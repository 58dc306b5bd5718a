/*
 * A one-method callback interface; onNegativeClick takes no arguments and returns nothing.
 */
package com.talrador.mobilesecurity.android

interface DialogNegativeClickListener {
    fun onNegativeClick()
}
