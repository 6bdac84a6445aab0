/*
 * Checks SosAudioService end to end under Robolectric: @Before serves a temporary folder through
 * the local storage stub and points sos.microfono at a file whose bytes serve as the recording,
 * then each test starts the service and uses esperar to drive the simulated clock while background
 * uploads finish, checking what was saved, the self-stop and the cache.
 */
package com.obrotix.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import sustituto.Almacenamiento;

@RunWith(RobolectricTestRunner.class)
public class SosAudioServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final byte[] audio = {1, 2, 3, 4, 5};
    private File almacen;
    private HttpServer servidor;
    private String url;

    @Before
    public void preparar() throws Exception {
        almacen = tmp.newFolder();
        // tok and key match what intent() sends by default, so the stub answers 401 to any other
        // pair.
        servir("tok", "key");
        microfono(audio);
    }

    private void servir(String token, String apikey) throws Exception {
        // Port 0 takes any free port; url uses the one actually bound.
        servidor = Almacenamiento.iniciar(0, almacen.toPath(), token, apikey);
        url = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @After
    public void parar() {
        servidor.stop(0);
    }

    private void microfono(byte[] datos) throws Exception {
        // A JVM-wide property that stays set after the test; every @Before overwrites it with a
        // fresh five-byte file.
        System.setProperty("sos.microfono", Files.write(tmp.newFile().toPath(), datos).toString());
    }

    private Intent intent(String token, String path) {
        // With segundos 5, the first test expects nothing uploaded after 9 simulated seconds and
        // the upload after 10.
        return new Intent().putExtra("url", url).putExtra("token", token)
                .putExtra("apikey", "key").putExtra("path", path).putExtra("segundos", 5);
    }

    private ServiceController<SosAudioService> iniciar(String token, String path) {
        return Robolectric.buildService(SosAudioService.class, intent(token, path))
                .create().startCommand(0, 1);
    }

    /** Lets the clock run, then waits for the upload thread; true once the service stopped itself. */
    private boolean esperar(ServiceController<SosAudioService> c, int segundos) throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(segundos));
        // Then up to 500 passes of 10 ms real time let background threads finish and the looper
        // run what they posted.
        for (int i = 0; i < 500 && !shadowOf(c.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return shadowOf(c.get()).isStoppedBySelf();
    }

    private File guardado(String path) {
        // The stub stores bucket and path under the folder, so path u/a.m4a lands at
        // sos-audio/u/a.m4a.
        return new File(almacen, "sos-audio/" + path);
    }

    private void terminoSinRastro(ServiceController<SosAudioService> c) {
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(0, c.get().getCacheDir().list().length);
    }

    @Test
    public void grabaYReemplazaLoSubidoAlCumplirseElTiempo() throws Exception {
        guardado("u/a.m4a").getParentFile().mkdirs();
        // The stub answers 409 to an existing object unless x-upsert is true, so finding audio
        // here later shows the service replaced it.
        Files.write(guardado("u/a.m4a").toPath(), new byte[] {9});
        ServiceController<SosAudioService> c = iniciar("tok", "u/a.m4a");
        assertEquals("sos_audio_v1",
                shadowOf(c.get()).getLastForegroundNotification().getChannelId());

        assertFalse(esperar(c, 9));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(guardado("u/a.m4a").toPath()));

        assertTrue(esperar(c, 1));
        assertArrayEquals(audio, Files.readAllBytes(guardado("u/a.m4a").toPath()));
        terminoSinRastro(c);
        assertTrue(shadowOf(c.get()).getNotificationShouldRemoved());
    }

    @Test
    public void destruirloCancelaLaSubida() throws Exception {
        ServiceController<SosAudioService> c = iniciar("tok", "u/a.m4a");
        // Destroyed before its time is up, so even 600 simulated seconds bring no self-stop and no
        // upload.
        c.destroy();
        assertFalse(esperar(c, 600));
        assertFalse(guardado("u/a.m4a").exists());
    }

    @Test
    public void ignoraUnIntentNuloYUnSegundoInicio() throws Exception {
        // Built with no intent, it gets a null intent directly and must not throw.
        Robolectric.buildService(SosAudioService.class).create().get().onStartCommand(null, 0, 1);
        ServiceController<SosAudioService> c = iniciar("tok", "u/a.m4a");
        // The second start's path is expected to be ignored in favour of the first.
        c.withIntent(intent("tok", "u/b.m4a")).startCommand(0, 2);
        assertTrue(esperar(c, 10));
        assertTrue(guardado("u/a.m4a").exists());
        assertFalse(guardado("u/b.m4a").exists());
    }

    @Test
    public void sinTokenOSinServidorNoSubeYBorra() throws Exception {
        // A request sent without a token would carry "Bearer null".
        servidor.stop(0);
        // The stub now accepts the literal token null and checks no apikey, so any stored object
        // would show an upload sent without a token.
        servir("null", null);
        ServiceController<SosAudioService> c = iniciar(null, "u/a.m4a");
        assertTrue(esperar(c, 10));
        terminoSinRastro(c);
        assertFalse(guardado("u/a.m4a").exists());

        // With the server gone the upload cannot connect, yet the service must still stop and
        // clear its cache.
        servidor.stop(0);
        c = iniciar("tok", "u/a.m4a");
        assertTrue(esperar(c, 10));
        terminoSinRastro(c);
    }

    @Test
    public void sinMicrofonoOSinAudioNoSube() throws Exception {
        // A path to no file, so a recorder copying from sos.microfono fails to start; the service
        // is expected to stop with no simulated time passing.
        System.setProperty("sos.microfono", new File(almacen, "nada").getPath());
        ServiceController<SosAudioService> c = iniciar("tok", "u/a.m4a");
        assertTrue(esperar(c, 0));
        terminoSinRastro(c);

        // An empty recording is expected to be dropped, not uploaded.
        microfono(new byte[0]);
        c = iniciar("tok", "u/a.m4a");
        assertTrue(esperar(c, 10));
        terminoSinRastro(c);
        assertFalse(guardado("u/a.m4a").exists());
    }

    @Test
    public void siFallaElForegroundNoGraba() throws Exception {
        ServiceController<SosAudioService> c =
                Robolectric.buildService(SosAudioService.class, intent("tok", "u/a.m4a")).create();
        // startForeground will throw, and the service must then stop at once, leaving nothing in
        // its cache.
        shadowOf(c.get()).setThrowInStartForeground(new IllegalStateException());
        c.startCommand(0, 1);
        terminoSinRastro(c);
    }
}
