package debug

/** An event written to the SDK's debug log. */
sealed class DebugEvent {
    data class Info(val data: Map<String, String?>) : DebugEvent()
}
