/*
 * A footer bar with an OK and a Cancel button that forwards clicks to a registered watcher. init
 * inflates the layout, finds both buttons, tags them and makes this view their click listener.
 * setTextButton stores the labels and, once the buttons exist, shows, hides and weights them.
 * onClick tells the buttons apart by tag and, when a watcher is set, calls okButtonClicked or
 * cancelButtonClicked.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import it.ies.mdbdroid.R;

public class IesButtonFooter extends LinearLayout implements View.OnClickListener {

    private Button buttonOk, buttonCancel;

    private String buttonOkText;
    private String buttoCancelText;
    /**
     * Records that setTextButton ran, so a later init call can reapply the stored labels to the
     * freshly inflated buttons.
     */
    private boolean buttonTextSetted;
    private IesBottonButtonWatcher mButtonWatcher;

    public IesButtonFooter(Context context) {
        super(context);
        init(context);
    }

    public IesButtonFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public IesButtonFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    public IesButtonFooter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context);
    }

    /**
     * Init of objects.
     * 
     * @param context
     */
    public void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.ies_button_footer, this, true);
        buttonCancel = (Button) view.findViewById(R.id.buttonFooterCancel);
        buttonOk = (Button) view.findViewById(R.id.buttonFooterOk);
        buttonOk.setTag("OK_BUTTON");

        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonCancel.setTag("CANCEL_BUTTON");
        // Inside a constructor this flag is still false, so labels are applied here only when init
        // is called again after setTextButton.
        if (buttonTextSetted) {
            setTextButton(buttonOkText, buttoCancelText);
        }
    }
    // ---------------------- METHODS ----------------------- //

    /**
     * Set the text of button, or nothing if not setted by caller
     */
    public void setTextButton(String buttonOk, String buttoCancel) {
        this.buttonOkText = buttonOk;
        this.buttoCancelText = buttoCancel;
        buttonTextSetted = true;
        // Labels given before the buttons exist are only stored; init applies them later through
        // the flag set above.
        if (this.buttonOk == null || this.buttonCancel == null)
            return;

        // A non-null label shows its button with weight 0.5, so two labels split the bar into
        // equal halves; a null label hides that button with GONE.
        if (this.buttonOkText != null) {
            this.buttonOk.setVisibility(View.VISIBLE);
            this.buttonOk.setText(this.buttonOkText);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, 0.5f);
            this.buttonOk.setLayoutParams(lp);
        } else {// hide button
            this.buttonOk.setVisibility(View.GONE);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, 1f);
            buttonCancel.setLayoutParams(lp);
        }
        if (this.buttoCancelText != null) {
            buttonCancel.setVisibility(View.VISIBLE);
            this.buttonCancel.setText(this.buttoCancelText);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, 0.5f);
            buttonCancel.setLayoutParams(lp);
        } else {
            buttonCancel.setVisibility(View.GONE);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, 1f);
            this.buttonOk.setLayoutParams(lp);
        }

    }

    /**
     * Disables both buttons, so neither sends clicks to the watcher; like the method below it
     * needs init to have found the buttons.
     */
    public void DisableButton() {
        buttonOk.setEnabled(false);
        buttonCancel.setEnabled(false);
    }

    public void DisableButtonOK() {
        buttonOk.setEnabled(false);
    }

    public void setIesBottonButtonWatcher(IesBottonButtonWatcher watcher) {
        mButtonWatcher = watcher;
    }
    // ---------------------- EVENT HANDLING ------------------- //

    @Override
    public void onClick(View v) {

        // Only the two buttons register this listener, so the tag is one of the two strings set in
        // init; any tag other than the OK tag is handled as Cancel.
        String senderTag = (String) v.getTag();

        if (senderTag.equals("OK_BUTTON")) {
            if (mButtonWatcher != null) {
                mButtonWatcher.okButtonClicked();
            }
        } else {
            if (mButtonWatcher != null) {
                // Cancel always reports -1 as the button id.
                mButtonWatcher.cancelButtonClicked(-1);
            }
        }
    }

    // ---------------------- INTERFACE DEFINITIONS ------------------- //

    public interface IesBottonButtonWatcher {
        void okButtonClicked();

        void cancelButtonClicked(int buttonId);

    }

}
