package pt.veltetra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import pt.veltetra.app.data.Repository
import pt.veltetra.app.ui.VeltetraApp
import pt.veltetra.app.ui.theme.VeltetraTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Repository.init(applicationContext)
        setContent { VeltetraTheme { VeltetraApp() } }
    }
}
