import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordEnumeration;

/**
 * The canvas, the world and the main loop. Positions are fixed point with 10 fraction bits and a
 * tile is 16 px (16384); the play view is 240x264 px.
 */
final class GameWorld extends Canvas implements Runnable {
    /** Milliseconds per tick. */
    static final int TICK_MS = 60;

    static GameWorld instance;
    private static volatile boolean running;
    private static volatile boolean paused;
    private static int heldKeys;
    private static int pressedLatch;
    private static final ClipState clip = new ClipState();

    // Map: collision codes and the graphic tile layer, row-major, mapWidth tiles wide.
    static int mapWidth;
    static int mapHeight;
    static byte[] tiles;
    static byte[][] tileRows;
    static int cameraX;
    static int cameraY;
    static int cameraMaxX;
    static int cameraMaxY;
    static int cameraShake;
    static long tickCount;
    static int inputMask;
    static int prevInputMask;
    static Random random = new Random();

    static SpriteData[] spriteData;
    static Image[] atlases = new Image[50];
    private static Image tileImage;

    static Actor[] actors;
    static int actorCount;
    private static int levelActorCount;
    static Actor[] units;
    static int unitCount;
    static Actor[] props;
    static int propCount;
    static Actor[] playerSlots;
    static int barrierCount;
    static Actor[] hud;
    static Actor player;
    static Actor playerActor;
    static Actor mainActor;
    static Actor cornerIcon;
    static Actor cachedBoss;
    static Actor cachedAlarm;
    static Actor cachedCutscene;
    static byte[] teamIds;
    static int[] reachableFlags = new int[6];
    static byte[] unitTypes = new byte[0];
    static int[] unitTimers = new int[0];
    /** The roadside scenery of the lane chase (block 12): sprite, atlas and map y (px) of each unitTimers entry. */
    private static int[] scenerySprite = new int[0];
    private static int[] sceneryAtlas = new int[0];
    private static int[] sceneryY = new int[0];

    static boolean arenaLocked;
    static int arenaLeft;
    static int arenaRight;
    static boolean hasLevelWall;
    static boolean practiceMode;
    static boolean resetRequested;
    static boolean levelComplete;
    static boolean levelActive;
    static boolean isTwoPlayer;
    static boolean hasAltLayout;
    static boolean hardMode;
    static boolean roundOver;
    static boolean timerStarted;
    static int score;
    static int roundBonus;
    static int stageIndex;
    static int currentLevel;
    static int ambientColor;
    static int isPlayerFocus;
    static int pendingBonus;
    static int spawnCounter;
    /** The level startRound asked for, loaded after the tick; -1 for none. */
    private static int nextLevel = -1;
    /** Whether that level follows a won round. */
    private static boolean advancing;
    /** The score the HUD shows, taken by refreshScores. */
    static int shownScore;
    /** The record store that keeps the game from one run to the next (see save). */
    static final String SAVE_STORE = "save";

    static final ScreenEffects effects = new ScreenEffects();
    static final SoundPlayer soundPlayer = new SoundPlayer();

    GameWorld(MIDlet m) {
        instance = this;
        setFullScreenMode(true);
        // The first level loads here; restore then loads the saved level over it if a save exists.
        startLevel();
        restore();
        running = true;
    }

    static void pause() {
        paused = true;
    }

    /** The MIDlet is destroyed: the game is saved and the thread stops. */
    static void shutdown() {
        // Saved while the world is still whole, before the loop stops and releases resources.
        save();
        running = false;
    }

    protected void showNotify() {
        paused = false;
    }

