import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The main canvas of the authenticator application. */
public final class TextMetrics extends BaseCanvas
{
    /** The serial identifier of the authenticator. */
    static String serial = null;

    /** The secret key of the authenticator, as a hex string. */
    static String secretKey = null;

    /** The offset between the device clock and the server clock. */
    static long timeOffset = 0L;

    /** The URL to use when enrolling an authenticator. */
    static String enrollUrl = "http://m.us.mobileservice.example/enrollment/enroll.htm";

    /** The URL to use when requesting the server time. */
    static String timeUrl = "http://m.us.mobileservice.example/enrollment/time.htm";

    /** The web address shown for setting up the authenticator. */
    static String setupUrl = "www.gameportal.example/bma";

    /** The web address shown for account management. */
    static String acctMgmtUrl = "www.gameportal.example/account/management";

    /** The web address shown for support. */
    static String supportUrl = "www.gamecompany.example/support";

    /** The region of the application, to be sent in the HTTP post message. */
    static String region = "US";

    /** The phone model of the application, to be sent in the HTTP post message. */
    static String phoneModel = "Motorola RAZR v3";

    /** The version of the application. */
    static String appVersion = "1.0.0";

    /** Enable debugging messages in the application. */
    static String debugFlag = "false";

    /** True while the first-run setup is in progress (no record was stored). */
    static boolean firstRun = false;

    /** True once the token screen is active, so the code is kept up to date. */
    static boolean timeEnabled = false;

    /** Labels of the main menu. */
    static String[] menuLabels = new String[6];

    /** The last selected option from the main menu. */
    static int lastSelection = 0;

    /** The heading of the connection error screen. */
    static String errorHeader;

    /** The state of the network request (1 running, 2 answered, 3 failed). */
    byte state = 0;

    /** Time spent waiting for the current network request (milliseconds). */
    int requestTicks;

    /** The time allowed for an enrollment request (milliseconds). */
    static int enrollTimeout = 1000 * 60;

    /** The time allowed for a time request (milliseconds). */
    static int syncTimeout = 1000 * 60;

    /** The current display mode of the token widget. */
    static byte tokenMode = 0;

    /** True if the token display mode changed. */
    static boolean modeChanged = false;

    /** Elapsed time used by the splash, connection and token screens (milliseconds). */
    static int timer = 0;

    /** The highlighted row of the current menu. */
    static int cursor;

    /** The 30-second time window of the current code. */
    static long lastWindow = -1L;

    /** Milliseconds elapsed in the current time window. */
    static int windowElapsed;

    /** The current token digits. */
    static String code = null;

    /** The raw bytes of the secret key. */
    static byte[] secretBytes;

    /** Guards the network request state. */
    static Object lock = new Object();

    /** Handle used for remote procedure calls. */
    static HttpTask request;

    /** The encryption key used to decrypt the server response. */
    static byte[] key;

    /** Index of the text panel shown on the current screen, or -1. */
    int panelIndex = -1;

    /** The text panels of the screens. */
    TextPanel[] widgets;

    /** The splash screen logo. */
    static Picture splashLogo;

    /** The tiled background image. */
    static Picture bgImage;

    /** The top left border image. */
    static Picture borderTopLeft;

    /** The top right border image. */
    static Picture borderTopRight;

    /** The bottom left border image. */
    static Picture borderBottomLeft;

    /** The bottom right border image. */
    static Picture borderBottomRight;

    /** The gradient border image. */
    static Picture borderGradient;

    /** The font used to render the TOTP authentication token. */
    static BitmapFont tokenFont;

    /** The font used for buttons and headers. */
    static BitmapFont buttonFont;

    /** The width of the token field. */
    int tokenWidth;

    /** The height of a row in the menus. */
    int rowHeight;

    /** The height of a header. */
    int headerHeight;

    /** The multi-lingual string table. */
    StringTable text;

    /** The header text displayed on the page. */
    String message = null;

    /** The y-position of the header. */
    int messageY;

    /** True if the display should be refreshed. */
    boolean redraw = true;

    /** True if the display overlay should be refreshed. */
    boolean redrawOverlay = false;

    /** The number of rows visible onscreen. */
    int visibleRows = -1;

    /** The top row visible on the screen (menu scrolling). */
    int scrollTop = -1;

    /** The x-position of the screen center. */
    static int centerX = 0;

    /** The width of the soft-key buttons. */
    static int buttonWidth = 0;

    /** The width of the text panels. */
    static int panelWidth = 0;

    /** The x-position of the text panels. */
    static int panelX = 0;

    /** The starting y-position of the bottom menu. */
    static int bottomY = 0;

    /** The width of the menu rows. */
    static int gridWidth = 0;

    /** Number of frames that keep the redraw flags set. */
    int flashFrames = 0;

    /** The step of the incremental resource loading. */
    static int initStep = 0;

    /** The current language. */
    static byte language = 0;

    /** Labels of the language menu. */
    static String[] languageLabels = new String[5];

    /** True if the record store exists (do not modify without synchronizing). */
    static boolean recordExists = false;

    /** Used to synchronize access to the record store. */
    Object recordLock = new Object();

    /** The command associated with the left soft key action. */
    static int leftCommand;

    /** The command associated with the right soft key action. */
    static int rightCommand;

    /** The normal text font. */
    static BitmapFont textFont;

    // Button state variables
    int heldKey = 0;
    int heldTicks = 0;

    // Pointer state variables
    short[] touch = null;

    /** Number of retries of a failed enrollment. */
    private int cancelCount = 0;

    /**
     * Creates the canvas.
     */
    TextMetrics()
    {
        initLayout();

        // Index 6 holds the token status panel; 0 to 5 belong to the other screens.
        widgets = new TextPanel[7];

        // Allocate storage space if pointers are supported
        if (hasPointerEvents())
        {
            // The layout is: [0],[1] press position (-1 once released), [2],[3] drag position,
            // [4],[5] last handled position, [6] grab offset on the scroll thumb, and [7] flags.
            // The flags are 1 pressed, 2 dragged, 4 released, 8 dragging the thumb, 0x10 left soft
            // key, 0x20 right soft key and 0x40 menu row chosen.
            touch = new short[8];
        }
    }

