/*
 * Gathers stateless text helpers in one singleton: Spannable coloring and bolding, Gson
 * serialization of a Device, name and username formatting, title truncation, list filters, a
 * screen size lookup and password checks. boldText wraps a plain string and hands it to
 * boldMatches, and generateUsername builds on isValidUsername and randomString. The password
 * checks return a string resource id, -1 or 0 rather than a message. The object holds no fields,
 * and several methods catch exceptions and return their input or a partial result instead of
 * throwing.
 */
package com.ixmevo.eyesup.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.Device
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.utils.format.AppUtilsKt.countEmojis
import java.util.ArrayList
import java.util.Random
import java.util.regex.Pattern

object StringHelper {
    fun colorText(context: Context, text: CharSequence, color: Int): Spannable {
        val sp = SpannableString(text)
        try {
            // The span covers the whole text; if setting it throws, the exception goes to
            // Crashlytics and the uncolored copy is still returned.
            sp.setSpan(ForegroundColorSpan(color), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        return sp
    }

    fun boldMatches(builder: SpannableStringBuilder, textToBold: String): SpannableStringBuilder {
        // Collects the escaped words, joined by single spaces, as the source of the search
        // pattern.
        var finalString = SpannableStringBuilder()
        try {
            // split string
            val split = textToBold.split(" ")
            val words = split.toMutableList()
            // escape regex characters in each word
            val matchStrings = ArrayList<String>()
            val startIndexes = arrayListOf<Int>()
            val endIndexes = arrayListOf<Int>()

            for (i in words.indices) {
                matchStrings.clear()
                startIndexes.clear()
                endIndexes.clear()

                // Any character in this class is special or reserved in a regex, so each one found
                // is prefixed with a backslash before the word joins the pattern.
                val p = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!\\[\\]{}-]")
                val m = p.matcher(words[i])

                while (m.find()) {
                    val replace = "\\"+words[i].substring(m.start(), m.end())
                    // Matches are inserted at the front so that replacements run right to left,
                    // which keeps earlier offsets valid. For "a.b?", the "?" at 3 is escaped first
                    // and then the "." at 1, giving "a\.b\?".
                    matchStrings.add(0, replace)
                    startIndexes.add(0, m.start())
                    endIndexes.add(0, m.end())
                }

                var replacedString = words[i]
                for (k in matchStrings.indices) {
                    replacedString = replacedString.replaceRange(
                        startIndexes[k],
                        endIndexes[k],
                        matchStrings[k]
                    ).toString()
                }
                finalString.append(replacedString)
                if(i<words.size-1)
                    finalString.append(" ")
            }
            // Every case-insensitive occurrence of the whole phrase in builder is bolded in place,
            // and the same builder is returned. If anything throws, the spans already set are
            // kept.
            val p1 = Pattern.compile(finalString.toString(), Pattern.CASE_INSENSITIVE)
            val m1 = p1.matcher(builder)
            while (m1.find()) {
                builder.setSpan(StyleSpan(Typeface.BOLD), m1.start(), m1.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return builder
    }
    fun deviceToJson(str: Device): String {
        val gson = GsonBuilder().create()
        return gson.toJson(str)
    }
    /**
     * The first non-whitespace character and each one after whitespace are title-cased, and all
     * others are lowercased. For example, "  hELLO wORLD" becomes "Hello World" once trailing and
     * leading characters up to space are trimmed.
     */
    fun capitalizeWords(str: String): String {
        if (TextUtils.isEmpty(str)) return ""
        var firstWord = true
        var whiteSpace = false
        val inpStr = StringBuilder(str)
        val size = inpStr.length
        var i = 0
        while (i < size) {
            val c = inpStr[i]
            if (firstWord) {
                if (!Character.isWhitespace(c)) {
                    inpStr.setCharAt(i, Character.toTitleCase(c))
                    firstWord = false
                }
            } else {
                if (Character.isWhitespace(c)) {
                    whiteSpace = true
                } else if (whiteSpace) {
                    whiteSpace = false
                    inpStr.setCharAt(i, Character.toTitleCase(c))
                } else {
                    inpStr.setCharAt(i, Character.toLowerCase(c))
                }
            }
            i++
        }

        return inpStr.toString().trim { it <= ' ' }
    }

    fun randomString(characters: String, length: Int): String {
        val randomString = StringBuilder()
        val random = Random()
        while (randomString.length < length) {
            // nextFloat is in [0, 1), so the index stays between 0 and length - 1. An empty
            // characters string with length above zero makes characters[0] throw.
            val index = (random.nextFloat() * characters.length).toInt()
            randomString.append(characters[index])
        }
        return randomString.toString()
    }

    fun generateUsername(firstName: String, lastName: String): String {
        // Dots, commas, apostrophes, hyphens and spaces are removed from both names before
        // joining. For example, "Mary-Ann" and "O'Neil" give "maryannoneil".
        var username = (firstName.replace("[.,'\\- ]".toRegex(), "") + lastName.replace("[.,'\\- ]".toRegex(), "")).toLowerCase()

        if (!isValidUsername(username)) {
            // A name that fails isValidUsername is replaced by five random letters and three
            // digits. A valid one is cut to 13 characters and given three digits, so the result is
            // at most 16 characters.
            username = randomString("abcdefghijklmnopqrstuvwxyz", 5) + randomString("1234567890", 3)
        } else {
            if (username.length > 13) username = username.substring(0, 13)
            username+=randomString("1234567890", 3)
        }

        return username
    }

    fun truncateTitle(title: String, isTablet: Boolean = false): String {
        try {
            val maxCharCount: Int
            // The limit is 30 on tablets above API 23, 24 on other tablets, 28 on phones above API
            // 23 and 22 otherwise. For example, a 25-character title on an API 23 phone becomes
            // its first 22 characters plus "...".
            maxCharCount = if (isTablet && Build.VERSION.SDK_INT > 23)
                30
            else if (isTablet)
                24
            else if (Build.VERSION.SDK_INT > 23)
                28
            else
                22

            // When the character at the cut is a low surrogate, one more char is kept, so the cut
            // moves one position past it.
            return if (title.length > 1 && title.length > maxCharCount && Character.isLowSurrogate(title[maxCharCount])) {
                StringBuilder().append(title.substring(0, maxCharCount + 1)).append("...").toString()
            } else if (title.length > maxCharCount) {
                StringBuilder().append(title.substring(0, maxCharCount)).append("...").toString()
            } else {
                title
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        return title
    }

    fun filterConversationsWithMessages(conversationList: List<Conversation>): ArrayList<Conversation> {
        // Keeps input order in a new list and leaves the input list unchanged.
        val tempConversationList = arrayListOf<Conversation>()
        for (conversation in conversationList) {
            if (conversation.lastMessage != null)
                tempConversationList.add(conversation)
        }
        return tempConversationList
    }

    /**
     * Reads the device's screen layout from the system resources, which carry the same size bits
     * as the application's. Returns 1 for large, 2 for normal, 3 for small and 4 for xlarge. An undefined size falls
     * back to 2.
     */
    fun getScreenSizeCategory():Int{

        // The mask keeps only the size bits of screenLayout, and each branch compares that value
        // against one size constant.
        if ((Resources.getSystem().configuration.screenLayout.and(android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                    ==android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE))
        {
            return 1
        }
        else if (Resources.getSystem().configuration.screenLayout.and(android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                    ==android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL){
            return 2
        }
        else if (Resources.getSystem().configuration.screenLayout.and(android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
            ==android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL){
            return 3
        }
        else if (Resources.getSystem().configuration.screenLayout.and(android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
            ==android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE){
            return 4
        }
        return 2
    }

    fun isNotBlank(strWords: String?): Boolean {
        return if (strWords != null) {
            // Null, empty, or only characters up to space, such as "\t\n", give false.
            !TextUtils.isEmpty(strWords.trim { it <= ' ' })
        } else {
            false
        }
    }

    fun getPasswordError(pass: String, confirm: String): Int {
        var error=0

        val passwordInput=pass.trim()
        val confirmPasswordInput=confirm.trim()
        
        // A non-empty trimmed password under 6 characters fails here even when the confirmation is
        // empty. For example, "abc" returns the requirements id.
        if(!passwordInput.isNullOrEmpty() &&
            passwordInput.length<6){
            error=R.string.errorPasswordRequirements
        }
        else if(!confirmPasswordInput.isNullOrEmpty() &&
            !passwordInput.isNullOrEmpty()){
            if(passwordInput==confirmPasswordInput){
                if (countEmojis(passwordInput)>0 || countEmojis(confirmPasswordInput)>0){
                    error=R.string.invalid_password_error
                }
                else{
                    error=-1
                }
            }
            else{
                error=R.string.password_not_matching_error
            }
        }

        return error
    }

    fun filterPostsWithId(postList: List<Post>): ArrayList<Post> {
        val tempPostList = arrayListOf<Post>()
        try {
            for (post in postList) {
                // Posts with a null or empty _id are dropped. If an exception occurs, the loop
                // ends and the posts gathered so far are returned.
                if (!TextUtils.isEmpty(post._id))
                    tempPostList.add(post)
            }
        } catch (e: Exception) {
        }
        return tempPostList
    }

    fun boldText(text:String,textToBold:String):SpannableStringBuilder{
        var spannable= SpannableStringBuilder(text)
        spannable= StringHelper.boldMatches(spannable,textToBold)
        return  spannable
    }

    fun isValidUsername(username: String):Boolean{
        // The blank test uses the trimmed text but the pattern matches the untrimmed text, so "
        // abc" fails. Valid names are 3 to 30 characters from lowercase letters, digits,
        // underscore, dot and hyphen, so uppercase is rejected.
        return if (!TextUtils.isEmpty(username.trim { it <= ' ' })){
            val pattern = Pattern.compile("^[a-z0-9_.-]{3,30}$")
            val matcher = pattern.matcher(username)
            matcher.matches()}
        else
            false
    }

    fun containsLetter(eyesUpID: String): Boolean {
        // matches() needs the whole input, and "." does not cross line terminators, so a letter on
        // a different line from other text, as in "1\na", gives false.
        val pattern = Pattern.compile(".*[a-zA-Z]+.*")
        val matcher = pattern.matcher(eyesUpID)
        Log.d(">>>HD ","Contains  "+matcher.matches())
        return matcher.matches()
    }

    fun isSingleLetter(name: String):Boolean{
        return if (!TextUtils.isEmpty(name.trim { it <= ' ' })){
            // True only for exactly one ASCII letter with no surrounding spaces, so "a" passes but
            // " a" and "ab" fail.
            val pattern = Pattern.compile("[a-zA-Z]")
            val matcher = pattern.matcher(name)
            matcher.matches()}
        else
            false
    }

    fun getPasswordLengthError(pass: String): Int {

        var error=0

        // Returns 0 for an empty or whitespace-only password, the requirements id for 1 to 5
        // trimmed characters, and -1 otherwise. For example, "  abc  " trims to "abc" and returns
        // the id.
        val passwordInput=pass.trim()

        if(!passwordInput.isNullOrEmpty() &&
            passwordInput.length<6){
            error=R.string.errorPasswordRequirements
        }
        else if(passwordInput.isNotEmpty()){
            error=-1
        }


        return error
    }

}
