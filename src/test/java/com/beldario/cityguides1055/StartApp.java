package com.beldario.cityguides1055;

import com.beldario.cityguides1055.start.MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app from the launcher as a phone would, lets it run
 * answers its questions with OK, and prints each screen it reaches. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() {
        Phone phone = new Phone();
        phone.launch(MainStart.class);
        for (int i = 0; i < 5 && phone.pressOk(); i++) {
            // a new user answers the start's questions with OK
        }
        phone.describeAll();
    }
}
