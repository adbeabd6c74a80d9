package it.ies.appmanager;

/**
 * Define the interface for base activity in order to communicate
 */
public interface SEToolInterface {
    // Message types
    int MESSAGE_STATE_CHANGE = 1;
    /**
     * Each message type needs its own value; two equal codes could not be told apart by whoever
     * receives them.
     */
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;

    // Key names
    String DEVICE_NAME = "device_name";
    String TOAST = "toast";

    /**
     * New Data Available
     */
    void newDataAvailable();

    /**
     * New device Found
     */
    void newSearchAvailable();

    /**
     * Ricerca finita
     */
    void Ricerca_Conclusa();

    /**
     * Check if an Activity is visible
     * @return True if the activity is visible
     */
    boolean isVisible();
}
