// Stand-in for Flutter's engine (no registry serves it): holds the messenger between Dart and Android.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
