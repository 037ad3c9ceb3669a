// Stand-in for the uni-app UTS runtime's Map, written from the plug-in's calls: built empty with
// type arguments or from an array of [key, value] arrays; set, get and keys, in insertion order.
package io.dcloud.uts

open class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()

    val keys: Set<K>
        get() = entries.keys

    fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }

    fun get(key: K): V? = entries[key]

    override fun toString(): String = entries.toString()
}

fun Map(entries: UTSArray<out UTSArray<out Any?>>): Map<Any?, Any?> {
    val map = Map<Any?, Any?>()
    entries.forEach { map.set(it[0], it[1]) }
    return map
}
