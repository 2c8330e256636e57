// Stand-in for the uni-app runtime's number and console helpers (io.dcloud.uts), which the host
// provides and no registry serves. Numbers compare and print as JS numbers do.
package io.dcloud.uts

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** JS Number.prototype.toString(radix): whole numbers print without a fraction. */
fun Number.toString(radix: Int): String {
    val value = toDouble()
    return if (value == Math.floor(value) && !value.isInfinite() && Math.abs(value) < 9.0E15) {
        java.lang.Long.toString(value.toLong(), radix)
    } else {
        value.toString()
    }
}

fun Any?.toString_number_nullable(radix: Int = 10): String =
    if (this is Number) toString(radix) else toString()

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
