/*
 * Circular avatar image that, when it holds no drawable, paints centered initials over an optional
 * circle instead. The setters store the text, pick a placeholder resource and invalidate. onDraw
 * chooses each frame between the text and the normal circular image, and onSizeChanged keeps the
 * text at a third of the view's height.
 */
package com.ixmevo.eyesup.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.res.ResourcesCompat
import android.text.TextUtils
import android.util.AttributeSet
import com.ixmevo.eyesup.R
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.imageResource

/** Круглый вид аватара: без изображения рисует инициалы пользователя. */

class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : CircleImageView(context, attrs, defStyle) {


    /** кисти для фонового круга и текста инициалов */
    private var circlePaint: Paint = Paint()
    private var textPaint: Paint = Paint()

    private var initials = ""
    var disableCircle = false
    private var showCircle = true


    /**
     * The circle paint starts transparent with no shader. If the font fails to load, the text
     * keeps the default typeface.
     */
    init {
        circlePaint = Paint()
        circlePaint.color = Color.TRANSPARENT
        circlePaint.isAntiAlias = true
        circlePaint.shader = null

        textPaint = Paint()
        textPaint.color = Color.WHITE
        textPaint.style = Paint.Style.FILL
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isAntiAlias = true
        try {
            val typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
            if (typeface != null)
                textPaint.typeface = typeface

        } catch (e: Exception) {
        }
    }

    /**
     * Trims spaces and control characters, then takes the first letter plus the character right
     * after the first space. For example, "ann lee" gives "AL", "ann" gives "A" and a blank name
     * gives "". Trimming keeps a space from being last, so the second substring stays in range.
     */
    private fun extractInitials(_userName: String): String {
        var userName = _userName.trim { it <= ' ' }
        var ret = ""
        //первый символ имени заглавной буквой
        if (userName.isNotEmpty())
            ret = userName.substring(0, 1).toUpperCase()
        //если есть пробел, добавьте первый символ после первого слова
        var fPos = userName.indexOf(' ')
        if (fPos > 0)
            ret += userName.substring(fPos + 1, fPos + 2)
        return ret.toUpperCase()
    }

    /** устанавливает текст, который рисуется вместо изображения*/
    private fun setTextAvatar(str: String) {
        initials = str
        this.invalidate()
    }

    fun showGroupAvatar() {
        this.setImageDrawable(null)
        this.imageResource = R.drawable.group_avatar
        this.invalidate()
    }

    /**
     * A null or empty name returns at once and leaves the current avatar unchanged; showGradient
     * decides whether onDraw paints the circle.
     */
    fun setProfileAvatar(_userName: String?, showGradient: Boolean) {
        if (TextUtils.isEmpty(_userName))
            return
        setTextAvatar(extractInitials(_userName!!))
        this.setImageDrawable(null)
        this.imageResource = R.drawable.default_profile_thumbnail
        showCircle = showGradient
        this.invalidate()
    }

    /** очистить аватар*/
    fun clearAvatar() {
        this.setImageURI(null)
        this.setImageDrawable(null)
        this.invalidate()
    }

    /**
     * Initials are drawn only when no drawable is set. Example: a 100 by 80 view with top padding
     * 4 has its center at 50,40 and a circle radius of 40 minus 4, which is 36. Moving the
     * baseline by half of ascent plus descent centers the glyphs vertically.
     */
    override fun onDraw(canvas: Canvas) {
        if (disableCircle) {
            this.setDisableCircularTransformation(true)
        } else if (this.drawable == null) {
            val cx = this.width / 2
            val cy = this.height / 2
            if (showCircle)
                canvas.drawCircle(cx.toFloat(), cy.toFloat(), (Math.min(cx, cy) - paddingTop).toFloat(), circlePaint)


            //рисуем инициалы по центру
            canvas.drawText(initials, cx.toFloat(), (cy - (textPaint.ascent() + textPaint.descent()) / 2).toInt().toFloat(), textPaint)
            return
        }
        super.onDraw(canvas)
    }

    // размер текста — треть высоты вида
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val size = h / 3
        textPaint.textSize = size.toFloat()
    }

    fun setAvatarUser(_userName: String?) {
        if (TextUtils.isEmpty(_userName))
            return
        setTextAvatar(extractInitials(_userName!!))
        this.setImageDrawable(null)
        this.imageResource = R.drawable.default_profile_thumbnail
        this.invalidate()
    }

    /**
     * Uses the given text as it is, without extracting initials; a null argument throws.
     */
    fun setDeactivateUser(_userPass: String?) {
        setTextAvatar(_userPass!!)
        this.setImageDrawable(null)
        this.imageResource = R.drawable.deactivated_account_main
        this.invalidate()
    }
}
