package root.views;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;

import java.math.BigInteger;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.converter.IntegerStringConverter;

import root.MainApplication;
import root.common.CreateNotebookTask;
import root.common.Logic;

/**
 * Controller for the basic creation form: a notebook name, a base note name and a note count are
 * checked, confirmed where needed, then handed to a CreateNotebookTask.
 */
public class BasicMenuController {

    public Logic logic = Logic.getInstance();

    @FXML
    private Button btnCancelB;

    @FXML
    private Button btnCreateNotebookB;

    @FXML
    private TextField txtNotebookNameB;

    @FXML
    private TextField txtNoteNameB;

    @FXML
    private Spinner<Integer> spnNumberGroupsB;

    private MainApplication mainApp;

    // Value for major warning
    private Integer maxValue = 1000;

    // Value to warn the user once again
    private Integer midValue = 200;

    /**
     * Holds counts from 0 to maxValue (1000), starting at 0.
     */
    private SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, maxValue, 0);

    //Is called by the main application to give a reference back to itself
    public void setMainApp(MainApplication mainApp) { this.mainApp=mainApp; }

    @FXML
    public void initialize(){

        // create a value factory to make the Spinner work when we have textField values
        spnNumberGroupsB.setValueFactory(valueFactory);
        spnNumberGroupsB.setEditable(true);
        // Copies every edit of the editor text into the value factory at once, so getValue matches
        // the typed text without pressing Enter; an empty editor counts as 0.
        spnNumberGroupsB.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            String text = spnNumberGroupsB.getEditor().getText();
            if (!text.equals("")) {
                // Digits past the int range count as the largest int; the factory lowers it to maxValue.
                Integer value = new BigInteger(text).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
                valueFactory.setValue(value);
            } else {
                valueFactory.setValue(0);
            }
        });

        // Refuses any edit whose resulting text contains a non-digit, so the listener above only
        // parses digits or empty text, and a minus sign can never be typed.
        UnaryOperator<TextFormatter.Change> filter = new UnaryOperator<TextFormatter.Change>() {
            @Override
            public TextFormatter.Change apply(TextFormatter.Change t) {
                String newText = t.getControlNewText();
                if (newText.matches("[0-9]*")) {
                    return t;
                }
                return null;
            }
        };

        // restrict that the user just only enter numbers in the textField of the Spinner
        TextFormatter<Integer> integerFormatter = new TextFormatter<>(new IntegerStringConverter(), 0, filter);
        spnNumberGroupsB.getEditor().setTextFormatter(integerFormatter);

        // add a listener to warn the user when their entered value is greater than maxValue
        valueFactory.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue > maxValue) {
                logic.showMessage("warning","Límite de notas excedido","El número de notas es demasiado elevado",
                        "No puedes introducir valores mayores que " + maxValue);
            }
        });

    }

    /**
     * Handles the cancel button event
     */
    @FXML
    private void handleCancelBasic(){ mainApp.showMainMenu(); }

    /**
     * Handles the create button event, saving the changes and creating the notebook
     */
    @FXML
    private void handleCreateBasic(){

        String notebookName = txtNotebookNameB.getText().trim();
        String noteBasicName = txtNoteNameB.getText().replaceAll("^\\s+",""); // ^\\s+  to remove the leading whitespaces from my string(The + is for matching one or more of the space characters. )

        // A failed read leaves -1, which fails the numberGroups <= 0 rule below, so nothing is
        // created.
        int numberGroups;

        // if the user press the button create but the spinner don't have a number set
        try{
            numberGroups = spnNumberGroupsB.getValue();
        } catch (Exception e){
            logic.showMessage("warning", "Información incorrecta","El número de grupos introducido no es correcto",
                    "Por favor introduzca un valor numérico y superior a 0");
            numberGroups = -1;
        }

        // Rules are tested in order and only the first failing one is reported, so an empty
        // notebook name hides a too-long note name. Note names are the base name plus a number:
        // with 250 notes the number adds 3 characters, so a 253-character base name gives 256 and
        // is rejected.
        try {

            // empty notebookName or noteBasicName or the notebook or the notes names are too long
            // or numberGroups are not greater than 0
            if(notebookName.isEmpty() || notebookName.length() > 100 || noteBasicName.isEmpty() ||
                    noteBasicName.length() + String.valueOf(numberGroups).length() > 255 || numberGroups <= 0) {

                // if the notebook name is empty
                if (notebookName.isEmpty()) {
                    logic.showMessage("information", "Por favor, complete los campos requeridos", "Tiene información necesaria sin completar",
                            "Debe rellenar el campo de nombre de la libreta");
                } else if (noteBasicName.isEmpty()) { // if the note basic name is empty
                    logic.showMessage("information","Por favor, complete los campos requeridos","Tiene información necesaria sin completar",
                            "Debe rellenar el campo de nombre básico de las notas");
                } else if(notebookName.length() > 100) { // length of the notebook name > 100
                    logic.showMessage("warning","La libreta tiene un nombre demasiado largo","No es posible crear una libreta con un nombre de esa longitud",
                            "Edite el nombre de su libreta tomando una longitud inferior a 100 carácteres.");
                }
                else if(noteBasicName.length() + String.valueOf(numberGroups).length() > 255) { // concat lengths of notes plus the length of a number all together and check if it exceeds 255
                    logic.showMessage("warning","Las notas tienen un nombre demasiado largo","No es posible crear notas con un nombre de esa longitud",
                            "Edite el nombre de sus notas tomando una longitud inferior a 255 carácteres.");
                }
                // else they all that still remain
                else {
                    logic.showMessage("information","Por favor, complete correctamente los campos requeridos","Tiene información incorrecta",
                            "El número de notas debe ser superior a 0");
                }

            } else { // entered the right data

                // Returns the guid of an existing notebook with this name, or null if there is
                // none; a non-null guid makes the task add notes to that notebook. This call can
                // throw the EDAM and Thrift exceptions caught below.
                String guid = logic.checkNotebookName(notebookName);

                // the notebook name entered already exists (guid != null) and the notes number is superior to midValue
                if (guid != null && numberGroups > midValue) {

                    // Both dialogs must be accepted, existing notebook first and large count
                    // second; declining either one creates nothing.
                    Optional<ButtonType> reply = logic.showConfirmationMessage("¿Desea continuar?","Ya existe una libreta con el nombre introducido",
                            "¿Desea añadir las notas a esta libreta existente?");

                    // the user accept add new notes to the existing notebook
                    if (reply.get() == ButtonType.OK){
                        Optional<ButtonType> reply2 = logic.showConfirmationMessage("¿Desea continuar?","Ha introducido un número de notas muy elevado",
                                "El número de notas es superior a " + midValue + ", ¿desea crearlas igualmente?");
                        // wants to create a lot of notes
                        if (reply2.get() == ButtonType.OK){
                            createNotebook(notebookName,noteBasicName,numberGroups,guid);
                        }
                    }

                } // the notebook name entered already exists (guid != null) and the notes number is NOT superior to midValue
                  else if (guid != null){

                    Optional<ButtonType> reply = logic.showConfirmationMessage("¿Desea continuar?","Ya existe una libreta con el nombre introducido",
                            "¿Desea añadir las notas a esta libreta existente?");

                    if (reply.get() == ButtonType.OK)
                        createNotebook(notebookName,noteBasicName,numberGroups,guid);

                } // the notes number is superior to midValue and the notebook doesn't exist already
                  else if (numberGroups > midValue){

                    Optional<ButtonType> reply = logic.showConfirmationMessage("¿Desea continuar?","Ha introducido un número de notas muy elevado",
                            "El número de notas es superior a " + midValue + ", ¿desea crearlas igualmente?");
                    if (reply.get() == ButtonType.OK){
                        createNotebook(notebookName,noteBasicName,numberGroups,guid);
                    }

                } // the notes number is NOT superior to midValue and the notebook doesn't exist already
                  else {
                    // A new name with at most midValue notes needs no confirmation; guid is null
                    // here, so a new notebook is created.
                    createNotebook(notebookName,noteBasicName,numberGroups,guid);
                }
            }
        } catch (EDAMUserException e) {

            // catch the error codes with switch sentence
            switch (e.getErrorCode()) {
                // Invalid or expired authentication ends the session; any other user error code is
                // shown.
                case INVALID_AUTH:
                    // code is invalid authentication
                    logic.showMessage("error", "Su token de autentificación es inválido", null,
                            "No se ha podido realizar la operación ya que su autentificación es incorrecta");
                    mainApp.endSession(true);
                    break;

                case AUTH_EXPIRED:
                    // code is expired token
                    logic.showMessage("error", "Su token ha expirado", null,
                            "No se ha podido realizar la operación ya que su tiempo de sesión ha expirado");
                    mainApp.endSession(true);
                    break;

                default:
                    logic.showServerError("Error durante la creación de notas", e.getErrorCode());
                    e.printStackTrace();
                    break;
            }
        } catch (EDAMSystemException e) {
            logic.showServerError("Error durante la creación de notas", e.getErrorCode());
            e.printStackTrace();
        } catch (TException e) {
            // TException is reported as a connection problem with the server.
            logic.showMessage("error","Error durante la creación de notas","Por favor, revise su conexión a internet",
                    "No ha sido posible conectar con el servidor. Por favor, revise que su ordenador está conectado a la red");
        }
    }

    /**
     * To create a Task, show a ProgressWindow and start a new Thread
     * @param notebookName: the name of the notebook that you want to create
     * @param noteBasicName: the basic name of the notes
     * @param numberGroups: the number of notes that you want to create
     * @param guid: the guid of the notebook if it already exists, otherwise guid will be null
     */
    private void createNotebook(String notebookName, String noteBasicName, int numberGroups, String guid) {
        // The task runs on its own thread so the form stays responsive; the progress window
        // receives the task before the thread starts.
        CreateNotebookTask task = new CreateNotebookTask(notebookName, noteBasicName, numberGroups, guid);
        mainApp.showProgressWindow(task, "basic");
        new Thread(task).start();
    }

    /**
     * Clear the notebook and notes name texts and leave the spinner with a 0 value
     */
    public void resetData() {
        txtNotebookNameB.setText("");
        txtNoteNameB.setText("");
        spnNumberGroupsB.getValueFactory().setValue(0);
    }

}
