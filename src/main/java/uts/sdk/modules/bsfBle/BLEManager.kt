/*
 * Wraps the Android Bluetooth adapter and one held GATT client so that script code can scan,
 * connect, list services, read, write and subscribe to BLE characteristics. initBle should come
 * first: it stores the options and hands them to the connect callback. Every connectGatt call here
 * passes that same callback object, so connection, read and notification events from all clients
 * go through it. connect sets bluetoothGatt. The write, notification, read, service and
 * connection-check methods all act on that client and find nothing until it is set and its
 * services are discovered. Each startScan builds a new scan callback, and stopScan passes the
 * latest one.
 */
package uts.sdk.modules.bsfBle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.os.Build

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.console

import java.nio.ByteBuffer
import java.util.UUID

open class BLEManager {

    /**
     * Null on a device with no Bluetooth, and every use below checks for that.
     */
    private var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var bluetoothGatt: BluetoothGatt? = null
    private var initOptions: InitOptions? = null
    private var scanOptions: ScanOptions? = null
    /**
     * One instance shared by the main client and the clients opened in getConnectedDevices; it
     * receives the init options, notification callbacks and read callback set by the methods
     * below.
     */
    private var myConnectCallback = MyConnectCallback()
    /**
     * Starts with null options so that stopScan before any startScan still has a callback object
     * to pass.
     */
    private var scanCallback = MyScanCallback(null)
    // The clients that the latest getConnectedDevices call opened.
    private var connectedDeviceGatts = mutableListOf<BluetoothGatt>()

    constructor() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    open fun initBle(initOptions: InitOptions) {
        this.initOptions = initOptions
        myConnectCallback.setInitOptions(initOptions)

        if (bluetoothAdapter != null) {
            // Reports the adapter's enabled state once, at init time; with no adapter nothing is
            // reported.
            this.initOptions?.onBleStateChange?.invoke(bluetoothAdapter!!.isEnabled)
        }
    }

    open fun isBleEnable(): Boolean {
        if (this.bluetoothAdapter != null) {
            return this.bluetoothAdapter!!.isEnabled()
        }
        return false
    }

    open fun startScan(scanOptions: ScanOptions) {
        // With a null adapter this check passes, and the scan code below does nothing through its
        // safe calls; only a present but disabled adapter logs and returns.
        if (bluetoothAdapter != null && !bluetoothAdapter!!.isEnabled) {
            console.log("Bluetooth is not enabled.")
            return
        }
        this.scanOptions = scanOptions

        // Replacing the callback means that if a scan is already running, its callback is no
        // longer held and stopScan cannot stop it.
        scanCallback = MyScanCallback(scanOptions)
        try {
            val bluetoothLeScanner: BluetoothLeScanner? = bluetoothAdapter?.getBluetoothLeScanner()
            bluetoothLeScanner?.startScan(scanCallback)
        } catch(e: Throwable){
             console.log("Scan failed: ", e.message)
             this.initOptions?.onError("Scan failed: ${e.message}")
        }
    }

    open fun stopScan() {
        val bluetoothLeScanner = bluetoothAdapter?.getBluetoothLeScanner();
        bluetoothLeScanner?.stopScan(scanCallback)
    }

    open fun connect(connectOptions: ConnectOptions){
        // getRemoteDevice throws for a malformed address, and nothing here catches it.
        val device: BluetoothDevice? = bluetoothAdapter?.getRemoteDevice(connectOptions.address);
        if (device != null) {
            // With autoConnect false the system tries the device directly once. The returned
            // client replaces any earlier one held here, which is closed first.
            bluetoothGatt?.close()
            bluetoothGatt = device.connectGatt(UTSAndroid.getAppContext()!!, false, myConnectCallback)
        }
    }

    open fun disconnect(address: String){
        if (bluetoothGatt != null){
            bluetoothGatt!!.disconnect()
        }
        // The address argument is not used: whichever client is held is disconnected and its
        // reference dropped, so later calls see no client.
        bluetoothGatt = null
    }

    open fun getServices(): Any {
        var services = bluetoothGatt?.getServices()
        services?.forEach { _ ->
        }
        // Returns an empty array when no client is held or before service discovery has filled the
        // list.
        return UTSArray.fromNative(services ?: listOf())
    }

    open fun getConnectedDevices(serviceUUIDs:UTSArray<String>): UTSArray<Any> {
        // Devices with a GATT connection as the system reports them, not only those connected
        // through this class.
        val connectedDevices: List<BluetoothDevice> = (UTSAndroid.getAppContext()!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).getConnectedDevices(BluetoothProfile.GATT)
        val resultList = UTSArray<Any>()
        // Closing the earlier batch before opening new clients keeps at most one batch of these
        // clients open.
        connectedDeviceGatts.forEach { it.close() }
        connectedDeviceGatts.clear()
        connectedDevices.forEach { device ->
            var address = device.getAddress();
            val deviceName = device.name
            console.log("已连接设备名称: \$deviceName, 地址: \$deviceAddress")

            val item = Map(
                utsArrayOf(
                    utsArrayOf("name", deviceName),
                    utsArrayOf("address", address)
                )
            )

            // These clients are not stored in bluetoothGatt, so the other methods never act on
            // them; the next call closes them.
            val gatt = device.connectGatt(UTSAndroid.getAppContext(), false, myConnectCallback);
            connectedDeviceGatts.add(gatt)
            gatt.discoverServices()
            resultList.add(item)
        }
        return resultList
    }

