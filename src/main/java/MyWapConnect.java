import javax.microedition.midlet.MIDlet;

/**
 * This opens a URL on its own thread, so the caller is not blocked by platformRequest. Callers
 * poll bRunning and read wapExit afterwards.
 */
public class MyWapConnect implements Runnable {

    //string to store the URL
    private String url;
    //Object to store the instance of MIDlet
    private MIDlet midlet;
    //boolean to return the status of the operation
    public volatile boolean wapExit;
    //boolean to test if the WapConnect Object is
    //still running
    public volatile boolean bRunning;

    //Constructor that store the midlet from which the
    //browser was opened
    public MyWapConnect(MIDlet m) {
        url = "";
        wapExit = true;
        bRunning = false;
        midlet = m;
    }

    //Method to open the WapBrowser
    public final void openUrl(String url) {
        bRunning = true;
        this.url = url;

        Thread thread = new Thread(this);
        thread.start();
    }

    //Thread starts here
    public void run() {
        // wapExit stays true even when platformRequest returns false. Only a thrown error sets it
        // to false.
        wapExit = true;
        try {
            // url is the URL of a wap page
            if (midlet.platformRequest(url)) {
                //Return true on sucessful execution
                wapExit = true;
            }
        } catch (Throwable et) {
            //Return false if something goes wrong.
            wapExit = false;
        }
        // This is cleared last, so wapExit is already final once bRunning reads false.
        bRunning = false;
    }
}