    /**
     * Sets the screen to the specified state.
     *
     * @param  screen		the screen to show
     */
    private void setScreen(int screen)
    {
        // Screens without a text panel end up with -1 when this is copied to the field below.
        int panelIndex = -1;
        TextPanel panel;

        message = null;
        leftCommand = -1;
        rightCommand = -1;

        int softKeyHeight = 0;
        if (screen > 1)
        {
            // Soft-key space is reserved only for screens above 1.
            softKeyHeight = buttonFont.getLineHeight() + 12;
        }

        switch (screen)
        {
            case 3:
            {
                // Connecting screen
                if (widgets[0] == null)
                {
                    panel = new TextPanel(3 * screenWidth >> 2, 0);
                    panel.setText(text.getString(22), true);

                    int panelHeight = panel.lineCount * textHeight();
                    // Centres the connecting box. The 18 + 7 here must match the box height in
                    // render, and +6 is the frame inset.
                    int y = ((screenHeight - (panelHeight + 18 + 7)) >> 1) + 6;
                    panel.x = screenWidth >> 3;
                    panel.y = y;
                    panel.height = panelHeight;
                    widgets[0] = panel;
                }

                synchronized (lock)
                {
                    if (request == null)
                    {
                        request = new HttpTask(this);
                    }

                    // State starts at 0. update moves it to 1 once Crypto setup is done.
                    state = 0;
                    request.start(true);
                }

                rightCommand = 0;
                break;
            }

            case 4:
            {
                // Connection error screen
                if (widgets[1] == null)
                {
                    int top = 44 + softKeyHeight + 6 + 2;
                    int height = bottomY - top - 6 - 6;
                    panel = new TextPanel(panelX, top, panelWidth, height);
                    panel.setText(text.getString(23), false);
                    widgets[1] = panel;
                }

                widgets[1].refresh();

                panelIndex = 1;
                message = errorHeader;
                messageY = widgets[1].y - 6 - headerHeight - 4;
                leftCommand = 1;
                rightCommand = 2;
                break;
            }

            case 7:
            {
                // Serial and setup instructions screen
                if (widgets[2] == null)
                {
                    int top = 44 + softKeyHeight + tokenFont.getLineHeight() + 12 + 6 + 4;
                    int height = bottomY - top - 6 - 6;
                    panel = new TextPanel(panelX, top, panelWidth, height);
                    panel.setText(text.getString(28) + setupUrl +
                                  text.getString(29) + acctMgmtUrl +
                                  text.getString(30) + supportUrl +
                                  text.getString(31),
                                  false);
                    widgets[2] = panel;
                }

                widgets[2].refresh();

                panelIndex = 2;
                int fontSize = tokenFont.getLineHeight() + 12;
                message = menuLabels[1];
                messageY = widgets[2].y - 6 - headerHeight - fontSize - 4;
                // On the first visit only the left key (show token) is offered; later visits offer
                // the right key to go back.
                if (firstRun)
                {
                    firstRun = false;
                    leftCommand = 5;
                }
                else
                {
                    rightCommand = 8;
                }
                break;
            }

            case 8:
            {
                if (widgets[3] == null)
                {
                    int top = 44 + softKeyHeight + 6 + 2;
                    int height = bottomY - top - 6 - 6;
                    panel = new TextPanel(panelX, top, panelWidth, height);
                    panel.setText(text.getString(32) + setupUrl + text.getString(33), false);
                    widgets[3] = panel;
                }

                widgets[3].refresh();

                panelIndex = 3;
                message = menuLabels[3];
                messageY = widgets[3].y - 6 - headerHeight - 4;
                rightCommand = 8;
                break;
            }

            case 9:
            {
                // Version screen
                if (widgets[4] == null)
                {
                    int top = 44 + softKeyHeight + 6 + 2;
                    int height = bottomY - top - 6 - 6;
                    panel = new TextPanel(panelX, top, panelWidth, height);
                    panel.setText(text.getString(34) + appVersion + "\n\n" + text.getString(35) + "\n" + text.getString(36), false);
                    widgets[4] = panel;
                }

                widgets[4].refresh();

                panelIndex = 4;
                message = menuLabels[4];
                messageY = widgets[4].y - 6 - headerHeight - 4;
                rightCommand = 8;
                break;
            }

            case 6:
            {
                // Token screen: compute the code if it's missing
                if (code == null || code.length() == 0)
                {
                    long now = System.currentTimeMillis() + timeOffset;
                    // Codes change every 30 seconds of server time. For example, now = 65000 gives
                    // window 2, with 5000 ms already elapsed in it.
                    long timeWindow = now / 30000L;
                    lastWindow = timeWindow;
                    code = codeFor(timeWindow);
                }

                // Once set, codes keep being recomputed in update on every screen.
                timeEnabled = true;
                // currentScreen is set before setMode so that setMode lays out the status panel
                // for this screen.
                currentScreen = screen;
                setMode(tokenMode);
                message = menuLabels[0];
                leftCommand = 6;
                rightCommand = 2;
                break;
            }

            case 5:
            {
                // Main menu
                int height = 38 + headerHeight + 6;
                cursor = lastSelection;
                message = text.getString(6);

                int numRowsShown = 6;
                if (visibleRows < 0)
                {
                    // Computed once, from the -1 start value, and shared by both menus.
                    visibleRows = (screenHeight - height - 18 - 12 - 6) / rowHeight;
                }

                if (visibleRows < 6)
                {
                    // The view opens with the cursor one row below the top. With 6 rows, 4 visible
                    // and cursor 5, top is min(4, 2) = 2, showing rows 2 to 5.
                    scrollTop = Math.min(Math.max(cursor - 1, 0), 6 - visibleRows);
                    numRowsShown = visibleRows;
                }

                messageY = (screenHeight - (headerHeight + 6 + numRowsShown * rowHeight + 12)) >> 1;
                // The header never starts above y = 44.
                messageY = Math.max(messageY, 44);

                leftCommand = 7;
                rightCommand = 8;
                break;
            }

            case 2:
            case 10:
            {
                // Language menu
                int height = 38 + headerHeight + 6;
                cursor = language;
                message = text.getString(11);

                int numRowsShown = 5;
                if (visibleRows < 0)
                {
                    visibleRows = (screenHeight - height - 18 - 12 - 6) / rowHeight;
                }

                if (visibleRows < 5)
                {
                    scrollTop = Math.min(Math.max(cursor - 1, 0), 5 - visibleRows);
                    numRowsShown = visibleRows;
                }

                messageY = (screenHeight - (headerHeight + 6 + numRowsShown * rowHeight + 12)) >> 1;
                messageY = Math.max(messageY, 44);

                leftCommand = 7;
                // From the first-run language menu the right key opens the reset screen; from the
                // main menu it goes back.
                rightCommand = (screen == 2) ? 2 : 8;
                break;
            }

            case 11:
            {
                // Reset confirmation screen
                if (widgets[5] == null)
                {
                    int top = 44 + softKeyHeight + 6 + 2;
                    int height = bottomY - top - 6 - 6;
                    panel = new TextPanel(panelX, top, panelWidth, height);
                    panel.setText(text.getString(21), false);
                    widgets[5] = panel;
                }

                widgets[5].refresh();

                panelIndex = 5;
                message = text.getString(14);
                messageY = widgets[5].y - 6 - headerHeight - 4;
                leftCommand = 3;
                rightCommand = 4;
                break;
            }

            default:
                break;
        }

        // Release what the previous screen no longer needs
        if (currentScreen == 1)
        {
            // The splash logo is needed only on the splash screen.
            splashLogo = null;
        }
        else if (currentScreen == 7)
        {
            firstRun = false;
        }

        // Stop any thumb dragging
        if (touch != null && (touch[7] & 8) != 0)
        {
            // Ends a thumb drag on screen change, so it cannot carry over to another panel.
            touch[7] = (short) (touch[7] ^ 8);
        }

        this.panelIndex = panelIndex;
        previousScreen = currentScreen;
        currentScreen = screen;

        // Mark the screen for redraw
        redraw = true;
        heldTicks = 0;
    }

    /**
     * Sets the mode for displaying the authentication token.
     */
    private void setMode(byte newMode)
    {
        int fontSize = 26 + tokenFont.getLineHeight();

        // Initialize the widget if untouched
        if (widgets[6] == null)
        {
            widgets[6] = new TextPanel(tokenWidth, 0);
            timer = 0;
        }

        TextPanel panel = widgets[6];

        // Determine if the mode changed or the text's missing
        modeChanged = tokenMode != newMode;
        // The text is reloaded when the mode changes or the panel has no lines, e.g. after
        // loadLanguage replaced the widgets array.
        if (modeChanged || panel.lineCount == 0)
        {
            String statusText;
            tokenMode = newMode;

            // Set the text in the panel for the current mode
            if (tokenMode == 1)
            {
                statusText = text.getString(25);
            }
            else if (tokenMode == 2)
            {
                statusText = text.getString(26);
            }
            else if (tokenMode == 3)
            {
                statusText = text.getString(27);
            }
            else
            {
                statusText = text.getString(24);
            }

            panel.setText(statusText, true);
        }

        // Positioning applies only on the token screen. Elsewhere only the panel text is updated.
        if (currentScreen == 6)
        {
            // Position the panel below the token
            int panelHeight = panel.lineCount * textHeight();
            messageY = (screenHeight - (headerHeight + (fontSize + panelHeight + 6) + 2)) >> 1;
            int y = messageY + headerHeight + 2 + fontSize;
            panel.x = (screenWidth - panel.width) >> 1;
            panel.y = y;
            panel.height = panelHeight;
            redraw = true;
        }
    }

