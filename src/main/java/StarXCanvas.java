/*
 * Runs every screen of a small MIDP game on one Canvas: a logo and credits, splash, main menu,
 * scrolling help, loading bar, the game itself, an after-game formation sequence, a high-score
 * table, name entry and an in-game options popup. The int field state selects what paint draws and
 * how keyPressed reacts. Screens change through setState(nextState()), where nextState picks the
 * follower from the current state, the menu selection, returnToMenu and the pending score. While a
 * Level exists this class only draws its object lists and pauses or resumes it through showNotify
 * and hideNotify. High scores live in four parallel array slots saved to the record store named
 * StarX, ordered by the compare method this class supplies.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.engine.resources.Resources;
import engine.core.util.Utils;

/**
 * Acts as its own RecordComparator so that enumerating the score store yields records highest
 * score first; loadScores relies on that order to fill the table from the top down.
 */
public class StarXCanvas extends Canvas implements RecordComparator {
    // State variables
    static final int stateLogo = 0;            // Publisher logo and credits
    /**
     * The state values only need to be distinct, since paint, keyPressed, setState and nextState
     * all switch on them by equality.
     */
    static final int stateSplash = 1;          // Splash screen state
    static final int stateMenu = 2;            // Main menu state
    static final int stateHelp = 3;            // Help screen state
    static final int stateLoading = 4;         // Loading state
    static final int stateGame = 5;            // Game state
    static final int stateIntro = 6;           // Intro sequence state
    static final int stateScores = 8;          // High scores screen
    static final int stateNameEntry = 11;      // Name entry after game
    static final int stateOptions = 13;        // Options/popup menu
    static final int noSelection = -1;         // Invalid selection value

    // Softkey constants
    public static final int keySoftLeft = -1;
    /**
     * These raw negative codes are matched directly against keyCode in keyPressed, because
     * softkeys have no portable game action; keySoftBack opens the popup in game and confirms or
     * leaves the other screens.
     */
    public static final int keySoftRight = -2;
    public static final int keySoftAccept = -20;
    public static final int keySoftBack = -21;
    public static final int keySoftSelect = -14;

    // Numeric key constants
    public static final int key0 = 48;
    /**
     * Digit codes equal the character codes of '0' to '9' (key1 is 49), the values Canvas reports
     * for the numeric keypad; key2, key4, key6 and key8 serve as movement aliases in game.
     */
    public static final int key1 = 49;
    public static final int key2 = 50;
    public static final int key3 = 51;
    public static final int key4 = 52;
    public static final int key5 = 53;
    public static final int key6 = 54;
    public static final int key7 = 55;
    public static final int key8 = 56;
    public static final int key9 = 57;
    public static final int keyStar = 42;          // * key
    public static final int keyPound = 35;         // # key

    // Layout constants
    private static final int menuTextX = 25;       // X position for menu text
    private static final int textXOffset = 25;     // Text offset from icons
    
    // Publisher logo
    Image logoImage;
    
    // Main menu items
    String menuLabels[] = { "START", "SCORES", "HELP", "EXIT" };
    /**
     * Pre-wrapped help shown by drawHelp six rows at a time from helpScroll; with 36 entries
     * keyPressed clamps the scroll to 0..30, so the last window shows entries 30 to 35. Empty
     * strings act as blank spacer rows.
     */
    String helpLines[] = { 
    		"Destroy the alien",
    		"attackers!",
    		"You control the Star X",
    		"fighter craft, battling",
    		"through waves of",
        	"fighters, force fields",
        	"and mines.",
        	"",
        	"Upgrade your ship with",
        	"3 different weapons.",
        	"The ship is equipped",
        	"with an auto firing",
        	"system, however, it",
        	"doesn't work against",
        	"all types of enemy -",
        	"some can block your",
        	"aim, so you will need",
        	"to fire manually.",
        	"",
        	"Controls:",
        	"",
        	"ControlKey/4/6",
        	"Move Ship L/R",
        	"",
        	"ControlKey/2/8",
        	"Move Ship U/D",
        	"",
        	"Left Softkey/5",
        	"Manual Fire",
        	"",
        	"Right Softkey",
        	"Access Menu",
        	"",
        	"\u00A92002",
        	"Bright Moss Co.",
        	"All rights reserved." };
    
    /**
     * Index of the first helpLines entry on screen; kept within
     * 0..helpLines.length-helpVisibleLines by keyPressed so drawHelp never reads past the array.
     */
    int helpScroll = 0;
    /**
     * Rows drawn per help page; it is also part of the upper scroll bound, so changing it changes
     * how far the help can scroll.
     */
    int helpVisibleLines = 6;
    
    /**
     * Background ticker for the non-game screens: showNotify, nextState and the loading branch of
     * setState start it, and it is stopped while a Level runs. Its tick only advances the help
     * scroll and typewriter fields, reading the line lengths that setHelpText computed.
     */
    LoopThread menuLoop = new LoopThread(this, 100)
    {
	    public void onStop()
	    {
	    }
	    
	    // Runs on the loop's own thread, so it changes scrollOffset and the line cursor alongside
	    // paint and key handling; it does nothing outside stateHelp.
	    public void onTick()
	    {
	        if(state == stateHelp)
	        {
	            //Move view
	            scrollOffset += scrollSpeed;
	            
	            // Caps upward scrolling at -12, the value setState gives on entering help, and
	            // stops the motion once it is reached.
	            if(scrollOffset < -12) {scrollOffset = -12; scrollSpeed = 0;}
	            
	            // Reveals the wrapped text two characters per tick. When the cursor reaches the
	            // last character of a line it moves to character 1 of the next line; on the final
	            // line it stays at the end. Example: for a 9-character line the cursor goes 0, 2,
	            // 4, 6, 8 and then moves on.
	            if(lineIndex < lineCount)
	            {
	                if(lineCharPos >= lineWidths[lineIndex]-1)
	                {
	                    if(lineIndex+1 < lineCount)
	                    {
	                        lineCharPos = 1;
	                        lineIndex++;
	                    }
	                }
	                else
	                {
	                    lineCharPos += 2;
	                }
	            }
	        }
	    }
	};

    // State management
    int state = stateLogo;
    /**
     * Frame counter shared by the logo, splash and after-game screens, each of which decrements it
     * once per paint. Starting at 50 on the logo screen, the logo shows while it runs from 50 down
     * to 25 and the credits from 24 to 0, when the menu takes over.
     */
    int countdown = 50;

    // Resources
    Image splashImage  	= Resources.getImage(0);
   
    // App state constants
    static final int splashDelay = 60;
    
    Image titleImage = Resources.getImage(54);
    
    // Layout state
    static final int introDelay = 0;
    static final int flyDelay = 13;
      
    // Column indices of a main menu entry
    static final int menuColX = 0;
    static final int menuColY = 1;
    /**
     * Rows of menuActions line up with menuLabels: START plays, SCORES shows the table, HELP opens
     * help and EXIT destroys the MIDlet. nextState reads only the menuColAction column, and the
     * row count sets the wrap-around of menu navigation.
     */
    static final int menuColAction = 2;
    
    // Main menu action definitions
    int[][] menuActions = { 
    		{0, 13, -1},
    		{0, 24, -5},
            {0, 35, -2},
            {0, 46, -4} 
            };
    
