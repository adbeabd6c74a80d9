/*
 * Configures the inherited FallActivity screen for the SHAKE module by assigning its type and
 * title fields in the constructor.
 */
package it.ies.appmanager;

/**
 * Screen that turns the "SHAKE" module on or off through a stored flag: FallActivity's screen for
 * type SHAKE.
 */
public class ShakeActivity extends FallActivity {

    public ShakeActivity() {
        type = "SHAKE";
        title = "Gestione Modulo Shake";
    }
}
