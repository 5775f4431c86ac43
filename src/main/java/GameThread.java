/*
 * Runs a MIDlet racing game on its own thread. run builds the canvas, settings, intro, sprite
 * groups, sounds, font and menus in that order, then loops forever: it latches keys, calls
 * updateRace or updateMenu according to phase, and queues mainGroup for painting. On the menu
 * side, screen names the destination, state the menu being shown and menuStep the stage of the
 * flag and scoreboard animation; startTransition, enterState, finishFade and finishRace pass
 * control between menu and race. On the race side, transitionState drives the flag slide and
 * gameState the countdown, racing and pause, and startLevel must have built the world before
 * updateRace runs. animIndex indexes SineTable.sine for every slide and is shared by both sides,
 * and race speeds, heights and the camera use the 8-bit fixed point of toFixed and fromFixed.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The single instance is held in instance through createInstance. midlet must be assigned before
 * the thread starts, because run passes it to Display.getDisplay.
 */
public final class GameThread extends Thread
{
    /**
     * Assigned by createInstance and cleared by destroyInstance; it is null before the first and
     * after the second.
     */
    public static GameThread instance					= null;

    // Game variables
    public int screen									= 4; // Screen entered after the next transition
    /**
     * Starting in phase 2 with screen 4, state 6 and menuStep 1 means the first updateMenu passes
     * raise the flag, grow the scoreboard with the main menu inside it and then take input. Phase
     * 1 hands each frame to updateRace instead.
     */
    public int phase									= 2; // 1 = game, 2 = menu
    /**
     * Set by enterState when the destination screen is 1.
     */
    public boolean quit									= false;

    // Animation
    private int menuStep								= 1;
	/**
	 * menuStep drives the menu animation: below 4 the flag rises, 4 to 6 it falls over the level,
	 * 7 grows the scoreboard, 8 shrinks it, and 9 or 10 take input. transitionState drives the
	 * race flag: 1 slides it up to reveal the level, 2 slides it back out, and 3 means the slide
	 * is done and race logic runs.
	 */
	private int transitionState							= 1;
	/**
	 * 1 is the countdown, 2 racing and 4 paused. slideIn and the confirm dialog read 4 to resume
	 * the race instead of putting the car back at the start.
	 */
	private int gameState								= 1;
    /**
     * Passed to Display.getDisplay for screen changes, alerts and vibration.
     */
    public MIDlet midlet;
    /**
     * Obtained in run right after GameCanvas.create(100).
     */
    public GameCanvas canvas;

    // Groups
    public Container mainGroup;					// Main canvas container
    /**
     * startLevel clears it and refills it with 72 children plus the flag tiles for each race.
     */
    public Container worldGroup;				// Sprite group for the game
    public RectShape overlay;						// Colored overlay for levels in-game

    // Background
    public ImageRepeater grassLeft;				// Left grass
    public ImageRepeater grassRight;					// Right grass
    public ImageRepeater leftEdge;					// Left border image
    public ImageRepeater rightEdge;					// Right border image
    public ImageRepeater obstacleLeft;				// Left obstacles (rocks)
    public ImageRepeater obstacleRight;				// Right obstacles (rocks)
    public ImageRepeater plantLeft;					// Left plants
    public ImageRepeater plantRight;					// Right plants
    public ImageRepeater branchLeft;					// Left branches
    public ImageRepeater branchRight;					// Right branches
    /**
     * Two repeaters share one rubble animation and are placed 50 pixels either side of the screen
     * centre.
     */
    public ImageRepeater rubbles[];				// Hole pieces
    public ImageRepeater water;					// Water
    public ImageRepeater mine;						// Mines
    public ImageRepeater ramp;						// Ramps
    /**
     * Four frames of 1000 ms each. updateRace switches to racing once the animation reports
     * finished.
     */
    public Sprite countdown;						// 3, 2, 1, go

    // Sparks from car
    public Container dustGroup;					// Container for dust clouds
    /**
     * Spawns from a pool of 40 sprites; dustGroup is sized from dust.sprites.length so it can hold
     * every one.
     */
    public SpriteSpawner dust;						// Sprite spawner for dust
    /**
     * Time of the last pair of dust puffs. updateRace waits for a delay that shrinks as speed
     * grows before spawning the next pair.
     */
    public long lastSparkTime							= 0L;

    // Start/finish ribbons
    public Sprite flagTiles[];					// Start and finish ribbons

    // HUD
    public Container loadingGroup;			// Contains all loading-related sprites
    public Sprite positionBg;			// Background for position marker
    public Sprite positionPlayer;		// Car position marker (white)
    public Sprite positionOpponents[];	// Car position markers (red)
    public Sprite lifeIcon;				// Life icon
    public Text lifeText;				// Life counter
    public Text scoreText;				// Score counter
    public Sprite pauseButton;			// Pause key button

    // Background, overhead perspective
    public Container backdropGroup;			// Container for backgrounds
    public Sprite menuBackground;				// Menu background image
    public Container scoreboardGroup;		// Scoreboard container
    public RectShape scorePanelBlack;			// Black scoreboard edge
    public RectShape scorePanelGrey;			// Grey scoreboard edge
    public RectShape scorePanelWhite;			// White scoreboard edge
    public Sprite gardenBottom;				// Bottom image for scoreboard

    // Menu elements
    public Container buttonGroup;			// Buttons and characters shown in the menus
    public Sprite uglyCharacter;				// Ugly character in menus
    public Sprite flagSprite;					// Flag sliding over the screen in transitions
    public Container menuListGroup;			// Selectable list container
    public RectShape selector;					// Menu selection marker
    public Container mainMenuGroup;		// Main menu container
    public Sprite arrowUp;					// Acts as up-arrow key hint
    public Sprite arrowDown;				// Acts as down-arrow key hint
    public Text mainMenuLabels[];				// Labels that populates mainMenuGroup
    /**
     * Index into mainMenuLabels. The input code wraps it, so it stays in 0 to 5.
     */
    public int mainMenuIndex					= 0;
    public Container soundMenuGroup;		// Sound on/off menu container
    public Text soundLabels[];				// Labels that populates soundMenuGroup
    /**
     * Index into soundLabels, kept in 0 to 2: sound, music, vibration.
     */
    public int soundMenuIndex					= 0;
    public Container infoGroup;				// Info container
    public Text infoText;					// Text populating infoGroup
    public Container highscoreGroup;		// Highscores container
    public Text highscoreNames;				// High score name
    public Text highscoreScores;				// High score points
    public Container creditsGroup;			// Credits container
    public Text creditsText;				// Text populating creditsGroup
    public Container difficultyGroup;		// Difficulty menu container
    public Text difficultyLabels[];			// Labels that populates difficultyGroup
    /**
     * Index into difficultyLabels, kept in 0 to 2. Selecting index i loads level i + 1.
     */
    public int difficultyIndex					= 0;
    public Container confirmGroup;			// Confirm menu (continue/quit)
    public Text confirmLabels[];			// Labels that populates confirmGroup
    /**
     * 0 continues the paused race and 1 quits to the main menu.
     */
    public int confirmIndex						= 0;
    public Container resultGroup;			// What the result was after the contest
    public Text resultTitle;				// Result title
    public Text nameEntryText;				// Name entry text
    /**
     * Limits name entry to one character step per 100 ms while a key is held.
     */
    public long lastKeyTime;				// Last key-press time
    public String nameInput;				// Name to save to highscore
    /**
     * Each slot indexes into StringTable.strings[23], and -1 marks the end of the name (see
     * resetNameInput).
     */
    public int[] nameChars;	// Entered characters
    /**
     * Slot being edited, from 0 to 9.
     */
    public int nameCursor						= 0;
    public Container endGroup;				// End menu (win/lose)
    public Text endWinText;
    public Text endLoseText;
    public Sprite acceptButton;				// OK symbol in bottom-left
    public Sprite backButton;				// Back symbol in bottom-right
    public Sprite cancelButton;				// Cancel symbol in bottom-right
    public Container listGroup;				// Contains leaderboard list
    public Sprite leaderboardUgly;				// Ugly character portrait
    public Sprite opponentPortraits[];		// Opponent portraits
    public Text hintText;					// Leaderboard heading
    public Text rankLabels[];				// Numerical labels for leaderboard
    /**
     * Menu currently shown, using setMenu's numbers: 1 difficulty, 2 sound, 3 highscores, 4 info,
     * 5 credits, 6 main, 7 confirm, 8 win or lose, 9 and 10 leaderboard, 11 name entry. updateMenu
     * picks its input branch from this value.
     */
    public int state							= 6;
    public int animIndex						= 0; // Iterated from 0 to animLength, and then to 0 again
    /**
     * Runs 12 entries past a quarter of the sine table. Flag animations that count animIndex up
     * stop when it reaches this value.
     */
    public int animLength						= (SineTable.sine.length / 4) + 12;

    // Intro
    public Container logoGroup;				// Logo container
    public Container introGroup;			// Character container

    // Result characters
    public Sprite winImage;
    public Sprite loseImage;

    // Game and level variables
    public boolean endlessMode					= false;
    /**
     * Finish distance. updateMarkers compares the getY of the player and of the opponents against
     * it, and startLevel spreads pickups over its first trackLength - 1000.
     */
    public int trackLength						= 19200;
    /**
     * Fixed-point camera. startLevel sets it to minus half the canvas height in fixed point, and
     * updateRace eases it toward the player.
     */
    public int cameraY							= 0;
    public int cameraX							= 0;
    /**
     * Level to load next, from 1 to 3. It goes up after each leaderboard, and reaching 3 ends the
     * cup.
     */
    public int selectedLevel					= 1;
    /**
     * Road width in pixels. It is halved to place the side scenery and to bound the player
     * sideways.
     */
    public int trackWidth						= 298;

    // Player-controlled car
    public BitmapFont font;				// Game font
    private boolean rampActive					= false; // Player is lifted by a ramp
    private boolean inWater						= false; // Player is driving through water
    private int jumpVelocity					= 0;     // Vertical speed of the player
    public Sprite player;				// Player-controlled car
    public Sprite playerShadow;			// Player car shadow
    /**
     * Forward speed in fixed point, added to player.posY each frame. Accelerating adds 50 per
     * frame, so going from 0 to 1200 takes 24 frames.
     */
    public int boostSpeed						= 0;
    /**
     * 1200 normally and 2000 for 5000 ms after a speed power-up.
     */
    public int maxBoost							= 1200;
    /**
     * startLevel resets it to 5, and gainLife caps it at 9.
     */
    public int lives;
    public int score;
    /**
     * True for 3000 ms after a crash. During that time obstacle and mine hits are ignored and the
     * car blinks.
     */
    public boolean crashed						= false;
    public long crashTime						= 0L;
    public long blinkTime						= 0L;
    /**
     * 100 until the player crosses the line, then the place taken from nextRank.
     */
    public int finishRank;
    /**
     * Sum of the player's places over the cup, so a lower total is better.
     */
    public int totalPoints;

    // Opponent cars
    public Chain cars[];			// Represents the opponents controlled cars (3)
    /**
     * Sums of each opponent's places, built up alongside totalPoints for the leaderboard totals.
     */
    public int opp1Points;
    public int opp2Points;
    public int opp3Points;
    /**
     * Next place to hand to whoever finishes. startLevel resets it to 1.
     */
    public int nextRank;

    // Pickups
    public long powerupTime						= 0L;
    public Sprite[] speedPowerups;		// Speed power-ups
    public Sprite[] lifePowerups;		// Life power-ups
    public Sprite[] cheeses;			// Cheeses

    // Randomizer
    public Random random = new Random();

    // Misc
    private Text titleText;
    private RectShape loadingBar;

    // Leaderboard, always 10 elements long
    public HighScores highscores;
    /**
     * Set when the cup total would place on the highscore list. It sends the end screen on to name
     * entry (screen 15) instead of the main menu.
     */
    public boolean newHighscore;

    /**
     * Modified Thread entry method
     */
    public final void run()
    {
        // Setup runs on this thread before the frame loop starts, so showLoadingBar paints each
        // loading step itself.
        try {
            // Initialize graphics
			GameCanvas.create(100);
            canvas = GameCanvas.getInstance();
            Display.getDisplay(midlet).setCurrent(canvas);

            // Initialize settings
            Settings.load();

            // Loading text
            titleText = new Text(1, 0, canvas.getHeight() >> 1);
            titleText.centered = true;
            titleText.setText(StringTable.strings[19]);

            // Highscores
            highscores = new HighScores("UGPrix.highscore");

            // Logos
            showIntro();
            
            // Initialize groups
            initGroups();

            // Player car, also shown on the loading bar
            player = new Sprite(1, 44, 43); // Ugly
            // Created before the loading bar because the bar shows the car at its leading edge.
            // slideIn later puts it at the start of each race.
            player.cameraRelative = true;
            player.centered = true;
            player.setPosition(canvas.getWidth() >> 1, 0);
            // 8 frames at 50 ms. In a race, steering steps through these frames with nextFrame and
            // previousFrame.
            FrameAnimation uglyAnim = new FrameAnimation("/ugly/ugly", 8, true);
            uglyAnim.frameDuration = 50L;
            player.addFrame(uglyAnim);
            boostSpeed = 0;

            // Loading bar
            loadingBar = new RectShape(0, (canvas.getHeight() >> 1) + 20, canvas.getWidth(), 30, -1, false, false);
            // The bar sits 20 pixels below the middle and is 30 pixels high. showLoadingBar sets
            // its width from a percentage of the canvas width.
            loadingGroup.addChild(loadingBar);
			loadingGroup.addChild(player);
            loadingGroup.addChild(titleText);
            // Negative progress keeps the loading group hidden until buildMenus shows 0%.
            showLoadingBar(-1, true);

            // Sound
			SoundPlayer.init(5);

            // Load font, takes a while to load on real phones
			font = new BitmapFont("/generic/font.png");

            // Pre-cache menu elements
            buildMenus();

            // Main loop
            while (true) {
                // Game state updates only once the previous frame has been painted; otherwise the
                // thread yields. Either way it then sleeps 20 ms, so a frame takes at least 20 ms
                // plus the update time.
                if (canvas.painted) {
                    // Latch keyboard states
                    canvas.latchKeys();

                    // Update active phase
                    switch (phase) {
                        case 1: // Gaming, update control
                            updateRace();
                            break;
                        case 2: // Menu, update menu
                            updateMenu();
                            break;
                    }

                    // mainGroup holds every group, so adding it queues the whole scene. Screens
                    // are switched by the visible flags of the groups, not by changing what is
                    // queued.
                    canvas.addSprite(mainGroup);
                    canvas.requestRepaint();
                } else {
                    Thread.yield();
                }
                pauseFrame(20L);
            }
        } catch (Exception e) {
            // Any exception ends the loop. An error Alert is shown over the current screen, the
            // thread waits 10 s, and then the settings are closed.
            canvas.log("Free Memory: " + Runtime.getRuntime().freeMemory());
            Alert a = new Alert(e.toString(), e.getMessage(), null, AlertType.ERROR);
            Display.getDisplay(midlet).setCurrent(a, Display.getDisplay(midlet).getCurrent());
            e.printStackTrace();
			canvas.log("Exception Message: " + e.getMessage());
            pauseFrame(10000L);
            Settings.close();
        }
    }

