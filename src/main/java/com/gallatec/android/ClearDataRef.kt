package com.gallatec.android

@Suppress("ClassName", "INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ClearDataRef(receiver: Any) : kotlin.jvm.functions.Function0<Unit>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, MainActivity::class.java, "clearData",
        "clearData()V", 0) {
    /**
     * Calls clearData on the receiver, which must be a MainActivity.
     */
    override fun invoke() = (receiver as MainActivity).clearData()
}
