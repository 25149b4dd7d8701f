/*
 * Null and default helpers for nullable values. The contract blocks let the compiler smart-cast
 * the receiver after a check, which is why the file opts in to ExperimentalContracts.
 */
@file:OptIn(ExperimentalContracts::class)

package extensions

import com.google.gson.Gson
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

fun Any?.isNotNull(): Boolean {
    // After `if (x.isNotNull())` the compiler treats x as non-null inside the branch.
    contract { returns(true) implies (this@isNotNull != null) }
    return this != null
}

fun Any?.isNull(): Boolean {
    contract { returns(false) implies (this@isNull != null) }
    return this == null
}

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

/**
 * toLong truncates, e.g. 2.9 gives 2.
 */
fun Number?.toLongOrZero(): Long = this?.toLong() ?: 0L

fun String?.orEmptyString(): String = this ?: ""

/**
 * For example "12" gives 12, while "1.5" or "" gives default.
 */
fun String.toLongOrDefault(default: Long): Long = toLongOrNull() ?: default

fun Int.isGreaterThan(other: Int): Boolean = this > other

/** [json] parsed as [cls], or null when it is null or not of that shape. */
fun <T> fromJsonOrNull(gson: Gson, json: String?, cls: Class<T>): T? =
    if (json == null) null else runCatching { gson.fromJson(json, cls) }.getOrNull()

fun Boolean?.orFalse(): Boolean = this ?: false
