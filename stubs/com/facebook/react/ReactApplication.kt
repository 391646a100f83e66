/*
 * Stand-ins for React Native's application contract and React host, parts of the React Native
 * runtime that can't run here. The host's activity reads the React host from its application, the
 * first time it needs it.
 */
package com.facebook.react

import android.content.Context

interface ReactApplication {
  val reactHost: Lazy<ReactHost>
}

class ReactHost(val context: Context)
