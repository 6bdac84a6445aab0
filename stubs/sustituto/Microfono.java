// Stand-in for the device's microphone: a Robolectric shadow of MediaRecorder whose start() copies
// the file named by the system property sos.microfono to the output file the service set.
package sustituto;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

@Implements(MediaRecorder.class)
public class Microfono extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void start() {
        try {
            Files.copy(Path.of(System.getProperty("sos.microfono")), Path.of(getOutputPath()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // As a recorder does whose microphone can't be had.
            throw new IllegalStateException("micrófono no disponible", e);
        }
        super.start();
    }
}
