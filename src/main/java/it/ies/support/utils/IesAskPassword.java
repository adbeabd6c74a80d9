/*
 * Gates an action behind a numeric PIN. The caller builds it with the expected PIN and a theme,
 * optionally registers an OnCorrectPassword callback, then calls show. When OK is pressed, show
 * compares the typed text with the PIN. Without a callback, a correct PIN does nothing.
 */
package it.ies.support.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;

/**
 * Asks for a PIN in a dialog; the right one runs the callback, a wrong one shows a toast.
 */
public class IesAskPassword {

    public interface OnCorrectPassword {
        void onCorrectPassword();
    }

    private final String password;
    private final IesThemeInfo theme;
    private OnCorrectPassword onCorrectPassword;

    public IesAskPassword(String password, IesThemeInfo theme) {
        this.password = password;
        this.theme = theme;
    }

    public void setOnCorrectPassword(OnCorrectPassword onCorrectPassword) {
        this.onCorrectPassword = onCorrectPassword;
    }

    public void show(Activity activity) {
        EditText input = new EditText(activity);
        // The number class with the password variation gives a digit keyboard and masks what is
        // typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(activity, theme.getDialogTheme())
                .setTitle("Inserire il PIN")
                .setView(input)
                .setNegativeButton("Annulla", null)
                .setPositiveButton("OK", (d, which) -> {
                    // Exact string comparison, so leading zeros count: "0123" does not match
                    // "123".
                    if (input.getText().toString().equals(password)) {
                        // The callback field is read at click time, so a callback set after show()
                        // still applies.
                        if (onCorrectPassword != null) onCorrectPassword.onCorrectPassword();
                    } else {
                        IesToast.ShowIesToast(activity, "PIN errato", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
        theme.getDialogDivider(dialog, activity);
    }
}
