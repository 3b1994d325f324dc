/*
 * Shows and edits per-user settings kept in the user-root Preferences node: the signed-in user
 * name, the "ceros" flag and a text encoding choice. initialize copies stored values into the
 * controls, using defaults when a key is absent, and each control handler writes its change back
 * at once. setMainApp must be called before the session or accept buttons are used.
 */
package root.views;

import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import root.MainApplication;
import root.common.Logic;

public class ConfigurationMenuController {

    @FXML
    private Label lblUserName;

    @FXML
    private Button btnCloseSesion;

    @FXML
    private Button btnAccept;

    @FXML
    private CheckBox cbCeros;

    @FXML
    private ComboBox<String> cbEncoding;

    private MainApplication mainApp;

    /**
     * These display labels are also the values stored under "encode".
     */
    ObservableList<String> encodingList = FXCollections.observableArrayList(
            "Unicode (UTF-8)", "Western Europe (ISO-8859-1)",
            "ANSI (ASCII)", "US ANSI (US-ASCII)",
            "Simplified Chinese (GBK)", "Unicode(UTF-16)",
            "Unicode (UTF-16BE)", "Unicode (UTF-16LE)");

    public Logic logic = Logic.getInstance();

    public Preferences prefs = Preferences.userRoot();

    @FXML
    public void initialize(){
        lblUserName.setText(prefs.get("user", ""));
        // Defaults to selected when the preference was never written.
        cbCeros.setSelected(prefs.getBoolean("ceros", true));
        cbEncoding.setItems(encodingList);
        cbEncoding.setValue(prefs.get("encode", "Unicode (UTF-8)"));

    }
    //Is called by the main application to give a reference back to itself
    public void setMainApp(MainApplication mainApp) { this.mainApp=mainApp; }

    /**
     * Handles the close session button
     */
    @FXML
    private void endSession(){ mainApp.endSession(false); }

    /**
     * Handles the accept button
     */
    @FXML
    private void acceptConfig(){
        // Choices were already stored by the control handlers, so accepting only changes scene.
        mainApp.showMainScene();
    }

    /**
     * Handles the checkBox event
     */
    @FXML
    private void handleActionCheckBox(){
        prefs.putBoolean("ceros", cbCeros.isSelected());
    }

    /**
     * Handles the comboBox event
     */
    @FXML
    private void handleActionComboBox(){
        prefs.put("encode", cbEncoding.getValue());
        // Stores the code that logic.getCode maps the chosen label to under "code", beside the
        // label kept under "encode".
        String code = logic.getCode(prefs.get("encode", "Unicode (UTF-8)"));
        prefs.put("code", code);

    }
}
