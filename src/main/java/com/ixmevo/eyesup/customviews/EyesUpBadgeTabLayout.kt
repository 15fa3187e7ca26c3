/*
 * Wraps TabLayout tabs in BadgeTab objects that draw a custom view with a colored title and an
 * optional badge, and swaps each tab's icon between an active set and an inactive set. BadgeTab
 * wrappers are cached in a SparseArray keyed by tab position, so each position has at most one
 * wrapper and a new wrapper replaces the old one. A BadgeTab reads its starting badge state from
 * its view when it is built. Setters only change its fields, and nothing is drawn until
 * updateBadge writes the fields back and attaches the view to the tab. The icon arrays must be set
 * through setIconResources before the icon methods do anything, and they are indexed by tab
 * position.
 */
package com.ixmevo.eyesup.customviews

import android.content.Context
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ixmevo.eyesup.R
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

class EyesUpBadgeTabLayout : TabLayout {
    /**
     * Cache of wrappers keyed by Tab.position, so a wrapper is looked up again only if its tab
     * keeps the same position.
     */
    private val tabs = SparseArray<BadgeTab>()

    private var inactiveIcons: Array<Int>? = null
    private var activeIcons: Array<Int>? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun createBadgeTab(tab: Tab, textColor: Int, friendCount: Int): BadgeTab {
        val newTab = BadgeTab(this, tab, textColor, friendCount)
        // This overwrites any wrapper already cached for this position, which drops the old
        // wrapper's badge and friend-count state.
        tabs.put(tab.position, newTab)
        return newTab
    }

    fun setIconResources(activeIconsRes: Array<Int>, inactiveIconRes: Array<Int>) {
        inactiveIcons = inactiveIconRes
        activeIcons = activeIconsRes
    }

    fun getBadgeTabAt(idx: Int): BadgeTab {
        return getOrCreateBadgeTab(getTabAt(idx))
    }

    @Suppress("MemberVisibilityCanPrivate")
    fun getOrCreateBadgeTab(tab: Tab?): BadgeTab {
        if (tab == null) {
            throw IllegalArgumentException("Tab must not be null")
        }
        var badgeTab: BadgeTab? = tabs[tab.position]
        if (badgeTab == null) {
            // A missing wrapper is created with the inactive font color and a friend count of 0,
            // so it never gets the friend-count title.
            val createTab = BadgeTab(this, tab, ContextCompat.getColor(context, R.color.inactive_font), 0)
            tabs.put(tab.position, createTab)
            return createTab
        }
        return badgeTab
    }

    fun applyDividers() {
        // The cast assumes the TabLayout's first child is a LinearLayout holding the tab views,
        // and it throws ClassCastException if it is not.
        val layoutContainer: LinearLayout = getChildAt(0) as LinearLayout
        layoutContainer.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        layoutContainer.dividerDrawable = context.getDrawable(R.drawable.tab_vertical_divider)
    }

    fun setSelectedTabIcon(position: Int) {
        if (activeIcons == null) return

        val icons = activeIcons ?: return

        // The position indexes the array directly, so a position at or past the array's size
        // throws ArrayIndexOutOfBoundsException.
        val activeIcon = icons[position] ?: return
        getTabAt(position)?.setIcon(activeIcon)
    }

    /**
     * Every tab is reset to its inactive icon first, and then the active icon is set on the given
     * position. This order keeps the selected tab's active icon from being overwritten. For
     * example, with three inactive icons and position 1, tabs 0 and 2 end up inactive and tab 1
     * ends up active.
     */
    fun setTabIcons(position: Int) {
        if (inactiveIcons != null) {
            var index = 0
            for (icon in inactiveIcons!!) {
                // Icon i goes to tab i, and getTabAt returns null for extra icons beyond the tab
                // count, so those icons are skipped.
                getTabAt(index)?.setIcon(icon)
                index++
            }
        }

        if (activeIcons != null) {
            val icons = activeIcons ?: return

            val activeIcon = icons[position] ?: return
            getTabAt(position)?.setIcon(activeIcon)
            return
        }
    }

