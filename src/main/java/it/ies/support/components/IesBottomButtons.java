/*
 * Lays buttons out horizontally. addButtons appends one Button per map entry, with zero width and
 * weight 1, so the row's width is shared out equally among them, three buttons in 300 px getting
 * about 100 px each.
 */
package it.ies.support.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Row of buttons at the foot of a screen, all the same width. Each button carries its key as tag,
 * so one listener tells them apart.
 */
public class IesBottomButtons extends LinearLayout {

    public IesBottomButtons(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public IesBottomButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * buttons: tag -> label.
     */
    public void addButtons(HashMap<String, String> buttons, OnClickListener listener) {
        // HashMap does not keep insertion order, so the buttons' left-to-right order is not the
        // order the entries were put in. A second call adds more buttons next to the old ones.
        for (Map.Entry<String, String> entry : buttons.entrySet()) {
            Button button = new Button(getContext());
            button.setTag(entry.getKey());
            button.setText(entry.getValue());
            button.setOnClickListener(listener);
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
