/*
 * Stand-in for React Native's HeadlessJsTaskConfig: the key, data, timeout and foreground flag of
 * one headless JavaScript task.
 */
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long = 0,
  val isAllowedInForeground: Boolean = false,
)
