/*
 * Wraps one private SharedPreferences file, named by SP_NAME, in typed extension properties:
 * callers get the store from instance() and then read or assign properties on it. A getter returns
 * a fixed default when its key is absent. Every setter writes through editMe, so each assignment
 * is queued with apply() rather than written synchronously.
 */
package com.wellavia.wnl.utils

import android.content.Context
import android.content.SharedPreferences
import com.wellavia.wnl.GApplication

object PreferenceHelper {
    private const val SP_NAME = "DATA"
    private const val TAG_LOGIN_TOKEN = "TAG_LOGIN_TOKEN"
    private const val TAG_AGREE_POLICY = "TAG_AGREE_POLICY"
    private const val TAG_WX_LOGIN_STATE = "TAG_WX_LOGIN_STATE"
    private const val TAG_WX_LOGIN_CODE = "TAG_WX_LOGIN_CODE"
    private const val TAG_WX_LOGIN_RET_CODE = "TAG_WX_LOGIN_RET_CODE"

    private const val TAG_OPEN_AD = "TAG_OPEN_AD"


    /**
     * GApplication.mApplication must be set before the first call, because the !! throws a
     * NullPointerException on null.
     */
    fun instance(): SharedPreferences {
        return customPreference(GApplication.mApplication!!, SP_NAME)
    }

    private fun customPreference(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Runs one batch of edits on a fresh Editor and commits it with apply(), so later reads see
     * the value in memory at once while the disk write finishes in the background.
     */
    private inline fun SharedPreferences.editMe(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    var SharedPreferences.agreePolicy: Boolean
        get() = getBoolean(TAG_AGREE_POLICY, false)
        set(value) {
            editMe {
                it.putBoolean(TAG_AGREE_POLICY, value)
            }
        }

    /**
     * An absent key reads as an empty string, not null, and putString with null removes the key,
     * so a later read also gives the empty string.
     */
    var SharedPreferences.wxLoginState: String?
        get() = getString(TAG_WX_LOGIN_STATE, "")
        set(value) {
            editMe {
                it.putString(TAG_WX_LOGIN_STATE, value)
            }
        }

    var SharedPreferences.wxLoginCode: String?
        get() = getString(TAG_WX_LOGIN_CODE, "")
        set(value) {
            editMe {
                it.putString(TAG_WX_LOGIN_CODE, value)
            }
        }

    /**
     * An absent key reads as 999, so a stored 999 cannot be told apart from no value.
     */
    var SharedPreferences.wxLoginRetCode: Int
        get() = getInt(TAG_WX_LOGIN_RET_CODE, 999)
        set(value) {
            editMe {
                it.putInt(TAG_WX_LOGIN_RET_CODE, value)
            }
        }

    var SharedPreferences.jwtToken: String?
        get() = getString(TAG_LOGIN_TOKEN, "")
        set(value) {
            editMe {
                it.putString(TAG_LOGIN_TOKEN, value)
            }
        }

    // 赋任意值即清空全部数据
    var SharedPreferences.clearValues: Unit
        get() {
        }
        set(value) {
            editMe {
                it.clear()
            }
        }

    var SharedPreferences.openAd: Boolean
        get() = getBoolean(TAG_OPEN_AD, false)
        set(value) {
            editMe {
                it.putBoolean(TAG_OPEN_AD, value)
            }
        }


}
