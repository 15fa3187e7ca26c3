package com.ixmevo.eyesup.screens.activities.signup

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.models.data.Device
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.request.SignupRequest
import com.ixmevo.eyesup.models.repository.request.UpdateUser
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.repository.UserRepository

/**
 * Signup step after the name and gender: the email and password. The account is created here from the
 * name, gender and verified mobile stored by the earlier steps; the server's Device logs the user
 * in, the email is stored on the server's user (a used one is refused here, to be given again), and
 * the EyesUp ID step follows with the username the server gave.
 */
class SignupEmailPasswordActivity : BaseActivity() {

    private val userRepository = UserRepository()
    private var signingUp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_email_password)
        findViewById<Button>(R.id.buttonNext).setOnClickListener(this)
        findViewById<View>(R.id.backButton)?.setOnClickListener(this)
        findViewById<EditText>(R.id.emailEditText).requestFocus()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonNext -> signUp()
            R.id.backButton -> onBackPressed()
            else -> super.onClick(v)
        }
    }

    override fun onBackPressed() {
        // The previous step was cleared from the task, so it is opened again.
        startActivity(Intent(this, SignupPersonalInformationActivity::class.java))
        finish()
    }

    private fun signUp() {
        if (signingUp) return
        val email = findViewById<EditText>(R.id.emailEditText).text.toString().trim()
        val password = findViewById<EditText>(R.id.passwordEditText).text.toString()
        val confirm = findViewById<EditText>(R.id.confirmPasswordEditText).text.toString()
        when {
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> { setLevel(R.string.signup_email_error); return }
            password.length < 6 -> { setLevel(R.string.signup_password_length_error); return }
            password != confirm -> { setLevel(R.string.signup_password_match_error); return }
        }
        // The account exists once its email was refused: only the email is sent again.
        if (PreferenceStore.getBoolean(this, "signup_email_pass_passed", false)) return saveEmail(email)
        val request = SignupRequest(
                firstName = PreferenceStore.getDecryptedString(this, "signup_name", ""),
                lastName = PreferenceStore.getDecryptedString(this, "signup_last_name", ""),
                password = password,
                gender = PreferenceStore.getInt(this, "signup_gender", 3),
                phone = PreferenceStore.getDecryptedString(this, "signup_mobile", ""))
        if (TextUtils.isEmpty(request.phone)) {
            setLevel(R.string.signup_mobile_missing_error)
            return
        }
        setSigningUp(true)
        userRepository.signUp(request, object : Callbacks.ResultCallback<Device> {
            override fun onResult(result: Device?) {
                if (!isActivityActive()) return
                setSigningUp(false)
                if (result == null) {
                    setLevel(R.string.errorMessageServerResponse)
                    return
                }
                UserFacade.INSTANCE.saveDevice(result)
                PreferenceStore.putBoolean(this@SignupEmailPasswordActivity, "user_authenticate", true)
                PreferenceStore.putEncryptedString(this@SignupEmailPasswordActivity, "user_logged_in", "user_logged_signup")
                PreferenceStore.putBoolean(this@SignupEmailPasswordActivity, "signup_email_pass_passed", true)
                saveEmail(email)
            }

            override fun onError2(message: String?) {
                if (!isActivityActive()) return
                setSigningUp(false)
                showError(message ?: getString(R.string.errorMessageServerResponse))
            }
        })
    }

    private fun saveEmail(email: String) {
        setSigningUp(true)
        userRepository.updateUser(this, UpdateUser(email = email, type = 0), object : Callbacks.ResultCallback<User> {
            override fun onResult(result: User?) {
                if (!isActivityActive()) return
                setSigningUp(false)
                if (result == null) {
                    setLevel(R.string.errorMessageServerResponse)
                    return
                }
                UserFacade.INSTANCE.saveUser(result)
                val intent = Intent(this@SignupEmailPasswordActivity, SignupUserNameActivity::class.java)
                intent.putExtra("extra_signup_user_name", UserFacade.getCurrentUser()?.username)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }

            override fun onError2(message: String?) {
                if (!isActivityActive()) return
                setSigningUp(false)
                showError(message ?: getString(R.string.errorMessageServerResponse))
            }
        })
    }

    private fun setSigningUp(signing: Boolean) {
        signingUp = signing
        findViewById<Button>(R.id.buttonNext).isEnabled = !signing
    }
}
