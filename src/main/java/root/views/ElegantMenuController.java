package root.views;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.converter.IntegerStringConverter;

import root.MainApplication;
import root.common.CreateNotebookTask;
import root.common.Logic;

/**
 * Controller for the elegant notes form. The text area content is wrapped in an ENML document, and
 * the spinner count is bounded by maxValue and checked against midValue.
 */
public class ElegantMenuController {

	@FXML
	private Button btnEditorE;
	@FXML
	private Button btnLoadTemplateE;
	@FXML
	private TextField txtNotebookNameE;
	@FXML
	private TextField txtNoteNameE;

	@FXML
	private Button btnSaveTemplateE;
	@FXML
	private Button btnCreateNotebookE;
	@FXML
	private Button btnCancelE;
	@FXML
	private TextArea taContent;
	@FXML
	private Label lblTxtE;
	@FXML
	private Spinner<Integer> spnNumberGroupsE;

	private MainApplication mainApp;
	public Logic logic = Logic.getInstance();
	/**
	 * The header and finalTemp enclose the text area content as typed. So totalContent is the
	 * header, then the user text, then the closing en-note tag.
	 */
	final static String headerTemp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" + "<en-note>";
	final static String finalTemp = "</en-note>";

	/**
	 * Upper bound of the spinner range. It is also quoted in the warning shown when the limit is
	 * exceeded.
	 */
	private Integer maxValue = 1000;
	/**
	 * Counts above this need an extra confirmation before notes are created. It does not reject
	 * them.
	 */
	private Integer midValue = 200;
	/**
	 * The range is 0 to maxValue and the initial value is 0.
	 */
	private SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, maxValue,
			0);

	/**
	 * Method to set the mainApp from where this controller is going to work.
	 * 
	 * @param mainApp
	 */
	public void setMainApp(MainApplication mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * Method that is called after the FXML has been loaded.
	 * 
	 */
	@FXML
	public void initialize() {

		spnNumberGroupsE.setValueFactory(valueFactory);
		spnNumberGroupsE.setEditable(true);
		// Pushes every edit straight into the value factory, so getValue() reflects typed text
		// without a commit. The filter below admits only digits, so the text is a digit string or
		// empty, and empty maps to 0.
		spnNumberGroupsE.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
			String text = spnNumberGroupsE.getEditor().getText();

			if (!text.equals("")) {
				// Digits past the int range count as the largest int; the factory lowers it to maxValue.
				Integer value = new BigInteger(text).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
				valueFactory.setValue(value);
			} else {
				valueFactory.setValue(0);
			}
		});

		// Rejects any change whose resulting text contains a non-digit, including a minus sign.
		// Returning null drops the change and the editor keeps its previous text.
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
		TextFormatter<Integer> integerFormatter = new TextFormatter<>(new IntegerStringConverter(), 0, filter);
		spnNumberGroupsE.getEditor().setTextFormatter(integerFormatter);

		// The value factory clamps values above the maximum, so the rejected value shows up as the old value
		valueFactory.valueProperty().addListener((obs, oldValue, newValue) -> {

			if (oldValue > maxValue) {
				logic.showMessage("warning", "Límite de notas excedido", "El número de notas es demasiado elevado",
						"No puedes introducir valores mayores que " + maxValue);
			}
		});

	}

	/**
	 * Handler for the cancel button. Returning to the main menu
	 */
	@FXML
	private void handleCancelElegant() {

		logic.resetResources();
		mainApp.showMainMenu();

	}

	/**
	 * Handler for the editor button.
	 */
	@FXML
	private void handleEditorElegant() {

		// When logic holds resources, the editor is opened only after the user confirms with OK.
		if (!logic.resourcesIsEmpty()) {

			Optional<ButtonType> reply = logic.showConfirmationMessage("¿Desea continuar?",
					"Si continua las imágenes se perderán",
					"El editor no puede cargar las imágenes anteriormente insertadas, por lo que si modifica la plantilla deberá volver a insertar las imágenes de nuevo");

			if (reply.get() == ButtonType.OK) {
				mainApp.openEditor("elegant", this.getData());
			}
		} else {

			mainApp.openEditor("elegant", this.getData());
		}
	}

	/**
	 * Handler for the create notebook button.
	 */
	@FXML
	private void handleCreateElegant() {

		// The notebook name is trimmed at both ends, but the note name loses only leading
		// whitespace. getData applies the same rules.
		String notebookName = txtNotebookNameE.getText().trim();
		String noteBasicName = txtNoteNameE.getText().replaceAll("^\\s+", "");
		int numberGroups;

		try {

			// If reading the value fails, -1 is used. That fails the numberGroups > 0 check, so
			// nothing is created.
			numberGroups = spnNumberGroupsE.getValue();
		} catch (Exception e) {

			logic.showMessage("warning", "Información incorrecta", "El número de grupos introducido no es correcto",
					"Por favor introduzca un valor numérico y superior a 0");
			numberGroups = -1;
		}
		try {

			String noteContent = taContent.getText();
			String totalContent = headerTemp + noteContent + finalTemp;
			System.out.println(totalContent);

			// Notebook name must be 1 to 100 chars. The note name length plus the digits of the
			// count must not exceed 255; for example, a 252-char name with 1000 notes gives 252 +
			// 4 = 256 and is rejected.
			if (!notebookName.isEmpty() && notebookName.length() <= 100 && !noteBasicName.isEmpty()
					&& (noteBasicName.length() + String.valueOf(numberGroups).length() <= 255)
					&& !noteContent.isEmpty() && numberGroups > 0) {

				// Returns the guid of an existing notebook with this name, or null. A guid means
				// the notes go into that notebook.
				String guid = logic.checkNotebookName(notebookName);

				// Both confirmations are asked in sequence, and notes are created only if both are
				// answered OK.
				if (guid != null && numberGroups > midValue) {

					Optional<ButtonType> reply = logic.showConfirmationMessage("¿Desea continuar?",
							"Ya existe una libreta con el nombre introducido",
							"¿Desea añadir las notas a esta libreta existente?");
					if (reply.get() == ButtonType.OK) {

						Optional<ButtonType> reply2 = logic.showConfirmationMessage("¿Desea continuar?",
								"Ha introducido un número de notas muy elevado",
								"El número de notas es superior a " + midValue + ", ¿desea crearlas igualmente?");
						if (reply2.get() == ButtonType.OK) {

							createNotebook(notebookName, noteBasicName, numberGroups, totalContent, guid);
						}
					}
				} else if (guid != null) {

					Optional<ButtonType> reply = logic.showConfirmationMessage("¿Desea continuar?",
							"Ya existe una libreta con el nombre introducido",
							"¿Desea añadir las notas a esta libreta existente?");
					if (reply.get() == ButtonType.OK) {

						createNotebook(notebookName, noteBasicName, numberGroups, totalContent, guid);
					}

				} else if (numberGroups > midValue) {

					Optional<ButtonType> reply = logic.showConfirmationMessage("¿Desea continuar?",
							"Ha introducido un número de notas muy elevado",
							"El número de notas es superior a " + midValue + ", ¿desea crearlas igualmente?");
					if (reply.get() == ButtonType.OK) {

						createNotebook(notebookName, noteBasicName, numberGroups, totalContent, guid);
					}

				} else {
					createNotebook(notebookName, noteBasicName, numberGroups, totalContent, guid);
				}
			} else {
				// Messages follow the same order as the checks above. The final branch is reached
				// only when the count is 0 or less.
				if (notebookName.isEmpty()) {

					logic.showMessage("information", "Por favor, complete los campos requeridos",
							"Tiene información necesaria sin completar", "Debe rellenar el campo de nombre de la libreta.");
				} else if (noteBasicName.isEmpty()) {

					logic.showMessage("information", "Por favor, complete los campos requeridos",
							"Tiene información necesaria sin completar",
							"Debe rellenar el campo de nombre básico de las notas.");
				} else if (taContent.getText().isEmpty()) {

					logic.showMessage("information", "Por favor, seleccione un fichero",
							"Tiene información necesaria sin completar",
							"Debe seleccionar un fichero o introducir contenido para crear este tipo de notas.\n"
									+ "Si desea crear una nota sin contenido, hágalo desde notas básicas.");
				} else if (notebookName.length() > 100) {

					logic.showMessage("warning", "La libreta tiene un nombre demasiado largo",
							"No es posible crear una libreta con un nombre de esa longitud",
							"Edite el nombre de su libreta tomando una longitud inferior a 100 carácteres.");
				} else if (noteBasicName.length() + String.valueOf(numberGroups).length() > 255) {

					logic.showMessage("warning", "Las notas tienen un nombre demasiado largo",
							"No es posible crear notas con un nombre de esa longitud",
							"Edite el nombre de sus notas tomando una longitud inferior a 255 carácteres.");
				} else {

					logic.showMessage("information", "Por favor, complete correctamente los campos requeridos",
							"Tiene información incorrecta", "El número de notas debe ser superior a 0");
				}
			}

		} catch (EDAMUserException e) {
			// Invalid or expired authentication ends the session; other user error codes are
			// shown.
			switch (e.getErrorCode()) {
			case INVALID_AUTH:
				logic.showMessage("error", "Su token de autentificación es inválido", null,
						"No se ha podido realizar la operación ya que su autentificación es incorrecta");
				mainApp.endSession(true);
				break;
			case AUTH_EXPIRED:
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
			logic.showMessage("error", "Error durante la creación de notas", "Por favor, revise su conexión a internet",
					"No ha sido posible conectar con el servidor. Por favor, revise que su ordenador"
							+ " está conectado a la red");
		}
	}

	/**
	 * Handler for the load template button.
	 */
	@FXML
	private void handleLoadTemplate() {

		logic.loadTemplate(lblTxtE, taContent, mainApp.getPrimaryStage());

	}

	/**
	 * Handler for the save template button.
	 */
	@FXML
	private void handleSaveTemplate() {

		Boolean saved = logic.saveTemplate(lblTxtE, taContent.getText(), mainApp.getPrimaryStage());

		// The button stays disabled after saving until handleActionTA re-enables it.
		if (saved) {
			btnSaveTemplateE.setDisable(true);
		}
	}

	/**
	 * Enables the save template button only when the content can be saved.
	 */
	@FXML
	private void handleActionTA() {

		Boolean save = logic.checkTextTemplate(taContent.getText(), "content");

		if (save) {
			btnSaveTemplateE.setDisable(false);
		} else {
			btnSaveTemplateE.setDisable(true);
		}
	}

	/**
	 * Method to initialize all the data when returning from the editor.
	 * 
	 * @param fields contains the data obtained from the editor or the data
	 *               initialized in resetData()
	 */
	public void initData(Map<String, String> fields) {
		txtNotebookNameE.setText(fields.get("notebookName"));
		txtNoteNameE.setText(fields.get("noteName"));
		// numberGroups must be an integer string; getData writes it with toString, so the round
		// trip parses.
		spnNumberGroupsE.getValueFactory().setValue(Integer.parseInt(fields.get("numberGroups")));
		lblTxtE.setText(fields.get("lblContent"));
		taContent.setText(fields.get("content"));
		// Only the exact string "false" enables the button. Any other value leaves its current
		// state.
		if ("false".equals(fields.get("saveDisabled"))) {
			btnSaveTemplateE.setDisable(false);
		}
	}

	/**
	 * Method to get the data from the editor fields.
	 * 
	 * @return a map that contains the data of the editor
	 */
	public Map<String, String> getData() {
		Map<String, String> fields = new HashMap<>();

		fields.put("notebookName", txtNotebookNameE.getText().trim());
		fields.put("noteName", txtNoteNameE.getText().replaceAll("^\\s+", ""));
		fields.put("numberGroups", spnNumberGroupsE.getValue().toString());
		fields.put("lblContent", lblTxtE.getText().trim());
		fields.put("content", taContent.getText());
		// Stored as "true" or "false" for initData to read back.
		fields.put("saveDisabled", btnSaveTemplateE.disabledProperty().getValue().toString());

		return fields;
	}

	/**
	 * Method that handles the creation of notes. This method displays a progress
	 * window, for which a task is necessary.
	 * 
	 * @param notebookName:  notebook's name
	 * @param noteBasicName: basic name of each note
	 * @param numberGroups:  number of groups of note
	 * @param totalContent:  final content previously made on the editor
	 * @param guid:          if the notebook's name already exists on the
	 *                       server,this would be its guid. If not, it is "null"
	 */

	private void createNotebook(String notebookName, String noteBasicName, int numberGroups, String totalContent,
			String guid) {
		CreateNotebookTask task = new CreateNotebookTask(notebookName, noteBasicName, numberGroups, totalContent,
				guid);

		// The progress window receives the task before the thread starts running it.
		mainApp.showProgressWindow(task, "elegant");

		// Runs on a separate thread so the JavaFX thread stays free to update the progress window.
		new Thread(task).start();
	}

	/**
	 * Method that resets the data modified previously to make some changes from the
	 * editor
	 */
	public void resetData() {
		txtNotebookNameE.setText("");
		txtNoteNameE.setText("");
		spnNumberGroupsE.getValueFactory().setValue(0);
		taContent.setText("");
		lblTxtE.setText("");
		btnSaveTemplateE.setDisable(true);

	}
}
