@file:JvmName("NullCheckExtensions")
@file:OptIn(ExperimentalContracts::class)

package extensions

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

fun Any?.isNotNull(): Boolean {
    contract { returns(true) implies (this@isNotNull != null) }
    return this != null
}

fun Any?.isNull(): Boolean {
    contract { returns(false) implies (this@isNull != null) }
    return this == null
}

fun Any?.isValid(): Boolean {
    contract { returns(true) implies (this@isValid != null) }
    return this != null
}
