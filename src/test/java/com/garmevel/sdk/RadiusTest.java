/*
 * Builds Radius under Robolectric with the default ShadowRadius, whose licence server refuses
 * every token, and checks which exception each bad token raises, what the error callback receives,
 * and the reported version.
 */
package com.garmevel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.garmevel.common.exceptions.AuthorizationDeniedException;
import com.garmevel.common.exceptions.InvalidTokenException;
import com.garmevel.radius.Radius;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadiusTest implements LifecycleOwner {

    /**
     * The test is its own LifecycleOwner, and no test here moves this registry from its initial
     * state.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final Context context = RuntimeEnvironment.getApplication();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Test
    public void malformedTokenAndRefusedLicenceAreTheTwoErrors() {
        List<String> reported = new ArrayList<>();
        assertThrows(InvalidTokenException.class, () -> new Radius(lifecycle, context, "", reported::add));
        AuthorizationDeniedException refused = assertThrows(AuthorizationDeniedException.class,
                () -> new Radius(lifecycle, context, LicensedRadiusTest.TOKEN, reported::add));
        // The empty token fails the format check before any callback runs, so only the refusal
        // adds to reported, through onUnauthorizedCallback, and the list holds exactly its
        // message.
        assertEquals(List.of(refused.getMessage()), reported);
    }

    @Test
    public void versionIs120() {
        assertEquals("1.2.0", Radius.getVersion());
    }
}
