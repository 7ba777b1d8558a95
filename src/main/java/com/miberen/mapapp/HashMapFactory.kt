/*
 * Supplies a new, empty HashMap<Any, Any> on each invoke.
 */
package com.miberen.mapapp

private object HashMapFactory : () -> HashMap<Any, Any> {
    override fun invoke() =
            HashMap<Any, Any>()
}