    protected void hideNotify() {
        paused = true;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                tick();
                repaint();
                serviceRepaints();
            }
            // The loop aims at one tick per 60 ms and sleeps at least 5 ms even when the tick ran
            // over, so the thread always yields.
            long rest = TICK_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop like shutdown does.
                running = false;
            }
        }
        // Actor.releaseResources waits on the same class lock that tick and paint hold, so it
        // never runs in the middle of a frame.
        synchronized (GameWorld.class) {
            Actor.releaseResources();
        }
    }

    /** One step of the world: input, actors, the per-tick statics, removal and the camera. */
    static synchronized void tick() {
        // inputMask is what is held now. prevInputMask is every key pressed since the last tick,
        // so a tap released before the tick still counts once. Clearing the latch reports each
        // press in one tick only.
        inputMask = heldKeys;
        prevInputMask = pressedLatch;
        pressedLatch = 0;
        tickCount++;
        // actorCount is read on every pass, so actors that addActor appends during an update are
        // updated in this same tick.
        for (int i = 0; i < actorCount; i++) {
            actors[i].update();
        }
        Actor.updatePursuer();
        Actor.updateChaseOverlay();
        if (cornerIcon != null) cornerIcon.updateAnim();
        hud[1].update();
        // Runs before the level switch and the camera, so a new level starts with no leftover
        // runtime actors and the camera clamps to the new map's bounds.
        removeDying();
        if (nextLevel >= 0) startLevel();
        moveCamera();
        if (cameraShake > 0) {
            // A heavy blow jolts the view down by cameraShake / 4096 px, which then eases back.
            effects.adjust(0, cameraShake >> 12);
            cameraShake = 0;
        }
        effects.tick();
        // After the camera, so paint uses this tick's order.
        Actor.refreshDrawOrder();
    }

    /**
     * Actors added at run time are dropped once dying; level actors keep their index, since
     * stats and scripts store it, and are only hidden.
     */
    private static void removeDying() {
        // Runtime actors are packed down in order from levelActorCount; the freed tail is nulled
        // so dropped actors are not kept reachable.
        int n = levelActorCount;
        for (int i = levelActorCount; i < actorCount; i++) {
            if (!actors[i].isDying) actors[n++] = actors[i];
        }
        for (int i = n; i < actorCount; i++) actors[i] = null;
        actorCount = n;
        for (int i = 0; i < levelActorCount; i++) {
            // 0x300 is hidden and inert (the block 11 bits), so the slot stays but the actor
            // neither draws nor acts.
            if (actors[i].isDying) actors[i].flags |= 0x300;
        }
        // A beaten arena fighter frees its slot, so the arena (kind 115) sends the next one.
        if (Actor.leftFighter != null && Actor.leftFighter.isDying) Actor.leftFighter = null;
        if (Actor.rightFighter != null && Actor.rightFighter.isDying) Actor.rightFighter = null;
    }

    private static void moveCamera() {
        if (player == null) return;
        // Puts the player 120 px from the left (mid view) and 176 px from the top of the 264 px
        // view.
        int x = player.posX - (120 << 10);
        int y = player.posY - (176 << 10);
        if (Actor.scriptIndex >= 0 && Actor.cameraGoalX >= 0) {
            // A script's camera pan (opcode 4): the view's top-left glides to the target, 8 px a tick.
            x = cameraX + Math.max(-8192, Math.min(8192, Actor.cameraGoalX - cameraX));
            y = cameraY + Math.max(-8192, Math.min(8192, Actor.cameraGoalY - cameraY));
        }
        int minX = 0;
        int maxX = cameraMaxX;
        if (arenaLocked) {
            minX = arenaLeft << 10;
            // The right bound is the arena's right edge less the view width. If the arena is
            // narrower than 240 px, max puts the view at arenaLeft.
            maxX = (arenaRight - 240) << 10;
        }
        cameraX = Math.max(minX, Math.min(x, maxX));
        cameraY = Math.max(0, Math.min(y, cameraMaxY));
    }

    protected void paint(Graphics g) {
        synchronized (GameWorld.class) {
            clip.readClip(g);
            clip.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Until the first draw order exists, only the black screen is drawn.
            if (Actor.visibleOrder == null) return;
            clip.setClip(0, 0, 240, 264);
            g.translate(effects.offsetX, effects.offsetY);
            g.setColor(ambientColor);
            g.fillRect(0, 0, 240, 264);
            // Fixed point to tile: >> 14 is >> 10 for px, then / 16.
            int c0 = cameraX >> 14;
            int r0 = cameraY >> 14;
            // 18 rows and 16 columns cover the 264x240 view even when it sits partway into a tile.
            for (int r = r0; r <= r0 + 17 && r < mapHeight; r++) {
                for (int c = c0; c <= c0 + 15 && c < mapWidth; c++) {
                    drawTile(g, tileRows[0][r * mapWidth + c], (c << 4) - (cameraX >> 10), (r << 4) - (cameraY >> 10));
                }
            }
            drawScenery();
            // Layer by layer (the actors' depth, low first: scenery and crates above the player's
            // layer hide it, the searchlight's marker is on top), each layer in y order.
            for (int layer = Integer.MIN_VALUE; layer != Integer.MAX_VALUE;) {
                int next = Integer.MAX_VALUE;
                for (int k = 0; k < Actor.visibleCount; k++) {
                    int i = Actor.visibleOrder[k];
                    if (i >= actorCount) continue;
                    if (actors[i].depth == layer) actors[i].render(clip);
                    else if (actors[i].depth > layer && actors[i].depth < next) next = actors[i].depth;
                }
                layer = next;
            }
            // The translate is undone before the HUD, so screen shake never moves it.
            g.translate(-effects.offsetX, -effects.offsetY);
            clip.setClip(0, 0, 240, 264);
            effects.draw(g);
            if (cornerIcon != null) cornerIcon.drawAtScreen(clip);
            Actor.drawHud(clip);
            hud[1].drawAtScreen(clip);
        }
    }

    /**
     * The roadside scenery of the lane chase: unitTimers holds each piece's screen x in px
     * (Actor.updateChaseOverlay moves it 24 px a tick while the chase runs and wraps it by the map
     * width).
     */
    private static void drawScenery() {
        for (int i = 0; i < scenerySprite.length; i++) {
            // Pieces at 240 px or more are right of the view and not drawn.
            if (unitTimers[i] >= 240) continue;
            SpriteData sd = spriteData[scenerySprite[i]];
            // All pieces may share one SpriteData, so its link and atlas are set again for each
            // one.
            sd.currentLink = 0;
            sd.atlasIndex = sceneryAtlas[i];
            sd.drawFrame(clip, 0, 0, unitTimers[i], sceneryY[i] - (cameraY >> 10), 0);
        }
    }

    /** Draws graphic tile {@code tile} of the tile sheet (16 px tiles in one row) at screen x, y. */
    static void drawTile(Graphics g, int tile, int x, int y) {
        // The map byte is signed; masking gives tiles 0 to 255, and 0 is empty.
        tile &= 0xFF;
        if (tile == 0 || tileImage == null) return;
        // For example, a 160 px sheet holds 10 tiles, so tile 13 is taken from x 48.
        g.drawRegion(tileImage, (tile % (tileImage.getWidth() >> 4)) << 4, 0, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The HUD: hit points, energy and score; while a script runs, the letterbox bars. */
    static void drawOverlay(Graphics g, int offset, boolean b, boolean hint) {
        if (offset > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, offset);
            g.fillRect(0, 264 - offset, 240, offset);
        }
        g.setColor(0x202020);
        g.fillRect(0, 264, 240, 36);
        g.setColor(0xE03030);
        // A full bar is 100 px. For example, 150 of 200 hit points draws 75 px, and negative
        // values draw nothing.
        g.fillRect(4, 270, Math.max(0, Math.min(Actor.hitPoints, 200)) * 100 / 200, 6);
        g.setColor(0x30A0E0);
        g.fillRect(4, 280, Math.max(0, Math.min(Actor.energy, 180)) * 100 / 180, 6);
        g.setColor(0xFFFFFF);
        g.drawString(Integer.toString(shownScore), 236, 268, Graphics.TOP | Graphics.RIGHT);
        if (hint) g.drawString(">>", 236, 284, Graphics.TOP | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        heldKeys |= bit;
        pressedLatch |= bit;
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    /**
     * Digit d is bit 1 << d; the arrows and FIRE share the bits of 2, 8, 4, 6 and 5; # is the
     * special power (0x800) and * or a soft key skips a script (0x4000).
     */
    private int keyBit(int keyCode) {
        // The MIDP digit key codes are consecutive, so KEY_NUM0 + d maps to bit d.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << (keyCode - KEY_NUM0);
        if (keyCode == KEY_POUND) return 0x800;
        if (keyCode == KEY_STAR) return 0x4000;
        int action = 0;
        try {
            // getGameAction throws for a code that is not a key; that counts as no action.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            // Each arrow sets its digit's bit plus a bit no digit sets (UP: bit 2 and 0x400000).
            case UP: return 0x400004;
            case DOWN: return 0x1000100;
            case LEFT: return 0x40010;
            case RIGHT: return 0x100040;
            case FIRE: return 0x10020;
            // Any other negative code skips a script; an unmapped positive code sets no bit.
            default: return keyCode < 0 ? 0x4000 : 0;
        }
    }

    static short readShort(byte[] b, int off) {
        // Little-endian and signed: 0x34, 0x12 gives 0x1234; 0xFF, 0xFF gives -1.
        return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
    }

    static short readByte(byte[] b, int off) {
        return (short) (b[off] & 0xFF);
    }

    static int readInt(byte[] b, int off) {
        // Little-endian; the top byte needs no mask because the shift by 24 drops its sign bits.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    static int tileIndex(int x, int y) {
        return (y >> 14) * mapWidth + (x >> 14);
    }

    /** Collision code of a map cell; off the map counts as wall (1). */
    static byte tileAt(int index) {
        return index < 0 || index >= mapWidth * mapHeight ? 1 : tiles[index];
    }

    static byte tileAt(int x, int y) {
        // A column past the width would wrap into the next row's index, so it is caught here. A y
        // below the map falls to the index check.
        return x < 0 || y < 0 || (x >> 14) >= mapWidth ? 1 : tileAt(tileIndex(x, y));
    }

    static boolean rectsOverlap(int[] a, int[] b) {
        // Rectangles are {left, top, right, bottom}; rectangles that only touch do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** True when no wall stands in the span x1..x2 at the row of y (mode) or the row above. */
    static boolean isClear(int x1, int x2, int y, boolean mode) {
        if (x1 > x2) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        // Checks every tile column from x1 to x2 inclusive, in one row.
        int row = mode ? y : y - 16384;
        for (int x = x1 >> 14; x <= x2 >> 14; x++) {
            if (tileAt(x << 14, row) == 1) return false;
        }
        return true;
    }

    static void addActor(Actor a) {
        if (actorCount == actors.length) {
            Actor[] grown = new Actor[actors.length * 2];
            System.arraycopy(actors, 0, grown, 0, actorCount);
            actors = grown;
        }
        actors[actorCount++] = a;
        list(a);
    }

    /**
     * Puts an actor in the lists the scans read: people and items in units; the objects that take
     * hits (items too) in props. Every actor gets at least the 17 stats of a person, since the
     * scans for targets read stats[0], [2] and [11] of any actor in reach and measureGap writes
     * its stats[13].
     */
    private static void list(Actor a) {
        // Existing stats are copied, so a short array grows without losing values.
        if (a.stats == null || a.stats.length < 17) {
            int[] stats = new int[17];
            if (a.stats != null) System.arraycopy(a.stats, 0, stats, 0, a.stats.length);
            a.stats = stats;
        }
        int kind = a.unitType;
        // Kind 21 goes in both lists.
        if (kind == 0 || kind == 50 || kind == 21) units = append(units, unitCount++, a);
        if (kind == 10 || kind == 11 || kind == 16 || kind == 21 || kind == 31 || kind == 97) props = append(props, propCount++, a);
    }

    private static Actor[] append(Actor[] list, int count, Actor a) {
        if (count == list.length) {
            // count * 2 + 1 lets an empty array grow (0 to 1). The caller must keep the returned
            // array.
            Actor[] grown = new Actor[count * 2 + 1];
            System.arraycopy(list, 0, grown, 0, count);
            list = grown;
        }
        list[count] = a;
        return list;
    }

    /** The player of trigger 100: the level's kind-0 actor, which the level data places at the start. */
    static Actor createPlayer() {
        return player;
    }

    /**
     * Loads the level: map, sprites, atlases and actors ({@code /levelN.txt}, whitespace-separated
     * integers). Actor.initLevel calls it first.
     */
    static void initWorld(boolean fresh) {
        spriteData = loadSprites("/sprites.bin");
        for (int i = 0; i < atlases.length; i++) atlases[i] = loadImage("/atlas" + i + ".png");
        // A missing atlas falls back to atlas 0, so no atlas slot is null unless atlas 0 is
        // missing too.
        for (int i = 0; i < atlases.length; i++) if (atlases[i] == null) atlases[i] = atlases[0];
        Actor.spriteImages = atlases;
        tileImage = loadImage("/tiles.png");
        int[] v = readInts("/level" + currentLevel + ".txt");
        int p = 0;
        mapWidth = v[p++];
        mapHeight = v[p++];
        tiles = new byte[mapWidth * mapHeight];
        tileRows = new byte[1][mapWidth * mapHeight];
        for (int i = 0; i < tiles.length; i++) tileRows[0][i] = tiles[i] = (byte) v[p++];
        // For example, a 40-tile map is 640 px, giving 400 px of scroll (400 << 10). A map no
        // wider than the view gives 0.
        cameraMaxX = Math.max(0, mapWidth * 16 - 240) << 10;
        cameraMaxY = Math.max(0, mapHeight * 16 - 264) << 10;
        int count = v[p++];
        // The key-hint icon (kind 109 shows it); then the level actors' ids, which scripts name,
        // are their indexes in the level file.
        Actor.hintIcon = new Actor(20, 0, 0, 14, 16, 4);
        Actor.uniqueIdCounter = 0;
        // 32 spare slots take runtime actors before addActor must grow the array.
        actors = new Actor[count + 32];
        units = new Actor[8];
        props = new Actor[8];
        actorCount = unitCount = propCount = 0;
        player = null;
        mainActor = null;
        playerSlots = new Actor[0];
        barrierCount = 0;
        unitTypes = new byte[0];
        unitTimers = new int[0];
        scenerySprite = sceneryAtlas = sceneryY = new int[0];
        Actor.leftRopeEnemy = Actor.rightRopeEnemy = null;
        Actor.partnerUnit = null;
        Actor.ownerId = 0xFF;
        // practice mode (a boss fought without end, which never gives up) is not a level's: no menu
        // of this game starts it
        practiceMode = false;
        for (int i = 0; i < count; i++) {
            int kind = v[p++];
            // Per actor: kind, x and y in px, three more constructor values, a stat count n, then
            // n stats.
            Actor a = new Actor(kind, v[p++] << 10, v[p++] << 10, v[p++], v[p++], v[p++]);
            int n = v[p++];
            // The constructor's stats are replaced only when too short; stats past n keep their
            // constructor values.
            if (n > 0 && (a.stats == null || a.stats.length < n)) a.stats = new int[n];
            for (int s = 0; s < n; s++) a.stats[s] = v[p++];
            // The searchlight (its marker) stays hidden and still until the ending scene starts it.
            if (kind == 96) a.flags |= 0x300;
            actors[actorCount++] = a;
            if (kind == 0 && player == null) player = a;
            if (kind == 1 && mainActor == null) mainActor = a;
            list(a);
        }
        // Everything below this index came from the level file. removeDying never drops those
        // actors and save writes only them. The rope enemies of block 13 come after it.
        levelActorCount = actorCount;
        // A level with a vehicle is the lane chase: its player rides inert (trigger 102), so the
        // trigger that ends the chase (Actor.clearTransient) sets it going again and wins the round.
        resetRequested = mainActor != null;
        // Each block is an id, a length n and n values. p moves on by n whatever the id, so
        // unknown ids are skipped.
        for (int b = v[p++]; b > 0; b--) {
            int id = v[p++];
            int n = v[p++];
            loadBlock(id, v, p, n);
            p += n;
        }
        Actor.player = player;
        // Grown to unitCount, keeping the entries block 12 filled.
        if (unitTypes.length < unitCount) {
            // Actor.updateChaseOverlay walks unitCount entries of unitTypes while the chase runs.
            byte[] types = new byte[unitCount];
            System.arraycopy(unitTypes, 0, types, 0, unitTypes.length);
            int[] timers = new int[unitCount];
            System.arraycopy(unitTimers, 0, timers, 0, unitTimers.length);
            unitTypes = types;
            unitTimers = timers;
        }
        // hud[1] is the weapon display in the HUD strip (kind 200): it shows the weapon class
        hud = new Actor[2];
        hud[1] = new Actor(200, 120 << 10, 292 << 10, 9, 12, 0);
        hud[1].stats[1] = hud[1].stats[2] = Actor.weaponClass;
        hud[1].setAnim(1 + (Actor.weaponClass << 1));
        teamIds = new byte[8];
    }

    /** A data block of the level file: block id, then n values from v[p]. */
    private static void loadBlock(int id, int[] v, int p, int n) {
        switch (id) {
            case 30:
                // the partner (Actor.partnerUnit): the index of its actor in the level
                Actor.partnerUnit = actors[v[p]];
                break;
            case 31:
                // the script (kind 107 stats[3]) a boss's lethal hit resumes instead of its death
                Actor.ownerId = (short) v[p];
                break;
            case 10:
                // The lane warnings of the lane chase: n actor indexes, one a lane (Actor.initLevel
                // puts them on the lanes when there are at least three).
                playerSlots = new Actor[n];
                for (int i = 0; i < n; i++) playerSlots[i] = actors[v[p + i]];
                barrierCount = n;
                break;
            case 11:
                // Flags of level actors: pairs of actor index and the flag bits to set (0x100
                // hidden, 0x200 inert, 0x1000 ignored by the lane collisions).
                for (int i = 0; i + 1 < n; i += 2) actors[v[p + i]].flags |= v[p + i + 1];
                break;
            case 12: {
                // Roadside scenery of the lane chase: per piece its type (10, 12 or 14 scroll),
                // sprite, atlas, screen x and map y in px.
                int count = n / 5;
                // updateChaseOverlay walks unitCount entries, so the tables are never shorter than
                // that even with fewer scenery pieces.
                int size = Math.max(count, unitCount);
                unitTypes = new byte[size];
                unitTimers = new int[size];
                scenerySprite = new int[count];
                sceneryAtlas = new int[count];
                sceneryY = new int[count];
                for (int i = 0; i < count; i++) {
                    unitTypes[i] = (byte) v[p + i * 5];
                    scenerySprite[i] = v[p + i * 5 + 1];
                    sceneryAtlas[i] = v[p + i * 5 + 2];
                    unitTimers[i] = v[p + i * 5 + 3];
                    sceneryY[i] = v[p + i * 5 + 4];
                }
                break;
            }
            case 13: {
                // The rope scene: the box x, y, w, h in px (the middle rope hangs at its centre
                // column, the ropes from its bottom edge), then the x where the two rope enemies
                // start (spawnUnit: left rope, right rope).
                Actor.setViewBounds(v[p] << 10, v[p + 1] << 10, v[p + 2], v[p + 3]);
                // Added after levelActorCount, so they are runtime actors: removed once dying and
                // never saved.
                addActor(Actor.leftRopeEnemy = Actor.spawnUnit(true, v[p + 4] << 10));
                addActor(Actor.rightRopeEnemy = Actor.spawnUnit(false, v[p + 4] << 10));
                break;
            }
            case 1: {
                // Cutscene scripts (kind 107): the step count of each script; sizes the tables.
                Actor.scriptLengths = new short[n];
                Actor.scriptEndUnits = new short[n];
                Actor.scriptCommands = new int[n][][];
                Actor.scriptTargetX = new int[n][];
                Actor.scriptTargetY = new int[n][];
                for (int i = 0; i < n; i++) {
                    Actor.scriptLengths[i] = (short) v[p + i];
                    Actor.scriptEndUnits[i] = 255;
                    Actor.scriptCommands[i] = new int[0][];
                }
                break;
            }
            case 2:
                // The unit each script releases at its end (255: none).
                for (int i = 0; i < n; i++) Actor.scriptEndUnits[i] = (short) v[p + i];
                break;
            case 3: {
                // One script's commands: the script index, then six values a command: opcode,
                // step, event id, unit id, target index, second unit id.
                int[][] commands = new int[(n - 1) / 6][6];
                for (int i = 0; i < commands.length; i++) System.arraycopy(v, p + 1 + 6 * i, commands[i], 0, 6);
                Actor.scriptCommands[v[p]] = commands;
                break;
            }
            case 4:
            case 5: {
                // One script's targets: the script index, then x (4) or y (5) in pixels.
                int[] row = new int[n - 1];
                for (int i = 0; i < row.length; i++) row[i] = v[p + 1 + i] << 10;
                if (id == 4) Actor.scriptTargetX[v[p]] = row;
                else Actor.scriptTargetY[v[p]] = row;
                break;
            }
            default:
                break;
        }
    }

    private static SpriteData[] loadSprites(String name) {
        byte[] data = readResource(name);
        SpriteData[] list = new SpriteData[readShort(data, 0)];
        for (int i = 0; i < list.length; i++) {
            list[i] = new SpriteData();
            list[i].readFrom(data, readInt(data, 2 + 4 * i));
        }
        return list;
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] readInts(String name) {
        byte[] data = readResource(name);
        // A number takes at least one byte plus a separator, so there are never more numbers than
        // this. Unused slots stay 0.
        int[] values = new int[data.length / 2 + 1];
        int n = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '#') {
                while (i < data.length && data[i] != '\n') i++;
            } else if (data[i] == '-' || (data[i] >= '0' && data[i] <= '9')) {
                boolean neg = data[i] == '-';
                if (neg) i++;
                int value = 0;
                while (i < data.length && data[i] >= '0' && data[i] <= '9') value = value * 10 + data[i++] - '0';
                values[n++] = neg ? -value : value;
            }
        }
        return values;
    }

    static byte[] readResource(String name) {
        try {
            InputStream in = GameWorld.class.getResourceAsStream(name);
            byte[] buf = new byte[4096];
            int n = 0;
            int r;
            // After each growth there is room again, so read is never asked for 0 bytes.
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                if (n == buf.length) {
                    byte[] grown = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, grown, 0, n);
                    buf = grown;
                }
            }
            in.close();
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        } catch (Exception e) {
            // A missing resource (a null stream) and any read failure both end up here.
            throw new RuntimeException("missing resource " + name);
        }
    }

    /** Plays the ids in turn (sounds; param is their length in ms). */
    static void runEvents(int[] ids, int param, boolean flag) {
        for (int i = 0; i < ids.length; i++) soundPlayer.play(ids[i]);
    }

    /** The round's jingle: 0x8001 when it is won, 0x8002 when it is lost. */
    static void postEvent(int id) {
        soundPlayer.play(id);
    }

    /** Loads level nextLevel (or currentLevel) and starts its round. */
    private static void startLevel() {
        if (nextLevel >= 0) {
            // The stage counts up only after a won round and starts again at 0 when play wraps to
            // level 0.
            if (advancing) stageIndex = nextLevel == 0 ? 0 : stageIndex + 1;
            currentLevel = nextLevel;
        }
        nextLevel = -1;
        advancing = false;
        Actor.initLevel();
        Actor.computePlayerSkill();
        Actor.resetTurnState();
        roundOver = false;
        ambientColor = 0;
        // Nothing of the last round's scripts, hint box, arena, window or chase on foot goes on.
        arenaLocked = false;
        hasLevelWall = false;
        Actor.scriptIndex = -1;
        Actor.currentRow = 0;
        Actor.activeHint = null;
        Actor.autoPlay = false;
        Actor.runPursuer = null;
        Actor.leftFighter = null;
        Actor.rightFighter = null;
        Actor.lives = 0;
        // The ending scene's state (running, over) belongs to the play of the level that set it.
        Actor.endingSceneActive = false;
        Actor.endingSceneOver = false;
        levelComplete = false;
        levelActive = true;
        Actor.currentState = -1;
        if (player != null) player.enterState(0);
        refreshScores();
    }

    /**
     * Ends the round after its transition: code 15 plays the lost round again; 6 and 14 (hard
     * mode) go on to the next level, which checkEnd may still change. The level loads after the
     * tick, so the caller still sees the finished level's currentLevel and stageIndex.
     */
    static void startRound(int code, int p, boolean f) {
        advancing = code != 15;
        // Any code but 15 moves on one level; checkEnd must come after this, since it reads
        // nextLevel.
        nextLevel = advancing ? currentLevel + 1 : currentLevel;
    }

    /** Second tick of the round transition: the round is won (cleared) or lost. */
    static void prepareRound(boolean cleared) {
        roundOver = cleared;
    }

    /** After the last level the first comes again, and the stages count from the start. */
    static void checkEnd() {
        // A next level with no file means the last one was played, so play wraps to level 0.
        if (advancing && GameWorld.class.getResourceAsStream("/level" + nextLevel + ".txt") == null) nextLevel = 0;
    }

    /** Stops the screen effects of the round that ends. */
    static void clearEffects() {
        effects.shake(0);
        effects.start(0, 0);
    }

    /** The weapon display (hud[1]) changed: draw again. */
    static void refreshDisplay() {
        if (instance != null) instance.repaint();
    }

    /** Takes the score into the HUD. */
    static void refreshScores() {
        shownScore = score;
    }

    /** The lane chase or the forced run has started: the camera catches up at once. */
    static void refreshLayout() {
        moveCamera();
    }

    /** The overlay (script letterbox, ammo) changed: draw it again. */
    static void advance() {
        if (instance != null) instance.repaint();
    }

    /**
     * Before the ending scene: its marker (Actor.searchlightMarker) is the level's searchlight,
     * kind 96, and the icon at the top left (cornerIcon) shows it, as trigger 100 makes it.
     */
    static void prepareBossScene() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].unitType == 96) {
                Actor.searchlightMarker = actors[i];
                break;
            }
        }
        // Made once; a later call keeps the icon that is already there.
        if (cornerIcon == null) (cornerIcon = new Actor(15, 8192, 8192, 14, 16, 0)).setAnim(16);
    }

    /** The ending scene runs: levelComplete until the level is played again (a save keeps it). */
    static void startBossScene() {
        levelComplete = true;
        levelActive = false;
    }

    /**
     * Saves the game in the record store: the level number (2 bytes), then the record of each of
     * the level's actors (Actor.serialize: id, kind, flags and the kind's tail).
     */
    static synchronized void save() {
        if (actors == null) return;
        // Room for 16 bytes a level actor after the 2-byte level number.
        byte[] data = new byte[2 + levelActorCount * 16];
        // Little-endian, as readShort reads it back: levels up to 32767 survive a save.
        data[0] = (byte) currentLevel;
        data[1] = (byte) (currentLevel >> 8);
        int n = 2;
        for (int i = 0; i < levelActorCount; i++) n += actors[i].serialize(data, n);
        // The store is deleted first, so it holds just the one record that restore reads.
        deleteSave();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SAVE_STORE, true);
            store.addRecord(data, 0, n);
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /**
     * Restores the last save, if there is one: loads its level afresh and reads each record onto
     * the level's actor with the same id (Actor.load with restore set). A searchlight saved while
     * the ending scene ran goes on from where it was. Returns whether a save was read.
     */
    static synchronized boolean restore() {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SAVE_STORE, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) data = records.nextRecord();
        } catch (Exception e) {
        } finally {
            close(store);
        }
        if (data == null || data.length < 2) return false;
        // A save naming a level with no file is ignored and the current level stays.
        if (GameWorld.class.getResourceAsStream("/level" + readShort(data, 0) + ".txt") == null) return false;
        currentLevel = readShort(data, 0);
        // nextLevel is -1 here, so startLevel loads currentLevel afresh before the records are
        // laid on it.
        startLevel();
        int y = 0;
        // A record is the id (2 bytes), the kind (1 byte) and the kind's tail; fewer than 7 bytes
        // left ends the walk.
        for (int p = 2; p + 7 <= data.length;) {
            int id = readShort(data, p);
            Actor a = null;
            for (int i = 0; i < levelActorCount && a == null; i++) {
                // The kind is stored as one byte, so it is compared as a signed byte.
                if (actors[i].uniqueId == id && (byte) actors[i].unitType == data[p + 2]) a = actors[i];
            }
            // A record that matches no actor ends the restore: its length is not known.
            if (a == null) break;
            // Bytes 9 and 10 of the player's record are its y, kept for the rope-scene test below.
            if (a == player) y = readShort(data, p + 9);
            // Moves past the 3-byte header plus however many bytes load read.
            p += 3 + a.load(data, p + 3, true);
        }
        // The lane chase (a vehicle) and the rope scene (rope enemies) run in static fields and in
        // actors that no record holds: saved in the chase, or above the foot of the ropes, the
        // level starts again, as after a death.
        if (mainActor != null || Actor.leftRopeEnemy != null && y < Actor.groundY + Actor.trackHeight) startLevel();
        // Trigger 100, at the player's start, fired before the save and its flag keeps it from
        // firing again: what it sets, a new start of the game has from here.
        playerActor = createPlayer();
        (cornerIcon = new Actor(15, 8192, 8192, 14, 16, 0)).setAnim(20);
        if (levelComplete) {
            prepareBossScene();
            Actor.endingSceneActive = true;
            startBossScene();
        }
        return true;
    }

    /** Deletes the saved game. */
    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore(SAVE_STORE);
        } catch (Exception e) {
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
