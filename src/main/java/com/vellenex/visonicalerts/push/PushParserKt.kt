@file:JvmName("PushParserKt")

package com.vellenex.visonicalerts.push

import com.google.gson.JsonObject

/**
 * Gives null for a missing key, JSON null, an object or an array, instead of throwing.
 */
fun JsonObject.getStringValueOrNull(key: String): String? {
    return (if (!has(key)) null else get(key)?.takeIf { it.isJsonPrimitive }?.asString)
}

/**
 * asInt still throws NumberFormatException for a non-numeric primitive string.
 */
fun JsonObject.getIntValueOrNull(key: String): Int? {
    return (if (!has(key)) null else get(key)?.takeIf { it.isJsonPrimitive }?.asInt)
}
