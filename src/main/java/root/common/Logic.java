package root.common;

import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.NoteStoreClient;
import com.evernote.clients.UserStoreClient;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.TException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.EvernoteApi;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import root.views.ConfigurationMenuController;

public class Logic {
    // EVERNOTE ATTRIBUTES
    private UserStoreClient userStore;
    private NoteStoreClient noteStore;
    public FileChooser fileChooser;

    // SCRIBE ATTRIBUTES
    private Token scribeRequestToken = null;
    private OAuthService service = null;
    private Token scribeAccessToken = null;
    /**
     * Images for the next notes. The list is filled by createResource and getText and emptied by
     * resetResources.
     */
    private List<Resource> resources = new ArrayList<Resource>();

    // OTHER ATTRIBUTES
    String contentTemplate = "";
    String contentGroups = "";
    List<String> groupsNote = new ArrayList<String>();
    int numberLines = 0;

    /**
     * Preferences "ceros" and "code" are read from the user root node.
     */
    public Preferences prefs = Preferences.userRoot();

    static final EvernoteService EVERNOTE_SERVICE = EvernoteService.PRODUCTION;
    // Consumer Key
    static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    // Consumer Secret
    static final String CONSUMER_SECRET ="YOUR_CONSUMER_SECRET";
    // URL callback url;
    public static final String CALLBACK = "http://callback.example";

    public ConfigurationMenuController config;

    // SINGLETON PATTERN
    private static final Logic instance;

    static {
        // The single instance is built eagerly when the class loads, so every caller shares its
        // tokens, clients, resources and group list.
        instance = new Logic();
    }

    public static Logic getInstance() {
        return instance;
    }

    /*************************************************************************************************************/
    /********************************************** METODOS EVERNOTE **********************************************/
    /*************************************************************************************************************/

    /**
     * Obtencion del token de aplicacion desde el servidor de Evernote
     */
    public String getAuthUrl() throws OAuthConnectionException {
        //obtenemos una petición del servidor de Evernote para el token
        Class<? extends EvernoteApi> provider = EvernoteApi.Sandbox.class;
        // Sandbox is the default, and the production API is used only because EVERNOTE_SERVICE is
        // PRODUCTION. Changing that constant switches both this OAuth endpoint and the clients
        // built later.
        if (EVERNOTE_SERVICE == EvernoteService.PRODUCTION) {
            provider = EvernoteApi.class;
        }

        service = new ServiceBuilder().provider(provider).apiKey(CONSUMER_KEY).apiSecret(
                CONSUMER_SECRET).callback(CALLBACK).build();
        // The service and request token are kept in fields because getAccessToken needs both, so
        // it must run after this method on the same instance.
        scribeRequestToken = service.getRequestToken();
        String url = service.getAuthorizationUrl(scribeRequestToken);
        return url;
    }

    /**
     * Se genera el token de acceso de Evernote de este usuario a partir del token
     * de aplicacion.
     *
     * @param verifier
     */
    public String getAccessToken(String verifier) throws OAuthConnectionException,
            EDAMUserException, EDAMSystemException, TException {
        Verifier scribeVerifier = new Verifier(verifier);

        scribeAccessToken = service.getAccessToken(scribeRequestToken, scribeVerifier);

        EvernoteAuth evernoteAuth = EvernoteAuth.parseOAuthResponse(
                EVERNOTE_SERVICE, scribeAccessToken.getRawResponse());

        ClientFactory factory = new ClientFactory(evernoteAuth);

        userStore = factory.createUserStoreClient();
        noteStore = factory.createNoteStoreClient();

        // The raw OAuth response is returned as it is. It is the query string that checkAuth later
        // parses for edam_expires and reuses to rebuild the clients.
        return scribeAccessToken.getRawResponse();
    }

    /**
     * Se crea el cuaderno de notas con el nombre indicado
     */
    public String createNotebook(String notebookName)
            throws EDAMUserException, EDAMSystemException, TException,
            EDAMNotFoundException {
        Notebook notebook = new Notebook();
        notebook.setName(notebookName);
        Notebook createdNotebook = noteStore.createNotebook(notebook);
        // The GUID the server assigns is what createNote needs as notebookGuid.
        String notebookGuid = createdNotebook.getGuid();
        return notebookGuid;
    }

