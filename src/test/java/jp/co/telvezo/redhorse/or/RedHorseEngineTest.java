/*
 * Exercises three parts of the RedHorseEngine taken from an initialised RedHorseApplication. The
 * text chat callback sorts lines into commands, messages and questions for an
 * IRedHorseEngineListener. The Filex writer factory stores received files in the receive folder
 * under a time-stamped, lower-case name. The paint and point views scale coordinates by the
 * engine's scale. Native graphics mode lets the drawn bitmap be read back pixel by pixel. Recorder
 * turns each listener call into a string, so one list captures both the kind and the order of
 * calls.
 */
package jp.co.telvezo.redhorse.or;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.telvezo.orcp1.common.Filex;
import jp.co.telvezo.orcp1.host.Textchat;
import jp.co.telvezo.ore1.host.widget.IPaintViewCanvas;
import jp.co.telvezo.ore1.host.widget.IPointView;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedHorseEngineTest {

    private RedHorseApplication app;
    private RedHorseEngine engine;

    @Before
    public void setUp() {
        app = (RedHorseApplication) RuntimeEnvironment.getApplication();
        // init must succeed before getEngine is used.
        assertTrue(app.init());
        engine = app.getEngine();
    }

    @Test
    public void chatLinesAreToldApartAsCommandsMessagesAndQuestions() {
        List<String> heard = new ArrayList<>();
        engine.setListener(new Recorder(heard));
        Textchat.ICallback chat = engine.createTextchatBuilder().getCallback();

        // A line holding only a [?#cmd:rh:...] command calls the listener: zoomin and zoomout map
        // to onZoomIn and onZoomOut, and other names to onDirections, whose enum name is upper
        // case (PanLeft gives PANLEFT). "jump" adds nothing to the list.
        chat.onMessage("[?#cmd:rh:zoomin]");
        chat.onMessage("[?#cmd:rh:zoomout]");
        chat.onMessage("[?#cmd:rh:PanLeft]");
        chat.onMessage("[?#cmd:rh:positionout]");
        chat.onMessage("[?#cmd:rh:jump]");
        // In a time-stamped "name : text" line, a trailing command is heard only as its direction,
        // UP, and the text is not reported as a message.
        chat.onMessage("[09:05]Sato : look here [?#cmd:rh:up]");
        chat.onMessage("[09:05]Sato : Open the cover");
        // Text ending in [?] is a question with the marker removed; [?] in the middle stays in a
        // plain message.
        chat.onMessage("[09:05]Sato : Is it open?[?]");
        chat.onMessage("[09:05]Sato : Why [?] here");
        // A line without the time-and-name prefix produces nothing.
        chat.onMessage("Open the cover");

        assertEquals(Arrays.asList("zoom in", "zoom out", "PANLEFT", "POSITIONOUT", "UP",
                "message Open the cover", "question Is it open?", "message Why [?] here"), heard);
    }

    @Test
    public void aReceivedFileIsNamedByTimeAndLowerCaseNameInsideTheReceiveFolder() throws Exception {
        // The receive folder is named by dir_rcv under the cache dir; mkdirs must return true, so
        // the folder does not exist beforehand.
        File received = new File(app.getCacheDir(), app.getString(R.string.dir_rcv));
        assertTrue(received.mkdirs());
        Filex.IReaderWriterFactory files = engine.createFilexBuilder().getFactory();

        // The writer is created for a 3-byte file; each write returns its byte count, 2 and then
        // 1.
        Filex.Writer writer = files.createWriter("Report.PDF", 3);
        assertNotNull(writer);
        assertEquals(2, writer.write("ab".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, writer.write("c".getBytes(StandardCharsets.UTF_8)));
        writer.close();
        File[] kept = received.listFiles();
        assertEquals(1, kept.length);
        // The stored name is 14 digits, an underscore and the lower-cased name; e.g. Report.PDF
        // becomes <14 digits>_report.pdf.
        assertTrue(kept[0].getName(), kept[0].getName().matches("\\d{14}_report\\.pdf"));
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(kept[0].toPath()));

        // A name that leads out of the folder is refused.
        assertNull(files.createWriter("/../../escape.jpg", 1));
        // The refused name created nothing, either in the receive folder or directly in the cache
        // dir.
        assertEquals(1, received.listFiles().length);
        assertEquals(0, app.getCacheDir().listFiles((dir, name) -> name.endsWith("escape.jpg")).length);
    }

    @Test
    public void strokesAndPointerAreScaledToTheRoomsPicture() {
        // 0.5 remains in force because the next two calls are ignored.
        engine.setScale(0.5f);
        // Zero and negative scales are ignored.
        engine.setScale(0f);
        engine.setScale(-2f);

        IPaintViewCanvas paint = (IPaintViewCanvas) engine.createPaintView();
        // At scale 0.5 the stroke runs from (50.5, 150) to (150.5, 150): pixel (100, 150) is on it
        // and red, while (100, 170) is below it and (160, 150) is past its end.
        paint.press(101, 300);
        paint.release(301, 300);
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        paint.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(100, 150));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(100, 170));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(160, 150));

        FrameLayout layout = new FrameLayout(app);
        // The pointer is added as a child of this layout, which is read back below.
        engine.attachPointView(layout);
        IPointView point = engine.createPointView();
        // The asserted 5 and 3 match 11 and 7 times 0.5 with the fractions dropped.
        point.show(11, 7, 0);
        // Runs pending main-looper work before the layout's child is read.
        shadowOf(Looper.getMainLooper()).idle();
        View pointer = layout.getChildAt(0);
        assertEquals(5f, pointer.getTranslationX(), 0f);
        assertEquals(3f, pointer.getTranslationY(), 0f);
    }

    /**
     * Turns each listener call into one string in the shared list; calls the tests don't track are
     * left empty.
     */
    private static final class Recorder implements RedHorseEngine.IRedHorseEngineListener {
        private final List<String> heard;

        Recorder(List<String> heard) {
            this.heard = heard;
        }

        @Override
        public void onSenderProgress(int percent) {
        }

        @Override
        public void onZoomIn() {
            heard.add("zoom in");
        }

        @Override
        public void onZoomOut() {
            heard.add("zoom out");
        }

        @Override
        public void onFile(String filePath) {
        }

        @Override
        public void onUrl(String url) {
        }

        @Override
        public void onMessage(String message) {
            heard.add("message " + message);
        }

        @Override
        public void onQuestion(String message) {
            heard.add("question " + message);
        }

        @Override
        public void onDirections(Directions directions) {
            // The enum constant's name, such as UP or PANLEFT.
            heard.add(directions.name());
        }
    }
}
