/*
 * Loads PNG icons from the class path by theme, name space and key, scaled to a square of the
 * asked size. One shared instance holds the theme and the name space, so setting either changes
 * every later lookup.
 */
package org.jalvirix.resources;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Icons from the class path: <code>themes/&lt;theme&gt;/&lt;name space&gt;&lt;key&gt;.png</code>, scaled to the
 * asked size. Missing art gives the blank placeholder.
 */
public class AWUTheme {

    private static final AWUTheme INSTANCE  = new AWUTheme();

    private String                nameSpace = "";
    private String                theme     = "standard";

    public static AWUTheme I() {
        return INSTANCE;
    }

    public static AWUTheme getInstance() {
        return INSTANCE;
    }

    public void setNameSpace(final String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public void setTheme(final String theme) {
        this.theme = theme;
    }

    public Image getImage(final String key, final int size) {
        // The name space is joined to the key with no separator. For example, name space
        // "updater/" with key "ok" under theme "standard" gives themes/standard/updater/ok.png.
        URL url = AWUTheme.class.getClassLoader().getResource("themes/" + theme + "/" + nameSpace + key + ".png");
        if (url == null) {
            // The placeholder is looked up relative to this class's package, not under themes.
            url = AWUTheme.class.getResource("placeholder.png");
        }
        try {
            // Scaling to size by size ignores the image's aspect ratio.
            return ImageIO.read(url).getScaledInstance(size, size, Image.SCALE_SMOOTH);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    public ImageIcon getIcon(final String key, final int size) {
        return new ImageIcon(getImage(key, size));
    }
}
