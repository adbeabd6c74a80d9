// A stand-in for akexorcist's RoundCornerProgressBar (com.akexorcist:round-corner-progress-bar),
// because no Maven repository reachable here serves it: a plain horizontal ProgressBar (0..100)
// that keeps and draws the progress the drawer's additional-info panel sets.
package com.akexorcist.roundcornerprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class RoundCornerProgressBar extends ProgressBar {

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