    /////////////////////////////////////////////
    ////////// Menu-related operations //////////
    /////////////////////////////////////////////

    private void showIntro()
    {
        // Clear to white
        canvas.setClearColor(0xFFFFFFFF);

        // Loading text
        titleText.color = 0xFF000000;
        // The black caption is queued and painted, and the thread yields once, so the caption
        // shows before the images below load. It then turns white for the dark loading screen.
        canvas.addSprite(titleText);
        canvas.repaint();
        yield();
        titleText.color = 0xFFFFFFFF;

        // Initialize logo group
        logoGroup = new Container(4);
        // The logos and the intro scene each sit in their own group, so changing a group's offsetX
        // scrolls the whole group.
        Sprite[] logos = new Sprite[2];
        Image kilooImage = canvas.loadImage("/menu/kiloo.png");
        logos[0] = new Sprite(kilooImage);
        Image nordiskImage = canvas.loadImage("/menu/nordisk.png");
        logos[1] = new Sprite(nordiskImage);

        // Initialize backgrounds
        introGroup = new Container(12);
        Sprite[] backgrounds = new Sprite[2];
        // One background image is drawn twice, side by side, so the pair can scroll and wrap
        // without a gap.
        Image bgImage = canvas.loadImage("/menu/background.png");
        backgrounds[0] = new Sprite(bgImage);
        backgrounds[0].setPosition(0, 0);
        backgrounds[1] = new Sprite(bgImage);
        backgrounds[1].setPosition(bgImage.getWidth(), 0);

        // Add backgrounds
        introGroup.addChild(backgrounds[0]);
        introGroup.addChild(backgrounds[1]);

        // Text box
        RectShape panel = new RectShape(500 + canvas.getWidth() + 32, 20, 120, 100, 0xFFFFFFFF, true, true);
        Text message = new Text(1, 0, 0);
        // The panel starts 500 pixels right of the first shadow, off screen until the scroll moves
        // it. The message wraps 10 pixels inside each side of it.
        message.wrapWidth = panel.width - 20;
        message.color = 0xFF000000;
        message.centerOnX = true;

        // Shadows of opponents
        Sprite[] shadows = new Sprite[6];
        // Three shadows and three bully sprites scroll left together at 2 pixels per frame while
        // the character passes them.
        Image shadowImage = canvas.loadImage("/menu/shadow.png");
        Image bully1Image = canvas.loadImage("/menu/bully1.png");
        Image bully2Image = canvas.loadImage("/menu/bully2.png");
        shadows[0] = new Sprite(shadowImage);
        shadows[0].setPosition(canvas.getWidth() + 32, 290);
        shadows[1] = new Sprite(shadowImage);
        shadows[1].setPosition(canvas.getWidth() + 74, 294);
        shadows[2] = new Sprite(shadowImage);
        shadows[2].setPosition(canvas.getWidth() + 100, 300);
        shadows[3] = new Sprite(bully1Image);
        shadows[3].setPosition(canvas.getWidth() + 66, 202);
        shadows[4] = new Sprite(bully2Image);
        shadows[4].setPosition(canvas.getWidth() + 32, 230);
        shadows[5] = new Sprite(bully2Image);
        shadows[5].setPosition(canvas.getWidth() + 96, 240);
        for (int i = 0; i < shadows.length; i++) {
            introGroup.addChild(shadows[i]);
        }

        // Character
        Sprite face = new Sprite(canvas.loadImage("/menu/uglyface.png"));
        // The animated face sits on top of the still face at the same spot. Its 6-frame animation
        // is not played; one frame is chosen from how far the character has moved.
        Sprite faceAnimSprite = new Sprite(1, 75, 68);
        face.setPosition(canvas.getWidth() + 300, canvas.getHeight() - face.height);
        faceAnimSprite.addFrame(new FrameAnimation("/menu/uglyface_", 6, false));
        faceAnimSprite.setPosition(face.getX(), face.getY());
        introGroup.addChild(face);
        introGroup.addChild(faceAnimSprite);
        introGroup.addChild(panel);
        introGroup.addChild(message);

        // Where to start
        for (int i = 0; i < logos.length; i++) {
            // Logo i is centred at width * (i + 1) + width / 2, off screen to the right. With
            // width 240 the logos sit at 360 and 600 and are centred on screen when
            // logoGroup.offsetX is -240 and -480.
            logos[i].centered = true;
            logos[i].setPosition((canvas.getWidth() * (i + 1)) + (canvas.getWidth() >> 1), (canvas.getHeight() >> 1));
            logoGroup.addChild(logos[i]);
        }
        logoGroup.offsetX = 0;
        // introGroup starts three widths to the right. Both groups move 4 pixels per frame, so the
        // intro reaches offset 0 just as logoGroup reaches -3 widths and stops.
        introGroup.offsetX = canvas.getWidth() * (logos.length + 1);

        // Background color of the current frame
        int clearColor = 0xFFFFFFFF;

        // Key 64, 32 or 16 skips the intro. Otherwise it ends by itself once introGroup has
        // scrolled more than two widths past the left edge.
        while (!canvas.isPressed(64) && !canvas.isPressed(32) && !canvas.isPressed(16)) {
            clearColor = 0xFFFFFFFF;

            // Update keys
            canvas.latchKeys();

            // Draw
            if (canvas.painted) {
                // Intro has scrolled out
                if (introGroup.offsetX < -(canvas.getWidth() << 1)) {
                    break;
                }
                // Scroll to character
                if (logoGroup.offsetX > -(canvas.getWidth() * 3)) {
                    // Stage 1: both groups scroll left 4 pixels per frame until the logos are
                    // gone.
                    logoGroup.offsetX -= 4;
                    introGroup.offsetX -= 4;
                } else if (face.getX() > -20) {
                    // First background
                    backgrounds[0].setX(backgrounds[0].getX() - 2);
                    // A background that has moved its full width past the left edge jumps forward
                    // two widths, behind its partner.
                    if (backgrounds[0].getX() < -(backgrounds[0].image.getWidth())) {
                        backgrounds[0].setX(backgrounds[0].getX() + (backgrounds[0].image.getWidth() << 1));
                    }

                    // Second background
                    backgrounds[1].setX(backgrounds[1].getX() - 2);
                    if (backgrounds[1].getX() < -(backgrounds[1].image.getWidth())) {
                        backgrounds[1].setX(backgrounds[1].getX() + (backgrounds[1].image.getWidth() << 1));
                    }

                    // Scroll shadows
                    for (int i = 0; i < shadows.length; i++) {
                        shadows[i].setX(shadows[i].getX() - 2);
                    }

                    // Pick the text box position and text from the character position
                    int x;
                    // Near the middle of the screen the panel follows the character and shows
                    // strings[21]. Earlier it rides on the first shadow with strings[20]. Beyond
                    // width + 320 it stays where it is.
                    if ((x = face.getX()) < (canvas.getWidth() >> 1) + 40) {
                        panel.setX(x);
                        message.setText(StringTable.strings[21]);
                    } else if (x < canvas.getWidth() + 320) {
                        panel.setX(shadows[0].getX());
                        message.setText(StringTable.strings[20]);
                    }
                    // The text is centred in the panel 10 pixels below its top, and the panel's
                    // height is set to the text height plus 20.
                    message.setPosition(panel.getX() + (panel.width >> 1), panel.getY() + 10);
                    panel.height = message.getTextHeight() + 20;

                    // Animate characters
                    if (x > canvas.getWidth() >> 1) {
                        // Frames go from 0 to 3 as x falls below half, a quarter and an eighth of
                        // the width. On a 240-pixel canvas the thresholds are 120, 60 and 30.
                        faceAnimSprite.getCurrentFrame().setFrame(0);
                    } else if (x > canvas.getWidth() >> 2) {
                        faceAnimSprite.getCurrentFrame().setFrame(1);
                    } else if (x > canvas.getWidth() >> 3) {
                        faceAnimSprite.getCurrentFrame().setFrame(2);
                    } else {
                        faceAnimSprite.getCurrentFrame().setFrame(3);
                    }

                    // Scroll character
                    face.setX(x - 3);
                    faceAnimSprite.setX(faceAnimSprite.getX() - 3);
                } else {
                    // Stage 3: once the character has passed -20, the screen clears to black and
                    // the whole intro slides out 2 pixels per frame.
                    clearColor = 0xFF000000;
                    introGroup.offsetX -= 2;
                }
                // Set clearing color
                canvas.setClearColor(clearColor);
                // logoGroup is only queued while a logo can still be on screen.
                if (logoGroup.offsetX > -(canvas.getWidth() * 3)) {
                    canvas.addSprite(logoGroup);
                }
                canvas.addSprite(introGroup);
                canvas.requestRepaint();
            } else {
                Thread.yield();
            }
            // The intro advances one step every 40 ms plus drawing time.
            pauseFrame(40L);
        }

        // Remove references
        logos[1] = logos[0] = null;
        // The references are dropped and the collector is asked to run, so the intro images can be
        // reclaimed before the menus load.
        logoGroup = null;
        for (int i = 0; i < shadows.length; i++) {
            shadows[i] = null;
        }
        backgrounds[1] = backgrounds[0] = null;
        introGroup = null;
        System.gc();
    }

    // Groups
    private void initGroups()
    {
        // Initialize all groups
        mainGroup = new Container(18);
        // mainGroup receives exactly 18 children below, which matches its constructor argument.
        loadingGroup = new Container(3);
        backdropGroup = new Container(10);
        scoreboardGroup = new Container(4);
        mainMenuGroup = new Container(9);
        // textColors 0 marks groups whose Text children setTextColors paints black. menuListGroup
        // uses 1, which whitens its labels inside the selector.
        mainMenuGroup.textColors = 0;
        soundMenuGroup = new Container(6);
        soundMenuGroup.textColors = 0;
        infoGroup = new Container(4);
        creditsGroup = new Container(4);
        resultGroup = new Container(4);
        highscoreGroup = new Container(4);
        difficultyGroup = new Container(4);
        difficultyGroup.textColors = 0;
        confirmGroup = new Container(2);
        confirmGroup.textColors = 0;
        endGroup = new Container(2);
        menuListGroup = new Container(10);
        menuListGroup.textColors = 1;
        listGroup = new Container(11);
        // The leaderboard stays hidden until setMenu(9) shows it.
        listGroup.visible = false;
        buttonGroup = new Container(6);

        // Add all to main group
        mainGroup.addChild(loadingGroup);
        mainGroup.addChild(backdropGroup);
        mainGroup.addChild(scoreboardGroup);
        mainGroup.addChild(mainMenuGroup);
        mainGroup.addChild(infoGroup);
        mainGroup.addChild(creditsGroup);
        mainGroup.addChild(resultGroup);
        mainGroup.addChild(highscoreGroup);
        mainGroup.addChild(difficultyGroup);
        mainGroup.addChild(soundMenuGroup);
        mainGroup.addChild(confirmGroup);
        mainGroup.addChild(endGroup);
        mainGroup.addChild(menuListGroup);
        gardenBottom = new Sprite(canvas.loadImage("/menu/gardin_bottom.png"));
        gardenBottom.centered = true;
        gardenBottom.setX(canvas.getWidth() >> 1);
        mainGroup.addChild(gardenBottom);
        mainGroup.addChild(listGroup);
        worldGroup = new Container(100); // Needs to be large enough to hold the sprites for the game
        mainGroup.addChild(worldGroup);
        mainGroup.addChild(buttonGroup);

        // Load flag image
        flagSprite = new Sprite(canvas.loadImage("/menu/flag.png"));
        mainGroup.addChild(flagSprite);

        // Dust sparks
        dust = new SpriteSpawner(new FrameAnimation("/generic/dust_", 4, false), 40);
        // 40 sprites use a 4-frame dust animation. dustGroup joins worldGroup in startLevel, so
        // the puffs are part of each race world.
        dustGroup = new Container(dust.sprites.length);
        dustGroup.addChild(dust);
    }