    /**
     * Metodo de creacion de las notas, cada una con el cuaderno y el titulo correspondiente
     * para el interior sin plantilla
     */
    public void createNote(String finalTitle, String notebookGuid)
            throws EDAMUserException, EDAMSystemException, TException,
            EDAMNotFoundException {
        Note note = new Note();
        note.setTitle(finalTitle);
        note.setNotebookGuid(notebookGuid);
        // All resources collected since the last reset go on this note. An empty list leaves the
        // note without resources.
        if (resources != null && resources.size() > 0) {
            note.setResources(resources);
        }
        noteStore.createNote(note);
    }

    /**
     * Metodo de creacion de las notas, cada una con el cuaderno y el titulo correspondiente
     * para el interior con plantilla
     */
    public void createNote(String finalTitle, String notebookGuid, String content)
            throws EDAMUserException, EDAMSystemException, TException,
            EDAMNotFoundException {
        Note note = new Note();
        note.setTitle(finalTitle);
        note.setNotebookGuid(notebookGuid);
        note.setContent(content);
        if (resources != null && resources.size() > 0) {
            note.setResources(resources);
        }
        noteStore.createNote(note);
    }

    /**
     * Creacion de recurso (imagen) y obtencion del mime y el atributo filename
     *
     * @return Resource
     */
    public Resource createResource(String filePath) throws Exception {

        Resource resource = new Resource();

        // read in the data, hash it, then create a data element
        resource.setData(readFileAsData(filePath));
        // The MIME subtype is the text after the last dot, e.g. "C:\fotos\a.png" gives
        // "image/png". A path with no dot yields "image/" plus the whole path.
        resource.setMime("image/"
                + filePath.substring(filePath.lastIndexOf(".") + 1));

        // add a file name
        ResourceAttributes attributes = new ResourceAttributes();
        // Backslashes are turned into slashes first, so Windows and Unix paths both yield the bare
        // file name, e.g. "a.png".
        int idx = filePath.replaceAll("\\\\", "/").lastIndexOf("/");
        attributes.setFileName(idx >= 0 ? filePath.substring(idx + 1)
                : filePath);
        resource.setAttributes(attributes);

        // Every created resource joins the shared list that createNote attaches to each note,
        // until resetResources empties it.
        resources.add(resource);

        return resource;
    }

    public void resetResources() {
        // Se vacia la lista de recursos
        resources.clear();
    }

    public Boolean resourcesIsEmpty() {
        return resources.isEmpty();
    }

