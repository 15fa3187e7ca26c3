/*
 * Holds String extension functions for turning user or server text into display text and image
 * addresses: title-casing words, pulling a single link or URL out of free text, prefixing relative
 * paths with ApiConfig.s3BaseUrl, and taking the last path segment. Each function is standalone
 * and returns a new string.
 */
@file:JvmName("StringUtilsKt")

package com.ixmevo.eyesup.utils.format

import android.text.TextUtils
import android.util.Patterns
import com.ixmevo.eyesup.customviews.social.SocialLinkifier
import com.ixmevo.eyesup.network.ApiConfig

fun String.toTitleCase() : String {
    val stringBuilder = StringBuilder()
    var str = this
    // If any word is empty, as with two spaces in a row, indexing arr[i][0] throws, and the catch
    // returns the input unchanged; for example "hELLO wORLD" becomes "Hello World".
    try {
        if (!TextUtils.isEmpty(this)) {
            val arr  = this.split(" ")
            if (arr.isNotEmpty() && !TextUtils.isEmpty(arr[0])) {
                if (arr[0].length > 1)
                    stringBuilder.append("${arr[0][0].toUpperCase()}${arr[0].substring(1).toLowerCase()}")
                else
                    stringBuilder.append(arr[0][0].toUpperCase())
                for (i in 1 until arr.size){
                    stringBuilder.append(" ")
                    if (arr[i].length > 1)
                        stringBuilder.append("${arr[i][0].toUpperCase()}${arr[i].substring(1).toLowerCase()}")
                    else
                        stringBuilder.append(arr[i][0].toUpperCase())
                }
            }
        }
        str = stringBuilder.toString()
    } catch (e: Exception) {

    }

    return str
}

fun String.extractFirstLink() : String {
    var link = ""
    if (!TextUtils.isEmpty(this) && !this.contains("@")) {
        val linkMatcherStrategy = SocialLinkifier.urlPattern
        var count = 0
        Regex(linkMatcherStrategy, RegexOption.MULTILINE)
                .findAll(this)
                .iterator()
                .forEach {
                    // This is a non-local return from the inline forEach, so the whole function
                    // returns "" as soon as a second match is found.
                    if (count == 1){
                        return ""
                    }
                    link = this.substring(it.range.start, it.range.endInclusive + 1)
                    count++
                }
    }
    if (link.isNotEmpty() && !link.startsWith("https://", true) && !link.startsWith("http://", true) ) {
        link = "https://${link}"
    }
    return link
}

fun String.extractUrl() : String {
    if (!TextUtils.isEmpty(this)){
        val m = Patterns.WEB_URL.matcher(this)
        if (m.find()) {
            return this.substring(m.start(1), m.end())
        }
    }

    return ""
}

/**
 * Anything that is not entirely a Patterns.WEB_URL match, such as a storage key, is treated as
 * relative and prefixed with ApiConfig.s3BaseUrl.
 */
fun String.addHttpScheme() : String {
    val matcher = Patterns.WEB_URL.matcher(this)
    return if (!matcher.matches()) {
        ApiConfig.s3BaseUrl + this
    } else {
        this
    }
}

fun String.lastPathSegment(): String {
    val arr  = this.split("/")
    if (arr.isNotEmpty() && (arr.size>=3)){
        return arr.last()
    }

    return this
}
