/*
 * Lists the IPv4 addresses of interfaces that are up as NetIf entries, and chooses from them the
 * address that is advertised. pickExitIp prefers the interface named by the caller, then the first
 * whose name starts with "wlan", then the first entry, and writes exitIp and exitIfName.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.UTSArray
import io.dcloud.uts.indexOf

// --------- 网卡枚举 ---------
fun listNetworks(): UTSArray<NetIf> {
	val out = UTSArray<NetIf>()
	try {
		val en = java.net.NetworkInterface.getNetworkInterfaces()
		while (en.hasMoreElements()) {
			val ni = en.nextElement()
			try {
				// Only the up state is checked, so loopback addresses are included.
				if (!ni.isUp) continue
				val addrs = ni.getInetAddresses()
				while (addrs.hasMoreElements()) {
					val a = addrs.nextElement()
					val ip = a.getHostAddress()
					// Any address text containing a colon is treated as IPv6 and skipped.
					if (ip.indexOf(":") >= 0) continue // 仅 IPv4
					out.push(NetIf(ni.getName(), ip))
				}
			} catch (e: Throwable) {}
		}
	} catch (e: Throwable) {}
	return out
}

fun pickExitIp(name: String): Boolean {
	val ifs = listNetworks()
	// This returns false only when no up interface has an IPv4 address. Otherwise exitIp is always
	// set.
	if (ifs.length == 0) return false
	// 1) 优先匹配传入名称
	if (name.length > 0) {
		var i = 0
		while (i < ifs.length) {
			if (ifs[i].name == name) {
				exitIp = ifs[i].ip
				exitIfName = ifs[i].name
				return true
			}
			i++
		}
	}
	// 2) 其次取名称以 wlan 开头的网卡
	var i = 0
	while (i < ifs.length) {
		// indexOf equal to 0 means the name starts with "wlan".
		if (ifs[i].name.indexOf("wlan") == 0) {
			exitIp = ifs[i].ip; exitIfName = ifs[i].name; return true
		}
		i++
	}
	// 3) 兜底取第一个可用 IPv4
	exitIp = ifs[0].ip; exitIfName = ifs[0].name
	return true
}