    /**
     * Reads the whole file into memory in 10 KB blocks, then stores its size and MD5 hash
     * alongside the bytes.
     */
    private static Data readFileAsData(String filePath) throws Exception {
        FileInputStream in = new FileInputStream(filePath);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte[] block = new byte[10240];
        int len;
        while ((len = in.read(block)) >= 0) {
            byteOut.write(block, 0, len);
        }
        in.close();

        byte[] body = byteOut.toByteArray();

        Data data = new Data();
        data.setSize(body.length);
        data.setBodyHash(MessageDigest.getInstance("MD5").digest(body));
        data.setBody(body);

        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte hashByte : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints "ff"
            // rather than a negative value.
            int intVal = 0xff & hashByte;
            // Values below 16 get a leading zero so each byte is exactly two characters. Byte 5
            // gives "05", and a 16-byte MD5 gives 32 hex characters.
            if (intVal < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(intVal));
        }
        return sb.toString();
    }

    /**
     * When preference "ceros" is on (default true), i is padded with leading zeros to the digit
     * count of numberGroups, up to four digits. For example, "Nota", 150, 7 gives "Nota007", while
     * 9 groups gives "Nota7". With padding off the result is always "Nota7". An i of five or more
     * digits is appended unpadded.
     */
    public String setFinalTitle(String noteBasicName, int numberGroups, int i) {
        String title = "";
        String finalTitle = "";

        // Si procede, anyadir ceros
        if (prefs.getBoolean("ceros", true)) {
            // estos if else permiten ajustar con ceros a la izquierda el numero del titulo
            if (numberGroups < 10) {
                title = noteBasicName;
            }
            else if (numberGroups < 100) {
                if (i < 10) {
                    title = noteBasicName + "0";
                }
                else
                    title = noteBasicName;
            }
            else if (numberGroups < 1000) {
                if (i < 10) {
                    title = noteBasicName + "00";
                }
                else if (i < 100) {
                    title = noteBasicName + "0";
                }
                else
                    title = noteBasicName;
            }
            else {
                if (i < 10) {
                    title = noteBasicName + "000";
                }
                else if (i < 100) {
                    title = noteBasicName + "00";
                }
                else if (i < 1000) {
                    title = noteBasicName + "0";
                }
                else
                    title = noteBasicName;
            }
            finalTitle = title + i;
        }
        else {
                finalTitle = noteBasicName + i;
        }
        return finalTitle;
    }

    /*************************************************************************************************************/
    /********************************************* METODOS AUXILIARES *********************************************/
    /*************************************************************************************************************/

    public static Map<String, String> getQueryMap(String query) {
        // Each pair is split on "=". Pairs without exactly one "=" are dropped, and a repeated key
        // keeps its last value; e.g. "a=1&b&c=2=3&a=4" gives {a=4}. Values are not URL-decoded.
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            if (param.split("=").length == 2) {
                String name = param.split("=")[0];
                String value = param.split("=")[1];
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * Se comprueba que el token de Evernote ha sido obtenido y no ha expirado
     *
     * @param accessToken
     * @return boolean
     */
    public Boolean checkAuth(String accessToken) {
        Boolean authok = true;
        try {
            if (!accessToken.equals("")){
                // Se recogen los datos del token de acceso
                Map<String, String> parameters = getQueryMap(accessToken);
                // tiempo de expiracion del token indicado en fichero
                long expirationTime = Long.parseLong(parameters.get("edam_expires"));
                // tiempo actual del sistema
                Date date = new Date();
                // edam_expires is in milliseconds, like Date.getTime(), and zero or a past time
                // counts as expired. Only a token still in force rebuilds the clients.
                if (expirationTime != 0 && expirationTime >= date.getTime()) {

                    EvernoteAuth evernoteAuth = EvernoteAuth.parseOAuthResponse(EVERNOTE_SERVICE, accessToken);
                    ClientFactory factory = new ClientFactory(evernoteAuth);
                    userStore = factory.createUserStoreClient();
                    noteStore = factory.createNoteStoreClient();
                }
                else {
                    authok = false;
                }
            }
            else {
                authok = false;
            }
        } catch (Exception e) {
            // A null token, a missing edam_expires (parseLong of null) or any client error all end
            // here as not authenticated.
            authok = false;
        }
        return authok;
    }

    /**
     * Se comprueba que la plantilla es correcta
     *
     * @param taContent
     * @param procedence
     * @return boolean
     */
    public Boolean checkTextTemplate(String taContent, String procedence) {
        // Returns false when the text is empty or equals the stored value, and true otherwise. Any
        // origin other than "content" or "groups" returns null, so callers unboxing the result
        // must pass one of those two.
        if (procedence.equals("content")) {
            if (Objects.equals(taContent, contentTemplate) || Objects.equals(taContent, "")){
                return false;
            }
            else
                return true;
        }
        else if (procedence.equals("groups")) {
            if (Objects.equals(taContent, contentGroups) || Objects.equals(taContent, "")){
                return false;
            }
            else
                return true;
        }
        else
            return null;
    }

    public void setContentTemplate(String taContent) {
        this.contentTemplate = taContent;
    }

    /**
     * Se envuelve el texto seleccionado con las etiquetas indicadas
     *
     * @param textComplete
     * @param selectedText
     * @return String
     */
    public String editText(String textComplete, String selectedText, String open, String close) {
        int first = textComplete.indexOf(selectedText);//entrega el indice donde comienza el String de texto seleccionado
        int last = textComplete.lastIndexOf(selectedText);

        // Wrapping happens only when the selection occurs once in the text; otherwise the text
        // comes back unchanged. For example, "a b c", "b", "<B>", "</B>" gives "a <B>b</B> c".
        if (first == last) {//si hay mas de un texto seleccionado no funciona
            int finl = first + selectedText.length();
            String begin = textComplete.substring(0, first);
            String mid = textComplete.substring(first, finl);
            String end = textComplete.substring(finl);

            String code = begin + open + mid + close + end;
            return code;
        }
        else {
            return textComplete;
        }
    }

    public Boolean findBold(String textEdited, String selectedText) {
        // A selection that occurs more than once is reported as not bold.
        Boolean bold = false;
        int first = textEdited.indexOf(selectedText);//entrega el indice donde comienza el String de texto seleccionado
        int last = textEdited.lastIndexOf(selectedText);

        if (first == last) {//si hay mas de un texto seleccionado no funciona
            String begin = textEdited.substring(0, first);
            // The selection is inside bold when the last "<B>" before it comes after the last
            // "</B>".
            if (begin.lastIndexOf("<B>") > begin.lastIndexOf("</B>")) {
                bold = true;
            }
            else if (begin.lastIndexOf("<B>") < begin.lastIndexOf("</B>")) {
                bold = false;
            }
            else {
                // Both searches found nothing: there are no bold tags before the selection.
                bold = false;
            }
        }

        return bold;
    }

    public String getUser() throws EDAMUserException, EDAMSystemException, TException {
        return userStore.getUser().getUsername();
    }

    /**
     * Eliminacion del token de acceso de Evernote
     */
    public void deleteUserStore(Boolean tokenExpired) throws EDAMUserException, EDAMSystemException, TException {
        // Only a token still in force is revoked on the server; an expired one is simply dropped.
        // In both cases userStore becomes null, so getUser needs a new authentication first.
        if (!tokenExpired) {
            // solo es necesario revocar el token si ya se tenia token de acceso valido
            userStore.revokeLongSession();
        }
        userStore = null;
    }

    public void deleteNoteStore() {
        noteStore = null;
    }

    /*************************************************************************************************************/
    /*********************************************** METODOS VISUALES *********************************************/
    /*************************************************************************************************************/

    /**
     * Metodo de guardar la plantilla en disco en fichero TXT
     */
    public Boolean saveTemplate(Label label, String taContent, Stage ownerStage) {
        Boolean saved = false;

        //El contenido del textArea se almacena en un String y se guarda en el fichero seleccionado
        taContent = taContent.replace("\n", "\r\n");//Reemplazo para añadir inicio y final de linea
        // en-media tags are removed because images are not written to the template file. The alert
        // below warns about that when any resource is held.
        taContent = removeResourcesMarkup(taContent);

        if (!resourcesIsEmpty()) {
            showMessage("information", "Advertencia", "Las imágenes no serán guardadas", null);
        }

        String name = "";
        fileChooser = new FileChooser();
        fileChooser.setTitle("Guardar plantilla");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TXT (*.txt)", "*.txt"));
        File fileTxt = fileChooser.showSaveDialog(ownerStage);

        FileWriter fw = null;
        BufferedWriter bw = null;

        if (fileTxt != null) {
            name = fileTxt.getName();

            try{
                // The encoding comes from preference "code", default UTF-8. loadTemplate and
                // loadGroups read with the same key, so files round-trip.
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileTxt), prefs.get("code", "UTF-8")));//UTF-8 para evitar los problemas con las tildes
                bw.write(taContent.toString(), 0, taContent.toString().length());
                bw.close();
                saved = true;
                showMessage("information", "Guardado", null, "Plantilla guardada correctamente");
                if (label != null) {
                    label.setText(fileTxt.getName());
                }
            }
            catch (Exception e) {
                showMessage("error", "Error de escritura", "Se ha producido un error en la escritura del fichero",
                        "Su fichero no ha podido ser guardado");
            }
        }
        return saved;
    }

    /**
     * Metodo que convierte el HTML del editor en contenido ENML, cerrando las etiquetas hr y br
     * y sustituyendo las imagenes por recursos en-media
     * @param htmlText
     */
    public String getText(String htmlText) throws Exception {
        String first = "<html dir=\"ltr\"><head></head><body contenteditable=\"true\">";
        String last = "</body></html>";

        // Resources are rebuilt from scratch so the list holds exactly the images referenced in
        // this text. Existing en-media tags are removed because their resources were just cleared.
        resetResources();
        htmlText = removeResourcesMarkup(htmlText);

        String hr = "<hr>";
        String br = "<br>";
        String gbr = "<br></br>";
        String img = "<img";

        // Only the body of the editor's HTML wrapper is kept. Text lacking either marker passes
        // through whole.
        if (htmlText.contains(first) && (htmlText.contains(last))) {
            int index = htmlText.indexOf(first) + (first.length());
            int index2 = htmlText.indexOf(last);
            htmlText = htmlText.substring(index, index2);
        }

        if (htmlText.contains(hr)) {
            // The next search starts hr.length() + 5 past the match to step over the
            // five-character "</hr>" just inserted. For example, a match at 10 resumes at 19, just
            // beyond "<hr></hr>".
            for (int index = htmlText.indexOf(hr); index >= 0; index = htmlText.indexOf(hr, index + (hr.length() + 5))) {
                htmlText = new StringBuilder(htmlText).insert(index + (hr.length()), "</hr>").toString();
                System.out.println(index);
            }
        }

        if (htmlText.contains(br)) {
            int index = htmlText.indexOf(br);
            int index2 = htmlText.indexOf(gbr);
            while (index >= 0) {
                if (index2 != index) {
                    // A <br> not already followed by "</br>" gets the closing tag, so every br
                    // element ends up closed.
                    htmlText = new StringBuilder(htmlText).insert(index + (br.length()), "</br>").toString();
                    System.out.println(index);
                }
                // Either way a "<br></br>" now stands at index, and gbr.length() moves past it.
                index = htmlText.indexOf(br, index + gbr.length());
                // The next "<br></br>" is looked up from the new index, as an insert moves it.
                index2 = htmlText.indexOf(gbr, index);
            }
        }

        if (htmlText.contains("img")) {
            // Strips the literal "file:\" prefix, so the src value is passed to createResource as
            // a plain file path.
            htmlText = htmlText.replace("file:\\", "");
            // The search restarts at index because the <img ...> tag there has just been replaced
            // by an en-media tag, which holds no "<img".
            for (int index = htmlText.indexOf(img); index >= 0; index = htmlText.indexOf(img, index)) {

                int index3 = htmlText.indexOf("src=\"", index);
                int index4 = htmlText.indexOf("\"", index3 + "src=\"".length());
                String url = htmlText.substring(index3 + "src=\"".length(), index4);
                Resource resource = createResource(url);

                int index2 = htmlText.indexOf(">", index);
                // The hash attribute is the hex MD5 of the resource body, the same digest
                // readFileAsData stores. That match is what ties the tag to its attached resource.
                String enMedia = "<en-media type=\"" + resource.getMime() + "\" hash=\"" + bytesToHex(resource.getData().getBodyHash()) + "\"/>";
                htmlText = new StringBuilder(htmlText).replace(index, index2 + 1, enMedia).toString();
                System.out.println(index);
            }
        }
        return htmlText;
    }

    /**
     * Metodo que elimina las etiquetas en-media del texto
     * @param enmlText
     */
    public String removeResourcesMarkup(String enmlText) {
        String mediaType = "<en-media";
        if (enmlText.contains(mediaType)) {
            // After each removal the later text shifts left, so the search resumes at the same
            // index.
            for (int index = enmlText.indexOf(mediaType); index >= 0; index = enmlText.indexOf(mediaType, index)) {
                String finalMarkup = ">";
                // The closing form is chosen by whether "</en-media>" appears anywhere in the
                // text. Otherwise the tag is cut up to its first ">".
                if (enmlText.contains("</en-media>")) {
                    finalMarkup = "</en-media>";
                }
                int index2 = enmlText.indexOf(finalMarkup, index);
                enmlText = new StringBuilder(enmlText).replace(index, index2 + finalMarkup.length(), "").toString();
                System.out.println(index);
            }
        }
        return enmlText;
    }

    /**
     * Metodo de obtencion de mensajes
     */
    public void showMessage(String type, String title, String header, String content){
        // se configura la ventana de mensajes segun el tipo de mensaje indicado
        Alert alert;
        // Types are compared by reference, so only string constants such as the literals used in
        // this class select an alert type. Anything else shows an information alert.
        if (type == "information") {
            alert = new Alert(AlertType.INFORMATION);
        }
        else if (type == "warning") {
            alert = new Alert(AlertType.WARNING);
        }
        else if (type == "error") {
            alert = new Alert(AlertType.ERROR);
        }
        else
            alert = new Alert(AlertType.INFORMATION);

        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Mensaje de error del servidor que no tiene mensaje propio, con el codigo recibido
     */
    public void showServerError(String title, EDAMErrorCode errorCode) {
        showMessage("error", title, "No se ha podido realizar la operación",
                "El servidor ha respondido con el error " + errorCode);
    }

    /**
     * Metodo para mostrar una ventana de confirmación
     * @param title
     * @param header
     * @param content
     */
    public Optional<ButtonType> showConfirmationMessage(String title, String header, String content) {
        // se configura la ventana de mensajes (confirmacion)
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        // se espera a que el usuario pulse un boton (confirmar o cancelar)
        Optional<ButtonType> reply = alert.showAndWait();
        return reply;
    }

    /**
     * Se carga el fichero de plantilla (TXT) seleccionado por el usuario e introduce el texto en el TextArea
     * @param label
     * @param taContent
     * @param ownerStage
     */
    public void loadTemplate(Label label, TextArea taContent, Stage ownerStage) {
        String name = "";
        String line = "";
        // The current text is stored first. If the dialog is cancelled, checkTextTemplate then
        // sees it as unchanged, the text area is set back to it and the label is cleared.
        contentTemplate = taContent.getText();
        fileChooser = new FileChooser();
        fileChooser.setTitle("Selección de plantilla");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TXT (*.txt)", "*.txt"));
        try {
            File fileTxt = fileChooser.showOpenDialog(ownerStage);
            if (fileTxt != null) {
                name = fileTxt.getName();
                contentTemplate = "";
                BufferedReader b = new BufferedReader(new InputStreamReader(new FileInputStream(fileTxt), prefs.get("code", "UTF-8")));
                while ((line = b.readLine()) != null) {
                    contentTemplate = contentTemplate + line + "\n";
                }
                b.close();
                // Drops the "\n" added after the last line, so a file of lines "a" and "b" yields
                // "a\nb".
                if (contentTemplate.length() > 0) {
                    contentTemplate = contentTemplate.substring(0, contentTemplate.length() - 1);
                }
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            showMessage("error", "Fichero inexistente", "El fichero indicado no existe",
                    "Por favor, seleccion un fichero existente");
        } catch (IOException e1) {
            e1.printStackTrace();
            showMessage("warning", "Error de lectura", "Se ha producido un error en la lectura del fichero",
                    "Por favor, seleccione otro fichero");
        }
        label.setText(name);
        taContent.setText(contentTemplate);
    }

    /**
     * Metodo para seleccionar una imagen y devolver su ruta absoluta
     * @param ownerStage
     */
    public String loadImage(Stage ownerStage) {
        String url = "";
        fileChooser = new FileChooser();
        fileChooser.setTitle("Selección de imagen");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.jpg", "*.png", "*.gif",
                "*.bmp"));
        try {
            File file = fileChooser.showOpenDialog(ownerStage);
            if (file != null && file.getPath() != null) {
                url = file.getAbsolutePath();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            showMessage("error", "Error", "Hubo un problema leyendo el fichero",
                    "Por favor, seleccion un fichero existente");
        }
        return url;
    }

    /**
     * Se carga el fichero de grupos seleccionado por el usuario y se añade
     * al TextArea
     * @param label
     * @param taGroups
     */
    public void loadGroups(Label label, TextArea taGroups, Stage ownerStage) {
        String name = "";
        String line = "";
        String lineok = "";
        // On cancel, contentGroups keeps the current text area content and the previous group list
        // stays.
        contentGroups = taGroups.getText();
        fileChooser = new FileChooser();
        fileChooser.setTitle("Selección de fichero de gruposp");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TXT (*.txt)", "*.txt"));
        try {
            File fileTxt = fileChooser.showOpenDialog(ownerStage);
            if (fileTxt != null) {
                if (groupsNote.size() != 0) {
                    groupsNote.clear();
                }
                name = fileTxt.getName();
                BufferedReader b = new BufferedReader(new InputStreamReader(new FileInputStream(fileTxt), prefs.get("code", "UTF-8")));
                numberLines = 0;
                contentGroups = "";
                while ((line = b.readLine()) != null) {
                    // Only truly empty lines are skipped. A line of spaces is trimmed to "" and
                    // still added as a group.
                    if (!line.equals("")) {
                        lineok = line.trim();
                        groupsNote.add(lineok);
                        contentGroups = contentGroups + lineok + "\n";
                    }
                }
                if (contentGroups.length() > 0) {
                    contentGroups = contentGroups.substring(0, contentGroups.length() - 1);
                }
                // numberLines always equals the number of groups kept.
                numberLines = groupsNote.size();
                b.close();
            }
            else {
                System.out.println("Cancelado");
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            showMessage("error", "Fichero inexistente", "El fichero indicado no existe",
                    "Por favor, seleccion un fichero existente");
        } catch (IOException e1) {
            e1.printStackTrace();
            showMessage("warning", "Error de lectura", "Se ha producido un error en la lectura del fichero",
                    "Por favor, seleccione otro fichero");
        }
        label.setText(name);
        taGroups.setText(contentGroups);
    }

    public List<String> getGroups() {
        return groupsNote;
    }

    public int getNumberLines() {
        return numberLines;
    }

    /**
     * Metodo de comprobacion de la existencia de un cuaderno con unombre indicado previamente
     * 
     * @param notebookName
     * @throws EDAMUserException 
     * @throws EDAMSystemException 
     * @throws TException 
     */
    public String checkNotebookName(String notebookName) throws EDAMUserException, EDAMSystemException, TException {
    	// Se consultan todos los cuadernos existentes
    	List<Notebook> notebooks = noteStore.listNotebooks();
    	// Se comprueba que el nombre no se repita con ningun cuaderno ya existente
    	for (Notebook notebook : notebooks) {
    		// Names must match exactly, case included. The first match's GUID is returned, and
    		// null means no notebook has that name.
    		if (notebook.getName().equals(notebookName)) 
                return notebook.getGuid();
    	}
		return null;
	}

    /**
     * Returns the text between the first "(" and the final character, which is taken to be ")".
     * For example, "Unicode (UTF-8)" gives "UTF-8".
     */
    public String getCode(String largeCode) {
        int init = largeCode.indexOf("(");
        String code = largeCode.substring(init+1,largeCode.length()-1);
        return code;
    }

    /**
     * Same parsing as loadGroups, applied to text area content. It refills and returns the shared
     * list that getGroups also returns.
     */
    public List<String> readTA(String contentTA) {
        String line = "";
        String lineok = "";

        contentGroups = "";
        if (groupsNote.size() != 0) {
            groupsNote.clear();
        }

        BufferedReader b = new BufferedReader(new StringReader(contentTA));
        numberLines = 0;
        try {
            while ((line = b.readLine()) != null) {
                if (!line.equals("")) {
                    lineok = line.trim();
                    groupsNote.add(lineok);
                    contentGroups = contentGroups + lineok + "\n";
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (contentGroups.length() > 0) {
            contentGroups = contentGroups.substring(0, contentGroups.length() - 1);
        }
        numberLines = groupsNote.size();
        try {
            b.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return groupsNote;
    }
}