    // Loading progress bar geometry
    static final int progressX     = 4;      
    /**
     * Loading bar drawn by paint: a white 111x7 box at (4,71), a black 110x6 outline on it, and a
     * black fill 3 px tall starting 2 px in, whose width is (110-3)*progress/100, so progress 10
     * gives 10 px.
     */
    static final int progressY     = 71;     
    static final int progressBarWidth  = 110;    
    static final int progressInset = 6;      

    /**
     * Percentage from 0 to 100 set by setProgress; setState resets it on entering stateLoading.
     */
    int progress = 0;

    // Menu action types
    public static final int actionPlay = -1;          // Start new game
    /**
     * Negative so they can sit in the action column of menuActions; nextState switches on them to
     * pick the screen that follows the main menu.
     */
    public static final int actionHelp = -2;          // Show help screen
    public static final int actionOptions = -3;       // Show options menu
    public static final int actionExit = -4;          // Exit application
    public static final int actionScores = -5;        // Show high scores
    public static final int actionNone = 0;           // No action
    
    /**
     * Index 0 is the row icon drawn for every menu entry; index 1 is drawn over it only on the
     * selected row.
     */
    Image menuIcons[] = { Resources.getImage(2), Resources.getImage(3) };
    
    /**
     * Selected row shared by the main menu and the options popup; setState resets it to 0 only
     * when entering stateMenu, so the popup keeps whichever row was last selected.
     */
    int menuIndex = 0;

    // Screen dimensions and layout
    static final int screenWidth = 120;

    /**
     * Logical view size: paint shifts the origin 28 px down and clips to 120x128, so every screen
     * draws in coordinates inside this box.
     */
    static final int screenHeight = 128;
    /**
     * Kept so that EXIT in the main menu and Exit in the popup can call notifyDestroyed.
     */
    MIDlet midlet;

    /**
     * Holds the text passed to setHelpText with line breaks turned into spaces; the offsets
     * counted in lineWidths stay valid because replacing one char with another keeps the length.
     */
    String helpText = null;
    /**
     * Help scroll position, moved by scrollSpeed on each tick and floored at -12; lineCharPos and
     * lineIndex below are reset to 0 on entering help.
     */
    int scrollOffset;                    // Current scroll offset
    int lineCharPos;                     // Character position in current line
    int lineIndex;                       // Current line index
    int scrollSpeed = 0;                 // Scroll speed (pixels per frame)
    /**
     * Set by the popup's Main Menu choice and consumed by nextState when the game ends, so the
     * player goes to the main menu instead of the after-game sequence and score screens.
     */
    boolean returnToMenu = false;        // Flag to return to menu from popup
    static final int selectNone = 0;
    static final int selectSecond = 1;
    static final int selectThird = 1;
    static final int selectFourth = 0;
    /**
     * Vertical pitch of popup rows; setMenu and drawPopup both use it, so the centering computed
     * in menuY matches the drawn height.
     */
    static final int rowHeight = 12;
    
    /**
     * Aliases of the screen size, used for clipping in the game and popup drawing.
     */
    static final int viewWidth = screenWidth, viewHeight = screenHeight;

    /**
     * Offscreen strip one font line tall that holds the score, the ships-left count, the label
     * image and the lives gauge; drawGame updates only the flagged parts and then copies the whole
     * strip each frame.
     */
    Image scoreBarImage;
    Graphics scoreBarGraphics;
    Image labelScore;
    Image readyImage;
    Image starfieldImage;
    /**
     * Current Level, non-null only between startGame and endGame; nextState uses its presence to
     * tell whether help was opened from the popup.
     */
    Level game;
    
    Image enemyImage;
    /**
     * Explosion frames taken from Sprite; the after-game effects use indexes 2, 1 and 0 of this
     * array.
     */
    Image[] explosionFrames;
    /**
     * Capacity of the effects pool; every addEffect call site checks effectCount against it first,
     * because addEffect itself takes the next slot without checking.
     */
    static final int maxEffects = 8;
    
    /**
     * Size of one enemy cell in the formation image; drawIntro cuts cell i from column i%4 and row
     * i/4.
     */
    static final int enemyWidth = 14;
    static final int enemyHeight = 9;
    static final int starCount = 32;
    /**
     * Y of the formation's bottom edge once it has come down, and the end point of its descent in
     * drawIntro.
     */
    static final int playerY = 73;
    /**
     * Frames the formation takes to fly apart; flyFrame counts down from this value.
     */
    static final int flyFrames = 18;
    
    // Effect array - each effect is {frame, x, y}
    int[][] effects = new int[maxEffects][3];
    
    // Flying enemy animation data
    int flyFrame = flyFrames;
    /**
     * Top-left corners of the eight formation cells, 14 px (enemyWidth) apart in x and 9 px
     * (enemyHeight) apart in y from (32,55), in the same order drawIntro uses to pick cells from
     * the image.
     */
    int [][] flyStartPositions = {{32, 55}, {46, 55}, {60, 55}, {74, 55}, 
                                  {32, 64}, {46, 64}, {60, 64}, {74, 64}};
    /**
     * Filled in the constructor with one random off-screen target per cell.
     */
    int [][] flyEndPositions = new int[8][2];

    /**
     * Number of live entries at the front of effects; removeEffect keeps the live ones packed
     * below this index.
     */
    int effectCount;

    // Game object management
    static final int maxSprites = 8;
    
    // Weapon and power-up types
    static final int shotTypes = 6;
    static final int fireDelay = 5;

    // Redraw flags for the score bar: 1 score, 2 ships left, 4 lives gauge
    int redrawFlags;

    static final int stepSize = 1;
    /**
     * X where the score label image sits in the score bar; the ships count is right-aligned 1 px
     * left of it and the lives gauge is drawn 8 px right of it, at x=115.
     */
    static final int scoreLimit = 107;
    
    // UI state
    static final int modeNormal = 0, modeFast = 1, modeSlow = 2;
    static final int menuPadding = 4;
    static final int noOffset = -5;
    static final int ammoMax  = 7;
    
    // Popup menu data
    String menuTitle = null;
    String[] menuItems;
    
    int menuWidth, menuY;
    static final int colorBlack = 0x000000;
    static final int colorWhite = 0xFFFFFF;
    
    static final int fontSize    = 8;
    
    static final int lineSpacing = 1, linePad = 4;
    
    //                                      SIZE_SMALL
    static final Font smallFont  = Font.getFont(0, 0,      fontSize);
    /**
     * Height of the small font; it sets the score bar height, the row pitch of help, scores and
     * credits, and the credit block centering.
     */
    static final int fontHeight = smallFont.getHeight();
    
    /**
     * Five lines drawn centered by drawCredits; creditStartY assumes exactly five.
     */
    String[] creditLines = {
    		"\u00A92002",
    		"Bright Moss Co.",
            "All Rights Reserved",
            "Exclusively",
            "licensed to Kestrel Play" 
            };
    
    /**
     * Centers the five credit lines vertically; for example, with a 12-px font the block starts at
     * (128-60)/2 = 34.
     */
    static final int creditStartY = (screenHeight-fontHeight*5)/2;
    
    static final int hudPad       = 8;
    static final int hudDigitWidth    = 7;              // Character cell width
    static final int hudDigitHeight   = 7;              // Character cell height
    
    /**
     * Full-screen backdrop that drawBackground uses for the menu, help, scores and name entry
     * screens.
     */
    Image backgroundImage = Resources.images[0];
    
    int scoreDigitsIndex = 0;
    
    static final int loadStep = 10;
    
    Image hudImage = Resources.images[57];
    
    Image frameImage = Resources.images[1];
    
