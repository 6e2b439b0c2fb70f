import iScreen.SoundControl;

public class MessageHelper extends SoundControl
{
    /**
     * This is intentionally empty, so message requests have no visible effect.
     */
    public static final void showMessage(String message)
    {
         //do nothing
    }   
}
