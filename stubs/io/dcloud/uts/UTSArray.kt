// Stand-in for the uni-app UTS runtime's array type, written from the plug-in's calls: a list
// whose length is a Number, built empty, from values (utsArrayOf) or from a native list.
package io.dcloud.uts

open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    companion object {
        fun <T> fromNative(list: List<T>): UTSArray<T> {
            val array = UTSArray<T>()
            array.addAll(list)
            return array
        }
    }
}

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray.fromNative(items.asList())
