package vf

/** Whether the app turned the attach options' screenshot entry off. */
object ScreenshotSettings {
    @JvmStatic
    var isDisabled: Boolean = false
}
