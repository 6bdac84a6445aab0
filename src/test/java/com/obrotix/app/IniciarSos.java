/*
 * Launches SosAudioService by hand under Robolectric: each sos.* system property that is set goes
 * into the start intent (sos.segundos parsed as an int), the foreground notification's title and
 * text are printed if one was posted, and the main looper is then driven until the service stops
 * itself.
 */
package com.obrotix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The host's part: starts SosAudioService with the sos.* properties; runs until it stops. */
@RunWith(RobolectricTestRunner.class)
public class IniciarSos {

    @Test
    public void iniciar() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SosAudioService.class);
        for (String extra : new String[] {"url", "token", "apikey", "path"}) {
            if (System.getProperty("sos." + extra) != null) {
                intent.putExtra(extra, System.getProperty("sos." + extra));
            }
        }
        if (System.getProperty("sos.segundos") != null) {
            intent.putExtra("segundos", Integer.parseInt(System.getProperty("sos.segundos")));
        }
        // Set before create so the service's android.util.Log output, startup included, reaches
        // the console.
        ShadowLog.stream = System.out;
        SosAudioService servicio = Robolectric.buildService(SosAudioService.class, intent)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(servicio).getLastForegroundNotification();
        if (n != null) {
            System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n"
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Each pass runs one simulated second of due tasks, then sleeps 10 ms of real time so
        // other threads can progress; with no limit, this never ends if the service never stops
        // itself.
        while (!shadowOf(servicio).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        System.out.println("servicio detenido");
    }
}
