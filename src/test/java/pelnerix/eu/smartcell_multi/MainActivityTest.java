/*
 * Starts MainActivity under Robolectric with no cell picked and checks that the toolbar buttons,
 * the tile container and the options menu exist.
 */
package pelnerix.eu.smartcell_multi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsButtonsTilesAndMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs work posted to the main looper during start-up before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.btn_start, R.id.btnTare, R.id.btnClear, R.id.btnSv, R.id.btnCom}) {
            assertTrue(activity.findViewById(id) instanceof ImageButton);
        }
        assertTrue(activity.findViewById(R.id.fragment_lay) instanceof LinearLayout);
        // A RoboMenu lets the menu be inflated and prepared without a real toolbar.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action9_add));
        assertTrue(menu.findItem(R.id.action1_connect).isVisible());
        // On a fresh start calibration is disabled while connect is visible.
        assertFalse(menu.findItem(R.id.action5_calibration).isEnabled());
    }
}
