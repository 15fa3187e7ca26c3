package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.User

@Suppress("UNCHECKED_CAST")
class UserAppendTask(private val users: List<User>): Runnable {
    override fun run() {

        // Appended with no duplicate check, each under the cache's lock, so a user added meanwhile
        // is kept.
        users.forEach { DataCache.addItem(User::class.java, it) }
    }
}
