/*
 * Supplies a fallback for a missing Long, e.g. null.orDefault(5) gives 5.
 */
package extensions

fun Long?.orDefault(default: Long): Long = this ?: default
