import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Puzzle screen canvas.
 */
public final class PuzzleCanvas extends Canvas
    implements Runnable
{
    /**
     * Width of the canvas.
     */
    public static int width;

    /**
     * Height of the canvas.
     */
    public static int height;

    /**
     * Width/height of the image.
     */
    public static int size;

    /**
     * Width/height of each tile.
     */
    public static int tile;

    /**
     * Time of last frame in ms since January 1, 1970 GMT.
     */
    public static long lastTime = 0;

    /**
     * Background color.
     */
    public static int bgColor;

    /**
     * Background color once solved.
     */
    public static int solvedColor;

    /**
     * Bar color.
     */
    public static int barColor;

    /**
     * Text color.
     */
    public static int textColor;

    /**
     * Font.
     */
    public static Font font;
    
    /**
     * Bar padding.
     */
    public static int padding;

    /**
     * Font height
     */
    public static int fontHeight;

    /**
     * Bar height
     */
    public static int barHeight;

    /**
     * Number of tiles per row and column.
     */
    public static int grid;

    /**
     * Number of tiles.
     */
    public static int tileCount;

    /**
     * Random number generator.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Pending actions: tile moves and the two bar commands.
     */
    private static final int MOVE_UP = 1, MOVE_DOWN = 2, MOVE_LEFT = 3, MOVE_RIGHT = 4, PENDING_STAR = 5, PENDING_POUND = 6;

    /**
     * Pending action for this frame.
     */
    public static int pending = 0;

    /**
     * True to continue running.
     */
    public static boolean running = true;

    /**
     * States.
     */
    private static final int STATE_MAIN = 0, STATE_SOLVED = 1;

    /**
     * Current state.
     */
    public static int state = STATE_MAIN;

    /**
     * Current frame count for this state.
     */
    public static int frame = 0;

    /**
     * Solved board.
     */
    public static int[][] done;

    /**
     * Current board.
     */
    public static int[][] board;

    /**
     * Current moving tile.
     */
    public static int moving = 0;

    /**
     * Current offset of the moving tile.
     */
    public static int xOffset = 0, yOffset = 0;

    /**
     * Puzzle image.
     */
    public static Image tileImage;

    /**
     * Invoked when screen is shown.
     */
    public final void showNotify()
    {
    }

    /**
     * Invoked when screen is hidden.
     */
    public final void hideNotify()
    {
        // Drops a key pressed before the screen was hidden, so it does not act when the screen
        // returns.
        clearPending();
    }

    /**
     * Init screen and run the main loop.
     */
    public final void run()
    {
        // The grid size comes from the application property. parseInt throws if it is missing or
        // not a number.
        grid = Integer.parseInt(PuzzlePic.instance.getAppProperty("Puzzle-Dimension"));
        tileCount = grid * grid;

        board = new int[grid][grid];
        done = new int[grid][grid];
        
        int count = 1;

        for(int j=0;j<done.length;j++)
        {
            for(int i=0;i<done[j].length;i++)
            {
                // Numbers the solved board 1 to tileCount in row-major order, matching drawTile's
                // mapping.
                done[j][i] = count++;
            }
        }

        // load values
        loadScreenConfig();
        Strings.loadStrings();

        width = getWidth();
        height = getHeight();

        // Nokia devices 176 pixels wide use a fixed height of 208
        if(System.getProperty("microedition.platform") != null &&
           System.getProperty("microedition.platform").startsWith("Nokia") &&
           width == 176)
        {
            height = 208;
        }

        // pick the largest image size that fits above the bar
        size = width >= 240 && height-barHeight >= 240 ? 240 : (width >= 150 && height-barHeight >= 150 ? 150 : (width >= 96 && height-barHeight >= 96 ? 96 : 60));
        // Leftover pixels are not used. For example, 150/4 gives a tile of 37, leaving 2 pixels.
        tile = size/grid;
        
        loadTileImage();
        setState(STATE_MAIN);

        while(running)
        {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime-lastTime;

            // Keeps frames about 66 ms apart, roughly 15 per second. A late frame only yields.
            if(diff < 66)
            {
                try
                {
                    Thread.sleep(66-diff);
                }
                catch (InterruptedException ie)
                {
                }
            }
            else
            {
                Thread.yield();
            }

            // The next frame's wait includes the time spent updating and painting this frame.
            lastTime = System.currentTimeMillis();

            update();
            repaint();
            // Blocks until paint has finished, so the next update never changes the board
            // mid-paint.
            serviceRepaints();
        }
        
        PuzzlePic.instance.quit();        
    }

    /**
     * Load colors, font and bar padding from /screen.txt.
     */
    private static void loadScreenConfig()
    {
        byte[] config = ResourceUtil.readResource("/screen.txt");

        if(config != null)
        {
            // Only the first six characters of each record are read, as hex. For example, "FF8000"
            // gives 0xFF8000.
            bgColor = Integer.valueOf(new String(ResourceUtil.getRecord(0, config)).substring(0,6),16).intValue();
            solvedColor = Integer.valueOf(new String(ResourceUtil.getRecord(1, config)).substring(0,6),16).intValue();
            barColor = Integer.valueOf(new String(ResourceUtil.getRecord(2, config)).substring(0,6),16).intValue();
            textColor = Integer.valueOf(new String(ResourceUtil.getRecord(3, config)).substring(0,6),16).intValue();
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Integer.valueOf(new String(ResourceUtil.getRecord(4, config)).substring(0,6),16).intValue());
            padding = Integer.valueOf(new String(ResourceUtil.getRecord(5, config)).substring(0,6),16).intValue();
            fontHeight = font.getHeight();
            barHeight = fontHeight+(padding*2);
        }
    }

    /**
     * Load the puzzle image for the chosen size.
     */
    private static void loadTileImage()
    {
        // For example, a size of 150 loads "/150.png". If loading fails, tileImage stays null and
        // paint draws nothing.
        String fileName = new StringBuffer("/").append(size).append(".png").toString();

        try
        {
            tileImage = Image.createImage(fileName);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Update state.
     */
    private void update()
    {
        frame++;

        switch(state)
        {
            case STATE_MAIN:
            {
                updateGame();
                break;
            }

            case STATE_SOLVED:
            {
                updateSolved();
                break;
            }
        }

        // Each key press acts in at most one frame.
        clearPending();
    }

    /**
     * Copy the solved board, shuffle it and turn the last tile into the gap, keeping it solvable.
     */
    private void shuffleBoard()
    {
        copyBoard(done, board);
        int swaps = 0;

        for(int j=0;j<board.length;j++)
        {
            for(int i=0;i<board[j].length;i++)
            {
                // The remainder lies between -(grid-1) and grid-1, so the absolute value is always
                // a valid index.
                int y = Math.abs(random.nextInt() % grid);
                int x = Math.abs(random.nextInt() % grid);
                int temp = board[j][i];
                board[j][i] = board[y][x];
                board[y][x] = temp;
                swaps += (y != j || x != i) ? 1 : 0;
            }
        }

        for(int j=0;j<board.length;j++)
        {
            for(int i=0;i<board[j].length;i++)
            {
                // The highest number becomes the gap, so the solved layout leaves the gap in the
                // last cell.
                if(board[j][i] == tileCount)
                {
                    board[j][i] = 0;
                    // Each step that slides the gap home is one more swap.
                    swaps += (grid-1-j)+(grid-1-i);
                }
            }
        }

        // Only a board that an even number of swaps reaches can be slid back into order, so an
        // odd one swaps two tiles of a row without the gap.
        if(swaps % 2 != 0)
        {
            int row = (board[0][0] == 0 || board[0][1] == 0) ? grid-1 : 0;
            int temp = board[row][0];
            board[row][0] = board[row][1];
            board[row][1] = temp;
        }
    }

    /**
     * Copy one board into another of the same size.
     */
    private static void copyBoard(int[][] source, int[][] dest)
    {
        for(int j=0;j<dest.length;j++)
        {
            for(int i=0;i<dest[j].length;i++)
            {
                dest[j][i] = source[j][i];
            }
        }
    }

    /**
     * Update main state.
     */
    private void updateGame()
    {
        // setState resets frame to 0 and update increments it before this runs, so the board is
        // shuffled once on entering this state.
        if(frame == 1)
        {
            shuffleBoard();
        }

        // Bar commands are handled before the sliding check, so they still work during an
        // animation.
        if(pending == PENDING_POUND)
        {
            PuzzlePic.showIntro();
        }
        else if(pending == PENDING_STAR)
        {
            PuzzlePic.showForm();
        }

        if(moving != 0)
        {
            // Halving moves the slide toward zero in both directions. With tile 50 the offsets run
            // 25, 12, 6, 3, 1, 0; from -50 they run -25, -12, -6, -3, -1, 0. Integer division
            // rounds toward zero, so both directions end at zero.
            xOffset = xOffset / 2;
            yOffset = yOffset / 2;

            if(xOffset != 0 || yOffset != 0)
            {
                // While a tile is sliding, move keys in this frame are dropped, because update
                // clears pending afterwards.
                return;
            }
            else
            {
                moving = 0;
            }
        }

        int x = 0;
        int y = 0;

        for( int j=0; j<board.length; j++ )
        {
            for( int i=0; i<board[j].length; i++ )
            {
                if( board[j][i] == 0 )
                {
                    x = i;
                    y = j;
                }
            }
        }

        // Directions name the way a tile moves, not the gap. LEFT pulls the tile on the gap's
        // right into the gap.
        if(pending == MOVE_LEFT)
        {
            if(x < grid-1)
            {
                int temp = board[y][x];
                board[y][x] = board[y][x+1];
                board[y][x+1] = temp;
                moving = board[y][x];
                // The tile now sits in the gap cell but is drawn one tile away from it, at its old
                // cell, and slides in as the offset shrinks.
                xOffset = tile;
            }
        }
        else if(pending == MOVE_RIGHT)
        {
            if(x > 0)
            {
                int temp = board[y][x];
                board[y][x] = board[y][x-1];
                board[y][x-1] = temp;
                moving = board[y][x];
                xOffset = -tile;
            }
        }
        else if(pending == MOVE_UP)
        {
            if(y < grid-1)
            {
                int temp = board[y][x];
                board[y][x] = board[y+1][x];
                board[y+1][x] = temp;
                moving = board[y][x];
                yOffset = tile;
            }
        }
        else if(pending == MOVE_DOWN)
        {
            if(y > 0)
            {
                int temp = board[y][x];
                board[y][x] = board[y-1][x];
                board[y-1][x] = temp;
                moving = board[y][x];
                yOffset = -tile;
            }
        }

        // check if done
        if(moving == 0)
        {
            boolean done = true;

            for(int j=0;j<board.length;j++)
            {
                for(int i=0;i<board[j].length;i++)
                {
                    // The gap counts as a match in any cell, so only the numbered tiles decide
                    // whether the puzzle is solved.
                    if(board[j][i] != PuzzleCanvas.done[j][i] && board[j][i] != 0)
                    {
                        done = false;
                    }
                }
            }

            if(done)
            {
                setState(STATE_SOLVED);
                // Restores the full board, including the last tile, so the finished picture is
                // shown whole.
                copyBoard(PuzzleCanvas.done, board);
            }
        }
    }

    /**
     * Update solved state.
     */
    private void updateSolved()
    {
        if(pending == PENDING_POUND)
        {
            setState(STATE_MAIN);
        }
        else if(pending == PENDING_STAR)
        {
            PuzzlePic.showForm();
        }
    }
    
    /**
     * Paint canvas.
     *
     * @param g Graphics object to paint the image onto.
     */
    public final void paint(Graphics g)
    {
        if(tileImage != null && isShown())
        {
            g.setColor(state == STATE_MAIN ? bgColor : solvedColor);
            g.fillRect(0, 0, width, height);

            // Centres the picture in the area above the bar.
            g.translate(((width-size)/2), ((height-barHeight-size)/2));

            for(int j=0;j<board.length;j++)
            {
                for(int i=0;i<board[j].length;i++)
                {
                    drawTile(g, i, j, board[j][i]);
                }
            }

            // reset clip and translation
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, width, height);

            // draw buttons
            String left = Strings.submitLabel;
            String right = state == STATE_MAIN ? Strings.introTitle : Strings.newGameLabel;

            g.setColor(barColor);
            g.fillRect(0, height-barHeight, width, barHeight);
            g.setColor(textColor);
            g.setFont(font);
            g.drawString(new StringBuffer("*").append(left).toString(), padding, height-fontHeight-padding, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer("#").append(right).toString(), width-padding, height-fontHeight-padding, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draw tile based on destination coordinates.
     *
     * @param g Graphics instance.
     * @param x Destination X coordinate.
     * @param y Destination Y coordinate.
     * @param number Tile number, 0 for the gap.
     */
    private static void drawTile(Graphics g, int x, int y, int number)
    {
        int px = x*tile;
        int py = y*tile;
        // Maps a tile number to its column and row in the source image, counting from 1 in
        // row-major order. With grid 3, number 6 gives column 2, row 1, and number 4 gives column
        // 0, row 1. The gap, 0, gives row -1, so the image is drawn below its cell and the cell
        // shows only background.
        int tx = ((number % grid) == 0 ? grid : (number % grid))-1;
        int ty = ((number-(number % grid)) / grid)-(number % grid == 0 ? 1 : 0);

        if(moving == number)
        {
            // The moving tile's clip moves with the offset, so the tile slides smoothly instead of
            // being cut off at its destination cell.
            g.setClip(px+xOffset, py+yOffset, tile, tile);
            g.drawImage(tileImage, px-tx*tile+xOffset, py-ty*tile+yOffset, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setClip(px, py, tile, tile);
            g.drawImage(tileImage, px-tx*tile, py-ty*tile, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Invoked on key events.
     *
     * @param key Key code.
     */
    public final void keyPressed(int key)
    {
        switch(key)
        {
            // These are device soft-key codes: the right soft key behaves like pound and the left
            // like star.
            case -22:
            case -7:
            case 22:
            case Canvas.KEY_POUND:
            {
                pending = PENDING_POUND;
                break;
            }

            case -21:
            case -6:
            case 21:
            case Canvas.KEY_STAR:
            {
                pending = PENDING_STAR;
                break;
            }
        }

        // This is checked after the soft keys, so a key that also maps to a game action ends up as
        // a move.
        switch(getGameAction(key))
        {
            case Canvas.UP:
            {
                pending = MOVE_UP;
                break;
            }

            case Canvas.LEFT:
            {
                pending = MOVE_LEFT;
                break;
            }

            case Canvas.RIGHT:
            {
                pending = MOVE_RIGHT;
                break;
            }

            case Canvas.DOWN:
            {
                pending = MOVE_DOWN;
                break;
            }
        }
    }

    /**
     * Invoked on key events.
     *
     * @param key Key code.
     */
    public final void keyReleased(int key)
    {
    }

    /**
     * Switch to a new state.
     */
    private void setState(int value)
    {
        System.gc();
        state = value;
        // Resetting frame makes STATE_MAIN shuffle again on its next update.
        frame = 0;
        clearPending();
    }

    /**
     * Clear pending action.
     */
    public static void clearPending()
    {
        pending = 0;
    }
}
