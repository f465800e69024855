package hr.galbelix.noncontactdelivery;

import static org.junit.Assert.assertEquals;

import android.view.View;

import hr.galbelix.noncontactdelivery.Interface.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsSignInForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.InputCode).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainScan).getVisibility());
    }
}
