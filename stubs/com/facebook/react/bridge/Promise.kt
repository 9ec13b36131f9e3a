/*
 * Stand-in for React Native's Promise, with PromiseImpl, which records whether and how it settled:
 * the value, or the code, message and cause. Only the first settlement counts, as in React Native.
 */
package com.facebook.react.bridge

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

class PromiseImpl : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set
  var throwable: Throwable? = null
    private set

  val isSettled: Boolean
    get() = settled.count == 0L

  val isRejected: Boolean
    get() = code != null

  /** Waits up to the given time for the promise to settle and reports whether it did. */
  fun await(timeoutMs: Long): Boolean = settled.await(timeoutMs, TimeUnit.MILLISECONDS)

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

  @Synchronized
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    if (isSettled) return
    this.code = code
    this.message = message
    this.throwable = throwable
    settled.countDown()
  }
}
