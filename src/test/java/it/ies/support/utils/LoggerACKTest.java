package it.ies.support.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LoggerACKTest {

    @After
    public void uproot() {
        Timber.uprootAll();
    }

    @Test
    public void logLinesAlsoGoToTheFileAndTheTreeIsPlantedOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoggerACK.loadTimberLogFile(context);
        LoggerACK.loadTimberLogFile(context);
        assertEquals(1, Timber.treeCount());

        Timber.tag("TEST").d("riga di prova %d", 42);
        File log = new File(context.getFilesDir(), "log/" + context.getPackageName() + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("TEST: riga di prova 42"));
    }
}