    Image bannerImage = Resources.images[58];
    /**
     * Set by qualifiesForScore to the row a new score will take; addScore writes there and
     * drawScores blinks that row until the score screen is left, where nextState resets it to -1.
     */
    int selectedScore = -1;           // Index of current selected score
    /**
     * Counts 0..7 in drawScores; the selected row is hidden while it is at 4 or more, so it blinks
     * with a period of eight paints.
     */
    int blinkTimer = 0;         // Blink timer for selected score
    
    // Character rendering
    static final int nameLimit    = 40;
    /**
     * Glyph cell size of charSheet used by drawText, and also the per-character width that setMenu
     * and drawPopup use to size and center text.
     */
    static final int nameCharW    = 8; 
    static final int nameCharH    = 8;         // Pixel dimensions
    static final int bottomY   = 72;
    static final int nameBoxPad   = 9;
    /**
     * Glyph sheet read by drawText in rows of nine 8x8 cells: digits first, then the letters A to
     * Z.
     */
    Image charSheet = Resources.images[7];   // Character sprite sheet
    
    static final int startY         = 75;  
    
    /**
     * Filled by setHelpText, one entry per wrapped line holding its character count; 75 is the
     * most lines the help text can produce.
     */
    int lineWidths[] = new int[75]; // Character count of each wrapped line
    int lineCount = 0;             // Total number of wrapped lines
    int scoreWidth = 0;
    int shipsWidth = 0;
	/**
	 * Vertical center at which drawGame anchors the 256-px starfield; the image repeats every 128
	 * px, so moving this by multiples of 128 shows the same picture.
	 */
	int starfieldY = 0;
    /**
     * Gauge bars currently painted in the score bar; drawGame compares it with the player's lives
     * so that it adds or erases only the difference.
     */
    int lastLives = 0;
    
    /**
     * Score carried from endGame to qualifiesForScore and addScore.
     */
    int pendingScore;
    /**
     * Name being edited on the entry screen, starting as the name endGame received; editing keeps
     * it between 1 and 5 characters.
     */
    String playerName;
    
    static final int scoreRows = 5;
    /**
     * Number of table rows kept, loaded and saved; qualifiesForScore also uses it as the result
     * that means no place.
     */
    static final int nameRows  = 4;
    // Score storage
    int[]    scoreValues = new int[nameRows];
    /**
     * Parallel arrays: row i holds the i-th best score and its name, highest first.
     */
    String[] scoreNames  = new String[nameRows];
    
    /**
     * Builds all the non-game resources up front: logo, help wrap table, popup layout, score bar
     * strip, starfield and the saved score table. Field initializers have already read several
     * Resources images before this body runs.
     */
    public StarXCanvas(MIDlet midlet)
    {
        // Load publisher logo
        try {
            // If the logo cannot be loaded the exception is swallowed, so logoImage stays null and
            // construction continues.
            logoImage = Image.createImage("/ngame-logo.png");
        } catch (Exception e) {
        }

        menuIndex = 0;
        helpText = null;
        scrollSpeed = 0;
        returnToMenu = false;
        
        labelScore = Resources.images[37];
        readyImage = Resources.images[38];
        enemyImage = Resources.images[36];
        explosionFrames = Sprite.frames;
        
        // Initialize effects array
        effects = new int[maxEffects][3];
        
        // Initialize flying enemy animation data
        flyFrame = flyFrames;
        flyStartPositions = new int[][] {{32, 55}, {46, 55}, {60, 55}, {74, 55}, 
                                         {32, 64}, {46, 64}, {60, 64}, {74, 64}};
        flyEndPositions = new int[8][2];
        
        // Generate random end positions just outside the screen
        for(int i=flyEndPositions.length-1; i>=0; i--)
        {
            // Each cell leaves through the left or right edge, or through the top or bottom, with
            // even odds.
            if(Utils.random.nextInt(2) == 0)
            {
                // nextInt(2)*(screenWidth+8)-8 gives either -8 or 120, just past the left or right
                // edge, while y is anywhere in the height.
                flyEndPositions[i][0] = Utils.random.nextInt(2)*(screenWidth+8)-8;
                flyEndPositions[i][1] = Utils.random.nextInt(screenHeight);
            }
            else
            {
                flyEndPositions[i][0] = Utils.random.nextInt(screenWidth);
                // Here x is anywhere in the width and y is -8 or 128, just past the top or bottom
                // edge.
                flyEndPositions[i][1] = Utils.random.nextInt(2)*(screenHeight+8)-8;
            }
        }
        
        effectCount = 0;
        
        // Initialize other variables
        redrawFlags = 0;
        menuTitle = null;
        menuItems   = null;
        
        this.midlet = midlet;

        // Create help text for quick reference
        setHelpText("Destroy the alien attackers - you control the Star X fighter craft, battling through waves of fighters, force fields and mines.\nUpgrade your ship with 3 different weapons.The ship is equipped with an auto firing system, however,it doesn't work against all types of enemy - some can block your aim,\nso you will need to fire manually.\n\nControls:\nControlKey/4/6Move Ship L/R\nControlKey/2/8Move Ship U/D\nLeft Softkey/5Manual Fire\nRight SoftkeyAccess Menu\n\u00A92002Bright Moss Co.\nAll rights reserved.");
        // Lays out the in-game popup once; handleMenuSelect treats indexes 1 to 3 as Help, Main
        // Menu and Exit and every other index as Resume, so this item order must match.
        setMenu("Options", new String[]{"Resume","Help","Main Menu","Exit"});
        // The score bar is full width and one font line high; the label image is drawn once here
        // at x=107, and the later fills in drawGame stay left of it for the text and right of it
        // for the gauge.
        scoreBarImage = Image.createImage(screenWidth, fontHeight);
        scoreBarGraphics = scoreBarImage.getGraphics();
        
        scoreBarGraphics.setFont(smallFont);
        scoreBarGraphics.setColor(colorBlack);
        scoreBarGraphics.fillRect(0, 0, screenWidth, fontHeight);
        scoreBarGraphics.drawImage(labelScore, scoreLimit, 2, 0);
            
        // Create starfield image: two identical halves stacked vertically
        starfieldImage = Image.createImage(screenWidth, 256);
        Graphics g = starfieldImage.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, 256);
        g.setColor(0xFFFFFF);
        // Thirteen 1x2 stars, each plotted in both halves (at y and y+128) so the 256-px image is
        // two identical 128-px screens and a moving window wraps without a seam; y stays below 127
        // so each 2-px star fits inside its half.
        for(int i=0;i<13;i++) 
        {
            int x = Utils.random.nextInt(screenWidth);
            int y = Utils.random.nextInt(127);
            g.fillRect(x, y, 1, 2);
            g.fillRect(x, y+screenHeight, 1, 2);
        }
        
