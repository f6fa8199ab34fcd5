/*
 * Shows a scale-connection screen with serial parameter spinners, connect, disconnect and command
 * buttons, a rolling log and the latest weight. SDK listeners append formatted lines to two
 * bounded deques under logLock and bump version counters, so they can be called off the main
 * thread. The main thread renders through coalesced Handler posts, keeping at most one pending run
 * of each kind. Weights take a separate path to the front of the main queue, and a draw listener
 * on the weight text feeds PerfWindow, which logs throughput and latency. Listeners are added in
 * onViewCreated after history is loaded, and onDestroyView removes them along with every pending
 * post.
 */
package com.elvano.smartscale.demo.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elvano.smartscale.demo.R
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter.RawEvent
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter.Result
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter.SerialConfig
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter.SerialEndpoint
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter.SerialStateEvent
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter.WeightEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

class ScaleFragment : Fragment() {
    /**
     * Lazy because requireContext() needs an attached fragment; the first use happens in
     * onViewCreated when history is read.
     */
    private val sdk by lazy { HardwareSdkAdapter.get(requireContext()) }
    /**
     * Indexes match the endpoint spinner's items when the list is non-empty; when it is empty the
     * spinner shows one placeholder and connect's getOrNull yields null.
     */
    private val endpoints = mutableListOf<SerialEndpoint>()
    private lateinit var root: View
    /**
     * Each deque holds at most LOG_LIMIT formatted lines, dropping the oldest first; both deques,
     * the version counters and pendingWeight are guarded by logLock.
     */
    private val rawLog = ArrayDeque<String>()
    private val weightLog = ArrayDeque<String>()
    private val logLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Counts lines appended since the last clear; comparing them with the rendered versions tells
     * a render whether the log text is stale.
     */
    private var rawLogVersion = 0L
    private var weightLogVersion = 0L
    private var renderedRawVersion = 0L
    private var renderedWeightVersion = 0L
    /**
     * Forces the next log render to rewrite the text even when no new lines arrived, as after a
     * mode switch or clear where the version difference is zero.
     */
    private var resetLogDisplay = true
    /**
     * lastDrawnWeight and pendingDrawWeight are read by identity so each rendered weight is
     * counted once when drawn.
     */
    private var lastDrawnWeight: WeightEvent? = null
    private var latestWeight: WeightEvent? = null
    /**
     * Holds only the newest weight not yet rendered; a newer event overwrites it, so intermediate
     * weights are coalesced.
     */
    private var pendingWeight: WeightEvent? = null
    private var weightRenderScheduled = false
    private var pendingDrawWeight: WeightEvent? = null
    private var scrollScheduled = false

    /**
     * Volatile because the listeners read it to decide which kind of event schedules a log render.
     */
    @Volatile
    private var showHex = true

    @Volatile
    private var renderScheduled = false

    @Volatile
    private var displayPaused = false

    private val perf = PerfWindow()
    /**
     * Clears the flag first so events arriving during this render can schedule another; when
     * paused the log is left untouched.
     */
    private val renderRunnable = Runnable {
        renderScheduled = false
        if (isAdded && view != null) {
            renderLatest(updateLog = !displayPaused)
        }
    }
    private val weightRenderRunnable = object : Runnable {
        override fun run() {
            // Takes the pending weight and clears the flag in one locked step, so a listener that
            // sets a new weight afterwards posts again; returns if nothing is pending.
            val weight = synchronized(logLock) {
                weightRenderScheduled = false
                pendingWeight.also { pendingWeight = null }
            } ?: return
            if (isAdded && view != null) {
                renderWeight(weight)
            }
            // Re-posts when a weight is pending with no run queued, so the newest value is not
            // left undisplayed.
            synchronized(logLock) {
                if (pendingWeight != null && !weightRenderScheduled) {
                    weightRenderScheduled = true
                    // Front of the queue puts weight display ahead of queued log renders and their
                    // 100 ms batching.
                    mainHandler.postAtFrontOfQueue(this)
                }
            }
        }
    }

