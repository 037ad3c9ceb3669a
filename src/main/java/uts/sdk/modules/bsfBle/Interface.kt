package uts.sdk.modules.bsfBle

import io.dcloud.uts.UTSArray

// The module's interface: the options that the functions of Index.kt take. A member that the
// code reaches with ?. is optional.
class InitOptions(
    val onBleStateChange: ((result: Boolean) -> Unit)? = null,
    val onStateChange: ((deviceId: String, status: Number) -> Unit)? = null,
    val onServicesDiscovered: (() -> Unit)? = null,
    val onCharacteristicRead: (data: Any) -> Unit,
    val onCharacteristicChanged: (data: Any) -> Unit,
    val onCharacteristicWrite: (status: Any) -> Unit,
    val onError: (status: Any) -> Unit
)

class ScanOptions(
    val onDeviceScaned: ((addressInfo: Any) -> Unit)? = null,
    val serviceUUIDs: UTSArray<String>? = null
)

class ConnectOptions(val address: String)

class WriteOptions(val data: UTSArray<Number>, val serviceUUID: String, val characteristicUUID: String)

class ReadOptions(val serviceUUID: String, val characteristicUUID: String, val callback: (data: String) -> Unit)

class NotificationOptions(val serviceUUID: String, val characteristicUUID: String, val callback: (data: String) -> Unit)

class RequestPermissionOptions(
    val onPermit: (() -> Unit)? = null,
    val onRefuse: (() -> Unit)? = null
)

// The shape that the JavaScript side hands to the *ByJs functions: the same classes.
typealias InitOptionsJSONObject = InitOptions
typealias ScanOptionsJSONObject = ScanOptions
typealias ConnectOptionsJSONObject = ConnectOptions
typealias WriteOptionsJSONObject = WriteOptions
typealias ReadOptionsJSONObject = ReadOptions
typealias NotificationOptionsJSONObject = NotificationOptions
typealias RequestPermissionOptionsJSONObject = RequestPermissionOptions
