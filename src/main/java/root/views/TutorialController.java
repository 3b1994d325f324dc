package root.views;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.web.WebView;

import root.MainApplication;

/**
 * @Description: Controlador del tutorial.
 * 
 */
public class TutorialController implements Initializable {
    
    private MainApplication mainApp;
    
    @FXML
    private WebView wvTutorial;
    
    @FXML
    private Button btnAccept;

    // Carga el tutorial en el navegador
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The leading slash resolves from the classpath root. A missing resource gives null and
        // fails on the next line.
        URL url = this.getClass().getResource("/tutorial.html");
        
        // Loads the resource's external-form URL, which also works when it sits inside a jar.
        wvTutorial.getEngine().load(url.toExternalForm());
    }
    
    /**
     * Establece la aplicación principal.
     * @param mainApp 
     */
    public void setMainApp(MainApplication mainApp) {
        this.mainApp = mainApp;
    }  
    
    /**
     * Accion llevada a cabo cuando el usuario pulsa "Aceptar".
     */
    @FXML
    private void aceptTutorial() {
        mainApp.showMainScene();
    }
    
}
