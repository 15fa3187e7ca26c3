package com.ixmevo.eyesup.presenters

import com.google.gson.reflect.TypeToken
import com.ixmevo.eyesup.models.data.User
import java.util.ArrayList

/**
 * Gson type token for a list of users.
 */
class UserListTypeToken : TypeToken<ArrayList<User>>()
