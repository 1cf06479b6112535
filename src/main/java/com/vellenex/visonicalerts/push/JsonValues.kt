/*
 * Reads a primitive JSON member as a String or Int, giving null when the key is absent, its value
 * is JSON null, or it is an object or array.
 */
package com.vellenex.visonicalerts.push

import com.google.gson.JsonObject

fun getStringValueOrNull(obj: JsonObject, key: String): String? {
    return if (!obj.has(key)) null else obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString
}

fun getIntValueOrNull(obj: JsonObject, key: String): Int? {
    return if (!obj.has(key)) null else obj.get(key)?.takeIf { it.isJsonPrimitive }?.asInt
}
