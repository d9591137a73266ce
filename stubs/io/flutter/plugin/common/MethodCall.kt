// Stand-in for Flutter's engine (no registry serves it): a method call that the Dart side sends over a channel.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
