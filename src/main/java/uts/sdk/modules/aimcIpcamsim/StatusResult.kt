/*
 * Groups a status snapshot into one object: state and detail text, an address with four URL
 * strings, elapsed seconds with traffic and frame counters, a ClientInfo list, preview and note
 * text, and the current video and audio settings.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every property is a non-null constructor parameter, so every value must be supplied to build
 * one.
 */
class StatusResult(
  @JsonNotNull
  var state: String,
  @JsonNotNull
  var detail: String,
  @JsonNotNull
  var ip: String,
  @JsonNotNull
  var rtspUrl: String,
  @JsonNotNull
  var onvifUrl: String,
  @JsonNotNull
  var snapshotUrl: String,
  @JsonNotNull
  var streamUrl: String,
  @JsonNotNull
  var seconds: Number,
  @JsonNotNull
  var clientCount: Number,
  @JsonNotNull
  var kbps: Number,
  @JsonNotNull
  var totalMB: Number,
  @JsonNotNull
  var framesSent: Number,
  @JsonNotNull
  var dropped: Number,
  @JsonNotNull
  var clients: UTSArray<ClientInfo>,
  @JsonNotNull
  var preview: String,
  @JsonNotNull
  var note: String,
  @JsonNotNull
  var curWidth: Number,
  @JsonNotNull
  var curHeight: Number,
  @JsonNotNull
  var curFps: Number,
  @JsonNotNull
  var curBitrate: Number,
  @JsonNotNull
  var audioDesc: String
) : UTSObject()
