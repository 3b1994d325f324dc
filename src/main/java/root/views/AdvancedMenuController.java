package root.views;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import root.MainApplication;
import root.common.CreateNotebookTask;
import root.common.Logic;

/**
 * Controlador de la ventana de creación de notas avanzadas
 */
public class AdvancedMenuController {
    
	// Opciones para el menu de estilo de las notas a crear
	ObservableList<String> styleList = FXCollections.observableArrayList("Básico", "Elegante");

	// Instancia principal
	private MainApplication mainApp;
	// Instancia clase que contiene la lógica de la aplicación general
	public Logic logic = Logic.getInstance();

	// Plantilla de contenido
	static final String headerTemp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>";
	static final String finalTemp = "</en-note>";

	// Almacena los nombres de los grupos a crear
	List<String> groupsNote = new ArrayList<String>();
	// Almacena el número de líneas del fichero de grupos
	int numberLines = 0;
	// Valor máximo del número de notas a crear
	private Integer maxValue = 1000;
	// Valor medio del número de notas a crear
	private Integer midValue = 200;

	// Variables FXML
	@FXML private ComboBox<String> cbStyleA;
	@FXML private Label lblTemplateA;
	@FXML private Label lblTxtA;
	@FXML private Button btnLoadTemplateA;
	@FXML private Button btnSaveTemplateA;
	@FXML private Label lblGroupsFile;
	@FXML private Button btnLoadGroupsA;
	@FXML private Button btnEditorA;
	@FXML private Button btnCancelA;
	@FXML private Button btnCreateNotebookA;
	@FXML private TextField txtNotebookNameA;
	@FXML private TextArea taContentA;
	@FXML private TextArea taGroups;
	@FXML private Button btnSaveGroups;

