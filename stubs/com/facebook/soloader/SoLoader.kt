/*
 * Stand-in for SoLoader, the React Native runtime's native library loader, which can't run here.
 * init prepares the folder that native libraries are unpacked into and fails with an IOException
 * when it can't; loadLibrary records each library under its mapped name instead of loading code.
 */
package com.facebook.soloader

import android.content.Context
import java.io.File
import java.io.IOException

interface ExternalSoMapping {
  fun mapLibName(libraryName: String): String
}

object SoLoader {
  var isInitialized: Boolean = false
    private set
  val loadedLibraries: MutableList<String> = ArrayList()
  private var mapping: ExternalSoMapping? = null

  @JvmStatic
  @Throws(IOException::class)
  fun init(context: Context, mapping: ExternalSoMapping?) {
    val unpackDir = File(context.applicationInfo.dataDir, "lib-main")
    if (!unpackDir.isDirectory && !unpackDir.mkdirs()) {
      throw IOException("Cannot create $unpackDir for native libraries")
    }
    this.mapping = mapping
    isInitialized = true
  }

  @JvmStatic
  fun loadLibrary(name: String): Boolean {
    check(isInitialized) { "SoLoader.init() was not called" }
    val mapped = mapping?.mapLibName(name) ?: name
    if (mapped in loadedLibraries) {
      return false
    }
    loadedLibraries.add(mapped)
    return true
  }
}