    // Records UI latency once a newly rendered weight has actually been drawn.
    private val weightDrawListener = ViewTreeObserver.OnDrawListener {
        // Runs on every draw of the weight view's tree; the identity check records a weight only
        // on its first draw, not on redraws for other reasons.
        pendingDrawWeight?.let { weight ->
            if (weight !== lastDrawnWeight) {
                lastDrawnWeight = weight
                perf.onUi(weight, System.nanoTime(), pendingUiCount(), "FIXED")
            }
        }
    }
    /**
     * Runs on an animation frame so the layout for new text exists; e.g. a content height of 900
     * px with 600 px visible scrolls to 300, and shorter content clamps to 0.
     */
    private val scrollRunnable = Runnable {
        scrollScheduled = false
        if (isAdded && view != null && !displayPaused) {
            val text = root.findViewById<TextView>(R.id.log_text)
            val layout = text.layout ?: return@Runnable
            val visibleHeight = text.height - text.compoundPaddingTop - text.compoundPaddingBottom
            text.scrollTo(0, (layout.height - visibleHeight).coerceAtLeast(0))
            text.bringPointIntoView(text.length())
        }
    }

    /**
     * Every raw event is counted for perf, but a log render is scheduled only while hex mode is
     * shown.
     */
    private val rawListener: (RawEvent) -> Unit = { event ->
        perf.onRx(event.receivedElapsedNanos)
        synchronized(logLock) {
            append(rawLog, rawLine(event))
            rawLogVersion++
        }
        if (showHex) scheduleRender()
    }

    /**
     * Every weight is appended to the weight log, while only the newest valid one is handed to the
     * display path.
     */
    private val weightListener: (WeightEvent) -> Unit = { event ->
        perf.onWeight(event)
        synchronized(logLock) {
            latestWeight = event
            append(weightLog, weightLine(event))
            weightLogVersion++
        }
        if (event.valid) synchronized(logLock) {
            pendingWeight = event
            if (!weightRenderScheduled) {
                weightRenderScheduled = true
                mainHandler.postAtFrontOfQueue(weightRenderRunnable)
            }
        }
        if (!showHex) scheduleRender()
    }

