package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

/** The checks of the three creation forms, each reported in the order that the code tests them. */
class FormChecksTest extends AppDriver {
    static final String LONG_NOTEBOOK = "L".repeat(101);

    private void expect(String button, String message) throws Exception {
        clickOn(button);
        String text = message();
        assertTrue(text.contains(message), text);
    }

    @Test
    void basicFormChecksInOrderAndConfirmsLargeCounts() throws Exception {
        signIn("basic");
        clickOn("#btnCreateBasic");
        expect("#btnCreateNotebookB", "Debe rellenar el campo de nombre de la libreta");
        fill("#txtNotebookNameB", LONG_NOTEBOOK);
        expect("#btnCreateNotebookB", "Debe rellenar el campo de nombre básico de las notas");
        fill("#txtNoteNameB", "N".repeat(254));
        expect("#btnCreateNotebookB", "inferior a 100 carácteres");
        fill("#txtNotebookNameB", "Grande");
        count("#spnNumberGroupsB", 12);
        expect("#btnCreateNotebookB", "inferior a 255 carácteres");
        fill("#txtNoteNameB", "N");
        count("#spnNumberGroupsB", 0);
        expect("#btnCreateNotebookB", "El número de notas debe ser superior a 0");

        count("#spnNumberGroupsB", 201);
        clickOn("#btnCreateNotebookB");
        assertTrue(answer(ButtonType.CANCEL).contains("superior a 200"));
        assertTrue(notes("basic", "Grande").isEmpty());
    }

    @Test
    void elegantFormChecksInOrder() throws Exception {
        signIn("elegant");
        clickOn("#btnCreateElegant");
        expect("#btnCreateNotebookE", "Debe rellenar el campo de nombre de la libreta");
        fill("#txtNotebookNameE", LONG_NOTEBOOK);
        expect("#btnCreateNotebookE", "Debe rellenar el campo de nombre básico de las notas");
        fill("#txtNoteNameE", "N".repeat(254));
        expect("#btnCreateNotebookE", "Debe seleccionar un fichero o introducir contenido");
        fill("#taContent", "<p>x</p>");
        expect("#btnCreateNotebookE", "inferior a 100 carácteres");
        fill("#txtNotebookNameE", "Elegante");
        count("#spnNumberGroupsE", 12);
        expect("#btnCreateNotebookE", "inferior a 255 carácteres");
        fill("#txtNoteNameE", "N");
        count("#spnNumberGroupsE", 0);
        expect("#btnCreateNotebookE", "El número de notas debe ser superior a 0");
    }

    @Test
    void advancedFormChecksInOrderAndReportsLongLinesByNumber() throws Exception {
        signIn("advanced");
        clickOn("#btnCreateAdvanced");
        expect("#btnCreateNotebookA", "Debe rellenar el campo de nombre de la libreta");
        fill("#txtNotebookNameA", LONG_NOTEBOOK);
        expect("#btnCreateNotebookA", "Debe seleccionar una plantilla con los grupos a crear");
        fill("#taGroups", "uno\ndos");
        expect("#btnCreateNotebookA", "inferior a 100 carácteres");
        fill("#txtNotebookNameA", "Avanzada");
        fill("#taGroups", String.join("\n", Collections.nCopies(1001, "g")));
        expect("#btnCreateNotebookA", "No puedes introducir valores mayores que 1000");
        fill("#taGroups", "uno\n" + "x".repeat(256) + "\ntres\n" + "y".repeat(300));
        expect("#btnCreateNotebookA", "reduzca la longitud de los grupos almacenados en las líneas: 2, 4");
        assertEquals(List.of(), notes("advanced", "Avanzada"));
    }

    @Test
    void advancedFormAsksForGroupsWhenALoadedListIsCleared() throws Exception {
        signIn("advanced2");
        clickOn("#btnCreateAdvanced");
        fill("#txtNotebookNameA", "Avanzada");
        File file = temp("lista.txt");
        Files.writeString(file.toPath(), "uno\ndos\n");
        choose("Selección de fichero de grupos", file.getPath(), node("#btnLoadGroupsA"));
        fill("#taGroups", "");
        expect("#btnCreateNotebookA", "Debe seleccionar una plantilla con los grupos a crear");
    }
}
