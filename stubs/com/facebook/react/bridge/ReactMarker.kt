/*
 * Stand-in for React Native's ReactMarker, part of the React Native runtime that can't run here.
 * It keeps the listeners it is given and hands every marker that the host logs to each of them.
 */
package com.facebook.react.bridge

import java.util.concurrent.CopyOnWriteArrayList

object ReactMarker {
  fun interface MarkerListener {
    fun logMarker(name: String, tag: String?)
  }

  private val listeners = CopyOnWriteArrayList<MarkerListener>()

  @JvmStatic
  fun addListener(listener: MarkerListener) {
    listeners.addIfAbsent(listener)
  }

  @JvmStatic
  fun logMarker(name: String, tag: String?) {
    for (listener in listeners) {
      listener.logMarker(name, tag)
    }
  }
}
