import iScreen.SoftKey.SoftKeyMIDlet;
import iScreen.SoundPlayer;

public class MessageHelper extends SoundPlayer
{
    /**
     * This is intentionally empty, so message requests have no visible effect.
     */
    public static final void showMessage(String message)
    {
         //do nothing
    }   

    /**
     * Debug log, printed only while the DEBUG property is on.
     */
    public static final void log(String message)
    {
        if (SoftKeyMIDlet.debugMode) {
            System.out.println(message);
        }
    }
}
