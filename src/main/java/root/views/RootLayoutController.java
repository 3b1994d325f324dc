package root.views;

import javafx.fxml.FXML;
import javafx.scene.control.MenuItem;

import root.MainApplication;
import root.common.Logic;

/**
 * @Description: Controlador del layout.
 *
 */
public class RootLayoutController {
    
    // Lógica de la aplicación
    public Logic logic = Logic.getInstance();

    /**
     * Every menu handler delegates to this, so setMainApp must be called before any menu item is
     * used.
     */
    private MainApplication mainApp;
    
    @FXML
    private MenuItem btnConfiguration;
    @FXML
    private MenuItem btnEndSession;
    @FXML
    private MenuItem btnAbout;
    @FXML
    private MenuItem btnTutorial;
    
    /**
     * Establece la aplicación principal.
     * @param mainApp 
     */
    public void setMainApp(MainApplication mainApp) {
        this.mainApp = mainApp;
    }
    /**
     * Acción llevada a cabo cuando el usuario pulsa "Cerrar sesión".
     */
    @FXML
    private void endSession(){
        // Delegates session closing to the main application with the flag set to false.
        mainApp.endSession(false);
    }
    
    /**
     * Acción llevada a cabo cuando el usuario pulsa "Configuración".
     */
    @FXML
    private void handleConfiguration(){
        mainApp.showConfiguration();
    }
    
    /**
     * Acción llevada a cabo cuando el usuario pulsa "Información".
     */
    @FXML
    private void handleAbout(){
        mainApp.showAbout();
    }
    
    /**
     * Acción llevada a cabo cuando el usuario pulsa "Tutorial".
     */
    @FXML
    private void handleTutorial(){
        mainApp.showTutorial();
    }    
}
