/*
 * Stand-in for LiveKit React Native's AudioType.
 */
package com.livekit.reactnative.audio

sealed class AudioType {
  class CommunicationAudioType : AudioType()
}
