package com.gallatec.android

@Suppress("ClassName", "INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AboutRef(receiver: Any) : kotlin.jvm.functions.Function0<Unit>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showAbout",
        "showAbout()V", 0) {
    /**
     * Calls showAbout on the receiver, which must be a MainActivity.
     */
    override fun invoke() = (receiver as MainActivity).showAbout()
}
