/*
 * Records microphone audio for a bounded time inside a foreground service and uploads the file to
 * a storage endpoint. onStartCommand reads the settings from the intent, enters the foreground
 * with a notification, records into a cache file and schedules terminar on the main-thread
 * handler. terminar stops and releases the recorder, then on a background thread uploads through
 * subirArchivo when the file has content, deletes it, and posts stopSelf back to the main thread.
 * The activo flag blocks a second start while this instance lives, and onDestroy cancels the
 * pending timer and frees any recorder still held.
 */
package com.obrotix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Graba audio del entorno cuando se toca SOS y lo sube al bucket
 * `sos-audio`. La notificación del foreground service avisa de que hay
 * micrófono en uso.
 *
 * Duración, url, token, apikey y ruta de destino llegan por intent.
 */
public class SosAudioService extends Service {

    private static final String CANAL = "sos_audio_v1";
    private static final int NOTIF_ID = 7302;
    private static final String TAG = "QVSos";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private File archivo;
    private boolean activo = false;

    private String url, token, apikey, path;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start is ignored, so the first intent's settings and file stay in use; activo
        // is never reset, so a new recording needs a new service instance.
        if (activo || intent == null) {
            return START_NOT_STICKY;
        }
        activo = true;

        url = intent.getStringExtra("url");
        token = intent.getStringExtra("token");
        apikey = intent.getStringExtra("apikey");
        path = intent.getStringExtra("path");
        // The duration is clamped to 10..600 seconds and defaults to 180; for example, 5 becomes
        // 10 and 900 becomes 600.
        int segundos = Math.max(10, Math.min(600, intent.getIntExtra("segundos", 180)));

        Notification n = notificacion();
        try {
            // From API R onward the microphone foreground type is passed with the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // If entering the foreground fails, the service stops before the microphone is
            // touched.
            Log.e(TAG, "startForeground fallo", e);
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // The current millisecond time in the name keeps each start's file distinct in the
            // cache directory.
            archivo = new File(getCacheDir(), "sos_" + System.currentTimeMillis() + ".m4a");
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(this) : new MediaRecorder();
            // MediaRecorder needs this order: source, then format, encoder and its parameters,
            // then output file, prepare and start; calling them out of order throws
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(32000);
            recorder.setAudioSamplingRate(22050);
            recorder.setOutputFile(archivo.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "no se pudo grabar", e);
            // Passing false releases a partly set-up recorder and deletes the file without
            // uploading.
            terminar(false);
            return START_NOT_STICKY;
        }

        // The long multiplication gives milliseconds, so 180 seconds becomes 180000.
        handler.postDelayed(() -> terminar(true), segundos * 1000L);
        return START_NOT_STICKY;
    }

    private void terminar(boolean subir) {
        boolean listo = subir;
        try {
            if (recorder != null) {
                recorder.stop();
            }
        } catch (Exception e) {
            // When stop fails, the upload is kept only if the file already holds bytes.
            listo = listo && archivo != null && archivo.length() > 0;
        }
        try {
            if (recorder != null) {
                recorder.release();
            }
        } catch (Exception e) { }
        recorder = null;
        // An upload happens only if it was requested and the file exists and is not empty.
        final boolean conArchivo = listo && archivo != null
                && archivo.exists() && archivo.length() > 0;

        // The upload and file deletion run off the main thread, and the service stops only after
        // both, posted back to the main looper.
        new Thread(() -> {
            if (conArchivo) {
                subirArchivo();
            }
            if (archivo != null) {
                archivo.delete();
            }
            handler.post(() -> {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            });
        }).start();
    }

    private void subirArchivo() {
        // Without url, token or path nothing is sent; apikey is optional.
        if (url == null || token == null || path == null) return;
        HttpURLConnection conexion = null;
        try {
            conexion = (HttpURLConnection) new URL(url + "/storage/v1/object/sos-audio/"
                    + path).openConnection();
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setConnectTimeout(20000);
            conexion.setReadTimeout(60000);
            conexion.setRequestProperty("Authorization", "Bearer " + token);
            if (apikey != null) {
                conexion.setRequestProperty("apikey", apikey);
            }
            conexion.setRequestProperty("Content-Type", "audio/mp4");
            // With x-upsert set to true, an existing object at the same path is replaced.
            conexion.setRequestProperty("x-upsert", "true");
            // The file length is sent as the content length so the body is streamed rather than
            // buffered; the bytes written must match it.
            conexion.setFixedLengthStreamingMode(archivo.length());
            try (OutputStream salida = conexion.getOutputStream();
                 FileInputStream entrada = new FileInputStream(archivo)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = entrada.read(buf)) > 0) {
                    salida.write(buf, 0, n);
                }
            }
            // Reading the response code completes the request; the status is only logged, with no
            // retry, and the file is deleted either way.
            Log.i(TAG, "subida sos-audio: " + conexion.getResponseCode());
        } catch (Exception e) {
            Log.e(TAG, "no se pudo subir el audio", e);
        } finally {
            if (conexion != null) {
                conexion.disconnect();
            }
        }
    }

    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API O and later the channel is created only when it does not already exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL,
                    "Grabación SOS", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Audio de seguridad al tocar SOS");
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this);
        return b.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("SOS: grabando audio de seguridad")
                .setContentText("Se guarda como prueba, solo lo ve ObroTix.")
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Removing pending callbacks stops a scheduled terminar from running after the service is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) { }
            try {
                recorder.release();
            } catch (Exception e) { }
            recorder = null;
        }
        super.onDestroy();
    }
}
