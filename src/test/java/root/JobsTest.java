package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.clients.ClientFactory;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import evernote.EvernoteStandIn;
import root.common.Logic;

/** One test for each job of the program, J1 to J16, driven from MainApplication. */
class JobsTest extends AppDriver {

    @Test
    void j01FirstLaunchShowsWelcomeThenLoginPage() throws Exception {
        launch();
        shows("#btnInit");
        clickOn("Comenzar");
        WebEngine page = authPage();
        assertEquals(true, WaitForAsyncUtils.asyncFx(() -> page.executeScript("document.getElementById('username') != null")).get());
    }

    @Test
    void j02LoginSavesTokenAndUserAndShowsMainMenu_declineReloadsLogin() throws Exception {
        launch();
        clickOn("#btnInit");
        WebEngine page = authPage();
        interact(() -> page.executeScript("document.body.id = 'declined'; document.getElementById('decline').click();"));
        waitUntil(() -> page.getDocument() != null && page.getDocument().getElementById("declined") == null);
        authPage();
        assertEquals("", prefs.get("accessToken", ""));

        authorize("ana");
        shows("#btnCreateBasic");
        assertEquals("ana", prefs.get("user", ""));
        assertTrue(prefs.get("accessToken", "").contains("&edam_noteStoreUrl="));
        assertTrue(lookup(".menu-bar").tryQuery().isPresent());
    }

    @Test
    void j03LaterLaunchGoesToMainMenuOrLoginByToken() throws Exception {
        signIn("j3");
        relaunch();
        shows("#btnCreateBasic");
        assertFalse(lookup("#btnInit").tryQuery().isPresent());

        prefs.put("accessToken", prefs.get("accessToken", "").replaceAll("edam_expires=\\d+", "edam_expires=1"));
        relaunch();
        authPage();
        assertFalse(lookup("#btnCreateBasic").tryQuery().isPresent());
    }

    private void relaunch() throws Exception {
        closeApp();
        launch();
    }

    @Test
    void j04BasicNotesAreNumberedAndAddedToExistingNotebook() throws Exception {
        signIn("j4");
        clickOn("#btnCreateBasic");
        fill("#txtNotebookNameB", "Curso");
        fill("#txtNoteNameB", "Alumno");
        count("#spnNumberGroupsB", 12);
        clickOn("#btnCreateNotebookB");
        shows("#btnAcceptTask");
        assertEquals("Completado 12 de 12", lookup("#lblMsgProgress").queryAs(Label.class).getText());
        clickOn("#btnAcceptTask");
        assertEquals("", text("#txtNotebookNameB"));
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            expected.add(String.format("Alumno%02d", i));
        }
        assertEquals(expected, titles(notes("j4", "Curso")));

