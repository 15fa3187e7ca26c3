package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.DataModel
import com.ixmevo.eyesup.models.data.Message
import java.util.concurrent.ConcurrentHashMap

object DataCache {

    /**
     * One lock guards all three maps, so the check-then-add in addItem and the filtering in
     * putItems run as single steps.
     */
    private val lock = Any() // Synchronization for thread safety

    private val mutableMap = ConcurrentHashMap<String, MutableList<DataModel>>()
    private val serverMap = ConcurrentHashMap<String, List<DataModel>>()
    private val jsonMap = mutableMapOf<String, String>()

    @Suppress("UNCHECKED_CAST")
    fun <T : DataModel?> getServers(sendClass: Class<T>): List<T> {
        synchronized(lock) {
            // Keys are Class.toString(), so one class always maps to one entry; an unknown class
            // gives an empty list, never null.
            return (serverMap.get(sendClass.toString()) ?: listOf()) as List<T>
        }
    }

    fun <T : DataModel?> putJson(sendClass: Class<T>, json: String) {
        synchronized(lock) {
            jsonMap[sendClass.toString()] = json
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : DataModel?> getItems(sendClass: Class<T>): List<T> {
        synchronized(lock) {
            // This returns a copy of the cached list, so later addItem calls on this class do not
            // show up in it.
            return (mutableMap.get(sendClass.toString())?.toList() ?: listOf()) as List<T>
        }
    }

    fun clearItems() {
        synchronized(lock) {
            // Only the item lists are dropped; the server lists and stored JSON stay.
            mutableMap.clear() // Removes all items
        }
    }



    fun <T : DataModel> removeItems(clazz: Class<T>) {
        synchronized(lock) {
            mutableMap.remove(clazz.toString()) // True eviction, not just clearing
        }
    }

    fun <T : DataModel> addItem(sendClass: Class<T>, item: T) {
        synchronized(lock) {
            // Append to the existing list or create a new one
            if (mutableMap.containsKey(sendClass.toString())) {
                mutableMap[sendClass.toString()]?.add(item)
            } else {
                mutableMap[sendClass.toString()] = arrayListOf(item)
            }
        }
    }
    fun <T : DataModel> putItems(sendClass: Class<T>, list: Collection<T>) {
        synchronized(lock) {
            // The cast below holds because sendClass is Message here. Only the first message per
            // localId is kept, so localIds a, b, a give a, b.
            if (sendClass == Message::class.java) {
                val seenIds = HashSet<String>()
                val uniqueList = mutableListOf<DataModel>()

                for (item in list) {
                    val msg = item as Message
                    // add() returns true ONLY if the ID was not already in the set
                    if (seenIds.add(msg.localId)) {
                        uniqueList.add(item)
                    }
                }
                // Replace the cache with only the unique items
                mutableMap[sendClass.toString()] = uniqueList
            } else {
                // For other models, put all items as usual
                mutableMap[sendClass.toString()] = ArrayList(list)
            }
        }
    }

    fun <T : DataModel> putServers(sendClass: Class<T>, list: Collection<T>) {
        synchronized(lock) {
            // Store a copy of the list
            serverMap[sendClass.toString()] = list.toMutableList()
        }
    }

    fun <T : DataModel> removeServers(clazz: Class<T>) {
        synchronized(lock) {
            serverMap.remove(clazz.toString()) // True eviction
        }
    }

    fun <T : DataModel> evictItems(clazz: Class<T>) {
        synchronized(lock) {
            mutableMap.remove(clazz.toString())
        }
    }
}