	/**
	 * Método que recibe la aplicación principal y la almacena en mainApp
	 * 
	 * @param mainApp instancia de la aplicación principal
	 */
	public void setMainApp(MainApplication mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * Método que inicializa los elementos de la interfaz.
	 */
	@FXML 
	private void initialize() {
		cbStyleA.setItems(styleList);
		// "Básico" is the initial style.
		cbStyleA.getSelectionModel().selectFirst();
	}

	/**
	 * Vuelve al menú principal.
	 */
	@FXML 
	private void handleCancelAdvanced() {
		// Inserted images are dropped before leaving, so they do not carry over to the next note
		// batch.
		logic.resetResources();
		mainApp.showMainMenu();
	}

	/**
	 * Abre la vista del editor de texto.
	 */
	@FXML 
	private void handleEditorAdvanced() {
		// The editor cannot reload inserted images. The user is warned only when some are stored,
		// because continuing discards them.
		if (!logic.resourcesIsEmpty()) {
			Optional<ButtonType> reply = logic.showConfirmationMessage(
					"¿Desea continuar?",
					"Si continua las imágenes se perderán",
					"El editor no puede cargar las imágenes anteriormente insertadas, por lo que si"
					+" modifica la plantilla deberá volver a insertar las imágenes de nuevo");
			if (reply.get() == ButtonType.OK) {
				mainApp.openEditor("advanced", getData());
			}
		} else {
			mainApp.openEditor("advanced", getData());
		}
	}

	/**
	 * Abre el explorador de ficheros para seleccionar un fichero html. El contenido del fichero seleccionado
	 * se carga dentro del TextArea destinado a almacenar ese contenido.
	 */
	@FXML private void handleLoadTemplate() {
		logic.loadTemplate(lblTxtA,taContentA, mainApp.getPrimaryStage());
	}
	
	/**
	 * Abre un explorador de ficheros para que el usuario seleccione una ruta destino donde guardar el contenido del
	 * TextArea en un fichero de texto.
	 */
	@FXML private void handleSaveTemplate() {
		Boolean saved = logic.saveTemplate(lblTxtA, taContentA.getText(), mainApp.getPrimaryStage());
		if(saved) btnSaveTemplateA.setDisable(true);
	}

	/**
	 * Activa el botón de guardado si el usuario ha realizado algún cambio en el contenido sin cargar ningún fichero.
	 */
	@FXML 
	private void handleActionTA() {
		// The save button follows the text on every change. It is enabled only when
		// checkTextTemplate reports content worth saving.
		Boolean save = logic.checkTextTemplate(taContentA.getText(), "content");

		if(save) btnSaveTemplateA.setDisable(false);
		else btnSaveTemplateA.setDisable(true);
	}

	/**
	 * Abre el explorador de ficheros para seleccionar un fichero txt. El contenido del fichero seleccionado
	 * se carga dentro del TextArea destinado a almacenar los grupos a crear.
	 */
	@FXML 
	private void handleLoadGroups() {
		logic.loadGroups(lblGroupsFile,taGroups, mainApp.getPrimaryStage());
	}
	
	/**
	 * Abre un explorador de ficheros para que el usuario seleccione una ruta destino donde guardar el contenido del
	 * TextArea en un fichero de texto.
	 */
	@FXML 
	private void handleSaveGroups() {
		Boolean saved = logic.saveTemplate(lblGroupsFile, taGroups.getText(), mainApp.getPrimaryStage());
		if(saved) btnSaveGroups.setDisable(true);
	}
	
	/**
	 * Activa el botón de guardado si el usuario ha realizado algún cambio en el contenido sin cargar ningún fichero.
	 */
	@FXML 
	private void handleActionTAGroups() {
		Boolean save = logic.checkTextTemplate(taGroups.getText(), "groups");

		if(save) btnSaveGroups.setDisable(false);
		else btnSaveGroups.setDisable(true);
	}

	/**
	 * Crea las notas con los grupos leídos y el contenido.
	 */
	@FXML 
	private void handleCreateAdvanced() {
		Boolean elegant = false;

		// Información de los campos rellenada por el usuario
		String notebookName = txtNotebookNameA.getText().trim();
		// The text area holds only the note body. Each note gets the ENML header and closing tag
		// wrapped around it.
		String totalContent = new StringBuilder(headerTemp).append(taContentA.getText()).append(finalTemp).toString();

		// Lectura de grupos
		groupsNote = logic.readTA(taGroups.getText());

		// Número de notas obtenidas
		numberLines = groupsNote.size();

		// Estilo de las notas
		if (cbStyleA.getValue() == "Elegante") elegant = true;

		try {
			// Creation goes ahead only if the name is 1 to 100 characters and there are at most
			// maxValue (1000) groups. Elegant style also needs body content, while basic notes may
			// be empty.
			if (notebookName.isEmpty() || notebookName.length() > 100 
					|| taGroups.getText().isEmpty() || numberLines > maxValue 
					|| (elegant && taContentA.getText().isEmpty())) {

				// Only the first failing check in this order is reported. Later problems appear
				// after the user fixes this one.
				if (notebookName.isEmpty()) {
					logic.showMessage("information", "Por favor, complete los campos requeridos", "Tiene información necesaria sin completar", "Debe rellenar el campo de nombre de la libreta.");
				} else if (taGroups.getText().isEmpty()) {
					logic.showMessage("information", "Por favor, seleccione un fichero", "Tiene información necesaria sin completar", "Debe seleccionar una plantilla con los grupos a crear.");
				} else if (elegant && taContentA.getText().isEmpty()) {
					logic.showMessage("information", "Por favor, seleccione un fichero", "Tiene información necesaria sin completar", "Debe seleccionar un fichero o introducir contenido para crear este tipo de notas.\nSi desea crear una nota sin contenido, seleccione el estilo de notas básicas.");
				} else if (numberLines > maxValue) {
					logic.showMessage("warning", "Límite de notas excedido", "El número de notas es demasiado elevado", "No puedes introducir valores mayores que " + maxValue);
				} else if (notebookName.length() > 100) {
					logic.showMessage("warning", "La libreta tiene un nombre demasiado largo", "No es posible crear una libreta con un nombre de esa longitud", "Edite el nombre de su libreta tomando una longitud inferior a 100 carácteres.");
				}

			} else {

				// Comprobación de la existencia de una libreta con el nombre indicado
				String guid = logic.checkNotebookName(notebookName);
				Boolean exceededLength = false;
				List<Integer> positions = new ArrayList<Integer>();

				// Positions are 1-based so they match the line numbers the user sees. For example,
				// overlong lines 3 and 7 give [3, 7], and trimming the brackets shows "3, 7" in
				// the warning.
				for(int i = 1; i <= numberLines; i++) {
					// 255 characters is the title limit stated in the warning. Groups over it
					// block the whole batch, not just those notes.
					if(groupsNote.get(i-1).length() > 255) {
						positions.add(i);
						exceededLength = true;
					}
				}

				if (!exceededLength) {
					// A non-null guid means the notes go into the existing notebook of that name.
					// A null guid means a new notebook is created. Above midValue (200) notes, an
					// existing notebook needs two confirmations, and both must be OK.
					if (guid != null && numberLines > midValue) {
						Optional<ButtonType> reply = logic.showConfirmationMessage(
								"¿Desea continuar?",
								"Ya existe una libreta con el nombre introducido",
								"¿Desea añadir las notas a esta libreta existente?");
						if(reply.get() == ButtonType.OK) {
							Optional<ButtonType> reply2 = logic.showConfirmationMessage(
									"¿Desea continuar?",
									"El número de notas a crear es muy elevado",
									"El número de notas es superior a " + midValue + ", ¿desea crearlas igualmente?");
							if(reply2.get() == ButtonType.OK) {
								// Proceso de creación de la libreta y notas
								this.createNotebook(notebookName, totalContent, groupsNote, numberLines, guid);
							}
						}
					}
					// El nombre de libreta coincide con una libreta existente
					else if (guid != null) {
						Optional<ButtonType> reply = logic.showConfirmationMessage(
								"¿Desea continuar?",
								"Ya existe una libreta con el nombre introducido",
								"¿Desea añadir las notas a esta libreta existente?");
						if(reply.get() == ButtonType.OK) {
							// Proceso de creación de la libreta y notas
							this.createNotebook(notebookName, totalContent, groupsNote, numberLines, guid);
						}
					} else if(numberLines > midValue) {
						Optional<ButtonType> reply = logic.showConfirmationMessage(
								"¿Desea continuar?",
								"El número de notas a crear es muy elevado",
								"El número de notas es superior a " + midValue + ", ¿desea crearlas igualmente?");
						if(reply.get() == ButtonType.OK) {
							// Proceso de creación de la libreta y notas
							this.createNotebook(notebookName, totalContent, groupsNote, numberLines, guid);
						}
					} else {
						this.createNotebook(notebookName, totalContent, groupsNote, numberLines, guid);
					}
				} else logic.showMessage("warning", "La longitud de título de algunas notas excede el máximo permitido", "No se pueden crear notas con una longitud superior a 255 carácteres", "Por favor, reduzca la longitud de los grupos almacenados en las líneas: " + positions.toString().substring(1, positions.toString().length()-1));
			}
		} catch (EDAMUserException e) {
			// Invalid or expired authentication ends the session. Other user errors are
			// shown.
			switch (e.getErrorCode()) {
				// El token de autenticación es inválido
				case INVALID_AUTH:
					logic.showMessage("error", "Su token de autentificación es inválido", null, "No se ha podido realizar la operación ya que su autentificación es incorrecta");
					mainApp.endSession(true);
					break;
	
					// Tiempo de ejecución caducado.
				case AUTH_EXPIRED:
					logic.showMessage("error", "Su token ha expirado", null, "No se ha podido realizar la operación ya que su tiempo de sesión ha expirado");
					mainApp.endSession(true);
					break;
				default:
					logic.showServerError("Error durante la creación de notas", e.getErrorCode());
					e.printStackTrace();
			}
		} catch (EDAMSystemException e) {
			logic.showServerError("Error durante la creación de notas", e.getErrorCode());
			e.printStackTrace();
		} catch (TException e) {
			// Any transport failure is reported as a connectivity problem.
			logic.showMessage("error", "Error durante la creación de notas", "Por favor, revise su conexión a internet", "No ha sido posible conectar con el servidor. Por favor, revise que su ordenador está conectado a la red");
		}

	}

	/**
	 * Activa o desactiva los campos de la plantilla de contenido según el estilo seleccionado.
	 */
	@FXML 
	public void handleChangeStyle() {
		if (cbStyleA.getValue() == "Elegante") {
			lblTemplateA.setDisable(false);
			btnLoadTemplateA.setDisable(false);
			lblTxtA.setDisable(false);
			taContentA.setDisable(false);
			btnEditorA.setDisable(false);
		} else {
			lblTemplateA.setDisable(true);
			btnLoadTemplateA.setDisable(true);
			lblTxtA.setDisable(true);
			taContentA.setDisable(true);
			btnEditorA.setDisable(true);
			// Switching to basic clears the template text and its file label. Content written for
			// the elegant style is therefore not kept.
			taContentA.setText("");
			lblTxtA.setText("");
			btnSaveTemplateA.setDisable(true);
		}

	}

	/**
	 * Carga los datos de otra venta en la vista.
	 * @param fields datos almacenados en la ventana anterior
	 */
	public void initData(Map<String, String> fields) {
		txtNotebookNameA.setText(fields.get("notebookName"));
		lblTxtA.setText(fields.get("lblContent"));
		taContentA.setText(fields.get("content"));
		lblGroupsFile.setText(fields.get("lblGroupsFile"));
		cbStyleA.setValue(fields.get("style"));
		taGroups.setText(fields.get("contentGroups"));

		// Flags arrive as the strings "true" or "false" written by getData. Only "false"
		// re-enables a button, which otherwise keeps its current state.
		if(fields.get("saveGroupsDisabled").equals("false"))btnSaveGroups.setDisable(false);
		if (fields.get("style") == "Elegante") {
			btnLoadTemplateA.setDisable(false);
			taContentA.setDisable(false);
			btnEditorA.setDisable(false);
		}
		if (fields.get("saveDisabled") == "false"){ 
			btnSaveTemplateA.setDisable(false);
		}
	}

	/**
	 * Crea un Map con los parámetros para ser cargados en otros controladores.
	 * @return Map con los campos introducidos por el usuario
	 */
	public Map<String, String> getData(){
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("notebookName", txtNotebookNameA.getText().trim());
		fields.put("lblContent", lblTxtA.getText().trim());
		fields.put("lblGroupsFile", lblGroupsFile.getText().trim());
		fields.put("contentGroups", taGroups.getText());
		fields.put("content", taContentA.getText());
		fields.put("style", cbStyleA.getValue());
		// The map holds only strings, so button states are stored as "true" or "false" and read
		// back by initData.
		fields.put("saveDisabled", btnSaveTemplateA.disabledProperty().getValue().toString());
		fields.put("saveGroupsDisabled", btnSaveGroups.disabledProperty().getValue().toString());
		return fields;
	}

	// --------------------------------- VENTANA DE PROGRESO ---------------------------------//

	/**
	 * Lanza el hilo de creación de la libreta y notas mediante una ventana de progreso
	 * @param notebookName nombre de la libreta
	 * @param totalContent contenido de las notas
	 * @param groupsNote grupos de las notas
	 * @param numberLines número de notas
	 * @param guid identificador de la libreta
	 */
	private void createNotebook(String notebookName, String totalContent, List<String> groupsNote, int numberLines, String guid) {
		// The progress window is given the task before the thread starts. The task then runs off
		// the JavaFX thread.
		CreateNotebookTask task = new CreateNotebookTask(notebookName, totalContent, groupsNote, numberLines, guid); 
		mainApp.showProgressWindow(task, "advanced");
		new Thread(task).start();
	}

	/**
	 * Resetea los campos de datos si el usuario ha creado previamente una nota.
	 */
	public void resetData() {
		// The style selection is left as it is.
		txtNotebookNameA.setText("");
		taContentA.setText("");
		lblTxtA.setText("");
		lblGroupsFile.setText("");
		taGroups.setText("");
		btnSaveTemplateA.setDisable(true);
		btnSaveGroups.setDisable(true);
	}

}
