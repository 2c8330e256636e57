// Stand-in for the uni-app runtime's JSON object and JSON helpers (io.dcloud.uts), which the host
// provides and no registry serves. Parsing hands on to Android's org.json.
package io.dcloud.uts

import org.json.JSONObject

/** A JSON object as JS sees it: keys in insertion order. */
open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    operator fun get(key: String): Any? = values[key]

    override fun toString(): String = JSONObject(values).toString()
}

/** Builds a UTSJSONObject from an object literal. */
fun _uO(vararg entries: Pair<String, Any?>): UTSJSONObject =
    UTSJSONObject().apply { entries.forEach { (key, value) -> set(key, value) } }

object JSON {
    /** Parses JSON text; an object becomes a UTSJSONObject. */
    fun parse(text: String): Any? = convert(org.json.JSONTokener(text).nextValue())

    private fun convert(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> UTSJSONObject().also { result ->
            value.keys().forEach { key -> result[key] = convert(value.get(key)) }
        }
        else -> value
    }
}

/** The JS Map: a key-ordered map. */
open class Map<K, V> : LinkedHashMap<K, V>()