        fill("#txtNotebookNameB", "Curso");
        fill("#txtNoteNameB", "Extra");
        count("#spnNumberGroupsB", 2);
        clickOn("#btnCreateNotebookB");
        assertTrue(answer(ButtonType.OK).contains("Ya existe una libreta"));
        shows("#btnAcceptTask");
        clickOn("#btnAcceptTask");
        assertEquals(1, EvernoteStandIn.account("j4").notebooks.size());
        assertEquals(List.of("Extra1", "Extra2"), titles(notes("j4", "Curso")).subList(12, 14));
    }

    @Test
    void j05ElegantNotesShareTheEnmlBody_enmlErrorsAreShown() throws Exception {
        signIn("j5");
        clickOn("#btnCreateElegant");
        fill("#txtNotebookNameE", "Elegante");
        fill("#txtNoteNameE", "Nota");
        count("#spnNumberGroupsE", 3);
        fill("#taContent", "<b>hola</b>");
        clickOn("#btnCreateNotebookE");
        shows("#btnAcceptTask");
        clickOn("#btnAcceptTask");
        List<Note> notes = notes("j5", "Elegante");
        assertEquals(List.of("Nota1", "Nota2", "Nota3"), titles(notes));
        assertTrue(notes.get(2).getContent().endsWith("<en-note><b>hola</b></en-note>"));

        fill("#txtNotebookNameE", "Elegante");
        fill("#txtNoteNameE", "Mala");
        count("#spnNumberGroupsE", 3);
        fill("#taContent", "<b>hola");
        clickOn("#btnCreateNotebookE");
        answer(ButtonType.OK);
        assertTrue(message().startsWith("El código ENML contiene errores Por favor, revise su código ENML"));
        assertEquals(3, notes("j5", "Elegante").size());
    }

    @Test
    void j06AdvancedNotesAreTitledByGroupLines() throws Exception {
        signIn("j6");
        clickOn("#btnCreateAdvanced");
        fill("#txtNotebookNameA", "Grupos");
        fill("#taGroups", "Grupo A\n\n  Grupo B  \nGrupo C");
        clickOn("#btnCreateNotebookA");
        shows("#btnAcceptTask");
        clickOn("#btnAcceptTask");
        assertEquals(List.of("Grupo A", "Grupo B", "Grupo C"), titles(notes("j6", "Grupos")));

        ComboBox<?> style = lookup("#cbStyleA").queryAs(ComboBox.class);
        clickOn(style).clickOn("Elegante");
        assertFalse(node("#taContentA").isDisabled());
        fill("#txtNotebookNameA", "Con cuerpo");
        fill("#taGroups", "Uno\nDos");
        clickOn("#btnCreateNotebookA");
        assertTrue(message().contains("Debe seleccionar un fichero o introducir contenido"));
        fill("#taContentA", "<i>tarea</i>");
        clickOn("#btnCreateNotebookA");
        shows("#btnAcceptTask");
        clickOn("#btnAcceptTask");
        List<Note> notes = notes("j6", "Con cuerpo");
        assertEquals(List.of("Uno", "Dos"), titles(notes));
        assertTrue(notes.get(0).getContent().contains("<en-note><i>tarea</i></en-note>"));
    }

    @Test
    void j07LoadTemplateReadsTheConfiguredEncoding() throws Exception {
        File file = temp("plantilla.txt");
        Files.write(file.toPath(), "<p>canción</p>\n<p>línea</p>\n".getBytes(StandardCharsets.ISO_8859_1));
        signIn("j7");
        prefs.put("code", "ISO-8859-1");
        clickOn("#btnCreateElegant");
        choose("Selección de plantilla", file.getPath(), node("#btnLoadTemplateE"));
        assertEquals("<p>canción</p>\n<p>línea</p>", text("#taContent"));
        assertEquals("plantilla.txt", lookup("#lblTxtE").queryAs(Label.class).getText());
    }

    @Test
    void j08SaveTemplateWritesTheChangedText() throws Exception {
        File file = temp("guardada.txt");
        signIn("j8");
        prefs.put("code", "UTF-16");
        clickOn("#btnCreateElegant");
        assertTrue(node("#btnSaveTemplateE").isDisabled());
        clickOn("#taContent").write("<p>uno</p>");
        type(KeyCode.ENTER).write("<p>dos</p>");
        type(KeyCode.END);
        assertFalse(node("#btnSaveTemplateE").isDisabled());
        choose("Guardar plantilla", file.getPath(), node("#btnSaveTemplateE"));
        assertTrue(message().contains("Plantilla guardada correctamente"));
        assertEquals("<p>uno</p>\r\n<p>dos</p>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16));
        assertTrue(node("#btnSaveTemplateE").isDisabled());
        assertEquals("guardada.txt", lookup("#lblTxtE").queryAs(Label.class).getText());
    }

    @Test
    void j09LoadGroupsDropsBlankLinesAndTrims() throws Exception {
        File file = temp("grupos.txt");
        Files.writeString(file.toPath(), "  primero \n\nsegundo\n\ntercero  \n");
        signIn("j9");
        clickOn("#btnCreateAdvanced");
        choose("Selección de fichero de grupos", file.getPath(), node("#btnLoadGroupsA"));
        assertEquals("primero\nsegundo\ntercero", text("#taGroups"));
        assertEquals("grupos.txt", lookup("#lblGroupsFile").queryAs(Label.class).getText());
    }

    @Test
    void j10EditorTurnsHtmlIntoEnmlWithAttachedImage() throws Exception {
        File image = temp("foto.png");
        Files.copy(getClass().getResourceAsStream("/images/app_icon.png"), image.toPath());
        String md5 = Logic.bytesToHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(image.toPath())));
        signIn("j10");
        clickOn("#btnCreateElegant");
        fill("#txtNotebookNameE", "Fotos");
        fill("#txtNoteNameE", "Foto");
        count("#spnNumberGroupsE", 2);
        fill("#taContent", "<b>antes</b>");
        clickOn("#btnEditorE");
        shows("#htmlEditor");
        clickOn("#cancelButton");
        assertEquals("<b>antes</b>", text("#taContent"));

        clickOn("#btnEditorE");
        shows("#htmlEditor");
        HTMLEditor editor = lookup("#htmlEditor").queryAs(HTMLEditor.class);
        assertTrue(editor.getHtmlText().contains("<b>antes</b>"));
        clickOn(editor.lookup("WebView"));
        ToolBar bar = (ToolBar) editor.lookup(".top-toolbar");
        Button imageButton = (Button) bar.getItems().stream().filter(item -> item instanceof Button button
                && button.getGraphic() instanceof ImageView).findFirst().get();
        waitUntil(() -> !imageButton.isDisabled());
        interact(() -> editor.setHtmlText("<b>antes</b>linea<br>x<hr>"));
        clickOn(editor.lookup("WebView"));
        choose("Selección de imagen", image.getPath(), imageButton);
        clickOn("#applyButton");
        shows("#taContent");
        String content = text("#taContent");
        assertTrue(content.contains("<en-media type=\"image/png\" hash=\"" + md5 + "\"/>"), content);
        assertTrue(content.contains("<br></br>") && content.contains("<hr></hr>"), content);
        assertEquals("Fotos", text("#txtNotebookNameE"));

        clickOn("#btnCreateNotebookE");
        shows("#btnAcceptTask");
        clickOn("#btnAcceptTask");
        List<Note> notes = notes("j10", "Fotos");
        assertEquals(2, notes.size());
        assertEquals(md5, Logic.bytesToHex(notes.get(1).getResources().get(0).getData().getBodyHash()));
    }

    @Test
    void j11CancelStopsTheTaskAndTellsHowManyNotesWereMade() throws Exception {
        signIn("j11");
        clickOn("#btnCreateBasic");
        fill("#txtNotebookNameB", "Larga");
        fill("#txtNoteNameB", "N");
        count("#spnNumberGroupsB", 150);
        clickOn("#btnCreateNotebookB");
        waitUntil(() -> notes("j11", "Larga").size() >= 3);
        clickOn("#btnCancelTask");
        String text = message();
        assertTrue(text.startsWith("Creación cancelada Su creación ha sido cancelada Se han creado "), text);
        int told = Integer.parseInt(text.replaceAll("\\D+", ""));
        Thread.sleep(500);
        int made = notes("j11", "Larga").size();
        assertTrue(made == told || made == told + 1, told + " told, " + made + " made");
        assertTrue(made < 150);
        assertFalse(lookup("#btnCancelTask").tryQuery().isPresent());
    }

    @Test
    void j12ConfigurationSetsZerosAndEncodingThenReturns() throws Exception {
        signIn("j12");
        clickOn("#btnCreateBasic");
        clickOn("Opciones").clickOn("Configuración");
        assertEquals("j12", lookup("#lblUserName").queryAs(Label.class).getText());
        clickOn("#cbCeros");
        assertFalse(prefs.getBoolean("ceros", true));
        clickOn("#cbEncoding").clickOn("Western Europe (ISO-8859-1)");
        assertEquals("Western Europe (ISO-8859-1)", prefs.get("encode", ""));
        assertEquals("ISO-8859-1", prefs.get("code", ""));
        clickOn("#btnAccept");
        shows("#txtNotebookNameB");
        assertEquals("N7", Logic.getInstance().setFinalTitle("N", 150, 7));
    }

    @Test
    void j13EndSessionRevokesTokenAndShowsLogin() throws Exception {
        signIn("j13");
        String token = prefs.get("accessToken", "");
        clickOn("Opciones").clickOn("Cerrar sesión");
        authPage();
        assertNull(prefs.get("accessToken", null));
        EDAMUserException e = assertThrows(EDAMUserException.class, () -> new ClientFactory(
                EvernoteAuth.parseOAuthResponse(EvernoteService.PRODUCTION, token)).createUserStoreClient().getUser());
        assertEquals(EDAMErrorCode.INVALID_AUTH, e.getErrorCode());
    }

    @Test
    void j14AboutAndTutorialPagesShowAndReturn() throws Exception {
        signIn("j14");
        clickOn("#btnCreateAdvanced");
        for (String[] page : new String[][] {{"Información", "#wvAbout", "about.html"}, {"Tutorial", "#wvTutorial", "tutorial.html"}}) {
            clickOn("Ayuda").clickOn(page[0]);
            WebView view = lookup(page[1]).queryAs(WebView.class);
            waitUntil(() -> view.getEngine().getDocument() != null);
            assertTrue(view.getEngine().getLocation().endsWith(page[2]));
            assertTrue(view.getEngine().getDocument().getElementsByTagName("h2").getLength() > 0);
            clickOn("Aceptar");
            shows("#txtNotebookNameA");
        }
    }

    @Test
    void j15CloseAsksForConfirmation() throws Exception {
        signIn("j15");
        Stage stage = app.getPrimaryStage();
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        answer(ButtonType.CANCEL);
        assertTrue(stage.isShowing());
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(stage.isShowing());
    }

    @Test
    void j16ExpiredTokenEndsSessionAndReturnsToTheSameView() throws Exception {
        System.setProperty("evernote.tokenSeconds", "4");
        try {
            signIn("j16");
        } finally {
            System.clearProperty("evernote.tokenSeconds");
        }
        long expires = Long.parseLong(Logic.getQueryMap(prefs.get("accessToken", "")).get("edam_expires"));
        clickOn("#btnCreateBasic");
        fill("#txtNotebookNameB", "Tarde");
        fill("#txtNoteNameB", "N");
        count("#spnNumberGroupsB", 2);
        Thread.sleep(Math.max(0, expires - System.currentTimeMillis() + 200));
        clickOn("#btnCreateNotebookB");
        assertTrue(message().contains("su tiempo de sesión ha expirado"));
        authorize("j16");
        shows("#txtNotebookNameB");
        assertEquals("Tarde", text("#txtNotebookNameB"));
        assertTrue(notes("j16", "Tarde").isEmpty());
    }
}
