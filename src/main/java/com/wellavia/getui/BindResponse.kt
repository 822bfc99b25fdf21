/*
 * Bind endpoint answer: a status code and optional data.
 */
package com.wellavia.getui

data class BindResponse(val code: Int, val data: Data?) {
    data class Data(val tmPn: String?)
}
