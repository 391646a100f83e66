/*
 * Stand-in for React Native's feature flag override, part of the React Native runtime that can't
 * run here. It keeps the provider it is given. As in the runtime, the override goes through native
 * interop, so the native libraries must be loaded first.
 */
package com.facebook.react.internal.featureflags

import com.facebook.soloader.SoLoader

interface ReactNativeFeatureFlagsProvider {
  fun enableBridgelessArchitecture(): Boolean
  fun enableFabricRenderer(): Boolean
  fun useTurboModules(): Boolean
  fun enableCanaryFeatures(): Boolean
  fun enableExperimentalFeatures(): Boolean
}

object ReactNativeFeatureFlagsCxxInterop {
  var provider: ReactNativeFeatureFlagsProvider? = null
    private set

  @JvmStatic
  fun override(provider: ReactNativeFeatureFlagsProvider) {
    check(SoLoader.isInitialized) { "Native libraries must be loaded before feature flags are overridden" }
    this.provider = provider
  }
}
