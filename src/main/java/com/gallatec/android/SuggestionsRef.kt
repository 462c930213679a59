package com.gallatec.android

@Suppress("ClassName", "INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SuggestionsRef(receiver: Any) : kotlin.jvm.functions.Function1<List<Suggestion>, Unit>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, MainActivity::class.java, "showSuggestions",
        "showSuggestions(Ljava/util/List;)V", 0) {
    /**
     * The receiver must be a MainActivity; anything else throws ClassCastException here.
     */
    override fun invoke(value: List<Suggestion>) = (receiver as MainActivity).showSuggestions(value)
}
