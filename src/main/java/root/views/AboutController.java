package root.views;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.web.WebView;

import root.MainApplication;

/**
 * Controlador de la pantalla 'about'
 */
public class AboutController implements Initializable{
	 
	//Aplicación Principal
	private MainApplication mainApp;
	
	//Variables FXML
	@FXML private WebView wvAbout;
	@FXML private Button btnAccept;
	 
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Se carga el fichero html para escribirlo en la vista 
        URL url = this.getClass().getResource("/about.html");
        // The page is read from the classpath root and passed as an external URL string, so the
        // WebView can load it from a directory or from inside a jar.
        wvAbout.getEngine().load(url.toExternalForm());
	}
	
	/**
	 * Metodo que registra la clase Main
	 * @param mainApp aplicación principal
	 */
	public void setMainApp(MainApplication mainApp) {
		this.mainApp = mainApp;
	}
	
	/**
	 * Vuelve al menú principal 
	 */
	@FXML private void aceptAbout() {
		// Needs setMainApp to have been called first.
		mainApp.showMainScene();		
	}
	
}
