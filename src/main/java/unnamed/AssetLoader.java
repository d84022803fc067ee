/*
 * Loads PNG resources into static image and sprite arrays that the whole program shares, slices
 * some images into sprite frames and caches frame sizes. run loads three groups in turn (cursor,
 * map, game) and skips any group already flagged ready. It yields between images so other threads
 * keep running. isMapLoaded and isGameLoaded expose those flags, while setScreen, loadLevel and
 * unloadLevel swap single images on demand.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AssetLoader implements Runnable {

    /**
     * Holds at most one full-screen image at a time; setScreen replaces it.
     */
    public static Image screenImage;

    public static Image[] mapImages = new Image[14];
    public static Image[] gameImages = new Image[20];
    private static Image[] cursorImages = new Image[2];
    public static Image[] levelImages = new Image[1];

    public static Sprite[] mapSprites = new Sprite[14];
    public static Sprite[] gameSprites = new Sprite[ 20 ];
    public static Sprite[] cursorSprites = new Sprite[2];

    /**
     * Each flag is set only after its whole group is loaded, so run skips finished groups on later
     * calls.
     */
    private static boolean cursorReady = false;
    private static boolean mapReady = false;
    private static boolean gameReady = false;

    public static int sprite11Width;
    public static int cursorSelHeight;
    public static int cursorHeight;
    public static int cursorWidth;
    public static int cursorSelWidth;
    public static int sprite7Width;
    public static int sprite0Width;
    public static int sprite14Width;
    public static int sprite14Height;
    public static int sprite1Height;
    public static int sprite13Height;

    /**
     * Groups load in a fixed order, cursor then map then game, so callers polling isMapLoaded see
     * map assets before game assets.
     */
    public final void run() {
        if(!cursorReady)
        {
            for(int ct = 0; ct < 2; ct++)
            {
                cursorImages[ct] = loadImage((new StringBuffer()).append("/c").append(ct).append(".png").toString());
                Thread.yield();
            }

            // Frame size is the image size divided by the slice counts: a 48 by 48 image cut 3 by
            // 3 gives 16 by 16 frames.
            cursorSprites[0] = createSprite(cursorImages[0], 3, 3);
            cursorSprites[1] = createSprite(cursorImages[1], 3, 1);
            cursorWidth = cursorSprites[0].getWidth();
            cursorHeight = cursorSprites[0].getHeight();
            cursorSelWidth = cursorSprites[1].getWidth();
            cursorSelHeight = cursorSprites[1].getHeight();
            cursorReady = true;
        }
        if(!mapReady)
            loadMapAssets();
        if(!gameReady)
            loadGameAssets();
    }

    /**
     * Runs garbage collection before and after decoding to free memory around each image. Any
     * failure is printed and yields null rather than an exception.
     */
    private static Image loadImage(String resName)
    {
        Image img = null;
        System.gc();
        try
        {
            img = Image.createImage(resName);
        }
        catch(Throwable throwable)
        {
            System.out.println(throwable.toString());
        }
        System.gc();
        return img;
    }

    /**
     * Frame sizes use integer division, so leftover pixels at the right or bottom are dropped. Any
     * exception, including one from a null image, is printed with its arguments and returns null.
     */
    private static Sprite createSprite(Image resImage, int slicesX, int slicesY)
    {
        Sprite out;
        try
        {
            int spriteWidth = resImage.getWidth() / slicesX;
            int spriteHeight = resImage.getHeight() / slicesY;
            out = new Sprite(resImage, spriteWidth, spriteHeight);
        } catch(Exception e)
        {
            out = null;
            System.out.println((new StringBuffer()).append("createSprite failed : ").append(e.toString()).toString());
            System.out.println((new StringBuffer()).append("resImage : ").append(resImage).toString());
            System.out.println((new StringBuffer()).append("slicesX : ").append(slicesX).toString());
            System.out.println((new StringBuffer()).append("slicesY : ").append(slicesY).toString());
        }
        return out;
    }

    public static void setScreen(byte screen)
    {
        // The old image is released and collected before the new one is decoded, so the two are
        // never held together.
        if(screenImage != null)
        {
            screenImage = null;
            System.gc();
        }
        // Screen values other than 0, 1 and 2 leave screenImage null.
        switch(screen)
        {
        case 0:
            screenImage = loadImage("/l.png");
            break;

        case 1:
            screenImage = loadImage("/p.png");
            break;

        case 2:
            screenImage = loadImage("/s.png");
            break;
        }
    }

    private static void loadMapAssets()
    {
        for(int ct = 0; ct < 14; ct++)
        {
            mapImages[ct] = loadImage((new StringBuffer()).append("/m").append(ct).append(".png").toString());
            Thread.yield();
        }

        // Only image 13 becomes a sprite, cut into four frames across; the other map images stay
        // plain images.
        mapSprites[13] = createSprite(mapImages[13], 4, 1);
        sprite13Height = mapSprites[13].getHeight();
        mapReady = true;
    }

    public static boolean isMapLoaded()
    {
        return mapReady;
    }

    private static void loadGameAssets()
    {
        for(int ct = 0; ct < 20; ct++)
        {
            gameImages[ct] = loadImage((new StringBuffer()).append("/g").append(ct).append(".png").toString());
            Thread.yield();
        }

        // Only eight of the twenty images become sprites (indexes 0, 1, 7, 8, 9, 11, 14, 16), each
        // with its own frame grid; the rest stay plain images.
        gameSprites[0] = createSprite(gameImages[0], 3, 1);
        gameSprites[1] = createSprite(gameImages[1], 10, 1);
        gameSprites[7] = createSprite(gameImages[7], 4, 3);
        gameSprites[8] = createSprite(gameImages[8], 10, 1);
        gameSprites[9] = createSprite(gameImages[9], 2, 1);
        gameSprites[11] = createSprite(gameImages[11], 2, 1);
        gameSprites[14] = createSprite(gameImages[14], 3, 2);
        gameSprites[16] = createSprite(gameImages[16], 10, 1);
        sprite11Width = gameSprites[11].getWidth();
        sprite7Width = gameSprites[7].getWidth();
        sprite0Width = gameSprites[0].getWidth();
        sprite1Height = gameSprites[1].getHeight();
        sprite11Width = gameSprites[11].getWidth();
        sprite14Width = gameSprites[14].getWidth();
        sprite14Height = gameSprites[14].getHeight();
        gameReady = true;
    }

    public static boolean isGameLoaded()
    {
        return gameReady;
    }

    /**
     * The loop runs once with ct 0, so level 3 loads "/l3_0.png" into the single slot.
     */
    public static void loadLevel(int level)
    {
        for(int ct = 0; ct <= 0; ct++)
        {
            levelImages[ct] = loadImage((new StringBuffer()).append("/l").append(level).append("_").append(ct).append(".png").toString());
            Thread.yield();
        }

    }

    public static void unloadLevel()
    {
        // Drops the single level image and collects garbage so its memory can be reused before the
        // next level loads.
        for(int ct = 0; ct <= 0; ct++)
        {
            levelImages[ct] = null;
            System.gc();
            Thread.yield();
        }

    }

    /**
     * The flags are static, so constructing any instance makes the next run reload every group
     * into the shared arrays.
     */
    public AssetLoader()
    {
        cursorReady = false;
        mapReady = false;
        gameReady = false;
    }
}
