/*
 * A background-colour span that also carries the trimmed text it covers, returned by toString.
 */
package it.ies.support.components.nachos.chip;

import android.text.style.BackgroundColorSpan;

/**
 * One chip of a NachoTextView: the trimmed text it covers, drawn on a light background.
 */
public class Chip extends BackgroundColorSpan {

    private final String text;

    public Chip(String text, int backgroundColor) {
        super(backgroundColor);
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
