/*
 * Casts its receiver to MainActivity and passes each suggestion list to showSuggestions.
 */
package com.gallatec.android

internal class SuggestionsRef(private val receiver: Any) : (List<Suggestion>) -> Unit {
    override fun invoke(value: List<Suggestion>) = (receiver as MainActivity).showSuggestions(value)
}
