/*
 * Casts its receiver to MainActivity and calls showPasswords when invoked.
 */
package com.gallatec.android

internal class PasswordsRef(private val receiver: Any) : () -> Unit {
    override fun invoke() = (receiver as MainActivity).showPasswords()
}
