/*
 * Hosts the Evernote OAuth login page in a WebView and turns the redirect to the callback address
 * into a stored access token. init records the authorization URL, schedules a load-state listener
 * on the JavaFX thread and starts loading. The listener reacts only when a load fails. If the
 * failed address begins with Logic.CALLBACK, its oauth_verifier is exchanged through Logic for a
 * token, which is saved in user preferences before the main application switches screens. A
 * callback without a verifier clears cookies and reloads the saved authorization URL, while a
 * failure at any other address shows a connection error.
 */
package root.views;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;
import com.sun.webkit.network.CookieManager;

import java.net.CookieHandler;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.scribe.exceptions.OAuthConnectionException;

import root.MainApplication;
import root.common.Logic;

/**
 * @Description: Clase que crea un navegador sobre el que se abre la página de login de Evernote. 
 *
 */
public class NavigatorController implements Initializable {

    /**
     * Set by setMainApp and must be set before a verifier arrives, because the listener calls it
     * for every screen change.
     */
    private MainApplication mainApp;

    @FXML
    private WebView wvNavigator;
    
    /**
     * Taken from the WebView in initialize, so setUrl and init only work after FXML injection has
     * run.
     */
    private WebEngine webEngine;
    
    private Logic logic = Logic.getInstance();
    
    /**
     * Root node of the user preferences, holding the keys accessToken and user that persist across
     * sessions.
     */
    private Preferences prefs = Preferences.userRoot();
    
    /**
     * Kept by init so the listener can reload the login page after clearing cookies.
     */
    private String authUrl;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        webEngine = wvNavigator.getEngine();
        
    }
    
    public void setMainApp(MainApplication mainApp) {
        this.mainApp = mainApp;
    }
    
    public void setUrl(String url){
        webEngine.load(url);
    }
    
    public void init(String url){
        authUrl = url;
        // The listener is added later through runLater, and each call to init adds one more
        // listener to the same load worker.
        this.setEvents();
        this.setUrl(url);
    }
    
    /**
     * Replaces the process-wide default CookieHandler with a new WebKit cookie manager, so later
     * page loads use a fresh cookie store.
     */
    public void resetCookies(){
        //Reset cookies manager
        CookieHandler.setDefault(new CookieManager());
    }
    
    /**
     * Establece en eventos en el navegador para recoger el token de Evernote.
     */
    private void setEvents() {
        // Captured here because inside the anonymous classes below, this refers to the Runnable or
        // the listener rather than the controller.
        final NavigatorController navigator = this;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // States other than FAILED, such as SUCCEEDED, are ignored, so a callback page
                // that loads successfully is never examined.
                webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
                        String location;
                        // Cuando falla la carga de la página
                        if (newState == Worker.State.FAILED) {
                            location = webEngine.getLocation();
                            // Si la direccion es valida
                            if(location.startsWith(Logic.CALLBACK)){
                                // Only the oauth_verifier parameter is read; any other query
                                // parameters are ignored.
                                Map<String, String> parameters = Logic.getQueryMap(location);
                                String verifier = parameters.get("oauth_verifier");
                            // Se recibe el verificador
                            if (verifier != null) {
                                try {
                                    String token = logic.getAccessToken(verifier);
                                    prefs.put("accessToken", token);
                                    // The root layout is rebuilt before either of the screens
                                    // below is shown.
                                    mainApp.initRootLayout();  
                                    String user = logic.getUser();
                                    // The stored user defaults to an empty string, so a first
                                    // login takes the else branch, saves the name and opens the
                                    // main menu. A returning user goes back to the main scene only
                                    // when the token-expired flag is set, and that flag is then
                                    // cleared.
                                    if(user.equals(prefs.get("user", ""))){
                                        if(mainApp.getFromTokenExpired()){
                                            mainApp.showMainScene();
                                            mainApp.setFromTokenExpired(false);
                                        }
                                        else{
                                            mainApp.showMainMenu();
                                        }
                                    }
                                    else{
                                        prefs.put("user", user);
                                        mainApp.showMainMenu();
                                    }
                                } // Conexion con el servidor fallida
                                catch (OAuthConnectionException e) {
                                    logic.showMessage("Error", "Error cargando la autentificación",
                                    "Revise su conexión a internet", 
                                    "No es posible cargar la página de autentificación. "
                                    + "Por favor, compruebe que su ordenador está conectado a la red");
                                    e.printStackTrace();
                                }
                                // Excepciones de usuario
                                catch (EDAMUserException e) {
                                    // Invalid and expired credentials have their own messages;
                                    // other error codes are shown by name.
                                    switch(e.getErrorCode()){
                                        case INVALID_AUTH:
                                            logic.showMessage("error", 
                                                "Su token de autentificación es inválido", null, 
                                                "No se ha podido realizar la operación ya que su autentificación es incorrecta");
                                            break;
                                        case AUTH_EXPIRED:
                                            logic.showMessage("error",
                                                "Su token ha expirado", null, 
                                                "No se ha podido realizar la operación ya que su tiempo de sesión ha expirado");
                                            break;
                                        default:
                                            logic.showServerError("Error durante la autentificación", e.getErrorCode());
                                            e.printStackTrace();
                                            break;
                                    }
                                } catch (EDAMSystemException e) {
                                    logic.showServerError("Error durante la autentificación", e.getErrorCode());
                                    e.printStackTrace();
                                } catch (TException e) {
                                    // Unlike the other handlers, this one prints no stack trace.
                                    logic.showMessage("error", 
                                        "Error durante la autentificación", "Por favor, revise su conexión a internet", 
                                        "No ha sido posible conectar con el servidor. Por favor, revise que su ordenador está conectado a la red");
                                }
                            }
                            else{
                                // A callback without a verifier restarts the login from a fresh
                                // cookie store, using the URL saved by init.
                                navigator.resetCookies();
                                navigator.setUrl(authUrl);
                            }
                        }
                        else{
                            // Reached when a load fails at any address that does not start with
                            // the callback prefix.
                            logic.showMessage("Error", "Error cargando la autentificación",
                                    "Revise su conexión a internet", 
                                    "No es posible cargar la página de autentificación. "
                                    + "Por favor, compruebe que su ordenador está conectado a la red");
                        }
                    }
                    }
                });
            }
        });
    }
}
