package uts.sdk.modules.bsfBle

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import io.dcloud.uts.Map
import io.dcloud.uts.utsArrayOf

/**
 * Reports each device found to onDeviceScaned. When serviceUUIDs is given and not empty, only a
 * device that advertises one of those services is reported, compared without regard to case.
 */
open class MyScanCallback(private val scanOptions: ScanOptions?) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val serviceUUIDs = scanOptions?.serviceUUIDs
        if (serviceUUIDs != null && serviceUUIDs.isNotEmpty()) {
            val advertised = result.scanRecord?.serviceUuids ?: listOf()
            if (advertised.none { uuid -> serviceUUIDs.any { it.equals(uuid.toString(), true) } }) {
                return
            }
        }
        val device = result.device
        val item = Map(
            utsArrayOf(
                utsArrayOf("name", device.name),
                utsArrayOf("address", device.address)
            )
        )
        scanOptions?.onDeviceScaned?.invoke(item)
    }
}
