/*
 * Response data made of code, message and a data string.
 */
package com.wellavia.wnl.net

data class AppVersionResponse(var code: Int, var message: String, var data: String)
