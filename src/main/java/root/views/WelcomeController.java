package root.views;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import root.MainApplication;

/**
 * @Description: Controlador de Welcome.fxml.
 *
 */
public class WelcomeController {
    
    private MainApplication mainApp;
    
    @FXML
    private Button btnInit;
    
    /**
     * Establece la aplicación principal.
     * @param mainApp 
     */ 
    public void setMainApp(MainApplication mainApp) {
        this.mainApp = mainApp;
    }
    
    /**
     * Acción llevada a cabo cuando el usuario pulsa "Comenzar".
     */
    @FXML
    private void Initiate() {
        // Requires setMainApp to have been called first; the main application starts the session.
        mainApp.initSession();
    }
}
