/*
 * Bridges a Flutter method channel to Android Bluetooth LE advertising and to battery and
 * Bluetooth-state reports. Flutter calls arrive in onMethodCall, which either writes a task into
 * the shared TaskBean for a background loop or calls startADV directly. The loop wakes every 200
 * ms: it starts advertising for a new task, stops it once the task's time limit passes, and in
 * auto mode asks Flutter for fresh data. startADV uses advertising sets through startAdvertising
 * and wrapOldCallback on Android O and newer, and the legacy advertiser below O. A second thread
 * polls battery state every 3 s, and mBatInfoReceiver turns battery and adapter-state broadcasts
 * into calls back to Flutter, posted on the main looper.
 */
package com.selnedex.cys

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE
import android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED
import android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_BATTERY_CHANGED
import android.content.IntentFilter
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.concurrent.thread

/**
 * Constructing an instance registers a receiver and starts two endless threads, while all
 * advertising state lives in the companion object and is shared by every instance.
 */
class BleMethodCallHandlerImpl(peerContext: Context, peerChannel: MethodChannel) : MethodChannel.MethodCallHandler {

    /**
     * Used to get the Bluetooth service, register receivers and start the enable-Bluetooth
     * activity.
     */
    var context = peerContext
    /**
     * Channel for calls back to Flutter: setPhoneSize, setBlueStatus and getData.
     */
    var channel = peerChannel

        companion object {
            /**
             * Handoff between method calls and the broadcast loop. second selects the stop delay.
             * isNewTask is set last, once dataS and second hold the new task.
             */
            data class TaskBean(@Volatile var isNewTask: Boolean, var dataS: ByteArray?, var second: Int?)

            var autoCallback: AdvertiseCallback? = null
            var advertiseCallback: AdvertiseCallback? = null
            //蓝牙Manager
            var blueManager: BluetoothManager? = null
            //蓝牙适配器
            var bluetoothAdapter: BluetoothAdapter? = null
            //蓝牙设备开启广播
            var bluetoothLeAdvertiser: BluetoothLeAdvertiser? = null
            /**
             * Callback of the current advertising set on Android O and newer; it is the handle
             * passed to stopAdvertisingSet, so it must be the one given to the last
             * startAdvertisingSet.
             */
            var wrapped: AdvertisingSetCallback? = null
            /**
             * Starts with no pending task and a 2000 ms limit.
             */
            @JvmStatic
            var taskBean = TaskBean(false, null, 2000)
            /**
             * Time in ms when the loop last started a task; while it is 0 the stop check passes at
             * once, so before any task the loop issues a stop on every pass.
             */
            var startTaskTime: Long = 0L
            /**
             * Low-latency, high-power, connectable settings with a 10000 ms timeout; below O they
             * go to the legacy advertiser, and on O and newer startAdvertising maps them to set
             * parameters.
             */
            val advertiseSettings = AdvertiseSettings.Builder()
                    .setConnectable(true)
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setTimeout(10000)
                    .build()

            //是否处于自动获取状态
            var isAuto = false
            /**
             * Period in ms between getData requests in auto mode, set by setAuto.
             */
            var autoSecond = 1000L
            /**
             * Buffer of 12 bytes for startSimple; it is reused, not copied, so a pending task
             * holding it sees later writes.
             */
            var autoData = ByteArray(12)
            /**
             * False for 1 s or 10 s after a start call; while false, startSimple stores its bytes
             * but does not advertise.
             */
            var isLoad = true
            /**
             * Counts consecutive disabled state broadcasts for the rule in the receiver below.
             */
            var blueIndex = 0
        }

        //接收获取电池信息广播
        val mBatInfoReceiver = object : BroadcastReceiver() {
            // Handles real broadcasts and also sticky battery intents passed in directly by the
            // polling thread and getPhoneSize; ACL connect and disconnect intents match neither
            // branch and are ignored.
            override fun onReceive(context: Context?, intent: Intent) {
                val action = intent.action
                if (ACTION_BATTERY_CHANGED == action) { // 获得当前电量
                    val level = intent.getIntExtra("level", 0)
                    // 获得手机总电量
                    val scale = intent.getIntExtra("scale", 100)
                    // 手机当前电量
                    try {
                        Handler(Looper.getMainLooper()).post {
                            // Percent is level/scale*100 truncated, e.g. level 45 with scale 50
                            // gives "90"; posted to the main looper because onReceive is also
                            // called from the polling thread.
                            channel.invokeMethod("setPhoneSize", (level.toDouble() / scale * 100).toInt().toString())
                        }
                    }catch(e: Exception){

                    }
                }else if(BluetoothAdapter.ACTION_STATE_CHANGED == action){
                    try{
                        // Reads the adapter through blueManager, which init set; any exception
                        // here is swallowed and no status is sent.
                        var adapter = blueManager!!.adapter
                        if(adapter.isEnabled){
                            blueIndex = 0
                            //蓝牙开启
                            Handler(Looper.getMainLooper()).post {
                                channel.invokeMethod("setBlueStatus", true)
                            }
                        }else{
                            // Turning off sends two disabled state changes (turning off, then off):
                            // only the second reports false. The counter restarts when the adapter is on.
                            blueIndex ++
                            if(blueIndex >= 2){
                                blueIndex = 0
                                //蓝牙关闭
                                Handler(Looper.getMainLooper()).post {
                                    channel.invokeMethod("setBlueStatus", false)
                                }
                            }
                        }
                    }catch(e: Exception){

                    }
                }
            }
        }

