/*
 * Integer event ids shared by EventManager notifications and its observers.
 */
package com.wellavia.wnl.event

object Events {
    const val PAY_SUCCESS = 0
}