    private void buildMenus()
    {
        // Resetting name entry here means nameChars is filled before any menu reads it.
        resetNameInput();

        // Simply draw the menu
        showLoadingBar(0, true);

        // Menu background
        menuBackground = new Sprite(canvas.loadImage("/menu/background.png"));
		backdropGroup.addChild(menuBackground);
        // Each showLoadingBar call paints right away, so these steps show progress between the
        // blocking image and sound loads.
        showLoadingBar(15, true);

        // Win/lose image
        winImage = new Sprite(canvas.loadImage("/generic/ugly_win.png"));
        // The win image sits 20 pixels lower than its height alone would put it, so it overlaps
        // the bottom edge.
        winImage.setPosition(0, canvas.getHeight() - winImage.height + 20);
        winImage.visible = false;
        loseImage = new Sprite(canvas.loadImage("/generic/ugly_lose.png"));
        loseImage.setPosition(0, canvas.getHeight() - loseImage.height);
        loseImage.visible = false;
        buttonGroup.addChild(winImage);
        buttonGroup.addChild(loseImage);
        showLoadingBar(30, true);

        // Leaderboard portraits
        leaderboardUgly = new Sprite(canvas.loadImage("/generic/leaderboard_ugly.png"));
        // Portraits 0 and 2 share one image. layoutPositions moves all three to rows by rank.
        opponentPortraits = new Sprite[3];
        Image opponent1Portrait = canvas.loadImage("/generic/leaderboard_opponent1.png");
        opponentPortraits[0] = new Sprite(opponent1Portrait);
        opponentPortraits[1] = new Sprite(canvas.loadImage("/generic/leaderboard_opponent2.png"));
        opponentPortraits[2] = new Sprite(opponent1Portrait);

        // Rank labels
        rankLabels = new Text[4];
        // The labels read 1. to 4. at y = 98 + 24 * r, three pixels below the portrait rows that
        // layoutPositions places at 95 + 24 * (rank + 1).
        for (int i = 0; i < rankLabels.length; i++) {
            int r = i + 1;
            rankLabels[i] = new Text(1, (canvas.getWidth() >> 1) - 30, 98 + (24 * r));
            rankLabels[i].setText(new StringBuffer().append(r).append(".").toString());
            rankLabels[i].color = 0xFF000000;
        }
        hintText = new Text(1, 0, 95);
        hintText.centered = true;
        hintText.setText(StringTable.strings[17]);
        hintText.color = 0xFF000000;

        // Add to leaderboard group
        listGroup.addChild(leaderboardUgly);
        listGroup.addChild(opponentPortraits[0]);
        listGroup.addChild(opponentPortraits[1]);
        listGroup.addChild(opponentPortraits[2]);
        listGroup.addChild(rankLabels[0]);
        listGroup.addChild(rankLabels[1]);
        listGroup.addChild(rankLabels[2]);
        listGroup.addChild(rankLabels[3]);
        listGroup.addChild(hintText);
        showLoadingBar(60, true);

        // Create menu
        final int height = canvas.getHeight();

        // Scoreboards
        scorePanelBlack = new RectShape(16, 44, 209, height, 0xFF000000, false, true);
        // Three nested rectangles, 209, 205 and 193 pixels wide at x 16, 18 and 24, form the
        // scoreboard's black, grey and white layers. The outer one matches the clip given to every
        // menu group further down.
        scorePanelGrey = new RectShape(18, 44, 205, height, 0xFFE1E1E1, false, true);
        scorePanelWhite = new RectShape(24, 44, 193, height, 0xFFFFFFFF, false, true);

        // Add scoreboard elements
        scoreboardGroup.addChild(scorePanelBlack);
        scoreboardGroup.addChild(scorePanelGrey);
        scoreboardGroup.addChild(scorePanelWhite);

        // Add standing ugly character
        uglyCharacter = new Sprite(canvas.loadImage("/menu/ugly.png"));
        uglyCharacter.setPosition(-20, canvas.getHeight() - uglyCharacter.height);
        buttonGroup.addChild(uglyCharacter);

        // Selectors
        selector = new RectShape(0, 0, 10, 0, 0xFF000000, false, false);
        // The selector starts with zero height at y 93. Each frame, the menu input code moves its
        // size and position halfway toward the chosen label.
        selector.setPosition(0, 93);

        // Add to menuListGroup
        menuListGroup.addChild(selector);

        // Main menu labels
        mainMenuLabels = new Text[6];
        // Labels sit 20 pixels apart from y 95. The same objects go into mainMenuGroup and
        // menuListGroup, and updateMenu refills menuListGroup when another list is shown.
        for (int i = 0; i < mainMenuLabels.length; i++) {
            mainMenuLabels[i] = new Text(1, 0, 95 + (20 * i));
            mainMenuLabels[i].centered = true;
            mainMenuLabels[i].setText(StringTable.strings[2 + i]);
            mainMenuLabels[i].color = 0xFF000000;

            // Add to mainMenuGroup
            mainMenuGroup.addChild(mainMenuLabels[i]);

            // Add to menuListGroup
            menuListGroup.addChild(mainMenuLabels[i]);
        }

        // Arrows
        arrowUp = new Sprite(canvas.loadImage("/menu/arrow_up.png"));
        // The same two arrow sprites are added to the info, credits and highscore groups. setMenu
        // makes at most one of those groups visible.
        arrowUp.setPosition(128, canvas.getHeight() - 10);
        arrowDown = new Sprite(canvas.loadImage("/menu/arrow_down.png"));
        arrowDown.setPosition(138, canvas.getHeight() - 10);

        // Sway up-arrow
        arrowUp.setSway(new int[]{0, 1}, 10);

        // Sway down-arrow
        arrowDown.setSway(new int[]{1, 0}, 10);

        // Sound menu
        String onText = StringTable.strings[0];
        String offText = StringTable.strings[1];
        // updateMenu rebuilds the labels the same way whenever a sound option is toggled.
        String[] enableButtonTexts = new String[]{
            "Sound: " + ((Settings.soundOn) ? onText : offText),
            "Music: " + ((Settings.musicOn) ? onText : offText),
            "Vibration: " + ((Settings.vibrateOn) ? onText : offText)
        };
        soundLabels = new Text[3];
        for (int i = 0; i < soundLabels.length; i++) {
            soundLabels[i] = new Text(1, 0, 95 + (20 * i));
            soundLabels[i].setText(enableButtonTexts[i]);
            soundLabels[i].centered = true;
            soundLabels[i].color = 0xFF000000;

            // Add to soundMenuGroup
            soundMenuGroup.addChild(soundLabels[i]);
        }

        // Info container
        infoText = new Text(0, 0, 95);
        infoText.centered = true;
        // 189 pixels leaves 4 pixels of the 193-pixel white panel around the wrapped text.
        infoText.wrapWidth = 189;
        infoText.color = 0xFF000000;
        infoText.setText(StringTable.strings[11]);
        infoGroup.addChild(infoText);
        infoGroup.addChild(arrowUp);
        infoGroup.addChild(arrowDown);

        // Credits
        creditsText = new Text(0, 0, 95);
        creditsText.centered = true;
        creditsText.wrapWidth = 189;
        creditsText.color = 0xFF000000;
        creditsText.setText(StringTable.strings[12]);
        creditsGroup.addChild(creditsText);
        creditsGroup.addChild(arrowUp);
        creditsGroup.addChild(arrowDown);

        // Result
        resultTitle = new Text(1, 0, 95);
        resultTitle.centered = true;
        resultTitle.wrapWidth = 189;
        resultTitle.color = 0xFF000000;

        // The name entry line sits 70 pixels below the result title.
        nameEntryText = new Text(1, 0, 165);
        nameEntryText.centered = true;
        nameEntryText.color = 0xFF000000;
        resultGroup.addChild(resultTitle);
        resultGroup.addChild(nameEntryText);

        // Highscore
        highscoreNames = new Text(0, (canvas.getWidth() >> 1) - 50, 95);
        highscoreNames.color = 0xFF000000;

        // Scores start 25 pixels right of centre and names 50 pixels left of it. The highscore
        // screen scrolls both columns together.
        highscoreScores = new Text(0, (canvas.getWidth() >> 1) + 25, 95);
        highscoreScores.color = 0xFF000000;
        highscoreGroup.addChild(highscoreNames);
        highscoreGroup.addChild(highscoreScores);
        highscoreGroup.addChild(arrowUp);
        highscoreGroup.addChild(arrowDown);

        // Difficulty menu labels
        difficultyLabels = new Text[3];
        for (int i = 0; i < difficultyLabels.length; i++) {
            difficultyLabels[i] = new Text(1, 0, 95 + (20 * i));
            difficultyLabels[i].setText(StringTable.strings[8 + i]);
            difficultyLabels[i].centered = true;
            difficultyLabels[i].color = 0xFF000000;
            difficultyGroup.addChild(difficultyLabels[i]);
        }

        // End labels
        endWinText = new Text(1, 0, 95);
        // The win and lose texts share one position. The end-screen code makes one of them
        // visible.
        endWinText.setText(StringTable.strings[15]);
        endWinText.visible = false;
        endWinText.color = 0xFF000000;
        endWinText.centered = true;
        endLoseText = new Text(1, 0, 95);
        endLoseText.setText(StringTable.strings[16]);
        endLoseText.visible = false;
        endLoseText.color = 0xFF000000;
        endLoseText.centered = true;
        endGroup.addChild(endWinText);
        endGroup.addChild(endLoseText);

        // Confirm menu text
        confirmLabels = new Text[2];
        for (int i = 0; i < confirmLabels.length; i++) {
            confirmLabels[i] = new Text(1, 0, 95 + (20 * i));
            confirmLabels[i].setText(StringTable.strings[13 + i]);
            confirmLabels[i].centered = true;
            confirmLabels[i].color = 0xFF000000;

            // Add to confirmGroup
            confirmGroup.addChild(confirmLabels[i]);
        }

        // OK/Back button and character
        acceptButton = new Sprite(canvas.loadImage("/menu/button_accept.png"));
        // Accept sits bottom-left. Back and cancel share the bottom-right corner, and each screen
        // sets which of them shows.
        acceptButton.setPosition(2, canvas.getHeight() - acceptButton.height - 2);
        backButton = new Sprite(canvas.loadImage("/menu/button_back.png"));
        backButton.setPosition(canvas.getWidth() - backButton.width - 2, canvas.getHeight() - backButton.height - 2);
        backButton.visible = false;
        cancelButton = new Sprite(canvas.loadImage("/menu/button_cancel.png"));
        cancelButton.setPosition(canvas.getWidth() - cancelButton.width - 2, canvas.getHeight() - cancelButton.height - 2);

        // Add buttons
        buttonGroup.addChild(acceptButton);
        buttonGroup.addChild(backButton);
        buttonGroup.addChild(cancelButton);

        // Set clipping
        scoreboardGroup.setClip(16, 44, 209, height);
        // Every menu group is clipped to the scoreboard rectangle. updateMenu then animates
        // clipHeight to open and close them together.
        mainMenuGroup.setClip(16, 44, 209, height);
        soundMenuGroup.setClip(16, 44, 209, height);
        listGroup.setClip(16, 44, 209, height);
        infoGroup.setClip(16, 44, 209, height);
        creditsGroup.setClip(16, 44, 209, height);
        resultGroup.setClip(16, 44, 209, height);
        highscoreGroup.setClip(16, 44, 209, height);
        difficultyGroup.setClip(16, 44, 209, height);
        endGroup.setClip(16, 44, 209, height);
        confirmGroup.setClip(16, 44, 209, height);
        menuListGroup.setClip(16, 44, 209, height);

        // Load game sounds
        showLoadingBar(70, true);
		// Slot 0 holds the title music and loops only when music is enabled. Slots 1 to 4 hold the
		// hit, water, jump and score effects that race code plays.
		SoundPlayer.load(0, "/sound/title.mid", 0);
        if (Settings.musicOn) {
            SoundPlayer.play(0, true);
        }
		SoundPlayer.load(1, "/sound/hit_bounce.amr", 2);
        showLoadingBar(80, true);
		SoundPlayer.load(2, "/sound/water.amr", 2);
        showLoadingBar(90, true);
		SoundPlayer.load(3, "/sound/jump.amr", 2);
		SoundPlayer.load(4, "/sound/score.amr", 2);
        // 1000 gives a bar ten times the canvas width, so it is full when loading ends.
        showLoadingBar(1000, true);
    }

