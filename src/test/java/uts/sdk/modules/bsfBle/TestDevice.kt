package uts.sdk.modules.bsfBle

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import io.dcloud.uts.UTSAndroid
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.UUID

// The host's part for the tests and the example: the activity handed to the runtime, and one
// Bluetooth device played with Robolectric's shadows.
object TestDevice {
    const val ADDRESS = "00:11:22:33:AA:BB"
    val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    val CHARACTERISTIC: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    val PERMISSIONS = arrayOf(
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE",
        "android.permission.BLUETOOTH_CONNECT"
    )

    // Starts the host: its activity goes to the runtime, Bluetooth is on, the manager is new.
    fun host(): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bleManager = BLEManager()
        return activity
    }

    fun device(address: String = ADDRESS): BluetoothDevice {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName("Sensor")
        return device
    }

    // One service with one characteristic of the given properties, with or without its Client
    // Characteristic Configuration descriptor.
    fun service(
        properties: Int = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        withCcc: Boolean = true
    ): BluetoothGattService {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(CHARACTERISTIC, properties, 0)
        if (withCcc) characteristic.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
        return service
    }

    // Connects through connectByJs; the device offers the service and the stack reports the
    // connection.
    fun connect(service: BluetoothGattService = service()): BluetoothGatt {
        val device = device()
        connectByJs(ConnectOptions(address = ADDRESS))
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(ADDRESS)
        return gatt
    }
}
