/*
 * Exercises OCRActivity by pushing single frames straight into its imageAnalysis and placing the
 * text blocks each frame should yield through TextRecognizer.place. It then reads the lines the
 * CheckBoxAdapter in ocrLines shows. The test follows a user's order: read, pick a line, pause,
 * read while paused, resume, read again and confirm. The confirmed value is checked both in the
 * activity result intent and in the ResultReceiver passed under OCR_READING.
 */
package it.ies.support.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.Button;
import android.widget.ListView;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageInfo;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import it.ies.support.R;
import it.ies.support.adapter.CheckBoxAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OCRActivityTest {

    /** The camera shows these blocks and hands one frame to the analyzer; waits for its answer. */
    private static void shoot(OCRActivity a, String... blocks) throws InterruptedException {
        List<Text.TextBlock> list = new ArrayList<>();
        // Every block gets the same box, so the readings differ only in their text.
        for (String b : blocks) list.add(new Text.TextBlock(b, new Rect(10, 10, 200, 40)));
        TextRecognizer.place(list.toArray(new Text.TextBlock[0]));
        // lastIn is cleared before each frame, so every call to shoot starts the analyzer from the
        // same state whatever the previous frame did.
        a.lastIn = 0L;
        AtomicBoolean closed = new AtomicBoolean();
        // Only the metadata of a 640x480 image is given; getPlanes returns an empty array.
        Image image = new Image() {
            public int getFormat() { return 35; }
            public int getWidth() { return 640; }
            public int getHeight() { return 480; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[0]; }
            public void close() { }
        };
        // The analyzer closes the proxy when it is done with the frame. That close, recorded in
        // the flag, is the only signal the wait below has.
        a.imageAnalysis.deliver(new ImageProxy() {
            public Image getImage() { return image; }
            public ImageInfo getImageInfo() { return () -> 0; }
            public void close() { closed.set(true); }
        });
        // Up to 200 rounds of 10 ms, idling the main looper each time so results posted there run;
        // the assertion fails the test if the frame was never closed.
        for (int i = 0; i < 200 && !closed.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(closed.get());
    }

    private static List<String> lines(OCRActivity a) {
        List<String> out = new ArrayList<>();
        // Descriptions are read from the adapter's own list in order, so the list order itself is
        // what the assertions compare.
        CheckBoxAdapter adapter = (CheckBoxAdapter) ((ListView) a.findViewById(R.id.ocrLines)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) out.add(adapter.getList().get(i).getDescription());
        return out;
    }

    @Test
    public void recognisedLinesArePickedPausedAndReturned() throws InterruptedException {
        Bundle[] received = new Bundle[1];
        Intent intent = new Intent().putExtra("OCR_READING", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                received[0] = resultData;
            }
        });
        OCRActivity a = Robolectric.buildActivity(OCRActivity.class, intent).setup().get();
        // One idle runs what setup posted before the first frame is delivered.
        shadowOf(Looper.getMainLooper()).idle();

        shoot(a, "AB 123 CD", "Via Roma 1");
        assertEquals(List.of("AB 123 CD", "Via Roma 1"), lines(a));
        ListView list = a.findViewById(R.id.ocrLines);
        // Position 0, "AB 123 CD", becomes the chosen line that must survive later readings.
        list.performItemClick(null, 0, 0);

        Button pause = a.findViewById(R.id.btnPause);
        // The first click pauses: the button then reads "Riprendi", and a frame delivered while
        // paused leaves the list unchanged.
        pause.performClick();
        assertEquals("Riprendi", pause.getText().toString());
        shoot(a, "ZZ 999 ZZ");
        assertEquals(List.of("AB 123 CD", "Via Roma 1"), lines(a));

        // The second click resumes, so the next frame updates the list again.
        pause.performClick();
        shoot(a, "ZZ 999 ZZ");
        // the chosen line stays, the others give way to the new reading
        assertEquals(List.of("AB 123 CD", "ZZ 999 ZZ"), lines(a));

        a.findViewById(R.id.btn_1).performClick();
        // The result is each chosen line followed by the platform line separator; one chosen line
        // gives one trailing separator, and the same string arrives in OCR_VALUE and in the
        // receiver.
        String expected = "AB 123 CD" + System.getProperty("line.separator");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(expected, shadowOf(a).getResultIntent().getStringExtra("OCR_VALUE"));
        assertEquals(expected, received[0].getString("OCR_READING"));
        assertTrue(a.isFinishing());
    }
}
