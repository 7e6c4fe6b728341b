// Stand-in for Flutter's embedding, which no registry serves: an engine that renders nothing.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * No Context parameter, unlike Flutter's.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
