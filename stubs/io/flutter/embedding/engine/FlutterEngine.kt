// Stand-in for Flutter's engine (no registry serves it): runs no Dart, only carries the executor's messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
