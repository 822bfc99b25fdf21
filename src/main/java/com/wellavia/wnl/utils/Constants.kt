/*
 * Holds a mutable app id that is set at run time.
 */
package com.wellavia.wnl.utils

object Constants {
    /**
     * WeChat app id, set from the config's "weAppId".
     */
    var APP_ID = ""
}
