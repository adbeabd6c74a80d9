/*
 * An EditText that listens to its own edits. After every change, chipify removes every Chip span
 * and scans the whole text again, covering each stretch before a terminator with a new Chip.
 * addChipTerminator registers a character and chips the current text at once. getAllChips reads
 * the spans back in text order.
 */
package it.ies.support.components.nachos;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.ies.support.components.nachos.chip.Chip;

/**
 * Text field with chips: the text before each terminator character becomes a chip, so "A ;B ;"
 * holds the chips "A" and "B" while text after the last terminator stays plain. Chips are worked
 * out again on every change. Only the behaviour the callers use is written: a terminator chips
 * the text up to itself (behaviour 2).
 */
public class NachoTextView extends AppCompatEditText implements TextWatcher {

    private static final int CHIP_COLOR = 0xFFE0E0E0;
    /**
     * Only whether a character is a key matters to chipify; the stored behaviour value is not read
     * there.
     */
    private final Map<Character, Integer> chipTerminators = new HashMap<>();

    public NachoTextView(Context context) {
        super(context);
        addTextChangedListener(this);
    }

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public NachoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(this);
    }

    public void addChipTerminator(char character, int behavior) {
        chipTerminators.put(character, behavior);
        // Chips are built at once, so text typed before the terminator was registered is chipped
        // too.
        chipify(getText());
    }

    /**
     * The chips in the order they appear in the text.
     */
    public List<Chip> getAllChips() {
        final Editable text = getText();
        if (text == null) return new ArrayList<>();
        // getSpans does not promise text order, hence the sort below.
        List<Chip> chips = new ArrayList<>(Arrays.asList(text.getSpans(0, text.length(), Chip.class)));
        // Subtracting start offsets cannot overflow: both are offsets within the text, so they are
        // non-negative.
        Collections.sort(chips, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        return chips;
    }

    private void chipify(Editable text) {
        if (text == null) return;
        // Clearing the old spans first lets an edit inside a chip's text rebuild that chip,
        // instead of piling new spans on top of old ones.
        for (Chip chip : text.getSpans(0, text.length(), Chip.class)) {
            text.removeSpan(chip);
        }
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (!chipTerminators.containsKey(text.charAt(i))) continue;
            // Trace for "A ;B ;x" with ';': at i=2 the token is "A" and its span covers 0..2,
            // including the space; start becomes 3. At i=5 the token is "B" over 3..5. The
            // trailing "x" stays plain.
            String token = text.subSequence(start, i).toString().trim();
            // Two terminators in a row, or blanks only between them, produce no chip.
            if (!token.isEmpty()) {
                // EXCLUSIVE_EXCLUSIVE keeps text typed at a chip's edges out of the span.
                text.setSpan(new Chip(token, CHIP_COLOR), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = i + 1;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        chipify(s);
    }
}