    fun setUnSelectedTabIcon(position: Int) {
        if (inactiveIcons == null) return

        val icons = inactiveIcons ?: return

        val activeIcon = icons[position] ?: return
        getTabAt(position)?.setIcon(activeIcon)
    }

    class BadgeTab(parent: TabLayout, private val tab: Tab, textColor: Int, friendCount: Int) {
        companion object {
            private const val badgeOverflowLimit = 99
            /**
             * This value is stored as the badge count when the badge view holds text that is not a
             * number.
             */
            private var defaultBadgeCount = Int.MIN_VALUE
        }

        private var textColor = Int.MIN_VALUE
        private var friendCount = Int.MIN_VALUE
        private var tabView: View
        private var badgeVisible: Boolean = false
        private var badgeCount: Int = Int.MIN_VALUE
        private val context: Context

        init {
            this.friendCount = friendCount
            this.textColor = textColor
            context = parent.context
            // An existing custom view is reused, so its badge and title state carry over.
            // Otherwise the layout is inflated without attaching it, and updateBadge attaches it
            // later.
            tabView = if (tab.customView == null) LayoutInflater.from(parent.context).inflate(R.layout.tab_with_badge, parent, false) else tab.customView!!

            val badgeText: TextView? = tabView.findViewById(R.id.tabBadgeText)
            val titleText: TextView? = tabView.findViewById(R.id.tabTitleText)
            val activeCountText = context.resources.getString(R.string.dashboard_active)
            // This uses !!, so it throws if the tab has no text.
            val hasActive = activeCountText.contains(tab.text!!.toString())
            //modify text to have text color change and add friend count
            val title = if (hasActive && tab.position == 0 && friendCount > 0) {
                String.format(context.getString(R.string.active_friends), friendCount)
            } else
                tab.text!!.toString()

            // The whole title is colored with a span. This throws if the view has no tabTitleText
            // child.
            titleText!!.text = SpannableString(title).apply { setSpan(ForegroundColorSpan(textColor), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

            if (badgeText != null) {
                badgeVisible = badgeText.visibility == View.VISIBLE
                try {
                    val text = badgeText.text.toString()
                    // The badge count starts from the view's current text: empty text gives 0,
                    // digits are parsed, and anything else falls to the catch block.
                    badgeCount = if (!TextUtils.isEmpty(text)) text.toInt() else 0
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    badgeCount = defaultBadgeCount
                }

            }
        }

        fun setBadgeCount(count: Int): BadgeTab {
            badgeCount = count
            // Any count of 0 or less hides the badge. The change is not drawn until updateBadge is
            // called, and the return value allows calls to be chained.
            badgeVisible = count > 0
            return this
        }

        fun setFriendCount(count: Int): BadgeTab {
            friendCount = count
            return this
        }

        fun updateBadge() {
            val badgeText: TextView? = tabView.findViewById(R.id.tabBadgeText)
            val titleText = tabView.findViewById<TextView>(R.id.tabTitleText)
            if (badgeText != null) {
                // The badge text is always cleared, and only the visibility is taken from
                // badgeVisible.
                badgeText.text = ""
                badgeText.visibility = if (badgeVisible) View.VISIBLE else View.GONE
            }
            val activeText = context.getString(R.string.dashboard_active)

            if (tab.position == 0) {
                val title = titleText.text.toString()
                // The friend-count title is rewritten only on the first tab, and only if its
                // current title still contains the active label. A positive friend count also
                // hides the badge, whatever setBadgeCount decided. For example, with friendCount 3
                // the title becomes the active_friends string formatted with 3.
                if (title.contains(activeText)) {
                    if (friendCount > 0) {
                        val friendTitle = String.format(context.getString(R.string.active_friends), friendCount)
                        titleText.text = friendTitle
                        badgeText!!.visibility = View.GONE
                    } else
                        titleText.text = activeText

                    titleText.setTextColor(textColor)
                }
            }
            // Setting the custom view here is what puts a freshly inflated layout into the tab.
            tab.customView = tabView
        }
    }
}
