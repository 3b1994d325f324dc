package root.views;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.stage.Stage;

import root.MainApplication;
import root.common.CreateNotebookTask;
import root.common.Logic;

/**
 * @Description: Clase que crea la ventana de progreso.
 * 
 */
public class ProgressWindowController implements Initializable {

    @FXML
    private ProgressBar pb;
    @FXML
    private ProgressIndicator pi;
    
    @FXML
    private Label lblMsgProgress;
    
    @FXML
    private Button btnCancelTask;
    
    @FXML
    private Button btnAcceptTask;
    
    private MainApplication mainApp;
    
    private ReadOnlyDoubleProperty progress;
    
    private ReadOnlyStringProperty message;
    
    private Stage stage;
    
    private CreateNotebookTask task;
    
    // Logica de la aplicacion
    public Logic logic = Logic.getInstance();

    /**
     * Constructor.
     * @param task 
     */
    public ProgressWindowController(CreateNotebookTask task) {
        // The task's properties are captured here so initialize can bind to them. The task must
        // exist before the view is loaded.
        this.task = task;
        progress = task.progressProperty();
        message = task.messageProperty();
    }    
    
    /**
     * Establece la aplicación principal.
     * @param mainApp 
     */
    public void setMainApp(MainApplication mainApp) {
        this.mainApp = mainApp;
    }   
    
    /**
     * Inicializa la ventana, con lo que ha de cargar y lo que ha de poner.
     * @param location
     * @param resources 
     */
    @Override    
    public void initialize(URL location, ResourceBundle resources) {
        //Estilos
        pb.setStyle("-fx-accent: green");
        pi.setStyle("-fx-accent: green");
        
        // While bound, the label and both progress controls follow the task and cannot be set
        // directly.
        lblMsgProgress.textProperty().bind(message);
        pb.progressProperty().bind(progress);
        pi.progressProperty().bind(progress);
    }  
    
    /**
     * Cancela la tarea.
     */
    @FXML
    private void handleCancelCreation() {
        // Cancelling leaves the window open; it is closed through the accept button once
        // finishProgress has run.
        task.cancel();
    }
    
    /**
     * Cierra la ventana.
     */
    @FXML
    private void handleAcceptCreation() {
        closeStage();
    }   
    
    /**
     * Oculta el botón de cancelar y muestra el de aceptar.
     * Es llamado cuando acaba el progreso.
     */
    public void finishProgress(){
        // Each button is hidden and disabled, or shown and enabled, so only one is usable at a
        // time.
        btnCancelTask.setVisible(false);
        btnCancelTask.setDisable(true);
        btnAcceptTask.setDisable(false);
        btnAcceptTask.setVisible(true);
    }
    
    /**
     * Cierra la ventana.
     */
    public void closeStage(){
        // The stage is found through the cancel button, which stays in the scene even after it is
        // hidden.
        stage = (Stage) btnCancelTask.getScene().getWindow();
        stage.close();
    }
    
}
