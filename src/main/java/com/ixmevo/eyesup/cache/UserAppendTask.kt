package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.User

@Suppress("UNCHECKED_CAST")
class UserAppendTask(private val users: List<User>): Runnable {
    override fun run() {

        val allItems = (DataCache.getItems(User::class.java) as List<User>).toMutableList()
        // Appended with no duplicate check; the whole list is then written back.
        allItems.addAll(users)
        DataCache.putItems(User::class.java, allItems)
    }
}
