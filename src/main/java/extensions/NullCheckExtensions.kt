/*
 * The same null test as isNotNull under the name isValid, so a true result smart-casts the
 * receiver.
 */
@file:JvmName("NullCheckExtensions")
@file:OptIn(ExperimentalContracts::class)

package extensions

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

fun Any?.isValid(): Boolean {
    contract { returns(true) implies (this@isValid != null) }
    return this != null
}
