/*
 * A one-method callback interface; onPositiveClick takes no arguments and returns nothing.
 */
package com.talrador.mobilesecurity.android

interface DialogPositiveClickListener {
    fun onPositiveClick()
}