        // Fills the score table before the first paint; rows missing from the store get defaults.
        loadScores();
    }
    
    /**
     * Removes in constant time by swapping the entry with the last live one and shrinking the
     * count. The int[] objects are swapped rather than copied, so every pool slot stays allocated
     * for reuse. The caller's loop must revisit index, because that slot now holds the moved
     * entry.
     */
    private void removeEffect(int index)
    {
    	int[] temp = effects[index];
        effects[index] = effects[effectCount-1];
        effects[effectCount-1] = temp;
        effectCount--;
    }
    
    /**
     * Reuses the next pool slot. The starting frame is 3 because drawIntro decrements before
     * drawing, so frames 2, 1 and 0 of explosionFrames are shown before removal. Requires
     * effectCount < maxEffects.
     */
    private void addEffect(int x, int y)
    {
        int[] effect = effects[effectCount++];
        effect[0] = 3;
        effect[1] = x;
        effect[2] = y;
    }
    
    /**
     * ORing lets several score-bar updates between frames merge into one redraw; drawGame handles
     * the bits and clears them on the next game paint.
     */
    public void markDirty(int f)
    {
        redrawFlags |= f;
    }
    
     /**
      * setState also calls this directly for stateGame and stateOptions. In game it either lifts a
      * pause or starts the Level running; in the popup it only forces a repaint, because nothing
      * else redraws the popup; on every other screen it restarts menuLoop.
      */
     public void showNotify() 
     {
         if(state == stateGame)
         {
             if(game.isPaused()) 
             {
                 game.setPaused(false);
             }
             else
             {
                 game.setRunning(true);
             }
         }
         else if(state == stateOptions)
         {
             repaintNow();
         }
         else
         {
             menuLoop.setRunning(true);
         }
     }
     
     /**
      * Pausing here lets showNotify lift the pause rather than restart the Level when the canvas
      * is shown again.
      */
     public void hideNotify()
     {
         if(state == stateGame)
         {
             game.setPaused(true);
         }
     }
     
     /**
      * Returns the state that follows the current one and performs the side effects of leaving it;
      * it returns -1 after an exit or when no case applies. Example: when a game ends with
      * returnToMenu false and a score above the fourth entry, the path is stateGame, stateIntro,
      * stateNameEntry, stateScores, stateMenu.
      */
     public int nextState()
     {
         switch(state)
         {
         case stateMenu:
             switch(menuActions[menuIndex][menuColAction])
             {
                     case actionPlay:
                         return stateLoading;
                     case actionHelp:
                         return stateHelp;
                     case actionScores:
                         return stateScores;
                     case actionExit:
                         midlet.notifyDestroyed();
                         return -1;
             }
             break;
         case stateHelp:
             // Help opened from the in-game options returns there
             if(game != null)
             {
                 // The popup is redrawn only on demand, so the ticker is stopped again on the way
                 // back to it.
                 menuLoop.setRunning(false);
                 return stateOptions;
             }
             return stateMenu;
         case stateGame:
             // The Level has stopped, so the non-game ticker resumes for the screens that follow.
             menuLoop.setRunning(true); 
             if(returnToMenu)
             {
                 returnToMenu = false;
                 return stateMenu;
             }
             return stateIntro;
         case stateIntro:
             // qualifiesForScore also sets selectedScore, which addScore later needs when the name
             // is committed.
             if(qualifiesForScore()) return stateNameEntry;
             return stateScores;
         case stateScores:
             // Clearing the selection stops the blink the next time the table is shown.
             selectedScore = -1;
             return stateMenu;
         case stateNameEntry:
             // Commits the edited name at the row chosen by qualifiesForScore and saves the table.
             addScore(playerName, pendingScore);
             return stateScores;
         }
        
        return -1;
     }

    /**
     * Switches screens and runs the entry setup for the new state; states without a case need only
     * the assignment.
     */
    public void setState(int state)
    {
        this.state = state;
        
        switch(state)
        {
        case stateSplash:
            countdown = splashDelay;
            break;
        case stateMenu:
            menuIndex = 0;
            break;
        case stateHelp:
            scrollOffset = -12;
            lineCharPos = 0;
            lineIndex = 0;
            break;
        // Loading runs synchronously: the ticker is stopped while startGame builds the Level, and
        // its setProgress call repaints the bar at once. The state then moves straight to
        // stateGame, and the return skips the rest because the recursive call has already set the
        // state.
        case stateLoading:
            progress = 0;
            menuLoop.setRunning(false);
            startGame(); //Start game immediately
            menuLoop.setRunning(true);
            
            setState(stateGame);
            return;
        case stateGame:
            menuLoop.setRunning(false);
            //NOTE: Intentionally no break here
        case stateOptions:
            showNotify();   
            break;
        // The after-game sequence lasts 70 paints: descent until 30, the formation held until 21,
        // then the flight until 0.
        case stateIntro:
            countdown = 70;
            flyFrame = flyFrames;
            break;
        }
    }
    
     /**
      * Draws the border frame in canvas coordinates, then moves the origin 28 px down and clips to
      * the 120x128 view so every screen draws in view coordinates. Several branches advance timers
      * and change state from here, so each repaint is also one animation step.
      */
     public void paint(Graphics g)
     {
         g.translate(0, 0);
         g.setColor(0x000000);
         g.setClip(0, 0, getWidth(), getHeight());
         
          //Draw the screen frame
        g.drawImage(frameImage, 0, 0, 0);
        g.translate(0, 28);

        g.setClip(0, 0, viewWidth, viewHeight);
        
        g.setFont(smallFont);
        
        switch(state)
        {
        case stateLogo:
        if(countdown < (splashDelay - 35)) {
            // Draw credits for the last frames of the countdown
            drawCredits(g);
            if(countdown == 0) {
                setState(stateMenu);
            }
        } else {
            // Draw publisher logo first
            g.drawImage(logoImage, 0, 0, 0);
        }
        countdown--;
        break;
            
        case stateIntro:
            drawIntro(g);
            break;
            
        case stateMenu:
            drawMainMenu(g);
            break;
        case stateSplash:
        	drawSplash(g);
        	break;
            
        case stateHelp:
            drawHelp(g);
            break;
            
        case stateLoading:
        	g.setColor(colorWhite);
            g.fillRect(progressX,
                       progressY,
                       progressBarWidth+1,
                       progressInset+1);
            
            g.setColor(colorBlack);
            g.drawRect(progressX,
                       progressY,
                       progressBarWidth,
                       progressInset);
            
            g.fillRect(progressX + 2,
                       progressY + 2,
                       (progressBarWidth-3)*progress/100,
                       progressInset/2);
            break;
        case stateGame:      
            drawGame(g);
            break;
        case stateNameEntry:
            drawNameEntry(g);
            break;
        case stateOptions:
            drawPopup(g);
            break;
        case stateScores:
            drawScores(g);
            break;
        }
    }
     
     /**
      * Stores the popup's title and items and precomputes its layout. menuY centers a box made of
      * a 16-px header plus rowHeight per item, and menuWidth is the longest string's length times
      * 8. For the options menu (4 items, longest 9 characters) that gives menuY = (128-64)/2 = 32
      * and menuWidth = 72.
      */
     public void setMenu(String title, String items[])
     {
         this.menuItems  = items;
         this.menuTitle = title;

         menuY = (screenHeight - (16 + rowHeight*items.length))/2;
         
         //Title   is longer then the longest item? 
         menuWidth = title.length(); 
         for(int i=items.length-1;i>=0;--i)
         {   
             if(items[i].length() > menuWidth) menuWidth = items[i].length();
         }
         
         menuWidth *= nameCharW;
     }
     
     /**
      * Draws a black box padded by 4 px around the precomputed area, the title in glyphs centered
      * above a white underline, then each item centered, with a rectangle around the one at
      * menuIndex.
      */
     void drawPopup(Graphics g)
     {
         //Draw menu background
         g.setColor(colorBlack);
         // With the options menu this box spans x 20..99 and y 28..95.
         g.fillRect((viewWidth-menuWidth)/2-menuPadding,
                       menuY-menuPadding,
                       menuWidth+ menuPadding*2,
                       16 + rowHeight*menuItems.length + menuPadding);
         
         int x = (viewWidth-menuTitle.length()*nameCharW)/2;
         int y = menuY;
         drawText(g, menuTitle, x, y);
         
         g.setClip(0, 0, viewWidth, viewHeight);
         
         // The underline sits one pixel below the 8-px title and the first item starts a further 8
         // px down, so item 0 is drawn at menuY+17.
         y += nameCharH+1;
         g.setColor(colorWhite);
         g.drawLine(x, y,
                  x + nameCharW * menuTitle.length()-2, y);
         
         y += nameCharH;
         for(int i=0; i<menuItems.length;i++)
         {
                 //Prepare string width
                 int stringWidth = menuItems[i].length()*nameCharW;
                 int centerX = (viewWidth-stringWidth)/2;
                 
                 drawText(g, menuItems[i], centerX, y);
                 
                 if(i == menuIndex)
                 {
                     //Draw selection rect around selected item
                     g.setClip(0, 0, viewWidth, viewHeight);
                     
					 // The rectangle reaches 2 px before the text in each direction, and its
					 // height uses nameCharW, which has the same value as nameCharH.
					 g.drawRect(centerX-2,
								  y-2,
								  nameCharW*menuItems[i].length()+2,
								  nameCharW+2);
				 }
                 
                 y += rowHeight;
         }        
     }
    
     
     /**
      * Prints helpVisibleLines rows of helpLines in the small system font, starting at index
      * helpScroll, one font height apart from y=30.
      */
     void drawHelp(Graphics g)
     {
         drawBackground(g);
         
         g.setClip(0, 0, getWidth(), getHeight());
         g.    setColor(colorWhite);
         for(int i=0; i<helpVisibleLines; i++)
         {
             int y = i*fontHeight;
             g.drawString(helpLines[i+helpScroll], 0, 30+y, Graphics.TOP | Graphics.LEFT);
         }
     }
    
     /**
      * Clears with the current color, draws the backdrop, then adds per-screen decorations through
      * case fall-through. Help gets the banner at (52,120) and also the HUD image, scores gets
      * only the HUD image, and name entry gets the banner at (30,120) and returns. The other
      * states get the backdrop alone.
      */
     void drawBackground(Graphics g)
     {
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(backgroundImage, 0, 0, 0);
         
         switch(state)
         {
         case stateHelp:   g.drawImage(bannerImage, 52, 120, 0);
         case stateScores: g.drawImage(hudImage, 96, 121, 0);
             break;
         case stateNameEntry:
             g.drawImage(bannerImage, 30, 120, 0);
         case stateIntro:  return;
         }
     }

     /**
      * Each credit line is centered horizontally by the small font's string width and placed one
      * font height below the last.
      */
     void drawCredits(Graphics g)
     {
         g.setColor(0x000000);
         g.   fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(0xFFFFFF);
         int y = creditStartY;
         for(int i = 0; i < creditLines.length; i++)
         {
             g.drawString(creditLines[i], 
                         (screenWidth - smallFont.stringWidth(creditLines[i]))/2, 
                         y, 
                         Graphics.TOP | Graphics.LEFT);
             y += fontHeight;
         }
     }
     
     /**
      * Draws four rows from y=35, spaced by the icon height plus 6 px; the loop bound is fixed at
      * 4, so menuLabels, menuActions and the row count must stay in step.
      */
     void drawMainMenu(Graphics g)
     {
        //Draw background
        drawBackground(g);
           
        for(int i=0;i!=4;i++)
        {
            //Draw menu icon
            int y = 29+6 + i*(menuIcons[0].getHeight()+6);
            
            g.drawImage(menuIcons[0], 5, y, 0);               
            
            if(i == menuIndex)
            {
                g.drawImage(menuIcons[1], 5, y, 0);               
            }
            
            drawText(g, menuLabels[i], menuTextX, y + 2);
        }
    }
     
     /**
      * Only counts down; the splash is left from keyPressed, on any key.
      */
     void drawSplash(Graphics g)
     {
         // Draw splash image
         g.drawImage(splashImage, 0, 0, 0);
         
         // Countdown for splash screen
         g.setColor(0x000000);
         countdown--;
     }

     public void drawEmpty(Graphics g)
     {
     }
     
     /**
      * Rows start at y=34 and are one font height apart, with the name left-aligned at x=3 and the
      * score right-aligned at x=117.
      */
     public void drawScores(Graphics g)
     {
         drawBackground(g);

         g.    setColor(colorWhite);
              //If a name was entered, blink it 
              blinkTimer=(blinkTimer+1)%8;
              
              //Draw static high scores
              int y = 34;
              for(int i=0; i<nameRows;++i)
              {   
                      if((selectedScore != i) || (blinkTimer < nameRows))
                      {
                         g.drawString(scoreNames[i], 3, y, Graphics.TOP | Graphics.LEFT);
                         g.drawString(Integer.toString(scoreValues[i]), screenWidth - 3, y, Graphics.TOP | Graphics.RIGHT);
                      }
                      
                      y += fontHeight;
              }
     }
     
     /**
      * Draws the name in glyphs at x=40 with a cursor box around its last character, the only one
      * the keys change. For a 3-letter name the box starts at 40-1+8*2 = 55. playerName must be
      * non-null and non-empty here.
      */
     void drawNameEntry(Graphics g)
     {
         drawBackground(g);
         
         int y = 72;
         g.    setColor(colorWhite);
         drawText(g, playerName, 40, y);
         
         g.setClip(0, 0, viewWidth, viewHeight);
         g.drawString("P1", 15, y-2, Graphics.TOP | Graphics.LEFT);
         
         g.drawRect(40 - 1 + nameCharW*(playerName.length()-1),
                   y-2,
                   nameCharW,
                   nameCharH+2);
     }
         
     /**
      * Renders text in the charSheet bitmap font from right to left: it clips to one 8x8 cell and
      * offsets the whole sheet so the wanted glyph lands in that cell. Letters are
      * case-insensitive. Example: 'C' maps to glyph 12, column 12%9 = 3 and row 12/9 = 1, so the
      * sheet is drawn 24 px left and 8 px up. Any other character, space included, uses glyph 255.
      * The clip is reset to the full view before returning.
      */
     private void drawText(Graphics g, String text, int x, int y)
     {
         int charX = x + (text.length()-1)*nameCharW;
         for(int i=text.length()-1; i>=0; i--)
         {
             char c = text.charAt(i);
             
             g.setClip(charX, y, nameCharW, nameCharH);
             
             //Select proper character
             char glyph;
             if(c >= '0' && c <= '9')      glyph = (char)(c - '0');
             else if(c >= 'A' && c <= 'Z') glyph = (char)(c - 'A'+10);
             else if(c >= 'a' && c <= 'z') glyph = (char)(c - 'a'+10);
             else glyph = 0xFF;
             
             //Draw symbol
             // Character sheet holds 8x8 glyphs, 9 per row
             g.drawImage(charSheet,
                             charX - (glyph%9)*nameCharW,
                             y     - (glyph/9)*nameCharH,
                             0);
             
             charX -= nameCharW;
         }
         
		 g.setClip(0, 0, viewWidth, viewHeight);
	 }     
     
     /**
      * Animates the enemy formation after a game, one step per paint, with countdown starting at
      * 70 and decremented first. Above 30 the formation descends; while above 20 it is drawn whole
      * with 1 to 3 new sparks; from 20 down its eight cells fly to their off-screen targets; at 0
      * the next screen is chosen. Effects age and are drawn in every phase.
      */
     public void drawIntro(Graphics g)
     {
         g.setColor(colorBlack);
         g.fillRect(0, 0, screenWidth, screenHeight);
         countdown--;

         int enemyY = playerY;
         // Linear descent: at countdown 69 enemyY = 73-39*73/40 = 2, at 31 it is 72, and from 30
         // on it stays at 73.
         if(countdown > 30)
         {
             //Fly second phase
             enemyY = playerY - (countdown-30) * playerY / 40;
         }
         
         if(countdown > 20)
         {
             //Draw enemy formation with sparks
             g.drawImage(enemyImage, 32, enemyY-enemyImage.getHeight(), 0);
             
             int sparks = Utils.random.nextInt(3)+1;
             // Stops adding sparks once the pool is full, so addEffect is never called past
             // maxEffects.
             while(effectCount < maxEffects && (sparks--) > 0)
             {
                addEffect(28 + Utils.random.nextInt(enemyImage.getWidth()),
                           enemyY-10 - Utils.random.nextInt(enemyImage.getHeight()));
            }
        }
        else
        {
            // The next state is chosen here, but this frame's drawing still completes.
            if(countdown == 0)
            {
                setState(nextState());
            }
            
            //Fly enemies
            if(flyFrame>0)
            {
                // Progress is (flyFrames-flyFrame)/flyFrames with flyFrame decremented first, so
                // the first flight frame moves 1/18 of the way and the frame where flyFrame
                // reaches 0 draws each cell at its target; with the flight starting at countdown
                // 20, that frame is at countdown 3.
                flyFrame--;
                
                for(int i=7; i>=0; i--)
                {
                    int x, y;
                    // Integer interpolation, for example cell 0 flying from (32,55) to (-8,40) at
                    // flyFrame 9: x = 32+(-40)*9/18 = 12, y = 55+(-15)*9/18 = 48, since Java
                    // division truncates toward zero.
                    x = flyStartPositions[i][0]+(flyEndPositions[i][0]-flyStartPositions[i][0])*(flyFrames-flyFrame)/flyFrames;
                    y = flyStartPositions[i][1]+(flyEndPositions[i][1]-flyStartPositions[i][1])*(flyFrames-flyFrame)/flyFrames;
                    
                    if(Utils.random.nextInt(3) == 0 && effectCount<maxEffects)
                    {
                        addEffect(x,
                                       y);
                    }
                    
                    //Draw one enemy cut out of the formation image
                    g.setClip(x, y, enemyWidth, enemyHeight);
                    // Offsetting by the cell's column and row places cell i of the formation image
                    // exactly at (x,y) inside the clip.
                    g.drawImage(enemyImage, 
                                 x-((i%4)*enemyWidth), 
                                 y-((i/4)*enemyHeight),
                                 0);
                }
            }
        }

        // Restores the full clip that the last enemy cell left narrowed.
        g.setClip(0, 0, screenWidth, screenHeight);
        
        //Draw explosion effects
        for(int i = 0; i < effectCount; i++)
        {
            //Do the explosions animating
            int[] effect = effects[i];
            // Decrementing before drawing means a new effect shows frames 2, 1 and 0. At -1 it is
            // removed and i steps back, so the entry swapped into slot i is still processed this
            // frame.
            effect[0]--;
            if(effect[0] < 0)		
            {
                removeEffect(i);
                i--;
            }
            else 
            {
                g.drawImage(explosionFrames[effect[0]],
                               effect[1],
                               effect[2],
                               0);
            }
        }
    }

     
    /**
     * Precomputes how the help string wraps to screenWidth in the small font, storing each line's
     * character count in lineWidths and the total in lineCount for the typewriter tick. It scans
     * character by character and remembers the index after the last space or newline. When the
     * text since the previous break would exceed 120 px, or a newline is reached, the break moves
     * back to that remembered index if there is one; otherwise it falls at the current character.
     */
    public void setHelpText(String text)
    {
        this.helpText = text;
        
        //Fill in line lengths
        int length = text.length();
        int lineStart = -1;
        int lineStartX = 0; //Start of the line
        int lineEndX  = 0;
            
        lineCount = 0;
        for(int i=0;i<length;i++)
        {
            if(text.charAt(i) == ' ' || text.charAt(i) == '\n') lineStart = i+1;
            if(smallFont.substringWidth(text, lineEndX, i - lineEndX + 1) > screenWidth
                    || text.charAt(i) == '\n')
            {
                if(lineStart != -1) i = lineStart;
                lineStart = -1;
                lineStartX = lineEndX;
                lineEndX = i;
                    
                lineWidths[lineCount++] = lineEndX - lineStartX;
            }
        }
        // Any text after the last break becomes the final line.
        if(lineEndX != length) lineWidths[lineCount++] = length - lineEndX;
        
        this.helpText = text.replace('\n', ' ');
    }
   
	/**
	 * serviceRepaints blocks until the pending paint has run, so callers see the screen updated
	 * before continuing; it is used where no loop drives repaints, such as the popup and the
	 * loading bar.
	 */
	public void repaintNow()
    {
        repaint();
        serviceRepaints();
    }
    
    /**
     * Refreshes the score bar strip only where redrawFlags asks, then draws the scene back to
     * front: starfield, score bar, player shots, effects, enemies, enemy shots, missiles, the
     * player and, while game.introTimer is positive, the ready image. Each object list is a chain
     * followed through prev until null.
     */
    public void drawGame(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        
        if(redrawFlags != 0)
        {
            // Gauge bars are 4x1 px at x=115, one per life, stacked every 2 px upward from the
            // bar's bottom; a gain paints only the new bars and a loss blackens only the removed
            // span. Example: going from 3 lives to 1 clears 4 px from y=fontHeight-7, removing
            // bars 2 and 1 while bar 0 at fontHeight-3 stays.
            if((redrawFlags & 4) != 0)
            {
                //Draw lives gauge
                int newLives = game.player.lives;
                if(lastLives < newLives)
                {
                    scoreBarGraphics.setColor(0xFFFFFF);
                    for(int i=lastLives; i<newLives; i++)
                    {
                        scoreBarGraphics.fillRect(scoreLimit + 8, fontHeight - 1 - (2 * (i+1)), 4, 1);
                    }
                }
                else
                {
                    scoreBarGraphics.setColor(0x000000);
                    scoreBarGraphics.fillRect(scoreLimit + 8, fontHeight - 1 - (2 * lastLives), 4, 2 * (lastLives-newLives));
                }
                
                lastLives = newLives;
                // Clearing the gauge bit first lets the equality tests below see only the score
                // and ships bits; if the gauge alone was flagged, the remainder is 0 and both
                // numbers are rebuilt.
                redrawFlags &= ~4;
            }
        
            scoreBarGraphics.setColor(0x000000);
            if(redrawFlags == 1)
            {
                // Blanking the previous number's width before drawing removes leftover digits when
                // the new number is shorter.
                scoreBarGraphics.fillRect(0, 0, scoreWidth, fontHeight);
                scoreBarGraphics.setColor(0xFFFFFF);
                String score = Integer.toString(game.score);
                scoreWidth = smallFont.stringWidth(score);
                scoreBarGraphics.drawString(score, 0, 1, Graphics.TOP | Graphics.LEFT);
            }
            else if(redrawFlags == 2)
            {
            	// The ships count is right-aligned at x=106, so its old width is erased to the
            	// left of that edge.
            	scoreBarGraphics.fillRect(scoreLimit-1-shipsWidth, 0, shipsWidth, fontHeight);
                scoreBarGraphics.setColor(0xFFFFFF);
                String ships = Integer.toString(game.lives);
                shipsWidth = smallFont.stringWidth(ships);
                scoreBarGraphics.drawString(ships, scoreLimit-1, 1, Graphics.TOP | Graphics.RIGHT);
            }
            else
            {
                // When both bits remain, or none after the gauge, the whole text area left of the
                // label is rebuilt.
                scoreBarGraphics.fillRect(0, 0, scoreLimit, fontHeight);
                scoreBarGraphics.setColor(0xFFFFFF);
                String score   = Integer.toString(game.score);
                String ships = Integer.toString(game.lives);
                scoreWidth    = smallFont.stringWidth(score);
                shipsWidth  = smallFont.stringWidth(ships);
                scoreBarGraphics.drawString(score, 0, 1, Graphics.TOP | Graphics.LEFT);
                scoreBarGraphics.drawString(ships, scoreLimit-1, 1, Graphics.TOP | Graphics.RIGHT);
            }
            
            redrawFlags = 0;
        }
        
        // VCENTER anchors the middle of the image at starfieldY; at 0 the lower 128-px half fills
        // the view, and that half is a copy of the upper one.
        g.drawImage(starfieldImage, 0, starfieldY, Graphics.VCENTER | Graphics.LEFT);
        
        g.drawImage(scoreBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        //Draw weapon shots
        for(Projectile shot=game.shotList; shot != null; shot = shot.prev)
            shot.draw(g);
        
        //Draw explosions and other effects
        for(Sprite explosion=game.effectList; explosion != null; explosion = explosion.prev)
              explosion.drawExplosion(g);
        
        //Draw enemies
        for(Sprite enemy=game.enemyList; enemy != null; enemy = enemy.prev)
            enemy.draw(g);
        
        //Draw enemy shots
        for(Projectile shot=game.hazardList; shot != null; shot = shot.prev)
            shot.draw(g);
        
        for(Missile mine = game.missileList; mine != null; mine=mine.prev)
            mine.draw(g);
        
        game.player.draw(g);

        //Draw ready message
        if(game.introTimer > 0)
            g.drawImage(readyImage,
                        (viewWidth -readyImage.getWidth())/2,
                        (viewHeight-readyImage.getHeight())/2,
                        0);
    }
    
    /**
     * Repaints immediately so the loading bar advances even though the ticker is stopped during
     * loading.
     */
    public void setProgress(int val)
    {
        progress = val;
        
        repaintNow();
    }
    
    //Regular key pressed
    public void keyReleased(int keyCode)
    {
        // In game, releasing any key stops both movement and fire, so only one held key takes
        // effect; elsewhere it stops the help scroll.
        if(state == stateGame)
        {
            game.player.direction = 0;
            game.player.firePressed = false;
            game.player.facing = 0;
        }
        else scrollSpeed = 0;
    }
    
    /**
     * Dispatches on state. Softkeys are matched by raw keyCode and everything else by game action,
     * so any key the device maps to an action works.
     */
    public void keyPressed(int keyCode)
    {
        final int action = getGameAction(keyCode);
        
        // Handle key press based on current state
        switch(state)
        {
        case stateSplash:
            // Any key press advances to menu
            setState(stateMenu);
            break;
            
        case stateMenu:
            //Up/down moves the selection
            if(action == Canvas.UP)
            {
                // Going below 0 wraps to the last row, and DOWN wraps forward with a modulo.
                if((--menuIndex) < 0)
                    menuIndex += menuActions.length;        
            }
            
            if(action == Canvas.DOWN)
                menuIndex = (menuIndex+1)%menuActions.length;
            
            // Any of the three softkey codes or FIRE activates the row, with nextState reading the
            // current menuIndex.
            if(keyCode == keySoftSelect ||
               keyCode == keySoftAccept ||
               keyCode == keySoftBack ||
               action == Canvas.FIRE)
            {
                setState(nextState());
            }
            
            break;
            
        case stateLoading: break;
        case stateIntro:
            //Any key skips the intro
            setState(nextState());
            break;
        case stateNameEntry:
            // The back softkey commits the name through nextState and leaves, and the select
            // softkey also commits it.
            if(keyCode == keySoftBack)
            {
                setState(nextState());
                return;
            }
            if(keyCode == keySoftSelect) setState(nextState());
            switch(action)
            {
            // UP steps the last character forward through 0-9, A-Z and a space, then back to 0;
            // DOWN walks the same cycle backward. Lowercase letters are upper-cased first, so 'q'
            // moves to 'R'.
            case Canvas.UP:
                //Pick next character
                char text;
                switch(Character.toUpperCase(playerName.charAt(playerName.length()-1)))
                {
                case '9': text = 'A'; break;
                case 'Z':
                case 'z': text = ' '; break;
                case ' ': text = '0'; break;
                default: text = (char)(Character.toUpperCase(playerName.charAt(playerName.length()-1)) + 1);
                }
                
                //Update text
                playerName = playerName.substring(0, playerName.length()-1)+text;
                break;
                
            case Canvas.DOWN:
                //Pick previous character
                switch(Character.toUpperCase(playerName.charAt(playerName.length()-1)))
                {
                case 'A':
                case 'a': text = '9'; break;
                case '0': text = ' '; break;
                case ' ': text = 'Z'; break;
                default: text = (char)(Character.toUpperCase(playerName.charAt(playerName.length()-1)) - 1);
                }
                
                //Update text
                playerName = playerName.substring(0, playerName.length()-1)+text;
                break;
                
            // LEFT drops the last character but keeps at least one; RIGHT appends a copy of the
            // last character, up to five characters, so a new slot starts at the same letter.
            case Canvas.LEFT:
                if(playerName.length() > 1) playerName = playerName.substring(0, playerName.length()-1);
                break;
            case Canvas.RIGHT:
                if(playerName.length() < 5) playerName += playerName.charAt(playerName.length()-1);
                break;
            }
            break;
            
        case stateHelp:
            if (keyCode == keySoftBack) {
                setState(nextState());
            }
            // Scrolls one help line per press and clamps the result so the six-row window in
            // drawHelp stays inside helpLines.
            if (action == Canvas.UP) helpScroll--;
            if (action == Canvas.DOWN) helpScroll++;
            if (helpScroll < 0) helpScroll = 0;
            if (helpScroll > helpLines.length - helpVisibleLines) helpScroll = helpLines.length - helpVisibleLines;
            break;
            
        // The popup only opens while game.restartTimer is -1.
        case stateGame:
            //Right softkey opens the options menu
            if(keyCode == keySoftBack && game.restartTimer == -1)
            {
                // Pauses the Level before showing the popup so it makes no progress behind it; the
                // showNotify inside setState and the explicit call each repaint the popup.
                game.setPaused(true);
                
                setState(stateOptions);
                showNotify();
                break;
            }
            
            {   //Process keys that always work
                // Each press rewrites firePressed: fire keys set it and any other key clears it
                // before movement is considered.
                if(action == Canvas.FIRE ||
                   keyCode == keySoftSelect ||
                   keyCode == keySoftAccept)
                     game.player.firePressed = true;
                       else
                     game.player.firePressed = false;
            }
            
            if(game.player.firePressed)
            {//Fire pressed: ignore movement keys 
                break;
            }
            
            // Each press moves along one axis only: left/right or 4/6 set direction and clear
            // facing, and up/down or 2/8 set facing and clear direction.
            if(action == Canvas.LEFT ||
               keyCode == key4)
            {
                game.player.direction = -1;            
                game.player.facing = 0;
            }
            else
            if(action == Canvas.RIGHT ||
               keyCode == key6)
            {
                game.player.direction = +1;            
                game.player.facing = 0;
            }
            else
            if(keyCode == key2 ||
               action == Canvas.UP)
            {
                game.player.facing = -1;
                game.player.direction  = 0;
            }
            else
            if(keyCode == key8 ||
               action == Canvas.DOWN)
            {
                game.player.facing  = +1;
                game.player.direction  = 0;
            }
            break;
        case stateScores:
        	// Only the back softkey leaves the table.
        	if (keyCode == keySoftBack) setState(nextState());
            break;          
        case stateOptions:
            //We are in options popup menu
            if(action == Canvas.UP)
            {
                // Popup navigation wraps at both ends and repaints at once, because the ticker is
                // not running here.
                if(menuIndex == 0)
                    menuIndex = menuItems.length-1;
                else
                    menuIndex--;
                repaintNow();
            }
            if(action == Canvas.DOWN)
            {
                if(menuIndex == menuItems.length - 1)
                    menuIndex = 0;
                else
                    menuIndex++;
                repaintNow();
            }
            // Back, select or FIRE confirm the highlighted popup row.
            if(keyCode == keySoftBack ||
               keyCode == keySoftSelect ||
               action == Canvas.FIRE)
            {
                handleMenuSelect(menuIndex);
            }
            break;
        }
    }

    //User made a selection in the options menu
    public void handleMenuSelect(int selection)
    {
        // Row 0 (Resume) and any index not listed fall through to resuming the game. Help starts
        // the ticker and opens help, whose exit returns to the popup because game is still set.
        // Main Menu sets returnToMenu and gives the Level a restartTimer of 1 before resuming, so
        // when the game later ends nextState routes to the main menu. Exit destroys the MIDlet.
        switch(selection)
        {
            case 1: menuLoop.setRunning(true); 
            setState(stateHelp); 
            return;
            case 2: returnToMenu = true; game.restartTimer = 1; break; //Return to main menu
            case 3: midlet.notifyDestroyed(); return; //Exit the game
        }
        
        setState(stateGame); //Return to game
    }
    
    // Start game immediately
    
    public void startGame()
    {
        // Paints the loading bar at 10% before the Level constructor runs, so the screen changes
        // before that work starts.
        setProgress(10);
        game = new Level(this);
        // 7 sets all three bits (score, ships left, lives gauge), forcing a full rebuild of the
        // score bar.
        redrawFlags = 7;
    }

    /**
     * Drops the Level, keeps the name and score for the entry screen, then advances through
     * nextState; called in stateGame, that restarts the ticker and picks either the main menu or
     * the after-game sequence.
     */
    public void endGame(boolean success, String highScoreName, int highScoreScore)
    {
    	game = null;
        
        if(highScoreName != null)
        {
            playerName   = highScoreName;      
            pendingScore = highScoreScore;
        }
        else
        {
            playerName = null;
        }
        
        setState(nextState());
    }
  
    /**
     * Finds the insertion row for pendingScore by scanning up from the bottom while the stored
     * scores are lower, and leaves it in selectedScore. Example: with 500, 300, 200, 100 and
     * pending 250, the scan stops at row 1 (300 is not lower), so selectedScore becomes 2. A tie
     * with the lowest entry does not qualify: pending 100 stops at row 3, giving 4 = nameRows, so
     * it returns false and clears the selection.
     */
    public boolean qualifiesForScore()
    {
        //Check if this score qualifies
        for(selectedScore=nameRows; (--selectedScore)>=0 && scoreValues[selectedScore] < pendingScore; )
        {}
        
        if((++selectedScore) == nameRows) 
        {
            selectedScore = -1;
            return false;
        }
        
        return true;
    }
    
    /**
     * Requires selectedScore in 0..3 from qualifiesForScore. Shifts the rows below it down one
     * place, dropping the last entry, writes the new entry and saves all four rows.
     */
    public void addScore(String name, int value)
    {
        //Shift values below selected one
        for(int i=nameRows-1; i>selectedScore; i--)
        {
            scoreValues[i] = scoreValues[i-1];
            scoreNames[i]  = scoreNames[i-1];
        }

        //Update entry
        scoreValues[selectedScore] = value;
        scoreNames[selectedScore] = name;
        saveScores();
    }
    
    /**
     * Reads records through an enumeration sorted by compare, so row 0 gets the highest saved
     * score; each record is an int score followed by a UTF name, the layout saveScores writes. i
     * counts the rows filled, so any rows not reached, because the store was short or a read
     * failed, get score 0 and the default name.
     */
    public void loadScores()
    {
         int i=0;
         try
         {
             RecordStore rs = RecordStore.openRecordStore("StarX", true);
             RecordEnumeration re= rs.enumerateRecords(null, this, false);

             for(; re.hasNextElement(); i++) 
             {
                  byte[] buf= re.nextRecord();
                  DataInputStream di = new DataInputStream(new ByteArrayInputStream(buf));
                  scoreValues[i]  = di.readInt();
                  scoreNames[i]   = di.readUTF();
                  di.close();
             }
             
             re.destroy();
             rs.closeRecordStore();
         }
         catch(Exception e) {/*Missing entries get default names below*/}
         
         for(;i<nameRows;i++)
         {
             scoreValues[i] = 0;
             scoreNames[i]  = "J/D";
         }
    }
    
    public void saveScores()
    {
        try
        {
            // Deleting and recreating the store drops the old records, so the table is rewritten
            // as exactly four records.
            RecordStore.deleteRecordStore("StarX");
             RecordStore rs = RecordStore.openRecordStore("StarX", true);
             RecordEnumeration re= rs.enumerateRecords(null, this, false);
            
             for(int i=0; i<nameRows;i++)
             {
                 ByteArrayOutputStream bo= new ByteArrayOutputStream();
                  DataOutputStream 		out= new DataOutputStream(bo);
                  
                  // Record layout is the score int followed by the name in modified UTF-8; compare
                  // reads only the leading int.
                  out.writeInt(  scoreValues[i]);
                  out.writeUTF(scoreNames[i]);
                  out.flush();
                  
                  byte[] record  = bo.toByteArray();
                  out.close();
                  
                  rs.addRecord(record, 0, record.length);
              }
              
             re.destroy();
             rs.closeRecordStore();
         }
         catch(Exception e) {/*Can't save score info*/}
    }
    
    /**
     * Orders records by descending score: the record with the higher leading int PRECEDES. Records
     * that cannot be read, or that have equal scores, compare as EQUIVALENT.
     */
    public int compare(byte[] o1, byte[] o2)
    {
        try
        {
            DataInputStream di = new DataInputStream(new ByteArrayInputStream(o1));
            int score1 = di.readInt();
            di.close();
            di = new DataInputStream(new ByteArrayInputStream(o2));
            int score2 = di.readInt();
            di.close();
    
            if(score1 > score2) return RecordComparator.PRECEDES;
            else
            if(score1 < score2) return RecordComparator.FOLLOWS;
        }
        catch(Exception e){}
        return RecordComparator.EQUIVALENT;
    }
}
