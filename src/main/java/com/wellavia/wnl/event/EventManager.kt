/*
 * Maps event ids to observer lists and delivers notifications on the main thread. register files
 * an observer under each id from its listEvents and skips duplicates; unregister removes it from
 * those lists; notify posts one onEvent call per listed observer to the main looper. All three
 * methods lock this object, but the callbacks run later, outside the lock.
 */
package com.wellavia.wnl.event

import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import java.util.LinkedList

object EventManager {
    private val HANDLER: Handler = Handler(Looper.getMainLooper())
    private val OBSERVER_ARRAY: SparseArray<LinkedList<Observer>> = SparseArray(16)

    @Synchronized
    fun register(observer: Observer?) {
        observer?.let {
            val events: IntArray? = observer.listEvents()
            events?.forEach {
                var arrays: LinkedList<Observer>? = OBSERVER_ARRAY.get(it)
                arrays ?: run {
                    arrays = LinkedList()
                    OBSERVER_ARRAY.put(it, arrays)
                }
                if (arrays?.contains(observer) == false) {
                    arrays?.add(observer)
                }
            }
        }
    }

    @Synchronized
    fun unregister(observer: Observer?) {
        observer?.let {
            val events: IntArray? = observer.listEvents()
            events?.let {
                it.forEach {
                    OBSERVER_ARRAY.get(it)?.removeLastOccurrence(observer)
                }
            }
        }
    }

    @Synchronized
    fun notify(event: Int, vararg args: Any?) {
        OBSERVER_ARRAY.get(event)?.forEach {
            // Each lambda captures args, so every observer gets the same values after notify has
            // returned.
            HANDLER.post {
                it.onEvent(event, *args)
            }
        }
    }
}
