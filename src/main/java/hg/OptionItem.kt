package hg

/** One option of the chat's options dialog: its label and icon (a drawable resource). */
data class OptionItem(val title: String, val iconRes: Int)
