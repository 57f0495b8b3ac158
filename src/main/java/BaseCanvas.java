import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas: the game draws its own softkey labels.
 */
abstract class BaseCanvas extends Canvas
{
    BaseCanvas()
    {
        // Set in the constructor, so every subclass is full screen before its first paint.
        setFullScreenMode(true);
    }
}
