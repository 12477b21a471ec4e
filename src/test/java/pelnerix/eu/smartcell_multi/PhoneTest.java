package pelnerix.eu.smartcell_multi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelnerix.eu.smartcell_multi.stubs.Phone;
import pelnerix.eu.smartcell_multi.stubs.StandInSensor;

/** Starts the app from its launcher with the default stand-in sensors paired. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    static final String RD = "SLC [RD] 1001", BE = "SLC [BE] 1002", GN = "SLC [GN] 2001";
    Phone phone;

    @Before
    public void startApp() {
        StandInSensor.reset();
        Phone.pairDefaults();
        phone = new Phone();
    }

    @After
    public void stopSensors() {
        StandInSensor.reset();
    }

    StandInSensor sensor(String name) {
        return StandInSensor.get(name);
    }

    /** Adds tiles up to the slot and picks the device on it, as a person does. */
    void pick(int slot, String name) {
        while (phone.top() instanceof MainActivity
                && ((MainActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("" + slot) == null)
            phone.menu("action9_add");
        phone.tap(slot + ":tv_frag_name");
        phone.pick("list_devices", name);
        phone.pass(800);
    }
}
