/*
 * Request body posted to both the login and the bind endpoints.
 */
package com.wellavia.getui

data class BindPhoneByGetuiRequest(
    val gy_uid: String,
    val token: String,
    val who: String?,
    val appid: String?,
    val ext: String?
)
