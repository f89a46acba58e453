/*
 * Name and IP string pair, as listed in CapsResult.networks.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NetIf(@JsonNotNull var name: String, @JsonNotNull var ip: String) : UTSObject()
