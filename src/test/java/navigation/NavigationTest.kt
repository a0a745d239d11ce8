/*
 * Robolectric tests of navigation in LocalActivity and of NavSectionAdapter's lock rule. The first
 * test checks the initial sections, locks and checked rows. It then opens a folder section whose
 * modules replace the list, and a module section that opens directly, and checks that the
 * selection survives recreation. The second builds synthetic modules to pin down when a row shows
 * the lock.
 */
package navigation

import android.view.View
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import com.alravik.android.commonfrontend.R
import com.alravik.android.content.nav.entities.NavModule
import com.alravik.android.content.nav.entities.NavModule.NavType
import com.evlelio.developer.northjerseylatestnews.app
import com.evlelio.developer.northjerseylatestnews.ui.activity.LocalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Builds every row from the adapter, not only the visible ones, and reads the label with the
     * given id.
     */
    private fun ListAdapter.rows(label: Int) = (0 until count).map { getView(it, null, null).requireViewById<TextView>(label).text.toString() }

    private fun ListAdapter.locks() = (0 until count).map {
        getView(it, null, null).requireViewById<ImageView>(R.id.imageViewIconContentLocked).visibility == View.VISIBLE
    }

    @Test
    fun foldersOpenModulesAreHandedOnAndTheSectionSurvivesRecreation() {
        val controller = Robolectric.buildActivity(LocalActivity::class.java).setup()
        var sections = controller.get().requireViewById<ListView>(R.id.viewGroupSections)
        var modules = controller.get().requireViewById<ListView>(R.id.listViewModule)
        assertEquals(listOf("News", "Sports", "Weather"), sections.adapter.rows(R.id.gcfe__textViewNavSection))
        // Sports is the only locked section, and only the third module is locked.
        assertEquals(listOf(false, true, false), sections.adapter.locks())
        assertEquals(listOf(false, false, true), modules.adapter.locks())
        assertTrue(sections.isItemChecked(0) && modules.isItemChecked(0))

        // Sports is a folder, so its modules replace the module list.
        sections.performItemClick(null, 1, 1)
        assertTrue(sections.isItemChecked(1))
        assertEquals(listOf("High School Sports", "Pro Teams"), modules.adapter.rows(R.id.nav_feature_textview))
        // Weather opens directly and sets the title.
        sections.performItemClick(null, 2, 2)
        assertEquals("Weather", controller.get().title)

        // After recreation, Sports must still be checked with its modules shown.
        controller.recreate()
        sections = controller.get().requireViewById(R.id.viewGroupSections)
        modules = controller.get().requireViewById(R.id.listViewModule)
        assertTrue(sections.isItemChecked(1))
        assertEquals(listOf("High School Sports", "Pro Teams"), modules.adapter.rows(R.id.nav_feature_textview))
    }

    @Test
    fun sectionLockRules() {
        // A folder is itself free and holds one module per flag.
        fun module(free: Boolean) = NavModule("m", "M", NavType.MODULE, free, emptyList())
        fun folder(vararg free: Boolean) = NavModule("f", "F", NavType.FOLDER, true, free.map { module(it) })
        val modules = listOf(folder(false, true), folder(false, false), module(false), module(true))
        // A folder is locked only when none of its modules is free: false,true is unlocked and
        // false,false is locked. A module is locked when it is not free. With false as the third
        // argument, no row is locked.
        assertEquals(listOf(false, true, true, false), NavSectionAdapter(app, modules, true).locks())
        assertEquals(listOf(false, false, false, false), NavSectionAdapter(app, modules, false).locks())
    }
}
