/*
 * Hashes a string by XORing each UTF-16 char code into a 64-bit state, then multiplying by a fixed
 * constant with overflow wrapping, and returns the state as 16 lowercase hex digits.
 */
package com.quatador.mobile.shadowfax

internal object Fnv1aHash {
    private const val FNV_64_INIT = -3750763034362895579L
    private const val FNV_64_PRIME = 0x100000001b3L
    private const val LONG_MASK = -0x1L
    @JvmStatic
    fun hash64(input: String): String {
        var fnv64_hash = FNV_64_INIT
        val id_len = input.length
        for (i in 0 until id_len) {
            fnv64_hash = fnv64_hash xor input[i].code.toLong()
            fnv64_hash = fnv64_hash * FNV_64_PRIME
        }
        return String.format("%016x", fnv64_hash and LONG_MASK)
    }
}
