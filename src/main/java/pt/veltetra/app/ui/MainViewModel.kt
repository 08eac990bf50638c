/*
 * Passes every UI read and write straight to the shared Repository object, so all instances of
 * this view model see the same state. Most flows are Repository's own StateFlows handed back
 * unchanged. isAdmin, notifications, unreadCount and unreadChats are instead collected in
 * viewModelScope from the moment the view model is built, so they hold a starting value until
 * their source first emits. Suspend members must be called from a coroutine.
 */
package pt.veltetra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import pt.veltetra.app.data.AppNotification
import pt.veltetra.app.data.Chat
import pt.veltetra.app.data.ChatMsg
import pt.veltetra.app.data.Comment
import pt.veltetra.app.data.EventAnnouncement
import pt.veltetra.app.data.Me
import pt.veltetra.app.data.Post
import pt.veltetra.app.data.Profile
import pt.veltetra.app.data.ProfileStats
import pt.veltetra.app.data.Repository
import pt.veltetra.app.data.Story

/**
 * Camada fina sobre o [Repository]: expõe à UI os seus fluxos e acções.
 */
class MainViewModel : ViewModel() {

    val user: StateFlow<Me?> = Repository.me

    /**
     * A null user maps to false, so a signed-out state reads as not admin. Eagerly keeps
     * collecting until viewModelScope is cancelled, so the value stays current even when nothing
     * is observing it.
     */
    val isAdmin: StateFlow<Boolean> = user
        .map { it?.isAdmin == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val posts: StateFlow<List<Post>> = Repository.posts
    val stories: StateFlow<List<Story>> = Repository.stories
    val events: StateFlow<List<EventAnnouncement>> = Repository.events
    val profiles: StateFlow<List<Profile>> = Repository.profiles
    val following: StateFlow<Set<String>> = Repository.following

    fun vote(id: String, delta: Int) = Repository.vote(id, delta)
    /**
     * This returns a plain Flow for the given post id, fetched from Repository on each call.
     * Unlike the fields above, it is not a StateFlow, so it has no current value to read
     * synchronously.
     */
    fun comments(id: String): Flow<List<Comment>> = Repository.comments(id)
    fun comment(id: String, text: String) = Repository.addComment(id, text)

    fun deleteComment(postId: String, id: String) = Repository.deleteComment(postId, id)
    fun addPost(title: String, body: String) = Repository.addPost(title, body)
    fun deletePost(id: String) = Repository.deletePost(id)
    fun addStory(emoji: String, title: String, text: String, imageUri: String?) = Repository.addStory(emoji, title, text, imageUri)
    fun deleteStory(id: String) = Repository.deleteStory(id)
    fun announce(title: String, date: String, place: String) = Repository.announce(title, date, place)
    fun deleteEvent(id: String) = Repository.deleteEvent(id)
    fun updateProfile(bio: String, avatarUri: String?) = Repository.updateProfile(bio, avatarUri)
    fun deleteProfile(uid: String, name: String) = Repository.deleteProfile(uid, name)

    suspend fun loadProfile(uid: String): Profile? = Repository.loadProfile(uid)
    suspend fun postsOf(uid: String): List<Post> = Repository.postsOf(uid)
    suspend fun statsOf(uid: String): ProfileStats = Repository.statsOf(uid)
    /**
     * targetPrivate defaults to false, so callers that omit it tell Repository.setFollow that the
     * target is not private.
     */
    suspend fun setFollow(uid: String, follow: Boolean, targetPrivate: Boolean = false) {
        Repository.setFollow(uid, follow, targetPrivate)
    }

    val followers: StateFlow<Set<String>> = Repository.followers

    /**
     * Repository.notifications is turned into a StateFlow here, starting from an empty list, so
     * the UI shows no notifications until the first emission.
     */
    val notifications: StateFlow<List<AppNotification>> =
        Repository.notifications.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Counts the entries whose unread flag is true. For example, three notifications with two
     * unread give 2. It reads the notifications field above rather than Repository, and starts at
     * 0.
     */
    val unreadCount: StateFlow<Int> =
        notifications.map { l -> l.count { it.unread } }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    fun markNotificationsRead() = Repository.markNotificationsRead()

    val requests: StateFlow<List<String>> = Repository.requests
    fun respondRequest(from: String, accept: Boolean) = Repository.respondRequest(from, accept)
    fun setPrivate(priv: Boolean) = Repository.setPrivate(priv)
    suspend fun searchUsers(q: String): List<Profile> = Repository.searchUsers(q)
    suspend fun loadProfiles(ids: List<String>): List<Profile> = Repository.loadProfiles(ids)

    val notice: StateFlow<String?> = Repository.notice
    fun clearNotice() = Repository.clearNotice()

    val chats: StateFlow<List<Chat>> = Repository.chats
    /**
     * It follows the same pattern as notifications. The value stays 0 until Repository.unreadChats
     * first emits.
     */
    val unreadChats: StateFlow<Int> =
        Repository.unreadChats.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    /**
     * This returns a separate Flow per other user id on each call. It is not cached here.
     */
    fun messages(other: String): Flow<List<ChatMsg>> = Repository.messages(other)
    suspend fun sendMessage(other: String, text: String) = Repository.sendMessage(other, text)
    fun markChatSeen(other: String) = Repository.markChatSeen(other)

    /**
     * Whatever Repository.register returns is passed back unchanged, since the return type is
     * inferred.
     */
    suspend fun register(username: String, email: String, password: String) =
        Repository.register(username, email, password)

    suspend fun login(email: String, password: String) = Repository.login(email, password)
    suspend fun resetPassword(email: String) = Repository.resetPassword(email)
    fun logout() = Repository.logout()
    suspend fun deleteMyAccount(password: String) = Repository.deleteMyAccount(password)
}
