package root.views;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import root.MainApplication;

/**
 * The MainMenuController class displays the main window, that contains the
 * buttons to start the creation of notes and displays the non-public fields of
 * this class, so it can be seen from the FXML-file.
 */

public class MainMenuController {
	@FXML
	private Button btnCreateBasic;
	@FXML
	private Button btnCreateElegant;
	@FXML
	private Button btnCreateAdvanced;

	/**
	 * Set through setMainApp; the handlers use it without a null check.
	 */
	private MainApplication mainApp;

	/**
	 * Method to set the mainApp from where this controller is going to work.
	 * 
	 * @param mainApp
	 */
	public void setMainApp(MainApplication mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * Handler for the basic notes button.
	 */
	@FXML
	private void handleCreateBasic() {

		mainApp.showCreateBasicNotes();
	}

	/**
	 * Handler for the elegant notes button.
	 */
	@FXML
	private void handleCreateElegant() {

		// The elegant and advanced views are opened with an argument, and the main menu passes
		// null.
		mainApp.showCreateElegantNotes(null);
	}

	/**
	 * Handler for the advanced notes button.
	 */
	@FXML
	private void handleCreateAdvanced() {

		mainApp.showCreateAdvancedNotes(null);
	}
}