    open fun writeData(writeOptions: WriteOptions) {
        // The buffer holds exactly one byte per element, so array() returns just these bytes.
        // Values are truncated by toByte; for example, 300 becomes 44.
        var buffer : ByteBuffer = ByteBuffer.allocate(writeOptions.data.length.toInt())
        writeOptions.data.forEach {
            buffer.put(it.toByte())
        }

        // fromString throws for a malformed UUID string, and this method does not catch it.
        var serviceUUID = UUID.fromString(writeOptions.serviceUUID);
        var characteristicUUID =  UUID.fromString(writeOptions.characteristicUUID);

        val service = bluetoothGatt?.getService(serviceUUID)
        if (service == null) {
            console.log("BLE", "Service not found: \$serviceUUID")
            return
        }

        val characteristic = service.getCharacteristic(characteristicUUID)
        if (characteristic == null) {
            console.log("BLE", "Characteristic not found: \$characteristicUUID")
            return
        }

        val properties = characteristic.properties
        val writeType: Int
        // When a characteristic allows both write kinds, the acknowledged write is chosen, because
        // this branch is tested first.
        if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            console.log("BLE", "Characteristic does not support WRITE operations")
            return
        }

        // From API 33 the value and write type go straight to writeCharacteristic; older versions
        // must set them on the characteristic object before the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bluetoothGatt?.writeCharacteristic(
                characteristic,
                buffer.array(),
                writeType
            )
        } else {
            characteristic.setValue(buffer.array())
            characteristic.setWriteType(writeType)
            bluetoothGatt?.writeCharacteristic(characteristic)
        }
    }

    open fun openNotification(notification: NotificationOptions) {
        var serviceUUID = UUID.fromString(notification.serviceUUID);
        var characteristicUUID =  UUID.fromString(notification.characteristicUUID);

        val service = bluetoothGatt?.getService(serviceUUID)
        if (service == null) {
            console.log("BLE", "Service not found: \$serviceUUID")
            return
        }
        val characteristic = service.getCharacteristic(characteristicUUID)
        if (characteristic == null) {
            console.log("BLE", "Characteristic not found: \$characteristicUUID")
            return
        }

        // Client Characteristic Configuration descriptor
        val descriptor: BluetoothGattDescriptor? = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        // The descriptor write turns notifications on at the device, setCharacteristicNotification
        // lets this client deliver them, and the callback is filed under the UUID string as given.
        if (descriptor != null) {
            console.log("CCC Descriptor");
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            bluetoothGatt?.writeDescriptor(descriptor);
            bluetoothGatt?.setCharacteristicNotification(characteristic, true);
            myConnectCallback.setNotification(notification.characteristicUUID, notification.callback)
        } else {
            console.log("BLE: CCC Descriptor not found.");
        }
    }

    open fun closeNotification(notification: NotificationOptions){
        var serviceUUID = UUID.fromString(notification.serviceUUID);
        var characteristicUUID =  UUID.fromString(notification.characteristicUUID);

        val service = bluetoothGatt?.getService(serviceUUID)
        if (service == null) {
            console.log("BLE", "Service not found: \$serviceUUID")
            return
        }
        val characteristic = service.getCharacteristic(characteristicUUID)
        if (characteristic == null) {
            console.log("BLE", "Characteristic not found: \$characteristicUUID")
            return
        }

        // Only stops local delivery: the descriptor is not written back, and the callback
        // registered with myConnectCallback stays in place.
        bluetoothGatt?.setCharacteristicNotification(characteristic, false)
    }

    open fun readData(readOptions: ReadOptions) {
        // With no client, service or characteristic, this returns without calling the read
        // callback.
        val characteristic = bluetoothGatt?.getService(UUID.fromString(readOptions.serviceUUID))
            ?.getCharacteristic(UUID.fromString(readOptions.characteristicUUID)) ?: return
        // There is a single read callback slot, so a second readData before the first result
        // arrives replaces the first callback.
        myConnectCallback.readCallback = readOptions.callback
        bluetoothGatt?.readCharacteristic(characteristic)
    }

    // Whether the device at address is connected now, as the system reports it, and the GATT
    // client held here for it has discovered the service serviceId.
    open fun isConnected(address: String, serviceId: String): Boolean {
        val gatt = bluetoothGatt
        // The address is compared as an exact string, so its letter case must match the form the
        // device reports.
        if (gatt == null || gatt.device.address != address) {
            return false
        }
        val bluetoothManager = UTSAndroid.getAppContext()!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return bluetoothManager.getConnectionState(gatt.device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED &&
            gatt.getService(UUID.fromString(serviceId)) != null
    }
}
