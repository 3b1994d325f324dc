package root;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextInputControl;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import evernote.EvernoteStandIn;
import root.common.Logic;

/**
 * Starts the Evernote stand-in in this JVM and MainApplication on TestFX's primary stage, and
 * drives the program as a user does: clicks, typing, dialogs and file choosers.
 */
abstract class AppDriver extends FxRobot {
    static final Preferences prefs = Preferences.userRoot();
    MainApplication app;

    @BeforeAll
    static void startStandIn() throws Exception {
        EvernoteStandIn.start();
        FxToolkit.registerPrimaryStage();
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void clearState() throws Exception {
        prefs.clear();
        Logic.getInstance().resetResources();
    }

    @AfterEach
    void closeApp() throws Exception {
        FxToolkit.cleanupStages();
        if (app != null) {
            FxToolkit.cleanupApplication(app);
        }
    }

    void launch() throws Exception {
        app = (MainApplication) FxToolkit.setupApplication(MainApplication.class);
    }

    /** First launch, Comenzar, and the stand-in's authorization page signed by user. */
    void signIn(String user) throws Exception {
        launch();
        clickOn("#btnInit");
        authorize(user);
        shows("#btnCreateBasic");
    }

    /** The authorization page in the login WebView, once it has loaded. */
    WebEngine authPage() throws Exception {
        waitUntil(() -> lookup("#wvNavigator").tryQuery().map(view -> {
            WebEngine engine = ((WebView) view).getEngine();
            return engine.getLocation().startsWith("https://www.evernote.com/OAuth.action")
                    && engine.getLoadWorker().getState() == Worker.State.SUCCEEDED;
        }).orElse(false));
        return lookup("#wvNavigator").queryAs(WebView.class).getEngine();
    }

    void authorize(String user) throws Exception {
        WebEngine engine = authPage();
        interact(() -> engine.executeScript("document.getElementById('username').value='" + user
                + "'; document.getElementById('authorize').click();"));
    }

    void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(condition).get());
    }

    /** Waits until a node of the query is in a showing window and visible. */
    void shows(String query) throws Exception {
        waitUntil(() -> lookup(query).tryQuery().map(node -> node.isVisible() && node.getScene() != null
                && node.getScene().getWindow() != null && node.getScene().getWindow().isShowing()).orElse(false));
    }

    DialogPane openDialog() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                return pane;
            }
        }
        return null;
    }

    /** Answers the dialog that shows with the button, and returns its title, header and content. */
    String answer(ButtonType button) throws Exception {
        waitUntil(() -> openDialog() != null);
        DialogPane pane = WaitForAsyncUtils.asyncFx(this::openDialog).get();
        String text = ((Stage) pane.getScene().getWindow()).getTitle() + " " + pane.getHeaderText() + " "
                + pane.getContentText();
        Window window = pane.getScene().getWindow();
        clickOn(pane.lookupButton(button));
        waitUntil(() -> !window.isShowing());
        return text;
    }

    String message() throws Exception {
        return answer(ButtonType.OK);
    }

    /** Puts the text in a field or area, as pasted by the user. */
    void fill(String query, String text) {
        TextInputControl field = lookup(query).queryAs(TextInputControl.class);
        clickOn(field);
        interact(() -> field.setText(text));
    }

    void count(String spinner, int value) {
        TextInputControl editor = lookup(spinner).queryAs(Spinner.class).getEditor();
        interact(() -> editor.setText(String.valueOf(value)));
    }

    String text(String query) {
        return lookup(query).queryAs(TextInputControl.class).getText();
    }

    Node node(String query) {
        return lookup(query).query();
    }

    /** Picks a path in the native file chooser with the title, as typed by the user, after the click. */
    void choose(String title, String path, Node button) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool", "search", "--sync", "--onlyvisible", "--name",
                title, "windowfocus", "--sync", "sleep", "0.5"));
        if (!title.startsWith("Guardar")) {
            command.addAll(List.of("key", "ctrl+l"));
        }
        command.addAll(List.of("type", "--delay", "20", path));
        Process xdotool = new ProcessBuilder(command).inheritIO().start();
        clickOn(button);
        assertTrue(xdotool.waitFor(30, TimeUnit.SECONDS), "the file chooser did not take the path");
        new ProcessBuilder("xdotool", "sleep", "0.3", "key", "Return").start().waitFor();
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> new ProcessBuilder("xdotool", "search",
                "--onlyvisible", "--name", title).start().waitFor() != 0);
        WaitForAsyncUtils.waitForFxEvents();
    }

    File temp(String name) {
        File dir = new File("target/files");
        dir.mkdirs();
        File file = new File(dir, name).getAbsoluteFile();
        file.delete();
        return file;
    }

    /** The notes that reached the stand-in in the user's notebook of that name. */
    static List<Note> notes(String user, String notebookName) {
        EvernoteStandIn.Account account = EvernoteStandIn.account(user);
        List<Note> found = new ArrayList<>();
        synchronized (account.notes) {
            for (Note note : account.notes) {
                Notebook notebook = account.notebooks.get(note.getNotebookGuid());
                if (notebook.getName().equals(notebookName)) {
                    found.add(note);
                }
            }
        }
        return found;
    }

    static List<String> titles(List<Note> notes) {
        return notes.stream().map(Note::getTitle).toList();
    }
}
