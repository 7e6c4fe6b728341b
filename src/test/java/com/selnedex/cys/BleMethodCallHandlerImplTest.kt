/*
 * Drives BleMethodCallHandlerImpl under Robolectric as the Dart side would, checking what it
 * advertises, when it stops and what it calls back. launch resets the handler's companion state,
 * builds MainActivity fresh, and catches the app's calls to Dart in toDart with their arrival
 * times. Tests send calls with send, then step the main looper with idle, pause or waitUntil while
 * the handler's own threads run in real time. RecordingAdvertiser sits under every
 * BluetoothLeAdvertiser, keeping the last set's parameters, data and duration and counting live
 * sets. stopHandlerThreads ends those threads after each test so they cannot act in the next.
 */
package com.selnedex.cys

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.content.Intent
import android.os.Build
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.ReflectorObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listing the shadow in Config makes every BluetoothLeAdvertiser here a RecordingAdvertiser, which
 * Shadow.extract in launch relies on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleMethodCallHandlerImplTest.RecordingAdvertiser::class])
class BleMethodCallHandlerImplTest {

    /** Keeps what the last advertising set was started with, then starts it as the framework does. */
    @Implements(BluetoothLeAdvertiser::class)
    class RecordingAdvertiser : ShadowBluetoothLeAdvertiser() {
        /**
         * Robolectric fills this with a reflector that reaches BluetoothLeAdvertiser's real code
         * past this shadow.
         */
        @field:ReflectorObject lateinit var framework: FrameworkAdvertiser
        @Volatile var parameters: AdvertisingSetParameters? = null
        @Volatile var data: AdvertiseData? = null
        /**
         * Stays -1 until the first set starts.
         */
        @Volatile var duration = -1

        /**
         * Replaces the inherited implementation; the values are recorded before the set starts, so
         * they are in place once the set counts as started.
         */
        @Implementation
        fun startAdvertisingSet(parameters: AdvertisingSetParameters?, advertiseData: AdvertiseData?, scanResponse: AdvertiseData?,
                                periodicParameters: PeriodicAdvertisingParameters?, periodicData: AdvertiseData?,
                                duration: Int, maxExtendedAdvertisingEvents: Int, callback: AdvertisingSetCallback?) {
            this.parameters = parameters
            this.data = advertiseData
            this.duration = duration
            // Goes on through the framework's own method, so the set starts as it would without
            // this override.
            framework.startAdvertisingSet(parameters, advertiseData, scanResponse, periodicParameters, periodicData,
                    duration, maxExtendedAdvertisingEvents, callback)
        }
    }

    @ForType(BluetoothLeAdvertiser::class)
    interface FrameworkAdvertiser {
        @Direct
        fun startAdvertisingSet(parameters: AdvertisingSetParameters?, advertiseData: AdvertiseData?, scanResponse: AdvertiseData?,
                                periodicParameters: PeriodicAdvertisingParameters?, periodicData: AdvertiseData?,
                                duration: Int, maxExtendedAdvertisingEvents: Int, callback: AdvertisingSetCallback?)
    }

    /**
     * A marker reply for notImplemented; a bare Any equals only itself, so no value passed to
     * success can be mistaken for it.
     */
    private val NOT_IMPLEMENTED = Any()

    private lateinit var activity: MainActivity
    private lateinit var messenger: BinaryMessenger
    private lateinit var adapter: BluetoothAdapter
    private lateinit var advertiser: RecordingAdvertiser
    /** The calls that reach the Dart side, with the time they arrived. */
    private val toDart = CopyOnWriteArrayList<Pair<MethodCall, Long>>()

    @Before
    fun launch() {
        // The handler's companion state outlives a test: each starts from the app's first state.
        BleMethodCallHandlerImpl.taskBean = BleMethodCallHandlerImpl.Companion.TaskBean(false, null, 2000)
        BleMethodCallHandlerImpl.isLoad = true
        BleMethodCallHandlerImpl.blueIndex = 0
        BleMethodCallHandlerImpl.startTaskTime = 0L
        // The activity is built only after the reset, so the handler made in
        // configureFlutterEngine starts from that state.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Every call the app makes to Dart lands here with its arrival time; toDart is a
        // CopyOnWriteArrayList so the test can filter it while the handler's threads append.
        messenger.dartListeners[MainActivity.CHANNEL] = { toDart.add(it to System.currentTimeMillis()) }
        adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // Shadow.extract returns the RecordingAdvertiser behind the adapter's advertiser, because
        // Config installs that class.
        advertiser = Shadow.extract(adapter.bluetoothLeAdvertiser)
    }

