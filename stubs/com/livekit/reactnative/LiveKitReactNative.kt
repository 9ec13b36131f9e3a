/*
 * Stand-in for LiveKit React Native's setup: it keeps the audio type it was given, as no LiveKit
 * audio stack runs here.
 */
package com.livekit.reactnative

import android.content.Context
import com.livekit.reactnative.audio.AudioType

object LiveKitReactNative {
  var audioType: AudioType? = null
    private set

  @JvmStatic
  fun setup(context: Context, audioType: AudioType) {
    this.audioType = audioType
  }
}
