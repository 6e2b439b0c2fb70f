/*
 * Runs the game as a MIDlet. The platform lifecycle calls startApp, pauseApp and destroyApp, and
 * each hands off to MyBilling. newConstructor builds the NovelGameCanvas, makes it the current
 * screen, allocates the soft key label array and starts a thread that runs the canvas.
 * drawSoftKeys paints the bottom soft key area from the shared label array and from the canvas's
 * static screen and banner sizes. The exit flag reuses the started field inherited from
 * SoftKeyMIDlet.
 */
import javax.microedition.lcdui.Graphics;

import iScreen.SoftKey.SoftKeyMIDlet;
import iScreen2.BaseMIDlet;

public class Advp extends BaseMIDlet {

    static NovelGameCanvas gameCanvas = null;

    public void newStartApp() {

    }

    public void newPauseApp() {

    }

    public void newDestroyApp(boolean unconditional) {

    }

    /**
     * newDestroyApp is empty here, so this only asks the platform to end the MIDlet, and any
     * exception is swallowed.
     */
    public void exitApp() {
        try {
            newDestroyApp(true);
            notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    public void setExit() {
        started = true;
    }

    public boolean isExit() {
        return started;
    }

    /**
     * Needs initSoftKeys to have run first, since that allocates the label array read here. With a
     * banner taller than 4 pixels, the labels are drawn as text on a black strip of banner height.
     * Otherwise each label of two or more characters becomes a small stepped marker in a black 8x4
     * corner box.
     */
    public void drawSoftKeys(Graphics g) {
        g.setFont(GameFonts.mainFont);



		/*Draw soft key bkg*/
        if ((SoftKeyMIDlet.softKeyLabels[1] != null) || (SoftKeyMIDlet.softKeyLabels[0] != null)) {
            g.setColor(0, 0, 0);
            if (NovelGameCanvas.adBannerHeight > 4) {
                g.fillRect(0, NovelGameCanvas.screenHeight - NovelGameCanvas.adBannerHeight, NovelGameCanvas.screenWidth, NovelGameCanvas.adBannerHeight);
            } else {
                g.fillRect(0, NovelGameCanvas.screenHeight - 4, 8, 4);
                g.fillRect(NovelGameCanvas.screenWidth - 8, NovelGameCanvas.screenHeight - 4, 8, 4);
            }

			/*Draw text*/
            g.setColor(255, 255, 255);
            if (SoftKeyMIDlet.softKeyLabels[0] != null) {
                if (NovelGameCanvas.adBannerHeight > 4) {
                    g.drawString(SoftKeyMIDlet.softKeyLabels[0], 2 * __DeviceDefs.FGap, NovelGameCanvas.screenHeight - GameFonts.fontHeight + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (SoftKeyMIDlet.softKeyLabels[0].length() >= 2) {
                        for (int i = 0; i < 4; i++) {
                            // With FGap 2, row i runs from x 4+i to 11-i at screenHeight-i, so the
                            // four rows narrow from 4..11 to 7..8 and form a triangle pointing up.
                            // A label of " ", which setSoftKeyLabel stores for null, is shorter
                            // than two characters and gets no marker.
                            g.drawLine(2 * __DeviceDefs.FGap + i, NovelGameCanvas.screenHeight - i, 13 - __DeviceDefs.FGap - i, NovelGameCanvas.screenHeight - i);
                        }
                    }
                }
            }
            if (SoftKeyMIDlet.softKeyLabels[1] != null) {

                if (NovelGameCanvas.adBannerHeight > 4) {
                    g.drawString(SoftKeyMIDlet.softKeyLabels[1], NovelGameCanvas.screenWidth - 2 * __DeviceDefs.FGap, NovelGameCanvas.screenHeight - GameFonts.fontHeight + 1, Graphics.TOP | Graphics.RIGHT);
                } else {
                    if (SoftKeyMIDlet.softKeyLabels[1].length() >= 2) {
                        for (int i = 0; i < 4; i++) {
                            // Draws the same triangle mirrored into the last 12 pixels of the
                            // width, so row 0 spans screenWidth-8 to screenWidth-1.
                            g.drawLine(NovelGameCanvas.screenWidth - 12 + 2 * __DeviceDefs.FGap + i, NovelGameCanvas.screenHeight - i, NovelGameCanvas.screenWidth - 12 + 13 - __DeviceDefs.FGap - i, NovelGameCanvas.screenHeight - i);
                        }
                    }
                }
            }
        }
    }

    public void newConstructor() {
        gameCanvas = new NovelGameCanvas(this);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameCanvas);
        // initSoftKeys runs before the canvas thread starts, so the label array exists before the
        // canvas can draw.
        initSoftKeys(gameCanvas);
        Thread thread = new Thread(gameCanvas);
        thread.start();
    }

    public void startApp() {
        MyBilling.newStartApp();
    }

    public void pauseApp() {
        MyBilling.newPauseApp();
    }

    public void destroyApp(boolean unconditional) {
        MyBilling.newDestroyApp(unconditional);
    }

    /** Creates a new instance of Advp */
    public Advp() {
        MyBilling.init(this);
    }

}
