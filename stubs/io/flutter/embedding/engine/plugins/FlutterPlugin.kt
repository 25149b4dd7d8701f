// Stand-in for the Flutter engine's io.flutter.embedding.engine.plugins.FlutterPlugin: the engine is a host that is
// not served here. Only what CallUtilsPlugin uses; whoever plays the engine builds the binding and calls attach/detach.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
