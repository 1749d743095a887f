/*
 * Runs a side-scrolling jump-and-collect mini-game drawn on a MIDP Graphics. loadAssets must come
 * before setupLevel and reset, since both read image sizes. update advances the scroll counters,
 * timers, level and the player's jump state machine. render draws the scene, and its helper
 * drawSlots also handles pickups, obstacle hits and the movement of falling items, so drawing
 * changes game state too. Items, obstacles and ground markers sit in fixed circular tables indexed
 * by scroll position, while progress drops each second, rises with pickups and falls on hits; at
 * zero the end animation starts and the host is notified.
 */
package app.reel;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ReelScreen {
    private final GameHost host;
    private final Random random;
    /**
     * Scroll counters grow by a level-dependent amount on every running update; drawSlots turns
     * them into a table index plus a sub-step offset, and layer0Scroll also drives the background.
     */
    private int layer0Scroll, layer3Scroll, scrollRight, layer2Scroll, wobbleFrame, tickCount;
    private int lastTickTime, blinkPhase, lastBlinkTime;
    public int score;
    /**
     * progress runs from 1 to 100 while playing; level rises toward maxLevel and sets both scroll
     * speed and jumpCooldown.
     */
    private int progress, lastSpawnTime, level, maxLevel, lastLevelUpTime;
    private int now, lastStateTime;

    // screen x position of each scroll step
    private short[] wobbleTable;
    /**
     * Circular table of 128 ground-marker rows; a value above zero is the marker's y, and zero
     * means no marker.
     */
    private short[] gapRows = new short[128];
    /**
     * 256 circular rows; kind 2 is a placed floating item, kind 1 is an item falling along
     * ReelTables.trajectory, and 0 is empty.
     */
    private short[] slots = new short[1536]; // y, type, active, path step, imgIdx, kind
    /**
     * 256 circular rows; a row holds an obstacle only while its y is above zero.
     */
    private short[] bonusSlots = new short[768]; // y, type, vy

    /**
     * state is -1 just after reset, 0 on the ground, 1 in a single jump, 2 in a double jump, 3
     * during the end animation and 4 when finished; playerY is the bottom of the sprite.
     */
    private int state, playerX, playerY, frameIndex, velocityX, velocityY;
    private int jumpCooldown, lastJumpTime;
    private int lastAnimTime;
    private int comboStartTime, comboDuration;
    private boolean jumpRequested;
    /**
     * effectMode 0 means none, 1 means hurt for one second (pickups and further hits blocked), and
     * 2 means protected for comboDuration (hits blocked).
     */
    private int frameWidth, frameHeight, slideHeight, effectMode;
    private int groundY;
    private Image[] mainImages, playerFrames, backgrounds;
    private Image groundImage;
    private byte itemPoints, bonusPoints;

    public ReelScreen(GameHost host) {
        this.host = host;
        this.random = new Random();
        initWobbleTable();
    }

    /**
     * Pre-calculates the screen x position for each scroll step.
     */
    private final void initWobbleTable() {
        // Entry i is floor((230 - i) * 234 / 230) - 34, so index 0 maps to x = 200 and index 229
        // to -33, dropping about one pixel per step; larger indices sit further left.
        int range = 230;
        wobbleTable = new short[range];
        for (int i = 0; i < range; i++) {
            int y = range - i;
            // fixed point to keep precision through the division
            int k = (y * 234) << ReelTables.fixedShift;
            k = k / range;
            wobbleTable[i] = (short) ((k >>> ReelTables.fixedShift) - 34);
        }
    }

    /**
     * Mini-game logic: scrolls the slots and moves the player character.
     * 
     * @param now          Current time in milliseconds.
     * @param gameCooldown Time used to measure the jump hover interval.
     */
    public final void update(int now, int gameCooldown) {
        this.now = now;
        // First update after reset grants 3 seconds of protection and starts play without moving
        // anything.
        if (state == -1) {
            comboStartTime = now;
            comboDuration = 3000;
            effectMode = 2;
            state = 0;
            return;
        } else if (state >= 3) {
            // lastStateTime is refreshed on every render frame of the slide-in, so this 2-second
            // wait starts after the last slide frame.
            if (state == 3 && now - lastStateTime >= 2000) {
                state = 4;
                host.onReelFinished();
            }
            return;
        } else { // update if (state < 3)
            // Progress decays by 1 per second, so a run starting at 100 with no pickups ends after
            // about 100 seconds.
            if (now - lastSpawnTime >= 1000) {
                lastSpawnTime = now;
                addProgress(-1);
            }

            // Layers scroll at different rates: obstacles move level+7 units per update, ground
            // markers level+5, and items and the background level.
            layer0Scroll += level;
            layer3Scroll += level + 5;
            layer2Scroll += level;
            scrollRight += level + 7;

            if (now - lastBlinkTime > 300) {
                blinkPhase = (blinkPhase != 0) ? 0 : 1;
                lastBlinkTime = now;
            }

            if (now - lastTickTime >= 200) {
                lastTickTime = now;
                tickCount++;
                wobbleFrame = (wobbleFrame + 1) % 4;
            }

            // Level rises every 40 seconds until maxLevel, and each rise shortens the hover at the
            // top of a jump.
            if (level < maxLevel && now - lastLevelUpTime > 40000) {
                level++;
                lastLevelUpTime = now;
                updateJumpCooldown();
            }

            // Effects expire by elapsed time: hurt after 1000 ms, protection after comboDuration.
            if (effectMode != 0) {
                if (effectMode == 1 && now - comboStartTime >= 1000) {
                    effectMode = 0;
                } else if (effectMode == 2 && now - comboStartTime >= comboDuration) {
                    effectMode = 0;
                }
            }

            switch (state) {
                case 0: {
                    // On the ground, a queued jump starts a rise of 4 pixels per update; otherwise
                    // the run cycle steps through frames 0 to 11 every 80 ms.
                    if (jumpRequested) {
                        state = 1;
                        velocityY = -4;
                        jumpRequested = false;
                    } else if (now - lastAnimTime > 80) {
                        lastAnimTime = now;
                        if (++frameIndex >= 12) {
                            frameIndex = 0;
                        }
                    }
                    break;
                }
                // A single jump rises from 160 in steps of 4 to 128, the first value at or below
                // 130, then hovers there with zero speed until jumpCooldown has passed on the
                // gameCooldown clock.
                case 1: {
                    // playerY grows downward. 160 is the ground line and 130 the top of a single
                    // jump.
                    if (playerY <= 130) {
                        // top reached: hover, then descend
                        if (gameCooldown - lastJumpTime >= jumpCooldown) {
                            // The hover is measured from lastJumpTime, which is refreshed on every
                            // rising update, so it counts from the end of the rise.
                            velocityY = 4;
                        } else {
                            velocityY = 0;
                        }
                        if (jumpRequested) {
                            // -> 2nd jump
                            state = 2;
                            velocityY = -4;
                            frameIndex = 14;
                            jumpRequested = false;
                        }
                    } else {
                        // jump and descend
                        if (velocityY == -4) {
                            // jump start
                            frameIndex = 12;
                            // A second jump request during the rise switches straight to the
                            // double jump without waiting for the top.
                            lastJumpTime = gameCooldown;
                            if (jumpRequested) {
                                // -> 2nd jump
                                state = 2;
                                velocityY = -4;
                                frameIndex = 14;
                                jumpRequested = false;
                            }
                        } else if (playerY < 160 + velocityY) {
                            // descending
                            frameIndex = 13;
                        } else if (playerY >= 160) {
                            // land
                            playerY = 160;
                            // Falling at 4 per update from 128 reaches 160, is moved once more to
                            // 164 because 160 < 164, and snaps back to 160 here on the following
                            // update.
                            velocityY = velocityX = 0;
                            frameIndex = 0;
                            state = 0;
                            jumpRequested = false;
                        }
                    }
                    break;
                }
                case 2: {
                    // A double jump keeps rising until playerY is 36 or less, then falls at 4 per
                    // update and lands by the same 160 check.
                    if (playerY <= 36) {
                        velocityY = 4;
                    } else {
                        if (velocityY > 0) {
                            if (playerY >= 160) {
                                // land
                                playerY = 160;
                                velocityY = velocityX = 0;
                                frameIndex = 0;
                                state = 0;
                                jumpRequested = false;
                            }
                        }
                    }
                    // Double-jump frames cycle 14, 15, 16 on each update.
                    if (++frameIndex > 16) {
                        frameIndex = 14;
                    }
                    break;
                }
            }

            // Frame size is read after the state switch, so the edge checks and the effect
            // placement in render use the current frame.
            frameWidth = playerFrames[frameIndex].getWidth();
            frameHeight = playerFrames[frameIndex].getHeight();

            // left-right movement
            if (playerX <= 0) {
                // At a screen edge an airborne player bounces back at speed 3, while a grounded
                // player only loses speed toward that edge and can still move away from it.
                if (state != 0) {
                    velocityX = 3;
                } else {
                    if (velocityX < 0) {
                        velocityX = 0;
                    }
                }
            } else if (playerX + frameWidth >= host.width) {
                if (state != 0) {
                    velocityX = -3;
                } else {
                    if (velocityX > 0) {
                        velocityX = 0;
                    }
                }
            }
            // apply movement
            playerX += velocityX;
            // Hit knockback can also set velocityY, so vertical motion is applied in every running
            // state.
            playerY += velocityY;
        }
    }

    private final void endLevel() {
        // Called from addProgress when progress hits zero; state 3 makes update skip all game
        // logic and render play the slide-in.
        host.onGameOver();
        state = 3;
        host.shared.sound.playWin();
    }

    /**
     * Resets the reel minigame state for a new run.
     */
    public final void reset() {
        layer0Scroll = 0;
        layer3Scroll = 0;
        scrollRight = 0;
        layer2Scroll = 0;
        wobbleFrame = 0;
        tickCount = 0;
        frameIndex = 0;
        blinkPhase = 0;
        jumpRequested = false;
        lastBlinkTime = lastTickTime = lastLevelUpTime = lastAnimTime = lastSpawnTime = lastStateTime = 0;
        velocityY = velocityX = 0;
        // Subtraction binds tighter than >>>, so this centres the first frame horizontally.
        playerX = host.width - playerFrames[frameIndex].getWidth() >>> 1;
        playerY = 160;
        frameWidth = playerFrames[frameIndex].getWidth();
        frameHeight = playerFrames[frameIndex].getHeight();
        slideHeight = 8;
        state = -1;
        progress = 0;
        // progress is zeroed first so adding 100 gives exactly 100 without passing through the
        // zero check.
        addProgress(100);
        effectMode = 0;
        score = 0;
    }

    public final void release() {
        // After this, render, reset and updateJumpCooldown need loadAssets to be called again.
        mainImages = null;
        playerFrames = null;
        backgrounds = null;
        groundImage = null;
    }

    public final void forceEnd() {
        // Jumps straight to the finished state, skipping the end animation and the onReelFinished
        // call.
        state = 4;
    }

    public final void render(Graphics g) {
        if (state == 4) {
            return;
        }
        // render background
        final int bgOffset = -(layer0Scroll / 10 & 127);
        // The background is one 128-pixel tile drawn three times and shifted left by one pixel per
        // 10 scroll units, wrapping every 128; at layer0Scroll 1300 the offset is -2 and the tiles
        // sit at -2, 126 and 254.
        g.drawImage(backgrounds[0], bgOffset + 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backgrounds[0], bgOffset + 128, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backgrounds[0], bgOffset + 256, 0, Graphics.TOP | Graphics.LEFT);
        // groundY is the background height set in setupLevel, so the ground strip lies just below
        // the background.
        g.drawImage(groundImage, 0, groundY, Graphics.TOP | Graphics.LEFT);

        // render effect around the player
        if (effectMode != 0) {
            // Centres a 46-pixel effect image on the sprite; because playerY is the sprite's
            // bottom, subtracting half of frameHeight + 46 puts the image's top 23 pixels above
            // the sprite's middle.
            int ex = playerX + (frameWidth - 46) / 2;
            int ey = playerY - (frameHeight + 46) / 2;
            g.drawImage(host.shared.images[(4 + effectMode)], ex, ey, Graphics.TOP | Graphics.LEFT);
        }

        // render player
        g.drawImage(playerFrames[frameIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);

        // render slots and obstacles
        drawSlots(g);

        // render ui parts
        drawHud(g);

        // render end animation or overlay image
        if (state == 3) {
            // Slide-in: the clip grows by 4 pixels per frame and the bottom-anchored image moves
            // down with it, while the top 4 rows are redrawn fixed; going from 8 past 109 takes 26
            // frames before the image is drawn whole.
            if (slideHeight <= 109) {
                g.setClip(66, 36, 34, slideHeight);
                g.drawImage(host.shared.images[2], 66, (36 + slideHeight), (Graphics.BOTTOM | Graphics.LEFT));
                g.setClip(66, 36, 34, 4);
                g.drawImage(host.shared.images[2], 66, 36, (Graphics.TOP | Graphics.LEFT));
                slideHeight += 4;
                lastStateTime = now;
            } else {
                g.setClip(0, 0, host.width, host.height);
                g.drawImage(host.shared.images[2], 66, 36, (Graphics.TOP | Graphics.LEFT));
            }
        } else {
            // The pause overlay is not drawn during the end animation.
            if (host.shared.isPaused()) {
                g.setClip(0, 0, host.width, host.height);
                g.drawImage(host.shared.images[1], host.width / 2, host.height / 2,
                        (Graphics.VCENTER | Graphics.HCENTER));
            }
        }
    }

    private void drawSlots(Graphics g) {
        // Scroll >> 2 gives steps; /10 picks the table row and %10 the offset into wobbleTable. At
        // layer2Scroll 80 that is 20 steps, so row index -2 and offset 0, and the first row drawn
        // is 254 after masking.
        int layer1Idx = -(layer3Scroll >> 2) / 10;
        int power1 = (layer3Scroll >> 2) % 10;
        int layer2Idx = -(layer2Scroll >> 2) / 10;
        int power2 = (layer2Scroll >> 2) % 10;
        int bonusIdx = -(scrollRight >> 2) / 10;
        int bonusImgIdx = 0;
        int power3 = (scrollRight >> 2) % 10;
        int bonusPos = 0;
        short bonusType = 0;

        // 24 columns spaced 9 table steps apart; the largest index used is 9 + 23 * 9 = 216, which
        // stays inside the 230-entry wobbleTable.
        for (int i = 0; i <= 23; i++) {
            int slotIdx;
            int slotSize = 9;
            int slotType = 0;

            // Masking wraps negative and large indices into the 256-row table.
            slotIdx = layer2Idx++ & 255;
            int slotPos = slots[slotIdx * 6];
            short gapSlotPos = gapRows[(layer1Idx++ & 127)];

            int slotActive = slots[slotIdx * 6 + 5];
            if (slotActive > 0) {
                if (slots[slotIdx * 6 + 2] == 1) {
                    slotType = slots[slotIdx * 6 + 1];
                    if (slotActive == 2) {
                        // Item types 0, 2 and 4 are even, so adding blinkPhase alternates each
                        // with the next image every 300 ms.
                        g.drawImage(mainImages[(slotType + blinkPhase)], wobbleTable[power2], slotPos,
                                Graphics.TOP | Graphics.RIGHT);
                        // Floating items can be struck only while the player is airborne and not
                        // hurt.
                        if (state >= 1 && effectMode != 1) {
                            if (hitTest(wobbleTable[power2], slotPos + 16, 17, 16, g)) {
                                // The struck row is hidden but keeps kind 2, and placeSlot without
                                // clearing writes a falling kind-1 copy into another row.
                                slots[slotIdx * 6 + 2] = 0;
                                placeSlot(slotIdx, false);
                                host.shared.sound.playCatch();
                                addScore(1);
                            }
                        }
                    } else if (slotActive == 1 && wobbleTable[power2] > 0) {
                        // Falling items are drawn only while their x is positive, as an icon
                        // picked by type plus a text image from field 4.
                        int imgIdx;
                        switch (slotType) {
                            case 0:
                                imgIdx = 7;
                                break;
                            case 2:
                                imgIdx = 8;
                                break;
                            case 4:
                                imgIdx = 9;
                                break;
                            default:
                                imgIdx = 7;
                                break;
                        }
                        g.drawImage(host.shared.images[imgIdx], wobbleTable[power2], slotPos,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        short textImg = slots[slotIdx * 6 + 4];
                        g.drawImage(host.shared.images[textImg], wobbleTable[power2], slotPos,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        // pickable items hit box: x, y, w, h
                        if (state == 0 && effectMode != 1) {
                            // Falling items are caught only by a grounded, not-hurt player; type 0
                            // restores 8 progress, type 2 gives 8 seconds of protection, and type
                            // 4 pays bonusPoints.
                            if (hitTest(wobbleTable[power2], slotPos, 11, 11, g)) {
                                switch (slotType) {
                                    case 0:
                                        addProgress(8);
                                        addScore(itemPoints);
                                        break;
                                    case 2:
                                        effectMode = 2; // protected for comboDuration
                                        comboStartTime = now;
                                        comboDuration = 8000; // 8 sec
                                        addScore(itemPoints);
                                        break;
                                    case 4:
                                        addScore(bonusPoints);
                                        break;
                                }
                                // pickup sound
                                host.shared.sound.playWin();
                                clearSlot(slotIdx);
                            } else {
                                // An uncaught falling item advances one trajectory step on every
                                // render frame.
                                placeSlot(slotIdx, true);
                            }
                        } else {
                            placeSlot(slotIdx, true);
                        }
                    } else {
                        // A falling item whose x is zero or less is removed.
                        clearSlot(slotIdx);
                    }
                } else {
                    // Hidden floating rows, including every row filled by setupLevel, are shown
                    // again once their column x reaches host.width.
                    if (wobbleTable[power2] >= host.width) {
                        slots[slotIdx * 6 + 2] = 1;
                    }
                }
            }

            // obstacles
            slotIdx = bonusIdx++ & 255;
            // Obstacles use their own scroll counter, so they move faster than items.
            bonusPos = bonusSlots[slotIdx * 3];
            if (bonusPos > 0) {
                bonusType = bonusSlots[slotIdx * 3 + 1];
                switch (bonusType) {
                    case 1:
                        // Type 1 cycles images 1 to 3 every 200 ms, type 4 cycles images 4 to 7,
                        // and types 8 and 9 alternate images 8 and 9.
                        bonusImgIdx = bonusType + tickCount % 3;
                        break;
                    case 4:
                        bonusImgIdx = bonusType + wobbleFrame;
                        break;
                    case 8:
                        bonusImgIdx = 8;
                        bonusImgIdx += tickCount % 2;
                        break;
                    case 9: {
                        short vy;
                        bonusImgIdx = 8;
                        bonusImgIdx += tickCount % 2;
                        vy = bonusSlots[slotIdx * 3 + 2];
                        // Type 9 moves vertically by vy and reverses direction instead of moving
                        // when the next step would leave 40 to 100.
                        if (bonusPos + vy > 100 || bonusPos + vy < 40) {
                            bonusSlots[slotIdx * 3 + 2] = (short) -vy;
                        } else {
                            bonusPos += vy;
                            bonusSlots[slotIdx * 3] = (short) bonusPos;
                        }
                        break;
                    }
                }
                g.drawImage(backgrounds[bonusImgIdx], wobbleTable[power3], bonusPos, Graphics.BOTTOM | Graphics.RIGHT);
                // Any active effect makes the player immune; a hit costs 5 progress and starts the
                // one-second hurt state.
                if (effectMode == 0) {
                    if (hitTest(wobbleTable[power3], bonusPos, backgrounds[bonusImgIdx].getWidth(),
                            backgrounds[bonusImgIdx].getHeight(), g)) {
                        comboStartTime = now;
                        addProgress(-5);
                        effectMode = 1; // 1 sec invincibility
                        // Type 4 rows sit on the ground at y 160, and hitting one does not knock
                        // the player back.
                        if (bonusType != 4) {
                            velocityX = -3;
                            velocityY = 4;
                        }
                        host.shared.sound.playObstacle(bonusType);
                        host.shared.sound.playHurt();
                    }
                }
            }

            // gap row marker
            if (gapSlotPos > 0) {
                // Ground markers use the fastest-but-one counter and are drawn bottom-right
                // anchored at their stored y.
                g.drawImage(host.shared.images[4], wobbleTable[power1], gapSlotPos, (Graphics.BOTTOM | Graphics.RIGHT));
            }

            // next slot
            power1 += slotSize;
            // Each column moves 9 table steps further left on screen.
            power2 += slotSize;
            power3 += slotSize;
        }
    }

    // Moves a falling slot one step along its path.
    private final void placeSlot(int i, boolean b) {
        // Fields are read before any clearing, so with b true the row can be emptied and its data
        // rewritten elsewhere.
        int shiftX = slots[i * 6 + 3];
        int curx = slots[i * 6];
        int type = slots[i * 6 + 1];
        int ci = slots[i * 6 + 4];

        // remove current slot info
        if (b) {
            clearSlot(i);
        }

        // update slot info
        int ii = i + ReelTables.trajectory[shiftX * 2] & 255;
        // Starting at i plus the step's row shift, the search walks backward through the circular
        // table to the first empty row.
        while (slots[ii * 6 + 5] > 0) {
            ii--;
            ii &= 255;
        }
        curx += ReelTables.trajectory[shiftX * 2 + 1];
        // Step 7 repeats until the item reaches y 160, then it jumps to step 8 at y 160; steps
        // from 8 advance until the last one, which then repeats.
        if (curx >= 160 && shiftX < 8) { // landed
            shiftX = 8;
            curx = 160;
        } else if (shiftX < 7 || shiftX >= 8 && shiftX < ReelTables.trajectoryLength - 1) {
            shiftX++;
        }

        slots[ii * 6] = (short) curx;
        slots[ii * 6 + 1] = (short) type;
        slots[ii * 6 + 2] = 1;
        slots[ii * 6 + 3] = (short) shiftX;
        // The text image index cycles 10 to 14.
        if (++ci > 14) {
            ci = 10;
        }
        slots[ii * 6 + 4] = (short) ci;
        slots[ii * 6 + 5] = 1;
    }

    private final void clearSlot(int i) {
        // Emptying kind (field 5) frees the row for placeSlot's search and makes drawSlots skip
        // it.
        slots[i * 6] = slots[i * 6 + 1] = slots[i * 6 + 2] = slots[i * 6 + 3] = slots[i * 6 + 4] = slots[i * 6 + 5] = 0;
    }

    private final boolean hitTest(int x, int y, int cw, int ch, Graphics g) {
        // The player box comes from four hitBoxes values per frame: x offset, y offset from the
        // sprite bottom, width and height.
        int px = playerX + ReelTables.hitBoxes[frameIndex * 4];
        int py = playerY + ReelTables.hitBoxes[frameIndex * 4 + 1];
        int pw = ReelTables.hitBoxes[frameIndex * 4 + 2];
        int ph = ReelTables.hitBoxes[frameIndex * 4 + 3];

        // The object box has (x, y) as its bottom-right corner. It overlaps if its right edge is
        // at or past the player's left edge, its left edge is at or before the player's right
        // edge, and the vertical spans touch. For example, a player box of x 82 to 102 and y 130
        // to 160 hits an 11x11 box whose bottom-right is (90, 150).
        return x >= px && x - cw <= px + pw && y - ch <= py && py - ph <= y;
    }

    public final void loadAssets(AssetLoader loader) {
        mainImages = (Image[]) loader.get(0);
        playerFrames = (Image[]) loader.get(1);
        groundImage = (Image) loader.get(5);
        // Background index 0 is the scenery and obstacle images follow from index 1; stages above
        // 0 append loader.get(4) images and use a 10-entry array.
        backgrounds = new Image[loader.getIndex() > 0 ? 10 : 8];
        backgrounds[0] = (Image) loader.get(2);
        Image images[] = (Image[]) loader.get(3);
        System.arraycopy(images, 0, backgrounds, 1, images.length);
        int imgIdx = 1 + images.length;
        if (loader.getIndex() > 0) {
            Image images1[] = (Image[]) loader.get(4);
            System.arraycopy(images1, 0, backgrounds, imgIdx, images1.length);
        }
        // The loader's references are dropped once copied, leaving these arrays as the only
        // holders.
        loader.clear();
        System.gc();
    }

    /**
     * Randomly fills the slot tables for a new run.
     */
    public final void setupLevel(AssetLoader loader) {
        // Reads loaded image sizes, so loadAssets must run first.
        groundY = backgrounds[0].getHeight();
        // Each difficulty step raises the level cap by 3.
        maxLevel = 18 + Settings.difficulty * 3;
        level = loader.getStartLevel();
        itemPoints = loader.getItemPoints();
        bonusPoints = loader.getBonusPoints();
        updateJumpCooldown();
        int range = 230;
        int i, idx, ran, freq;
        // freq is 7, so each 7-row block gets at most one marker with y from 162 to 177. Because
        // idx is redrawn after the block's first row is checked, an index landing on that first
        // row is skipped.
        freq = range / 32;
        idx = randomRange(0, freq);
        for (i = 0; i < gapRows.length; i++) {
            if (i == idx) {
                gapRows[i] = (short) randomRange(162, 178);
            } else {
                gapRows[i] = 0;
            }
            if (i % freq == 0) {
                idx = randomRange(i, i + freq);
            }
        }

        int idx0, idx2, idx4;
        // Floating items: type 0 about once per 15 rows, type 2 once per 115 and type 4 once per
        // 38; when rows coincide, type 2 wins over 4 and 4 over 0. Each gets y from 15 to 94.
        freq = range / 15;
        idx0 = randomRange(0, freq);
        ran = range / 2;
        idx2 = randomRange(0, ran);
        int freq4 = range / 6;
        idx4 = randomRange(0, freq4);
        for (i = 0; i < slots.length / 6; i++) {
            if (i == idx2) {
                slots[i * 6] = (short) randomRange(15, 95);
                slots[i * 6 + 1] = 2;
                slots[i * 6 + 5] = 2;
            } else if (i == idx4) {
                slots[i * 6] = (short) randomRange(15, 95);
                slots[i * 6 + 1] = 4;
                slots[i * 6 + 5] = 2;
            } else if (i == idx0) {
                slots[i * 6] = (short) randomRange(15, 95);
                slots[i * 6 + 1] = 0;
                slots[i * 6 + 5] = 2;
            } else {
                slots[i * 6] = slots[i * 6 + 1] = slots[i * 6 + 2] = slots[i * 6 + 3] = slots[i * 6 + 4] = slots[i * 6
                        + 5] = 0;
            }
            // Every row, empty or not, starts its text image index at 10.
            slots[i * 6 + 4] = 10;
            if (i % freq == 0) {
                idx0 = randomRange(i, i + freq);
            }
            if (i % ran == 0) {
                idx2 = randomRange(i, i + ran);
            }
            if (i % freq4 == 0) {
                idx4 = randomRange(i, i + freq4);
            }
        }

        int idx1, idxL, idxR;
        // Obstacles: ground type 4 about once per 76 rows, type 1 once per 32 at y 40 to 99, and
        // on stages above 0 a stage obstacle once per 46.
        freq = range / 3;
        idxL = randomRange(0, freq);
        ran = range / 7;
        idx1 = randomRange(0, ran);
        int freqR = range / 5;
        idxR = randomRange(0, freqR);
        for (i = 0; i < bonusSlots.length / 3; i++) {
            if (i == idxL) {
                bonusSlots[i * 3] = 160;
                bonusSlots[i * 3 + 1] = 4;
                bonusSlots[i * 3 + 2] = 0;
            } else if (i == idx1) {
                bonusSlots[i * 3] = (short) randomRange(40, 100);
                bonusSlots[i * 3 + 1] = 1;
                bonusSlots[i * 3 + 2] = 0;
            } else if (loader.getIndex() > 0 && i == idxR) {
                // stage-specific obstacle
                bonusSlots[i * 3] = (short) randomRange(40, 100);
                if (loader.getIndex() == 2) {
                    bonusSlots[i * 3 + 1] = 9;
                } else {
                    bonusSlots[i * 3 + 1] = 8;
                }

                if (loader.getIndex() == 2) {
                    // randomRange(0, 10) > 5 holds for 6 to 9, so a bouncing obstacle starts
                    // upward with probability 4 in 10.
                    bonusSlots[i * 3 + 2] = (short) ((randomRange(0, 10) > 5) ? -2 : 2);
                } else {
                    bonusSlots[i * 3 + 2] = 0;
                }
            } else {
                bonusSlots[i * 3] = bonusSlots[i * 3 + 1] = bonusSlots[i * 3 + 2] = 0;
            }

            if (i % freq == 0) {
                idxL = randomRange(i, i + freq);
            }
            if (i % ran == 0) {
                idx1 = randomRange(i, i + ran);
            }
            if (loader.getIndex() > 0 && i % freqR == 0) {
                idxR = randomRange(i, i + freqR);
            }
        }
    }

    private final void updateJumpCooldown() {
        // Example: widths of 20 and 30 at level 3 give 2 + (40 + 30) / 10 = 9, and the hover
        // shortens as level rises.
        jumpCooldown = 2 + (((playerFrames[4].getWidth() << 1) +
                backgrounds[4].getWidth()) / (level + 7));
    }

    private final void addProgress(int value) {
        // Progress at or below zero ends the level; gains are capped at 100.
        progress += value;
        if (progress <= 0) {
            endLevel();
        } else if (progress > 100) {
            progress = 100;
        }
    }

    private final void addScore(int value) {
        score += value;
    }

    private final void drawHud(Graphics g) {
        // hud frame
        g.drawImage(host.shared.images[3], 2, 2, (Graphics.TOP | Graphics.LEFT));
        // progress bar
        g.setColor(0xffde00);
        // Bar length is progress * 90 / 100, so 100 gives 90 pixels and 50 gives 45.
        g.fillRect(48, 8, progress * 90 / 100, 3);
        // score digits
        int px = 10;
        int py = 7;
        int cw = 8, ch = 10;
        // Draws four digits from a digit strip; a leading part above 9 is clamped, so a score of
        // 12345 shows as 9345.
        int n = 1000, offset, display = score;
        for (int i = 0; i < 4; i++) {
            offset = display / n;
            if (offset > 9) {
                offset = 9;
            }
            display -= offset * n;
            n /= 10;
            g.setClip(px, py, cw, ch);
            // Each digit is 8 pixels wide; the strip is shifted left by digit * 8 inside an 8x10
            // clip, so digit 3 draws the strip at px - 24.
            g.drawImage(host.shared.images[15], px - offset * 8, py, Graphics.TOP | Graphics.LEFT);
            px += 8;
        }
    }

    /**
     * Generates a random integer within the specified range [min, max).
     * 
     * @param min Inclusive lower bound.
     * @param max Exclusive upper bound.
     * @return A random value within range.
     */
    public final int randomRange(int min, int max) {
        // min - max is negative, and the remainder takes the sign of nextInt, so abs yields 0 up
        // to max - min - 1; min equal to max divides by zero and throws ArithmeticException.
        return min + Math.abs(random.nextInt() % (min - max));
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        // Jump
        if ((gameAction == Canvas.FIRE) || (keyCode == '5') || (gameAction == Canvas.UP)) {
            // The jump is only queued here; update consumes it, and it is ignored unless the
            // player is on the ground or rising or hovering in a single jump.
            jumpRequested = true;
        } else
        // move left/right
        if ((gameAction == Canvas.LEFT) || (keyCode == '4')) {
            velocityX = -3;
        } else if ((gameAction == Canvas.RIGHT) || (keyCode == '6')) {
            velocityX = 3;
        }
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
        // Releasing any key, including a jump key, stops horizontal movement.
        velocityX = 0;
    }

    public final boolean isFinished() {
        // State 4 is reached after the post-animation wait in update or through forceEnd.
        return (state == 4);
    }
}
