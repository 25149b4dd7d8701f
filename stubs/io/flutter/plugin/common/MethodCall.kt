// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodCall: the engine is a host that is not served here.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