    /**
     * Advances the application state.
     *
     * @param  elapsed		the milliseconds since the last update
     */
    public final void update(int elapsed)
    {
        if (isKeyHeld(heldKey))
        {
            heldTicks += elapsed;
        }

        if (modeChanged)
        {
            redraw = true;
        }

        // Time out the network request
        if (state != 1 && currentScreen != 3)
        {
            if (state == 0 && tokenMode == 1)
            {
                setMode((byte) 3);
                timer = 10000;
            }
        }
        else
        {
            requestTicks += elapsed;
            int timeout;
            if (request.post)
            {
                timeout = enrollTimeout;
            }
            else
            {
                timeout = syncTimeout;
            }

            if (requestTicks >= timeout)
            {
                // cancelRequest sets state 3. On the token screen the timeEnabled block below
                // turns that into failure mode 3.
                cancelRequest();
                if (currentScreen == 3)
                {
                    setScreen(4);
                }
            }
        }

        if (timeEnabled)
        {
            // Report the result of a time request
            if (tokenMode == 1)
            {
                // A successful time request saves the new offset. Either result is then shown for
                // 10 seconds through the timer countdown below.
                if (state == 2)
                {
                    saveRecord();
                    state = 0;
                    setMode((byte) 2);
                    timer = 10000;
                }
                else if (state == 3)
                {
                    state = 0;
                    setMode((byte) 3);
                    timer = 10000;
                }
            }

            // Compute a new code when the time window changes
            long now = System.currentTimeMillis() + timeOffset;
            long timeWindow = now / 30000L;
            // windowElapsed drives the token progress bar, from 0 to 29999 in each window.
            windowElapsed = (int) (now % 30000L);
            if (timeWindow != lastWindow)
            {
                lastWindow = timeWindow;
                code = codeFor(timeWindow);
                redrawOverlay = currentScreen == 6;
            }
        }

        if (currentScreen == 0)
        {
            splashLogo = loadImage("/blizzard.png");
            setScreen(1);
        }
        else if (currentScreen == 1)
        {
            // Load resources behind the splash screen
            timer += elapsed;
            // The splash stays at least 2 seconds and until all twelve load steps (0 to 11) are
            // done.
            if (advanceInit() >= 12 && timer >= 2000)
            {
                timer = 0;
                // With no valid stored record the user picks a language first (screen 2).
                firstRun = !recordExists;
                decodeSecret();
                if (firstRun)
                {
                    setScreen(2);
                    return;
                }

                if (secretBytes == null)
                {
                    setScreen(3);
                }
                else if (firstRun)
                {
                    saveRecord();
                    setScreen(7);
                }
                else
                {
                    setScreen(6);
                }
            }
        }
        else if (currentScreen == 3)
        {
            // While Crypto.initStep is below 12 the request is not yet counted as running. timer
            // keeps the progress bar moving meanwhile.
            if (Crypto.initStep != 12)
            {
                timer += elapsed;
            }
            else if (state == 0)
            {
                // Timeout counting starts only here, at state 1.
                state = 1;
                requestTicks = 0;
            }
            else if (state == 2)
            {
                decodeSecret();
                if (secretBytes != null)
                {
                    saveRecord();
                    setScreen(7);
                }
                else
                {
                    setScreen(4);
                }
                state = 0;
                timer = 0;
            }
            else if (state == 3)
            {
                setScreen(4);
                state = 0;
            }
        }

        if (!handleInput())
        {
            if (currentScreen == 6)
            {
                // Modes 2 and 3 show a sync result. Mode 1 means a sync is in progress and mode 0
                // is idle.
                if (tokenMode != 2 && tokenMode != 3)
                {
                    // Request the server time
                    if (tokenMode != 1 && isKeyPressed(1048576))
                    {
                        synchronized (lock)
                        {
                            if (request == null)
                            {
                                request = new HttpTask(this);
                            }

                            state = 1;
                            requestTicks = 0;
                            request.start(false);
                            redraw = true;
                        }
                        setMode((byte) 1);
                        return;
                    }
                }
                else
                {
                    // Show the result until it times out or a key is pressed
                    if (timer > 0)
                    {
                        // A mask with every bit set ends the result display on any key.
                        if (isKeyPressed(-1))
                        {
                            timer = 0;
                            return;
                        }
                        timer -= elapsed;
                        return;
                    }

                    if (timer <= 0)
                    {
                        setMode((byte) 0);
                        return;
                    }
                }
            }
            else if (currentScreen != 5 && currentScreen != 2 && currentScreen != 10)
            {
                if (panelIndex != -1)
                {
                    widgets[panelIndex].handleKeys();
                }
            }
            else
            {
                // Move the menu cursor
                int rows = 6;
                if (currentScreen != 5)
                {
                    rows = 5;
                }

                boolean scrolling = visibleRows < rows;
                if (!isKeyPressed(16))
                {
                    if (cursor < rows - 1 && directionPress((byte) 1) > 0)
                    {
                        cursor = Math.min(rows - 1, cursor + 1);
                        redrawOverlay = true;
                        // Keeps one row below the cursor visible. With 4 visible rows and top 0,
                        // moving to row 3 gives top = min(5, 6) - 4 = 1.
                        if (scrolling && cursor + 2 > scrollTop + visibleRows)
                        {
                            scrollTop = Math.max(Math.min(cursor + 2, rows) - visibleRows, 0);
                            redraw = true;
                            return;
                        }
                    }
                    else if (cursor > 0 && directionPress((byte) 0) > 0)
                    {
                        cursor = Math.max(0, cursor - 1);
                        redrawOverlay = true;
                        // Keeps one row above the cursor visible.
                        if (scrolling && cursor - 1 < scrollTop)
                        {
                            scrollTop = Math.min(Math.max(cursor - 1, 0), rows - visibleRows);
                            redraw = true;
                        }
                    }
                    return;
                }

                handleAction(7);
            }
        }
    }

