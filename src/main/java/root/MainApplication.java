/*
 * Runs the JavaFX desktop client: it holds the primary stage and swaps the screens that belong to
 * the notebook-creation flow. start asks the shared Logic singleton whether the stored access
 * token is valid. If it is, the app opens the root layout and main menu; otherwise it opens the
 * welcome screen or the login browser. Most screens load from FXML into the center of rootLayout,
 * so initRootLayout must run before any of them. The welcome and login screens replace the whole
 * scene instead. showProgressWindow attaches the outcome handlers of a creation task, and
 * authentication failures there go through endSession, which clears the token and reopens login.
 */
package root;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.scribe.exceptions.OAuthConnectionException;

import root.common.CreateNotebookTask;
import root.common.Logic;
import root.views.AboutController;
import root.views.AdvancedMenuController;
import root.views.BasicMenuController;
import root.views.ConfigurationMenuController;
import root.views.EditorController;
import root.views.ElegantMenuController;
import root.views.MainMenuController;
import root.views.NavigatorController;
import root.views.ProgressWindowController;
import root.views.RootLayoutController;
import root.views.TutorialController;
import root.views.WelcomeController;

public class MainApplication extends Application {
	private Stage primaryStage;
	private BorderPane rootLayout;
	/**
	 * Holds the last working screen (a menu or the editor); the configuration, about, tutorial and
	 * welcome views go into popupScene instead, so showMainScene can bring this one back.
	 */
	private AnchorPane mainScene;
	private AnchorPane popupScene;
	private Boolean fromTokenExpired = false;

	/**
	 * Kept after loading so the progress success handler can call resetData on the form that
	 * started the task.
	 */
	private ElegantMenuController elegantController;
	private BasicMenuController basicController;
	private AdvancedMenuController advancedController;
	/**
	 * Stays null until initSession has loaded the login screen in this run; endSession checks for
	 * that.
	 */
	private NavigatorController navigatorController;

	public ReadOnlyDoubleProperty progress;

	/**
	 * User-level preference node; start reads the "accessToken" and "user" keys, and endSession
	 * removes "accessToken".
	 */
	public Preferences prefs = Preferences.userRoot();

	public Boolean saved = false;
	public String contentSaved = "";
	public String name = "";

	private Image icon=null;

	public Logic logic = Logic.getInstance();


	/**
	 * Only a CANCEL reply consumes the close request and keeps the window open; any other reply
	 * lets the stage close.
	 */
	private EventHandler<WindowEvent> confirmCloseEventHandler = event -> {
		Optional<ButtonType> reply=logic.showConfirmationMessage("¿Desea cerrar la aplicación?","Está a punto de cerrar su aplicación", "¿Desea cerrarla?");
		if (reply.get() == ButtonType.CANCEL) {
			event.consume();
		}
	};

	/**
	 * Muestra la ventana principal de la aplicación
	 */
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle("Assessment Notebook Creator");
		this.primaryStage.setOnCloseRequest(confirmCloseEventHandler);
		this.primaryStage.setResizable(false);
		// Loaded once and reused as the icon of each progress window.
		icon=new Image(getClass().getResourceAsStream("/images/app_icon.png"));
		this.primaryStage.getIcons().add(icon);

