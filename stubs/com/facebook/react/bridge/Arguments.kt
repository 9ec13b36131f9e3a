/*
 * Stand-ins for React Native's Arguments, ReadableMap, WritableMap, WritableNativeMap,
 * ReadableArray, WritableArray and WritableNativeArray: plain maps and lists that hold what is put
 * in them and give it back.
 */
package com.facebook.react.bridge

import android.os.Bundle

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableNativeMap()

  @JvmStatic fun createArray(): WritableArray = WritableNativeArray()

  /**
   * Arrays and lists in the bundle reach the else branch and throw here, unlike React Native's
   * fromBundle, which turns them into arrays.
   */
  @JvmStatic
  fun fromBundle(bundle: Bundle): WritableMap {
    val map = createMap()
    for (key in bundle.keySet()) {
      @Suppress("DEPRECATION")
      when (val value = bundle.get(key)) {
        null -> map.putNull(key)
        is String -> map.putString(key, value)
        is Boolean -> map.putBoolean(key, value)
        is Int -> map.putInt(key, value)
        is Number -> map.putDouble(key, value.toDouble())
        is Bundle -> map.putMap(key, fromBundle(value))
        else -> throw IllegalArgumentException("Could not convert " + value.javaClass)
      }
    }
    return map
  }
}

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun getString(name: String): String?

  fun getInt(name: String): Int

  fun getDouble(name: String): Double

  fun getBoolean(name: String): Boolean

  fun getArray(name: String): ReadableArray?

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putNull(key: String)

  fun putString(key: String, value: String?)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putBoolean(key: String, value: Boolean)

  fun putArray(key: String, value: ReadableArray?)

  fun putMap(key: String, value: ReadableMap?)
}

open class WritableNativeMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun getString(name: String) = values[name] as String?

  override fun getInt(name: String) = (values.getValue(name) as Number).toInt()

  override fun getDouble(name: String) = (values.getValue(name) as Number).toDouble()

  override fun getBoolean(name: String) = values.getValue(name) as Boolean

  override fun getArray(name: String) = values[name] as ReadableArray?

  override fun toHashMap() = HashMap(values)

  override fun putNull(key: String) {
    values[key] = null
  }

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putInt(key: String, value: Int) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  /**
   * This and putMap store any ReadableArray or ReadableMap as given, while React Native's native
   * map accepts only its own native array and map types.
   */
  override fun putArray(key: String, value: ReadableArray?) {
    values[key] = value
  }

  override fun putMap(key: String, value: ReadableMap?) {
    values[key] = value
  }

  override fun toString() = values.toString()
}

interface ReadableArray {
  fun size(): Int

  fun getString(index: Int): String?

  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)

  fun pushMap(value: ReadableMap?)
}

open class WritableNativeArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size

  override fun getString(index: Int) = values[index] as String?

  override fun toArrayList() = ArrayList(values)

  override fun pushString(value: String?) {
    values.add(value)
  }

  override fun pushMap(value: ReadableMap?) {
    values.add(value)
  }

  override fun toString() = values.toString()
}
