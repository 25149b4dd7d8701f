@file:JvmName("NullChecks")
@file:OptIn(ExperimentalContracts::class)

package extensions

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** True when [value] is not null. */
fun isNotNull(value: Any?): Boolean {
    contract { returns(true) implies (value != null) }
    return value != null
}

/** True when [value] is set (not null). */
fun isValid(value: Any?): Boolean {
    contract { returns(true) implies (value != null) }
    return value != null
}

/** True when [value] holds at least one character. */
fun isNotNullOrEmpty(value: String?): Boolean {
    contract { returns(true) implies (value != null) }
    return !value.isNullOrEmpty()
}
