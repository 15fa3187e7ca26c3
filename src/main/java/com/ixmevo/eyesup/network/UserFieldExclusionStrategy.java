/*
 * Gson exclusion strategy that skips exactly two fields, isFollowing and isFriend, and only when
 * User itself declares them. Fields of those names on other classes are kept, and no class is ever
 * skipped.
 */
package com.ixmevo.eyesup.network;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.ixmevo.eyesup.models.data.User;

import kotlin.jvm.internal.Intrinsics;

// Keeps the follow/friend flags of User out of Gson serialization.
public final class UserFieldExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField( FieldAttributes f) {
        Intrinsics.checkParameterIsNotNull(f, "f");
        return Intrinsics.areEqual(f.getDeclaringClass(), User.class) && (Intrinsics.areEqual((Object) f.getName(), (Object) "isFollowing") || Intrinsics.areEqual((Object) f.getName(), (Object) "isFriend"));
    }

    @Override
    public boolean shouldSkipClass( Class<?> clazz) {
        Intrinsics.checkParameterIsNotNull(clazz, "arg0");
        return false;
    }
}