		try {

			// Three outcomes: an invalid token with no saved user shows the welcome screen, an
			// invalid token with a saved user goes to login, and a valid token opens the main
			// menu.
			if (!logic.checkAuth(prefs.get("accessToken",""))) {
				if (prefs.get("user","").equals("")) {
					/* Si es el primer inicio de la aplicación*/
					showWelcome();
				}
				else
					//Si no es el primer inicio, pero no hay token válido: recuperarlo
					initSession();
			} else {
				// initRootLayout has to come first, because showMainMenu places its view into
				// rootLayout's center.
				initRootLayout();
				showMainMenu();
			}

		} catch (Exception e) {
			// Only a login-page connection failure gets a dialog; any other exception during
			// startup is only printed.
			if (e instanceof OAuthConnectionException)
				logic.showMessage("error", "Error cargando la página de inicio de sesión", 
						"Revise su conexión a internet", "No es posible cargar la página de inicio de sesión. "
								+ "Por favor, revise que su ordenador está conectado a la red");

			e.printStackTrace();

		}

	}

	/**
	 * Carga el diseño principal de la aplicación
	 */
	public void initRootLayout() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/RootLayout.fxml"));
			rootLayout = loader.load();

			Scene scene = new Scene(rootLayout);
			primaryStage.setScene(scene);
			primaryStage.show();

			RootLayoutController controller = loader.getController();
			// The controller is read from the loader after load, which is when FXMLLoader creates
			// it.
			controller.setMainApp(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showMainMenu() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/MainMenu.fxml"));
			mainScene = loader.load();
			// Replaces whatever sits in the center and records it in mainScene, so showMainScene
			// returns here.
			rootLayout.setCenter(mainScene);

			MainMenuController controller = loader.getController();
			controller.setMainApp(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public Stage getPrimaryStage() {
		return primaryStage;
	}

	public static void main(String[] args) {
		try {
			launch(args);
		} catch (Throwable t) {
			t.printStackTrace();
			// Rethrown after printing, so the launcher still ends with the failure.
			throw t;
		}
	}
	/**
	 * Muestra el diseño correspondiente a la ejecución BÁSICA de la aplicación
	 */
	public void showCreateBasicNotes() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/BasicMenu.fxml"));
			mainScene = loader.load();
			rootLayout.setCenter(mainScene);

			// Stored in the field so a later successful "basic" task can clear this form.
			basicController = loader.getController();
			basicController.setMainApp(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Muestra el diseño correspondiente a la ejecución ELEGANTE de la aplicación
	 */
	public void showCreateElegantNotes(Map<String, String> fields) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/ElegantMenu.fxml"));
			mainScene = loader.load();
			rootLayout.setCenter(mainScene);

			elegantController = loader.getController();
			elegantController.setMainApp(this);

			// A null map opens an empty form; otherwise initData pre-fills it from the given
			// fields.
			if (fields != null) {
				elegantController.initData(fields);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Muestra el diseño correspondiente a la ejecución AVANZADA de la aplicación
	 */
	public void showCreateAdvancedNotes(Map<String, String> fields) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/AdvancedMenu.fxml"));
			mainScene = loader.load();
			rootLayout.setCenter(mainScene);


			advancedController = loader.getController();
			advancedController.setMainApp(this);

			if (fields != null) {
				advancedController.initData(fields);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Carga en el diseño principal el menú de ejecución de la aplicación
	 */
	public void showMainScene() {
		// Shows mainScene again after a view that was loaded into popupScene, such as
		// configuration, about or tutorial.
		rootLayout.setCenter(mainScene);
	}
	/**
	 * Muestra el diseño correspondiente a CONFIGURACIÓN de la aplicación
	 */
	public void showConfiguration() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/ConfigurationMenu.fxml"));
			// Loaded into popupScene, so mainScene still points at the previous menu or editor.
			popupScene = loader.load();
			rootLayout.setCenter(popupScene);

			ConfigurationMenuController controller = loader.getController();
			controller.setMainApp(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Muestra el diseño correspondiente a ACERCA DE de la aplicación
	 */
	public void showAbout() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/About.fxml"));
			popupScene = loader.load();
			rootLayout.setCenter(popupScene);

			AboutController controller = loader.getController();
			controller.setMainApp(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Muestra el diseño correspondiente a la vista de TUTORIAL de la aplicación
	 */
	public void showTutorial() {
		try {

			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/Tutorial.fxml"));
			popupScene = loader.load();
			rootLayout.setCenter(popupScene);

			TutorialController controller = loader.getController();
			controller.setMainApp(this);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Muestra el diseño correspondiente al EDITOR de la aplicación 
	 * con el contenido pasado como parámetro
	 */
	public void openEditor(String type, Map<String, String> fields) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/Editor.fxml"));
			mainScene = loader.load();
			rootLayout.setCenter(mainScene);

			EditorController controller = loader.getController();
			controller.setMainApp(this);
			// The editor takes its HTML from the "content" entry, then gets the whole map and the
			// type.
			controller.setHtmlText(fields.get("content"));
			controller.setFields(fields);

			controller.setType(type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Muestra el diseño correspondiente al NAVEGADOR (NavigatorController) 
	 * para autorizar a la aplicación en el servidor
	 */
	public void initSession() {
		try {
			// The authorization URL is fetched before anything loads, so a connection failure
			// shows the dialog and leaves the current scene in place.
			String url=logic.getAuthUrl();
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/Navigator.fxml"));
			AnchorPane navigatorPane = loader.load();

			// The login page gets a scene of its own, which replaces the root layout scene instead
			// of filling its center.
			Scene scene = new Scene(navigatorPane);
			primaryStage.setScene(scene);
			primaryStage.show();

			navigatorController = loader.getController();
			navigatorController.setMainApp(this);
			navigatorController.init(url);

		} catch (OAuthConnectionException e1) {
			logic.showMessage("Error", "Error cargando la página de inicio de sesión", 
					"Revise su conexión a internet", "No es posible cargar la página de inicio de sesión. "
							+ "Por favor, compruebe que su ordenador está conectado a la red");
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * Marks whether the session ends because of an invalid or expired token, discards the server
	 * stores, then always forgets the token and cookies before reopening login.
	 */
	public void endSession(Boolean tokenExpired) {
		try {
			// Set before the stores are deleted; deleteUserStore also receives the same flag.
			setFromTokenExpired(tokenExpired);
			logic.deleteUserStore(tokenExpired);
			logic.deleteNoteStore();
		} catch (EDAMUserException e) {
			e.printStackTrace();
		} catch (EDAMSystemException e) {
			// EDAM errors are only printed; only a transport-level TException shows a connection
			// dialog.
			e.printStackTrace();
		} catch (TException e) {
			logic.showMessage("error", "Error durante el cierre de sesión", 
					"Por favor, revise su conexión a internet", "No ha sido posible conectar con el servidor. "
							+ "Por favor, revise que su ordenador está conectado a la red");
		} finally {
			// The token is forgotten here even when the server could not revoke it.
			// With the token removed, the next start calls checkAuth with "".
			prefs.remove("accessToken");

			if (navigatorController != null) {
				navigatorController.resetCookies();
			}
		}

		// Runs after the finally block as long as none of the caught exceptions is rethrown, so
		// the user lands on the login screen again.
		initSession();
	}

	public void showProgressWindow(CreateNotebookTask task, String from) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/ProgressWindow.fxml"));
			// The controller is built around the task and given to the loader before load, so the
			// loader uses this instance rather than creating its own.
			ProgressWindowController progressController= new ProgressWindowController(task);
			loader.setController(progressController);

			Stage stage = new Stage();
			// Window-modal and owned by primaryStage, so the main window ignores input while the
			// progress window is open.
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(primaryStage);

			AnchorPane progressPane = loader.load();

			Scene progressScene = new Scene(progressPane);
			stage.setScene(progressScene);
			stage.show();
			stage.setTitle("En progreso...");
			stage.setResizable(false);
			stage.getIcons().add(icon);

			progressController.setMainApp(this);

			// The from value picks which form to clear: "basic", "elegant" or "advanced". Any
			// other value resets nothing. The matching controller field must already be set by its
			// show method.
			task.setOnSucceeded(event -> {
				logic.resetResources();
				progressController.finishProgress();
				switch (from) {
				case "basic": basicController.resetData();
				break;

				case "elegant": elegantController.resetData();
				break;

				case "advanced": advancedController.resetData();
				break;
				}

			});

			task.setOnCancelled(event -> {
				progressController.closeStage();
				// The number of notes created before cancellation is reported to the user.
				int notes=task.getIterations();
				logic.showMessage("information", "Creación cancelada", "Su creación ha sido cancelada", 
						"Se han creado "+notes+" notas");
			});

			task.setOnFailed(event -> {
				progressController.closeStage();
				int notes=task.getIterations();

				// Server user errors get specific messages. INVALID_AUTH and AUTH_EXPIRED also
				// call endSession(true), which removes the token and returns to login.
				if (task.getException() instanceof EDAMUserException) {
					EDAMUserException userException = (EDAMUserException) task.getException();
					// The note count is added only when it is above zero. Error codes not listed
					// here are shown by name.
					switch (userException.getErrorCode()) {
					// For example, hitting the quota after 3 notes ends the message with " Se han
					// creado 3 notas".
					case QUOTA_REACHED:
						logic.showMessage("error", "Su cuota ha sido alcanzada", null, 
								"No se ha podido realizar la operación ya que ha alcanzado su cuota"+
										(notes>0 ? " Se han creado "+notes+" notas" : ""));
						break;
					case INVALID_AUTH:
						logic.showMessage("error", "Su token de autentificación es inválido", null, 
								"No se ha podido realizar la operación ya que su autentificación es incorrecta"+
										(notes>0 ? " Se han creado "+notes+" notas" : ""));
						endSession(true);
						break;
					case AUTH_EXPIRED:
						logic.showMessage("error", "Su token ha expirado", null, 
								"No se ha podido realizar la operación ya que su tiempo de sesión ha expirado"+
										(notes>0 ? " Se han creado "+notes+" notas" : ""));
						endSession(true);
						break;
					case ENML_VALIDATION:
						logic.showMessage("error", "El código ENML contiene errores", 
								"Por favor, revise su código ENML", userException.getParameter());
						break;
					default:
						// Unlike the listed cases, this message includes the note count even when
						// it is zero.
						logic.showMessage("information", "Creación fallida", "Su creación ha fallado",
								userException.getErrorCode()+" Se han creado "+notes+" notas");
						break;
					}
				}else {
					// A transport failure is reported as a connection problem, without a note
					// count.
					if (task.getException() instanceof TTransportException) {
						logic.showMessage("error", "Error durante la creación de notas", 
								"Por favor, revise su conexión a internet", "No ha sido posible conectar con el servidor. "
										+ "Por favor, revise que su ordenador está conectado a la red");
					}
					else
						logic.showMessage("information", "Creación fallida", "Su creación ha fallado", 
								task.getException().getMessage()+" Se han creado "+notes+" notas");
				}
			});

		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setFromTokenExpired(Boolean tokenExpired) {
		this.fromTokenExpired=tokenExpired;
	}

	public Boolean getFromTokenExpired() {
		return fromTokenExpired;
	}

	/**
	 * Muestra el diseño correspondiente al BIENVENIDA
	 */
	public void showWelcome() {
		// Like the login page, welcome replaces the whole scene; rootLayout is not used here.
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApplication.class.getResource("views/Welcome.fxml"));
			popupScene = loader.load();

			Scene welcome = new Scene(popupScene);
			primaryStage.setScene(welcome);
			primaryStage.show();
			WelcomeController controller = loader.getController();
			controller.setMainApp(this);
		} catch (IOException e) {
			e.printStackTrace();

		}
	}
}
