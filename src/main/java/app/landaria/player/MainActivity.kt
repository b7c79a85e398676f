package app.landaria.player

import android.os.Bundle
import app.landaria.player.Fragments.MenuFragment

/**
 * The launcher activity: the main screen with the menu of the app's sections.
 */
class MainActivity : AbsMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.menu_container, MenuFragment(), MenuFragment::class.java.simpleName)
                    .commitNow()
        }
    }

    fun getMenuFragment(): MenuFragment =
            supportFragmentManager.findFragmentById(R.id.menu_container) as MenuFragment
}
