/*
 * Walks one session through the module, from permission to disconnect, and prints each callback
 * and result as a log line. TestDevice.host gives a fresh activity and a fresh manager with
 * Bluetooth on, and every step works on the single device at TestDevice.ADDRESS. The order
 * matters: permissions are granted before they are requested, the connection comes before reads,
 * writes and notifications, and the system manager must list the device before isConnectedByJs can
 * report it.
 */
package uts.sdk.modules.bsfBle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: plays the app's part, calling every *ByJs function in the order a page would, with
// one device played by Robolectric's shadows. Run: mvn -q test -Dtest=BleExample
@RunWith(RobolectricTestRunner::class)
class BleExample {
    private fun show(line: String) = println("example: $line")

    @Test
    fun run() {
        val activity = TestDevice.host()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The user taps Allow.
        shadowOf(activity.application).grantPermissions(*TestDevice.PERMISSIONS)
        // Every permission was granted just above, so this request should end in onPermit.
        requestPermissionByJs(RequestPermissionOptionsJSONObject(onPermit = { show("onPermit") }, onRefuse = { show("onRefuse") }))
        show("checkPermission -> ${checkPermissionByJs()}")

        initBleByJs(InitOptionsJSONObject(
            onBleStateChange = { show("onBleStateChange $it") },
            onStateChange = { address, status -> show("onStateChange $address $status") },
            onServicesDiscovered = { show("onServicesDiscovered") },
            onCharacteristicRead = { show("onCharacteristicRead $it") },
            onCharacteristicChanged = { show("onCharacteristicChanged $it") },
            onCharacteristicWrite = { show("onCharacteristicWrite $it") },
            onError = { show("onError $it") }
        ))
        show("isBleEnable -> ${isBleEnableByJs()}")

        // The device advertises its service, 0x180D.
        val advertising = ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x0d, 0x18))
        // The scanner shadow hands this result to the scan that startScanByJs opens, and its
        // advertised service matches the filter, so onDeviceScaned prints once.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(TestDevice.device(), advertising, -50, 0))
        val serviceUUID = TestDevice.SERVICE.toString()
        startScanByJs(ScanOptionsJSONObject(onDeviceScaned = { show("onDeviceScaned $it") }, serviceUUIDs = utsArrayOf(serviceUUID)))
        stopScanByJs()
        // Prints 0 once stopScanByJs has removed the callback that startScanByJs registered.
        show("stopScan -> active scans: ${shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size}")

        show("connect ${TestDevice.ADDRESS}")
        val gatt = TestDevice.connect()
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // The shadow manager lists no connected GATT device until one is added here, and
        // isConnectedByJs needs it there as well as the open connection.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.device)
        show("isConnected -> ${isConnectedByJs(TestDevice.ADDRESS, serviceUUID)}")
        show("getServices -> ${(getServicesByJs() as UTSArray<*>).map { (it as BluetoothGattService).uuid }}")

        val characteristicUUID = TestDevice.CHARACTERISTIC.toString()
        // 255 goes out as the signed byte -1, so the device's last written bytes print as [1, 2,
        // -1].
        writeDataByJs(WriteOptionsJSONObject(data = utsArrayOf<Number>(1, 2, 255), serviceUUID = serviceUUID, characteristicUUID = characteristicUUID))
        show("writeData -> the device got ${shadowOf(gatt).latestWrittenBytes.toList()}")

        val characteristic = gatt.getService(TestDevice.SERVICE).getCharacteristic(TestDevice.CHARACTERISTIC)
        // The read reports this value, printed as the lowercase hex "4210".
        characteristic.value = byteArrayOf(0x42, 0x10)
        readDataByJs(ReadOptionsJSONObject(serviceUUID = serviceUUID, characteristicUUID = characteristicUUID, callback = { show("readData callback $it") }))

        val notification = NotificationOptionsJSONObject(serviceUUID = serviceUUID, characteristicUUID = characteristicUUID,
            callback = { show("openNotification callback $it") })
        // Prepares the gatt shadow for the notification request that openNotificationByJs makes
        // for this characteristic.
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        openNotificationByJs(notification)
        // The device sends one notification.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(0x01, 0x7f))
        closeNotificationByJs(notification)
        show("closeNotification")

        // An empty array is passed, and the result is the manager's connected GATT devices.
        show("getConnectedDevices -> ${getConnectedDevicesByJs(utsArrayOf())}")
        disconnectByJs(TestDevice.ADDRESS)
        // Expected to print false, since disconnecting closes the connection.
        show("disconnect -> still connected: ${isConnectedByJs(TestDevice.ADDRESS, serviceUUID)}")
    }
}
