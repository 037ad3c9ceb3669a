// Stand-in for the small helpers of the uni-app UTS runtime that the plug-in calls: console.log,
// String.toLowerCase and UTSNumber.from.
package io.dcloud.uts

object console {
    fun log(vararg items: Any?) {
        println(items.joinToString(" "))
    }
}

fun String.toLowerCase(): String = lowercase()

object UTSNumber {
    fun from(value: Int): Number = value
}
