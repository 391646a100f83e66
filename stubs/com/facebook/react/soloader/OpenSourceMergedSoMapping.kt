/*
 * Stand-in for React Native's merged native library mapping, part of the React Native runtime that
 * can't run here: the libraries merged into one are loaded under its name.
 */
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
  private val merged = setOf("fabricjni", "jsi", "reactnativejni", "react_newarchdefaults", "turbomodulejsijni")

  override fun mapLibName(libraryName: String): String =
    if (libraryName in merged) "reactnative" else libraryName
}
