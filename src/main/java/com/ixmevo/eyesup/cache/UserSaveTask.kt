/*
 * Runnable that passes one user, possibly null, to ModelCache.saveUser.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.User

class UserSaveTask(private val user: User?) : Runnable {

    override fun run() {
        ModelCache.saveUser(user)
    }
}
