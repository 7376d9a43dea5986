package app.ui;

/**
 * Holds a single SessionHolder instance whose sessionData string starts empty.
 */
public class SessionHolder {

    public String sessionData = "";
    public static SessionHolder instance;

    /**
     * Creates the instance on the first call, and later calls return that same object.
     */
    public static SessionHolder getInstance(){
        if (instance == null){
            instance = new SessionHolder();
        }

        return instance;
    }
}