    /**
     * Rebuilds the whole race world for a level (1-3). Lives go back to 5 while score carries over
     * between levels of a cup. Loading bar steps are painted between the blocking loads.
     */
    private void startLevel(int level)
    {
        // Stop title music
        SoundPlayer.stop(0);

        // Reset camera
        cameraY = 0;
        cameraX = 0;

        // HUD elements
        showLoadingBar(0, true);
        // Lives
        lives = 5;

        // Assemble level path
        String levelPath = "/level" + level + "/";

        // Recreate the world
        worldGroup.clearChildren();
        // The world is emptied, and its clip and the dust clip collapse to nothing. Nothing shows
        // until slideIn opens the clips below the rising flag.
        worldGroup.setClip(0, 0, 0, 0);
        dustGroup.setClip(0, 0, 0, 0);

        int roadWidth = trackWidth;
        // Half the road. The scenery sits this far either side of the screen centre: 149 pixels
        // with the default width of 298.
        int roadEdge = roadWidth >> 1;
        int playerX = canvas.getWidth() >> 1;
        FrameAnimation carShadowAnim = new FrameAnimation(levelPath + "carshadow0", 3, false);
        // Opponents 0 and 2 share artwork through copies of one body animation and one top
        // animation. Opponent 1 gets its own top layer, and each car has its own shadow copy.
        FrameAnimation[] poxAnims = new FrameAnimation[3];
        poxAnims[0] = new FrameAnimation("/pox/pox", 16, true);
        poxAnims[1] = new FrameAnimation(poxAnims[0]);
        poxAnims[2] = new FrameAnimation(poxAnims[0]);
        FrameAnimation[] carShadowAnims = new FrameAnimation[3];
        carShadowAnims[0] = new FrameAnimation(carShadowAnim);
        carShadowAnims[1] = new FrameAnimation(carShadowAnim);
        carShadowAnims[2] = new FrameAnimation(carShadowAnim);
        FrameAnimation[] poxTopAnims = new FrameAnimation[3];
        showLoadingBar(10, true);
        poxTopAnims[0] = new FrameAnimation("/pox/poxtop/poxtop", 16, true);
        showLoadingBar(15, true);
		
        poxTopAnims[1] = new FrameAnimation("/pox/souptop/souptop", 16, true);
        poxTopAnims[2] = new FrameAnimation(poxTopAnims[0]);
        cars = new Chain[3];
		
        // Speed caps passed to each Chain. Opponent 1 is the fastest at 1400, against the player's
        // normal cap of 1200.
        int[] maxVelocities = {1100, 1400, 1200};
        // Each opponent is a body, a shadow and a top sprite, placed 60 pixels apart starting at x
        // 40, with a reference to the player's sprite.
        for (int i = 0; i < cars.length; i++) {
            Sprite carBody = new Sprite(1, 41, 41);
            carBody.cameraRelative = true;
            carBody.addFrame(poxAnims[i]);
            carBody.setPosition(40 + i * 60, 60);

            Sprite carShadow = new Sprite(1, 28, 30);
            carShadow.addFrame(carShadowAnims[i]);
            carShadow.setPosition(40 + i * 60, 60);

            Sprite carOverlay = new Sprite(1, 41, 41);
            carOverlay.cameraRelative = true;
            carOverlay.addFrame(poxTopAnims[i]);
            carOverlay.setPosition(40 + i * 60, 60);

            cars[i] = new Chain(carBody, carShadow, carOverlay, player, maxVelocities[i]);
        }

        // Left grass
        showLoadingBar(20, true);
        Image grassImage = canvas.loadImage(levelPath + "grass.png");
        int grassWidth = grassImage.getWidth();
        // The grass strips are centred on the road edges by subtracting half the image width from
        // playerX minus or plus roadEdge.
        grassLeft = new ImageRepeater(grassImage, grassImage.getHeight(), playerX - roadEdge - (grassImage.getWidth() >> 1), 0, 0, false);
        // Left-side repeaters use waveShift 4 and right-side ones use 3 throughout this level.
        grassLeft.waveShift = 4;

        // Right grass
        grassRight = new ImageRepeater(grassImage, grassImage.getHeight(), playerX + roadEdge - (grassImage.getWidth() >> 1), 0, 0, false);
        grassRight.waveShift = 3;

        // Border images
        showLoadingBar(20, true);
        Image borderLeft = canvas.loadImage(levelPath + "left.png");
        // The borders are placed from the grass draw positions and reach 20 pixels into the grass
        // toward the road.
        leftEdge = new ImageRepeater(borderLeft, borderLeft.getHeight(), grassLeft.getDrawX() + grassWidth - 20, 0, 0, false);
        leftEdge.waveShift = 4;
        Image borderRight = canvas.loadImage(levelPath + "right.png");
        rightEdge = new ImageRepeater(borderRight, borderRight.getHeight(), grassRight.getDrawX() - grassWidth + 20, 0, 0, false);
        rightEdge.waveShift = 3;

        // Side obstacles / rocks
        showLoadingBar(30, true);
        Image obLeft = canvas.loadImage(levelPath + "ob_left.png");
        obstacleLeft = new ImageRepeater(obLeft, obLeft.getHeight() * 25, playerX - roadEdge + (obLeft.getWidth() >> 1) - 20, 0, 0, false);
        obstacleLeft.waveShift = 4;
        Image obRight = canvas.loadImage(levelPath + "ob_right.png");
        obstacleRight = new ImageRepeater(obRight, obRight.getHeight() * 17, playerX + roadEdge - obRight.getWidth() - (obRight.getWidth() >> 1) + 20, 0, 0, false);
        obstacleRight.waveShift = 3;

        // Plants
        showLoadingBar(40, true);
        Image plantLeftImage = canvas.loadImage(levelPath + "plant_left.png");
        plantLeft = new ImageRepeater(plantLeftImage, plantLeftImage.getHeight() + 30, playerX - roadEdge + (plantLeftImage.getWidth() - 10 - 20), 0, 0, false);
        plantLeft.waveShift = 4;
        Image plantRightImage = canvas.loadImage(levelPath + "plant_right.png");
        plantRight = new ImageRepeater(plantRightImage, plantRightImage.getHeight() + 45, playerX + roadEdge - plantRightImage.getWidth() - (plantRightImage.getWidth() - 10 - 20), 0, 0, false);
        plantRight.waveShift = 3;

        // Branches
        showLoadingBar(50, true);
        Image limbImage = canvas.loadImage(levelPath + "branch_left.png");
        int limbHeight = limbImage.getHeight();
        int limbHeightSum = limbHeight + 175;
        branchLeft = new ImageRepeater(limbImage, limbHeightSum, grassLeft.getDrawX() - (limbImage.getWidth() >> 1), 0, 0, false);
        branchLeft.waveShift = 4;
        // Branches are not camera-relative. updateBranches scrolls them itself at 1.5 times the
        // camera.
        branchLeft.cameraRelative = false;
        limbImage = canvas.loadImage(levelPath + "branch_right.png");
        branchRight = new ImageRepeater(limbImage, limbHeight + 145, grassRight.getDrawX() + grassWidth - (limbImage.getWidth() >> 1), 0, 0, false);
        branchRight.waveShift = 3;
        branchRight.cameraRelative = false;

        // Tile-able tiles
        showLoadingBar(60, true);
        FrameAnimation waterAnimation = new FrameAnimation("/generic/water_", 2, true);
        // Each level draws a random second argument: water 450 to 599, mines 250 to 599 and ramps
        // 700 to 849. The random part is the absolute value of nextInt() % n, which lies in 0 to n
        // - 1.
        water = new ImageRepeater(waterAnimation, 450 + Math.abs(random.nextInt() % 150), playerX - 30, 0, 0, false);
        water.setJitter(true, 80);

        Image mineImage = canvas.loadImage("/generic/mine.png");
        mine = new ImageRepeater(mineImage, 250 + Math.abs(random.nextInt() % 350), playerX - 30, 0, 0, false);
        mine.setJitter(true, 80);

        Image rampImage = canvas.loadImage("/generic/ramp.png");
        ramp = new ImageRepeater(rampImage, 700 + Math.abs(random.nextInt() % 150), playerX - 30, 0, 0, false);
        ramp.setJitter(true, 60);

        // Hole rubble
        FrameAnimation rubbleAnim = new FrameAnimation(levelPath + "rubble0", 4, true);
        rubbles = new ImageRepeater[2];
        // The two rubble repeaters sit 50 pixels left and right of the centre and share one
        // animation.
        rubbles[0] = new ImageRepeater(rubbleAnim, 49, playerX - 50, 0, -100, false);
        rubbles[0].setJitter(true, 50);
        rubbles[1] = new ImageRepeater(rubbleAnim, 49, playerX + 50, 0, 0, false);
        rubbles[1].setJitter(true, 50);

        // Start and finish flags
        showLoadingBar(80, true);
        Image tile = canvas.loadImage("/generic/flag_tile.png");
        // The shift binds after the division, so the count is (298 / tile width) * 2. For a
        // 20-pixel tile that gives 14 columns and 28 tiles.
        flagTiles = new Sprite[roadWidth / tile.getWidth() << 1]; // One for start and one for finish
        for (int i = 0; i < flagTiles.length; i++) {
            flagTiles[i] = new Sprite(tile);
            flagTiles[i].centered = true;
            flagTiles[i].cameraRelative = true;
            int yPos = 100;

            // Indices from half on go to the finish line. The column is the index modulo half.
            if (i >= (flagTiles.length >> 1)) {
                // The finish row is drawn 40 pixels before trackLength. updateMarkers ends the
                // race at trackLength itself.
                yPos = trackLength - 40;
            }
            flagTiles[i].setPosition((playerX - roadEdge) + (tile.getWidth() * (i % (flagTiles.length >> 1))), yPos);
        }

        // Color overlay
        int overlayColor = 0;
        // Any level outside 1 to 3 leaves the overlay colour at 0.
        switch (level) {
            case 1:
                overlayColor = 0xFFD5A96B;
                break;
            case 2:
                overlayColor = 0xFFC1A781;
                break;
            case 3:
                overlayColor = 0xFFD4A665;
                break;
        }
        overlay = new RectShape(0, 0, canvas.getWidth(), canvas.getHeight(), overlayColor, false, false);

        // Position bar
        positionBg = new Sprite(canvas.loadImage("/generic/positionmarker_bg.png"));
        positionPlayer = new Sprite(canvas.loadImage("/generic/positionmarker_player.png"));
        Image opponentMarker = canvas.loadImage("/generic/positionmarker_opponent.png");
        positionOpponents = new Sprite[3];
        positionOpponents[0] = new Sprite(opponentMarker);
        positionOpponents[1] = new Sprite(opponentMarker);
        positionOpponents[2] = new Sprite(opponentMarker);

        showLoadingBar(90, true);

        // Score counter
        scoreText = new Text(font, canvas.getWidth(), 4);
        // The text is built at the right edge, and addScore(0) then writes the score and
        // right-aligns it. Because add is not above 0, no score sound plays.
        addScore(0);

        // Life icon and counter
        lifeIcon = new Sprite(canvas.loadImage("/generic/lifecounter.png"));
        lifeIcon.setPosition(positionBg.width + 5, 2);
        // The life counter starts at the icon's right edge, 2 pixels lower.
        lifeText = new Text(font, lifeIcon.getX() + lifeIcon.width, lifeIcon.getY() + 2);
        lifeText.setText(new StringBuffer().append(lives).toString());

        // Pause key
        pauseButton = new Sprite(canvas.loadImage("/menu/button_pause.png"));
        pauseButton.setPosition(canvas.getWidth() - pauseButton.width - 2, canvas.getHeight() - pauseButton.height - 2);

        // Countdown
        FrameAnimation countdownAnim = new FrameAnimation("/generic/countdown_0", 4, false);
        // Four frames of one second each. slideIn rewinds it for a new race, and updateRace starts
        // it once the slide has ended.
        countdownAnim.frameDuration = 1000L;
        countdown = new Sprite(1, 80, 26);
        countdown.addFrame(countdownAnim);
        countdown.centered = true;
        countdown.setPosition(canvas.getWidth() >> 1, canvas.getHeight() >> 2);

        // Player car shadow
        playerShadow = new Sprite(1, 28, 30);
        // The player's shadow uses the loaded shadow animation itself, while the opponents were
        // given copies of it. updateRace picks its frame from the jump height.
        playerShadow.cameraRelative = true;
        playerShadow.centered = true;
        playerShadow.addFrame(carShadowAnim);

        // Show loading bar
        showLoadingBar(1000, true);

        // Depth ordering
        worldGroup.addChild(overlay);
        worldGroup.addChild(rubbles[0]);
        worldGroup.addChild(rubbles[1]);
        worldGroup.addChild(grassLeft);
        worldGroup.addChild(grassRight);
        worldGroup.addChild(leftEdge);
        worldGroup.addChild(rightEdge);
        worldGroup.addChild(playerShadow);
        worldGroup.addChild(water);
        worldGroup.addChild(obstacleLeft);
        worldGroup.addChild(obstacleRight);
        worldGroup.addChild(plantLeft);
        worldGroup.addChild(plantRight);
        worldGroup.addChild(mine);
        worldGroup.addChild(ramp);

        // Power-ups
        speedPowerups = new Sprite[7];
        // Pickups are spread evenly from the player's y in steps of (trackLength - 1000) / count:
        // 2600 for 7 speed items, 4550 for 4 life items and 791 for 23 cheeses. Each x lies within
        // 60 pixels of the centre.
        Image speedPowerupImage = canvas.loadImage("/generic/powerup_speed.png");
        for (int i = 0; i < speedPowerups.length; i++) {
            speedPowerups[i] = new Sprite(speedPowerupImage);
            speedPowerups[i].setPosition(playerX + (Math.abs(random.nextInt() % 120)) - 60, player.getY() + ((trackLength - 1000) / speedPowerups.length * (i + 1)));
            speedPowerups[i].cameraRelative = true;
            speedPowerups[i].centered = true;
            worldGroup.addChild(speedPowerups[i]);
        }
        lifePowerups = new Sprite[4];
        Image lifePowerupImage = canvas.loadImage("/generic/powerup_life.png");
        for (int i = 0; i < lifePowerups.length; i++) {
            lifePowerups[i] = new Sprite(lifePowerupImage);
            lifePowerups[i].setPosition(playerX + (Math.abs(random.nextInt() % 120)) - 60, player.getY() + ((trackLength - 1000) / lifePowerups.length * (i + 1)));
            lifePowerups[i].cameraRelative = true;
            lifePowerups[i].centered = true;
            worldGroup.addChild(lifePowerups[i]);
        }

        // Cheeses
        cheeses = new Sprite[23];
        Image cheeseImage = canvas.loadImage("/generic/cheese.png");
        for (int i = 0; i < cheeses.length; i++) {
            cheeses[i] = new Sprite(cheeseImage);
            cheeses[i].setPosition(playerX + (Math.abs(random.nextInt() % 120)) - 60, player.getY() + ((trackLength - 1000) / cheeses.length * (i + 1)));
            cheeses[i].cameraRelative = true;
            cheeses[i].centered = true;
            worldGroup.addChild(cheeses[i]);
        }

        // Dust spawner
        worldGroup.addChild(dustGroup);

        // Add opponent cars
        for (int i = 0; i < cars.length; i++)
        {
            // All opponent shadows go in before any body or top, so no shadow layer sits above
            // another car.
            worldGroup.addChild(cars[i].shadow);
        }
        for (int i = 0; i < cars.length; i++)
        {
            // 100 marks a car still racing, and updateMarkers swaps in its finishing rank.
            cars[i].rank = 100;
            worldGroup.addChild(cars[i].body);
            worldGroup.addChild(cars[i].overlay);
        }

        // Player car
        worldGroup.addChild(player);

        // Add start and finish flag tiles
        for (int i = 0; i < flagTiles.length; i++) {
            worldGroup.addChild(flagTiles[i]);
        }

        // Add limbs/branches
        worldGroup.addChild(branchLeft);
        worldGroup.addChild(branchRight);

        // Position bar
        worldGroup.addChild(positionBg);
        worldGroup.addChild(positionOpponents[0]);
        worldGroup.addChild(positionOpponents[1]);
        worldGroup.addChild(positionOpponents[2]);
        worldGroup.addChild(positionPlayer);

        // HUD
        worldGroup.addChild(lifeIcon);
        worldGroup.addChild(lifeText);
        worldGroup.addChild(scoreText);
        worldGroup.addChild(countdown);
        worldGroup.addChild(pauseButton);

        // Camera
        cameraY = -toFixed(canvas.getHeight() >> 1);

        // Show world
        worldGroup.visible = true;
        // Places are handed out from 1, and a finishRank of 100 marks the player as still racing.
        nextRank = 1;
        finishRank = 100;
        newHighscore = false;

        // Clear the name entry
        resetNameInput();
    }

