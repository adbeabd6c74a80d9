/*
 * Shows a live back-camera preview, runs every frame through ML Kit's Latin text recognizer, and
 * lists the recognized text blocks as checkable lines with blue boxes drawn over the preview. Once
 * the camera provider future completes, bindPreview installs an analyzer. That analyzer throttles
 * results and passes them to Elabora_Testo, which rebuilds ocrLinesText and the overlay targets.
 * Several fields are shared between paths: latestImage is written by the analyzer and read by
 * transform, stop_reading is toggled by the buttons, and lastIn drives the throttle. Saving joins
 * the selected lines into OCR_VALUE, and finish also sends latestResult to any ResultReceiver
 * found in the launching intent.
 */
package it.ies.support.barcode;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import it.ies.support.R;
import it.ies.support.adapter.CheckBoxAdapter;
import it.ies.support.components.IesOcrLine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class OCRActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public final static int HISTORY_REQUEST_CODE = 47820;
    ProcessCameraProvider cameraProvider;
    PreviewView previewView;

    ListView ocrLines;
    OverlayView rectOverlay;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private String latestResult;
    private CheckBoxAdapter adapter;
    /**
     * Minimum gap in milliseconds between two accepted recognition results: a result that arrives
     * 1200 ms after the last accepted one is dropped.
     */
    private final static long BOUNCE_MS = 1500L;
    private Button btnPause;
    ImageAnalysis imageAnalysis;
    private InputImage latestImage;
    /**
     * While true, recognition results are ignored and the list stops refreshing. The pause button
     * flips it, and the save path sets it for good.
     */
    private boolean stop_reading = false;

    List<IesOcrLine> ocrLinesText = new ArrayList<>();

    /**
     * Time of the last accepted result, in milliseconds. Starting at 0 lets the first result
     * through.
     */
    long lastIn = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_ocr);
        setupToolbar();
        stop_reading = false;
        previewView = findViewById(R.id.previewView);
        rectOverlay = findViewById(R.id.rect_overlay);
        ocrLines = findViewById(R.id.ocrLines);

        // The adapter starts out backed by ocrLinesText. Elabora_Testo later swaps that field for
        // a new list and passes the new list through setNewList.
        adapter = new CheckBoxAdapter(this, R.layout.ies_simple_check_box, ocrLinesText, R.color.IesDarkGray, false);
        ocrLines.setAdapter(adapter);
        ocrLines.setOnItemClickListener(this);

        Button btnSalva = findViewById(R.id.btn_1);
        btnPause = findViewById(R.id.btnPause);

        btnSalva.setOnClickListener(this);
        btnPause.setOnClickListener(this);

        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The provider arrives asynchronously, so binding waits for this listener, which runs on
        // the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(this));

    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
        new HistoryManager(this).trimHistory();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void initialiseDetectorsAndSources() {

        Toast.makeText(getApplicationContext(), "Scansione codice", Toast.LENGTH_SHORT).show();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child result ends this activity with RESULT_OK and an empty OCR_VALUE, whatever the
        // request or result code.
        data.putExtra("OCR_VALUE", "");
        setResult(RESULT_OK, data);
        finish();

    }

    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so only the newest
        // frame waits to be analyzed.
        imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        final TextRecognizer client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // The analyzer runs on its own single-thread executor. The ML Kit task listeners below are
        // added without an executor, so they run on the main thread, which lets Elabora_Testo
        // touch views.
        imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor(), imageProxy -> {

            @SuppressLint("UnsafeOptInUsageError")
            Image mediaImage = imageProxy.getImage();
            if (mediaImage != null) {
                InputImage image =
                        InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                Log.d("OCR", "OCRS  RR: " + String.valueOf(image.getWidth()));
                // Kept so that transform can scale boxes from frame coordinates to overlay
                // coordinates.
                latestImage = image;


                // Pass image to an ML Kit Vision API
                client.process(image)
                        .addOnSuccessListener(text -> {
                            if (!stop_reading) {
                                // Debounce: process at most one result every BOUNCE_MS
                                if (((System.currentTimeMillis() - lastIn) > BOUNCE_MS)) {
                                    lastIn = System.currentTimeMillis();
                                    Elabora_Testo(text);
                                }
                            }
                        })
                        .addOnCompleteListener(task -> {
                            // The frame is closed whether recognition succeeds or fails. CameraX
                            // delivers no further frame to the analyzer until the current proxy is
                            // closed.
                            mediaImage.close();
                            imageProxy.close();
                        })
                        .addOnFailureListener(e -> Toast.makeText(getApplicationContext(), "Could not detect text!", Toast.LENGTH_SHORT).show());
            }
        });

        // Clears any earlier bindings before the analysis and preview use cases are bound to this
        // activity's lifecycle.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }

    private void finishOCRWithResult(String result) {
        latestResult = result;
        // Reuses the launching intent as the result, so the caller gets back its own extras plus
        // OCR_VALUE.
        Intent returnIntent = getIntent();
        returnIntent.putExtra("OCR_VALUE", latestResult);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void Elabora_Testo(Text txt) {
        // Null or empty text leaves both the list and the overlay unchanged.
        if (null == txt) return;
        if (txt.getText().length() == 0) return;

        List<Rect> targets = new ArrayList<>();


        float scaleX = previewView.getScaleX();

        // Keep the lines the user has already selected
        List<IesOcrLine> local_txt_lines = new ArrayList<>();

        for (IesOcrLine o : ocrLinesText) {
            if (o.getSelected()) {
                local_txt_lines.add(o);
            }
        }

        ocrLinesText.clear();

        boolean check = false;
        // Each text block adds one box and, unless a kept line already has that text as its id,
        // one new line. Example: a checked "ABC" plus blocks "ABC" and "DEF" gives the list ["ABC"
        // checked, "DEF"].
        for (Text.TextBlock line : txt.getTextBlocks()) {
            targets.add(transform(line.getBoundingBox()));

            if (null == local_txt_lines || local_txt_lines.size() == 0) {
                local_txt_lines.add(new IesOcrLine(line.getText()));
            } else {
                String newLine = line.getText();
                check = false;
                for (IesOcrLine oline : local_txt_lines) {
                    if (oline.getId().equals(newLine)) {
                        check = true;
                        break;
                    }
                }
                if (!check) local_txt_lines.add(new IesOcrLine(line.getText()));
            }
        }

        rectOverlay.setTargets(targets);
        // The field is replaced rather than refilled, which is why the adapter has to be handed
        // the new list.
        ocrLinesText = local_txt_lines;

        adapter.setNewList(ocrLinesText);
        adapter.notifyDataSetChanged();
    }

    /**
     * Scales a frame-space box into overlay space by the ratio of overlay size to frame size.
     * Example: a 640x480 frame on a 1280x960 overlay gives a factor of 2, so (10,20,110,60)
     * becomes (20,40,220,120). The right edge is computed as left plus the scaled width.
     */
    private Rect transform(Rect original) {
        float scaleX = (float) rectOverlay.getWidth() / latestImage.getWidth();
        float scaleY = (float) rectOverlay.getHeight() / latestImage.getHeight();

        float width = original.width() * scaleX;
        float left = scaleX * original.left;
        float top = original.top * scaleY;
        float bottom = scaleY * original.bottom;

        return new Rect(
                (int) left,
                (int) top,
                (int) (width + left),
                (int) bottom);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onClick(View v) {

        // The buttons are told apart by their view tag: "PAUSE" toggles reading, and any other tag
        // saves.
        String tag = (String) v.getTag();
        if (tag.equals("PAUSE")) {
            stop_reading = !stop_reading;
            // The label switches between "Ferma" and "Riprendi" by checking the text currently
            // shown.
            String btnText = (btnPause.getText().equals("Ferma")) ? "Riprendi" : "Ferma";
            btnPause.setText(btnText);
        } else {
            // Reading stops first so that no frame replaces the list while the result is being
            // built.
            stop_reading = true;
            StringBuilder result = new StringBuilder();
            for (IesOcrLine str : ocrLinesText) {
                if (str.getSelected()) {
                    // Each checked line is followed by the platform line separator. With no lines
                    // checked the result is "".
                    result.append(String.format("%s%s", str.getId(), System.getProperty("line.separator")));
                }
            }
            finishOCRWithResult(result.toString());
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setCheckBox(position, false);
    }

    @Override
    public void finish() {
        super.finish();

        // Runs on every finish path after super.finish. It sends latestResult under "OCR_READING"
        // to the caller's ResultReceiver if one was supplied; when the activity ended through
        // onActivityResult, that value is null.
        ResultReceiver receiver = getIntent().getParcelableExtra("OCR_READING");
        Bundle bundle = new Bundle();
        bundle.putString("OCR_READING", latestResult);

        if (receiver != null) {
            receiver.send(RESULT_OK, bundle);

        }
    }
}
