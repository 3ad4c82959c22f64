package callanex;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class CallaNexApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        show(new CallaNexView(this));
    }

    /**
     * A convenient static getter for the application instance.
     */
    public static CallaNexApp getApplication() {
        return Application.getInstance(CallaNexApp.class);
    }

    public static void main(String[] args) {
        launch(CallaNexApp.class, args);
    }
}
