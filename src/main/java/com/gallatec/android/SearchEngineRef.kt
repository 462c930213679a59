package com.gallatec.android

@Suppress("ClassName", "INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SearchEngineRef(receiver: Any) : kotlin.jvm.functions.Function0<Unit>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, MainActivity::class.java, "chooseSearchEngine",
        "chooseSearchEngine()V", 0) {
    /**
     * Calls chooseSearchEngine on the receiver, which must be a MainActivity.
     */
    override fun invoke() = (receiver as MainActivity).chooseSearchEngine()
}
