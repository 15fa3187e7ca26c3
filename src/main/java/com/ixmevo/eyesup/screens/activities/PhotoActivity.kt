package com.ixmevo.eyesup.screens.activities

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.PhotoPagerAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.models.PostImages
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.presenters.PostPresenter2
import com.ixmevo.eyesup.screens.views.PostView
import com.ixmevo.eyesup.service.ChatUploadService
import com.ixmevo.eyesup.utils.Refreshable
import uk.co.senab.photoview.PhotoViewAttacher

/**
 * Full-screen photo pager. Opened with one of:
 * - EXTRA_PHOTO_URL: a single photo (profile or cover photo);
 * - EXTRA_POST_ID + EXTRA_IMAGE_URLS (PostImages JSON, with the page to start on): a post's
 *   photos, re-checked with the server; EXTRA_POST_PRIVACY_FILTERED asks for the full photos;
 * - EXTRA_CONVERSATION_ID (+ EXTRA_MESSAGE_ID to start on, EXTRA_TOTAL_PHOTOS as page size):
 *   the photos sent in a conversation, with save / delete per photo.
 * Tapping a photo shows or hides the toolbar.
 */
class PhotoActivity : BaseActivity(), PostView, PhotoViewAttacher.OnViewTapListener, Refreshable {

    private lateinit var presenter: PostPresenter2
    private lateinit var adapter: PhotoPagerAdapter
    private val urls = ArrayList<String>()
    private val messages = ArrayList<Message>()
    private var startMessageId: String? = null
    private var postTitle: String? = null

    private var loadedCount: Int = 0

    override fun getLoadedCount() = loadedCount

    override fun setLoadedCount(loadedCount: Int) {
        this.loadedCount = loadedCount
        // -1 starts over: the pages loaded so far are dropped.
        if (loadedCount == -1) {
            messages.clear()
            showUrls(ArrayList())
        }
    }

    /** The presenter sets 301 when saving a photo needs the storage permission first. */
    private var limit: Int = 0

    override fun getLimit() = limit

