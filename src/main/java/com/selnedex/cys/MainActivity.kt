/*
 * Wires the Flutter engine's channel, named CHANNEL, to BleMethodCallHandlerImpl, which takes
 * every call from Dart and gets this activity and the same channel to call Dart back.
 */
package com.selnedex.cys

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {
        const val CHANNEL = "com.selnedex.cys/ble"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(BleMethodCallHandlerImpl(this, channel))
    }
}
