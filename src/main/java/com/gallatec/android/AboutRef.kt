/*
 * Casts its receiver to MainActivity and calls showAbout when invoked.
 */
package com.gallatec.android

internal class AboutRef(private val receiver: Any) : () -> Unit {
    override fun invoke() = (receiver as MainActivity).showAbout()
}