        /**
         * Order matters: manager, then adapter, then advertiser, each read from the one before;
         * the receiver is registered before the threads start.
         */
        init{
            //获取蓝牙管理
            blueManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            //获取蓝牙适配器
            bluetoothAdapter = blueManager!!.adapter
            //获取蓝牙广播设备
            bluetoothLeAdvertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
            //获取蓝牙广播回调
            advertiseCallback = object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                    super.onStartSuccess(settingsInEffect)
                    Log.e("test","adv success")
                }

                // Logs the failure code and its meaning; nothing is reported to Flutter and no
                // retry happens.
                override fun onStartFailure(errorCode: Int) {
                    super.onStartFailure(errorCode)
                    Log.e("test","Advertise start failed: $errorCode")
                    if (errorCode == ADVERTISE_FAILED_DATA_TOO_LARGE) {
                        Log.e("test","Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.")
                    } else if (errorCode == ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                        Log.e("test","Failed to start advertising because no advertising instance is available.")
                    } else if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                        Log.e("test","Failed to start advertising as the advertising is already started")
                    } else if (errorCode == ADVERTISE_FAILED_INTERNAL_ERROR) {
                        Log.e("test","Operation failed due to an internal error")
                    } else if (errorCode == ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                        Log.e("test","This feature is not supported on this platform")
                    }
                }
            }
            // 监听系统广播
            // 注册广播接收器
            val filter = IntentFilter()
            // Of these actions only the adapter state change is handled by onReceive; battery
            // changes come from polling instead.
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            filter.addAction(ACTION_ACL_DISCONNECTED)
            filter.addAction(ACTION_ACL_CONNECTED)
            context.registerReceiver(mBatInfoReceiver, filter)
            // Battery polling thread; it never exits.
            thread(priority = Thread.NORM_PRIORITY) {
                while (true) {
                    val filter = IntentFilter(ACTION_BATTERY_CHANGED)
                    // ACTION_BATTERY_CHANGED is sticky, so registering no receiver returns the current
                    // battery state, which is handed to mBatInfoReceiver without adding a registration
                    // each time. That makes this loop poll the battery every 3 s.
                    context.registerReceiver(null, filter)?.let { mBatInfoReceiver.onReceive(context, it) }
                    Thread.sleep(3000)
                }
            }

            //开始循环广播
            thread(priority = Thread.MAX_PRIORITY) {
                // Passes are about 200 ms apart, so autoSecond*5/1000 converts ms to passes: 1000
                // gives 5 passes, about 1 s; integer division makes any autoSecond below 400 give
                // 0 or 1, which fires on every pass.
                var loadIndex = 0
                while (true) {
                    //发起自动获取数据
                    loadIndex++
                    if(loadIndex >= autoSecond * 5 / 1000){
                        if(isAuto){
                            // No getData request is sent while a task is still waiting for the
                            // loop.
                            if(!taskBean.isNewTask){
                                Handler(Looper.getMainLooper()).post {
                                    channel.invokeMethod("getData", "")
                                }
                            }
                        }
                        loadIndex = 0
                    }

                    //是否需要发生新的广播
                    if(taskBean.isNewTask){
                        // The flag is cleared before the data is read, so a task that arrives meanwhile
                        // is taken on the next pass. A task with null data only clears the flag.
                        // startTaskTime keeps its old value.
                        taskBean.isNewTask = false
                        if(taskBean.dataS != null){
                            startADV(taskBean.dataS!!)
                            startTaskTime = System.currentTimeMillis()
                        }
                    }else{
                        //处理停止广播
                        try{
                            // Maps the task's second to a stop delay: 10000 and 400 stay, any
                            // other value becomes 2000 ms; a null second throws and is swallowed,
                            // so no stop happens.
                            var second: Int = 400
                            if(taskBean.second!! == 10000){
                                second = 10000
                            }else if(taskBean.second!! != 400){
                                second = 2000
                            }

                            // The check repeats on each pass once the delay has passed, so stop
                            // calls go out every 200 ms until the next task.
                            if (System.currentTimeMillis() - startTaskTime >= second) {
                                //当前时间超过限制时间 停止广播
                                if (bluetoothLeAdvertiser != null) {
                                    if (VERSION.SDK_INT >= VERSION_CODES.O) {
                                        if (wrapped != null) {
                                            // Stops only the set that wrapped names; before any
                                            // set is started nothing is stopped on O and newer.
                                            bluetoothLeAdvertiser!!.stopAdvertisingSet(wrapped)
                                        }
                                    } else {
                                        bluetoothLeAdvertiser!!.stopAdvertising(advertiseCallback)
                                    }
                                }
                            }
                        }catch (e: Exception){

                        }
                    }
                    // This sleep sets the time base for both loadIndex and the stop delays, so
                    // stops land up to about 200 ms late.
                    Thread.sleep(200)
                    //循环执行广播
                }
            }
        }

    /**
     * Every handled method answers success(null) with no value; unknown methods get
     * notImplemented. Casts on arguments throw if Flutter sends other types.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if(call.method == "start"){
            // Each Int keeps only its low 8 bits, e.g. 255 becomes -1 and 256 becomes 0.
            val data = ByteArray((call.argument("data") as ArrayList<Int>).size)
            data.forEachIndexed{i,a -> run {
                data[i] = (call.argument("data") as List<Int>)[i].toByte()
            }}
            taskBean.dataS = data
            taskBean.second = call.argument("second") as Int
            taskBean.isNewTask = true
            // Needs at least 11 values. When value 10 is 15, startSimple is blocked for 10 s,
            // otherwise for 1 s; each call starts its own timer thread, so an earlier timer can
            // set isLoad back to true before a later one ends.
            if((call.argument("data") as List<Int>)[10].toByte() == 15.toByte()){
                isLoad = false
                thread {
                    Thread.sleep(10000)
                    isLoad = true
                }
            }else{
                isLoad = false
                thread {
                    Thread.sleep(1000)
                    isLoad = true
                }
            }
        }else if(call.method == "stop"){
            //执行停止 模式广播
            if(bluetoothLeAdvertiser != null){
                // Same stop as in the loop, but done at once on the calling thread; a
                // still-pending task is not cleared, so the loop can start it again.
                if(VERSION.SDK_INT >= VERSION_CODES.O){
                    if(wrapped != null){
                        bluetoothLeAdvertiser!!.stopAdvertisingSet(wrapped)
                    }
                }else{
                    bluetoothLeAdvertiser!!.stopAdvertising(advertiseCallback)
                }
            }
        }else if(call.method == "startSimple"){
            // The new array only sets the loop length; bytes go into autoData, so more than 12
            // values throw and fewer leave earlier bytes in place.
            val data = ByteArray((call.argument("data") as ArrayList<Int>).size)
            data.forEachIndexed{i,a -> run {
                autoData[i] = (call.argument("data") as List<Int>).get(i).toByte()
            }}
            // When isLoad is true, advertising starts right away here, and the loop starts it
            // again with the same bytes on its next pass, from which the 400 ms stop is timed.
            if(isLoad){
                taskBean.dataS = autoData
                taskBean.second = 400
                taskBean.isNewTask = true
                startADV(autoData)
            }

        }else if(call.method == "setAuto"){
            // second arrives as a string of milliseconds; toLong throws on non-numeric text.
            val flag = call.argument("flag") as Boolean
            val second = call.argument("second") as String
            isAuto = flag
            autoSecond = second.toLong()
        }else if(call.method == "getPhoneSize"){
            // Reads the sticky battery state, as the loop does
            val intentFilter = IntentFilter(ACTION_BATTERY_CHANGED)
            // Triggers setPhoneSize on Flutter; the method itself still answers null.
            context.registerReceiver(null, intentFilter)?.let { mBatInfoReceiver.onReceive(context, it) }
        }else{
            // Returns early so success is not sent after notImplemented.
            result.notImplemented()
            return
        }
        result.success(null)
    }

    // Synchronized: startSimple and the loop may both start advertising, and each replaces wrapped.
    @Synchronized
    fun startADV(data: ByteArray){
        // When Bluetooth is off, this only asks the user to turn it on; the data is not advertised
        // and the caller is not told.
        if(!bluetoothAdapter!!.isEnabled){
            val intent = Intent(ACTION_REQUEST_ENABLE)
            // Needed to start an activity from a context that need not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }else{
            // Fetches the Bluetooth objects again if any of them is null.
            if(blueManager == null || bluetoothAdapter == null || bluetoothLeAdvertiser == null){
                //获取蓝牙管理
                blueManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                //获取蓝牙适配器
                bluetoothAdapter = blueManager!!.adapter
                //获取蓝牙广播设备
                bluetoothLeAdvertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
            }

            // On O and newer the old set is stopped and a new set started through
            // startAdvertising; below O the legacy advertiser is stopped and restarted with the
            // same callback. Both put data under manufacturer ID 0 with no device name.
            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                if(wrapped != null){
                    //停止设备原有广播
                    bluetoothLeAdvertiser!!.stopAdvertisingSet(wrapped)
                }
                //重新发起广播
                startAdvertising(advertiseSettings, AdvertiseData.Builder()
                        .addManufacturerData(0, data)
                        .setIncludeDeviceName(false)
                        .build(), null, advertiseCallback)
            }else{
                //停止广播
                bluetoothLeAdvertiser!!.stopAdvertising(advertiseCallback)
                //重新发起广播
                bluetoothLeAdvertiser!!.startAdvertising(advertiseSettings, AdvertiseData.Builder()
                        .addManufacturerData(0, data)
                        .setIncludeDeviceName(false)
                        .build(),null, advertiseCallback)
            }
        }
    }

        /**
         * Converts legacy AdvertiseSettings into AdvertisingSetParameters and starts an
         * advertising set; startADV calls it only on O and newer, where that API exists.
         */
        fun startAdvertising(
                settings: AdvertiseSettings,
                advertiseData: AdvertiseData?,
                scanResponse: AdvertiseData?,
                callback: AdvertiseCallback?) {
            if (callback == null) {
                throw IllegalArgumentException("callback cannot be null")
            }

            // Legacy mode keeps the advertisement in the legacy format, so legacy payload limits
            // apply to the data.
            val parametersBuilder = AdvertisingSetParameters.Builder()
            parametersBuilder.setLegacyMode(true)
            parametersBuilder.setConnectable(true)
            parametersBuilder.setScannable(true)

            // Each mode maps to an interval: low power to high, balanced to medium, low latency to
            // low; the shared settings give INTERVAL_LOW.
            if (settings.mode == AdvertiseSettings.ADVERTISE_MODE_LOW_POWER) {
                parametersBuilder.setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
            } else if (settings.mode == AdvertiseSettings.ADVERTISE_MODE_BALANCED) {
                parametersBuilder.setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM)
            } else if (settings.mode == AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY) {
                parametersBuilder.setInterval(AdvertisingSetParameters.INTERVAL_LOW)
            }

            // Each power level maps to the set constant of the same name; the shared settings give
            // TX_POWER_HIGH.
            if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW) {
                parametersBuilder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_ULTRA_LOW)
            } else if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_LOW) {
                parametersBuilder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_LOW)
            } else if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM) {
                parametersBuilder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
            } else if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_HIGH) {
                parametersBuilder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
            }

            val timeoutMillis = settings.timeout
            // The set API counts duration in 10 ms units: 10000 ms becomes 1000, 1 to 9 ms round
            // up to 1, and 0 or less means no timeout.
            var timeoutInternalUnits: Int = if (timeoutMillis > 0) {
                if (timeoutMillis >= 10) timeoutMillis / 10 else 1
            } else {
                0 // No timeout.
            }

            // Stored before starting so that stop calls in startADV, the loop and stop refer to
            // this set.
            wrapped = wrapOldCallback(callback, settings)
            // 0 for maxExtendedAdvertisingEvents sets no event limit; the set ends on timeout or
            // when stopped through wrapped.
            bluetoothLeAdvertiser!!.startAdvertisingSet(
                    parametersBuilder.build(),
                    advertiseData, null /* scanResponse */,
                    null /* periodicParameters */, null,
                    timeoutInternalUnits, 0 /* maxExtendedAdvertisingEvents */,
                    wrapped)
        }

        /**
         * Builds the set callback that serves as the handle for this set; it only logs enable
         * changes and the start status.
         */
        fun wrapOldCallback(
                callback: AdvertiseCallback?,
                settings: AdvertiseSettings?): AdvertisingSetCallback {

            return object : AdvertisingSetCallback() {
                override fun onAdvertisingEnabled(advertisingSet: AdvertisingSet, enable: Boolean, status: Int) {
                    Log.e("test","enable $enable $status")
                }
                override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet, txPower: Int, status: Int) {
                    Log.e("test","succ")
                }
            }
    }
}
