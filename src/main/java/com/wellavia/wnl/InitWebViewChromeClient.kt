/*
 * WebChromeClient subclass from the X5 SDK that adds no overrides and keeps all default behavior.
 */
package com.wellavia.wnl

import com.tencent.smtt.sdk.WebChromeClient

class InitWebViewChromeClient : WebChromeClient() {}