    override fun setLimit(limit: Int) {
        this.limit = limit
        if (limit == 301) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 301)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)
        findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.toolbarRightButton).setOnClickListener(this)
        findViewById<View>(R.id.toolbarRightButton).visibility = View.GONE

        adapter = PhotoPagerAdapter(this, urls, glideRequestManager, this, this, null)
        val pager = findViewById<ViewPager>(R.id.photoPager)
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showPosition(position)
                // Near the end of the loaded conversation photos, the next page is fetched.
                if (messages.isNotEmpty() && position >= messages.size - 2 && loadedCount >= 0) {
                    presenter.loadMessages(pageSize())
                }
            }
        })

        startMessageId = intent.getStringExtra("EXTRA_MESSAGE_ID")
        presenter = PostPresenter2(this, this,
                intent.getStringExtra("EXTRA_CONVERSATION_ID") ?: "",
                lifecycle,
                intent.getStringExtra("EXTRA_PHOTO_URL") ?: "",
                intent.getStringExtra("EXTRA_POST_ID"),
                intent.getStringExtra("EXTRA_IMAGE_URLS") ?: "",
                pageSize(),
                intent.getBooleanExtra("EXTRA_POST_PRIVACY_FILTERED", false))
        showProgress(true)
        presenter.loadInitialData()
    }

    private fun pageSize() = intent.getIntExtra("EXTRA_TOTAL_PHOTOS", 0)

    override fun onStart() {
        super.onStart()
        presenter.register()
    }

    override fun onStop() {
        super.onStop()
        presenter.unregister()
    }

    override fun finish() {
        presenter.dismiss()
        super.finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbarLeftButton -> onBackPressed()
            R.id.toolbarRightButton -> showPhotoMenu()
            else -> super.onClick(v)
        }
    }

    override fun onViewTap(view: View?, x: Float, y: Float) {
        val toolbar = findViewById<View>(R.id.toolbar)
        toolbar.visibility = if (toolbar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /** A photo failed to load and asked to be retried. */
    override fun refresh() {
        adapter.notifyDataSetChanged()
    }

    private fun currentMessage(): Message? =
            messages.getOrNull(findViewById<ViewPager>(R.id.photoPager).currentItem)

    /** Conversation photos: save, and delete for the sender's own photos. */
    private fun showPhotoMenu() {
        val message = currentMessage() ?: return
        val own = presenter.isSentByCurrentUser(message)
        val items = if (own) intArrayOf(R.string.save_photo, R.string.delete) else intArrayOf(R.string.save_photo)
        val menu = BottomMenuFragment.newInstance(items, R.string.photo)
        menu.setItemClickListener(object : BottomMenuFragment.ItemClickListener {
            override fun onItemClick(position: Int) {
                when (position) {
                    0 -> presenter.onMessageAction(message, 1)
                    1 -> presenter.deleteMessage(message)
                }
            }
        })
        if (isActivityActive()) menu.show(supportFragmentManager, "photo_menu")
    }

    private fun showProgress(show: Boolean) {
        findViewById<View>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showUrls(list: ArrayList<String>, position: Int = -1) {
        urls.clear()
        urls.addAll(list)
        adapter.setImages(urls)
        adapter.notifyDataSetChanged()
        if (position >= 0 && position < urls.size) {
            findViewById<ViewPager>(R.id.photoPager).setCurrentItem(position, false)
        }
        showPosition(findViewById<ViewPager>(R.id.photoPager).currentItem)
    }

    private fun showMessages(position: Int = -1) {
        showUrls(messages.mapTo(ArrayList()) { it.attachmentUrl ?: "" }, position)
        findViewById<View>(R.id.toolbarRightButton).visibility = if (messages.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun showPosition(position: Int) {
        val title = findViewById<TextView>(R.id.toolbarText)
        title.text = when {
            urls.size > 1 -> getString(R.string.photo_position, position + 1, urls.size)
            postTitle != null -> postTitle
            else -> ""
        }
    }

    // ---- PostView ----

    /** The post is no longer available to this user. */
    override fun setLoading() {
        showProgress(false)
        showUrls(ArrayList())
        findViewById<TextView>(R.id.messageText).apply {
            setText(R.string.photo_unavailable)
            visibility = View.VISIBLE
        }
    }

    /** The post's photos are shown; unavailable ones (privacy) keep the filtered copies. */
    override fun setLoading(available: Boolean) {
        showProgress(false)
        findViewById<View>(R.id.messageText).visibility = View.GONE
    }

    override fun hideLoading() {
        showConnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    override fun showEmpty() {
        showDisconnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    override fun showContent() {
        showProgress(false)
    }

    override fun showPostImages(images: PostImages) {
        showProgress(false)
        showUrls(images.images, images.position)
    }

    override fun showPostUnavailable(unavailable: Boolean) {
        findViewById<View>(R.id.messageText).visibility = if (unavailable) View.VISIBLE else View.GONE
    }

    /** A single photo by its URL. */
    override fun showTitle(photoUrl: String) {
        showProgress(false)
        showUrls(arrayListOf(photoUrl), 0)
    }

    /** The first page of conversation photos, opened on the tapped message. */
    override fun addMessagePhotos(messages: ArrayList<Message>) {
        this.messages.clear()
        this.messages.addAll(messages)
        val start = messages.indexOfFirst { it._id == startMessageId }
        showMessages(if (start >= 0) start else 0)
    }

    /** A later page of conversation photos. */
    override fun addMessagePhotosWithFlag(messages: ArrayList<Message>) {
        val current = findViewById<ViewPager>(R.id.photoPager).currentItem
        messages.filter { m -> this.messages.none { it._id == m._id } }.forEach { this.messages.add(it) }
        showMessages(current)
    }

    /** A new photo was sent in the conversation. */
    override fun showMessage(message: Message) {
        if (TextUtils.isEmpty(message.attachmentUrl) || messages.any { it._id == message._id }) return
        val current = findViewById<ViewPager>(R.id.photoPager).currentItem
        messages.add(message)
        showMessages(current)
    }

    /** The sender confirmed a delete of this photo: it is removed here and from the conversation. */
    override fun showMessageWithFlag(message: Message, flag: Boolean) {
        if (flag) {
            presenter.onMessageAction(message, 0)
        } else {
            updateMessage(message)
        }
    }

    override fun updateMessage(message: Message) {
        if (message.isDeleted) {
            hideMessage(message)
            return
        }
        val index = messages.indexOfFirst { it._id == message._id }
        if (index >= 0) {
            messages[index] = message
            showMessages(findViewById<ViewPager>(R.id.photoPager).currentItem)
        }
    }

    /** Deletes the sender's photo from the conversation (the chat upload service sends it). */
    override fun removeMessage(message: Message) {
        val delete = Intent(Intent.ACTION_SYNC, null, this, ChatUploadService::class.java)
        delete.action = "com.ixmevo.eyesup.delete_message"
        delete.putExtra("EXTRA_MESSAGE_ID", message._id)
        delete.putExtra("EXTRA_CONVERSATION_ID", intent.getStringExtra("EXTRA_CONVERSATION_ID") ?: "")
        startService(delete)
        hideMessage(message)
    }

    override fun hideMessage(message: Message) {
        val index = messages.indexOfFirst { it._id == message._id }
        if (index < 0) return
        messages.removeAt(index)
        // The last photo gone closes the viewer.
        if (messages.isEmpty()) {
            finish()
        } else {
            showMessages(minOf(index, messages.size - 1))
        }
    }

    override fun showError2(message: String) {
        showMessageDialog(message, 0, true)
    }

    override fun showErrorRes(messageRes: Int) {
        showProgress(false)
        setLevel(messageRes)
    }

    override fun showPermissionRationale(messageRes: Int) {
        setLevel(messageRes)
    }

    override fun showPermissionSettings(messageRes: Int) {
        showTitle(messageRes)
    }
}