    /** Ends the handler's endless threads, which would otherwise act in the tests after this one. */
    @After
    fun stopHandlerThreads() {
        BleMethodCallHandlerImpl.isAuto = false
        handlerThreads().forEach {
            // Swallows whatever the interrupt makes a thread throw, so it ends quietly instead of
            // reporting a failure.
            it.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, _ -> }
            it.interrupt()
            // join waits for each thread to end, so none is still running when the next test
            // resets the companion state.
            it.join()
        }
    }

    /**
     * The class-name prefix also matches nested and anonymous classes of the handler, and it
     * matches this test class too, which is why the current thread is left out.
     */
    private fun handlerThreads() = Thread.getAllStackTraces().filter { (thread, stack) ->
        thread != Thread.currentThread() && stack.any { it.className.startsWith(BleMethodCallHandlerImpl::class.java.name) }
    }.keys

    /** Sends a call as the Dart side does, checks that the app replied once, and returns the reply. */
    private fun send(method: String, arguments: Any? = null): Any? {
        val replies = ArrayList<Any?>()
        // The handler runs on this thread, so a reply given inline is already in replies; idle
        // then runs what was posted to the main looper, which catches a reply given there.
        messenger.sendFromDart(MainActivity.CHANNEL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun notImplemented() { replies.add(NOT_IMPLEMENTED) }
        })
        idle()
        // Exactly one reply: none, or two, fails the test and names the method.
        assertEquals("replies to $method", 1, replies.size)
        return replies[0]
    }

    /**
     * Runs the tasks due on the main looper, which under Robolectric run only when the test asks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pause(millis: Long) {
        // A real sleep lets the handler's threads go on; idle then delivers what they posted
        // meanwhile.
        Thread.sleep(millis)
        idle()
    }

    /** Waits, delivering what is posted to the main thread, until done or timeoutMillis has passed. */
    private fun waitUntil(timeoutMillis: Long, done: () -> Boolean): Boolean {
        // Polls every 20 ms and gives up on the first check after the deadline: with 1000 it
        // returns false once more than 1000 ms have passed without done.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    private fun setBluetooth(on: Boolean) {
        // Changes the adapter's state, then announces it with ACTION_STATE_CHANGED, which the
        // handler registers for; idle delivers it.
        shadowOf(adapter).setEnabled(on)
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        idle()
    }

    /**
     * Sets started and not yet stopped, which is why the tests expect it to fall back to 0 when
     * advertising ends.
     */
    private fun sets() = advertiser.advertisingSetRequestCount

    /**
     * The manufacturer data under id 0 of the last set started; it stays after that set stops.
     */
    private fun advertisedBytes() = advertiser.data?.manufacturerSpecificData?.get(0)

    private fun calls(method: String) = toDart.filter { it.first.method == method }

    @Test
    fun appStartsWithHandlerOnChannelAndItsLoops() {
        assertTrue(messenger.handlers[MainActivity.CHANNEL] is BleMethodCallHandlerImpl)
        assertTrue(shadowOf(activity.application).registeredReceivers.any { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })
        // Two threads, both running from launch, without any call from Dart.
        assertTrue(waitUntil(1000) { handlerThreads().size == 2 })
        // startScan is not handled, so the reply is notImplemented rather than success.
        assertEquals(NOT_IMPLEMENTED, send("startScan"))
    }

    @Test
    fun startAdvertisesNarrowedBytesThenStops() {
        setBluetooth(true)
        val started = System.currentTimeMillis()
        // 300 does not fit in a byte and is expected to go out as its low 8 bits: 300 = 256 + 44,
        // so 44.
        send("start", mapOf("data" to listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 300), "second" to 400))
        assertTrue(waitUntil(1000) { sets() == 1 })
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 44), advertisedBytes())
        // The set must end by itself within 1.5 s, and not before second, 400 ms, has passed since
        // the call.
        assertTrue(waitUntil(1500) { sets() == 0 })
        assertTrue(System.currentTimeMillis() - started >= 400)
    }

    @Test
    fun startStopDelayIs10000Or400OrElse2000() {
        setBluetooth(true)
        // second 10000 keeps its own delay, while 1234, an unlisted value, falls back to 2000 ms.
        for ((second, stopsAfter) in listOf(10000 to 10000L, 1234 to 2000L)) {
            val asked = System.currentTimeMillis()
            send("start", mapOf("data" to List(12) { 1 }, "second" to second))
            // startTaskTime >= asked shows that the handler has stamped this start, so the rewrite
            // below is not overwritten afterwards.
            assertTrue(waitUntil(1000) { sets() == 1 && BleMethodCallHandlerImpl.startTaskTime >= asked })
            // as if the set had run for 600 ms less than its delay: it still runs; then for 400 ms more: it stops
            BleMethodCallHandlerImpl.startTaskTime = System.currentTimeMillis() - stopsAfter + 1000
            pause(400)
            assertEquals(1, sets())
            // Traced for 2000: elapsed time reads 1000 after the rewrite, 1400 after the pause and
            // 2400 here, past the 2000 ms delay.
            BleMethodCallHandlerImpl.startTaskTime -= 1000
            assertTrue(waitUntil(600) { sets() == 0 })
        }
    }

    @Test
    fun stopEndsAdvertisingAtOnce() {
        setBluetooth(true)
        send("start", mapOf("data" to List(12) { 1 }, "second" to 10000))
        assertTrue(waitUntil(1000) { sets() == 1 })
        send("stop")
        // There is no wait: the stop has taken effect by the time send returns and the looper
        // tasks have run.
        assertEquals(0, sets())
    }

    @Test
    fun startSimpleAdvertisesAtOnceThenStops() {
        setBluetooth(true)
        send("startSimple", mapOf("data" to List(12) { it + 20 }))
        // Checked right after send, so startSimple starts its set within the call and the looper
        // tasks it posts; bytes 20 to 31 fit in a byte and go out unchanged.
        assertArrayEquals(ByteArray(12) { (it + 20).toByte() }, advertisedBytes())
        assertTrue(waitUntil(1500) { sets() == 0 })
    }

    @Test
    fun startWindowDropsStartSimpleFor1sOr10sWhenByte10Is15() {
        setBluetooth(true)
        val simple = mapOf("data" to List(12) { 99 })
        // Byte 10 of the start data sets the length of the window in which startSimple is dropped.
        for (byte10 in listOf(5, 15)) {
            send("start", mapOf("data" to List(12) { if (it == 10) byte10 else 1 }, "second" to 10000))
            assertTrue(waitUntil(1000) { sets() == 1 })
            send("startSimple", simple)
            pause(300)
            // The start set's first byte, 1, is still advertised, so the startSimple 300 ms in was
            // dropped.
            assertEquals(1.toByte(), advertisedBytes()!![0])
            Thread.sleep(1000)
            send("startSimple", simple)
            // More than 1.3 s after the start, the window has ended for 5, so 99 goes out; for 15
            // it lasts 10 s, so 1 remains.
            assertEquals(if (byte10 == 15) 1.toByte() else 99.toByte(), advertisedBytes()!![0])
        }
    }

    @Test
    fun setAutoRequestsDataEverySecondUntilOff() {
        // second travels as a String here, unlike the Int that start takes.
        send("setAuto", mapOf("flag" to true, "second" to "200"))
        assertTrue(waitUntil(3000) { calls("getData").size >= 5 })
        val times = calls("getData").map { it.second }
        // The mean gap between requests must be under 300 ms; for example, 5 requests spread over
        // 1000 ms average 250, so the pace follows the 200 given.
        assertTrue((times.last() - times.first()) / (times.size - 1) < 300)
        send("setAuto", mapOf("flag" to false, "second" to "200"))
        toDart.clear()
        pause(600)
        // 600 ms covers three 200 ms periods, and none of them may bring a request once auto is
        // off.
        assertTrue(calls("getData").isEmpty())
    }

    @Test
    fun batteryLevelIsReportedAsPercentOnAskingAndEvery3s() {
        // level 45 of scale 50 is 90 percent, which the app must send as the String "90".
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50))
        idle()
        toDart.clear()
        send("getPhoneSize")
        // The percentage arrives as a separate setPhoneSize call to Dart; send only checks that
        // getPhoneSize itself got one reply.
        assertEquals("90", calls("setPhoneSize").last().first.arguments)
        toDart.clear()
        // Without being asked, the app reports again within 3.5 s.
        assertTrue(waitUntil(3500) { calls("setPhoneSize").isNotEmpty() })
        send("getPhoneSize")
        // only the Bluetooth state registration stays: polling the battery registers nothing more
        val handler = messenger.handlers[MainActivity.CHANNEL] as BleMethodCallHandlerImpl
        // Exactly one registration of mBatInfoReceiver, after both the timed report and the
        // repeated request.
        assertEquals(1, shadowOf(activity.application).registeredReceivers.count { it.broadcastReceiver === handler.mBatInfoReceiver })
    }

    @Test
    fun bluetoothStateReportsOnAndEverySecondOff() {
        setBluetooth(true)
        // Turning Bluetooth on is reported at once, as true.
        assertEquals(listOf<Any?>(true), calls("setBlueStatus").map { it.first.arguments })
        toDart.clear()
        setBluetooth(false)
        assertTrue(calls("setBlueStatus").isEmpty())
        setBluetooth(false)
        // Off is reported on the second off broadcast, not the first.
        assertEquals(listOf<Any?>(false), calls("setBlueStatus").map { it.first.arguments })
    }

    @Test
    fun bluetoothOffAsksToEnableAndAdvertisesNothing() {
        fun assertAsksToEnable() {
            // The request to enable may come from a handler thread, so it is waited for rather
            // than read at once.
            assertTrue(waitUntil(1000) { shadowOf(activity).peekNextStartedActivity() != null })
            val asked = shadowOf(activity).nextStartedActivity
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.action)
            // The flags must be exactly FLAG_ACTIVITY_NEW_TASK and nothing more.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, asked.flags)
        }
        send("startSimple", mapOf("data" to List(12) { 1 }))
        // at once, then again when the loop takes the same request
        assertAsksToEnable()
        assertAsksToEnable()
        send("start", mapOf("data" to List(12) { 1 }, "second" to 400))
        assertAsksToEnable()
        // No set was ever started: data is still null and nothing is counted.
        assertEquals(null, advertiser.data)
        assertEquals(0, sets())
    }

    @Test
    fun beforeApi26LegacyAdvertisingRuns() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is read at run time, so setting it to N_MR1 (API 25) sends the handler down its
        // pre-26 path; finally puts it back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            setBluetooth(true)
            send("start", mapOf("data" to List(12) { 1 }, "second" to 10000))
            assertTrue(waitUntil(1000) {
                // Legacy advertising counts in advertisementRequestCount, not in sets, and its
                // success shows as the "adv success" log line under tag "test".
                advertiser.advertisementRequestCount == 1 && ShadowLog.getLogsForTag("test").any { it.msg == "adv success" }
            })
            send("stop")
            assertEquals(0, advertiser.advertisementRequestCount)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun startAdvertisingMapsSettingsToSetParametersAndRefusesNullCallback() {
        setBluetooth(true)
        val handler = messenger.handlers[MainActivity.CHANNEL] as BleMethodCallHandlerImpl
        // Each case holds advertise mode, tx power and timeout in ms, followed by the expected set
        // interval, tx power and duration.
        val cases = listOf(
                listOf(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER, AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, 5,
                        AdvertisingSetParameters.INTERVAL_HIGH, AdvertisingSetParameters.TX_POWER_ULTRA_LOW, 1),
                listOf(AdvertiseSettings.ADVERTISE_MODE_BALANCED, AdvertiseSettings.ADVERTISE_TX_POWER_LOW, 0,
                        AdvertisingSetParameters.INTERVAL_MEDIUM, AdvertisingSetParameters.TX_POWER_LOW, 0),
                listOf(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, 10000,
                        AdvertisingSetParameters.INTERVAL_LOW, AdvertisingSetParameters.TX_POWER_MEDIUM, 1000))
        for (c in cases) {
            val settings = AdvertiseSettings.Builder().setAdvertiseMode(c[0]).setTxPowerLevel(c[1]).setTimeout(c[2]).build()
            handler.startAdvertising(settings, null, null, BleMethodCallHandlerImpl.advertiseCallback)
            assertEquals(c[3], advertiser.parameters!!.interval)
            assertEquals(c[4], advertiser.parameters!!.txPowerLevel)
            // Duration is counted in 10 ms units: 10000 ms gives 1000, 0 gives 0, and 5 ms gives
            // 1, not 0.
            assertEquals(c[5], advertiser.duration)
            // Every case must produce a legacy set, whatever the settings.
            assertTrue(advertiser.parameters!!.isLegacy)
        }
        // A null callback must throw IllegalArgumentException before any set starts.
        assertThrows(IllegalArgumentException::class.java) { handler.startAdvertising(BleMethodCallHandlerImpl.advertiseSettings, null, null, null) }
    }
}
