/*
 * Exposes Bluetooth Low Energy operations as top-level functions that all forward to one shared
 * BLEManager, so every call acts on the same manager. A second set of ByJs functions takes
 * JSON-style option objects. Each one rebuilds the typed option class, wraps every callback in a
 * lambda that forwards to the caller's handler, and then calls the matching typed function. The
 * permission functions choose which Bluetooth permissions to use based on the running Android
 * version.
 */
package uts.sdk.modules.bsfBle

import android.os.Build

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.console

/**
 * Every wrapper below reads this one variable, so reassigning it redirects all later calls to the
 * new manager.
 */
var bleManager: BLEManager = BLEManager();

// 初始化蓝牙模块
fun initBle(initOptions: InitOptions){
	return bleManager.initBle(initOptions)
}

// 开始扫描附近蓝牙设备
fun startScan(scanOptions: ScanOptions){
	return bleManager.startScan(scanOptions)
}

// 停止扫描附近蓝牙设备
fun stopScan(){
	return bleManager.stopScan()
}

// 判断当前是否在连接某个蓝牙设备
fun isConnected(address: String, serviceId: String) : Boolean {
	return bleManager.isConnected(address, serviceId)
}

// 检测蓝牙功能是否打开
fun isBleEnable(): Boolean {
	return bleManager.isBleEnable()
}

// 连接设备
fun connect(connectOptions: ConnectOptions) {
	return bleManager.connect(connectOptions)
}

// 断开当前连接设备
fun disconnect(address: String) {
	return bleManager.disconnect(address)
}

// 获取连接设备的服务
fun getServices(): Any{
	return bleManager.getServices()
}

// 向连接的设备写入数据
fun writeData(writeOptions: WriteOptions) {
	return bleManager.writeData(writeOptions)
}

// 读取数据
fun readData(readOptions: ReadOptions) {
	return bleManager.readData(readOptions)
}

// 开启通知
fun openNotification(notificationOptions: NotificationOptions) {
	return bleManager.openNotification(notificationOptions)
}

// 关闭通知
fun closeNotification(notificationOptions: NotificationOptions) {
	return bleManager.closeNotification(notificationOptions)
}

// 获取连接设备
fun getConnectedDevices(serviceUUIDs: UTSArray<String>): UTSArray<Any> {
	return bleManager.getConnectedDevices(serviceUUIDs)
}

// 检查一个或多个权限
fun checkPermission(): Boolean{
	// This is the default list, kept only on devices below Android 12.
	var permissions = utsArrayOf(
		"android.permission.BLUETOOTH_ADMIN",
		"android.permission.BLUETOOTH"
	)
	console.log("permissionCheck", permissions, Build.VERSION.SDK_INT, Build.VERSION_CODES.S)
			
	// VERSION_CODES.S is API 31, so a device on API 33 gets the scan, advertise and connect list,
	// while one on API 30 keeps the legacy pair.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //安卓12及以上适配
		permissions = utsArrayOf(
			"android.permission.BLUETOOTH_SCAN",
			"android.permission.BLUETOOTH_ADVERTISE",
			"android.permission.BLUETOOTH_CONNECT"
		)
		console.log("安卓13应用附近设备权限",permissions)
	}
	// The !! throws a NullPointerException if no uni activity is available. Otherwise the Boolean
	// result comes straight from the platform check.
	if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!,permissions)) {
		console.log("当前已具备指定权限")
		return true
	} else {
		console.log("当前不具备指定权限")
		return false
	}
}

// 请求一个或多个权限
fun requestPermission(requestPermissionOptions: RequestPermissionOptions) {
	// This uses the same version-based choice as checkPermission, so the two lists must be changed
	// together or checking and requesting will ask about different permissions.
	var permissions = utsArrayOf(
		"android.permission.BLUETOOTH_ADMIN",
		"android.permission.BLUETOOTH"
	)
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //安卓12及以上适配
		permissions = utsArrayOf(
			"android.permission.BLUETOOTH_SCAN",
			"android.permission.BLUETOOTH_ADVERTISE",
			"android.permission.BLUETOOTH_CONNECT"
		)
	}
	console.log("permissionNeed", permissions)
	// The first callback receives the grant result and calls onPermit only when it is true. The
	// second callback ignores its arguments and always reports a refusal.
	UTSAndroid.requestSystemPermission(
		UTSAndroid.getUniActivity()!!,
		permissions,
		{ res: Boolean, _: UTSArray<String> ->
			if(res){
			console.log("get permission")
			requestPermissionOptions?.onPermit?.invoke()
			}else{
				requestPermissionOptions?.onRefuse?.invoke()
			}
		},
		{ _: Boolean, _: UTSArray<String> ->
			requestPermissionOptions?.onRefuse?.invoke()
		}
	);
}

