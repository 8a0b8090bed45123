/*
 * Runs a modal text panel and a menu strip on a 128x160 screen, with all state held in static
 * fields. startAction opens a panel for an action id, a parameter and an optional countdown.
 * updateTimers then runs the countdown and scans the queued event codes, and when either ends the
 * action, finishAction picks nextState from the action id and clears the panel flags. Panel height
 * comes from countLines at width 118, clamped to 53..160; text that reaches 160 is handed to
 * setList and drawn by paintList as a list that scrollByKeys moves through. The remaining painters
 * draw item boxes, slots, buttons and arrows from shared values such as bonus2, current,
 * colorIndex and the phases animateTick advances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Every member shown is static, so all callers share one copy of this state rather than each
 * instance holding its own.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static Player player = null;
    public static int mode2 = 0;
    public static int cols = 1;
    public static int drawX;
    public static int count;
    
    public static byte[] pngTrailer = new byte[] {0,0,0,0,73,69,78,68,-82,66,96,-126};
    
    /**
     * Only the first eventCount entries are read, by updateTimers and scrollByKeys.
     */
    public static int[] eventCodes;
    public static int eventCount = 0;
    public static int flags3;
    
    public static byte[] dictBytes;
    public static Image fontImage;
    public static byte[][] encodedStrings = new byte[26][];
    public static String[] labels = new String[26];
    public static int cursor2;
    public static int lineHeight;
    public static int current;
    public static int bonus2;
    /**
     * Indexed by current; paintSlot draws no selection bar when the entry is 3.
     */
    public static short[] menuLevels = new short[] {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 2, 0, 4, 4, 4, 4, 4, 4, 5, 1, 2};
    /**
     * Indexed by current; -1 means no text, and paintIconSlot then draws backgroundImage instead
     * of text.
     */
    public static short[] actionTable2 = new short[]{7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 4, 7, -1, 98, 99, 103, -1, -1, 41, -1, 4};
    public static boolean actionPending;    
    public static int actionId;        
    public static short actionParam;    
    public static boolean gameOver2;
    public static boolean hitFlag;   
    /**
     * Remaining countdown, in the same units as the elapsed value passed to updateTimers; a value
     * of 0 or below is never counted down, so startAction(..., -1L, ...) opens a panel with no
     * timeout.
     */
    public static long startTime;    
    public static boolean dirty;   
    /**
     * True while the panel text is shown as a scrolling list; it turns on key scrolling in
     * updateTimers and the paintList branch in paintPanel.
     */
    public static boolean exitRequested;
    /**
     * First visible list line, kept between 0 and bottom by scrollByKeys.
     */
    public static int eventY;
    /**
     * Largest scroll offset; 0 after setList tells paintList to compute it on the next paint.
     */
    public static int bottom;
    public static int bonus3;
    public static int anchor;    
    public static boolean dropDown;    
    public static int[] entityIds;
    public static int enemyCount;    
    /**
     * Used by setList and paintList as the number of blank lines placed between list entries.
     */
    public static int currentLevel = 1;
    public static long lastInputTime;
    /**
     * The four phases start one step apart and each cycles 0..3, so the four boxes in
     * paintControls never show the same stage together.
     */
    public static byte animPhaseA = 0;
    public static byte animPhaseB = 3;
    public static byte animPhaseC = 2;
    public static byte animPhaseD = 1;
    public static int hiScore;
    public static int coins;    
    public static int dialogCode;
    public static int nextState;
    public static short colorIndex;
    /**
     * Seven colours per box: box j1 uses entries j1*7 to j1*7+6, so the four boxes need 28
     * entries.
     */
    public static int[] blendTable;    
    public static boolean inGame;
    public static int flagBits;
    public static int[] actionQueue;
    public static int levelId;
    public static int hintLevel;     
    public static Image buttonImage;
    public static Image cursorImage2;
    public static Image iconBottomLeft;
    public static Image iconBottomRight;
    public static Image[] frameImages;
    public static Image[] arrowFrames;
    public static Image backgroundImage;
    /**
     * buttonDown and boardFull are one-frame highlight flags for the top and bottom arrows;
     * scrollByKeys sets them and paintArrow clears them after drawing.
     */
    public static boolean buttonDown;
    public static boolean boardFull;
    public static Image[] arrowHighlights;
    public static int arrowOffset;
    public static boolean paused;
    public static boolean disabled;   
    public static boolean bonusMode;    
    public static int carouselIndex;
    public static int bufferLen;
    public static int altScore;    
    public static Image checkImage;
    public static int activeItem;    
    public static boolean bossEnraged;
    public static long animStartTime;
    public static boolean autoFire;
    
  
 
    public static final void updateTimers(long elapsed)
    {
        int i;
        // Only a positive countdown runs: with startTime 300 and elapsed 400 it drops to -100, is
        // clamped to 0, and gameOver2 is set.
        if (startTime > 0)
        {
            startTime -= elapsed;
            if (startTime <= 0)
            {
                startTime = 0;
                gameOver2 = true;
            }
        }
        // Codes 6176 or 1024 end the action with gameOver2 only for parameters 0, 1, 3, 4, 5 and
        // 7; code 32768 sets hitFlag for any parameter except 1 and 10.
        for ( i = 0; i < eventCount; ++i )
        {
            if (    eventCodes[i] == 6176 || eventCodes[i] == 6176
                    || eventCodes[i] == 1024 || eventCodes[i] == 1024
            )
            {
                if ( actionParam == 1 || actionParam == 0 || actionParam == 3 || actionParam == 5
                        || actionParam == 7 || actionParam == 4 )
                {
                    gameOver2 = true;
                }
            }
            else if ( eventCodes[i] == 32768 || eventCodes[i] == 32768 )
            {
                if (
                        actionParam != 1 && actionParam != 10
                )
                {
                    hitFlag = true;
                }
            }
            
        }
        // Key scrolling is active only while the panel is in list mode.
        if (exitRequested)
        {
            scrollByKeys();
        }
        // finishAction runs in the same call, so it can still read which of the two flags ended
        // the action.
        if (gameOver2 || hitFlag)
        {
            finishAction();
        }
    }
    
    public static void finishAction()
    {
        
        // dialogCode 7 is set by enterScreen, so the first action finished after entering a screen
        // refreshes the HUD before the state switch.
        if(dialogCode ==7) refreshHud();
        switch(actionId)
        {
            case 14:
            case 15:
            case 16:
            case 18:
            {
                
                setIconSet(7); 
                nextState = 16;
                animStartTime = 0;
                break;
                
            }
            case 17:
            {
                nextState = 17;
                break;
            }
            case 19:
            {
                // With gameOver2 set, action 19 starts an encounter and falls through to the
                // common reset; otherwise it opens action 20 and leaves.
                if(gameOver2)
                { 
                    inGame = true;   
                    beginEncounter(5, false); 
                    break;
                } 
                nextState = 0;
                flagBits |= 8;
                startAction(20, (short) 1, -1L, true);
                // Returning here skips the reset below, which would otherwise clear the action
                // startAction just opened.
                return;
            }
            case 21:
            {
                if ( gameOver2 )
                {
                    levelId = 5; 
                    // actionQueue must already be allocated, since slot 0 is written directly.
                    actionQueue[0] = 21;
                    flagBits |= 8;   
                }
                else setIconSet(3);
                nextState = 0;   
                break;
            }
            case 22:
            case 23:
            case 24:
            {
                if ( gameOver2 )
                {
                    nextState = 18;
                }
                break;
            }
            case 25:
            {
                if ( gameOver2 )
                {          
                   nextState = 13;
                }
                break;
            }
            case 27:
            {
                // The autoFire flag makes this switch to state 0 happen only the first time action
                // 27 finishes.
                if ( !autoFire )
                {                   
                    nextState = 0;   
                    autoFire = true;
                }
                break;
            }
            
            case 64:
            {
                if (gameOver2)
                {
                    hintLevel = 1; 
                    selectChoice(17); 
                }
                break;
            }
        }
        // With actionId set to -1, paintPanel draws nothing until the next startAction.
        exitRequested = false;
        actionPending = false;
        gameOver2 = false;
        hitFlag = false;
        dirty = false;
        actionId = -1;
        resetPending();
    }
    
    public static void startAction(int encodedId, short param, long duration, boolean setDirty)
    {
        actionPending = true;
        actionId = encodedId;          
        actionParam = param;
        // A duration of 0 or below gives a panel with no countdown; it closes only through events.
        startTime = duration;        
        gameOver2 = false;
        hitFlag = false;
        dirty =  setDirty;
        setIconSet(param);
        bossEnraged =false;    
        exitRequested = false;
        nextState = 19;    
        int cont =  countLines(actionId, 118);
        // Worked example with lineHeight 12: 3 lines give 10+36=46, raised to 53; 13 lines give
        // 166, capped at 160, which switches to list mode.
        int height = Math.min(160,  Math.max(53, 10+(cont)*lineHeight )  );
        if(height>=160) 
        {
            int[] ids = {actionId};
            // The list height is the panel height minus a top and bottom margin of 5 plus half the
            // unused lines. At height 160, with lineHeight 12 and 13 lines, (150/12 - 13) is
            // negative and becomes 0, so the margin is 5 and the list gets 150.
            setList( ids, 118, height-2*(5+( Math.max(0, ((height-5-5)/lineHeight-cont)*lineHeight/2 ) )), 0 );
            exitRequested = true;
        }    
    }
    
    
    //<editor-fold defaultstate="collapsed" desc="paint">
    public static final void paintPanel( Graphics g )
    {
        // Nothing is open while actionId is negative.
        if(actionId<0) return;
        g.setClip(0,0,128,160);
        // Action 17 uses the taller header layout.
        if(actionId==17) paintHeader(g);
        else
        {
            try{
                // This repeats the startAction geometry for each frame: for height 53 the panel
                // starts at y=(160-53)/2=53.
                drawPanel( g, 0, (160-Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight) )  )/2, 128, Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight) ) );
            // Plain text sits 5 pixels in and is 118 wide, with the same margin formula as
            // startAction; list mode uses paintList at the same origin.
            if(!exitRequested) drawLines(g, actionId, 5, (160-Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight))  )/2+(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight))-5-5)/lineHeight-countLines(actionId, 118))*lineHeight/2 ) ) ), 118, Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight) ) - (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight))-5-5)/lineHeight-countLines(actionId, 118))*lineHeight/2 ) ) ) -  (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight))-5-5)/lineHeight-countLines(actionId, 118))*lineHeight/2 ) ) ) , 0, 3);
            else paintList(g, 5, (160-Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight))  )/2+(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight) )-5-5)/lineHeight-countLines(actionId, 118))*lineHeight/2 ) ) ) ); 
            g.setClip(0,0,128,160);
            } catch(Exception e){e.printStackTrace();}
        }   
    }
    
    
    public static final void paintHeader( Graphics g )
    {
        // This panel is buttonImage's height taller than the text needs and is not capped at 160.
        int height = buttonImage.getHeight() +Math.max(53, 10+(countLines(actionId, 118))*lineHeight ) ;
        int i = (160-height)/2;
        drawPanel( g, 0, i, 128, height );
        drawLines(g, actionId, 5, i+(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight))-5-5)/lineHeight-countLines(actionId, 118))*lineHeight/2 ) ) ), 118, height - (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight))-5-5)/lineHeight-countLines(actionId, 118))*lineHeight/2 ) ) ) -  (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight))-5-5)/lineHeight-countLines(actionId, 118))*lineHeight/2 ) ) ) , 0, 3);  
        g.setClip(0,0,128, 160);
        Image newHeader = null;
        int j = 128/2;
        // activeItem 1, 2 or 3 picks an icon and shifts it slightly left; any other value uses
        // buttonImage centred.
        switch ( activeItem )
        {
            case 2:
            {
                newHeader = iconBottomLeft;
                break;
            }
            case 3:
            {
                newHeader = iconBottomRight;
                j -= 2;
                break;
            }
            case 1:
            {
                newHeader = cursorImage2;
                --j;
                break;
            }
            default:
            {
                newHeader = buttonImage;
                break;
            }
        }
        // The icon's bottom edge rests on the panel's bottom text margin.
        int k = i+height -(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(countLines(actionId, 118))*lineHeight))-5-5)/lineHeight-countLines(actionId, 118))*lineHeight/2 ) ) ) - newHeader.getHeight();
        g.drawImage(newHeader, j, k, Graphics.TOP|Graphics.HCENTER);
        j -= 5;
        // Subtraction binds tighter than the shift, so this is (h-5)>>1: a 15-pixel icon moves the
        // glyph down by 5.
        k += newHeader.getHeight()-5>>1;
        int tmp = 'A';
        // The first glyph index is the first character of getPageText(10+activeItem) counted from
        // 'A', so 'A' gives 0 and 'C' gives 2; the second glyph index is 33+activeItem.
        drawGlyph2(g, 0 + (getPageText(10 + activeItem).charAt(0) - tmp), j, k);
        drawGlyph2(g, 32 + activeItem + 1, j + 5, k);
    }
    
    public static void setList(int[] ids, int width, int height, int spacing)
    { 
        // bottom is reset to 0 so the next paintList recomputes the scroll limit for the new list.
        eventY = 0; bonus3 = height;
        anchor = width;
        entityIds = null;
        entityIds = ids;    
        bottom = 0;
        currentLevel = spacing;
        enemyCount = 0;
         
        for ( int i = 0; i < entityIds.length; i++ )
        {        
            // Total line count, including gaps: entries of 2, 4 and 1 lines with spacing 1 give
            // 2+1+4+1+1=9.
            enemyCount += countLines(entityIds[i], anchor-0-0-0-0 );
            // No gap follows the last entry.
            if ( (entityIds.length == 1) || (i == entityIds.length - 1) )
            {
                continue;
            }
            enemyCount += currentLevel;
        }  
    }  
    
    public static void scrollByKeys()
    {
        for ( int i = 0; i < eventCount; ++i )
        {
            switch ( eventCodes[i] )
            {
                // This code moves the list one line later, up to bottom, and lights the lower
                // arrow even when the limit has already been reached.
                case 71303424:
                {
                    if ( eventY < bottom )
                    {
                        ++eventY;
                    }
                    boardFull = true;
                    break;
                }
                // This code moves the list one line earlier, down to 0, and lights the upper
                // arrow.
                case 35651588:
                {
                    if ( eventY > 0 )
                    {
                        --eventY;
                    }
                    buttonDown = true;
                    break;
                }
            }
                
        }
    }
    
    public static void paintList(Graphics g, int i, int j)
    {  
        if(entityIds == null) return;
        // In drop-down layout, a frame-image height is kept clear at the top and bottom for the
        // arrows.
        dropDown = (j + bonus3) > 160-frameImages[0].getHeight()
                || ( inGame && !paused);
        if ( bottom == 0 )
        {
            // Computed once per list: the total lines minus the lines that fit. With 20 lines,
            // bonus3 150 and lineHeight 12, that is 20-12=8; 0 or less means everything fits.
            bottom = (dropDown) ? (enemyCount - (bonus3 -0-0-frameImages[0].getHeight() -frameImages[0].getHeight()) /lineHeight) : (enemyCount - bonus3 /lineHeight);
        }
        int k = i+0+0;
        int l = anchor-0-0-0-0;
        int i1 = (dropDown) ? (j+0+frameImages[0].getHeight() ) : j + 0;
        int j1 = (dropDown) ? (bonus3 -frameImages[0].getHeight() -frameImages[0].getHeight()) : bonus3;
        int k1 = j1 - 0 - 0;
        if (inGame)
        {
            drawPanel(g, i - 4, j, (anchor + 8), bonus3);
        }
        // A single entry that fits needs no scrolling.
        if ( (entityIds.length == 1) && (bottom <= 0) )
        {
            if(dropDown) i1 -= frameImages[0].getHeight();
            // centering in that case
            int yy = i1+(( bonus3 -(countLines(entityIds[0], anchor-0-0-0-0 ) *lineHeight)) >> 1);
            drawLines(g, entityIds[0], k, yy, l, k1, eventY, 3);
        }
        else
        {
            int j2 = 0;
            int k2 = 0;        
            for ( int l2 = 0; l2 < entityIds.length; l2++ )
            {
                // k2 is the running line count up to the end of entry l2, including the gap before
                // it.
                k2 += countLines(entityIds[l2], anchor-0-0-0-0 );
                if ( l2 > 0 )
                {
                    k2 += currentLevel;
                }
                if ( eventY >= k2 )
                {
                    // When the scroll position sits exactly at an entry's end, the next entry is
                    // moved down by one gap.
                    if ( k2 == eventY )
                    {
                        i1 += lineHeight * currentLevel;        
                        k1 -= lineHeight * currentLevel;
                    }
                    continue;
                }
                if ( eventY < k2 )
                {
                    // j2 is the number of this entry's lines scrolled above the top; it is clamped
                    // to 0 when eventY falls inside the preceding gap.
                    j2 = eventY - (k2 - countLines(entityIds[l2], anchor-0-0-0-0 ) );
                    if ( j2 < 0 )
                    {
                        j2 = 0;
                    }
                }
                // Entries that would start below the visible area, minus the arrow room, are
                // skipped.
                if ( i1 > j + bonus3 -  ((dropDown) ? frameImages[0].getHeight() : 0) -frameImages[0].getHeight() - 0 )
                {
                    continue;
                }
                drawLines(g, entityIds[l2], k, i1, l, k1, j2, 6);
                // The pen moves down by the lines drawn plus one gap, and the height left for
                // later entries shrinks by the same amount.
                i1 += lineHeight * (countLines(entityIds[l2], anchor-0-0-0-0 ) - j2);
                k1 -= lineHeight * (countLines(entityIds[l2], anchor-0-0-0-0 ) - j2);
                i1 += lineHeight * currentLevel;        
                k1 -= lineHeight * currentLevel;
            }
        }
        g.setClip(0, 0 ,128,160);
        // The upper arrow is drawn only when the list is scrolled, and the lower arrow only when
        // more lines lie below; both are centred over the list width.
        if ( eventY > 0 )
        {
            int l1 = (i + (anchor - (frameImages[0].getWidth() )) / 2+0 );
            paintArrow(g, l1, j - ((dropDown) ? 0 : frameImages[0].getHeight()), 0);
        }
        if ( eventY < bottom )
        {
            int i2 = (i + (anchor - (frameImages[0].getWidth() )) / 2+0 );
            paintArrow(g, i2, j+bonus3 - ((dropDown) ? frameImages[0].getHeight() : 0), 1);
        }
    }    
    //</editor-fold>
 
    
    public static void enterScreen()
    { 
        
        // This restarts the time base for animateTick.
        lastInputTime = System.currentTimeMillis();
        resetPending();
        dialogCode = 7;   
        repaintScreen();
        changeState(current);
        
    }
    
    public static void animateTick()
    {
        {        
            long l = System.currentTimeMillis();
            // The elapsed time is added to the base, so a late call advances the phases only once:
            // from base 1000 at time 1700, the base becomes 1700.
            int i = (int)(l - lastInputTime);
            if ( i < 500 )
            {
                return;
            }
            lastInputTime += i;
            // Each phase wraps from 3 back to 0.
            animPhaseA = (byte)(animPhaseA + 1 > 3 ? 0 : animPhaseA + 1);
            animPhaseB = (byte)(animPhaseB + 1 > 3 ? 0 : animPhaseB + 1);
            animPhaseC = (byte)(animPhaseC + 1 > 3 ? 0 : animPhaseC + 1);
            animPhaseD = (byte)(animPhaseD + 1 > 3 ? 0 : animPhaseD + 1);
            repaintScreen();
        }
    }
    
    public static void paintControls(Graphics g)
    {    
        // The boxes and text are drawn only when the selected slot has an action.
        if ( actionTable != null &&  actionTable[bonus2]>=0 )
        {
            paintItemBox(g, 54, (135-lineHeight*2)/2, 10, 10, animPhaseA, 0);
            paintItemBox(g, 65, (135-lineHeight*2)/2, 10, 10, animPhaseB, 1);
            // The lower row pairs phase D with box 3 and phase C with box 2.
            paintItemBox(g, 54, (135-lineHeight*2)/2+10+1, 10, 10, animPhaseD, 3);
            paintItemBox(g, 65, (135-lineHeight*2)/2+10+1, 10, 10, animPhaseC, 2);
            drawLines(g, actionTable[bonus2], 0, (135-lineHeight*2)/2+20+5, 128, lineHeight*2, 0, Graphics.VCENTER|Graphics.HCENTER);
        }
    }
    
    public static void paintItemBox(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {  
        // The phase picks the style. 0 draws a bevel with a fixed-colour shadow outside the box. 1
        // draws a bevel only. 2 draws a flat fill one pixel smaller. 3 draws nothing.
        switch ( i1 )
        {
            case 0:
            {
                g.setColor(blendTable[j1 * 7]);
                g.drawLine(i, j, i + k - 2, j);
                g.drawLine(i, j, i, j + l - 2);
                g.setColor(blendTable[j1 * 7 + 2]);
                g.drawLine(i + k - 1, j, i + k - 1, j + l - 1);
                g.drawLine(i, j + l - 1, i + k - 1, j + l - 1);
                g.setColor(blendTable[j1 * 7 + 1]);
                g.fillRect(i + 1, j + 1, k - 2, l - 2);
                g.setColor(4220320);
                g.drawLine(i + k, j + 1, i + k, j + l - 1);
                g.drawLine(i + 1, j + l, i + k - 1, j + l);        
                break;
            }
            case 1:
            {
                g.setColor(blendTable[j1 * 7 + 3]);
                g.drawLine(i, j, i + k - 2, j);
                g.drawLine(i, j, i, j + l - 2);
                g.setColor(blendTable[j1 * 7 + 5]);
                g.drawLine(i + k - 1, j, i + k - 1, j + l - 1);
                g.drawLine(i, j + l - 1, i + k - 1, j + l - 1);
                g.setColor(blendTable[j1 * 7 + 4]);
                g.fillRect(i + 1, j + 1, k - 2, l - 2 );
                break;
            }
            case 2:
            {
                g.setColor(blendTable[j1 * 7 + 6]);
                g.fillRect(i, j, k - 1, l - 1 );
                break;
            }
            case 3:
            {
                break;
            }                
        }
    }    
    public static void paintIconSlot(Graphics g, int i, int j, int k, int l)
    {
        g.setClip(0,0,128,160);
        // If current has a text entry, that text is drawn; otherwise backgroundImage is drawn, but
        // only when the game is neither paused nor disabled.
        if ( 
                actionTable2[current] !=-1
        )
        {
            drawLines(g, actionTable2[current], i+5, j+2, k-5-5, l-2-2, 0, Graphics.VCENTER|Graphics.HCENTER);
        }
        else if (  !paused && !disabled )
        {
            g.drawImage(backgroundImage, 128/2, j + 0, Graphics.TOP|Graphics.HCENTER);
        }
    }
    public static void paintSlot(Graphics g, int i, int j, int k, int l, int iii)
    {          
        g.setClip(0,0,128,160);
        
        // The selection bar uses palette row 2, or row 21 while paused or disabled, and is left
        // out on menu level 3.
        if ( iii == bonus2 && (menuLevels[current]!=3) ) 
        {
            g.setColor( (!paused && !disabled) ? palette[2][colorIndex] : palette[21][colorIndex] );
            g.fillRect(i, j, k, l);
        }
            
        drawLines(g, actionTable[iii], i+2, j+0, k-2-2, l-0-0, 0, Graphics.VCENTER|Graphics.HCENTER);
        // Actions 52, 53 and 54 show a check mark when flagBits bit 0, 1 or 2 is set.
        if ( (actionTable[iii] == 52&& (flagBits&1)==1 ) 
                || ( actionTable[iii] ==53 &&  ((flagBits&2)>>1)==1 )
                || actionTable[iii] ==54 && ((flagBits&4)>>2)==1
        )
        {
            int x = i+2+k-2-2;
            // The check mark is pulled back so it stays inside the 128-pixel width.
            if(x+checkImage.getWidth()>128) x=128-checkImage.getWidth();
            // The clip stays narrowed after this call; each painter here resets it to the full
            // screen before drawing.
            g.setClip(x , j+(l-checkImage.getHeight())/2 ,checkImage.getWidth() ,checkImage.getHeight()   );
            g.drawImage(checkImage, x, j+(l-checkImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
        }       
    }
    public static void paintButton(Graphics g, int i, int j, int k, int l, int selected)
    {     
       g.setClip(0,0,128,160);
        // The absolute value of arrowOffset pushes both arrows outward by the same distance
        // whatever its sign.
        g.drawImage(arrowFrames[1], i + k+( (arrowOffset>0) ? arrowOffset : -arrowOffset ), j+(l-arrowFrames[0].getHeight())/2 , Graphics.TOP|Graphics.LEFT);
        g.drawImage(arrowFrames[0], i - arrowFrames[0].getWidth() -( (arrowOffset>0) ? arrowOffset : -arrowOffset ), j+(l-arrowFrames[0].getHeight())/2 , Graphics.TOP|Graphics.LEFT);            
        // The button is built in layers: palette row 4 as the border, row 3 as the face and row 5
        // for two highlight lines.
        g.setColor(palette[4][colorIndex]);
        g.fillRoundRect(i, j, k, l, 2, 2 );
        g.setColor(palette[3][colorIndex]);
        g.fillRoundRect(i+1, j+1, k-2, l-2, 2, 2 );
        g.setColor(palette[5][colorIndex]);
        g.drawLine(i+4, j+2, i+k-4, j+2); g.drawLine(i+2, j+4, i+2, j+l-4);
        drawLines(g, actionTable[selected ], i+2, j+0+(l-lineHeight)/2, k-2-2, l-0-0, 0, Graphics.VCENTER|Graphics.HCENTER);
    }
    
    public static void paintArrow( Graphics g, int i, int j, int k)
    {
        g.setClip(0,0,128,160);
        // k 0 is the upper arrow and 1 the lower. The highlight shows for one frame per scroll
        // event, because its flag is cleared right after drawing.
        if ( ( k == 0 ) ? buttonDown : boardFull )
        {
            // BOTTOM|RIGHT anchoring at (i+w, j+h) puts the image's top-left corner at (i, j).
            g.drawImage( arrowHighlights[k], i + frameImages[k].getWidth(), j + frameImages[k].getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
            if ( k == 0 )
            {
                buttonDown = false;
            }
            else
            {
                boardFull = false;
            }
        }
        else
        {
            g.drawImage( frameImages[k], i + frameImages[k].getWidth(), j + frameImages[k].getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
        }
    }
    // Advances the carousel offset until no empty slot lies within the visible range
    public static void findNextSlot()
    {
        // Starting at -1 means the first pass tests offset 0. Each pass checks fewer steps, so the
        // loop stops by offset bufferLen-1 at the latest.
        carouselIndex = -1;
        boolean flag1;
        do
        {
            ++carouselIndex;
            int l = bonus2;
            flag1 = false;
            for ( int i = 0; i < bufferLen - carouselIndex - 1; ++i )
            {
                l = nextChoice(l);
                if ( actionTable[l] == -1 )
                {
                    flag1 = true;
                    break;
                }
            }
        }
        while ( flag1 );
    }
    
    public static void resetSlots()
    {
        // bufferLen is compared with the choice count only after the first layoutItems(123, 0)
        // call.
        loadEffectImages();
        bonusMode = false;
        layoutItems(123, 0);
        if ( bufferLen < countChoices() )
        { 
            // With more choices than slots, the menu becomes a carousel that starts at offset 0
            // and is laid out again.
            bonusMode = true;
            carouselIndex = 0;
            layoutItems(123, 0);
        }
        else
        {
            bonusMode = false;
            findNextSlot();
        }
        refreshHud();
    }
    
    
    public static void paintMenu(Graphics g)
    {    
        
        int i = 0 ; 
        // The y argument reduces to frame-image height divided by 4; for example, an 8-pixel frame
        // gives 2.
        paintIconSlot(g, 0+2, Math.max(0, ((160-((actionTable2[current]!=-1 )? (lineHeight*2+2+2) : 30)-(160-((actionTable2[current]!=-1 )? (lineHeight*2+2+2) : 30))+frameImages[0].getHeight()/2)/2) ), 128-4, 0+lineHeight*2+2+2 );
        
        int i1 = (actionTable2[current] != -1 ) ? i + 0 + (lineHeight * 2) + 2 + 2 : i + 30;
        // The 160 terms cancel, so top is frameHeight/2/2. With lineHeight 12 and an 8-pixel
        // frame: i1=28, top=2, j1=26 and l1=34.
        int top = Math.max(0, (160 - i1 - (160 - i1) + frameImages[0].getHeight()/2)/2);
        int j1 = 160 - top - (160 - i1) + frameImages[0].getHeight() - frameImages[0].getHeight() + 0;      
        if ( bonusMode )
        {
            int k1 = (128-(frameImages[0].getWidth() ))/2;
            paintArrow(g, k1+0, j1, 0);
        }
        int l1 = 160 - top - (160 - i1) + frameImages[0].getHeight() ;
        // Rows are drawn from y l1, in reverse order in carousel mode, and the returned y places
        // the lower arrow.
        l1 = !bonusMode ? drawRow(g, l1 ) : drawRowReversed(g, l1);        
        if ( bonusMode )
        { 
            int i2 = (128-(frameImages[0].getWidth() ))/2;
            paintArrow(g, i2+0, l1 - 0 , 1);
        }
        // The corners are painted last, so they sit on top of everything else.
        paintCorners(g);
    }
}
