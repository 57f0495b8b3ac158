/*
 * Loads a PNG image by lowercased resource name, trying first a file suffixed with a language code
 * from MenuScreen and falling back to the plain name.
 */
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends LoaderBase
{

    // tries the language-suffixed image first, then the plain one
    public final Image loadLocalizedImage(String resourceName)
    {
        String languageCode = MenuScreen.build(null, 0x45, 0).toString();
        Image image;
        // The code is appended after an underscore, so "Logo" becomes "/logo_<code>.png" before
        // the fallback "/logo.png".
        if((image = ResourceReader.loadImage((new StringBuffer()).append("/").append(resourceName.toLowerCase()).append("_").append(languageCode).append(".png").toString())) == null)
            image = ResourceReader.loadImage((new StringBuffer()).append("/").append(resourceName.toLowerCase()).append(".png").toString());
        return image;
    }

}
