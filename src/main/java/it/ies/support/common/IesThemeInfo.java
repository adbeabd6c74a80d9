/*
 * Holds the host app's theme values, which cannot change once built. getDialogDivider is the only
 * method that acts on them: it paints the platform title divider of a dialog that is already
 * shown. It resolves the secondary colour resource only when it is not -1.
 */
package it.ies.support.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * The host app's look handed to the library screens (also as Gson JSON, extra IES_THEME): the
 * dialog theme and the colour resources; -1 means none.
 */
public class IesThemeInfo {

    /**
     * Theme resource id, only handed back by the getter.
     */
    private final int dialogTheme;
    private final int secondaryColor;
    private final int primaryColor;
    private final int accentColor;
    private final String fontName;

    public IesThemeInfo(int dialogTheme, int secondaryColor, int primaryColor, int accentColor, String fontName) {
        this.dialogTheme = dialogTheme;
        this.secondaryColor = secondaryColor;
        this.primaryColor = primaryColor;
        this.accentColor = accentColor;
        this.fontName = fontName;
    }

    public int getDialogTheme() {
        return dialogTheme;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    /** Colours the title divider of a shown dialog with the secondary colour. */
    public void getDialogDivider(AlertDialog dialog, Context context) {
        // Leaves the dialog untouched when there is no secondary colour; ContextCompat.getColor
        // needs a real resource id.
        if (secondaryColor == -1) return;
        // The platform id is looked up by name at run time; getIdentifier returns 0 when it does
        // not exist, and that case never reaches findViewById.
        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null) divider.setBackgroundColor(ContextCompat.getColor(context, secondaryColor));
    }
}
