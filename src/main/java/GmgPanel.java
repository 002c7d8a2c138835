/*
 * Shows an optional panel configured by application properties. loadProperties reads mode,
 * location and type, which pick the paint routine and the soft keys, and it fills images and urls
 * from the image list and URL properties. loadTexts fills the panel texts, preferring application
 * properties and falling back to language-tagged lines of a bundled settings file. paint draws the
 * content and then the soft keys. handleKey turns key bits into slide moves, a close message or a
 * platformRequest for a URL, and it shares currentIndex and closed with painting. loadProperties
 * must run before loadTexts and paint, because both read mode, type and location.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GmgPanel { 

    /**
     * Images loaded from /GMG/ in list order; an entry stays null if its file fails to load, and
     * when the list ends in imgT.png the last entry is the title image.
     */
    private Image[] images;
    private String appState = null;
    private String closeText = null;
    public String location = null;
    public String menuText = null;
    public String messageText = null;
    public String mode = null;
    public String promptText = null;
    public String type = null;
    /**
     * After loadProperties this holds only the non-empty URLs in the order URL1, URL2, URL3, URLT,
     * so a set title URL is always the last element.
     */
    private String[] urls = null;
    private String imageList = null;

    /**
     * Set by the first select press in close state, after closeText has been wrapped; while true,
     * left and right presses are ignored and slideshow text is drawn. Key bit 2 clears it.
     */
    private boolean closed = false;
    private boolean hasTitleUrl = false;
    /**
     * True only when the last name in the image list is imgT.png, because loadImages overwrites it
     * for every name.
     */
    private boolean hasTitleImage = false;

    /**
     * Highest reachable slide index: images.length - 1, one less in a wap slideshow with a title
     * image, and never below 0.
     */
    private int lastIndex = 0;
    /**
     * Slide shown in slideshow mode, kept within 0..lastIndex; it also selects the URL that select
     * opens for that slide.
     */
    private int currentIndex = 0;

    private Vector settingLines = null;

    public BitmapFont font = null;

    /**
     * Preloaded by the constructor so that paintSlideshow can fetch 22 for the left arrow and 23
     * for the right arrow from AssetCache.
     */
    private int[] arrowImageIds = new int[] { 23, 22 };

    public Layout canvas = null;

    public GmgPanel(Layout canvas) {
        this.canvas = canvas;
        AssetCache.loadImages(arrowImageIds, false);
    }

    public final void paint(Graphics graphics) {

        // The first matching branch wins, so a wap panel in on mode always uses paintWap whatever
        // its location.
        if (type.equals("wap") && mode.equals("on")) {
            paintWap(graphics);
        } else if (location.equals("boot") && type.equals("static") && mode.equals("on")) {
            paintStatic(graphics);
        } else if (location.equals("menu") && type.equals("static") && mode.equals("on")) {
            paintMenu(graphics);
        } else if (location.equals("exit") && type.equals("static") && mode.equals("on")) {
            paintExit(graphics);
        } else if (mode.equals("slideshow")) {
            paintSlideshow(graphics);
        } else if (type.equals("wap") && mode.equals("on")) {
            paintStatic(graphics);
        } else {
            // Any other combination, including mode off, shows a diagnostic text that names the
            // current mode, location and type.
            canvas.clearAndPaintHeader(graphics);
            graphics.setColor(255, 255, 255);
            graphics.drawString("not supportet yet", canvas.getWidth() >> 1, canvas.getHeight() >> 1, 0);
            graphics.drawString(new StringBuffer().append("mode ").append(mode).append(" location ").
                    append(location).append(" type ").append(type).toString(), 0, canvas.getHeight() >> 21, 0);
        }

        // Soft keys are painted after the content so they sit on top of it.
        paintButtons(graphics);
    }

    private void paintWap(Graphics graphics) {

        font = canvas.getFont(0);

        // Shift binds looser than minus, so this is (height - rowHeight) / 2 minus half the text
        // block. For example, height 320, row 40 and 4 lines of 15 px give 140 - 30 = 110.
        int baselineY = (canvas.getHeight() - canvas.getRowHeight() >> 1)
                - (canvas.getLineCount() * font.height >> 1);

        canvas.drawAt(graphics, font, font.height,
                canvas.getWidth() >> 1, baselineY,
                Graphics.VCENTER | Graphics.HCENTER);
    }

    private void paintStatic(Graphics graphics) {

        // The title image is the last loaded image and is drawn at the screen centre.
        if (hasTitleImage && mode.equals("on")) {
            try {
                graphics.drawImage(images[images.length - 1],
                        canvas.getWidth() >> 1, canvas.getHeight() >> 1,
                        Graphics.VCENTER | Graphics.HCENTER);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        font = canvas.getFont(0);

        int textCenterY = (canvas.getHeight() - canvas.getRowHeight() >> 1)
                - (canvas.getLineCount() * font.height >> 1);

        // Text is drawn only when no title image covers the centre, or after the close message has
        // been set.
        if (!hasTitleImage || images.length == 0 || closed) {
            canvas.drawAt(graphics, font, font.height, canvas.getWidth() >> 1,
                    textCenterY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void paintMenu(Graphics graphics) {
        try {
            // With no images, index 0 is out of bounds; the exception is caught and nothing is
            // drawn.
            graphics.drawImage(images[getLastImageIndex()],
                    canvas.getWidth() >> 1, canvas.getHeight() >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void paintExit(Graphics graphics) {

        try {
            graphics.drawImage(images[getLastImageIndex()],
                    canvas.getWidth() >> 1, canvas.getHeight() >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Unlike paintMenu, the exit panel also draws the canvas text over the image, centred as
        // in paintWap.
        font = canvas.getFont(0);
        int baselineY = (canvas.getHeight() - canvas.getRowHeight() >> 1)
                - (canvas.getLineCount() * font.height >> 1);

        canvas.drawAt(graphics, font, font.height, canvas.getWidth() >> 1,
                baselineY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void paintSlideshow(Graphics graphics) {

        int screenWidth = canvas.getWidth();
        int screenHeight = canvas.getHeight();
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        // Slides are centred half a row above the screen centre; with height 320 and row height
        // 40, 160 becomes 140.
        int baselineY = centerY - (canvas.getRowHeight() >> 1);
        font = canvas.getFont(0);
        int textCenterY = baselineY - (canvas.getLineCount() * font.height >> 1);

        // Skips drawing when there are no images or the index is past the array.
        if (images.length > 0 && currentIndex < images.length) {
            try {
                graphics.drawImage(images[currentIndex], centerX, baselineY,
                        Graphics.VCENTER | Graphics.HCENTER);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // Arrows hinting that more slides exist on either side
        if (currentIndex > 0) {
            graphics.drawImage(AssetCache.getImage(22), 1, baselineY,
                    Graphics.VCENTER | Graphics.LEFT);
        }

        if (currentIndex < lastIndex) {
            graphics.drawImage(AssetCache.getImage(23), screenWidth - 1, baselineY,
                    Graphics.VCENTER | Graphics.RIGHT);
        }

        // The text appears only after a close press has wrapped closeText into the canvas.
        if (closed) {
            canvas.drawAt(graphics, font, font.height, centerX, textCenterY,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintButtons(Graphics graphics) {

        // Rules are checked in order and the first match returns, so each combination paints one
        // pair of soft key ids.
        if (type.equals("wap") && (location.equals("boot") || location.equals("menu")) && mode.equals("on")) {
            canvas.paintSoftKeys(graphics, 90, 91);
            return;
        }

        if (type.equals("static") && location.equals("boot")) {
            canvas.paintSoftKeys(graphics, 0, 89);
            return;
        }

        if (type.equals("wap") && (location.equals("boot") || location.equals("menu")) && mode.equals("slideshow")) {

            // Key 93 is offered only while the current slide has a URL. For example, with three
            // slides and two URLs it shows on slides 0 and 1 but not on 2.
            if (currentIndex < urls.length) {
                canvas.paintSoftKeys(graphics, 93, 92);
            } else {
                canvas.paintSoftKeys(graphics, 0, 92);
            }

            return;
        }

        if (type.equals("static") && location.equals("boot")) {
            canvas.paintSoftKeys(graphics, 0, 88);
            return;
        }

        if (type.equals("static") && location.equals("exit")) {
            canvas.paintSoftKeys(graphics, 0, 92);
            return;
        }

        if (type.equals("wap") && location.equals("exit")) {
            canvas.paintSoftKeys(graphics, 90, 92);
            return;
        }

        if (type.equals("static") && location.equals("menu")) {
            canvas.paintSoftKeys(graphics, 0, 92);
            return;
        }

        if (type.equals("wap") && location.equals("boot")) {
            canvas.paintSoftKeys(graphics, 90, 89);
        }
    }

    public final void loadProperties() {

        // Values are lowercased so matching ignores case; any mode other than on or slideshow
        // leaves every other field untouched.
        mode = canvas.midlet.getAppProperty("GMG-Modes");

        if (mode != null) {
            mode = mode.toLowerCase();

            if (mode.equals("on") || mode.equals("slideshow")) {
                location = canvas.midlet.getAppProperty("GMG-Location");

                if (location != null) {
                    location = location.toLowerCase();
                }

                // A missing or unknown location, like an unknown type below, forces mode to off,
                // but the remaining properties are still read.
                if ((location == null)
                        || (!(location.equals("boot")
                        || location.equals("exit")
                        || location.equals("menu")))) {
                    mode = "off";
                }

                type = canvas.midlet.getAppProperty("GMG-Type");

                if (type != null) {
                    type = type.toLowerCase();
                }

                if (type == null || (!type.equals("static") && !type.equals("wap"))) {
                    System.out.println("off mode");
                    mode = "off";
                }

                // When the property is missing, the app state defaults to close, which gives the
                // two-step select behaviour in handleKey.
                appState = canvas.midlet.getAppProperty("GMG-AppState");

                if (appState != null) {
                    appState = appState.toLowerCase();
                } else if ((appState == null) || (appState.equals(""))) {
                    appState = "close";
                }

                urls = new String[4];
                urls[0] = canvas.midlet.getAppProperty("GMG-URL1");
                urls[1] = canvas.midlet.getAppProperty("GMG-URL2");
                urls[2] = canvas.midlet.getAppProperty("GMG-URL3");
                urls[3] = canvas.midlet.getAppProperty("GMG-URLT");
                imageList = canvas.midlet.getAppProperty("GMG-Images");

                // hasTitleUrl is decided from the raw URLT value before the empty entries are
                // dropped.
                if ((urls[3] != null) && (!urls[3].equals(""))) {
                    hasTitleUrl = true;
                } else {
                    hasTitleUrl = false;
                }

                // Keep only the URLs that are set
                Vector tempVector = new Vector();

                for (int urlIndex = 0; urlIndex < 4; urlIndex++) {
                    if ((urls[urlIndex] != null) && (!urls[urlIndex].equals(""))) {
                        tempVector.addElement(urls[urlIndex]);
                    }
                }

                // For example, with URL1 and URLT set and URL2 and URL3 missing, urls becomes
                // [URL1, URLT].
                urls = new String[tempVector.size()];

                for (int urlIndex = 0; urlIndex < tempVector.size(); urlIndex++) {
                    urls[urlIndex] = ((String) tempVector.elementAt(urlIndex));
                }

                if (menuText != null) {
                    menuText = decodeUnicode(canvas.midlet.getAppProperty("GMG-Menu"));
                }

                if (promptText != null) {
                    promptText = decodeUnicode(canvas.midlet.getAppProperty("GMG-Prompt"));
                }

                // lastIndex in loadImages depends on the mode and type settled above, including a
                // mode just forced to off.
                loadImages();
            }
        }
    }

    public final void loadTexts(String languageCode) {
        // Does nothing unless loadProperties has already set mode to on or slideshow.
        if (mode != null && (mode.equals("on") || mode.equals("slideshow"))) {

            menuText = canvas.midlet.getAppProperty("GMG-Menu");
            promptText = canvas.midlet.getAppProperty("GMG-Prompt");
            messageText = canvas.midlet.getAppProperty("GMG-Message");
            closeText = canvas.midlet.getAppProperty("GMG-Close");

            // The settings file is re-read on every call.
            readSettings();

            // Fall back to the localized entries of the settings file
            if ((menuText == null) || (menuText.equals(""))) {
                // For languageCode "en" this looks up "[GMG-Menu-en]"; application properties
                // always take precedence over the settings file.
                menuText = decodeUnicode(findSetting(new StringBuffer().append("[GMG-Menu-").append(languageCode).append("]").toString()));
            }

            if ((promptText == null) || (promptText.equals(""))) {
                promptText = decodeUnicode(findSetting(new StringBuffer().append("[GMG-Prompt-").append(languageCode).append("]").toString()));
            }

            if ((closeText == null) || (closeText.equals(""))) {
                closeText = decodeUnicode(findSetting(new StringBuffer().append("[GMG-Close-").append(languageCode).append("]").toString()));
            }

            if ((messageText == null) || (messageText.equals(""))) {
                messageText = decodeUnicode(findSetting(new StringBuffer().append("[GMG-Message-").append(languageCode).append("]").toString()));
            }
        }
    }

    private String getUrl(int urlIndex) {
        // urlIndex must be below urls.length, which callers check against currentIndex or derive
        // from the length.
        return urls[urlIndex];
    }

    private int getLastImageIndex() {
        // A single image and an empty array both give 0.
        if (images.length > 1) {
            return images.length - 1;
        }

        return 0;
    }

    private void nextSlide() {
        // Moves stop at the ends rather than wrapping around.
        if (currentIndex < lastIndex) {
            ++currentIndex;
        }
    }

    private void previousSlide() {
        if (currentIndex > 0) {
            --currentIndex;
        }
    }

    // Reads the settings file line by line until end of stream or a zero byte
    private void readSettings() {

        settingLines = new Vector();

        // The relative name resolves against this class's package. If the resource is missing, the
        // read fails inside the try, leaving settingLines empty so that every lookup returns an
        // empty string.
        InputStream inputStream = getClass().getResourceAsStream("GMG/GMG_settings.txt");

        try {
            int charCode = 0;
            String lineBuffer = "";

            // Each byte becomes one char without charset decoding, and a byte of 10 ends a line.
            while ((charCode = inputStream.read()) > 0) {
                switch (charCode) {
                    case 10:
                        settingLines.addElement(lineBuffer);
                        lineBuffer = "";
                        break;

                    default:
                        lineBuffer = new StringBuffer().append(lineBuffer)
                                .append((char) charCode).toString();
                }

            }
            // Keeps a final line that has no trailing newline.
            if (lineBuffer.length() > 0) {
                settingLines.addElement(lineBuffer);
            }

            inputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private String findSetting(String key) {

        int vectorSize = settingLines.size();
        String matchedLine = null;

        for (int settingIndex = 0; settingIndex < vectorSize; ++settingIndex) {

            matchedLine = (String) settingLines.elementAt(settingIndex);
            int keyIndex = 0;

            // Matches the first line that contains the key anywhere. It returns the text after the
            // key minus the line's last character, so the line "[GMG-Menu-en]Play!" gives "Play".
            if ((keyIndex = matchedLine.indexOf(key)) != -1) {
                return matchedLine.substring(keyIndex + key.length(),
                        matchedLine.length() - 1);
            }
        }

        // An empty string rather than null, so decodeUnicode can take the result directly.
        return "";
    }

    // Splits the space separated image list and loads each image from /GMG/
    private void loadImages() {

        String currentName = "";
        String currentChar = null;
        Vector imageNames = new Vector();

        if (imageList != null) {

            // Names are split on single spaces: "a.png imgT.png" gives two names, a trailing space
            // adds nothing, and two adjacent spaces add an empty name.
            for (int charIndex = 0; charIndex < imageList.length(); ++charIndex) {

                currentChar = imageList.substring(charIndex, charIndex + 1);

                if (!currentChar.equals(" ")) {
                    currentName = new StringBuffer().append(currentName).append(currentChar).toString();
                }

                if (currentChar.equals(" ")
                        || charIndex == imageList.length() - 1) {
                    imageNames.addElement(currentName);

                    // Overwritten for every name, so only the last name decides.
                    if (currentName.equals("imgT.png")) {
                        hasTitleImage = true;
                    } else {
                        hasTitleImage = false;
                    }

                    currentName = "";
                }
            }
        }

        images = new Image[imageNames.size()];

        for (int imageIndex = 0; imageIndex < images.length; ++imageIndex) {
            try {
                // A failed load is printed and leaves a null entry; the paint methods catch the
                // resulting exceptions.
                images[imageIndex] = Image.createImage(new StringBuffer().append("/GMG/").
                        append(imageNames.elementAt(imageIndex)).toString());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        lastIndex = images.length - 1;

        // Excludes the title image, which is last, from the slides of a wap slideshow.
        if (mode.equals("slideshow") && type.equals("wap") && hasTitleImage) {
            --lastIndex;
        }

        // An empty image list gives -1, which is raised to 0.
        if (lastIndex < 0) {
            lastIndex = 0;
        }
    }

    // Replaces backslash-u escapes (four hex digits) with their characters
    private static String decodeUnicode(String encodedString) {
        int readIndex = 0;
        // The input must be non-null, because length() is called on it directly.
        int length = encodedString.length();
        StringBuffer buffer = new StringBuffer();

        while (readIndex < length) {

            char currentChar = encodedString.charAt(readIndex);

            if (((currentChar != '\\')
                    || (readIndex + 6 > length))
                    || (encodedString.charAt(readIndex + 1) != 'u')) {
                buffer.append(currentChar);
                ++readIndex;
            } else {

                String hexString = encodedString.substring(readIndex + 2, readIndex + 6);

                // Non-hex digits make parseInt throw NumberFormatException, which propagates to
                // the caller.
                buffer.append((char) Integer.parseInt(hexString, 16));
                readIndex += 6;
            }
        }

        return buffer.toString();
    }

    public final boolean handleKey(int keyCode) {

        // Bit 2 clears the close state and returns true; on the exit location it returns without
        // repainting.
        if ((keyCode & 2) != 0) {
            closed = false;

            if (location.equals("exit")) {
                return true;
            }

            canvas.repaint();
            return true;
        }

        // Bit 1 is select, and it acts only for wap panels.
        if ((keyCode & 1) != 0) {

            if (type.equals("wap")) {
                if (appState.equals("open")) {

                    if (mode.equals("on")) {

                        if (hasTitleUrl) {
                            // The title URL, when set, is the last element after compaction.
                            openUrl(getUrl(urls.length - 1));
                        }

                        return true;
                    }

                    // This path does not return, so execution falls through to clearKeys and the
                    // direction tests.
                    if (mode.equals("slideshow") && currentIndex < urls.length) {
                        openUrl(getUrl(currentIndex));
                    }
                } else if (appState.equals("close")) {

                    // In close state the first press shows the wrapped close text; the next press,
                    // or the first press on exit, opens the URL and notifies the canvas.
                    if (!closed && !location.equals("exit")) {
                        canvas.wrapText(closeText, font, canvas.getWidth() >> 1);
                        closed = true;
                    } else if (mode.equals("on")) {
                        if (hasTitleUrl) {
                            openUrl(getUrl(urls.length - 1));
                        }
                        canvas.onUrlOpened();
                    } else if (mode.equals("slideshow")) {
                        if (currentIndex < urls.length) {
                            openUrl(getUrl(currentIndex));
                        }
                        canvas.onUrlOpened();
                    }
                }
            }

            // Clears the handled select bit so it is not processed again.
            canvas.clearKeys(1);
        }

        // 1032 is 1024 | 8, the two bits that both mean previous.
        if ((keyCode & 1024) != 0 || (keyCode & 8) != 0) {
            if (closed) {
                // While closed this returns before clearing, so the slide index is left unchanged.
                return false;
            }

            if (mode.equals("slideshow")) {
                previousSlide();
            }

            canvas.clearKeys(1032);
        }

        // 4112 is 4096 | 16, the two bits that both mean next.
        if ((keyCode & 4096) != 0 || (keyCode & 16) != 0) {
            if (closed) {
                canvas.repaint();
                return false;
            }

            if (mode.equals("slideshow")) {
                nextSlide();
            }

            canvas.clearKeys(4112);
        }

        // Most paths end here, returning false after a repaint.
        canvas.repaint();
        return false;
    }

    private void openUrl(String url) {
        try {
            // Asks the MIDlet platform to handle the URL; any failure is printed and ignored.
            canvas.midlet.platformRequest(url);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
