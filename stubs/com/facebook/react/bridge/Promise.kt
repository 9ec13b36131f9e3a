/*
 * Stand-in for React Native's Promise, with PromiseImpl, which records whether and how it settled:
 * the value, or the code, message and cause. Only the first settlement counts, as in React Native.
 */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

class PromiseImpl : Promise {
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set
  var throwable: Throwable? = null
    private set

  @Volatile var isSettled = false
    private set

  val isRejected: Boolean
    get() = code != null

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    isSettled = true
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

  @Synchronized
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    if (isSettled) return
    this.code = code
    this.message = message
    this.throwable = throwable
    isSettled = true
  }
}