    /**
     * Renders the current screen image into the specified Graphics object.
     *
     * @param  g		the Graphics object into which to draw
     */
    public final void render(Graphics g)
    {
        // Check if the screen image size changed
        if (screenHeight != getHeight())
        {
            screenWidth = getWidth();
            screenHeight = getHeight();
            bottomY = screenHeight - 18;

            // Resize the backbuffer for the device
            fullClip = new int[] { 0, 0, screenWidth, screenHeight };
            currentClip = fullClip;
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }

        // Redraw the full screen
        redraw = true;

        if (currentScreen != 0)
        {
            if (currentScreen == 1)
            {
                // Splash screen
                redraw = true;
                if (redraw)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    splashLogo.draw(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            else
            {
                if (redraw)
                {
                    // Draw the tiling background
                    clipTo(g, 0, 0, screenWidth, screenHeight);
                    if (bgImage.getWidth() < screenWidth || bgImage.getHeight() < screenHeight)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }

                    bgImage.draw(g, centerX, 0, Graphics.TOP | Graphics.HCENTER);
                    restoreClip(g);

                    drawFooter(g);
                }

                if (currentScreen == 3)
                {
                    // Connecting box with an animated progress bar
                    TextPanel panel = widgets[0];
                    int boxWidth = Math.max(screenWidth >> 1, panel.width + 12);
                    int boxHeight = panel.height + 18 + 7;
                    int x = (screenWidth - boxWidth) >> 1;
                    int y = (screenHeight - boxHeight) >> 1;
                    if (redraw)
                    {
                        drawDarkFrame(g, x, y, boxWidth, boxHeight);
                    }
                    y += 6;

                    if (redraw)
                    {
                        panel.draw(g, true);
                    }

                    x += 6;
                    int barY = y + (panel.height + 6);
                    boxWidth -= 12;
                    drawFrame(g, true, x, barY, boxWidth, 7);

                    x += 3;
                    barY += 3;
                    boxWidth -= 6;
                    int thumbWidth = boxWidth >> 3;
                    // This is a triangle wave with a 5000 ms period. Phase is 2500 at time 0,
                    // drops to 0 at 2500 and climbs back, so the thumb starts at the right end,
                    // sweeps left and returns. At 1250 ms it is halfway.
                    int phase = Math.abs(2500 - (timer + requestTicks + 2500) % 5000);
                    int thumbX;
                    if (phase == 2500)
                    {
                        thumbX = x + (boxWidth - thumbWidth);
                    }
                    else
                    {
                        thumbX = x + (boxWidth - thumbWidth) * phase / 2500;
                    }

                    g.setColor(16777215);
                    g.fillRect(thumbX, barY, thumbWidth, 1);
                }
                else if (currentScreen == 6)
                {
                    // Redraw the token's region if requested
                    redrawOverlay |= redraw;

                    TextPanel panel = widgets[6];
                    int boxWidth = tokenWidth + 12;
                    int boxHeight = 18 + tokenFont.getLineHeight() + 14 + panel.height;
                    int x = (screenWidth - boxWidth) >> 1;
                    int y = messageY + headerHeight + 2;

                    if (redrawOverlay)
                    {
                        drawBorder(g, x, y, boxWidth, boxHeight);
                    }

                    y += 6;

                    if (redrawOverlay)
                    {
                        tokenFont.drawString(g, code, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    }

                    x += 6;
                    int barY = y + (tokenFont.getLineHeight() + 6);

                    // Draw the progress bar representing time in the window
                    drawProgressBar(g, windowElapsed, 30000, x, barY, tokenWidth, 7);

                    if (redrawOverlay)
                    {
                        panel.draw(g, true);
                    }
                }
                else if (currentScreen == 7 && redraw)
                {
                    // Serial number box
                    int boxWidth = tokenFont.stringWidth(serial) + 12;
                    int boxHeight = tokenFont.getLineHeight() + 12;
                    int x = (screenWidth - boxWidth) >> 1;
                    int y = messageY + headerHeight + 2;

                    drawBorder(g, x, y, boxWidth, boxHeight);
                    y += 6;

                    tokenFont.drawString(g, serial, centerX, y, Graphics.TOP | Graphics.HCENTER);
                }
                else if ((currentScreen == 5 || currentScreen == 10 || currentScreen == 2) && (redraw || redrawOverlay))
                {
                    int first = 0;
                    int last = 6;
                    String[] labels = menuLabels;

                    if (currentScreen != 5)
                    {
                        last = 5;
                        labels = languageLabels;
                    }

                    int boxWidth = gridWidth + 12;
                    int boxHeight = last * rowHeight + 12;
                    boolean isScrollMenu = last > visibleRows;
                    int thumbLength = 0;
                    int thumbPos = 0;
                    if (isScrollMenu)
                    {
                        boxHeight = visibleRows * rowHeight + 12;
                        int trackLength = boxHeight - 12;
                        thumbLength = trackLength * visibleRows / last;
                        // The thumb is pinned to the end when the last row is visible, because
                        // integer division can leave a gap. With track 50, 3 visible rows of 7 and
                        // top 4, the division gives 28 while the pinned end is 29.
                        thumbPos = scrollTop + visibleRows == last ? trackLength - thumbLength : trackLength * scrollTop / last;
                        first = scrollTop;
                        last = first + visibleRows;
                        // Ten extra pixels make room for the scroll bar, which is drawn 10 wide.
                        boxWidth += 10;
                    }

                    // Draw the background and border
                    int x = (screenWidth - boxWidth) >> 1;
                    int y = messageY + headerHeight + 6;

                    if (redraw)
                    {
                        drawDarkFrame(g, x, y, boxWidth, boxHeight);
                    }

                    if (isScrollMenu)
                    {
                        drawScrollBar(g, thumbPos, thumbLength, x + boxWidth - 10 - 3, y + 3, 10, boxHeight - 6);
                    }

                    x += 6;
                    y += 6;

                    // Draw the rows
                    for (int i = first; i < last; i++)
                    {
                        drawButton(g, labels[i], i == cursor, x, y, gridWidth);
                        y += rowHeight;
                    }
                }

                // Draw the text panel of the screen
                if (panelIndex != -1)
                {
                    int x = widgets[panelIndex].x - 6;
                    int y = widgets[panelIndex].y - 6;

                    // A panel is redrawn on a full redraw or when it marks itself dirty.
                    if (redraw || widgets[panelIndex].dirty)
                    {
                        drawBorder(g, x, y, widgets[panelIndex].width + 12, widgets[panelIndex].height + 12);
                        widgets[panelIndex].draw(g, false);
                    }
                }
            }
        }

        // Display the header
        if (redraw && message != null)
        {
            drawHeader(g, messageY, message);
        }

        // While flashFrames is positive the redraw flags stay set for another frame.
        if (flashFrames > 0)
        {
            flashFrames--;
            return;
        }

        redraw = false;
        redrawOverlay = false;
    }

    /**
     * Marks the entire display as dirty.
     */
    public final void start()
    {
        redraw = true;
    }

    /**
     * Looks up the specified application property.
     *
     * @param  name		the name of the application property
     * @param  defaultValue	the value to use if the property is missing
     * @return the application property, or the default value if missing.
     */
    private static String getProperty(String name, String defaultValue)
    {
        String value = SecureLogin.instance.getAppProperty(name);
        if (value != null)
        {
            return value;
        }

        return defaultValue;
    }

    /**
     * Performs the next step of loading the application's resources.
     *
     * @return the number of the next step
     */
    private int advanceInit()
    {
        switch (initStep)
        {
            // Fetch the application's parameters
            case 0:
                try
                {
                    enrollUrl = getProperty("auth-url-enroll", enrollUrl);
                    timeUrl = getProperty("auth-url-time", timeUrl);
                    setupUrl = getProperty("auth-url-setup", setupUrl);
                    acctMgmtUrl = getProperty("auth.url.acctmgmt", acctMgmtUrl);
                    supportUrl = getProperty("auth.url.support", supportUrl);
                    region = getProperty("auth-region", region);
                    phoneModel = getProperty("auth-phone-model", phoneModel);
                    appVersion = getProperty("MIDlet-Version", appVersion);
                    debugFlag = getProperty("Debug", debugFlag);
                }
                catch (Exception e)
                {
                }
                break;

            // Load the settings from persistent storage
            case 1:
                loadRecord();
                break;

            // Load the token font
            case 2:
                tokenFont = loadFont("/token_font.png", "/token_font.fnt");
                // The width of eight '0' digits, capped at screenWidth - 12, but at least 3/4 of
                // the screen. With 15-pixel digits on a 240 screen: min(132, 240) - 12 = 120,
                // raised to 180.
                tokenWidth = Math.min(tokenFont.charWidth('0') * 8 + 12, screenWidth) - 12;
                tokenWidth = Math.max(tokenWidth, 3 * screenWidth >> 2);
                break;

            // Load the button font
            case 3:
                if (buttonFont == null)
                {
                    buttonFont = loadFont("/button_font.png", "/button_font.fnt");
                }

                // At least 14 pixels, the height drawButton centres its label in.
                rowHeight = Math.max(14, buttonFont.getLineHeight());
                headerHeight = buttonFont.getLineHeight() + 12;
                break;

            // Load the text font
            case 4:
                textFont = loadFont("/text_font.png", "/text_font.fnt");
                // A scroll step is never smaller than one text line.
                TextPanel.scrollStep = Math.max(TextPanel.scrollStep, textFont.getLineHeight());
                break;

            // Load the background image
            case 5:
                bgImage = loadImage("/bg.png");
                break;

            // Load the top left border image
            case 6:
                borderTopLeft = loadImage("/border_tl.png");
                break;

            // Load the top right border image
            case 7:
                borderTopRight = loadImage("/border_tr.png");
                break;

            // Load the bottom left border image
            case 8:
                borderBottomLeft = loadImage("/border_bl.png");
                break;

            // Load the bottom right border image
            case 9:
                borderBottomRight = loadImage("/border_br.png");
                break;

            // Load the border gradient
            case 10:
                borderGradient = loadImage("/border_grad.png");
                break;

            // Load the string table
            case 11:
                loadLanguage(language);
                break;

            default:
                break;
        }

        // update treats a return of 12 or more as loading finished. Further calls fall to the
        // default case.
        return ++initStep;
    }

    /**
     * Loads the string table for the given language.
     *
     * @param  lang		the language code to load
     * @return <code>true</code> if the language was changed
     */
    private boolean loadLanguage(int lang)
    {
        // Returns false when nothing changed, which lets the language menu skip saving.
        if (text != null && lang == language)
        {
            return false;
        }

        text = null;

        if (0 == lang)
        {
            text = loadStringTable("/text_english.bin");
        }
        else if (1 == lang)
        {
            text = loadStringTable("/text_french.bin");
        }
        else if (2 == lang)
        {
            text = loadStringTable("/text_spanish.bin");
        }
        else if (3 == lang)
        {
            text = loadStringTable("/text_german.bin");
        }
        else if (4 == lang)
        {
            text = loadStringTable("/text_russian.bin");
        }

        // Labels of the main menu
        menuLabels[0] = text.getString(9);
        menuLabels[1] = text.getString(10);
        menuLabels[2] = text.getString(11);
        menuLabels[3] = text.getString(12);
        menuLabels[4] = text.getString(13);
        menuLabels[5] = text.getString(2);

        errorHeader = text.getString(15);

        // Labels of the language menu
        languageLabels[0] = text.getString(16);
        languageLabels[1] = text.getString(17);
        // Entries 2 and 3 use strings 19 then 18. The cursor row loads the language of the same
        // number, so this order must match the file order above.
        languageLabels[2] = text.getString(19);
        languageLabels[3] = text.getString(18);
        languageLabels[4] = text.getString(20);

        language = (byte) lang;

        // Clear the text panels
        widgets = new TextPanel[7];

        return true;
    }

    /**
     * Deletes the record store for this application.
     */
    private void deleteRecord()
    {
        synchronized (recordLock)
        {
            try
            {
                RecordStore.deleteRecordStore("TokenRecord");
                recordExists = false;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Loads the MIDlet's persistent storage from the record store.
     */
    private void loadRecord()
    {
        boolean invalidRecord = false;

        synchronized (recordLock)
        {
            RecordStore rs = null;
            try
            {
                // With false the open fails when no store exists. The exception is swallowed,
                // recordExists stays false, and the app starts as a first run.
                rs = RecordStore.openRecordStore("TokenRecord", false);

                // The store layout is: record 1 serial, 2 hex secret, 3 eight-byte time offset, 4
                // one-byte language. Any other record count is treated as corrupt.
                if (rs.getNumRecords() == 4)
                {
                    // Get the serial and the secret key
                    serial = new String(rs.getRecord(1));
                    secretKey = new String(rs.getRecord(2));

                    // Read the time offset
                    timeOffset = readLong(rs.getRecord(3), 0);

                    // Get the current language for the app
                    byte[] b = rs.getRecord(4);
                    language = b[0];

                    recordExists = true;
                }
                else
                {
                    invalidRecord = true;
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                // Free the record store and associated resources
                try
                {
                    if (rs != null)
                    {
                        rs.closeRecordStore();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        // Delete the record store if it's corrupted
        if (invalidRecord)
        {
            // The store is deleted so the next saveRecord recreates records 1 to 4 in order.
            deleteRecord();
        }
    }

    /**
     * Saves the MIDlet's persistent storage to the record store.
     *
     * @return true if the record was successfully written.
     */
    private boolean saveRecord()
    {
        boolean success = false;

        synchronized (recordLock)
        {
            RecordStore rs = null;
            byte[] b = null;

            try
            {
                rs = RecordStore.openRecordStore("TokenRecord", true);

                // Add the serial and the secret key
                if (!recordExists)
                {
                    b = serial.getBytes();
                    rs.addRecord(b, 0, b.length);
                    b = secretKey.getBytes();
                    rs.addRecord(b, 0, b.length);
                }

                // Store the time offset
                b = longToBytes(timeOffset);
                if (!recordExists)
                {
                    rs.addRecord(b, 0, 8);
                }
                else
                {
                    rs.setRecord(3, b, 0, 8);
                }

                // Store the preferred language
                b = new byte[1];
                b[0] = language;

                if (!recordExists)
                {
                    rs.addRecord(b, 0, 1);
                }
                else
                {
                    rs.setRecord(4, b, 0, 1);
                }

                // recordExists is set only after every write succeeds, so a failed first save will
                // add the records again next time.
                recordExists = true;
                success = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Free the record store and associated resources
                try
                {
                    if (rs != null)
                    {
                        rs.closeRecordStore();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        return success;
    }

    /**
     * Draws a button frame with a horizontal gradient.
     *
     * @param  g		the Graphics object into which to draw
     * @param  active		true if the box is currently selected.
     * @param  x		the left x-position of the container
     * @param  y		the top y-position of the container
     * @param  width		the width of the container
     * @param  height		the height of the container
     */
    private static void drawFrame(Graphics g, boolean active, int x, int y, int width, int height)
    {
        int borderColor;
        int startColor;
        int endColor;

        if (active)
        {
            borderColor = 26879;
            startColor = 10237;
            endColor = 37375;
        }
        else
        {
            borderColor = 13440;
            startColor = 5247;
            endColor = 19328;
        }

        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);

        fillMirroredGradient(g, startColor, endColor, false, x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * Draws a scroll bar with its thumb.
     *
     * @param  g		the Graphics object into which to draw
     * @param  thumbPos		the offset of the thumb
     * @param  thumbLength	the length of the thumb
     * @param  x		the left x-position of the bar
     * @param  y		the top y-position of the bar
     * @param  width		the width of the bar
     * @param  height		the height of the bar
     */
    static void drawScrollBar(Graphics g, int thumbPos, int thumbLength, int x, int y, int width, int height)
    {
        g.setColor(26879);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);

        fillMirroredGradient(g, 10237, 37375, true, x + 3, y + 3, width - 6, height - 6);

        // Draw the thumb
        g.setColor(16777215);
        g.fillRect(x + 3, y + 3 + thumbPos, width - 6, thumbLength);
    }

    /**
     * Draws a progress bar in the given graphics object at the specified location.
     *
     * @param  g		the Graphics object into which to draw
     * @param  progress		the current progress
     * @param  total		the maximum progress
     * @param  x		the left x-position of the bar
     * @param  y		the top y-position of the bar
     * @param  width		the width of the bar
     * @param  height		the height of the bar
     */
    private void drawProgressBar(Graphics g, int progress, int total, int x, int y, int width, int height)
    {
        drawFrame(g, true, x, y, width, height);

        // Leave a small margin at both ends of the range
        int margin = total >> 5;
        int end = total - margin;
        x += 3;
        y += 3;
        width -= 6;
        height -= 6;
        g.setColor(16777215);
        if (end < progress)
        {
            g.fillRect(x, y, width, height);
            return;
        }

        g.fillRect(x, y, (progress - margin) * width / (end - margin), height);
    }

    /**
     * Draws a labeled button in the given graphics object.
     *
     * @param g the Graphics object into which to draw.
     * @param label the text of the button, or null.
     * @param active true if the button is selected.
     * @param x the left x-position of the button.
     * @param y the top y-position of the button.
     * @param width the width of the button.
     */
    private void drawButton(Graphics g, String label, boolean active, int x, int y, int width)
    {
        int center = x + (width >> 1);

        drawFrame(g, active, x, y + 3, width, 7);
        if (label != null)
        {
            // Centres the label in a 14-pixel row. A 10-pixel font gets offset 2 + 1 = 3.
            buttonFont.drawString(g, label, center, y + ((14 - buttonFont.getLineHeight()) >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the bottom bar with the soft-key buttons.
     *
     * @param g the Graphics object into which to draw.
     */
    private void drawFooter(Graphics g)
    {
        String leftSoftkey = leftCommand >= 0 ? text.getString(leftCommand) : null;
        String rightSoftkey = rightCommand >= 0 ? text.getString(rightCommand) : null;
        boolean leftActive = leftSoftkey != null;
        boolean rightActive = rightSoftkey != null;

        int y = bottomY;
        int gradientY = screenHeight - 11;
        g.setColor(5412542);
        g.drawLine(0, y, screenWidth, y);
        y++;
        g.setColor(537193);
        g.drawLine(0, y, screenWidth, y);
        y++;
        g.setColor(1000059);
        g.drawLine(0, y, screenWidth, y);
        y++;
        g.setColor(0);
        g.fillRect(0, y, screenWidth, gradientY - y);

        // Draw the border gradient
        for (int x = 0; x < screenWidth; x += 2)
        {
            borderGradient.draw(g, x, gradientY, Graphics.TOP | Graphics.LEFT);
        }

        // Keeps the button row on screen when rows are taller than the footer.
        int buttonY = Math.min(bottomY + 4, screenHeight - rowHeight + 2);
        // Centres each soft key in its half of the screen. At 240 wide the left key starts at 15
        // and the right at 135.
        int margin = (centerX - buttonWidth) >> 1;
        drawButton(g, leftSoftkey, leftActive, margin, buttonY, buttonWidth);
        drawButton(g, rightSoftkey, rightActive, centerX + margin, buttonY, buttonWidth);
    }

    /**
     * Draws a dark box with three nested borders.
     *
     * @param  g		the Graphics object into which to draw
     * @param  x		the left x-position of the container
     * @param  y		the top y-position of the container
     * @param  width		the width of the container
     * @param  height		the height of the container
     */
    private static void drawDarkFrame(Graphics g, int x, int y, int width, int height)
    {
        // Draw three nested borders
        g.setColor(1000059);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(537193);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(5412542);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        g.setColor(0);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);

        // Draw the border gradient
        clipTo(g, x + 3, y + 3, width - 6, height - 6);
        // The gradient strip covers the last 13 rows inside the frame, drawn every 2 pixels and
        // clipped to the interior.
        int gradientY = y + height - 13;

        for (int i = x + 3; i < x + width - 3; i += 2)
        {
            borderGradient.draw(g, i, gradientY, Graphics.TOP | Graphics.LEFT);
        }
        restoreClip(g);
    }

    /**
     * Draws a header box with the given text.
     *
     * @param  g		the Graphics object into which to draw
     * @param  y		the top y-position of the header
     * @param  label		the text of the header
     */
    private void drawHeader(Graphics g, int y, String label)
    {
        int boxWidth = Math.max(screenWidth >> 1, buttonFont.stringWidth(label) + 12);
        int boxHeight = 12 + buttonFont.getLineHeight();
        drawDarkFrame(g, (screenWidth - boxWidth) >> 1, y, boxWidth, boxHeight);

        y += 6;
        buttonFont.drawString(g, label, centerX, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws a box with rounded corners in the given graphics object.
     *
     * @param g the Graphics object into which to draw.
     * @param x the left x-position of the container.
     * @param y the top y-position of the container.
     * @param width the width of the container.
     * @param height the height of the container.
     */
    private static void drawBorder(Graphics g, int x, int y, int width, int height)
    {
        // Determine the boundaries of the straight edges
        int left = x + 6;
        int right = x + width - 6;
        int edgeX = x + width - 1;
        int top = y + 6;
        // The bottom corner images and gradient take the lowest 14 rows; the top corners take 6.
        int bottom = y + height - 14;
        int edgeY = y + height - 1;

        // Draw three nested borders
        g.setColor(1000059);
        g.drawLine(left, y, right - 1, y);
        g.drawLine(left, edgeY, right - 1, edgeY);
        g.drawLine(x, top, x, bottom - 1);
        g.drawLine(edgeX, top, edgeX, bottom - 1);

        g.setColor(537193);
        g.drawLine(left, y + 1, right - 1, y + 1);
        g.drawLine(left, edgeY - 1, right - 1, edgeY - 1);
        g.drawLine(x + 1, top, x + 1, bottom - 1);
        g.drawLine(edgeX - 1, top, edgeX - 1, bottom - 1);

        g.setColor(5412542);
        g.drawLine(left, y + 2, right - 1, y + 2);
        g.drawLine(left, edgeY - 2, right - 1, edgeY - 2);
        g.drawLine(x + 2, top, x + 2, bottom - 1);
        g.drawLine(edgeX - 2, top, edgeX - 2, bottom - 1);

        // Draw the top corners
        borderTopLeft.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
        borderTopRight.draw(g, right, y, Graphics.TOP | Graphics.LEFT);

        // Fill in the center of the box
        g.setColor(0);
        g.fillRect(left, y + 3, right - left, 3);
        g.fillRect(x + 3, top, width - 6, bottom - top);

        borderBottomLeft.draw(g, x, bottom, Graphics.TOP | Graphics.LEFT);
        borderBottomRight.draw(g, right, bottom, Graphics.TOP | Graphics.LEFT);

        // Draw the gradient on the bottom edge
        clipTo(g, left, bottom, right - left, 14);
        for (int i = left; i < right; i += 2)
        {
            borderGradient.draw(g, i, bottom, Graphics.TOP | Graphics.LEFT);
        }

        restoreClip(g);
    }

    /**
     * Fills a rectangle with a gradient that goes to the second color and back.
     *
     * @param g The Graphics context.
     * @param startColor The color at both ends.
     * @param endColor The color in the middle.
     * @param vertical <code>true</code> for a vertical gradient
     * @param x The left x-position.
     * @param y The top y-position.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     */
    private static void fillMirroredGradient(Graphics g, int startColor, int endColor, boolean vertical, int x, int y, int width, int height)
    {
        g.setColor(startColor);
        g.fillRect(x, y, width, height);

        if (vertical)
        {
            // For odd sizes the last row or column keeps startColor from the fill above. A height
            // of 7 gets halves of 3 and 3, leaving row 6 in startColor.
            int firstHalf = height >> 1;
            fillGradient(g, startColor, endColor, true, x, y, width, firstHalf);
            fillGradient(g, endColor, startColor, true, x, y + firstHalf, width, firstHalf);
            return;
        }

        int half = width >> 1;
        fillGradient(g, startColor, endColor, false, x, y, half, height);
        fillGradient(g, endColor, startColor, false, x + half, y, half, height);
    }

    /**
     * Get height of current text font.
     */
    public static int textHeight()
    {
        return textFont.getLineHeight();
    }

    /**
     * Draws some text using the text font.
     */
    public static int drawText(Graphics g, String s, int x, int y, int anchor)
    {
        return textFont.drawString(g, s, x, y, anchor);
    }

    /**
     * Returns the width of a character in the text font.
     */
    public static int charWidth(char ch)
    {
        return textFont.charWidth(ch);
    }

    /**
     * Returns the width of a string in the text font.
     */
    public static int textWidth(String s)
    {
        return textFont.stringWidth(s);
    }

    // Time before a held key repeats (milliseconds)
    static final int kKeyRepeatTicks = 200;

    /**
     * Determines if the specified key was just pressed or repeats while held.
     *
     * @param  keys		a bitfield representing which keys are supported
     * @return <code>true</code> if the key was pressed or repeated.
     */
    public final boolean keyRepeat(int keys)
    {
        boolean result = isKeyPressed(keys);
        if (result)
        {
            heldKey = keys;
            // Keys within mask 0x2070 never auto-repeat because heldKey is cleared for them.
            if ((keys & 0x2070) != 0)
            {
                heldKey = 0;
            }

            heldTicks = 0;
        }
        else if (keys == heldKey
                && (((keys & 0x10405) == keys && heldTicks >= kKeyRepeatTicks) || heldTicks >= 2 * kKeyRepeatTicks))
        {
            heldTicks = 0;
            result = true;
        }
        return result;
    }

    /**
     * @return 1 if the up (0) or down (1) direction has been pressed, else 0.
     */
    private int directionPress(byte direction)
    {
        if (0 == direction)
        {
            if (keyRepeat(1025))
            {
                return 1;
            }
            return 0;
        }

        if (1 == direction)
        {
            if (keyRepeat(65540))
            {
                return 1;
            }
            return 0;
        }

        return 0;
    }

    protected final void pointerPressed(int x, int y)
    {
        short flags = touch[7];
        // A new press is recorded only when no release is pending and the previous press has been
        // cleared to -1 (or is still the initial 0).
        if ((flags & 4) == 0 && touch[0] <= 0 && touch[1] <= 0)
        {
            touch[0] = (short) x;
            touch[1] = (short) y;
            touch[7] = (short) (flags | 1);
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        // A release is flagged only while a press position is stored.
        if (touch[0] >= 0 && touch[1] >= 0)
        {
            touch[7] = (short) (touch[7] | 4);
        }
    }

    /**
     * Saves the current pointer position when it is dragged on the screen.
     *
     * @param x the x position of the pointer.
     * @param y the y position of the pointer.
     */
    protected final void pointerDragged(int x, int y)
    {
        short flags = touch[7];
        if ((flags & 4) == 0 && touch[0] >= 0 && touch[1] >= 0)
        {
            touch[2] = (short) x;
            touch[3] = (short) y;
            touch[7] = (short) (flags | 2);
        }
    }

    /**
     * Handles the user interaction with a pointer-style input device.
     */
    private void handleTouch()
    {
        short flags = touch[7];

        if ((flags & 1) != 0)
        {
            short x = touch[0];
            short y = touch[1];

            // Check if the soft-key bar was touched
            if (y > bottomY)
            {
                // The bar is split around a middle strip of twice the button margin that triggers
                // nothing. On a 240-wide screen, x below 105 is the left key and x above 135 is
                // the right key.
                int margin = Math.max(0, (centerX - buttonWidth) >> 1);
                if (x < centerX - margin)
                {
                    flags |= 0x10;
                }
                else if (x > centerX + margin)
                {
                    flags |= 0x20;
                }
            }
            else if (5 != currentScreen && 10 != currentScreen && 2 != currentScreen)
            {
                // Start dragging the scroll thumb of the text panel
                if (panelIndex != -1 && widgets[panelIndex].scrollable)
                {
                    TextPanel panel = widgets[panelIndex];
                    int barX = panel.x + panel.width - panel.scrollBarWidth;
                    int thumbY = panel.y + 3 + panel.thumbPos;
                    if (x >= barX && x < barX + panel.scrollBarWidth && y >= thumbY && y < thumbY + panel.thumbLength)
                    {
                        // This stores y minus thumbPos, so later thumbPos = y - touch[6] moves the
                        // thumb by exactly the drag distance. A grab 5 px into the thumb stays 5
                        // px in.
                        touch[6] = (short) (y - thumbY + panel.y + 3);
                        flags |= 0x08;
                    }
                }
            }
            else
            {
                // Select a menu row
                int left = (screenWidth - gridWidth) >> 1;
                int right = left + gridWidth;
                // This matches render, which draws the rows at messageY + headerHeight + 6 plus
                // the 6-pixel frame inset.
                int top = messageY + headerHeight + 12;
                if (x >= left && x < right && y > top)
                {
                    int rows = 6;
                    if (currentScreen != 5)
                    {
                        rows = 5;
                    }

                    // In a scrolling menu the tapped row is offset by scrollTop.
                    int row = (y - top) / rowHeight + (visibleRows < rows ? scrollTop : 0);
                    if (row < rows)
                    {
                        cursor = row;
                        flags |= 0x40;
                    }
                }
            }

            touch[4] = x;
            touch[5] = y;
            flags ^= 1;
        }

        if ((flags & 2) != 0)
        {
            short x = touch[2];
            short y = touch[3];

            // Move the scroll thumb while dragging it
            if ((flags & 0x08) != 0 && panelIndex != -1)
            {
                TextPanel panel = widgets[panelIndex];
                int thumbPos = y - touch[6];

                if (thumbPos != panel.thumbPos)
                {
                    panel.dragThumb(thumbPos);
                }
            }

            touch[4] = x;
            touch[5] = y;
            flags ^= 2;
        }

        if ((flags & 4) != 0)
        {
            touch[0] = -1;
            touch[1] = -1;
            flags ^= 4;

            // Clear the dragging flag when the finger is released
            if ((flags & 0x08) != 0)
            {
                flags ^= 0x08;
            }
        }

        touch[7] = flags;
    }

    /**
     * Performs the given soft-key or menu command.
     */
    private void handleAction(int command)
    {
        switch (command)
        {
            case 0:
                cancelRequest();
                setScreen(4);
                return;

            case 1:
                setScreen(3);
                return;

            case 2:
                setScreen(11);
                return;

            case 3:
                SecureLogin.instance.destroyApp(true);
                return;

            // Falls through to the return to the previous screen.
            case 4:
                break;

            case 5:
            case 9:
                setScreen(6);
                return;

            case 6:
                setScreen(5);
                return;

            case 7:
                if (currentScreen == 5)
                {
                    // Remembered so the main menu reopens on the same row.
                    lastSelection = cursor;

                    if (lastSelection == 0)
                    {
                        handleAction(9);
                        return;
                    }
                    if (lastSelection == 1)
                    {
                        handleAction(10);
                        return;
                    }
                    if (lastSelection == 2)
                    {
                        handleAction(11);
                        return;
                    }
                    if (lastSelection == 3)
                    {
                        handleAction(12);
                        return;
                    }
                    if (lastSelection == 4)
                    {
                        handleAction(13);
                        return;
                    }
                    if (lastSelection == 5)
                    {
                        handleAction(2);
                        return;
                    }
                    return;
                }

                if (currentScreen == 2)
                {
                    // After the first-run language choice, the app enrolls if there is no secret
                    // yet; otherwise it saves and shows the serial.
                    loadLanguage(cursor);
                    if (secretBytes == null)
                    {
                        setScreen(3);
                        return;
                    }

                    saveRecord();
                    setScreen(7);
                    return;
                }

                if (currentScreen == 10)
                {
                    // Save the language preference if it changed
                    if (loadLanguage(cursor))
                    {
                        saveRecord();
                    }

                    setScreen(5);
                    return;
                }
                return;

            case 8:
                if (currentScreen == 5)
                {
                    setScreen(6);
                    return;
                }
                // Falls through to the return to the previous screen.
                break;

            case 10:
                setScreen(7);
                return;

            case 11:
                setScreen(10);
                return;

            case 12:
                setScreen(8);
                return;

            case 13:
                setScreen(9);
                return;

            default:
                return;
        }

        // Return to the previous screen
        setScreen(previousScreen);
    }

    /**
     * Handles the soft keys and the touchscreen.
     *
     * @return <code>true</code> if a command has been performed.
     */
    private boolean handleInput()
    {
        boolean leftSoftKey = isKeyPressed(32);
        boolean rightSoftKey = isKeyPressed(64);

        // Update the state of the touchscreen if present
        if (touch != null)
        {
            handleTouch();
            short ts = touch[7];
            leftSoftKey |= (ts & 0x10) != 0;
            rightSoftKey |= (ts & 0x20) != 0;
            // Tapping a menu row acts as the left soft key, which runs command 7 (select) on the
            // menus.
            leftSoftKey |= (ts & 0x40) != 0;
            // Only the thumb-drag bit survives, so each soft-key or row tap acts once. The press,
            // drag and release bits were already cleared in handleTouch.
            touch[7] &= 8;
        }

        // The right command is checked first; if both keys are pressed, only it runs.
        if (rightSoftKey && rightCommand >= 0)
        {
            handleAction(rightCommand);
            return true;
        }

        if (leftSoftKey && leftCommand >= 0)
        {
            handleAction(leftCommand);
            return true;
        }

        return false;
    }

    /**
     * Converts the hex secret key into raw bytes.
     */
    private void decodeSecret()
    {
        if (serial != null && secretKey != null)
        {
            try
            {
                // Twenty bytes match the 40 hex digits checked in storeCredentials. An odd-length
                // or longer key throws inside the loop. The exception is caught and secretBytes
                // keeps its previous value.
                byte[] b = new byte[20];

                // Convert a hex string to a raw byte array
                for (int i = 0; i < secretKey.length(); i += 2)
                {
                    b[i >> 1] = (byte) ((hexValue(secretKey.charAt(i)) << 4) + hexValue(secretKey.charAt(i + 1)));
                }
                secretBytes = b;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Converts a hex character to its 4-bit value.
     *
     * @param ch The hex character to convert.
     * @return an integer from 0-F.
     */
    private static int hexValue(char ch)
    {
        // Any character that is not a hex digit counts as 0, so "g1" decodes to 0x01.
        if (ch >= '0' && ch <= '9')
        {
            return ch - '0';
        }
        if (ch >= 'a' && ch <= 'f')
        {
            return 10 + (ch - 'a');
        }
        if (ch >= 'A' && ch <= 'F')
        {
            return 10 + (ch - 'A');
        }
        return 0;
    }

    /**
     * Formats the codes displayed on the token screen.
     *
     * @param timeWindow the number of 30s intervals.
     * @return an 8-digit token.
     */
    private static String codeFor(long timeWindow)
    {
        int otp = OtpGenerator.generateOtp(secretBytes, timeWindow, 8);

        // Format the int as a string
        String c = "";
        // This keeps the eight lowest decimal digits and pads with leading zeros, e.g. 1234 gives
        // "00001234".
        for (int i = 0; i < 8; i++)
        {
            c = (otp % 10) + c;
            otp /= 10;
        }
        return c;
    }

    /**
     * Generates the encryption key and builds the enrollment request body.
     */
    static byte[] buildKey()
    {
        // The request body is 55 bytes: the 37-byte key, 2 bytes of region and 16 bytes of phone
        // model. Longer values are cut off. Shorter ones leave the remaining bytes as zero. The
        // key stays in the static field so onResponse can decrypt the reply.
        key = Crypto.generateKey(37);
        byte[] b = new byte[55];
        System.arraycopy(key, 0, b, 0, 37);

        // Append the phone's region and model
        byte[] region = TextMetrics.region.getBytes();
        System.arraycopy(region, 0, b, 37, Math.min(region.length, 2));
        byte[] model = TextMetrics.phoneModel.getBytes();
        System.arraycopy(model, 0, b, 39, Math.min(model.length, 16));
        return b;
    }

    /**
     * Converts a hex value to its ASCII representation.
     *
     * @param value The hex value to convert.
     * @return a single character representation of the hex value (0 to f).
     */
    private static char toHex(int value)
    {
        if (value < 10)
        {
            return (char) ('0' + value);
        }
        return (char) ('a' + (value - 10));
    }

    /**
     * Processes the response from the server.
     *
     * @param r the object handling the original request.
     * @param response the data returned by the server.
     */
    public final void onResponse(HttpTask r, byte[] response)
    {
        synchronized (lock)
        {
            // Skip expired requests
            if (r != request)
            {
                return;
            }

            // The reply holds the server time, followed by the key and serial for an enrollment
            int minLength = r.post ? 8 + 37 : 8;
            if (response == null || response.length < minLength)
            {
                state = 3;
                return;
            }
        }

        // Update the time offset
        long serverTime = readLong(response, 0);
        // Adding timeOffset to the device clock gives server time. For example, if the server
        // reads 1000 ms later than the device, the offset is +1000.
        timeOffset = serverTime - System.currentTimeMillis();

        // Enrollment responses also carry the secret and serial
        if (r.post)
        {
            // Enrollment replies are shifted left by eight bytes to drop the server time, then
            // passed to Crypto.decrypt with the key from buildKey. Afterward bytes 0 to 19 are
            // read as the secret and bytes 20 to 36 as the serial. The last eight bytes keep their
            // old contents and are never read.
            System.arraycopy(response, 8, response, 0, response.length - 8);
            Crypto.decrypt(response, key);

            // Convert the secret to a hex string
            char[] hex = new char[40];
            // Each byte becomes two lowercase hex digits, e.g. 0x3A gives "3a", so 20 bytes make
            // the 40 characters that storeCredentials expects.
            for (int i = 0; i < 20; i++)
            {
                int hi = (response[i] & 0xF0) >> 4;
                int lo = response[i] & 0x0F;
                hex[i * 2] = toHex(hi);
                hex[i * 2 + 1] = toHex(lo);
            }

            storeCredentials(new String(hex), new String(response, 20, 17));
        }

        state = 2;
    }

    /**
     * Saves the key and serial returned over the network if they are valid.
     */
    private static void storeCredentials(String newKey, String newSerial)
    {
        // Both values are accepted only together. The secret must be exactly 40 hex digits, which
        // is 20 bytes. The serial must be 17 characters: the first two from E, U or S, and the
        // rest digits or '-'. On any failure both are set to null, so decodeSecret leaves them
        // alone.
        boolean validSecret = false;
        boolean validSerial = false;

        // Check the secret key
        if (newKey.length() == 40)
        {
            validSecret = true;
            for (int i = 0; i < 40; i++)
            {
                char c = newKey.charAt(i);
                validSecret &= (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') ||
                               (c >= 'A' && c <= 'F');
                if (!validSecret)
                {
                    break;
                }
            }
        }

        // Check the serial
        if (newSerial.length() == 17)
        {
            validSerial = true;
            for (int i = 0; i < 17; i++)
            {
                char c = newSerial.charAt(i);
                if (i < 2)
                {
                    validSerial &= (c == 'E' || c == 'U' || c == 'S');
                }
                else
                {
                    validSerial &= ((c >= '0' && c <= '9') || c == '-');
                }
                if (!validSerial)
                {
                    break;
                }
            }
        }

        // Only store the credentials if every check succeeded
        if (validSecret && validSerial)
        {
            secretKey = newKey;
            serial = newSerial;
            return;
        }

        secretKey = null;
        serial = null;
    }

    /**
     * Handles a failed network request.
     *
     * @param r The request that failed.
     */
    public final void onCancel(HttpTask r)
    {
        // Retry an enrollment once
        if (cancelCount < 1 && r.post)
        {
            cancelCount++;
            request = null;
            setScreen(3);
            return;
        }

        cancelCount = 0;

        synchronized (lock)
        {
            // Skip expired requests
            if (r != request)
            {
                return;
            }

            state = 3;
        }
    }

    /**
     * Aborts the network request if it exists.
     */
    private void cancelRequest()
    {
        // Setting cancelCount to 1 stops onCancel from retrying a request that is being closed on
        // purpose.
        cancelCount = 1;
        HttpTask r = null;
        synchronized (lock)
        {
            if (request != null)
            {
                r = request;
                request = null;
            }
            state = 3;
        }

        if (r != null)
        {
            // The task is closed outside the lock, after request is already cleared, so any late
            // callback from it fails the r != request check.
            r.close();
        }
    }

    /**
     * Computes the screen layout.
     */
    private void initLayout()
    {
        try
        {
            centerX = screenWidth >> 1;
            // On a 240x320 screen: buttons 90, panels 210 wide at x 15, menu rows 180, bottomY
            // 302, scroll step 30.
            buttonWidth = 3 * screenWidth >> 3;
            panelWidth = 7 * screenWidth >> 3;
            panelX = (screenWidth - panelWidth) >> 1;
            bottomY = screenHeight - 18;
            gridWidth = (3 * screenWidth) >> 2;

            TextPanel.scrollStep = (3 * screenHeight) >> 5;

            if (buttonFont == null)
            {
                buttonFont = loadFont("/button_font.png", "/button_font.fnt");
            }
            headerHeight = buttonFont.getLineHeight() + 12;
        }
        catch (Exception e)
        {
        }
    }
}
