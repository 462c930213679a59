/*
 * Casts its receiver to MainActivity and calls clearData when invoked.
 */
package com.gallatec.android

internal class ClearDataRef(private val receiver: Any) : () -> Unit {
    override fun invoke() = (receiver as MainActivity).clearData()
}
