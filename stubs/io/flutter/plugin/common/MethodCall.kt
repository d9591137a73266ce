// Stand-in for Flutter's engine (no registry serves it): a method call that the Dart side sends over a channel.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Map<String, Any?>? = null) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
