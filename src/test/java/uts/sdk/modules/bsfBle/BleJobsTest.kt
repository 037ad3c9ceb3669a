/*
 * Checks each *ByJs function against Robolectric's Bluetooth shadows by recording every
 * InitOptions callback as a string in events and asserting on that list. setUp gives each test a
 * fresh host, grants the three permissions and calls initBleByJs, which already records "bleState
 * true". TestDevice.connect adds the connection state and service discovery, so tests that connect
 * drop those first three events before they compare. RecordingGattShadow replaces the
 * BluetoothGatt shadow in every test here, so recorder can read the write type and notification
 * state that the base shadow does not keep.
 */
package uts.sdk.modules.bsfBle

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import uts.sdk.modules.bsfBle.TestDevice.ADDRESS
import java.util.UUID

// Records what the client asks of the GATT stack that ShadowBluetoothGatt keeps no trace of: the
// write type and whether notifications of a characteristic are on.
@Implements(BluetoothGatt::class)
class RecordingGattShadow : ShadowBluetoothGatt() {
    /**
     * Stays null until a characteristic write arrives, which lets a test tell "no write sent"
     * apart from any write type.
     */
    var writeType: Int? = null
    /**
     * Enabling adds the UUID and disabling removes it, so repeated calls leave at most one entry
     * per characteristic.
     */
    val notifying = mutableSetOf<UUID>()

    @Implementation
    public override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        this.writeType = writeType
        // The call is passed on so the base shadow still stores the written bytes and returns its
        // own result, which the latestWrittenBytes checks depend on.
        return super.writeCharacteristic(characteristic, value, writeType)
    }

    @Implementation
    public override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean {
        if (enable) notifying.add(characteristic.uuid) else notifying.remove(characteristic.uuid)
        // Passed on for the same reason, so the base shadow's handling of the request still
        // happens.
        return super.setCharacteristicNotification(characteristic, enable)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattShadow::class])
class BleJobsTest {
    /**
     * JUnit builds a new instance for each test, so the list starts empty and setUp's event is
     * always first.
     */
    private val events = mutableListOf<String>()
    private lateinit var activity: Activity
    private val characteristicUUID = TestDevice.CHARACTERISTIC.toString()
    private val serviceUUID = TestDevice.SERVICE.toString()

    @Before
    fun setUp() {
        activity = TestDevice.host()
        shadowOf(activity.application).grantPermissions(*TestDevice.PERMISSIONS)
        initBleByJs(InitOptions(
            onBleStateChange = { events.add("bleState $it") },
            onStateChange = { address, status -> events.add("state $address $status") },
            onServicesDiscovered = { events.add("servicesDiscovered") },
            onCharacteristicRead = { events.add("read $it") },
            onCharacteristicChanged = { events.add("changed $it") },
            onCharacteristicWrite = { events.add("write $it") },
            onError = { events.add("error $it") }
        ))
    }

    // The data that the characteristic callbacks get.
    private fun data(rest: String) = "{address=$ADDRESS, serviceUUID=$serviceUUID, characteristicUUID=$characteristicUUID, $rest}"

    private fun recorder(gatt: BluetoothGatt): RecordingGattShadow = Shadow.extract(gatt)

    private fun notification(uuid: String = characteristicUUID) =
        NotificationOptions(serviceUUID = serviceUUID, characteristicUUID = uuid, callback = { events.add("callback $it") })

    // The stack hands a notification on only while notifications of the characteristic are on.
    private fun deviceNotifies(gatt: BluetoothGatt, value: ByteArray) {
        val characteristic = gatt.getService(TestDevice.SERVICE).getCharacteristic(TestDevice.CHARACTERISTIC)
        // The recorded state is checked before delivering, so a value sent while notifications are
        // off adds no event.
        if (TestDevice.CHARACTERISTIC in recorder(gatt).notifying) {
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
        }
    }

    @Test
    fun initReportsBluetoothState() {
        // Init reports only the adapter's state, which host turned on.
        assertEquals(listOf("bleState true"), events)
    }

    @Test
    fun isBleEnableFollowsTheAdapter() {
        assertTrue(isBleEnableByJs())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertFalse(isBleEnableByJs())
    }