// 初始化蓝牙模块
fun initBleByJs(initOptions: InitOptionsJSONObject){
	// Each lambda adapts one handler from the JSON object. The state, service and Bluetooth-state
	// handlers are called with ?. so a missing handler is skipped, while the characteristic and
	// error handlers are invoked directly.
	initBle(InitOptions(
		onBleStateChange = { result ->
			initOptions.onBleStateChange?.invoke(result)
		},
		onStateChange = { deviceId, status ->
			initOptions.onStateChange?.invoke(deviceId, status)
		},
		onServicesDiscovered = {
			initOptions.onServicesDiscovered?.invoke()
		},
		onCharacteristicRead = { data ->
			initOptions.onCharacteristicRead.invoke(data)
		},
		onCharacteristicChanged = { data ->
			initOptions.onCharacteristicChanged.invoke(data)
		},
		onCharacteristicWrite = { status ->
			initOptions.onCharacteristicWrite.invoke(status)
		},
		onError = { status ->
			initOptions.onError.invoke(status)
		}
	));
}

// 开始扫描附近蓝牙设备
fun startScanByJs(scanOptions: ScanOptionsJSONObject){
	// Only the scan callback and the service UUID filter are carried over to the typed options.
	startScan(ScanOptions(
		onDeviceScaned = { addressInfo ->
			scanOptions.onDeviceScaned?.invoke(addressInfo)
		},
		serviceUUIDs = scanOptions.serviceUUIDs
	));
}

// 停止扫描附近蓝牙设备
fun stopScanByJs(){
	stopScan()
}

// 判断当前是否在连接某个蓝牙设备
fun isConnectedByJs(address: String, serviceId: String): Boolean {
	return isConnected(address, serviceId)
}

// 检测蓝牙功能是否打开
fun isBleEnableByJs(): Boolean{
	return isBleEnable()
}

// 连接设备
fun connectByJs(connectOptions: ConnectOptionsJSONObject) {
	// The address is the only field copied into the typed connect options.
	connect(ConnectOptions(
		address = connectOptions.address
	));
}

// 断开当前连接设备
fun disconnectByJs(address: String) {
	disconnect(address)
}

// 获取连接设备的服务
fun getServicesByJs(): Any{
	return getServices()
}

// 向连接的设备写入数据
fun writeDataByJs(writeOptions: WriteOptionsJSONObject) {
	// The payload and both UUIDs are passed through unchanged.
	writeData(WriteOptions(
		data = writeOptions.data,
		serviceUUID = writeOptions.serviceUUID,
		characteristicUUID = writeOptions.characteristicUUID
	));
}

// 读取数据
fun readDataByJs(readOptions: ReadOptionsJSONObject) {
	// The read result reaches the caller through the wrapped callback, not through a return value.
	readData(ReadOptions(
		serviceUUID = readOptions.serviceUUID,
		characteristicUUID = readOptions.characteristicUUID,
		callback = { data: String ->
			readOptions.callback.invoke(data)
		}
	));
}

// 开启通知
fun openNotificationByJs(notificationOptions: NotificationOptionsJSONObject) {
	// Each notification value reaches the caller through the wrapped callback.
	openNotification(NotificationOptions(
		serviceUUID = notificationOptions.serviceUUID,
		characteristicUUID = notificationOptions.characteristicUUID,
		callback = { data: String ->
			notificationOptions.callback.invoke(data)
		}
	));
}

// 关闭通知
fun closeNotificationByJs(notificationOptions: NotificationOptionsJSONObject) {
	// These are built the same way as in openNotificationByJs, so the manager receives the same
	// service and characteristic UUIDs that were used to open the notification.
	closeNotification(NotificationOptions(
		serviceUUID = notificationOptions.serviceUUID,
		characteristicUUID = notificationOptions.characteristicUUID,
		callback = { data: String ->
			notificationOptions.callback.invoke(data)
		}
	))
}

// 获取连接设备
fun getConnectedDevicesByJs(serviceUUIDs: UTSArray<String>): UTSArray<Any> {
	return getConnectedDevices(serviceUUIDs)
}

// 检查一个或多个权限
fun checkPermissionByJs(): Boolean {
	return checkPermission();
}

// 请求一个或多个权限
fun requestPermissionByJs(requestPermissionOptions: RequestPermissionOptionsJSONObject) {
	// Both handlers are optional on the JSON object, so if one is absent the outcome is simply
	// dropped.
	requestPermission(RequestPermissionOptions(
		onPermit = {
			requestPermissionOptions.onPermit?.invoke();
		},
		onRefuse = {
			requestPermissionOptions.onRefuse?.invoke()
		}
	))
}
