/*
 * Backs a profile editing screen: it holds the current user's editable fields and photos as
 * LiveData, checks edits, builds an UpdateUser request and drives photo upload, deletion and
 * reordering through ServerRepository. loadProfile fills the fields through applyUser, either from
 * the cached user or after a fetch. updateProfile compares the input with those fields, validates
 * it, stores pendingUpdate and sets saving; saveProfile then sends the request, and the view model
 * itself receives the answer in onResult or onError2. Photo uploads share pendingPhoto,
 * uploadingPhoto and keepLocalEdits with applyUser, so a refresh during or after an upload keeps
 * the in-flight photo and, when asked, the typed text.
 */
package com.ixmevo.eyesup.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.text.TextUtils
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.livedata.SingleLiveEvent
import com.ixmevo.eyesup.models.data.Photo
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.request.UpdateUser
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.utils.StringHelper
import java.util.UUID

/**
 * Implements ResultCallback<User> so that saveProfile can pass the view model itself to
 * updateUser; onResult and onError2 below handle only that update's outcome.
 */
class EditProfileViewModel(application: Application) : AndroidViewModel(application),
    Callbacks.ResultCallback<User> {

    val firstName = MutableLiveData<String>()
    val lastName = MutableLiveData<String>()
    val gender = MutableLiveData<String>()
    val username = MutableLiveData<String>()
    val about = MutableLiveData<String>()
    val photos = MutableLiveData<List<Photo>>()
    val hasChangedUsername = MutableLiveData<Boolean>()
    /**
     * Set true when updateProfile finds nothing changed; it is never set back to false here.
     */
    val noChanges = MutableLiveData<Boolean>()
    /**
     * Set true only once a valid pendingUpdate exists, which is what saveProfile needs before it
     * can be called.
     */
    val saving = MutableLiveData<Boolean>()
    val userEvent = SingleLiveEvent<User>()
    val errorEvent = SingleLiveEvent<String>()
    val messageEvent = SingleLiveEvent<String>()
    val loading = SingleLiveEvent<Boolean>()
    /**
     * The validation events up to usernameLengthInvalid are all cleared before each check, after
     * which at most one is set true.
     */
    val firstNameEmpty = SingleLiveEvent<Boolean>()
    val firstNameInvalid = SingleLiveEvent<Boolean>()
    val lastNameEmpty = SingleLiveEvent<Boolean>()
    val lastNameInvalid = SingleLiveEvent<Boolean>()
    val usernameEmpty = SingleLiveEvent<Boolean>()
    val genderEmpty = SingleLiveEvent<Boolean>()
    val usernameInvalid = SingleLiveEvent<Boolean>()
    val usernameLengthInvalid = SingleLiveEvent<Boolean>()

    /**
     * These four events are private and reach observers only through the on... accessor functions
     * below.
     */
    private val photoRemoved = SingleLiveEvent<Photo?>()
    private val photosUpdated = SingleLiveEvent<List<Photo>>()
    private val uploadFinished = SingleLiveEvent<Boolean>()
    private val photoUploading = SingleLiveEvent<Boolean>()

    /**
     * The photo started by addPhoto; it is replaced with a fresh Photo() once the server returns
     * it, a photo limit error arrives, or it is deleted as a retry.
     */
    private var pendingPhoto = Photo()

    /**
     * When true, the next applyUser leaves the text fields alone and refreshes only the photos;
     * applyUser resets it to false.
     */
    private var keepLocalEdits: Boolean = false
    /**
     * True from the start of an upload until its callback runs; while true, loadProfile does
     * nothing.
     */
    private var uploadingPhoto: Boolean = false


    /**
     * Assigned only by updateProfile after validation passes; calling saveProfile earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pendingUpdate: UpdateUser

    fun onPhotoRemoved(): SingleLiveEvent<Photo?> {
        return photoRemoved
    }

    fun onPhotosUpdated(): SingleLiveEvent<List<Photo>> {
        return photosUpdated
    }

    fun onUploadFinished(): SingleLiveEvent<Boolean> {
        return uploadFinished
    }

    fun onPhotoUploading(): SingleLiveEvent<Boolean> {
        return photoUploading
    }

    /**
     * Used for fetchCurrentUser so that fetched users go through applyUser rather than the update
     * handling in onResult; a fetch error is ignored.
     */
    val userCallback = object : Callbacks.ResultCallback<User> {
        override fun onResult(result: User?) {
            applyUser(result)
        }

        override fun onError2(message: String?) {

        }
    }

    /**
     * The checks run in a fixed order and only the first failure is reported, e.g. an empty first
     * name with username "ab" sets only firstNameEmpty. Returns true when no check fails.
     */
    private fun validateFields(firstName: String, lastName: String, eyesUpId: String, gender: String): Boolean {
        clearValidationErrors()

        var event = when {
            TextUtils.isEmpty(firstName) -> firstNameEmpty
            !StringHelper.isNotBlank(firstName) -> firstNameInvalid
            TextUtils.isEmpty(lastName) -> lastNameEmpty
            !StringHelper.isNotBlank(lastName) -> lastNameInvalid
            TextUtils.isEmpty(gender) -> genderEmpty
            TextUtils.isEmpty(eyesUpId) -> usernameEmpty
            // Length counts 3 to 30 inclusive, so "ab" fails; a missing letter, as containsLetter
            // judges it, raises the same event.
            !isValidLength(eyesUpId) || !StringHelper.containsLetter(eyesUpId) -> usernameLengthInvalid
            !StringHelper.isValidUsername(eyesUpId)-> usernameInvalid
            else -> null
        }
        event?.setValue(true)

        return event == null
    }

    private fun isValidLength(username: String): Boolean {
        return username.length in 3..30
    }

    /**
     * Clearing all eight first stops an error from an earlier attempt staying visible once that
     * field is fixed.
     */
    private fun clearValidationErrors() {
        firstNameEmpty.setValue(false)
        lastNameEmpty.setValue(false)
        usernameEmpty.setValue(false)
        genderEmpty.setValue(false)
        firstNameInvalid.setValue(false)
        lastNameInvalid.setValue(false)
        usernameInvalid.setValue(false)
        usernameLengthInvalid.setValue(false)
    }

    fun updateProfile(
        firstName: String, lastName: String, username: String,
        gender: String, about: String
    ) {
        // The no-change check comes before validation, so an untouched form reports noChanges and
        // raises no field errors.
        if (matchesCurrentProfile(firstName, lastName, username, gender, about)) {
            noChanges.setValue(true)
            return
        }

        if (!validateFields(firstName, lastName, username, gender)) {
            return
        }

        // Gender arrives as a display label and is stored as its code, e.g. "Neutral" becomes "2".
        pendingUpdate = UpdateUser(
            firstName = firstName,
            lastName = lastName,
            gender = genderToCode(gender),
            about = about
        )

        // The username is sent only if it is known never to have been changed and differs from
        // the loaded one. With no user applied (a failed fetch), it is not sent.
        if (hasChangedUsername.value == false && this.username.value != username) {
            pendingUpdate.username = username
        }

        saving.setValue(true)
    }

    private fun matchesCurrentProfile(
        firstName: String?,
        lastName: String?,
        eyesUpId: String?,
        gender: String?,
        about: String?
    ): Boolean {
        // Compares against the values applyUser loaded, gender as a label. An empty gender never
        // counts as a match, so it falls through to validation and raises genderEmpty.
        return this.firstName.value == firstName
                && this.lastName.value == lastName
                && this.username.value == eyesUpId
                && this.gender.value == gender
                && !TextUtils.isEmpty(gender)
                && this.about.value == about
    }

    /**
     * keepLocalEdits is stored before applyUser runs, because applyUser reads it. A cached user is
     * applied at once; otherwise the fetch result arrives later through userCallback.
     */
    fun loadProfile(keepLocalEdits: Boolean = false) {
        if(uploadingPhoto) return
        this.keepLocalEdits = keepLocalEdits
        val user = ServerRepository.getCurrentUser()
        if (null != user) {
            applyUser(user!!)
        } else {
            ServerRepository.fetchCurrentUser(userCallback)
        }
    }

    /**
     * Always discards local edits, since loadProfile is called with keepLocalEdits false.
     */
    fun reload() {
        loadProfile()
    }

    /**
     * Uploads the given photo as it is, without making it pendingPhoto. onItemsAdded only clears
     * the progress state, while onItemsReplaced takes the server's list as the new photo list.
     */
    fun uploadPhoto(photoRetry: Photo) {
        photoUploading.postValue(true)
        uploadingPhoto = true
        if (null != loading) loading!!.postValue(true)
        ServerRepository.uploadPhoto(EyesUpApplication.appContext, photoRetry, object : Callbacks.ListChangeListener<Photo> {
            override fun onItemsAdded(items: List<Photo>) {
                if (null != loading) loading!!.postValue(false)
                uploadingPhoto = false
                photoUploading.postValue(false)
            }

            override fun onItemsReplaced(items: List<Photo>) {
                if (null != loading) loading!!.postValue(false)
                val device = ModelCache.getCurrentDevice()
                // The server list is saved into the cached device as well as shown, so the cache
                // and the screen agree.
                device?.user?.photos = items
                if (device != null) ModelCache.saveDevice(device)
                photos.setValue(items)
                photosUpdated.postValue(photos.value)

                uploadingPhoto = false
                photoUploading.postValue(false)
                pendingPhoto = Photo()
            }

            override fun onError2(message: String?) {
                if (null != loading) loading!!.postValue(false)
                messageEvent.setValue(message)
                uploadingPhoto = false
                photoUploading.postValue(false)
                // The match ignores case. For a photo limit error the user is fetched again with
                // keepLocalEdits set, so only the photos refresh and typed text survives, and the
                // pending photo is dropped.
                if ((message ?: "").contains("maximum number of photos", true)) {
                    keepLocalEdits = true
                    ServerRepository.fetchCurrentUser(userCallback)
                    pendingPhoto = Photo()
                }
            }
        }, NoOpCallbackOne())
    }

    /**
     * Text fields are overwritten unless keepLocalEdits is set, but the photo list is always
     * replaced.
     */
    fun applyUser(source: User?) {
        if (source == null) return
        if (!keepLocalEdits) {
        firstName.setValue(source.firstName)
        lastName.setValue(source.lastName)
        gender.setValue(codeToGender(source.gender))
        username.setValue(source.username)
        about.setValue(source.about)
        hasChangedUsername.setValue(source.hasChangedUsername)

}
        // The cast does not copy, so appending the pending photo below also changes source.photos.
        photos.setValue(source.photos as MutableList<Photo>)

        // Keep the photo still being uploaded in the list unless the server already returned it
        if(pendingPhoto != null){
            // Example: if pendingPhoto has localId "x" and the server list holds a photo with
            // localId "x", the upload is done and pendingPhoto is reset; otherwise it is appended
            // so the in-flight photo stays visible.
            if(pendingPhoto!!.localId.isNotEmpty()){
                var isFound = false
                photos.value?.forEach { if(it.localId == pendingPhoto!!.localId) {isFound = true} }
                if(isFound){pendingPhoto = Photo() }
                else{(photos.value as MutableList<Photo>).add(pendingPhoto!!)}
            }
        }

        photosUpdated.postValue(photos.value)

        // Reset so that a kept-edits request applies to this one refresh only.
        keepLocalEdits = false

        if (uploadingPhoto) {
            if (null != loading) loading!!.postValue(false)
            photoUploading.postValue(false)
        }
    }

    /**
     * Any label besides the three known ones, including "", maps to "3".
     */
    fun genderToCode(gender: String): String {
        return when(gender){
            "Male" -> "0"
            "Female" -> "1"
            "Neutral" -> "2"
            else -> "3"
        }
    }

    /**
     * The inverse of genderToCode except that "3" and unknown codes give "", so a stored "3"
     * reloads as an empty gender and validation then asks for one.
     */
    fun codeToGender(genderCode: String?): String {
        return when(genderCode){
            "0" -> "Male"
            "1" -> "Female"
            "2" -> "Neutral"
            else -> ""
        }
    }

    /*
 * @see Callbacks.ResultCallback.onError2
 */
    override fun onError2(message: String?) {
        // Runs when updateUser fails. Loading is always cleared, but the message is shown only
        // while ServerManager reports a connection.
        loading.postValue(false)
        if (ServerManager.instance.isConnected()) {
            errorEvent.setValue(message)
        }
    }

    /**
     * The updated user is emitted and stored on the cached device; the form fields are not
     * reapplied from it here.
     */
    override fun onResult(result: User?) {
        loading.postValue(false)
        userEvent.setValue(result)
        val currentUser = ModelCache.getCurrentDevice()
        currentUser?.user = result
        currentUser?.let { ModelCache.saveDevice(it) }
    }

    fun saveProfile() {
        loading.postValue(true)
        ServerRepository.updateUser(getApplication<Application>(), pendingUpdate, this)
    }


    /**
     * A random UUID localId lets applyUser recognise this photo in later server lists, and isRetry
     * marks it as local-only, so deletePhoto removes it without a server call.
     */
    fun addPhoto(photoUrl: String) {
        pendingPhoto!!.localId = UUID.randomUUID().toString()
        pendingPhoto!!.photoUrl = photoUrl
        pendingPhoto!!.isRetry = true

        photoUploading.postValue(true)
        uploadingPhoto = true

        loading?.postValue(true)

        ServerRepository.uploadPhoto(EyesUpApplication.appContext, pendingPhoto!!, object : Callbacks.ListChangeListener<Photo> {
            override fun onItemsAdded(items: List<Photo>) {
                loading?.postValue(false)
                uploadingPhoto = false
                photoUploading.postValue(false)
            }

            override fun onItemsReplaced(items: List<Photo>) {
                if (null != loading) loading!!.postValue(false)
                val device = ModelCache.getCurrentDevice()
                device?.user?.photos = items
                if (device != null) ModelCache.saveDevice(device)
                photos.setValue(items)
                photosUpdated.postValue(photos.value)

                uploadingPhoto = false
                photoUploading.postValue(false)
                pendingPhoto = Photo()
            }

            override fun onError2(message: String?) {
                loading?.postValue(false)
                messageEvent.setValue(message)
                // Display the photo as a retry
                val device = ModelCache.getCurrentDevice()
                // Rebuilds the list from the cached photos minus any earlier retry entries, then
                // adds this photo, so it becomes the only retry entry. Without a cached user or
                // photos the list stays unchanged. pendingPhoto is kept, so applyUser keeps
                // showing it.
                val newPhotos = device?.user?.photos?.filter { it.isRetry == false }?.toMutableList()
                if (newPhotos != null) {
                    newPhotos.add(pendingPhoto)
                    photos.setValue(newPhotos)
                    photosUpdated.postValue(photos.value)
                }
                uploadingPhoto = false
                photoUploading.postValue(false)
            }
        }, NoOpCallbackTwo())
    }

    fun deletePhoto(photo: Photo) {
        // Ignored while loading is true, so only one delete starts at a time.
        if (!(loading.value ?: false)) {
            if (photo.isRetry) {
                // Retry photos exist only on the device, so they are removed from the list in
                // place, with no server call.
                val newPhotos = photos.value as ArrayList<Photo>
                newPhotos.remove(photo)
                photos.setValue(newPhotos)
                if(pendingPhoto == photo) pendingPhoto = Photo()
                photoRemoved.postValue(photo)
            } else {
                loading?.postValue(true)
                // The server id is used when present, otherwise the localId.
                val photoId = if (TextUtils.isEmpty(photo._id)) photo.localId else photo._id
                ServerRepository.deletePhoto(photoId, object : Callbacks.CompletionCallback {
                    override fun onComplete() {
                        val newPhotos = photos.value?.filter { it != photo }
                        photos.setValue(newPhotos)
                        photoRemoved.postValue(photo)
                        loading.postValue(false)
                    }

                    override fun onError(message: String?) {
                        // Posting null on failure tells observers that nothing was removed.
                        photoRemoved.postValue(null)
                        loading.postValue(false)
                        messageEvent.setValue(message)
                    }
                })
            }
        }
    }

    fun clearFieldErrors(
        firstName: String,
        lastName: String,
        eyesUpId: String,
        gender: String,
        about: String
    ) {
        // Resets only the three "invalid" events; the "empty" events keep their state.
        usernameInvalid.setValue(false)
        firstNameInvalid.setValue(false)
        lastNameInvalid.setValue(false)
    }

    /**
     * Renumbers every photo by its place in the current list, starting at 0, but sends only the
     * photo whose _id matches. Example: the order [C, A, B] with photo C gives C 0, A 1, B 2, and
     * only C is sent. On success the whole renumbered list is saved into the cached device.
     */
    fun updatePhotoPositions(photo: Photo) {
        var index = 0
        photos.value?.forEach{
            it.position = index
            loading?.postValue(true)
            if(it._id == photo._id) {
                ServerRepository.updatePhotoPosition(it, object : Callbacks.CompletionCallback {
                    override fun onComplete() {
                        loading?.postValue(false)
                        val device = ModelCache.getCurrentDevice()
                        device?.user?.photos = photos.value
                        if (device != null) ModelCache.saveDevice(device)

                        uploadFinished.postValue(true)
                    }

                    override fun onError(message: String?) {
                        loading?.postValue(false)
                        messageEvent.setValue(message)
                        uploadFinished.postValue(false)
                    }
                })
            }
            index++
        }
    }


}
