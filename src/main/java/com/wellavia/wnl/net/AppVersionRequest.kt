/*
 * Request data holding code, pkg and channel, whose default is "official".
 */
package com.wellavia.wnl.net

data class AppVersionRequest(var code: Int, var pkg: String, var channel: String = "official")
