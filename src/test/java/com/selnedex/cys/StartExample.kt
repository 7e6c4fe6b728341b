/*
 * Runs one scripted session against the app and asserts nothing, so the printed lines are its only
 * output. After a launch with a battery at 90 percent and Bluetooth on, dart prints and sends each
 * call, then runFor lets real time pass while delivering main-looper tasks and prints whether a
 * set is advertising when the wait ends. The session runs start, stop, startSimple, setAuto on and
 * off, and getPhoneSize.
 */
package com.selnedex.cys

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: launches the app under Robolectric, turns Bluetooth on, plays the
 * Dart side's part on the channel and prints what the app calls back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.dartListeners[MainActivity.CHANNEL] = { println("app -> Dart: ${it.method}(${it.arguments})") }
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        // Sent sticky, so a receiver that registers for ACTION_BATTERY_CHANGED later still gets 45
        // of 50.
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50))
        shadowOf(adapter).setEnabled(true)
        // The broadcast tells the handler's receiver that Bluetooth is now on.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))

        fun runFor(millis: Long) {
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // A count above 0 means a set was started and has not stopped.
            println("advertising: " + if (advertiser.advertisingSetRequestCount > 0) "on" else "off")
        }
        fun dart(method: String, arguments: Any?, millis: Long) {
            println("Dart -> app: $method($arguments)")
            messenger.sendFromDart(MainActivity.CHANNEL, method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = println("app replies: success($result)")
                override fun notImplemented() = println("app replies: not implemented")
            })
            runFor(millis)
        }

        runFor(300)
        // With second 10000 the set should still be up when the 500 ms wait ends, until stop ends
        // it.
        dart("start", mapOf("data" to (1..12).toList(), "second" to 10000), 500)
        dart("stop", null, 700)
        dart("startSimple", mapOf("data" to (21..32).toList()), 100)
        // Gives the startSimple set time to end by itself, which should print off.
        runFor(600)
        // setAuto takes second as a String; 2100 ms leaves room for a few getData calls to print.
        dart("setAuto", mapOf("flag" to true, "second" to "1000"), 2100)
        dart("setAuto", mapOf("flag" to false, "second" to "1000"), 300)
        dart("getPhoneSize", null, 300)
    }
}
