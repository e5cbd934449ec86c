/*
 * Tests Calembour end to end by writing a temporary HTML page with an applet tag and a 20x20 a.png
 * beside it, then hosting the applet in AppletViewer, which prints status text and shown documents
 * to System.out. That output is captured in printed for comparison. Rotation runs on the applet's
 * own timing, so tests poll with await before asserting on currentBanner, on pixels painted into
 * an offscreen image, on the cursor or on the captured output. close runs after every test and at
 * the start of every open, so a test may open several pages in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalembourTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private AppletViewer viewer;
    /**
     * Two banners sharing one image, each shown for 300 ms, so the display alternates between
     * first and second.
     */
    private static final String ROTATING = "banner0=first banner0.image=a.png banner0.interval=300"
        + " banner1=second banner1.image=a.png banner1.interval=300";

    @After
    public void close()
    {
        System.setOut(stdout);
        if (viewer != null)
        {
            // Stopping before disposing ends the applet's rotation, so it cannot keep switching
            // banners into the next test.
            viewer.applet.stop();
            viewer.frame.dispose();
            viewer = null;
        }
    }

    private Calembour open(String params) throws Exception
    {
        close();
        // Autoflush makes each println visible in printed at once.
        System.setOut(new PrintStream(printed, true));
        // The image is written beside the page, so a relative value such as a.png resolves against
        // the page URL.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png",
                      new File(folder.getRoot(), "a.png"));
        File page = folder.newFile();
        String tags = params.replaceAll("(\\S+?)=(\\S+)", "<param name=\"$1\" value=\"$2\">\n");
        Files.write(page.toPath(), ("<applet code=\"Calembour.class\" width=\"100\" height=\"40\">\n"
            + tags + "</applet>\n").getBytes("UTF-8"));
        viewer = new AppletViewer(page);
        return viewer.applet;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms for at most 3 s and never fails by itself; callers assert afterwards,
        // and the extra 50 ms lets the applet settle once the loop ends.
        for (long end = System.currentTimeMillis() + 3000;
             !condition.getAsBoolean() && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
        }
        Thread.sleep(50);
    }

    private static void shows(Calembour applet, String name) throws InterruptedException
    {
        await(() -> name.equals(applet.currentBanner.getName()));
        assertEquals(name, applet.currentBanner.getName());
    }

    private static BufferedImage pixels(Calembour applet)
    {
        // Same size as the applet tag; painting into an image lets pixels be read without the
        // screen.
        BufferedImage shot = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        applet.paint(shot.getGraphics());
        return shot;
    }

    private static void mouse(Calembour applet, int id)
    {
        // Event at (10,10) with no modifiers and a click count of 0.
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, 10, 10, 0, false));
    }

    @Test
    public void rotatesBannersAfterTheirIntervals() throws Exception
    {
        long opened = System.currentTimeMillis();
        Calembour applet = open(ROTATING);
        assertEquals("first", applet.currentBanner.getName());
        shows(applet, "second");
        // The switch must not come before banner0's 300 ms interval.
        assertTrue(System.currentTimeMillis() - opened >= 300);
        shows(applet, "first");
    }

    @Test
    public void intervalIs7000WhenAbsentOrNotANumber() throws Exception
    {
        // "soon" covers the not-a-number case.
        assertEquals(7000, open("banner0=b").currentBanner.getInterval());
        assertEquals(7000, open("banner0=b banner0.interval=soon").currentBanner.getInterval());
    }

    @Test
    public void backgroundIsBgcolorOrWhite() throws Exception
    {
        assertEquals(Color.green, new Color(pixels(open("bgcolor=#00ff00 banner0=b")).getRGB(60, 30)));
        assertEquals(Color.white, new Color(pixels(open("bgcolor=nonsense banner0=b")).getRGB(60, 30)));
    }

    @Test
    public void mouseMoveShowsBannerName() throws Exception
    {
        // banner1 has no image parameter, so the applet shows this error text in place of its
        // name.
        String missing = "banner1: missing parameter: image URL";
        Calembour applet = open("banner0=Hello banner0.image=a.png banner0.interval=300 banner1=World");
        // The first move happens while Hello is shown; the second comes after the switch to
        // banner1, giving exactly two status lines.
        mouse(applet, MouseEvent.MOUSE_MOVED);
        shows(applet, missing);
        mouse(applet, MouseEvent.MOUSE_MOVED);
        assertEquals("status: Hello\nstatus: " + missing + "\n", printed.toString());
    }

    @Test
    public void clickOpensLinkAndCursorShowsIt() throws Exception
    {
        // The relative link resolves against the page and, with no target, is expected to open in
        // _blank. banner2 has neither a link nor an interval, so it falls back to 7000 ms and
        // stays up for the last release.
        Calembour applet = open("banner0=rel banner0.image=a.png banner0.interval=400 banner0.link=next.html"
            + " banner1=abs banner1.image=a.png banner1.interval=400 banner1.link=http://localhost/x"
            + " banner1.target=_top banner2=none banner2.image=a.png");
        assertEquals(Cursor.HAND_CURSOR, applet.getCursor().getType());
        mouse(applet, MouseEvent.MOUSE_RELEASED);
        shows(applet, "abs");
        mouse(applet, MouseEvent.MOUSE_RELEASED);
        shows(applet, "none");
        mouse(applet, MouseEvent.MOUSE_RELEASED);
        assertEquals(Cursor.DEFAULT_CURSOR, applet.getCursor().getType());
        assertEquals("document: " + new File(folder.getRoot(), "next.html").toURI().toURL() + " _blank\n"
                     + "document: http://localhost/x _top\n", printed.toString());
    }

    @Test
    public void missingImageDrawsErrorBox() throws Exception
    {
        Calembour applet = open("banner0=b banner0.image=missing.png");
        // The image loads asynchronously, so the test waits for the error box's black pixel at
        // (9,20).
        await(() -> pixels(applet).getRGB(9, 20) == Color.black.getRGB());
        BufferedImage shot = pixels(applet);
        assertEquals(Color.black, new Color(shot.getRGB(9, 20)));
        // Reads a 65x18 block from (35,10); more than 20 red pixels there mark the drawn error
        // text.
        int[] text = shot.getRGB(35, 10, 65, 18, null, 0, 65);
        assertTrue(IntStream.of(text).filter(rgb -> rgb == Color.red.getRGB()).count() > 20);
    }

    @Test
    public void stopEndsRotationAndStartResumesIt() throws Exception
    {
        Calembour applet = open(ROTATING);
        applet.stop();
        Thread.sleep(50);
        String stopped = applet.currentBanner.getName();
        // 600 ms is two full intervals, so a running rotation would have switched.
        Thread.sleep(600);
        assertEquals(stopped, applet.currentBanner.getName());
        applet.start();
        shows(applet, stopped.equals("first") ? "second" : "first");
    }

    @Test
    public void noBannerShowsErrorAndNothingThrows() throws Exception
    {
        // Painting before any stub or init must not throw.
        pixels(new Calembour());
        List<Throwable> thrown = new Vector<Throwable>();
        // Exceptions on the applet's own threads would not fail the test, so they are collected
        // here; Vector keeps the adds synchronized.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try
        {
            pixels(open(""));
            Thread.sleep(300);
            close();
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // Comparing the string shows any collected exceptions when the test fails.
        assertEquals("[]", thrown.toString());
        assertEquals("status: Error: no banner specified\n", printed.toString());
    }
}