    /**
     * Hides every menu group and the scoreboard, but not the backdrop, buttons or flag. setMenu
     * later shows a single menu again.
     */
    private void hideMenus()
    {
        menuListGroup.visible = false;
        mainMenuGroup.visible = false;
        soundMenuGroup.visible = false;
        listGroup.visible = false;
        infoGroup.visible = false;
        creditsGroup.visible = false;
        resultGroup.visible = false;
        highscoreGroup.visible = false;
        difficultyGroup.visible = false;
        endGroup.visible = false;
        confirmGroup.visible = false;
        scoreboardGroup.visible = false;
    }

    /**
     * Runs every frame in phase 2. menuStep below 9 runs the animations; 9 and above hands input
     * to the branch for the current state.
     */
    private void updateMenu()
    {
        if (menuStep < 9) {
            // Set background
            canvas.setClearColor(0x00000000);

            // Set menu
            if (menuStep < 7) {
                // Groups stay hidden while the flag moves. From step 7 the stored state is
                // reapplied each frame, so its menu appears inside the growing scoreboard clip.
                hideMenus();
                gardenBottom.visible = false;
            } else {
                setMenu(state);
                gardenBottom.visible = true;
            }

            // Animation up or down for flag
            if (menuStep < 4) {
                // The flag rises along the sine curve. When animIndex reaches animLength, step 7
                // starts growing the scoreboard with animIndex back at 0.
                int yPos = canvas.getHeight() - (3 * SineTable.sine[animIndex++]);
                if (animIndex == animLength) {
                    menuStep = 7;
                    animIndex = 0;
                }
                flagSprite.setY(yPos);

                // Clipping and menu swap
                if (menuStep == 1) {
                    // Backdrop, buttons and leaderboard show only below the flag's middle. Once
                    // that point passes the top (clipY below 0), step 2 stops updating the clips.
                    int clipY = yPos + (flagSprite.height >> 1);
					backdropGroup.setClip(0, clipY, canvas.getWidth(), canvas.getHeight() - clipY);
                    buttonGroup.setClip(0, clipY, canvas.getWidth(), canvas.getHeight() - clipY);
                    listGroup.setClip(0, clipY, canvas.getWidth(), canvas.getHeight() - clipY);
 
                    if (clipY < 0) {
                        menuStep = 2;
                    }
                }
            } else {
                if (menuStep > 6) {
                    // Menu scoreboards
                    scoreboardGroup.visible = true;
                    // The open height is the scoreboard top plus four times the sine value, so the
                    // menus unroll as animIndex rises and roll up as it falls.
                    int clipHeight = scoreboardGroup.clipY + (SineTable.sine[animIndex] * 4);

                    // Decide which direction to animate
                    if (menuStep == 7) {
                        animIndex++;
                        if (clipHeight > canvas.getHeight()) {
                            // Once the height passes the canvas, finishRace switches to input:
                            // step 9 for screen 4 and step 10 for higher screens.
                            finishRace();
                        }
                    } else {
                        animIndex--;
                        // Fully closed. Screens below 4 send the flag down over the level (step 4,
                        // with animIndex at animLength). Other screens set up their menu here and
                        // reopen it at step 7.
                        if (animIndex == 0) { // 0, go back to start
                            // Animate character up
                            if (screen < 4) {
                                menuStep = 4;
                                animIndex = animLength;
                            } else {
                                menuStep = 7;
                                switch (screen) {
                                    // Show main menu
                                    case 4:
                                        // Main menu: endlessMode is cleared, the selection resets,
                                        // and menuListGroup is refilled with the selector and the
                                        // six main labels.
                                        acceptButton.visible = true;
                                        cancelButton.visible = true;
                                        backButton.visible = false;
                                        endlessMode = false;
                                        mainMenuIndex = 0;
                                        setMenu(6);

                                        // Selectable main menu entries
                                        menuListGroup.clearChildren();
                                        menuListGroup.addChild(selector);
                                        for (int i = 0; i < mainMenuLabels.length; i++) {
                                            menuListGroup.addChild(mainMenuLabels[i]);
                                        }
                                        break;
                                    // Show info
                                    case 5:
                                        acceptButton.visible = false;
                                        cancelButton.visible = false;
                                        backButton.visible = true;
                                        setMenu(4);
                                        break;
                                    // Show credits
                                    case 6:
                                        acceptButton.visible = false;
                                        cancelButton.visible = false;
                                        backButton.visible = true;
                                        setMenu(5);
                                        break;
                                    // Show difficulty screen
                                    case 7:
                                        // Difficulty: the selection resets and menuListGroup is
                                        // refilled with the selector and the three difficulty
                                        // labels.
                                        acceptButton.visible = true;
                                        cancelButton.visible = false;
                                        backButton.visible = true;
                                        endlessMode = true;
                                        difficultyIndex = 0;
                                        setMenu(1);

                                        // Selectable difficulty entries
                                        menuListGroup.clearChildren();
                                        menuListGroup.addChild(selector);
                                        for (int i = 0; i < difficultyLabels.length; i++) {
                                            menuListGroup.addChild(difficultyLabels[i]);
                                        }
                                        break;
                                    ///////////////////////////
                                    ///////// Settings/////////
                                    ///////////////////////////
                                    case 8:
                                        // Sound menu: the selection resets and menuListGroup gets
                                        // the selector and the three sound labels.
                                        acceptButton.visible = true;
                                        cancelButton.visible = false;
                                        backButton.visible = true;
                                        endlessMode = true;
                                        soundMenuIndex = 0;
                                        setMenu(2);

                                        // Selectable sound entries
                                        menuListGroup.clearChildren();
                                        menuListGroup.addChild(selector);
                                        for (int i = 0; i < soundLabels.length; i++) {
                                            menuListGroup.addChild(soundLabels[i]);
                                        }
                                        break;

                                    case 9: // Show lost
                                        // The lose and win screens hide the standing character,
                                        // show the matching image and text, and leave only the
                                        // back button.
                                        endLoseText.visible = true;
                                        endWinText.visible = false;
                                        loseImage.visible = true;
                                        winImage.visible = false;
                                        acceptButton.visible = false;
                                        cancelButton.visible = false;
                                        backButton.visible = true;
                                        uglyCharacter.visible = false;
                                        setMenu(8);
                                        break;
                                    case 10: // Show won
                                        endLoseText.visible = false;
                                        endWinText.visible = true;
                                        loseImage.visible = false;
                                        winImage.visible = true;
                                        acceptButton.visible = false;
                                        cancelButton.visible = false;
                                        backButton.visible = true;
                                        uglyCharacter.visible = false;
                                        setMenu(8);
                                        break;
                                    ///////////////////////////////////
                                    ///////// Highscore menu //////////
                                    ///////////////////////////////////
                                    case 14:
                                        // Loads ten names and scores and joins them one per line
                                        // into two columns that scroll together.
                                        acceptButton.visible = false;
                                        cancelButton.visible = false;
                                        backButton.visible = true;

                                        String[] names = new String[10];
                                        int[] scores = new int[10];
                                        highscores.loadScores(names, scores);
                                        String joinedNames = "";
                                        String joinedScores = "";
                                        for (int i = 0; i < names.length; i++) {
                                            joinedNames = joinedNames + names[i] + "\n";
                                            joinedScores = joinedScores + scores[i] + "\n";
                                        }
                                        highscoreNames.setText(joinedNames + "\n\n\n"); // add extra space to ensure scrolling
                                        highscoreScores.setText(joinedScores + "\n\n\n");
                                        setMenu(3);
                                        break;
                                    case 15:
                                        acceptButton.visible = true;
                                        cancelButton.visible = false;
                                        backButton.visible = false;
                                        // For example, score 1000 with 3 lives and place 2 shows
                                        // the product 1000 * 3 * 3 = 9000.
                                        resultTitle.setText(StringTable.strings[22] + "\n" +
                                                score + " x " +
                                                lives + " " + StringTable.strings[24] + " x \n" +
                                                finishRank + ". " + StringTable.strings[25] + ":\n" +
                                                (((score * lives) * (5 - finishRank))) +
                                                " " + StringTable.strings[26]);
                                        // The text above uses the product before score changes. It
                                        // matches the total checked against the highscores when
                                        // the cup ended. This runs once per arrival at screen 15.
                                        // Of the four cars, first place multiplies by 4 and last
                                        // by 1.
                                        score *= lives;
                                        score *= 5 - finishRank;
                                        setMenu(11);
                                        break;
                                }
                            }
                        }
                    }

                    // Clipping, set vertical offset
                    scoreboardGroup.clipHeight = (short) clipHeight;
                    // Every menu group shares the scoreboard's clip height, narrowed to short.
                    mainMenuGroup.clipHeight = (short) clipHeight;
                    soundMenuGroup.clipHeight = (short) clipHeight;
                    listGroup.clipHeight = (short) clipHeight;
                    infoGroup.clipHeight = (short) clipHeight;
                    creditsGroup.clipHeight = (short) clipHeight;
                    resultGroup.clipHeight = (short) clipHeight;
                    highscoreGroup.clipHeight = (short) clipHeight;
                    difficultyGroup.clipHeight = (short) clipHeight;
                    confirmGroup.clipHeight = (short) clipHeight;
                    endGroup.clipHeight = (short) clipHeight;
                    menuListGroup.clipHeight = (short) clipHeight;
                    // The garden strip stays centred on the lower edge of the open area.
                    gardenBottom.setY(scoreboardGroup.clipY + clipHeight - (gardenBottom.height >> 1));
                } else {
                    // Steps 4 to 6: the flag slides down. At animIndex 0, step 6 freezes it and
                    // enterState starts the race or sets quit.
                    int yPos = flagSprite.getY();
                    if (menuStep != 6) {
                        // Slide up again
                        yPos = canvas.getHeight() - (3 * SineTable.sine[--animIndex]);
                        if (animIndex == 0) {
                            menuStep = 6;
							enterState();
                        }
                    }

                    flagSprite.setY(yPos);

                    int clipY = yPos + (flagSprite.height >> 1);
                    // Step 4 waits until the flag's middle has reached the top. Step 5 then clips
                    // backdrop, buttons and leaderboard to below it, so they disappear as the flag
                    // descends.
                    if (menuStep == 4) {
                        if (clipY < 0) {
                            menuStep = 5; // Enter menu step 5, slide up menus
                        }
                    } else {
                        if (menuStep == 5) {
                            // Adjust clip
                            backdropGroup.setClip(0, clipY, canvas.getWidth(), canvas.getHeight() - clipY);
                            buttonGroup.setClip(0, clipY, canvas.getWidth(), canvas.getHeight() - clipY);
                            listGroup.setClip(0, clipY, canvas.getWidth(), canvas.getHeight() - clipY);
                        }
                    }
                }
            }
        } else {
            // Input stage. Keys 2 and 1 move the index by one label per frame, so one add or
            // subtract of the length is enough to keep it in range.
            if (state == 6) { // Main menu
                menuListGroup.visible = true;

                // Input
                if (canvas.isPressed(2)) {
                    mainMenuIndex++;
                }
                if (canvas.isPressed(1)) {
                    mainMenuIndex--;
                }
                // Back key quits
                if (canvas.isPressed(64)) {
					// Back from the main menu targets screen 1, which enterState turns into quit
					// once the flag has come down.
					screen = 1;
					menuListGroup.visible = false;
                    startTransition();
                }

                // Range check
                if (mainMenuIndex < 0) {
                    mainMenuIndex += mainMenuLabels.length;
                } else if (mainMenuIndex >= mainMenuLabels.length) {
                    mainMenuIndex -= mainMenuLabels.length;
                }
                // Select (key 16 or 32) picks a destination. Case 0 starts a cup at level 1 with
                // every point total cleared.
                if (canvas.isPressed(16) || canvas.isPressed(32)) {
                    menuListGroup.visible = false;
                    // Check which screen the player wants to go to
                    switch (mainMenuIndex) {
                        case 0: // Levels
                            screen = 2;
                            selectedLevel = 1;
                            score = 0;
                            totalPoints = 0;
                            opp1Points = 0;
                            opp2Points = 0;
                            opp3Points = 0;
                            startTransition();
                            break;
                        case 1: // Endless mode
                            screen = 7;
                            difficultyIndex = 0;
                            startTransition();
                            break;
                        case 2: // Sound menu
                            screen = 8;
                            soundMenuIndex = 0;
                            startTransition();
                            break;
                        case 3: // Highscores
                            screen = 14;
                            highscoreNames.scrollOffset = 0;
                            highscoreScores.scrollOffset = 0;
                            startTransition();
                            break;
                        case 4: // Info
                            screen = 5;
                            infoText.scrollOffset = 0;
                            startTransition();
                            break;
                        case 5: // Credits
                            screen = 6;
                            creditsText.scrollOffset = 0;
                            startTransition();
                            break;
                    }
                }
				
                // Selector animation
                int width = mainMenuLabels[mainMenuIndex].textWidth + 10;
                int height = mainMenuLabels[mainMenuIndex].getHeight() + 4;
                int oldWidth = selector.width;
                int newWidth = oldWidth + ((width - oldWidth) >> 1);
                int xPos = (canvas.getWidth() - newWidth) >> 1;
                int yPos = 95 + (mainMenuIndex * 20) - 2;
                int oldY = selector.getY();
                selector.setPosition(xPos, oldY + ((yPos - oldY) >> 1));
                selector.width = newWidth;
                selector.height = height;
            } else if (state == 8) { // Win/lose screen
                // Back leaves the win or lose screen for name entry if the cup total made the
                // highscores, otherwise for the main menu. It also restarts the title music if
                // music is on.
                if (canvas.isPressed(64)) {
                    loseImage.visible = false;
                    winImage.visible = false;
                    screen = newHighscore ? 15 : 4;
                    if (Settings.musicOn) {
                        SoundPlayer.play(0, true);
                    }
                    startTransition();
                }
            } else if (state == 9) { // --------- Leaderboard --------------------//
                // Select switches the leaderboard from this race's places to cup totals. Each side
                // adds its place, so the lowest total ranks first.
                if (canvas.isPressed(16) || canvas.isPressed(32)) {
                    // Show totals
                    hintText.setText(StringTable.strings[18]);
                    state = 10;

                    totalPoints += finishRank;
                    // By now rank holds each opponent's finishing rank.
                    opp1Points += cars[0].rank;
                    opp2Points += cars[1].rank;
                    opp3Points += cars[2].rank;
                    layoutPositions(totalPoints, opp1Points, opp2Points, opp3Points);
                }
            } else if (state == 10) { // Show result of race
                // After the third level, the average place totalPoints / selectedLevel decides a
                // win (1) or a loss. For example, places 1, 2, 2 give 5 / 3 = 1, a win. Before
                // that, the next level loads.
                if (canvas.isPressed(16) || canvas.isPressed(32)) {
                    // Next level, or the end of the cup
                    if (selectedLevel >= 3) {
                        int overallRank = totalPoints / selectedLevel;
						screen = overallRank == 1 ? 10 : 9;
                    } else {
                        screen = 2;
                    }
                    // The total is checked against the highscores only at the end of the cup.
                    // getRank returns -1 when the total does not place.
                    if (screen != 2) {
                        int total = score * lives * (5 - finishRank);
                        int rank = highscores.getRank(total);
                        if (rank != -1) {
                            // Show highscore page
                            newHighscore = true;
                        }
                    }
                    // The level goes up in both cases. The main menu sets it back to 1 for a new
                    // cup.
                    selectedLevel++;
                    startTransition();
                }
            } else if (state == 2) { // Sound menu
                menuListGroup.visible = true;

                // Input
                if (canvas.isPressed(2)) {
                    soundMenuIndex++;
                }
                if (canvas.isPressed(1)) {
                    soundMenuIndex--;
                }
                if (soundMenuIndex < 0) {
                    soundMenuIndex += soundLabels.length;
                } else if (soundMenuIndex >= soundLabels.length) {
                    soundMenuIndex -= soundLabels.length;
                }
                // Toggling music starts or stops the looped title track at once. The sound and
                // vibration flags are read wherever effects fire.
                if (canvas.isPressed(16) || canvas.isPressed(32)) {
                    switch (soundMenuIndex) {
                        case 0:
                            Settings.soundOn = !Settings.soundOn;
                            break;
                        case 1:
                            Settings.musicOn = !Settings.musicOn;
                            if (Settings.musicOn) {
								SoundPlayer.play(0, true);
                            } else {
								SoundPlayer.stop(0);
                            }
                            break;
                        case 2:
                            Settings.vibrateOn = !Settings.vibrateOn;
                            break;
                    }
                    // Update labels
                    String onText = StringTable.strings[0];
                    String offText = StringTable.strings[1];
                    String[] enableButtonTexts = new String[]{
                        "Sound: " + ((Settings.soundOn) ? onText : offText),
                        "Music: " + ((Settings.musicOn) ? onText : offText),
                        "Vibration: " + ((Settings.vibrateOn) ? onText : offText)
                    };
                    for (int i = 0; i < soundLabels.length; i++) {
                        soundLabels[i].setText(enableButtonTexts[i]);
                    }
                }

                // Selector animation
                int width = soundLabels[soundMenuIndex].textWidth + 10;
                int height = soundLabels[soundMenuIndex].getHeight() + 4;
                int oldWidth = selector.width;
                int newWidth = oldWidth + ((width - oldWidth) >> 1);
                int xPos = (canvas.getWidth() - newWidth) >> 1;
                int yPos = 95 + (soundMenuIndex * 20) - 2;
                int oldY = selector.getY();
                selector.setPosition(xPos, oldY + ((yPos - oldY) >> 1));
                selector.width = newWidth;
                selector.height = height;

                // Back key saves and returns
                if (canvas.isPressed(64)) {
                    // Back saves the settings before returning to the main menu.
                    Settings.save();
					menuListGroup.visible = false;
					screen = 4;

                    // Return to menu
                    startTransition();
                }
            } else if (state == 1) { // Difficulty selection
                menuListGroup.visible = true;

                // Input
                if (canvas.isPressed(2)) {
                    difficultyIndex++;
                }
                if (canvas.isPressed(1)) {
                    difficultyIndex--;
                }
                if (difficultyIndex < 0) {
                    difficultyIndex += difficultyLabels.length;
                } else if (difficultyIndex >= difficultyLabels.length) {
                    difficultyIndex -= difficultyLabels.length;
                }
                // Selecting difficulty index i loads level i + 1. endlessMode was set when this
                // screen opened, so the race returns to the main menu at the finish.
                if (canvas.isPressed(16) || canvas.isPressed(32)) {
                    menuListGroup.visible = false;
                    selectedLevel = difficultyIndex + 1;
                    screen = 2;
                    startTransition();
                }

                int width = difficultyLabels[difficultyIndex].textWidth + 10;
                int height = difficultyLabels[difficultyIndex].getHeight() + 4;
                int oldWidth = selector.width;
                int newWidth = oldWidth + ((width - oldWidth) >> 1);
                int xPos = (canvas.getWidth() - newWidth) >> 1;
                int yPos = 95 + (difficultyIndex * 20) - 2;
                int oldY = selector.getY();
                selector.setPosition(xPos, oldY + ((yPos - oldY) >> 1));
                selector.width = newWidth;
                selector.height = height;

                // Back key returns
                if (canvas.isPressed(64)) {
                    menuListGroup.visible = false;
                    screen = 4;

                    // Return to menu
                    startTransition();
                }
            } else if (state == 7) { // Confirm dialog
                menuListGroup.visible = true;

                // Confirm dialog input
                if (canvas.isPressed(2)) {
                    confirmIndex++;
                }
                if (canvas.isPressed(1)) {
                    confirmIndex--;
                }
                if (confirmIndex < 0) {
                    confirmIndex += confirmLabels.length;
                } else if (confirmIndex >= confirmLabels.length) {
                    confirmIndex -= confirmLabels.length;
                }
                if (canvas.isPressed(16) || canvas.isPressed(32)) {
                    menuListGroup.visible = false;
                    // Index 0 continues the paused race (screen 3); index 1 quits to the main
                    // menu. Quitting sets gameState to 1, so the next race starts fresh instead of
                    // resuming.
                    screen = (confirmIndex == 0) ? 3 : 4;

					if (screen == 4) { // Main menu, enable music
                        if (Settings.musicOn) {
							SoundPlayer.play(0, true);
                            showLoadingBar(0, false);
                        }
						gameState = 1;
                    }

                    startTransition();
                }

                int width = confirmLabels[confirmIndex].textWidth + 10;
                int height = confirmLabels[confirmIndex].getHeight() + 4;
                int oldWidth = selector.width;
                int newWidth = oldWidth + ((width - oldWidth) >> 1);
                int xPos = (canvas.getWidth() - newWidth) >> 1;
                int yPos = 95 + (confirmIndex * 20) - 2;
                int oldY = selector.getY();
                selector.setPosition(xPos, oldY + ((yPos - oldY) >> 1));
                selector.width = newWidth;
                selector.height = height;
            } else if (state == 11) { // Name entry
                // Each slot indexes strings[23]. Keys 2 and 1 step it down and up with wraparound,
                // at most once per 100 ms. Key 8 moves to the next of the ten slots only when the
                // current index is not 0.
                String s = StringTable.strings[23];
                if (System.currentTimeMillis() - lastKeyTime > 100L) {
                    if (canvas.isHeld(2)) {
                        nameChars[nameCursor]--;
                        if (nameChars[nameCursor] < 0) {
                            nameChars[nameCursor] += s.length();
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                    if (canvas.isHeld(1)) {
                        nameChars[nameCursor]++;
                        if (nameChars[nameCursor] >= s.length()) {
                            nameChars[nameCursor] -= s.length();
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                    // Move to the next character
                    if (canvas.isHeld(8) && nameChars[nameCursor] != 0) {
                        if (nameCursor < nameChars.length - 1) {
                            nameCursor++;
                            nameChars[nameCursor] = 0;
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                // The name is rebuilt every frame up to the first -1. Slot 0 never holds -1, so
                // the name has at least one character and the trailing check below always has a
                // last character.
                nameInput = "";
                for (int i = 0; i < nameChars.length; i++) {
                    int letter = nameChars[i];
                    if (letter == -1) {
                        break;
                    }
                    nameInput = nameInput + s.charAt(letter);
                }
                nameEntryText.setText(nameInput);
                // Key 32 saves the score under the name and returns to the main menu. By this
                // point screen 15 has already multiplied the score.
                if (canvas.isPressed(32)) {
                    // Strip a trailing blank
                    if (nameInput.charAt(nameInput.length() - 1) == s.charAt(0)) {
                        nameInput = nameInput.substring(0, nameInput.length() - 1);
                    }
                    highscores.addScore(score, nameInput);

                    // Return to main menu
                    screen = 4;
                    startTransition();
                }
            } else if (state == 4) { // Info
                // Back returns to the main menu. Holding key 2 or 1 scrolls 5 pixels per frame.
                if (canvas.isPressed(64)) {
                    screen = 4;
                    startTransition();
                }

                if (canvas.isHeld(2)) {
                    infoText.scrollOffset += 5;
                }
                if (canvas.isHeld(1)) {
                    infoText.scrollOffset -= 5;
                }

                // The upper bound is the text height minus the room from the text's top to the
                // bottom of the canvas, plus the text's own height. The upper clamp is tested
                // before the clamp at 0.
                int maxScroll = infoText.getTextHeight() - ((canvas.getHeight() - infoText.getY())) + infoText.getHeight();
                if (infoText.scrollOffset > maxScroll) {
                    infoText.scrollOffset = maxScroll;
                } else if (infoText.scrollOffset < 0) {
                    infoText.scrollOffset = 0;
                }
            } else if (state == 5) { // Credits
                if (canvas.isPressed(64)) {
                    screen = 4;
                    startTransition();
                }

                if (canvas.isHeld(2)) {
                    creditsText.scrollOffset += 5;
                }
                if (canvas.isHeld(1)) {
                    creditsText.scrollOffset -= 5;
                }

                // Same scrolling and bounds as the info screen.
                int maxScroll = creditsText.getTextHeight() - ((canvas.getHeight() - creditsText.getY())) + creditsText.getHeight();
                if (creditsText.scrollOffset > maxScroll) {
                    creditsText.scrollOffset = maxScroll;
                } else if (creditsText.scrollOffset < 0) {
                    creditsText.scrollOffset = 0;
                }
            } else if (state == 3) { // Highscores
                if (canvas.isPressed(64)) {
                    screen = 4;
                    startTransition();
                }

                // Names and scores scroll by the same amount, and the bound comes from the names
                // column only.
                if (canvas.isHeld(2)) {
                    highscoreNames.scrollOffset += 5;
                    highscoreScores.scrollOffset += 5;
                }
                if (canvas.isHeld(1)) {
                    highscoreNames.scrollOffset -= 5;
                    highscoreScores.scrollOffset -= 5;
                }

                int maxScroll = highscoreNames.getTextHeight() - ((canvas.getHeight() - highscoreNames.getY())) + highscoreNames.getHeight();
                if (highscoreNames.scrollOffset > maxScroll) {
                    highscoreNames.scrollOffset = maxScroll;
                    highscoreScores.scrollOffset = maxScroll;
                } else if (highscoreNames.scrollOffset < 0) {
                    highscoreNames.scrollOffset = 0;
                    highscoreScores.scrollOffset = 0;
                }
            }
        }
    }

    /**
     * Shows the loading bar at the given percentage and renders it. A negative value hides it.
     * @param progress
     * @param fade
     */
    private void showLoadingBar(int progress, boolean fade)
    {
        // Visibility follows the sign of progress, and the width is that percentage of the canvas:
        // 50 on a 240-pixel canvas gives 120.
        loadingGroup.visible = progress >= 0;
        loadingBar.width = canvas.getWidth() * progress / 100;
        // offsetY is cleared so a jump height left over from a race does not lift the car off the
        // bar.
        player.offsetY = 0;

        if (loadingGroup.visible) {
            player.visible = true;
            player.getCurrentFrame().setFrame(12);
            // The car sits 10 pixels past the bar's end, centred on it vertically.
            player.setPosition(loadingBar.width + 10, loadingBar.getY() + (loadingBar.height >> 1));
            canvas.setClearColor(0x00000000);
            canvas.addSprite(loadingGroup);
            // repaint and yield paint at once, because during loading the main loop is not running
            // to do it.
            canvas.repaint();
            yield();
        }
    }

    /**
     * Pauses for a specified time.
     *
     * @param millis
     *            The number of milliseconds to pause for.
     */
    private void pauseFrame(long millis)
    {
        // An interrupt ends the pause early and is otherwise ignored.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Restarts the slide-in of the level.
     */
    private void resetTransition()
    {
        transitionState = 1;
    }

    /**
     * Hides the loading bar and slides out of the level.
     */
    private void beginFadeOut()
    {
        // From the next frame updateRace runs only slideIn. slideIn counts animIndex down, then
        // calls finishFade, or restarts the slide when screen is 2.
        showLoadingBar(-1, false);
        transitionState = 2;
    }

    /**
     * Returns to the menu system
     */
    private void finishFade()
    {
        // Screen 11 (pause) prepares the confirm list and screen 9 the lose screen. setMenu stores
        // the state here; hideMenus follows, and updateMenu reapplies the state from step 7.
        if (screen == 11) { // Paused, ask to continue or quit
            acceptButton.visible = false;
            cancelButton.visible = false;
            backButton.visible = false;
            confirmIndex = 0;
            setMenu(7);

            // Selectable confirm entries
            menuListGroup.clearChildren();
            menuListGroup.addChild(selector);
            for (int i = 0; i < confirmLabels.length; i++) {
                menuListGroup.addChild(confirmLabels[i]);
            }
        } else if (screen == 9) {// Show lost
            endLoseText.visible = true;
            endWinText.visible = false;
            loseImage.visible = true;
            winImage.visible = false;
            acceptButton.visible = false;
            cancelButton.visible = false;
            backButton.visible = true;
            uglyCharacter.visible = false;
            setMenu(8);
        }
        // animIndex 0 with menuStep 1 starts the flag rise from the bottom in phase 2.
        animIndex = 0;
        phase = 2;
        backdropGroup.visible = true;

        // Hide all menus
        hideMenus();

        menuStep = 1;
    }

    /**
     * Starts sliding the menus out.
     */
    private void startTransition()
    {
        // menuStep 8 makes updateMenu roll the scoreboard up from the current animIndex before the
        // new screen takes effect.
        showLoadingBar(-1, gameState != 4);

        menuStep = 8;
    }

    private void finishRace()
    {
        // Ends the scoreboard growth: the world hides, phase becomes 2, and input starts at step 9
        // for screen 4 or step 10 above it. Screens below 4 leave menuStep as it was.
        worldGroup.visible = false;
        phase = 2;
        if (screen == 4) {
            menuStep = 9;
        } else if (screen > 4) {
            menuStep = 10;
        }
    }

    /**
     * Enter the next world
     */
    private void enterState()
    {
        // Set cleared color to black
        canvas.setClearColor(0xFF000000);

        // Repaint the scene so if the latter is lengthy, it won't leave white
        canvas.requestRepaint();
        // Busy-waits with yields until the black frame has been painted.
        while (!canvas.painted) {
            Thread.yield();
        }

        // If quit selected, trigger a break from the gameloop
        if (screen == 1) {
            quit = true;
        } else if (screen == 2 || screen == 3) // New level or continue
        {
            // Gaming
            hideMenus();
            // Screen 2 builds level selectedLevel. Screen 3 shows the paused world again, and
            // slideIn resumes it because gameState is still 4.
            if (screen == 2) {
                startLevel(selectedLevel);
            } else {
                worldGroup.visible = true;
            }
            // Phase 1 hands the next frames to updateRace, which begins with slideIn. Screens
            // other than 1, 2 and 3 change nothing here.
            phase = 1;
        }
    }

    private void setMenu(int state)
    {
        // Each state makes at most one group visible; other values hide them all. The standing
        // character is hidden only for state 8, where the win or lose art replaces it. The
        // parameter shadows the field, so this.state stores it.
        mainMenuGroup.visible = (state == 6);
        infoGroup.visible = (state == 4);
        creditsGroup.visible = (state == 5);
        resultGroup.visible = (state == 11);
        highscoreGroup.visible = (state == 3);
        difficultyGroup.visible = (state == 1);
        confirmGroup.visible = (state == 7);
        soundMenuGroup.visible = (state == 2);
        endGroup.visible = (state == 8);
        listGroup.visible = (state == 9);
        uglyCharacter.visible = (state != 8);
        this.state = state;
    }

    /**
     * Slides the flag over the level in or out
     */
    private void slideIn()
    {
        // Animate the flags into position
        int yPos = canvas.getHeight() + (canvas.getHeight() >> 2) -
                (SineTable.sine[animIndex] << 2);
        // The flag's y is a quarter screen below the bottom minus four times the sine value, so it
        // rises as animIndex grows. The world and dust are clipped to below the flag's middle.
        flagSprite.setY(yPos);

        // Clipping
        int clipY = yPos + (flagSprite.height >> 1);
        worldGroup.setClip(0, clipY,
                canvas.getWidth(), canvas.getHeight() - clipY);
        dustGroup.setClip(0, clipY,
                canvas.getWidth(), canvas.getHeight() - clipY);

        if (transitionState == 1) // Slide up
        {
            animIndex++;
            // The slide ends once the flag's middle is half a flag height above the top. A fresh
            // race puts the car at the start and rewinds the countdown; a paused one goes straight
            // back to racing.
            if (clipY < -(flagSprite.height >> 1)) {
                transitionState = 3;

				if (gameState != 4) {
					player.setPosition(canvas.getWidth() >> 1, 0);
                    playerShadow.setPosition(canvas.getWidth() >> 1, 0);

					player.getCurrentFrame().setFrame(0);
					// The car stands at the start, with no speed power-up or jump left from the last race.
					boostSpeed = 0;
					jumpVelocity = 0;
					powerupTime = 0L;
					maxBoost = 1200;
					gameState = 1;
					countdown.visible = true;
					countdown.getCurrentFrame().stop(true);
				} else {
					// Resume after pause
					gameState = 2;
				}
            }
        } else if (transitionState == 2) // Slide out
        {
            animIndex--;
            // The slide-out ends when animIndex drops below 0. It is set back to 0 before
            // finishFade hands it to the menu animation.
            if (animIndex < 0) {
                animIndex = 0;
                transitionState = 1;
                if (screen == 2) // New level, then gaming
                {
                    resetTransition();
                } else {
                    finishFade();
                }
            }
        }
    }

    /**
     * Update game logic
     */
    private void updateRace()
    {
        // Set clear color
        canvas.setClearColor(0xFF000000);

        // Check if done sliding
        if (transitionState != 3) {
            // Until the slide has ended, the frame only animates the flag, and gameplay, markers
            // and the pause key are skipped.
            slideIn();
            return;
        }

        if (gameState == 1) { // Countdown
            // The countdown animation is started and advanced each frame, and racing begins once
            // it reports finished.
            countdown.getCurrentFrame().start();
            countdown.advance();
            if (countdown.getCurrentFrame().finished) {
                countdown.visible = false;
                gameState = 2;
            }
        } else if (gameState == 2) { // Racing
            // Check key input
            boolean usedSide = false;
            FrameAnimation uglyAnim = player.getCurrentFrame();

            // Jump
            if ((canvas.isPressed(16) || canvas.isPressed(32)) && player.offsetY == 0) {
                if (Settings.soundOn) {
                    SoundPlayer.play(3, true);
                }
                jumpVelocity = 2500;
            }
            // Brake
            if (canvas.isHeld(1)) {
                // Braking removes 200 per frame, four times what accelerating adds.
                boostSpeed -= 200;
                if (boostSpeed < 0) {
                    boostSpeed = 0;
                }
            }
            // Accelerate
            if (canvas.isHeld(2)) {
                boostSpeed += 50;
                if (boostSpeed > maxBoost) {
                    boostSpeed = maxBoost;
                }
            }
			
            if (canvas.isHeld(4)) {
                // Sideways speed is half the forward speed, so the car cannot steer while stopped.
                // The lean frame steps toward 2 for key 4 and toward frames.length - 2 for key 8.
                int turnSpeed = boostSpeed >> 1;
                player.posX -= turnSpeed;

                if (turnSpeed > 0 && uglyAnim.frameIndex != 2) {
                    uglyAnim.nextFrame(false);
                }
                usedSide = true;
            } else if (canvas.isHeld(8)) {
                int turnSpeed = boostSpeed >> 1;
                player.posX += turnSpeed;

                if (turnSpeed > 0 &&
                        uglyAnim.frameIndex != uglyAnim.frames.length - 2) {
                    uglyAnim.previousFrame(false);
                }
                usedSide = true;
            }
            // boostSpeed is added to the fixed-point y each frame.
            player.posY += boostSpeed;

            // Get world position
            int worldX = player.posX;
            int worldY = player.posY;

            // Turn the car back straight when no side key is held
            if (!usedSide && uglyAnim.frameIndex != 0) {
                // With no side key held, frames above 4 step forward and the others step back,
                // toward frame 0.
                if (uglyAnim.frameIndex > 4) {
                    uglyAnim.nextFrame(false);
                } else {
                    uglyAnim.previousFrame(false);
                }
            }

            // Spawn dust behind the wheels at speed
            long now = System.currentTimeMillis();
            // Dust needs speed above 500, the car on the ground, and a delay of (100 to 299) /
            // fromFixed(boostSpeed) ms. At 1200, fromFixed gives 4 and the delay is 25 to 74 ms.
            // Above 500, fromFixed is at least 1, so the divisor is never 0.
            if (boostSpeed > 500 && now - lastSparkTime > (100 + Math.abs(random.nextInt() % 200)) / fromFixed(boostSpeed) && player.offsetY == 0) {
                int[] leftWheel = {-14, -16};
                int[] rightWheel = {14, -16};
                // The wheel offsets rotate with the lean. Frames 0 to 3 map to 0 to 3 sixteenths
                // of the table, and higher frames to that index plus 8; frame 6 maps to 14
                // sixteenths. Cosine is read a quarter table later, wrapped by the modulo.
                int step = SineTable.sine.length >> 4;
                int direction;
                if ((direction = player.getCurrentFrame().frameIndex) > 3) {
                    direction += 8;
                }
                int sinIndex = direction * step;
                int sin = SineTable.sine[sinIndex];
                int cosIndex = Math.abs((sinIndex + (SineTable.sine.length >> 2)) % SineTable.sine.length);
                int cos = SineTable.sine[cosIndex];
                // A standard 2D rotation of each wheel offset; the division by 100 scales the
                // products back to pixels.
                int leftX = (leftWheel[0] * cos - leftWheel[1] * sin) / 100;
                int leftY = (leftWheel[1] * cos + leftWheel[0] * sin) / 100;
                int rightX = (rightWheel[0] * cos - rightWheel[1] * sin) / 100;
                int rightY = (rightWheel[1] * cos + rightWheel[0] * sin) / 100;
                // Each puff gets -5 to +4 pixels of sideways jitter, converted to fixed point.
                int jitter = toFixed(Math.abs(random.nextInt() % 10) - 5);
                dust.spawn(worldX + toFixed(leftX) + jitter, worldY + toFixed(leftY));
                jitter = toFixed(Math.abs(random.nextInt() % 10) - 5);
                dust.spawn(worldX + toFixed(rightX) + jitter, worldY + toFixed(rightY));
                lastSparkTime = now;
            }

            if (crashed) {
                // Check for crash invincibility
                long timeMillis = System.currentTimeMillis();
                // Invincibility lasts 3000 ms from crashTime. Meanwhile the car and the life
                // counter toggle together every 100 ms, and both are made visible when it ends.
                if (timeMillis - crashTime > 3000L) {
                    crashed = false;
                    lifeText.visible = true;
                    player.visible = true;
                } else if (timeMillis - blinkTime > 100L) {
                    blinkTime = timeMillis;
                    player.visible = lifeText.visible = !player.visible;
                }
            }

            // Gravity on the jump
            jumpVelocity -= 200;
            // Gravity runs every frame. On the ground it pushes offsetY below 0, and the clamp
            // restores 0 with no speed, so downward speed never builds up.
            player.offsetY += jumpVelocity;
            if (player.offsetY < 0) {
                jumpVelocity = 0;
                player.offsetY = 0;
            }
            // Shadow based on height above the ground
            int jumpHeight = fromFixed(player.offsetY);
            // The shadow frame follows the height in pixels: above 40 is frame 2, above 20 is
            // frame 1, otherwise frame 0.
            if (jumpHeight > 40) { // Distant image
                playerShadow.getCurrentFrame().setFrame(2);
            } else if (jumpHeight > 20) { // Mid-range
                playerShadow.getCurrentFrame().setFrame(1);
            } else { // Close
                playerShadow.getCurrentFrame().setFrame(0);
            }

            // Move the player
            player.setRawPosition(worldX, worldY);
            playerShadow.setRawPosition(worldX, worldY);

            // Check for collision
            if (player.offsetY == 0) {
                // Only a grounded player bumps opponents, and checkCarHits only tests grounded
                // opponents.
                checkCarHits(player);
            }

            // Handle collisions with the track
            updatePlayerCollisions();

            // Move all cars
            for (int i = 0; i < cars.length; i++) {
                // Each opponent updates with the full array after the player has moved this frame.
                cars[i].update(cars);
            }

            // Scroll camera to target
            // The camera closes a sixteenth of the gap each frame. Math.abs means it only ever
            // moves forward. Horizontally it snaps so the player stays centred.
            cameraY += Math.abs(cameraY - worldY) >> 4;
            cameraX = worldX - toFixed(canvas.getWidth() >> 1);

            // Update side limbs
            updateBranches();

            // Check pick-ups
            checkPickups();
        }
        // Update position markers
        updateMarkers();

        // Pause: leave to the confirm dialog
        if (canvas.isPressed(64) && gameState != 1) {
            // Visibility is restored in case the pause cuts off a crash blink. gameState 4 lets
            // slideIn resume this race later, and screen 11 makes finishFade open the confirm
            // dialog. The countdown cannot be paused.
            lifeText.visible = true;
            player.visible = true;
			gameState = 4;
            screen = 11;
            beginFadeOut();
        }
    }

    private void checkPickups()
    {
        // Check for speed power-ups expired
        if (powerupTime != 0L && System.currentTimeMillis() - powerupTime > 5000L) {
            powerupTime = 0L;
            maxBoost = 1200;
            boostSpeed = maxBoost;
        }

        // An airborne car collects nothing unless its height comes from a ramp it is still
        // touching.
        if (player.offsetY != 0 && !rampActive) {
            return;
        }

        // Check speed power-ups
        for (int i = 0; i < speedPowerups.length; i++) {
            Sprite powerUp = speedPowerups[i];

            if (powerUp.visible) {
                int w = Math.abs(player.getX() - powerUp.getX());
                int h = Math.abs(player.getY() - powerUp.getY());

                // Collection needs the centres closer than one image width across and one image
                // height along, so the catch area is twice the item's size.
                if (w < powerUp.image.getWidth() &&
                        h < powerUp.image.getHeight()) { // Consumed
                    powerupTime = System.currentTimeMillis();
                    powerUp.visible = false;
                    // The cap and the speed jump to 2000 and the timer restarts, even if a
                    // power-up is already active.
                    maxBoost = 2000;
                    boostSpeed = maxBoost;
                    if (Settings.vibrateOn) {
						Display.getDisplay(midlet).vibrate(500);
                    }
                    if (Settings.soundOn) {
                        SoundPlayer.play(4, true);
                    }
                }
            }
        }

        // Check life power-ups
        for (int i = 0; i < lifePowerups.length; i++) {
            Sprite powerUp = lifePowerups[i];

            if (powerUp.visible) {
                int w = Math.abs(player.getX() - powerUp.getX());
                int h = Math.abs(player.getY() - powerUp.getY());

                if (w < powerUp.image.getWidth() &&
                        h < powerUp.image.getHeight()) { // Consumed
                    powerUp.visible = false;
                    gainLife();
                    if (Settings.soundOn) {
                        SoundPlayer.play(4, true);
                    }
                }
            }
        }

        // Check cheeses
        for (int i = 0; i < cheeses.length; i++) {
            Sprite cheese = cheeses[i];

            if (cheese.visible) {
                int w = Math.abs(player.getX() - cheese.getX());
                int h = Math.abs(player.getY() - cheese.getY());

                if (w < cheese.image.getWidth() &&
                        h < cheese.image.getHeight()) { // Consumed
                    cheese.visible = false;
                    addScore(150);
                }
            }
        }
    }

    private void addScore(int add)
    {
        // Only positive amounts play the score sound, so addScore(0) just redraws. The text is
        // right-aligned by placing its left edge textWidth in from the canvas edge.
        if (add > 0 && Settings.soundOn) {
            SoundPlayer.play(4, true);
        }
        score += add;
        scoreText.setText(new StringBuffer().append(score).toString());
        scoreText.setX(canvas.getWidth() - scoreText.textWidth);
    }

    private void loseLife()
    {
        // crashTime opens the invincibility window that updateRace checks. In endlessMode lives
        // stay as they are, so only a cup race can reach zero here.
        crashTime = System.currentTimeMillis();
        if (!endlessMode) {
            lives--;
            lifeText.setText(new StringBuffer().append(lives).toString());
        }
        if (Settings.vibrateOn) {
			Display.getDisplay(midlet).vibrate(200);
        }
        if (Settings.soundOn) {
            SoundPlayer.play(1, true);
        }
        // At zero lives the race fades out toward the lose screen (9). Otherwise the car bounces
        // with the same 2500 as a jump and blinks while crashed.
        if (lives == 0) {
			screen = 9;
            beginFadeOut();
        } else {
            // Bounce up and blink while invincible
            jumpVelocity = 2500;
            crashed = true;
        }
    }

    private void gainLife()
    {
        // Capped at 9. At 9 a life pickup is still used up but adds nothing.
        if (lives < 9) {
            lives++;
            lifeText.setText(new StringBuffer().append(lives).toString());
        }
    }

    /**
     * The values are points, where lower is better. Each parameter is replaced by its 0-based
     * place after sorting, and the four portraits are moved to those rows.
     */
    private void layoutPositions(int playerValue, int opp1Value, int opp2Value, int opp3Value)
    {
        // Sort the values, then turn each into its rank beginning with 0
        int[] tempPoints = {playerValue, opp1Value, opp2Value, opp3Value};
        // Sorts the copy in ascending order by swapping pairs.
        for (int i = 0; i < tempPoints.length; i++) {
            for (int j = i + 1; j < tempPoints.length; j++) {
                if (tempPoints[i] > tempPoints[j]) { // Swap
                    int t = tempPoints[i];
                    tempPoints[i] = tempPoints[j];
                    tempPoints[j] = t;
                }
            }
        }
        // Maps each sorted value back to its parameter. For example, (2, 1, 3, 4) sorts to 1, 2,
        // 3, 4 and gives the player 1 and the opponents 0, 2 and 3.
        for (int i = 0; i < tempPoints.length; i++) {
            if (tempPoints[i] == playerValue) {
                playerValue = i;
            } else if (tempPoints[i] == opp1Value) {
                opp1Value = i;
            } else if (tempPoints[i] == opp2Value) {
                opp2Value = i;
            } else if (tempPoints[i] == opp3Value) {
                opp3Value = i;
            }
        }

        // Place portraits
        leaderboardUgly.setPosition((canvas.getWidth() >> 1) + 30, 95 + (24 * (playerValue + 1)));
        opponentPortraits[0].setPosition((canvas.getWidth() >> 1) + 30, 95 + (24 * (opp1Value + 1)));
        opponentPortraits[1].setPosition((canvas.getWidth() >> 1) + 30, 95 + (24 * (opp2Value + 1)));
        opponentPortraits[2].setPosition((canvas.getWidth() >> 1) + 30, 95 + (24 * (opp3Value + 1)));
    }

    private void updatePlayerCollisions()
    {
        // Keep the player on the road
        int center = canvas.getWidth() >> 1;
        // limit is how far the car may move from the screen centre: 28 + 149 - 120 = 57 on a
        // 240-pixel canvas with the default road, so x stays within 63 to 177.
        int limit = 28 + (trackWidth >> 1) - center;
        int offset;
        if ((offset = player.getX() - center) > limit) {
            player.setX(limit + center);
        } else if (offset < -limit) {
            player.setX(-limit + center);
        }

        // Obstacles, mines and water
        if (!crashed && player.offsetY == 0) {
            // Rocks are tested first, and a hit on either side costs a life. A mine costs a life
            // as well. Water pins speed to 500 and plays its sound only on entry. A crashed or
            // airborne player skips all of these tests.
            if (!obstacleLeft.hits(player) && !obstacleRight.hits(player)) {
                if (mine.hits(player)) {
                    loseLife();
                } else if (water.hits(player)) {
                    if (!inWater && Settings.soundOn) {
                        SoundPlayer.play(2, true);
                    }
                    inWater = true;
                    boostSpeed = 500;
                } else {
                    inWater = false;
                }
            } else {
                loseLife();
            }
        }

        // Ramp lifts the player, landing a long jump scores
        if (ramp.hits(player) && (player.offsetY == 0 || rampActive)) {
            // While the car touches a ramp, on the ground or already lifted, it gains 15/16 of a
            // quarter of its speed each frame: 282 at speed 1200, against 200 of gravity. Leaving
            // the ramp above 10 pixels scores 500.
            rampActive = true;
            int lift = boostSpeed >> 2;
            jumpVelocity += lift - (lift >> 4);
        } else {
            if (rampActive && fromFixed(player.offsetY) > 10) {
                addScore(500);
            }
            rampActive = false;
        }

        // Same for the opponent cars
        for (int i = 0; i < cars.length; i++) {
            Sprite body;
            // Opponents get the same ground tests, but call crash() instead of losing a life, and
            // slow to a quarter of targetSpeed in water.
            if ((body = cars[i].body).offsetY == 0) {
                if (!obstacleLeft.hits(body) && !obstacleRight.hits(body)) {
                    if (mine.hits(body)) {
                        cars[i].crash();
                    } else if (water.hits(body)) {
                        cars[i].speed = cars[i].targetSpeed >> 2;
                    }
                } else {
                    cars[i].crash();
                }
            }
            // The && binds first, so onRamp clears when the car is off the ramp, or airborne
            // without having been on it. Otherwise it gets the same lift as the player, from its
            // own speed.
            if (body.offsetY != 0 && !cars[i].onRamp || !ramp.hits(body)) {
                cars[i].onRamp = false;
            } else {
                int lift = cars[i].speed >> 2;
                cars[i].jumpVelocity += lift - (lift >> 4);
                cars[i].onRamp = true;
            }
        }
    }

    public final void checkCarHits(Sprite sprite)
    {
        // overlaps fills push; each grounded opponent that overlaps the sprite is bumped.
        int[] push = new int[2];
        for (int i = 0; i < cars.length; i++) {
            Sprite body;
            if ((body = cars[i].body).offsetY == 0 && overlaps(body, sprite, push)) {
                cars[i].bump();
            }
        }
    }

    /**
     * Checks whether two round sprites overlap and stores the push-out vector.
     */
    private boolean overlaps(Sprite first, Sprite second, int[] push)
    {
        if (first != second) {
            // Two circles touch when the distance between centres is under half the sum of their
            // sizes. The test compares squares, so no root is needed for it. Example: sizes 40 and
            // 40 with dx 30 give minDistSq 1600, distSq 900 and overlap -700.
            int radius = (first.getSize() + second.getSize()) >> 1;
            int minDistSq = radius * radius;
            int dx = first.getX() - second.getX();
            int dy = first.getY() - second.getY();
            int distSq = dx * dx + dy * dy;
            int dist = intSqrt(distSq);
            int overlap = distSq - minDistSq;
            if (dist > 0 && overlap < 0) {
                // depth is the root of minDistSq - distSq. The push is the direction (dx, dy) /
                // dist as an 8-bit fraction, times depth. In the example, intSqrt(700) is 26 and
                // the push is (26, 0).
                int depth = intSqrt(-overlap);
                push[0] = (dx << 8) / dist * depth >> 8;
                push[1] = (dy << 8) / dist * depth >> 8;
                return true;
            }
        }
        return false;
    }

    /**
     * Integer square root approximation by subtracting odd numbers.
     */
    public final int intSqrt(int value)
    {
        // Subtracts 3, 5, 7 and so on, counting each step. This returns floor(sqrt(value + 1)) for
        // value of 0 or more, and 0 for negative input: 8 gives 3, 15 gives 4 and 0 gives 1. The
        // loop runs as many times as the root.
        int odd = 1;
        int root = 0;
        for (int rest = value; rest >= 0; rest -= odd) {
            odd += 2;
            root++;
        }
        return root;
    }

    private void updateMarkers()
    {
        // Player
        int yp = player.getY();
        // Markers sit at y / 64 below a 10-pixel top margin, so y 19200 maps to 310. Opponent
        // markers are at x 1, 2 and 3, and the player's at 2.
        positionPlayer.setPosition(2, 10 + (yp >> 6));

        // AIs
        for (int i = 0; i < cars.length; i++) {
            int y = cars[i].body.getY();
            positionOpponents[i].setPosition(1 + i, 10 + (y >> 6));

            // Calculate ranking
            if (y > trackLength + 50 && cars[i].rank == 100) { // Finished
                cars[i].rank = nextRank++;
                cars[i].targetSpeed = 0;
            }
        }
        // When the player passes trackLength, the player is placed first, then every unplaced
        // opponent in array order, so all four places are set.
        if (yp > trackLength) {
            // Get player rank
            if (finishRank == 100) {
                finishRank = nextRank++;
            }

            // Get ranks of other cars
            for (int i = 0; i < cars.length; i++) {
                if (cars[i].rank == 100) {
                    cars[i].rank = nextRank++;
                }
            }

            // An endless race returns to the main menu. A cup race prepares the leaderboard (state
            // 9) before the fade. beginFadeOut moves updateRace onto slideIn, so this block runs
            // once per race.
            if (endlessMode) {
                screen = 4;
                if (Settings.musicOn) {
					SoundPlayer.play(0, true);
                }
            } else {
                screen = 12;
                layoutPositions(finishRank, cars[0].rank, cars[1].rank, cars[2].rank);
                acceptButton.visible = true;
                cancelButton.visible = false;
                backButton.visible = false;
                setMenu(9);
                hintText.setText(StringTable.strings[17]);
            }
            beginFadeOut();
        }
    }

    private void updateBranches()
    {
        // (x << 1) - (x >> 1) is 1.5 times x, so the branches move faster than the camera: cameraY
        // 1000 gives 1500.
        branchLeft.scrollOffset = (cameraY << 1) - (cameraY >> 1);
        branchRight.scrollOffset = (cameraY << 1) - (cameraY >> 1);
        int x = -fromFixed(cameraX);
        branchLeft.scrollOffsetX = (x << 1) - (x >> 1);
        branchRight.scrollOffsetX = (x << 1) - (x >> 1);
    }

    public final void resetNameInput()
    {
        // Slot 0 starts at index 0 and slots 1 to 9 at -1, so a new name begins as one character
        // and the rebuild stops after it.
        nameInput = "";
        nameCursor = 0;
        // Create a new array for each time
        nameChars = new int[10];
        nameChars[1] = -1;
        nameChars[2] = -1;
        nameChars[3] = -1;
        nameChars[4] = -1;
        nameChars[5] = -1;
        nameChars[6] = -1;
        nameChars[7] = -1;
        nameChars[8] = -1;
        nameChars[9] = -1;
    }

    /**
     * Colors the text children of a group: 0 makes them black,
     * 1 clips the group to the selector and makes them white.
     * @param group
     * @param textColors
     */
    public final void setTextColors(Node group, int textColors)
    {
        // Only exact Text instances change colour. getName() returns the fully qualified name, so
        // the match holds only while Text lives in the default package like this class, and
        // subclasses are skipped. group must be a Container or the cast throws. Any value other
        // than 0 or 1 does nothing.
        Node child;
        switch (textColors) {
            // All to black
            case 0: {
                Container c = (Container) group;
                for (int j = 0; j < c.childCount; j++) {
                    if ((child = c.children[j]).getClass().getName().compareTo("Text") == 0) {
                        ((Text) child).color = 0xFF000000;
                    }
                }
                break;
            }
            // All to white inside the selector
            case 1: {
                Container c = (Container) group;
                // The clip is the selector's current rectangle, so only the part of each label
                // inside the moving selector shows in white.
                c.setClip(selector.getX(), selector.getY(), selector.width, selector.height);
                for (int j = 0; j < c.childCount; j++) {
                    if ((child = c.children[j]).getClass().getName().compareTo("Text") == 0) {
                        ((Text) child).color = 0xFFFFFFFF;
                    }
                }
                break;
            }
        }
    }

    ///////////////////////////////////
    //				Singleton		//
    ///////////////////////////////////
    public final static void createInstance()
    {
        // Replaces any earlier instance. getInstance returns null until this runs and again after
        // destroyInstance.
        instance = new GameThread();
    }

    public final static GameThread getInstance()
    {
        return instance;
    }

    public final static void destroyInstance()
    {
        instance = null;
    }

    ///////////////////////////////////
    //				Math			//
    ///////////////////////////////////
    public final static int toFixed(int n)
    {
        // 8 fractional bits: toFixed(120) is 30720. Inputs of magnitude 2^23 or more overflow int.
        return (n << 8);
    }

    public final static int fromFixed(int x)
    {
        // The arithmetic shift rounds toward minus infinity: fromFixed(300) is 1 and fromFixed(-1)
        // is -1.
        return (x >> 8);
    }
}
