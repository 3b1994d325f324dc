package root.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on. */
class LogicTest {
    private final Logic logic = Logic.getInstance();

    @AfterEach
    void reset() {
        logic.prefs.remove("ceros");
        logic.resetResources();
    }

    @Test
    void finalTitlesArePaddedToTheDigitsOfTheCountUnlessCerosIsOff() {
        assertEquals("Nota7", logic.setFinalTitle("Nota", 9, 7));
        assertEquals("Nota07", logic.setFinalTitle("Nota", 12, 7));
        assertEquals("Nota12", logic.setFinalTitle("Nota", 12, 12));
        assertEquals("Nota007", logic.setFinalTitle("Nota", 150, 7));
        assertEquals("Nota042", logic.setFinalTitle("Nota", 150, 42));
        assertEquals("Nota0005", logic.setFinalTitle("Nota", 1000, 5));
        assertEquals("Nota0050", logic.setFinalTitle("Nota", 1000, 50));
        assertEquals("Nota0500", logic.setFinalTitle("Nota", 1000, 500));
        logic.prefs.putBoolean("ceros", false);
        assertEquals("Nota7", logic.setFinalTitle("Nota", 150, 7));
    }

    @Test
    void getTextKeepsTheBodyClosesBrAndHrAndTurnsImagesIntoEnMedia() throws Exception {
        File image = File.createTempFile("foto", ".png");
        Files.write(image.toPath(), new byte[] {5, 6, 7, -1});
        String md5 = Logic.bytesToHex(MessageDigest.getInstance("MD5").digest(new byte[] {5, 6, 7, -1}));
        String html = "<html dir=\"ltr\"><head></head><body contenteditable=\"true\">a<br>b<hr>c<br>"
                + "<img src=\"file:\\" + image.getPath() + "\">d<en-media type=\"image/gif\" hash=\"00\"/></body></html>";

        String enml = logic.getText(html);

        assertEquals("a<br></br>b<hr></hr>c<br></br><en-media type=\"image/png\" hash=\"" + md5 + "\"/>d", enml);
        assertFalse(logic.resourcesIsEmpty());
        image.delete();
        assertEquals("a<br></br>b<br></br>c", logic.getText("a<br></br>b<br>c"));
        assertEquals("a<br></br>b<br></br>c<br></br>d", logic.getText("a<br>b<br></br>c<br>d"));
    }

    @Test
    void findBoldTellsWhetherTheSelectionIsInsideBoldTags() {
        assertTrue(logic.findBold("a <B>b</B> c", "b"));
        assertFalse(logic.findBold("<B>a</B> b c", "b"));
        assertFalse(logic.findBold("a b c", "b"));
    }

    @Test
    void readTaDropsEmptyLinesAndTrimsTheRest() {
        List<String> groups = logic.readTA("  uno \n\ndos\n\n\ntres  ");
        assertEquals(List.of("uno", "dos", "tres"), groups);
        assertEquals(3, logic.getNumberLines());
        assertEquals(groups, logic.getGroups());
    }

    @Test
    void checkAuthAcceptsOnlyATokenStillInForce() {
        String token = "oauth_token=abc&oauth_token_secret=&edam_shard=s1&edam_userId=1&edam_expires=%d"
                + "&edam_noteStoreUrl=https%%3A%%2F%%2Fwww.evernote.com%%2Fshard%%2Fs1%%2Fnotestore"
                + "&edam_webApiUrlPrefix=https%%3A%%2F%%2Fwww.evernote.com%%2Fshard%%2Fs1%%2F";
        assertTrue(logic.checkAuth(String.format(token, System.currentTimeMillis() + 60000)));
        assertFalse(logic.checkAuth(String.format(token, System.currentTimeMillis() - 1000)));
        assertFalse(logic.checkAuth(String.format(token, 0)));
        assertFalse(logic.checkAuth(""));
        assertFalse(logic.checkAuth("oauth_token=abc"));
    }

    @Test
    void queryMapKeepsPairsWithOneEqualsSignAndTheLastOfARepeatedKey() {
        assertEquals(Map.of("a", "4"), Logic.getQueryMap("a=1&b&c=2=3&a=4"));
        assertEquals("v1", Logic.getQueryMap("http://callback.example?oauth_token=t&oauth_verifier=v1")
                .get("oauth_verifier"));
    }

    @Test
    void codeIsTheTextInTheParentheses() {
        assertEquals("UTF-8", logic.getCode("Unicode (UTF-8)"));
        assertEquals("ISO-8859-1", logic.getCode("Western Europe (ISO-8859-1)"));
        assertEquals("UTF-16", logic.getCode("Unicode(UTF-16)"));
    }
}
