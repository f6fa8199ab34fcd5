/*
 * Lists USB printers from the hardware SDK in a spinner, lets the user connect to the selected
 * one, disconnect or print a test page, and shows each SDK result as status text and two badges.
 * The printers list holds the same entries as the spinner, in the same order, so a spinner
 * position picks a printer. Every result goes through show, which sends test-page results to the
 * command line and all others to updateStatus. The status also depends on sdk.printerState(),
 * which is read on every update.
 */
package com.elvano.smartscale.demo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elvano.smartscale.demo.R
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter

class PrinterFragment : Fragment() {
    private lateinit var root: View
    /**
     * Lazy, so requireContext() is only called on first use, after the fragment is attached.
     */
    private val sdk by lazy { HardwareSdkAdapter.get(requireContext()) }
    /**
     * Holds the same entries as the spinner, in the same order, whenever at least one printer was
     * found; when none were, the spinner shows a placeholder that matches no entry here.
     */
    private val printers = mutableListOf<HardwareSdkAdapter.PrinterInfo>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_printer, container, false).also { root = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The spinner needs root, which onCreateView has already set; the refresh() call below
        // replaces this placeholder right away.
        setItems(listOf("请刷新打印机列表"))
        view.findViewById<Button>(R.id.printer_refresh).setOnClickListener { refresh() }
        view.findViewById<Button>(R.id.printer_connect).setOnClickListener { connect() }
        view.findViewById<Button>(R.id.printer_disconnect).setOnClickListener { show(sdk.disconnectPrinter(), false) }
        view.findViewById<Button>(R.id.print_test).setOnClickListener { show(sdk.printTestPage(), true) }
        refresh()
    }

    private fun refresh() {
        val result = sdk.listPrinters()
        printers.clear()
        // A null data list is treated as no printers, which clears any earlier selection.
        printers.addAll(result.data ?: emptyList())
        setItems(printers.map { "${it.name} (${it.id})" }.ifEmpty { listOf("未发现 USB 打印机") })
        show(result, false)
    }

    private fun connect() {
        // getOrNull maps the placeholder (position 0 with an empty list) and an invalid position
        // such as -1 to null, so there is no index error.
        val printer = printers.getOrNull(root.findViewById<Spinner>(R.id.printer_spinner).selectedItemPosition)
        if (printer == null) {
            updateStatus("NO_PRINTER - 请先刷新并选择打印机")
            return
        }
        updateStatus("CONNECTING")
        // The callback may arrive off the main thread, so it is posted to the UI thread; if the
        // fragment has no activity by then, the result is dropped.
        sdk.connectPrinter(printer.id) { result -> activity?.runOnUiThread { show(result, false) } }
    }

    private fun setItems(values: List<String>) {
        root.findViewById<Spinner>(R.id.printer_spinner).adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            values,
        )
    }

    /**
     * print is true only for the test-page button, so only that result goes to the command-result
     * line, and every other result goes to the connection status.
     */
    private fun show(result: HardwareSdkAdapter.Result<*>, print: Boolean) {
        val value = "${result.code} - ${result.message}"
        if (print) root.findViewById<TextView>(R.id.print_result).text = "命令结果：$value"
        else updateStatus(value)
    }

    private fun updateStatus(value: String) {
        // Checked on every update, so a connected printer shows as connected whatever the message
        // says.
        val connected = sdk.printerState().data == "CONNECTED"
        // Matched by substring: "CONNECT_FAILED - x" counts as failed, while "CONNECTING" does
        // not.
        val failed = value.contains("FAILED") || value.contains("ERROR") || value.contains("DENIED") || value.startsWith("NO_")
        val connecting = value == "CONNECTING"
        val text = when {
            connected -> "连接成功"
            connecting -> "正在连接"
            // Example: "NO_PRINTER - ..." with no connection gives the select-a-printer text;
            // other failures get the check-printer text.
            failed && value.startsWith("NO_PRINTER") -> "连接失败，请先选择打印机"
            failed -> "连接失败，请检查打印机"
            else -> "未连接"
        }
        root.findViewById<TextView>(R.id.printer_status).text = "连接状态：$text"
        root.findViewById<TextView>(R.id.printer_signal_title).text = if (connected) "打印链路已就绪" else "打印链路不可用"
        listOf(R.id.printer_badge, R.id.printer_control_badge).forEach { id ->
            root.findViewById<TextView>(id).apply {
                this.text = when {
                    connected -> "连接成功"
                    connecting -> "正在连接"
                    failed -> "连接失败"
                    else -> "未连接"
                }
                // The failure style shows only while not connected, matching the badge text.
                setTextColor(ContextCompat.getColor(requireContext(), if (failed && !connected) R.color.danger else R.color.primary))
                setBackgroundResource(if (failed && !connected) R.drawable.bg_error_notice else R.drawable.bg_status_ok)
            }
        }
    }
}
