// Stands in for a web browser's Java plug-in: it hosts Calembour from the first <applet> tag of an
// HTML page in a Frame, as the applet's AppletStub and AppletContext, and prints the status text
// and the documents that a browser would show.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext
{
    final Calembour applet = new Calembour();
    final Frame frame = new Frame();
    private final URL page;
    private final Map<String, String> params = new HashMap<String, String>();

    AppletViewer(File file) throws Exception
    {
        page = file.toURI().toURL();
        String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        Matcher tag = Pattern.compile("(?is)<applet\\b(.*?)>(.*?)</applet>").matcher(html);
        tag.find();
        Matcher param = Pattern.compile("(?is)<param\\s+name=\"(.*?)\"\\s+value=\"(.*?)\"")
            .matcher(tag.group(2));
        while (param.find())
        {
            params.put(param.group(1), param.group(2));
        }
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(
            attribute(tag.group(1), "width"), attribute(tag.group(1), "height")));
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        applet.init();
        frame.setVisible(true);
        applet.start();
    }

    private static int attribute(String tag, String name)
    {
        Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*\"?(\\d+)").matcher(tag);
        m.find();
        return Integer.parseInt(m.group(1));
    }

    public static void main(String[] args) throws Exception
    {
        new AppletViewer(new File(args[0]));
    }

    public boolean isActive()
    {
        // Always reports inactive, whereas a real applet host returns true between start and stop.
        return false;
    }

    public URL getDocumentBase()
    {
        return page;
    }

    public URL getCodeBase()
    {
        // Gives the page URL itself as the code base; a browser uses the directory holding the
        // applet code.
        return page;
    }

    public String getParameter(String name)
    {
        return params.get(name);
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
    }

    public AudioClip getAudioClip(URL url)
    {
        return null;
    }

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        // Gives null, while a real context lists at least the running applet.
        return null;
    }

    /**
     * Does nothing, unlike a browser, which would show the URL.
     */
    public void showDocument(URL url)
    {
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("document: " + url + " " + target);
    }

    public void showStatus(String status)
    {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return null;
    }
}
