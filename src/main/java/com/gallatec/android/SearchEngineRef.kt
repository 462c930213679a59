/*
 * Casts its receiver to MainActivity and calls chooseSearchEngine when invoked.
 */
package com.gallatec.android

internal class SearchEngineRef(private val receiver: Any) : () -> Unit {
    override fun invoke() = (receiver as MainActivity).chooseSearchEngine()
}
