package pt.veltetra.app

import android.os.Looper
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.veltetra.app.data.Repository
import site.SiteApi
import java.util.UUID
import javax.swing.SwingUtilities

/** Robolectric's main looper is paused and the test thread is the main thread: drain it on each idle poll. */
object MainLooperIdler : IdlingResource {
    override val isIdleNow: Boolean
        get() {
            shadowOf(Looper.getMainLooper()).idle()
            return true
        }
}

/** A fresh user name: the stand-ins keep their data for the whole run, as a server would. */
fun unique(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

/** Creates an account as the app does and leaves it signed in; returns its uid. */
fun register(name: String, pass: String = "segredo1"): String = runBlocking {
    check(Repository.register(name, "$name@mail.example", pass) == null)
    Repository.me.value!!.uid
}

fun login(name: String, pass: String = "segredo1") = runBlocking { check(Repository.login("$name@mail.example", pass) == null) }

/** Creates an account, makes it admin (roles/{uid}, read at sign-in) and signs it in; returns its uid. */
fun admin(name: String): String = register(name).also {
    FirebaseFirestore.getInstance().collection("roles").document(it).set(mapOf("admin" to true))
    FirebaseAuth.getInstance().signOut()
    login(name)
}

/** MainActivity, started as Android starts it, its UI shown as its setContent gives it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val ui: ComposeContentTestRule = createComposeRule()
    lateinit var activity: MainActivity

    @Before
    fun startApp() {
        Repository.api = SiteApi.start()
        FirebaseAuth.getInstance().signOut()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ui.registerIdlingResource(MainLooperIdler)
        // Compose runs on the AWT thread here; toasts need the Looper that Android's UI thread has.
        SwingUtilities.invokeAndWait { if (Looper.myLooper() == null) Looper.prepare() }
        ui.setContent { activity.content!!() }
        ui.waitForIdle()
    }
}
