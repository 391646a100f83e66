/*
 * Stand-in for React Native's edge-to-edge switch, part of the React Native runtime that can't run
 * here. It keeps the flag so that the app's screens can read it.
 */
package com.facebook.react.views.view

var isEdgeToEdgeFeatureFlagOn: Boolean = false
  private set

fun setEdgeToEdgeFeatureFlagOn() {
  isEdgeToEdgeFeatureFlagOn = true
}
