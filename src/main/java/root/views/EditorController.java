package root.views;

import javafx.scene.web.HTMLEditorSkin;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import root.MainApplication;
import root.common.Logic;

public class EditorController implements Initializable {
    public Logic logic = Logic.getInstance();
    private MainApplication mainApp;
    @FXML
    private Button cancelButton;
    @FXML
    private Button saveTemplateButton;
    @FXML
    private Button applyButton;
    @FXML
    private HTMLEditor htmlEditor;
    @FXML
    private Button imageButton;

    public Boolean saved;
    public String contentSaved;
    public String name;
    public String type;
    public Map<String, String> fields;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        name = "";
        saved = false;
        contentSaved = "";
        Node node = htmlEditor.lookup(".top-toolbar");
        WebView view = (WebView)(((GridPane)((HTMLEditorSkin)htmlEditor.getSkin()).getChildren().get(0)).getChildren().get(2));

        if (node instanceof ToolBar) {
            ToolBar bar = (ToolBar) node;
            Image icon = new Image("/images/icon_load_image.png", 24, 24, true, true);

            ImageView img = new ImageView(icon);
            imageButton = new Button("", img);
            bar.getItems().add(imageButton);
            imageButton.setDisable(true);
            imageButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent arg0) {
                    String url = logic.loadImage(mainApp.getPrimaryStage());
                    if(!url.equals("")){
                        view.getEngine().executeScript(
                        "function insertHtmlAtCursor(html) {\n" +
                        "    var range, node;\n" +
                        "    if (window.getSelection && window.getSelection().getRangeAt) {\n" +
                        "        range = window.getSelection().getRangeAt(0);\n" +
                        "        node = range.createContextualFragment(html);\n" +
                        "        range.insertNode(node);\n" +
                        "    } else if (document.selection && document.selection.createRange) {\n" +
                        "        document.selection.createRange().pasteHTML(html);\n" +
                        "    }\n" +
                        "}insertHtmlAtCursor('<img src=\"file:\\\\" +  escapeJavaStyleString(url, true, true) + "\">');");
                    }
                }
            });
        }

        view.addEventHandler(MouseEvent.MOUSE_RELEASED, (e) ->
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                imageButton.setDisable(false);
            }
        })
        );
    }
    //Is called by the main application to give a reference back to itself
    public void setMainApp(MainApplication mainApp) { this.mainApp=mainApp; }

    /**
     * Handles the cancel button of the editor
     */
    @FXML
    private void handleCancel(){
        if(type.equals("elegant")){
            mainApp.showCreateElegantNotes(fields);
        }else if(type.equals("advanced")){
            mainApp.showCreateAdvancedNotes(fields);
        }
    }

    /**
     * Handles the save button of the editor
     */
    @FXML
    private void handleSaveTemplate(){
        try {
            String textTemplate = logic.getText(htmlEditor.getHtmlText());
            saved = logic.saveTemplate(null,textTemplate,mainApp.getPrimaryStage());
            if(saved){
                contentSaved = textTemplate;
            }
        } catch (Exception ex) {
            Logger.getLogger(EditorController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Handles the apply button of the editor
     */
    @FXML
    private void handleApply(){
        System.out.println(htmlEditor.getHtmlText());
        try {
            String textTemplate = logic.getText(htmlEditor.getHtmlText());
            if(saved){
                logic.setContentTemplate(contentSaved);
                if(contentSaved.equals(textTemplate)){  //if content is the same I change var saveDisabled and lblContent
                    fields.put("saveDisabled", "true");
                    fields.put("lblContent", name);
                }else{
                    fields.put("saveDisabled", "false");
                    fields.put("lblContent", "");
                }
                fields.put("content", textTemplate);
            }else{
                if(!fields.get("content").equals(textTemplate)){  //if content is not the same I change lblContent and saveDisabled.
                    fields.put("content", textTemplate);
                    fields.put("lblContent", "");
                    fields.put("saveDisabled", "false");
                }
            }
            if(type.equals("elegant")){
                mainApp.showCreateElegantNotes(fields);
            }else if(type.equals("advanced")){
                mainApp.showCreateAdvancedNotes(fields);
            }
        } catch (Exception ex) {
            Logger.getLogger(EditorController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Store the type of the view from where we come
     * @param type: type of view
     */
    public void setType(String type){
        this.type =  type;
    }

    /**
     * Store the data of the field from the previous view
     * @param fields: data of the fields
     */
    public void setFields(Map<String, String> fields){
        this.fields = fields;
    }

    /**
     * Store the text into the HTMLEditor
     * @param content: text
     */
    public void setHtmlText(String content){
        htmlEditor.setHtmlText(content);
    }

    /**
     * Converts an integer to its hexadecimal representation
     * @param i: integer
     * @return: hexadecimal string converted from integer
     */
    private static String hex(int i) {
        return Integer.toHexString(i);
    }

    /**
     * Escapes a string so it can be embedded in a javascript string literal, used to insert image links into the HTML editor
     * @param str: String
     * @param escapeSingleQuote: boolean
     * @param escapeForwardSlash: boolean
     * @return: escaped string, or null if str is null
     */
    private static String escapeJavaStyleString(String str, boolean escapeSingleQuote, boolean escapeForwardSlash) {
        StringBuilder out = new StringBuilder("");
        if (str == null) {
            return null;
        }
        int sz = str.length();
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);

            // handle unicode
            if (ch > 0xfff) {
                out.append("\\u" + hex(ch));
            } else if (ch > 0xff) {
                out.append("\\u0" + hex(ch));
            } else if (ch > 0x7f) {
                out.append("\\u00" + hex(ch));
            } else if (ch < 32) {
                switch (ch) {
                    case '\b':
                        out.append('\\');
                        out.append('b');
                        break;
                    case '\n':
                        out.append('\\');
                        out.append('n');
                        break;
                    case '\t':
                        out.append('\\');
                        out.append('t');
                        break;
                    case '\f':
                        out.append('\\');
                        out.append('f');
                        break;
                    case '\r':
                        out.append('\\');
                        out.append('r');
                        break;
                    default:
                        if (ch > 0xf) {
                            out.append("\\u00" + hex(ch));
                        } else {
                            out.append("\\u000" + hex(ch));
                        }
                        break;
                }
            } else {
                switch (ch) {
                    case '\'':
                        if (escapeSingleQuote) {
                            out.append('\\');
                        }
                        out.append('\'');
                        break;
                    case '"':
                        out.append('\\');
                        out.append('"');
                        break;
                    case '\\':
                        out.append('\\');
                        out.append('\\');
                        break;
                    case '/':
                        if (escapeForwardSlash) {
                            out.append('\\');
                        }
                        out.append('/');
                        break;
                    default:
                        out.append(ch);
                        break;
                }
            }
        }
        return out.toString();
    }
}
