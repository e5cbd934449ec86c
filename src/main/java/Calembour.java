/*
 * Shows a rotating set of banner images configured by applet parameters, each with its own display
 * time and optional click-through link. init reads numbered parameters into Banner objects and
 * registers each image with a MediaTracker under that banner's index. A background thread started
 * by start() advances the banner when its interval expires and repaints while the image loads.
 * paint draws into an offscreen image and copies it to the screen. The mouse listeners use the
 * current banner's name and the URL resolved from its link.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class Calembour extends Applet implements Runnable
{
    /**
     * Offscreen buffer sized to the applet in init; paint draws here first and then copies the
     * whole image, so the screen never shows a half-drawn frame.
     */
    private Graphics off;
    private Image offImg;
    URL myURL;
    private Color backColor;
    private Thread runner;
    private MediaTracker tracker;
    /**
     * Starts at -1 so the first setCurrentBanner call moves it to 0; it also serves as the
     * MediaTracker ID of the current banner's image.
     */
    private int bannerIndex = -1;
    Banner currentBanner;
    private Vector banners = new Vector();
    private long start = 0l;
    /**
     * Set by paint once the tracker reports a load error, so run stops repainting a banner that
     * will never finish loading.
     */
    private boolean isError;

    public void init()
    {
        offImg = createImage(size().width, size().height);
        off = offImg.getGraphics();
        
        Color color = Color.white;
        tracker = new MediaTracker(this);        
        // A missing or undecodable value leaves the background white.
        String colorStr = getParameter("bgcolor");
        
        if (colorStr != null)
        {
            try
            {
                color = Color.decode(colorStr);
            }
            catch (NumberFormatException e)
            {
                color = Color.white;
            }
        }
        setBackground(color);
        
        // Reads banner0, banner1 and so on, and stops at the first missing index, so a gap such as
        // banner0 and banner2 without banner1 yields a single banner.
        for (int i = 0; true; i++)
        {
            String temp = getParameter("banner" + i);

            if (temp == null) 
            {
                break;
            }
            Banner b = new Banner(temp);
            temp = getParameter("banner" + i + ".interval");
            // Default of 7000 ms, which is kept when the interval parameter is absent or not an
            // integer, because the parse exception is ignored.
            int interval = 7 * 1000;
            try 
            { 
                interval = Integer.parseInt(temp); 
            }
            catch(Exception e) 
            {}   
            b.setInterval(interval);

            temp = getParameter("banner" + i + ".link");
            if (temp != null)
            {
                String target = getParameter("banner" + i + ".target");
                if (target == null)
                {
                    target = "_blank";
                }
                b.setLink(temp, target);
            }

            temp = getParameter("banner" + i + ".image");
            if (temp == null)
            {
                // Without an image the name becomes an error text, which then appears in the
                // status bar on mouse movement.
                b.setName("banner" + i + ": missing parameter: image URL");
            }
            else
            {
                Image image = getImage(getDocumentBase(), temp);
                b.setImage(image);

                // The tracker ID equals the banner's index in the vector, which lets run and paint
                // query the image by bannerIndex.
                tracker.addImage(image, i);
            }
            banners.addElement(b);
        }
        if (banners.size() == 0)
        {
            getAppletContext().showStatus("Error: no banner specified");
            // Returning here skips the listeners and leaves currentBanner null, so run and paint
            // do nothing.
            return;
        }
        setCurrentBanner();

        addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                getAppletContext().showStatus(currentBanner.getName());
            }
        });
        addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                if (myURL != null)
                {
                    getAppletContext().showDocument(
                        myURL, currentBanner.getTarget());
                }
            }
        });    
        off.setColor(getBackground());
        off.fillRect(0, 0, size().width, size().height);
        getGraphics().drawImage(offImg, 0, 0, this);
    }

    private void setCurrentBanner()
    {
        // Wraps around: with three banners, index 2 goes to 3 and is reset to 0.
        bannerIndex++;
        if (bannerIndex == banners.size()) 
        {
            bannerIndex = 0;
        }
        currentBanner = (Banner) banners.elementAt(bannerIndex);
        currentBanner.init();

        try
        {
            myURL = new URL(getDocumentBase(), currentBanner.getLink());
        }
        catch (MalformedURLException mue)
        {
            // banner without a link: nothing to open on click
            myURL = null;
        }

        // Each new banner gets a fresh error flag and timer, so its interval counts from the
        // moment it becomes current.
        isError = false;
        start = System.currentTimeMillis();
    }

    public void start()
    {
        if (runner == null) 
        {
            runner = new Thread(this);
            runner.start();
        }
    }

    public void stop()
    {
        // Clearing runner makes the run loop's identity check fail, so the thread exits even if
        // the interrupt is not noticed.
        runner.interrupt();
        runner = null;
    }

    public void run()
    {
        Thread thisThread = Thread.currentThread();

        // The loop ends once stop() clears runner or start() replaces it, and does not run
        // without a banner.
        while (runner == thisThread && currentBanner != null)
        {
            // keep repainting while the current image is still loading
            if (tracker.statusID(bannerIndex, false) != MediaTracker.COMPLETE
                && !isError)
            {
                repaint();
            }

            // Once the elapsed time reaches the interval, the loop switches banners; with the 7000
            // ms default, the switch happens 7 seconds after setCurrentBanner.
            long delta = System.currentTimeMillis() - start;  
            if (delta >= currentBanner.getInterval())
            {
                setCurrentBanner();
                repaint();
            }
            // The loop never sleeps; yield only gives other threads a chance between checks.
            Thread.yield();
        }
    }

    public void update(Graphics g)
    {
        // Calls paint directly instead of clearing the background first, because the offscreen
        // copy covers the whole area and a clear would cause flicker.
        paint(g);
    }

    public void paint(Graphics g)
    {
        if (currentBanner == null)
        {
            return;
        }
        // Draws a small boxed X and a message in the top-left corner instead of the image.
        if (tracker.isErrorID(bannerIndex)) 
        {
            off.setColor(Color.black);
            off.drawRect(9, 9, 21, 21);

            off.setColor(Color.red);
            off.setFont(new Font("monospaced", Font.PLAIN, 12));
            off.drawString("Error loading image", 35, 24);
            off.setFont(new Font("monospaced", Font.PLAIN, 21));
            off.drawString("X", 13, 27);
            isError = true;
        }
        else
        {
            currentBanner.paint(off);
        }
        g.drawImage(offImg, 0, 0, this);
    }

    class Banner 
    {
        private Image image;
        private int interval;
        private String name;
        private String link;
        private String target;

        Banner(String name) 
        {
            this.name = name;
        }

        public void init() 
        {    
            // Shows a hand cursor only for banners that have a link, matching whether a click can
            // open anything.
            setCursor(Cursor.getPredefinedCursor(
                      link == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        }

        public void setInterval(int interval) 
        {
            this.interval = interval;
        }

        public int getInterval() 
        {
            return interval;
        }

        public void setLink(String link, String target)
        {
            this.link = link;
            this.target = target;
        }

        public String getLink() 
        {
            return link;
        }

        public String getTarget()
        {
            return target;
        }

        public void setImage(Image image) 
        {
            this.image = image;
        }

        public void setName(String name) 
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public void paint(Graphics g)
        {
            // Using the applet as observer makes it repaint as more of the image arrives.
            g.drawImage(image, 0, 0, Calembour.this);
        }
    }
    public String getAppletInfo()
    {
        return "Calembour (C)2000 Jane Doe\n" +
               "jane.doe@mail.example\n" +
               "www.project.example";
    }
}
