package extensions

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

fun Number?.toLongOrZero(): Long = this?.toLong() ?: 0L

fun String?.orEmptyString(): String = this ?: ""

fun String.toLongOrDefault(default: Long): Long = toLongOrNull() ?: default

fun Int.isGreaterThan(other: Int): Boolean = this > other

fun Boolean?.orFalse(): Boolean = this ?: false
