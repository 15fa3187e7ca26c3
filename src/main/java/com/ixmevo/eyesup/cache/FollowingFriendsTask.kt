/*
 * Runnable that stores in result.element the cached users who are friends and followed, blocked in
 * neither direction, and not the current user; callers read it after run.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.models.data.User
import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
class FollowingFriendsTask(private val result: Ref.ObjectRef<List<User>>) : Runnable {
    override fun run() {
        result.element = DataCache.getItems(User::class.java).filter {
            (it as User).isFriend && it.isFollowing &&
                    !it.isBlocked && !it.isBlocker &&
                    (ServerRepository.getCurrentUser()?._id != it._id) } as MutableList<User>
    }
}