    /**
     * State events are moved to the UI thread; when the fragment has no activity the update is
     * dropped.
     */
    private val serialStateListener: (SerialStateEvent) -> Unit = { event ->
        activity?.runOnUiThread { renderSerialState(event) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_scale, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Default index 3 selects 9600 baud here and 8 data bits on the next line.
        spinner(R.id.baud_spinner, listOf("1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"), 3)
        spinner(R.id.data_bits_spinner, listOf("5", "6", "7", "8"), 3)
        spinner(R.id.stop_bits_spinner, listOf("1", "1.5", "2"))
        spinner(R.id.parity_spinner, listOf("无", "奇", "偶", "Mark", "Space"))
        spinner(R.id.flow_spinner, listOf("无", "RTS/CTS", "XON/XOFF"))
        spinner(R.id.protocol_spinner, listOf("自动检测", "P00", "P01", "P02", "P03", "XS"))
        spinner(R.id.endpoint_spinner, listOf("请刷新串口列表"))
        // Lets the log TextView scroll its own content, which scrollRunnable relies on.
        view.findViewById<TextView>(R.id.log_text).movementMethod = ScrollingMovementMethod.getInstance()
        view.findViewById<TextView>(R.id.weight_text).viewTreeObserver.addOnDrawListener(weightDrawListener)

        view.findViewById<Button>(R.id.refresh_button).setOnClickListener { refreshEndpoints() }
        view.findViewById<Button>(R.id.connect_button).setOnClickListener { connect(reconnect = false, allowPermissionRequest = true) }
        view.findViewById<Button>(R.id.reconnect_button).setOnClickListener { connect(reconnect = true, allowPermissionRequest = true) }
        view.findViewById<Button>(R.id.disconnect_button).setOnClickListener {
            status(if (sdk.closeSerial().ok) "连接状态：未连接" else "连接状态：断开失败")
        }
        view.findViewById<Button>(R.id.tare_button).setOnClickListener { showResult(sdk.tare(), "操作") }
        view.findViewById<Button>(R.id.zero_button).setOnClickListener { showResult(sdk.zero(), "操作") }
        view.findViewById<Button>(R.id.send_hex_button).setOnClickListener {
            showResult(sdk.sendHexCommand(view.findViewById<EditText>(R.id.hex_command_input).text.toString()), "HEX 发送")
        }
        // Pairs each tab button with the group it reveals.
        listOf(
            R.id.control_tab_device to R.id.control_device_group,
            R.id.control_tab_params to R.id.control_params_group,
            R.id.control_tab_commands to R.id.control_commands_group,
        ).forEach { (tabId, groupId) ->
            view.findViewById<Button>(tabId).setOnClickListener { selectControlGroup(tabId, groupId) }
        }
        // The device group is shown first.
        selectControlGroup(R.id.control_tab_device, R.id.control_device_group)
        // Switching mode resets the display so the other log replaces the text even if neither
        // version changed.
        view.findViewById<RadioGroup>(R.id.log_mode).setOnCheckedChangeListener { _, id ->
            showHex = id == R.id.hex_mode
            resetLogDisplay = true
            renderLatest()
        }
        // Pausing cancels a queued log render, and scheduleRender refuses new ones; weight display
        // keeps updating, and resuming renders once.
        view.findViewById<Button>(R.id.pause_button).setOnClickListener {
            displayPaused = !displayPaused
            (it as Button).setText(if (displayPaused) R.string.resume_display else R.string.pause_display)
            if (displayPaused) {
                mainHandler.removeCallbacks(renderRunnable)
                renderScheduled = false
            } else {
                renderLatest()
            }
        }
        // Resets every counter to 0 and forces a rewrite so the next render shows an empty log;
        // SDK history is cleared too so a recreated view does not reload old lines.
        view.findViewById<Button>(R.id.clear_button).setOnClickListener {
            synchronized(logLock) {
                rawLog.clear()
                weightLog.clear()
                rawLogVersion = 0
                weightLogVersion = 0
                renderedRawVersion = 0
                renderedWeightVersion = 0
                resetLogDisplay = true
            }
            sdk.clearSerialHistory()
            renderLatest()
            root.findViewById<TextView>(R.id.log_text).scrollTo(0, 0)
        }

        // Seeds both logs from SDK history before the listeners are added, then renders once.
        synchronized(logLock) {
            sdk.rawHistory().forEach {
                append(rawLog, rawLine(it))
                rawLogVersion++
            }
            sdk.weightHistory().forEach {
                append(weightLog, weightLine(it))
                weightLogVersion++
            }
        }
        renderLatest()
        sdk.addRawListener(rawListener)
        sdk.addWeightListener(weightListener)
        sdk.addSerialStateListener(serialStateListener)
        // Shows the current state right away instead of waiting for the next state event.
        renderSerialState(sdk.currentSerialState())
        refreshEndpoints()
    }

    override fun onDestroyView() {
        // Removes every queued runnable so none touches the destroyed view.
        mainHandler.removeCallbacks(renderRunnable)
        mainHandler.removeCallbacks(weightRenderRunnable)
        mainHandler.removeCallbacks(scrollRunnable)
        // The listener was merged into the window's observer on attach, and a detached view only
        // gives a fresh one, so it is removed from the window's. A dead ViewTreeObserver throws on
        // listener removal, hence the isAlive check.
        requireActivity().window.decorView.viewTreeObserver.let {
            if (it.isAlive) it.removeOnDrawListener(weightDrawListener)
        }
        // Flags are reset so a recreated view can schedule renders again.
        renderScheduled = false
        weightRenderScheduled = false
        scrollScheduled = false
        synchronized(logLock) { pendingWeight = null }
        sdk.removeRawListener(rawListener)
        sdk.removeWeightListener(weightListener)
        sdk.removeSerialStateListener(serialStateListener)
        super.onDestroyView()
    }

    private fun refreshEndpoints() {
        val result = sdk.listSerialEndpoints()
        endpoints.clear()
        // A null data list counts as no endpoints.
        endpoints.addAll(result.data.orEmpty())
        spinner(R.id.endpoint_spinner, endpoints.map(::endpointLabel).ifEmpty { listOf("未发现设备") })
        // Selects the first real endpoint; the placeholder entry is left unselected by this call.
        if (endpoints.isNotEmpty()) root.findViewById<Spinner>(R.id.endpoint_spinner).setSelection(0)
        showResult(result, "刷新")
    }

    /**
     * The first attempt may ask for USB permission; after a grant it retries once with
     * allowPermissionRequest false, so a second permission-required result shows failure text
     * instead of asking again.
     */
    private fun connect(reconnect: Boolean, allowPermissionRequest: Boolean) {
        val endpoint = endpoints.getOrNull(root.findViewById<Spinner>(R.id.endpoint_spinner).selectedItemPosition)
        if (endpoint == null) {
            status("连接状态：连接失败，请先选择串口设备")
            return
        }
        // The close result is ignored; the open that follows reports success or failure.
        if (reconnect) sdk.closeSerial()
        // Stop bits stay a string because "1.5" is not an integer.
        val config = SerialConfig(
            endpoint.id,
            selected(R.id.baud_spinner).toInt(),
            selected(R.id.data_bits_spinner).toInt(),
            selected(R.id.stop_bits_spinner),
            parityValue(selected(R.id.parity_spinner)),
            flowValue(selected(R.id.flow_spinner)),
            protocolValue(selected(R.id.protocol_spinner)),
        )
        val result = sdk.openSerial(config)
        if (result.code == "USB_PERMISSION_REQUIRED" && allowPermissionRequest) {
            status("连接状态：正在请求 USB 设备权限")
            sdk.requestUsbSerialPermission(endpoint.id) { permissionResult ->
                activity?.runOnUiThread {
                    if (permissionResult.ok) {
                        connect(reconnect = false, allowPermissionRequest = false)
                    } else {
                        status("连接状态：${connectionFailureText(permissionResult.code)}")
                    }
                }
            }
            return
        }
        status(if (result.ok) "连接状态：连接成功" else "连接状态：${connectionFailureText(result.code)}")
        if (result.ok) {
            // Shows the configuration the SDK reports as applied, or a fallback note when it
            // returns none.
            root.findViewById<TextView>(R.id.effective_config).text =
                "实际配置：${result.data ?: "SDK 未返回生效配置"}"
        }
    }

    /**
     * Replaces the adapter each call; coerceAtMost keeps the default inside the list, e.g. default
     * 3 with a one-entry list becomes 0.
     */
    private fun spinner(id: Int, values: List<String>, selected: Int = 0) {
        root.findViewById<Spinner>(id).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, values)
            setSelection(selected.coerceAtMost(values.lastIndex))
        }
    }

    private fun selected(id: Int) = root.findViewById<Spinner>(id).selectedItem.toString()
    /**
     * The two unmapped labels, Mark and Space, become MARK and SPACE.
     */
    private fun parityValue(value: String) = when (value) {
        "无" -> "NONE"
        "奇" -> "ODD"
        "偶" -> "EVEN"
        else -> value.uppercase(Locale.ROOT)
    }

    /**
     * Only the three labels in the flow spinner are keys here.
     */
    private fun flowValue(value: String) = mapOf(
        "无" to "NONE",
        "RTS/CTS" to "RTS_CTS",
        "XON/XOFF" to "XON_XOFF",
    )[value]!!

    private fun protocolValue(value: String) = if (value == "自动检测") "AUTO" else value

    /**
     * Searches name and detail for a device node path and uses the first match, e.g. name "Scale"
     * with detail "/dev/ttyS3" gives "/dev/ttyS3"; without a match the name is used.
     */
    private fun endpointLabel(endpoint: SerialEndpoint): String =
        SERIAL_NODE_REGEX
            .find("${endpoint.name} ${endpoint.detail}")
            ?.value
            ?: endpoint.name

    /**
     * Callers hold logLock; the 501st line removes the first, so the size stays at 500.
     */
    private fun append(queue: ArrayDeque<String>, line: String) {
        queue.addLast(line)
        while (queue.size > LOG_LIMIT) queue.removeFirst()
    }

    /**
     * Line shows time, direction, byte count and upper-cased hex.
     */
    private fun rawLine(event: RawEvent) =
        "${time(event.timestamp)} ${event.direction} ${event.bytes}B ${event.hex.uppercase(Locale.ROOT)}"

    /**
     * Invalid events show only time and their error.
     */
    private fun weightLine(event: WeightEvent) =
        if (event.valid) "${time(event.timestamp)} ${event.weightKg} ${event.unit} ${if (event.stable) "稳定" else "不稳定"} ${if (event.tare) "净重" else "毛重"} ${event.protocol}"
        else "${time(event.timestamp)} 无效 ${event.error}"

    /**
     * While one post is pending, further events only bump versions, so the log redraws at most
     * about ten times a second.
     */
    private fun scheduleRender() {
        if (!displayPaused && !renderScheduled) {
            renderScheduled = true
            mainHandler.postDelayed(renderRunnable, LOG_RENDER_INTERVAL_MS)
        }
    }

    /**
     * Snapshots under the lock so the TextView is updated outside it; with updateLog false nothing
     * beyond the snapshot happens.
     */
    private fun renderLatest(updateLog: Boolean = true) {
        val snapshot = synchronized(logLock) {
            RenderSnapshot(
                lines = (if (showHex) rawLog else weightLog).toList(),
                version = if (showHex) rawLogVersion else weightLogVersion,
                renderedVersion = if (showHex) renderedRawVersion else renderedWeightVersion,
                weightEvent = latestWeight,
            )
        }
        if (updateLog) {
            val logText = root.findViewById<TextView>(R.id.log_text)
            // e.g. version 520 against rendered 500 gives 20 new lines and a rewrite; the clamp
            // keeps the Long difference within Int.
            val newLineCount = (snapshot.version - snapshot.renderedVersion).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            if (resetLogDisplay || newLineCount > 0) {
                // Only the last LOG_VISIBLE_LIMIT lines are shown, though up to LOG_LIMIT are kept.
                logText.text = snapshot.lines.takeLast(LOG_VISIBLE_LIMIT).joinToString("\n")
                resetLogDisplay = false
            }
            synchronized(logLock) {
                // Records the rendered version for the mode just shown so the other mode's counter
                // is untouched.
                if (showHex) renderedRawVersion = snapshot.version else renderedWeightVersion = snapshot.version
            }
            // Scrolls after each update pass, even when the text was not rewritten.
            scrollLogToBottom(logText)
        }
    }

    /**
     * Coalesces scroll requests to one per animation frame.
     */
    private fun scrollLogToBottom(text: TextView) {
        if (!scrollScheduled) {
            scrollScheduled = true
            text.postOnAnimation(scrollRunnable)
        }
    }

    /**
     * pendingDrawWeight is set before the text changes so the next draw is attributed to this
     * event.
     */
    private fun renderWeight(event: WeightEvent) {
        pendingDrawWeight = event
        root.findViewById<TextView>(R.id.weight_text).text = "${event.weightKg} ${event.unit}"
        root.findViewById<TextView>(R.id.weight_status).text =
            "协议：${event.protocol}  状态：${if (event.stable) "稳定" else "不稳定"}  类型：${if (event.tare) "净重" else "毛重"}"
    }

    private fun showResult(result: Result<*>, label: String) =
        status("$label：${if (result.ok) "成功" else "失败"}")

    /**
     * Exactly one tab is marked selected and one group visible; the rest are GONE.
     */
    private fun selectControlGroup(selectedTabId: Int, selectedGroupId: Int) {
        listOf(R.id.control_tab_device, R.id.control_tab_params, R.id.control_tab_commands).forEach {
            root.findViewById<Button>(it).isSelected = it == selectedTabId
        }
        listOf(R.id.control_device_group, R.id.control_params_group, R.id.control_commands_group).forEach {
            root.findViewById<View>(it).visibility = if (it == selectedGroupId) View.VISIBLE else View.GONE
        }
    }

    /**
     * The message comes from the caller but the badge comes from the SDK's current state, so the
     * two can differ; a message containing "正在" shows the connecting badge during a permission
     * request.
     */
    private fun status(value: String) {
        root.findViewById<TextView>(R.id.connection_status).text = value
        val state = sdk.currentSerialState().state
        val connected = state == "CONNECTED" || state == "OPEN"
        val failed = state == "ERROR"
        val badgeText = when {
            connected -> "连接成功"
            failed -> "连接失败"
            state == "CONNECTING" || value.contains("正在") -> "正在连接"
            else -> "未连接"
        }
        listOf(R.id.connection_badge, R.id.control_badge).forEach { id ->
            root.findViewById<TextView>(id).apply {
                text = badgeText
                // Danger colors are used only for the ERROR state.
                setTextColor(ContextCompat.getColor(requireContext(), if (failed) R.color.danger else R.color.primary))
                setBackgroundResource(if (failed) R.drawable.bg_error_notice else R.drawable.bg_status_ok)
            }
        }
    }

    private fun renderSerialState(event: SerialStateEvent) {
        // Maps the state to a message; ERROR uses the event's error code for detail.
        status("连接状态：${when (event.state) {
            "CONNECTED", "OPEN" -> "连接成功"
            "CONNECTING" -> "正在连接"
            "ERROR" -> connectionFailureText(event.errorCode)
            else -> "未连接"
        }}")
    }

    /**
     * Unknown codes fall back to a generic check-device message.
     */
    private fun connectionFailureText(code: String) = when (code) {
        "SERIAL_ENDPOINT_NOT_FOUND" -> "连接失败，串口设备不存在"
        "SERIAL_CONFIG_UNSUPPORTED" -> "连接失败，通信参数不受支持"
        "USB_PERMISSION_DENIED" -> "连接失败，USB 设备权限被拒绝"
        "USB_PERMISSION_TIMEOUT" -> "连接失败，USB 设备授权超时"
        "USB_PERMISSION_REQUIRED" -> "连接失败，需要 USB 设备权限"
        else -> "连接失败，请检查设备和通信参数"
    }

    /**
     * SimpleDateFormat is not thread-safe and this instance is shared across listener calls, so
     * formatting locks on it.
     */
    private fun time(timestamp: Long) = synchronized(DATE_FORMAT) { DATE_FORMAT.format(Date(timestamp)) }

    /**
     * Yields 1 when a weight is queued, pending, or rendered but not yet drawn, else 0; coalescing
     * keeps at most one such weight.
     */
    private fun pendingUiCount(): Int = synchronized(logLock) {
        if (weightRenderScheduled || pendingWeight != null || pendingDrawWeight !== lastDrawnWeight) 1 else 0
    }

    /**
     * Methods are synchronized because rx and weight calls come from the listeners while onUi runs
     * on the main thread; counters are never reset, so averages are cumulative from the first
     * event.
     */
    private class PerfWindow {
        private var startedNanos = 0L
        private var lastReportNanos = 0L
        private var rxCount = 0L
        private var weightCount = 0L
        private var uiCount = 0L
        private var parseLatencyTotalNanos = 0L
        private var parseLatencyMaxNanos = 0L
        private var uiLatencyTotalNanos = 0L
        private var uiLatencyMaxNanos = 0L

        @Synchronized
        fun onRx(nowNanos: Long) {
            start(nowNanos)
            rxCount++
        }

        @Synchronized
        fun onWeight(event: WeightEvent) {
            start(event.parsedElapsedNanos)
            weightCount++
            val latency = (event.parsedElapsedNanos - event.receivedElapsedNanos).coerceAtLeast(0)
            parseLatencyTotalNanos += latency
            parseLatencyMaxNanos = maxOf(parseLatencyMaxNanos, latency)
        }

        @Synchronized
        fun onUi(event: WeightEvent, nowNanos: Long, pendingUi: Int, mode: String) {
            start(nowNanos)
            uiCount++
            val e2e = (nowNanos - event.receivedElapsedNanos).coerceAtLeast(0)
            uiLatencyTotalNanos += e2e
            uiLatencyMaxNanos = maxOf(uiLatencyMaxNanos, e2e)
            // Traces one event in every 50 draws.
            if (uiCount % TRACE_EVERY_EVENTS == 0L) {
                Log.i(
                    PERF_TAG,
                    "$mode TRACE rxNanos=${event.receivedElapsedNanos} weightNanos=${event.parsedElapsedNanos} uiNanos=$nowNanos " +
                        "parseMs=${ms(event.parsedElapsedNanos - event.receivedElapsedNanos)} e2eMs=${ms(e2e)}",
                )
            }
            // Reports happen only from onUi, at most once per 5 s, so with no draws nothing is
            // reported.
            if (nowNanos - lastReportNanos < REPORT_INTERVAL_NANOS) return
            // Elapsed time since the window's first event, in seconds.
            val elapsedSeconds = (nowNanos - startedNanos) / 1_000_000_000.0
            Log.i(
                PERF_TAG,
                String.format(
                    Locale.US,
                    "%s elapsed=%.3fs rx=%d weight=%d ui=%d pending=%d coalesced=%d " +
                        "rxHz=%s weightHz=%s uiHz=%s " +
                        "parseAvgMs=%s parseMaxMs=%s e2eAvgMs=%s e2eMaxMs=%s",
                    mode,
                    elapsedSeconds,
                    rxCount,
                    weightCount,
                    uiCount,
                    pendingUi,
                    weightCount - uiCount - pendingUi,
                    hz(rxCount, elapsedSeconds),
                    hz(weightCount, elapsedSeconds),
                    hz(uiCount, elapsedSeconds),
                    avgMs(parseLatencyTotalNanos, weightCount),
                    ms(parseLatencyMaxNanos),
                    avgMs(uiLatencyTotalNanos, uiCount),
                    ms(uiLatencyMaxNanos),
                ),
            )
            lastReportNanos = nowNanos
        }

        /**
         * Zero marks a window that has not started; the first timestamp seen sets both marks.
         */
        private fun start(nowNanos: Long) {
            if (startedNanos == 0L) {
                startedNanos = nowNanos
                lastReportNanos = nowNanos
            }
        }

        /**
         * The 0.001 s floor avoids dividing by zero on the first report.
         */
        private fun hz(count: Long, seconds: Double) =
            String.format(Locale.US, "%.2f", count / seconds.coerceAtLeast(0.001))

        /**
         * Count is floored at 1 so no events give 0.000 instead of a division error.
         */
        private fun avgMs(total: Long, count: Long) =
            String.format(Locale.US, "%.3f", total / count.coerceAtLeast(1L) / 1_000_000.0)

        private fun ms(nanos: Long) = String.format(Locale.US, "%.3f", nanos / 1_000_000.0)

        companion object {
            private const val REPORT_INTERVAL_NANOS = 5_000_000_000L
            private const val TRACE_EVERY_EVENTS = 50L
        }
    }

    /**
     * weightEvent is captured alongside the log state in the same locked read.
     */
    private data class RenderSnapshot(
        val lines: List<String>,
        val version: Long,
        val renderedVersion: Long,
        val weightEvent: WeightEvent?,
    )

    companion object {
        private const val PERF_TAG = "ScalePerf"
        /**
         * Lines kept per log before the oldest is dropped.
         */
        private const val LOG_LIMIT = 500
        private const val LOG_RENDER_INTERVAL_MS = 100L
        private const val LOG_VISIBLE_LIMIT = 60
        /**
         * Matches device paths such as /dev/ttyUSB0, /dev/ttyACM1 or /dev/ttyS3.
         */
        private val SERIAL_NODE_REGEX = Regex("/dev/tty(?:USB|ACM|S)\\d+")
        /**
         * Millisecond timestamps for log lines.
         */
        private val DATE_FORMAT = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    }
}
