/*
 * Shows barcode scans from the hardware SDK as a live, newest-first log, plus the latest value and
 * a device spinner. onViewCreated fills rows from the SDK history, binds them to the list, and
 * registers the barcode and device-change listeners; onDestroyView removes both. Both listeners
 * post their work to the UI thread, so the rows list, its adapter and the views are only touched
 * there. Device refreshes and the clear button report through updateStatus, which sets the status
 * line and two badges.
 */
package com.elvano.smartscale.demo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elvano.smartscale.demo.R
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScannerFragment : Fragment() {
    private lateinit var root: View
    private lateinit var adapter: ArrayAdapter<String>
    private val sdk by lazy { HardwareSdkAdapter.get(requireContext()) }
    private val rows = mutableListOf<String>()
    /**
     * Runs its work on the UI thread and writes to root's views, so it must not outlive the view;
     * onDestroyView unregisters it.
     */
    private val listener: (HardwareSdkAdapter.BarcodeEvent) -> Unit = { event ->
        activity?.runOnUiThread {
            val time = FORMAT.format(Date(event.timestamp))
            root.findViewById<TextView>(R.id.latest_value).text = event.value
            root.findViewById<TextView>(R.id.latest_meta)
                .text = "长度：${event.length}  时间：$time"
            updateStatus("等待扫码", listening = true)
            // New scans go to index 0, so the list stays newest-first.
            rows.add(0, "$time  [${event.length}]  ${event.value}")
            // Trims from the end, dropping the oldest rows: with 200 rows, one new scan makes 201,
            // and the last one is removed to get back to 200.
            while (rows.size > MAX_ROWS) rows.removeAt(rows.lastIndex)
            adapter.notifyDataSetChanged()
        }
    }
    private val devicesChangedListener: (List<HardwareSdkAdapter.ScannerInfo>) -> Unit = {
        activity?.runOnUiThread {
            // Skips the refresh if the view was destroyed before the posted work ran.
            if (view != null) refreshDevices()
        }
    }

    companion object {
        private const val MAX_ROWS = 200
        /**
         * A single shared formatter; every use shown here runs on the UI thread.
         */
        private val FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_scanner, container, false).also { root = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The SDK history is reversed before it is added, so its last entry ends up at the top,
        // where the listener puts new scans. rows outlives the view, so it is emptied first.
        rows.clear()
        rows.addAll(sdk.barcodeHistory().asReversed().map {
            "${FORMAT.format(Date(it.timestamp))}  [${it.length}]  ${it.value}"
        })
        // The adapter uses rows itself as its data, so changing rows and then calling
        // notifyDataSetChanged updates the list.
        adapter = ArrayAdapter(requireContext(), R.layout.item_terminal_row, rows)
        view.findViewById<ListView>(R.id.scanner_list).apply {
            adapter = this@ScannerFragment.adapter
            // The list shows this placeholder view whenever rows is empty.
            emptyView = view.findViewById(R.id.scanner_empty_state)
        }
        view.findViewById<Button>(R.id.scanner_refresh).setOnClickListener { refreshDevices() }
        view.findViewById<Button>(R.id.scanner_clear).setOnClickListener {
            rows.clear(); adapter.notifyDataSetChanged()
            view.findViewById<TextView>(R.id.latest_value).text = "--"
            view.findViewById<TextView>(R.id.latest_meta).text = "长度：0  时间：--"
            sdk.resetScanner().let {
                // The reset result sets the badge: success shows waiting-for-scan, and failure
                // shows the error text with the failure style.
                updateStatus(if (it.ok) "等待扫码" else scannerErrorText(it.code), it.ok, !it.ok)
            }
        }
        sdk.addBarcodeListener(listener)
        sdk.addScannerDevicesChangedListener(devicesChangedListener)
        refreshDevices()
    }

    override fun onDestroyView() {
        sdk.removeBarcodeListener(listener)
        sdk.removeScannerDevicesChangedListener(devicesChangedListener)
        super.onDestroyView()
    }

    private fun refreshDevices() {
        val result = sdk.listScannerDevices()
        val devices = result.data ?: emptyList()
        val labels = devices.map { device ->
            val vendor = device.vendorId.toString(16).uppercase(Locale.ROOT).padStart(4, '0')
            val product = device.productId.toString(16).uppercase(Locale.ROOT).padStart(4, '0')
            "${device.name}  厂商编号=$vendor  产品编号=$product"
        }.ifEmpty { listOf("未发现外接扫码设备") }
        root.findViewById<Spinner>(R.id.scanner_device_spinner).adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            labels,
        )
        // Listening only when the call succeeded and found devices; failed only when the call
        // failed, so an empty but successful list shows the not-ready badge.
        updateStatus(
            when {
                !result.ok -> scannerErrorText(result.code)
                devices.isEmpty() -> "未检测到外接扫码设备"
                else -> "已检测到 ${devices.size} 个扫码设备，等待扫码"
            },
            result.ok && devices.isNotEmpty(),
            !result.ok,
        )
    }

    private fun updateStatus(value: String, listening: Boolean, failed: Boolean = false) {
        root.findViewById<TextView>(R.id.scanner_status).text = value
        listOf(R.id.scanner_badge, R.id.scanner_control_badge).forEach { id ->
            root.findViewById<TextView>(id).apply {
                // listening is checked before failed, so if both were true the badge text would
                // say waiting while the colour shows the failure style.
                text = when {
                    listening -> "等待扫码"
                    failed -> "扫码失败"
                    else -> "未就绪"
                }
                setTextColor(ContextCompat.getColor(requireContext(), if (failed) R.color.danger else R.color.primary))
                setBackgroundResource(if (failed) R.drawable.bg_error_notice else R.drawable.bg_status_ok)
            }
        }
    }

    /**
     * Only SDK_RELEASED has its own text; null and every other code get the generic retry message.
     */
    private fun scannerErrorText(code: String?): String = when (code) {
        "SDK_RELEASED" -> "扫码服务已释放"
        else -> "扫码操作失败，请重试"
    }
}
