// Stand-in for the app runtime's io.dcloud.uts package, which no registry serves. It holds only
// the members that the plug-in modules call, with the behaviour their callers expect; the host
// example (or a test) sets UTSAndroid's context and activity, as the runtime would.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import kotlin.text.indexOf as ktIndexOf
import kotlin.text.replace as ktReplace
import kotlin.text.substring as ktSubstring
import kotlin.text.toString as ktToString

object UTSAndroid {
  @JvmField var appContext: Context? = null
  @JvmField var uniActivity: Activity? = null

  fun getAppContext(): Context? = appContext

  fun getUniActivity(): Activity? = uniActivity
}

/** Marks a result field that is always present in the JSON that the runtime reads back. */
@Target(AnnotationTarget.PROPERTY)
annotation class JsonNotNull

/** Base of the result objects that the runtime turns into JSON for the JS side. */
open class UTSObject

/** A JSON object handed in from JS; getters answer null for an absent key or another type. */
open class UTSJSONObject(val map: Map<String, Any?> = emptyMap()) {
  fun getString(key: String): String? = map[key] as? String

  fun getNumber(key: String): Number? = map[key] as? Number

  fun getBoolean(key: String): Boolean? = map[key] as? Boolean
}

/** A JS array. */
open class UTSArray<T> : ArrayList<T>() {
  val length: Int
    get() = size

  fun push(vararg items: T): Number {
    addAll(items)
    return size
  }

  /**
   * Truncates a fractional index and throws past the end, where JS answers undefined.
   */
  operator fun get(index: Number): T = get(index.toInt())

  /**
   * A null element prints as null, where JS join writes an empty string.
   */
  fun join(separator: String): String = joinToString(separator)
}

fun <T> _uA(vararg items: T): UTSArray<T> {
  val out = UTSArray<T>()
  out.addAll(items)
  return out
}

object Math {
  /** JS Math.round: the nearest integer, halves rounded up. */
  fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5)
}

/**
 * NaN ranks above every number here, where JS makes every comparison with NaN false.
 */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1

/** JS division, which keeps the fraction: 143 / 100 is 1.43. */
operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

/**
 * Drops any fraction, which JS keeps: 2.5.toString(2) gives 10, not 10.1.
 */
fun Number.toString(radix: Number): String = toLong().ktToString(radix.toInt())

fun String.substring(start: Number, end: Number? = null): String {
  val len = length
  val s = start.toInt().coerceIn(0, len)
  val e = (end?.toInt() ?: len).coerceIn(0, len)
  return if (s <= e) ktSubstring(s, e) else ktSubstring(e, s)
}

fun String.indexOf(searchString: String, position: Number = 0): Int = ktIndexOf(searchString, position.toInt())

fun String.toUpperCase(): String = uppercase()

fun String.toLowerCase(): String = lowercase()

/** The UTF-16 code unit at index, or null past either end. */
fun String.charCodeAt(index: Number): Number? {
  val i = index.toInt()
  // JS answers NaN here, not null.
  return if (i < 0 || i >= length) null else this[i].code
}

/** Replaces every occurrence, as the modules' escaping and unescaping rely on. */
fun String.replace(search: String, replacement: String): String = ktReplace(search, replacement)

/** JS parseFloat: the longest leading decimal number, NaN when there is none; a whole number is
 *  an Int, so that it prints as JS prints it (25, not 25.0). */
fun parseFloat(s: String): Number {
  val m = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(s.trim()) ?: return Double.NaN
  val d = m.value.toDouble()
  return if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < Int.MAX_VALUE) d.toInt() else d
}
