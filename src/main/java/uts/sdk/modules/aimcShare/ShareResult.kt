/*
 * Holds the outcome of a share: a success flag, false by default, plus detail text.
 */
package uts.sdk.modules.aimcShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class ShareResult(
  @JsonNotNull
  var ok: Boolean = false,
  @JsonNotNull
  var detail: String
) : UTSObject()
