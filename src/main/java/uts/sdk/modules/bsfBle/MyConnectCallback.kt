/*
 * MyConnectCallback takes Android GATT events for a connection and passes them on to the options
 * given to setInitOptions, to per-characteristic notification callbacks and to readCallback. A
 * connect starts service discovery, and a disconnect closes the GATT client. Received bytes become
 * lower-case hex. The top-level builders wrap the device address, the service UUID and the
 * characteristic UUID, plus status or data, in a Map for the option callbacks. Options set after
 * an event has arrived do not see that event.
 */
package uts.sdk.modules.bsfBle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console

open class MyConnectCallback : BluetoothGattCallback() {
    /**
     * Stays null until setInitOptions is called; every forward uses ?., so until then only
     * notification and read callbacks run.
     */
    private var initOptions: InitOptions? = null

    fun setInitOptions(initOptions: InitOptions) {
        this.initOptions = initOptions
    }

    /**
     * Holds one callback per lower-cased characteristic UUID; setting the same UUID again replaces
     * the earlier callback.
     */
    private var notificationMap = Map<String, (String) -> Unit>()
    // The callback of the latest readData call; it gets the value read as hex.
    var readCallback: ((data: String) -> Unit)? = null
    // 设置连接通知回调
    fun setNotification(characteristicUUID: String, callback: (data: String) -> Unit) {
        // Lower-casing matches UUID.toString(), which prints lower-case hex, so a key given as
        // "0000FFE1-…" is found as "0000ffe1-…".
        notificationMap.set(characteristicUUID.toLowerCase(), callback)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {

        // 当连接成功时，发现服务
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The result arrives later in onServicesDiscovered.
            gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A client that has lost its connection is released.
            gatt.close()
        }

        // 如果初始化选项中有 onStateChange 回调函数，调用它
        // newState is passed as the raw BluetoothProfile constant, so connected arrives as
        // 2.
        this.initOptions?.onStateChange?.invoke(gatt.device.address, UTSNumber.from(newState))
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {

        // 遍历找到的服务
        gatt.services?.forEach { service ->
            // 遍历每个服务中的特征
            service.characteristics.forEach { characteristic ->
                val descriptors = characteristic.descriptors;
                descriptors.forEach { descriptor ->
                }
            }
        }

        // status is not checked, so this fires whether or not discovery succeeded.
        this.initOptions?.onServicesDiscovered?.invoke()

    }

    /**
     * Older callback form: the bytes are read from characteristic.value; otherwise it does the
     * same as the overload below.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // 当数据从设备发送到 Android 时触发
        console.log("Characteristic changed: ${characteristic.value}")
        // 将字节数组转换为字符串
        val stringValue = characteristic.value.joinToString("") { "%02x".format(it) }
        // 根据特征UUID获取对应的回调
        val uuid = characteristic.uuid.toString();
        // The per-UUID callback runs before the general onCharacteristicChanged option.
        if (notificationMap.keys.contains(uuid)) {
            notificationMap.get(uuid)!!(stringValue)
        }
        val json = onCharacteristicChangedData(gatt, characteristic)
        this.initOptions?.onCharacteristicChanged?.invoke(json)
    }

    /**
     * Newer callback form that delivers the bytes as an argument instead of in the characteristic.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // 当数据从设备发送到 Android 时触发
        console.log("Characteristic changed: ${value}")
        // 将字节数组转换为字符串
        val stringValue = value.joinToString("") { "%02x".format(it) }
        // 根据特征UUID获取对应的回调
        val uuid = characteristic.uuid.toString();
        if (notificationMap.keys.contains(uuid)) {
            notificationMap.get(uuid)!!(stringValue)
        }
        val json = onCharacteristicChangedData(gatt, characteristic, value)
        this.initOptions?.onCharacteristicChanged?.invoke(json)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {

        // Only logs; the status also reaches the option callback inside the map.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // 数据写入成功
            console.log("BLE", "Characteristic written successfully")
        } else {
            // 数据写入失败
            console.log("BLE", "Characteristic write failed, status: $status")
        }
        
        // The map has address, serviceUUID, characteristicUUID and status.
        val json = onCharacteristicWriteData(gatt, characteristic, status)
        this.initOptions?.onCharacteristicWrite?.invoke(json)
    }

    // Android 12 and older report a read here, with the value in the characteristic.
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // A null value becomes an empty array, so the shared handler and its callbacks still run.
        onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        console.log("Received data: ${value}")
        // readCallback is not cleared after use, so it also receives later reads until it is
        // replaced.
        readCallback?.invoke(toHex(value))
        val json = onCharacteristicReadData(gatt, characteristic, status, value);
        this.initOptions?.onCharacteristicRead?.invoke(json)
    }
}

/**
 * Takes the bytes from characteristic.value, for the older change callback.
 */
fun onCharacteristicChangedData(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Map<Any?, Any?> =
    characteristicData(gatt, characteristic, utsArrayOf("data", toHex(characteristic.value)))

fun onCharacteristicChangedData(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray): Map<Any?, Any?> =
    characteristicData(gatt, characteristic, utsArrayOf("data", toHex(value)))

/**
 * A write reports only its status, with no data entry.
 */
fun onCharacteristicWriteData(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int): Map<Any?, Any?> =
    characteristicData(gatt, characteristic, utsArrayOf("status", UTSNumber.from(status)))

/**
 * The status entry comes before the data entry.
 */
fun onCharacteristicReadData(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int, value: ByteArray): Map<Any?, Any?> =
    characteristicData(gatt, characteristic, utsArrayOf("status", UTSNumber.from(status)), utsArrayOf("data", toHex(value)))

// The data that the callbacks get: the device's address, the characteristic's service and UUID,
// then the given entries.
private fun characteristicData(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, vararg entries: UTSArray<out Any?>): Map<Any?, Any?> {
    // serviceUUID is null when the characteristic has no service attached.
    val all = utsArrayOf<UTSArray<out Any?>>(
        utsArrayOf("address", gatt.device.address),
        utsArrayOf("serviceUUID", characteristic.service?.uuid?.toString()),
        utsArrayOf("characteristicUUID", characteristic.uuid.toString())
    )
    // The given entries follow the three fixed pairs, and each [key, value] pair becomes one map
    // entry.
    all.addAll(entries)
    return Map(all)
}

// The lower-case hex string that the notification callbacks get.
private fun toHex(value: ByteArray): String = value.joinToString("") { "%02x".format(it) }
