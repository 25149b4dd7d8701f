package preferencekey

/**
 * The keys of the SDK's stored preferences; the name is the stored key.
 */
enum class PreferenceKey {
    VisitorName,
    IsLoggerEnabled
}