    @Test
    fun startScanReportsDevicesAndNarrowsThemByService() {
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // Advertising data: the complete list of 16-bit service UUIDs, 0x180D.
        val record = ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x0d, 0x18))
        // Of the two devices, only this one advertises the service, because the other's record is
        // empty. The unfiltered scan reports both, and the filtered one reports only this device.
        scanner.addScanResult(ScanResult(TestDevice.device(), record, -50, 0))
        scanner.addScanResult(ScanResult(TestDevice.device("00:11:22:33:AA:CC"), ScanRecord.parseFromBytes(byteArrayOf()), -60, 0))
        val found = mutableListOf<String>()
        startScanByJs(ScanOptions(onDeviceScaned = { found.add(it.toString()) }))
        assertEquals(2, found.size)
        // TestDevice.device names both devices "Sensor", so only the address tells them apart.
        assertTrue(found.contains("{name=Sensor, address=$ADDRESS}"))

        found.clear()
        // The filter is uppercase while the advertised UUID text is lowercase, which tests the
        // match that ignores case.
        startScanByJs(ScanOptions(onDeviceScaned = { found.add(it.toString()) },
            serviceUUIDs = utsArrayOf(serviceUUID.uppercase())))
        assertEquals(listOf("{name=Sensor, address=$ADDRESS}"), found)
    }

    @Test
    fun stopScanStopsTheScanThatStarted() {
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        startScanByJs(ScanOptions(onDeviceScaned = {}))
        // startScanByJs registers exactly one callback, and stopScanByJs must remove it.
        assertEquals(1, scanner.scanCallbacks.size)
        stopScanByJs()
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun connectReportsStateThenDiscoveredServices() {
        // The expected state 2 is BluetoothProfile.STATE_CONNECTED.
        TestDevice.connect()
        // The played stack finds the services at once, inside the connection's report.
        assertEquals(setOf("bleState true", "state $ADDRESS 2", "servicesDiscovered"), events.toSet())
    }

    @Test
    fun isConnectedNeedsTheConnectedDeviceAndItsService() {
        val gatt = TestDevice.connect()
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // With the device listed here, the asserts below show isConnectedByJs needs the right
        // address, the asked-for service and a connection still open.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.device)
        assertTrue(isConnectedByJs(ADDRESS, serviceUUID))
        assertFalse(isConnectedByJs("00:11:22:33:AA:CC", serviceUUID))
        // A service that the device does not offer.
        assertFalse(isConnectedByJs(ADDRESS, "0000180f-0000-1000-8000-00805f9b34fb"))
        disconnectByJs(ADDRESS)
        assertFalse(isConnectedByJs(ADDRESS, serviceUUID))
    }

    @Test
    fun getServicesListsTheConnectedDevicesServices() {
        // Before any connection the list is empty, not an error.
        assertTrue((getServicesByJs() as UTSArray<*>).isEmpty())
        TestDevice.connect()
        val services = getServicesByJs() as UTSArray<*>
        assertEquals(listOf(TestDevice.SERVICE), services.map { (it as android.bluetooth.BluetoothGattService).uuid })
    }

    @Test
    fun writeDataSendsTheLowBytesAndReportsTheWrite() {
        val gatt = TestDevice.connect()
        writeDataByJs(WriteOptions(data = utsArrayOf<Number>(1, 300, 255), serviceUUID = serviceUUID, characteristicUUID = characteristicUUID))
        // Each Number keeps its low eight bits as a signed byte: 300 is 0x12C, giving 44, and 255
        // gives -1.
        assertArrayEquals(byteArrayOf(1, 44, -1), shadowOf(gatt).latestWrittenBytes)
        // The write report carries the address, both UUIDs and status 0,
        // BluetoothGatt.GATT_SUCCESS.
        assertEquals("write " + data("status=0"), events.last())
    }

    @Test
    fun readDataReturnsTheValueToBothCallbacks() {
        val gatt = TestDevice.connect()
        // Set before the read; the bytes 0x0a and -1 print as the lowercase hex "0aff", two digits
        // per byte.
        gatt.getService(TestDevice.SERVICE).getCharacteristic(TestDevice.CHARACTERISTIC).value = byteArrayOf(0x0a, -1)
        readDataByJs(ReadOptions(serviceUUID = serviceUUID, characteristicUUID = characteristicUUID, callback = { events.add("callback $it") }))
        // Android 12 and older report the read without the value, which is in the characteristic.
        shadowOf(gatt).gattCallback.onCharacteristicRead(gatt, gatt.getService(TestDevice.SERVICE).getCharacteristic(TestDevice.CHARACTERISTIC), 0)
        // drop(3) removes setUp's event and the connection's two. readDataByJs yields a callback
        // and an onCharacteristicRead report, and the three-argument report yields the same pair
        // again, so both report paths reach the value.
        assertEquals(listOf("callback 0aff",
            "read " + data("status=0, data=0aff"), "callback 0aff", "read " + data("status=0, data=0aff")),
            events.drop(3))
    }

    @Test
    fun openNotificationDeliversEachValue() {
        val gatt = TestDevice.connect()
        openNotificationByJs(notification())
        // Turning notifications on writes ENABLE_NOTIFICATION_VALUE to the CCC descriptor, which
        // is the last write the shadow saw.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        deviceNotifies(gatt, byteArrayOf(0x12, 0x34))
        // Each value goes first to the options' callback as hex, then to onCharacteristicChanged
        // with the address and UUIDs.
        assertEquals(listOf("callback 1234",
            "changed " + data("data=1234")),
            events.drop(3))
    }

    @Test
    fun closeNotificationTurnsNotificationsOff() {
        val gatt = TestDevice.connect()
        openNotificationByJs(notification())
        closeNotificationByJs(notification())
        deviceNotifies(gatt, byteArrayOf(1))
        // Only setUp's event and the connection's two remain, so nothing arrived after closing.
        assertEquals(3, events.size)
    }

    @Test
    fun disconnectClosesTheConnection() {
        val gatt = TestDevice.connect()
        disconnectByJs(ADDRESS)
        // Both disconnect and close happen, and the last state report has status 0,
        // BluetoothProfile.STATE_DISCONNECTED.
        assertFalse(shadowOf(gatt).isConnected)
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals("state $ADDRESS 0", events.last())
    }

    @Test
    fun getConnectedDevicesListsGattDevices() {
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, TestDevice.device())
        // The first result is discarded; this call is made only so the second one can show its
        // clients being closed.
        getConnectedDevicesByJs(utsArrayOf())
        val devices = getConnectedDevicesByJs(utsArrayOf())
        assertEquals(listOf("{name=Sensor, address=$ADDRESS}"), devices.map { it.toString() })
        // Each call's clients are closed at the next one.
        assertEquals(listOf(true, false), shadowOf(TestDevice.device()).bluetoothGatts.map { shadowOf(it).isClosed })
    }

    @Test
    fun checkPermissionNeedsEveryPermission() {
        assertTrue(checkPermissionByJs())
        // Denying BLUETOOTH_CONNECT alone is enough to make the check false.
        shadowOf(activity.application).denyPermissions(TestDevice.PERMISSIONS[2])
        assertFalse(checkPermissionByJs())
    }

    @Test
    fun requestPermissionPermitsOrRefuses() {
        val answers = mutableListOf<String>()
        val options = RequestPermissionOptions(onPermit = { answers.add("permit") }, onRefuse = { answers.add("refuse") })
        requestPermissionByJs(options)
        // The second request sees this denial and calls onRefuse instead of onPermit.
        shadowOf(activity.application).denyPermissions(TestDevice.PERMISSIONS[0])
        requestPermissionByJs(options)
        assertEquals(listOf("permit", "refuse"), answers)
        // Even after the denial, the request still asked for all three permissions.
        assertArrayEquals(TestDevice.PERMISSIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun writeDataChoosesTheWriteTypeTheCharacteristicOffers() {
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        val noResponse = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        // Pairs characteristic properties with the write type expected. A characteristic with both
        // write kinds gets the default type, one with only no-response gets that type, and a
        // read-only one gets no write at all, so it stays null.
        val expected = listOf(write or noResponse to BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            noResponse to BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
            BluetoothGattCharacteristic.PROPERTY_READ to null)
        for ((properties, writeType) in expected) {
            // Each round connects again, so recorder reads a new shadow whose writeType starts as
            // null.
            val gatt = TestDevice.connect(TestDevice.service(properties))
            writeDataByJs(WriteOptions(data = utsArrayOf<Number>(7), serviceUUID = serviceUUID, characteristicUUID = characteristicUUID))
            assertEquals(writeType, recorder(gatt).writeType)
        }
    }

    @Test
    fun missingServiceOrCharacteristicSendsNothing() {
        val gatt = TestDevice.connect()
        val other = "0000180f-0000-1000-8000-00805f9b34fb"
        // First a service that the device lacks, then the right service with a characteristic it
        // lacks.
        for ((service, characteristic) in listOf(other to characteristicUUID, serviceUUID to other)) {
            writeDataByJs(WriteOptions(data = utsArrayOf<Number>(7), serviceUUID = service, characteristicUUID = characteristic))
            openNotificationByJs(NotificationOptions(serviceUUID = service, characteristicUUID = characteristic, callback = {}))
        }
        // Null means that neither a data write nor the CCC descriptor write went out.
        assertNull(shadowOf(gatt).latestWrittenBytes)
        assertTrue(recorder(gatt).notifying.isEmpty())
    }

    @Test
    fun notificationsNeedTheCccDescriptorAndIgnoreUuidCase() {
        var gatt = TestDevice.connect(TestDevice.service(withCcc = false))
        openNotificationByJs(notification())
        // Delivered straight to the GATT callback, skipping deviceNotifies' check, to show that
        // without the CCC descriptor the value still reaches no options callback.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, gatt.services[0].characteristics[0], byteArrayOf(1))
        assertFalse(events.any { it.startsWith("callback") })

        // A second connect gives a new client whose characteristic has the descriptor, and the
        // uppercase UUID below must still match it.
        gatt = TestDevice.connect()
        openNotificationByJs(notification(characteristicUUID.uppercase()))
        deviceNotifies(gatt, byteArrayOf(0x0f))
        assertTrue(events.contains("callback 0f"))
    }
}
