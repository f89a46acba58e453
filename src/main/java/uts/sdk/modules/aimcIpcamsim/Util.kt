/*
 * Small helpers shared by the streaming code: finding an Android Context, reading and writing the
 * state string under coreLock, and parsers and formatters for integers, UTF-8 bytes, Base64, hex
 * and XML tag values, plus a quick check of whether a TCP port can be bound.
 */
package uts.sdk.modules.aimcIpcamsim

import android.content.Context
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.indexOf
import io.dcloud.uts.substring
import java.net.ServerSocket
import kotlin.text.Charsets

// --------- Context / 基础工具 ---------
fun appCtx(): Context? {
	// Prefers the application context and falls back to the current activity. Exceptions from
	// either lookup are swallowed, so the result is null when neither is available.
	try {
		val c = UTSAndroid.getAppContext()
		if (c != null) return c
	} catch (e: Throwable) {}
	try {
		return UTSAndroid.getUniActivity()
	} catch (e: Throwable) {}
	return null
}

fun setState(s: String, detail: String) {
	coreLock.lock()
	try {
		stateStr = s
		// An empty detail leaves the previous errDetail in place, so a later state change keeps
		// the last error text.
		if (detail.length > 0) errDetail = detail
	} finally {
		coreLock.unlock()
	}
}

fun getState(): String {
	coreLock.lock()
	try { return stateStr } finally { coreLock.unlock() }
}

/**
 * Accepts an optional leading '-' followed by decimal digits only. Any other character, including
 * '+' or an inner space, gives def.
 */
fun strToInt(s: String, def: Int): Int {
	val t = s.trim()
	if (t.length == 0) return def
	var neg = false
	var i = 0
	if (t.substring(0, 1) == "-") { neg = true; i = 1 }
	var v = 0
	// A lone "-" has no digits and yields the default.
	if (i >= t.length) return def
	var k = i
	while (k < t.length) {
		val ch = t[k]
		val cc = ch.code
		if (cc < 48 || cc > 57) return def
		// 再乘 10 必然超过上限, 提前返回以免整数溢出
		if (v > 107374182) return def
		v = v * 10 + (cc - 48)
		k++
	}
	// Values above 1073741823 also give def. For example, "2000000000" returns def even though it
	// fits in an Int.
	if (v > 1073741823) return def
	if (neg) return 0 - v
	return v
}

fun bytesToString(arr: ByteArray, len: Int): String {
	return String(arr, 0, len, Charsets.UTF_8)
}

fun b64Of(arr: ByteArray?): String {
	if (arr == null) return ""
	try {
		// NO_WRAP yields a single line with no line breaks.
		return Base64.encodeToString(arr, Base64.NO_WRAP)
	} catch (e: Throwable) {
		return ""
	}
}

fun hex2(v: Int): String {
	val hex = "0123456789abcdef"
	// Only the low 8 bits are used: 0x1a5 gives "a5" and -1 gives "ff".
	return hex.substring((v shr 4) and 0xf, ((v shr 4) and 0xf) + 1) + hex.substring(v and 0xf, (v and 0xf) + 1)
}

fun nowMs(): Long { return System.currentTimeMillis() }

fun xmlTagValue(s: String, tag: String): String {
	val open1 = "<" + tag + ">"
	var i = s.indexOf(open1)
	if (i >= 0) {
		val vs = i + open1.length
		// The value runs up to the next '<'. A tag holding child elements therefore yields only
		// the text before its first child.
		val e = s.indexOf("<", vs)
		if (e >= 0) return s.substring(vs, e).trim()
	}
	// 带前缀: 例如 <c:ProductID>、<s:ProductID>
	val colonTag = ":" + tag
	var p = s.indexOf(colonTag)
	while (p >= 0) {
		val after = p + colonTag.length
		// ch is empty when the name ends the string, and an empty ch fails the check below.
		val ch = s.substring(after, if (after + 1 > s.length) s.length else after + 1)
		// Requiring '>' or a space after the name keeps a longer tag such as ProductIDx from
		// matching ProductID.
		if (ch == ">" || ch == " ") {
			val gt = s.indexOf(">", p)
			if (gt >= 0) {
				val vs = gt + 1
				val e = s.indexOf("<", vs)
				if (e >= 0) return s.substring(vs, e).trim()
			}
		}
		p = s.indexOf(colonTag, p + 1)
	}
	return ""
}

fun portFree(port: Int): Boolean {
	try {
		// The port is free only at the moment of the check, since the socket is closed again right
		// away.
		val s = ServerSocket(port)
		s.close()
		return true
	} catch (e: Throwable) {
		return false
	}
}
