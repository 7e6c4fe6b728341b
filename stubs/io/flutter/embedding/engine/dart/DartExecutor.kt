// Stand-in for Flutter's embedding, which no registry serves: runs no Dart, only holds the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * No FlutterJNI or AssetManager, unlike Flutter's.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
