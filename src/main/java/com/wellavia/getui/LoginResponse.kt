/*
 * Login endpoint answer: a status code with optional pn, token and extras.
 */
package com.wellavia.getui

data class LoginResponse(val code: Int, val data: Data?) {
    data class Data(val pn: String?, val token: String?, val extras: String?)
}
