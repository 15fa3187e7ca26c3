/*
 * Every field has a default, so callers set only what they need: unset fields stay null, except
 * isPublic, which defaults to false.
 */
package com.ixmevo.eyesup.models.repository.request

data class PostEditRequest(val text: String? = null, val textClean: String? = null, val location: String? = null
        , val taggedUserIds: List<String>? = null, val isPublic: Boolean? = false,
                           var mentionUserIds : List<String>? = null, var hashTags : List<String>? = null,
                           val lat: Double? = null, val lng: Double? = null)
