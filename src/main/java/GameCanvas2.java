/*
 * Runs the menu, loading, splash and text-rendering side of a game whose play screens live in
 * RaceGame, on a fixed 208×208 canvas. Nearly all state is static, so the single instance, the
 * loop thread it starts and the static helpers share the same tables. Resources load in stages:
 * the constructor reads splash images, then loadStep(1..3) reads fonts and texts, the saved record
 * and the menu tables, in that order. Key events are only latched by keyPressed/keyReleased;
 * processKeyPress, processKeyRelease and update later act on them against a stack of menu items.
 * paint draws according to screenState (0 splash, 1 loading, 2 menu, 3 game), then the badge-card
 * and pause-dialog overlays.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends the platform's full-screen canvas; instance fields are few (wasShown and the network
 * task), so every static method works on the one shared menu, text and settings state.
 */
public final class GameCanvas2 extends FullCanvas
{

    /**
     * Builds the only canvas and starts the loop thread before any resources exist, so anything
     * the loop calls must cope with screenState still being -1 until the last line picks the first
     * state.
     */
    public GameCanvas2(BP midlet2)
    {
        int state;
        setFullScreenMode(true);
        midlet = midlet2;
        // Stored statically because loadMenuData, which has no instance of its own, passes it to
        // loadImages to resolve the link-image resource.
        instance = this;
        gameThread = new GameLoop(this);
        gameThread.start();
        game = new RaceGame(midlet2);
        resetBadges();
        // Each Sprite table gets five outer banks; the inner arrays are left null here and filled
        // when sprite data is loaded.
        Sprite.imagePixels = new short[5][][];
        Sprite.hasAlpha = new boolean[5][];
        Sprite.widths = new short[5][];
        Sprite.heights = new short[5][];
        Sprite.partIndices = new short[5][][];
        Sprite.partX = new short[5][][];
        Sprite.partY = new short[5][][];
        Sprite.boundsLeft = new short[5][];
        Sprite.boundsRight = new short[5][];
        Sprite.boundsBottom = new short[5][];
        Sprite.boundsTop = new short[5][];
        Sprite.spritePartIndices = new short[5][][];
        Sprite.spriteOffsetX = new short[5][][];
        Sprite.spriteOffsetY = new short[5][][];
        Sprite.rotations = new int[5][];
        Sprite.sourceImage = new short[5][];
        // With false this only resets the single score entry to "---" and -1; nothing is written
        // to the record store.
        resetSettings(false);
        // The leading space lets the version follow its label directly when the about screen (type
        // 51, row 1) draws text id plus this string with drawText.
        versionText = (new StringBuffer(" ")).append(midlet2.getAppProperty("MIDlet-Version")).toString();
        gameName = (new StringBuffer("")).append(midlet2.getAppProperty("MIDlet-Name").toUpperCase()).toString();
        vendorName = (new StringBuffer("")).append(midlet2.getAppProperty("MIDlet-Vendor").toUpperCase()).toString();
        // If the splash resource "/s" reads completely the canvas starts on the splash (state 0);
        // otherwise it goes straight to the loading screen (state 1).
        if(loadImagesResource())
            state = 0;
        else
            state = 1;
        setState((byte)state);
    }

    // Maps device key codes to the game's own action codes (299..313).
    private static int mapKey(int code)
    {
        // Read before any test: in text-entry mode the digit, star and hash keys must reach update
        // unmapped so they can be found in keyCodes.
        boolean flag = textMode;
        // Comparing absolute values lets a device that reports these keys as either -n or n hit
        // the same key1..key8 entries.
        int abs = Math.abs(code);
        if(abs == key6)
            return 304;
        if(abs == key7)
            return 305;
        if(abs == key8)
            return 306;
        if(abs == key5)
            return 299;
        if(abs == key1)
            return 300;
        if(abs == key2)
            return 301;
        if(abs == key3)
            return 302;
        if(abs == key4)
            return 303;
        // Codes 48..57, 42 and 35 are the ASCII digits, '*' and '#', the standard MIDP key-number
        // codes. Outside text mode they act like the mapped keys: '5'→299 confirm, '2'→300 up,
        // '8'→301 down, '4'→302 left, '6'→303 right, others to 307..313.
        if(!flag)
            if(code == 53)
                return 299;
            else
            if(code == 50)
                return 300;
            else
            if(code == 56)
                return 301;
            else
            if(code == 52)
                return 302;
            else
            if(code == 54)
                return 303;
            else
            if(code == 48)
                return 307;
            else
            if(code == 42)
                return 308;
            else
            if(code == 35)
                return 309;
            else
            if(code == 49)
                return 310;
            else
            if(code == 51)
                return 311;
            else
            if(code == 55)
                return 312;
            else
            if(code == 57)
                return 313;
        // Any other code comes back unchanged, so callers compare the result against both the
        // 299..313 action codes and raw key codes.
        return code;
    }

    /**
     * Only the first press is kept until the flag is cleared; a second press arriving before the
     * latched one is handled is dropped rather than queued.
     */
    public final void keyPressed(int code)
    {
        if(!keyPending)
        {
            keyPending = true;
            keyCode = code;
        }
    }

    /**
     * Only a flag is set; the released key's code is not stored, so processKeyRelease works from
     * keyCode left by the press.
     */
    public final void keyReleased(int code)
    {
        if(!releasePending)
            releasePending = true;
    }

    public final void processKeyPress()
    {
        // Priority order matters: the pause dialog swallows every key, then an open badge card,
        // then text capture, then the game, and only after that the menu.
        if(dialogOpen)
        {
            // Raw code 56 (the '8' key), not a mapped action, is the only key that closes the
            // pause dialog; every other key is consumed by zeroing keyCode.
            if(keyCode == 56)
            {
                dialogOpen = false;
                playMusic();
            }
            keyCode = 0;
            return;
        }
        int key = mapKey(keyCode);
        if(cardShown)
        {
            // Confirm closes the card and immediately asks for the next earned badge, so several
            // badges unlocked together are shown one after another.
            if(key == 299 || key == 304)
            {
                cardShown = false;
                popStack();
                openBadgeCard(findUnlockedBadge());
                keyCode = 0;
            } else
            {
                updateMenu();
            }
            return;
        }
        // Text-entry screens record the mapped key here; update then performs the edit on its next
        // tick.
        if(textMode)
            lastKey = key;
        if(screenState == 3)
        {
            RaceGame.mapKeyCode(key);
            return;
        }
        if(screenState != 2)
            return;
        short current = peekStack();
        short selected = itemSelected[current];
        // Confirm (299 or 304) runs the kind stored for the selected slot, which for kinds below
        // 100 is the index of the item to open.
        if(key == 299 || key == 304)
        {
            handleAction(itemKinds[current][selected], key);
            return;
        }
        // 305 runs the item's own itemValue, which acts as its back action.
        if(key == 305)
        {
            handleAction(itemValue[current], key);
            return;
        }
        // Kinds 102, 103, 113, 114, 170, 171 and 172 are value settings; they get the key so
        // handleAction can step the value down rather than move the cursor.
        if(key == 302)
        {
            if(itemKinds[current][selected] == 102 || itemKinds[current][selected] == 103 || itemKinds[current][selected] == 113 || itemKinds[current][selected] == 114 || itemKinds[current][selected] == 170 || itemKinds[current][selected] == 171 || itemKinds[current][selected] == 172)
            {
                handleAction(itemKinds[current][selected], key);
                return;
            }
            // Link screens (type 54) wrap the shown link: with linkCount 3, index 0 goes to 2.
            if(itemType[current] == 54)
            {
                if(--linkIndex < 0)
                    linkIndex = linkCount - 1;
                // The early return happens only with more than one link; with one link the method
                // falls through to its end without further effect.
                if(linkCount > 1)
                {
                    scrollOffset = 0;
                    return;
                }
            } else
            if(itemType[current] == 80)
            {
                // Type-80 items form a run of pages; the left neighbour is current-1, and when
                // that item is not type 80 the code wraps to current+4, so the run is taken to be
                // five items long (item 10 first in a run wraps to 14).
                short target = (short)(current - 1);
                if(itemType[target] != 80)
                    target = (short)(current + 4);
                // The page is popped, the parent's selection moved one step so it matches the page
                // shown, and the neighbour pushed in its place.
                popStack();
                selectPrevious(peekStack());
                pushStack(target);
                return;
            }
        } else
        if(key == 303)
        {
            if(itemKinds[current][selected] == 102 || itemKinds[current][selected] == 103 || itemKinds[current][selected] == 113 || itemKinds[current][selected] == 114 || itemKinds[current][selected] == 170 || itemKinds[current][selected] == 171 || itemKinds[current][selected] == 172)
            {
                handleAction(itemKinds[current][selected], key);
                return;
            }
            if(itemType[current] == 54)
            {
                if(++linkIndex >= linkCount)
                    linkIndex = 0;
                if(linkCount > 1)
                {
                    scrollOffset = 0;
                    return;
                }
            } else
            if(itemType[current] == 80)
            {
                short target = (short)(current + 1);
                if(itemType[target] != 80)
                    target = (short)(current - 4);
                popStack();
                selectNext(peekStack());
                pushStack(target);
                return;
            }
        } else
        {
            // Up and down only set hold flags; the selection moves in updateMenu. moveDelay 1
            // means the first step comes on the second tick after the press.
            if(key == 300)
            {
                holdUp = true;
                holdDown = false;
                moveDelay = 1;
                return;
            }
            if(key == 301)
            {
                holdUp = false;
                holdDown = true;
                moveDelay = 1;
            }
        }
    }

    public static void processKeyRelease()
    {
        // keyCode is still the pressed key, because keyReleased does not record a code.
        int key = mapKey(keyCode);
        if(textMode)
        {
            // Releasing back resets prevKey so the next back press deletes again; update deletes
            // only when prevKey differs from lastKey.
            if(lastKey == 305 || lastKey == 306)
                prevKey = 0;
            // -1000 marks "no key held"; typeChar's branches test for it.
            lastKey = -1000;
        }
        if(screenState == 3)
        {
            RaceGame.clearPendingKey(key);
            return;
        }
        // Releasing any key ends held scrolling and restores the one-tick delay before the next
        // held step.
        if(screenState == 2)
        {
            holdUp = false;
            holdDown = false;
            holdTicks = 0;
            moveDelay = 1;
        }
    }

    // Multi-tap text entry: -2 clears on a long press, -1 means no key.
    private static void typeChar(int keyIndex)
    {
        // update passes -2 on every tick that back is held. The first tick (handled in update)
        // deletes one character; here repeatCount counts the further ticks, and after 13 of them
        // the whole text is cleared.
        if(keyIndex == -2)
        {
            if(lastKey != prevKey)
            {
                prevKey = lastKey;
                pressCount = 0;
                repeatCount = 0;
            } else
            {
                repeatCount++;
            }
            if(repeatCount > 12)
            {
                prevKey = 0;
                lastKey = 0;
                pressCount = 0;
                repeatCount = 0;
                cursorPos = 0;
                charIndex = 0;
                // Characters are removed one at a time until inputText is empty, leaving cursor
                // and cycle state at zero.
                while(inputText.length() > 0) 
                    inputText.deleteCharAt(0);
            }
            return;
        }
        // A digit key found in keyCodes is held; keyIndex picks the matching entries in
        // letterTable and keyDigits.
        if(keyIndex != -1 && lastKey != -1000)
        {
            // A different key from the previous one starts a new character; insertion only happens
            // on the first tick of the press (pressCount 0).
            if(lastKey != prevKey)
            {
                if(pressCount == 0)
                {
                    charIndex = 0;
                    currentChar = letterTable[keyIndex].charAt(charIndex);
                    // Text is capped at 10 characters; at the cap a new key is ignored but still
                    // becomes prevKey.
                    if(cursorPos < 10 && inputText.length() < 10)
                        if(cursorPos == inputText.length())
                        {
                            inputText.append(currentChar);
                            cursorPos++;
                        } else
                        {
                            // A cursor inside the text inserts rather than appends, shifting the
                            // rest right.
                            inputText.insert(cursorPos, currentChar);
                            cursorPos++;
                        }
                }
                prevKey = lastKey;
            } else
            if(lastKey == prevKey)
            {
                // With the cursor at 0 there is no character before it to change.
                if(cursorPos <= 0)
                    return;
                // pressCount 0 means a fresh tap of the same key: '2' tapped twice gives 'A' then
                // 'B', wrapping after the last entry of that key's letter string.
                if(pressCount == 0)
                {
                    charIndex++;
                    if(charIndex >= letterTable[keyIndex].length())
                        charIndex = 0;
                    currentChar = letterTable[keyIndex].charAt(charIndex);
                } else
                if(pressCount == 12)
                {
                    // Holding the key for 12 ticks replaces the letter with the key's digit from
                    // keyDigits.
                    charIndex = 0;
                    currentChar = keyDigits[keyIndex].charAt(charIndex);
                }
                // The character before the cursor is overwritten in place, so cycling never
                // changes the text length.
                if(cursorPos - 1 < inputText.length())
                    inputText.setCharAt(cursorPos - 1, currentChar);
            }
            idleCount = 0;
            // pressCount counts ticks the key stays down; it reaches 12 only while held.
            pressCount++;
        } else
        {
            // No key held: after exactly 12 idle ticks prevKey is cleared, so the same key next
            // starts a new character instead of cycling the last one.
            idleCount++;
            pressCount = 0;
            if(idleCount == 12)
            {
                charIndex = 0;
                prevKey = 0;
            }
        }
    }

    public final void update()
    {
        // While paused nothing advances, including badge checks.
        if(dialogOpen)
            return;
        // Each tick looks for an earned badge not yet shown; once a card opens it blocks the rest
        // of the tick.
        if(!cardShown)
            openBadgeCard(findUnlockedBadge());
        if(cardShown)
            return;
        short current = peekStack();
        // Text mode applies only on the menu state when the top item is type 70; mapKey reads this
        // flag on the next key.
        textMode = screenState == 2 && current != -1 && itemType[current] == 70;
        if(textMode)
        {
            if(lastKey == 305 || lastKey == 306)
            {
                // Delete acts once per press: prevKey is set to the key afterwards, and only a
                // release (processKeyRelease) clears it again.
                if(inputText.length() != 0 && prevKey != lastKey)
                {
                    RaceGame.pendingKey = 0;
                    // Normally removes the character before the cursor; with the cursor at 0 the
                    // first character is removed instead.
                    if(cursorPos != 0)
                    {
                        cursorPos--;
                        charIndex = 0;
                        inputText.deleteCharAt(cursorPos);
                    } else
                    if(inputText.length() > 0)
                    {
                        charIndex = 0;
                        inputText.deleteCharAt(cursorPos);
                    }
                    prevKey = lastKey;
                    pressCount = 0;
                    repeatCount = 0;
                }
            } else
            if(lastKey == 303)
            {
                // Right moves the cursor one place toward the end; lastKey is zeroed so it moves
                // once per press.
                if(cursorPos < inputText.length())
                {
                    cursorPos++;
                    charIndex = 0;
                }
                lastKey = 0;
            } else
            if(lastKey == 302)
            {
                // Left moves the cursor one place toward the start, also once per press.
                if(cursorPos > 0)
                {
                    cursorPos--;
                    charIndex = 0;
                }
                lastKey = 0;
            }
            int keyIndex = -1;
            // Finds the digit key's position: '2' (code 50) is index 1, whose letterTable entry
            // starts with "ABC".
            for(int k = 0; k < keyCodes.length; k++)
                if(keyCodes[k] == lastKey)
                {
                    keyIndex = k;
                    break;
                }

            // Every key other than confirm, back, left and right goes to typeChar; back starts the
            // long-press clear count; confirm (299, 304) sets idleCount past 12 so typeChar's idle
            // reset is not triggered.
            if(lastKey != 299 && lastKey != 304 && lastKey != 305 && lastKey != 302 && lastKey != 303)
                typeChar(keyIndex);
            else
            if(lastKey == 305)
                typeChar(-2);
            else
                idleCount = 13;
        }
        // After text handling, the menu or the game gets its per-tick update.
        if(screenState == 2)
            updateMenu();
        else
        if(screenState == 3)
            RaceGame.update();
    }

    /**
     * Reads resource "/p" plus the index: a short count, then that many shorts. Any read error
     * gives null, after closing the stream if it was opened.
     */
    private static short[] loadParameters(byte index)
    {
        DataInputStream stream = null;
        short params[];
        try
        {
            stream = new DataInputStream(midlet.getClass().getResourceAsStream((new StringBuffer("/p")).append(index).toString()));
            short count = stream.readShort();
            params = new short[count];
            for(int i = 0; i < count; i++)
                params[i] = stream.readShort();

            stream.close();
        }
        catch(Exception exception)
        {
            System.out.println("loadParameters Exception: Błąd pliku o nazwie:  0");
            params = null;
            if(stream != null)
                try
                {
                    stream.close();
                }
                catch(Exception exception1) { }
        }
        return params;
    }

    /**
     * Resource layout: an int image count, then for each image an int length and that many bytes
     * decoded by Image.createImage. A length of 0 or less leaves that slot null. On any exception
     * both streams are closed and null is returned.
     */
    private static Image[] loadImages(GameCanvas2 canvas, String s)
    {
        InputStream inputstream = null;
        DataInputStream stream = null;
        try
        {
            inputstream = canvas.getClass().getResourceAsStream(s);
            stream = new DataInputStream(inputstream);
            int count = stream.readInt();
            Image images[] = new Image[count];
            for(int i = 0; i < count; i++)
            {
                int size = stream.readInt();
                if(size > 0)
                {
                    byte data[] = new byte[size];
                    stream.readFully(data);
                    images[i] = Image.createImage(data, 0, data.length);
                } else
                {
                    images[i] = null;
                }
            }

            stream.close();
            stream = null;
            return images;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("loadImages Exception: Błąd pliku o nazwie:  ")).append(s).toString());
        }
        try
        {
            if(inputstream != null)
                inputstream.close();
        }
        catch(Exception exception1) { }
        try
        {
            if(stream != null)
                stream.close();
        }
        catch(Exception exception2) { }
        return null;
    }

    public static void loadStep(int step)
    {
        // Step 1 reads fonts and texts in four sub-steps over one stream; textsLoaded stays false
        // meanwhile so paint and drawProgress skip text.
        if(step == 1)
        {
            BP owner = midlet;
            textsLoaded = false;
            loadTextStep(owner, 0);
            loadTextStep(owner, 1);
            loadTextStep(owner, 2);
            loadTextStep(owner, 3);
            textsLoaded = true;
        } else
        if(step == 2)
        {
            byte data[] = null;
            boolean hasRecords = true;
            try
            {
                // The store keeps a single record; the one read is the last added ID
                // (getNextRecordID minus 1), matching how saveRecordState deletes and re-adds.
                RecordStore recordstore = RecordStore.openRecordStore("KAPSLE", true);
                if(recordstore.getNumRecords() == 0)
                {
                    hasRecords = false;
                } else
                {
                    data = recordstore.getRecord(recordstore.getNextRecordID() - 1);
                }
                recordstore.closeRecordStore();
            }
            catch(Exception exception) { }
            if(hasRecords)
                try
                {
                    // Fields must be read in exactly the order saveRecordState writes them; any
                    // read error leaves the fields read so far in place and skips the rest.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    vibrateOn = stream.readBoolean();
                    volumeLevel = stream.readByte();
                    savedLanguage = stream.readInt();
                    hintsOn = stream.readBoolean();
                    playerName = stream.readUTF();
                    // The score table has one entry; the loop writes index 0 directly.
                    for(int k = 0; k < 1; k++)
                    {
                        playerNames[0] = stream.readUTF();
                        playerPoints[0] = stream.readInt();
                    }

                    for(int n = 0; n < 16; n++)
                    {
                        badgeValues[n] = stream.readInt();
                        badgeUnlocked[n] = stream.readBoolean();
                    }

                    // RaceGame's own block comes last in the record.
                    RaceGame.load(stream);
                }
                catch(Exception exception1) { }
        } else
        if(step == 3)
            loadMenuData();
        // RaceGame gets the step number on every call, including 1 to 3.
        RaceGame.loadSceneAssets(step);
    }

    public static void setState(byte state)
    {
        // Entering the splash records its start time in stateTimeMillis.
        if(state == 0)
            stateTimeMillis = System.currentTimeMillis();
        else
        if(state == 1)
            Sprite.loadAnimation(null, "/mb", 0, 0);
        // -1 is set by exitGame; paint draws nothing in that state.
        screenState = state;
    }

    private static void selectLanguage(int lang)
    {
        // Row heights depend on the language's texts, so they are recalculated after switching.
        savedLanguage = lang;
        setLanguage(lang);
        recalcRowHeights();
    }

    private static short peekStack()
    {
        // Reads the top item; the stack must not be empty, since index -1 would throw.
        return stack[stackSize - 1];
    }

    private static void pushStack(short item)
    {
        // Ten slots and no bound check: deeper nesting than ten items would throw. The pushed
        // item's scroll and the marquee restart from zero.
        stack[stackSize] = item;
        itemScroll[item] = 0;
        stackSize++;
        scrollOffset = 0;
        scrollReset = false;
    }

    private static void popStack()
    {
        // The freed slot is set to -1, which drawScreen tests for.
        stackSize--;
        stack[stackSize] = -1;
        scrollOffset = 0;
        scrollReset = false;
    }

    private static void clearStack()
    {
        // Pops until empty so each freed slot is reset to -1.
        for( ; stackSize > 0; popStack());
        scrollOffset = 0;
    }

    private static void loadMenuData()
    {
        // The parameter file is read sequentially with pos, except that the first header fields
        // are read by fixed index.
        stackSize = 0;
        stack = new short[10];
        short params[] = loadParameters((byte)0);
        int pos = 0;
        // pos skips indexes 0..2; only index 2 (the empty-slot line sprite) is used.
        pos++;
        pos++;
        pos++;
        emptySlotIcon = params[2];
        for(int n = 0; n < 4; n++)
            topIcons[n] = params[pos++];

        // After the four top icons pos is 7; each pos++ here skips the field just read by fixed
        // index, so the group count at index 10 leaves pos at 11.
        pos++;
        onTextId = params[7];
        pos++;
        offTextId = params[8];
        pos++;
        maxTextId = params[9];
        pos++;
        groupSizes = new short[groupCount = params[10]];
        partFrames = new short[groupCount][];
        partPosX = new short[groupCount][];
        partPosY = new short[groupCount][];
        partFlags = new short[groupCount][];
        // Positions are stored on a 128-unit grid scaled to the 208-pixel screen, plus a pixel offset.
        for(int grp = 0; grp < groupCount; grp++)
        {
            // Each decoration part takes six shorts: sprite frame, base X, X offset, base Y, Y
            // offset, flags. Example: base X 64 with offset 0 gives 64*208>>7 = 104.
            groupSizes[grp] = params[pos++];
            partFrames[grp] = new short[groupSizes[grp]];
            partPosX[grp] = new short[groupSizes[grp]];
            partPosY[grp] = new short[groupSizes[grp]];
            partFlags[grp] = new short[groupSizes[grp]];
            for(int part = 0; part < groupSizes[grp]; part++)
            {
                partFrames[grp][part] = params[pos++];
                short baseX = params[pos++];
                int offsetX = params[pos++];
                partPosX[grp][part] = (short)((baseX * 208 >> 7) + offsetX);
                short baseY = params[pos++];
                int offsetY = params[pos++];
                partPosY[grp][part] = (short)((baseY * 208 >> 7) + offsetY);
                partFlags[grp][part] = params[pos++];
            }

        }

        // Each area (entity) takes ten shorts: left, top, right and bottom each as grid value plus
        // offset, then flags and row padding.
        entityX = new short[entityCount = params[pos++]];
        entityY = new short[entityCount];
        entityWidth = new short[entityCount];
        entityHeight = new short[entityCount];
        entityFlags = new short[entityCount];
        entityPadding = new short[entityCount];
        for(int n = 0; n < entityCount; n++)
        {
            short baseX = params[pos++];
            int offsetX = params[pos++];
            entityX[n] = (short)((baseX * 208 >> 7) + offsetX);
            short baseY = params[pos++];
            int offsetY = params[pos++];
            entityY[n] = (short)((baseY * 208 >> 7) + offsetY);
            // Width is right minus left: left 0+5 and right 128-5 give 5 and 203, so width 198.
            // Height works the same way from top and bottom.
            int width = ((params[pos++] * 208 >> 7) + params[pos++]) - entityX[n];
            entityWidth[n] = (short)width;
            int height = ((params[pos++] * 208 >> 7) + params[pos++]) - entityY[n];
            entityHeight[n] = (short)height;
            entityFlags[n] = params[pos++];
            entityPadding[n] = params[pos++];
        }

        // Bars hold pairs of left and right soft-key sprite ids; -1 means that side is not drawn.
        leftBarIcons = new short[barCount = params[pos++]];
        rightBarIcons = new short[barCount];
        for(int n = 0; n < barCount; n++)
        {
            leftBarIcons[n] = params[pos++];
            rightBarIcons[n] = params[pos++];
        }

        resumeIndex = params[pos++];
        backIndex = params[pos++];
        homeIndex = params[pos++];
        startLanguageList = params[pos++];
        optionsLanguageList = params[pos++];
        fallbackIndex = params[pos++];
        moreGamesIndex = params[pos++];
        pos++;
        // Each item has seven header shorts: type, value (back action), background, decoration
        // group, area, bottom-bar index and slot count.
        itemType = new short[itemCount = params[pos++]];
        itemBackground = new short[itemCount];
        itemGroup = new short[itemCount];
        itemEntity = new short[itemCount];
        itemIcon = new short[itemCount];
        itemScroll = new short[itemCount];
        itemSelected = new short[itemCount];
        itemHeight = new short[itemCount];
        itemValue = new short[itemCount];
        itemSlots = new short[itemCount];
        itemIds = new short[itemCount][];
        itemKinds = new short[itemCount][];
        itemEnabled = new boolean[itemCount][];
        for(int n = 0; n < itemCount; n++)
        {
            itemScroll[n] = 0;
            itemSelected[n] = 0;
            itemHeight[n] = 0;
            itemType[n] = params[pos++];
            itemValue[n] = params[pos++];
            itemBackground[n] = params[pos++];
            itemGroup[n] = params[pos++];
            itemEntity[n] = params[pos++];
            itemIcon[n] = params[pos++];
            itemSlots[n] = params[pos++];
            itemIds[n] = new short[itemSlots[n]];
            itemKinds[n] = new short[itemSlots[n]];
            itemEnabled[n] = new boolean[itemSlots[n]];
            // Types below 50 are selectable lists storing a text id and kind per slot; types 50
            // and above are text pages with one kind shared by all slots and only ids after it.
            if(itemType[n] < 50)
            {
                for(int slot = 0; slot < itemSlots[n]; slot++)
                {
                    itemIds[n][slot] = params[pos++];
                    itemKinds[n][slot] = params[pos++];
                    itemEnabled[n][slot] = true;
                }

            } else
            {
                short sharedKind = params[pos++];
                for(int slot = 0; slot < itemSlots[n]; slot++)
                {
                    itemIds[n][slot] = params[pos++];
                    itemKinds[n][slot] = sharedKind;
                    itemEnabled[n][slot] = true;
                }

            }
        }

        // Home is pushed over resume, so backing out of home lands on the resume item.
        pushStack(resumeIndex);
        pushStack(homeIndex);
        // Both language lists are rebuilt with one slot per language; every slot shows text 0,
        // which measureText and drawScreen render in the slot's own language.
        short languages = (short)languageCount;
        itemSlots[startLanguageList] = languages;
        itemIds[startLanguageList] = new short[languages];
        itemKinds[startLanguageList] = new short[languages];
        itemEnabled[startLanguageList] = new boolean[languages];
        for(int n = 0; n < languages; n++)
        {
            itemIds[startLanguageList][n] = 0;
            itemKinds[startLanguageList][n] = 104;
            itemEnabled[startLanguageList][n] = true;
        }

        itemSelected[startLanguageList] = 0;
        itemSlots[optionsLanguageList] = languages;
        itemIds[optionsLanguageList] = new short[languages];
        itemKinds[optionsLanguageList] = new short[languages];
        itemEnabled[optionsLanguageList] = new boolean[languages];
        for(int n = 0; n < languages; n++)
        {
            itemIds[optionsLanguageList][n] = 0;
            itemKinds[optionsLanguageList][n] = 105;
            itemEnabled[optionsLanguageList][n] = true;
        }

        itemSelected[optionsLanguageList] = 0;
        // With one language the options entry for language is removed and language 0 forced; on
        // first run (savedLanguage -1) the picker is pushed over home; otherwise the saved
        // language is applied.
        if(languageCount == 1)
        {
            removeLinksTo(optionsLanguageList);
            savedLanguage = 0;
        } else
        if(savedLanguage == -1 && languageCount > 1)
            pushStack(startLanguageList);
        else
            setLanguage(savedLanguage);
        // Every text on page-type items is wrapped to its area width in every language once here.
        // Ids of 10000 and above are spacer rows sized by font height, not texts.
        for(int lang = 0; lang < languageCount; lang++)
        {
            for(int n = 0; n < itemCount; n++)
            {
                if(itemType[n] < 50)
                    continue;
                short entity = itemEntity[n];
                for(int slot = 0; slot < itemSlots[n]; slot++)
                    if(itemIds[n][slot] < 10000)
                        wrapText(itemIds[n][slot], entityWidth[entity], lang);

            }

            // Text 15 is wrapped to 188 pixels, the width of the pause dialog box that paint draws
            // it in.
            wrapText(15, 188, lang);
            RaceGame.wrapMatchTexts(lang);
        }

        linkCount = 0;
        wapUrls = new String[5];
        moreGamesUrls = new String[5];
        for(int n = 0; n < 5; n++)
        {
            // Up to five pairs of app properties WAP-1..5 and MoreGames-1..5 are read; absent ones
            // stay null and present ones are upper-cased before measuring and drawing.
            wapUrls[n] = midlet.getAppProperty((new StringBuffer("WAP-")).append(n + 1).toString());
            moreGamesUrls[n] = midlet.getAppProperty((new StringBuffer("MoreGames-")).append(n + 1).toString());
            if(wapUrls[n] != null)
                wapUrls[n] = wapUrls[n].toUpperCase();
            if(moreGamesUrls[n] != null)
                moreGamesUrls[n] = moreGamesUrls[n].toUpperCase();
        }

        // linkCount follows the image count in "/mg"; without that resource the fallback item's
        // links are removed from menus.
        linkImages = loadImages(instance, "/mg");
        if(linkImages == null)
            hasLinkImages = false;
        else
            linkCount = linkImages.length;
        if(!hasLinkImages)
            removeLinksTo(fallbackIndex);
        // Heights need the wrapped texts, so this runs after all wrapping.
        recalcRowHeights();
        System.gc();
    }

    private static void recalcRowHeights()
    {
        for(int i = 0; i < itemCount; i++)
        {
            // An item's height is the sum of each slot's height plus the area's padding; spacer
            // ids use the height of the font textColors gives for them.
            itemHeight[i] = 0;
            short entity = itemEntity[i];
            for(int j = 0; j < itemSlots[i]; j++)
                if(itemIds[i][j] >= 10000)
                    itemHeight[i] += fontHeight[textColors[itemIds[i][j] - 10000]] + entityPadding[entity];
                else
                    itemHeight[i] += measureEntry(itemIds[i][j]) + entityPadding[entity];

            // Page types drop the padding after the last row: three one-line rows of height 10
            // with padding 4 give 42 for a list but 38 for a page.
            if(itemType[i] >= 50)
                itemHeight[i] -= entityPadding[entity];
        }

    }

    private static void removeLinksTo(short target)
    {
        for(int i = 0; i < itemCount; i++)
        {
            // Only type-0 items are searched for links.
            if(itemType[i] != 0)
                continue;
            for(int j = 0; j < itemSlots[i]; j++)
            {
                if(itemKinds[i][j] != target)
                    continue;
                // Later slots shift down one place over the removed slot, and the slot count
                // shrinks by one; the arrays keep their length.
                for(int k = j; k < itemSlots[i] - 1; k++)
                {
                    itemIds[i][k] = itemIds[i][k + 1];
                    itemKinds[i][k] = itemKinds[i][k + 1];
                }

                itemSlots[i]--;
            }

        }

    }

    private void updateMenu()
    {
        short current = peekStack();
        // Type 56 waits for the network thread; each tick until it reports, the key latches are
        // cleared so input is ignored.
        if(itemType[current] == 56)
        {
            System.out.println("Sending");
            if(isNetDone())
            {
                System.out.println("getIsResult");
                // A reply equal to the fixed success string opens the item in the first kind slot;
                // any other reply opens itemValue. Either way the stack is cleared first.
                if(netResult.compareTo("INF/Wynik zostal wprowadzony.") == 0)
                {
                    clearStack();
                    pushStack(itemKinds[current][0]);
                } else
                {
                    clearStack();
                    pushStack(itemValue[current]);
                }
                // Dropping the task and thread and resetting the flag lets a later submission
                // start fresh.
                netTask = null;
                netThread = null;
                netDone = false;
                playMusic();
            }
            holdUp = false;
            holdDown = false;
            holdTicks = 0;
            keyCode = 0;
            moveDelay = 1;
            keyPending = false;
            releasePending = false;
        }
        // Counts menu ticks.
        actionCount++;
        updateSelectedWidth();
        // Lists and link screens scroll an over-wide selected line sideways between 0 and
        // areaWidth minus its width, e.g. -70..0 for a 250-wide line in a 180 area.
        if(itemType[current] < 50 || itemType[current] == 54 || itemType[current] == 55)
        {
            short entity = itemEntity[current];
            short areaWidth = entityWidth[entity];
            if(selectedWidth > areaWidth)
            {
                // scrollReset false moves left and true moves right; the speed grows by one pixel
                // per tick up to 3.
                scrollOffset += scrollReset ? scrollStep : -scrollStep;
                if(++scrollStep > 3)
                    scrollStep = 3;
                // At either end the direction flips and the speed drops to 0, giving a short pause
                // before moving back.
                if(scrollOffset < -selectedWidth + areaWidth)
                {
                    scrollOffset = (short)(-selectedWidth + areaWidth);
                    scrollReset = true;
                    scrollStep = 0;
                } else
                if(scrollOffset > 0)
                {
                    scrollOffset = 0;
                    scrollReset = false;
                    scrollStep = 0;
                }
            }
        }
        if(!holdUp && !holdDown)
            return;
        // Page items scroll by holdTicks pixels, which grows each held tick up to 16, so a long
        // hold speeds up.
        if(itemType[current] >= 50)
        {
            if(holdUp)
            {
                if(moveDelay <= 0)
                    itemScroll[current] += holdTicks;
            } else
            if(holdDown && moveDelay <= 0)
                itemScroll[current] -= holdTicks;
            moveDelay--;
            if(++holdTicks > 16)
                holdTicks = 16;
            short entity = itemEntity[current];
            short areaHeight = entityHeight[entity];
            short contentHeight;
            // Content taller than the area is kept between areaHeight minus contentHeight and 0
            // (area 100, content 160 gives -60..0); shorter content, or a positive scroll, is
            // reset to 0.
            if((contentHeight = itemHeight[current]) > areaHeight && itemScroll[current] <= 0)
            {
                if(itemScroll[current] < areaHeight - contentHeight)
                    itemScroll[current] = (short)(areaHeight - contentHeight);
            } else
            {
                itemScroll[current] = 0;
            }
            return;
        }
        // Lists step the selection: with moveDelay starting at 1, the first step lands on the
        // second tick and held steps repeat every four ticks after that.
        if(itemSlots[current] > 1)
        {
            if(holdUp)
            {
                if(moveDelay <= 0)
                {
                    selectPrevious(current);
                    scrollOffset = 0;
                    scrollStep = 1;
                    moveDelay = 4;
                }
            } else
            if(holdDown && moveDelay <= 0)
            {
                selectNext(current);
                scrollOffset = 0;
                scrollStep = 1;
                moveDelay = 4;
            }
            moveDelay--;
        }
    }

    private static void updateSelectedWidth()
    {
        short current = peekStack();
        // For lists, the marquee width is the measured width of the selected row.
        if(itemType[current] < 50)
        {
            selectedWidth = measureText(current, itemSelected[current]);
            return;
        }
        // Link screens measure the URL line, preferring the MoreGames entry over the WAP one, as
        // drawScreen draws it.
        if((itemType[current] == 54 || itemType[current] == 55) && (moreGamesUrls[linkIndex] != null || wapUrls[linkIndex] != null))
            selectedWidth = measureLabel(-1, moreGamesUrls[linkIndex] != null ? moreGamesUrls[linkIndex] : wapUrls[linkIndex], textColors[0]);
    }

    private static int measureText(int item, int slot)
    {
        short id = itemIds[item][slot];
        // Kinds 170 to 172 measure label, ": " and the current value text; for 171 the value text
        // id is the label id plus aiLevel+1, so levels 0..2 use the three texts after it.
        int width = itemKinds[item][slot] == 170 ? measureLabel(id, ": ", textFontIds[languageIndex][id]) + measureLine(RaceGame.obstaclesEnabled ? onTextId : offTextId, 0, languageIndex)
            : itemKinds[item][slot] == 171 ? measureLabel(id, ": ", textFontIds[languageIndex][id]) + measureLine(id + (RaceGame.aiLevel + 1), 0, languageIndex)
            : itemKinds[item][slot] == 172 ? measureLabel(id, ": ", textFontIds[languageIndex][id]) + measureLine(RaceGame.showHud ? onTextId : offTextId, 0, languageIndex) : -1;
        short kind = itemKinds[item][slot];
        if(width >= 0)
            return width;
        // Volume with kind 102: levels 1..4 show the number, 0 shows the off text and the maximum
        // shows the max text.
        if(kind == 102)
            return measureLabel(id, (new StringBuffer(": ")).append(volumeLevel != maxVolume && volumeLevel != 0 ? (new StringBuffer("")).append(volumeLevel).toString() : "").toString(), textFontIds[languageIndex][id])
                + (volumeLevel != maxVolume && volumeLevel != 0 ? 0 : measureLine(volumeLevel == maxVolume ? maxTextId : offTextId, 0, languageIndex));
        // Volume with kind 114 shows a number for every level but the maximum, which shows the max
        // text.
        if(kind == 114)
            return measureLabel(id, (new StringBuffer(": ")).append(volumeLevel != maxVolume ? (new StringBuffer("")).append(volumeLevel).toString() : "").toString(), textFontIds[languageIndex][id])
                + (volumeLevel != maxVolume ? 0 : measureLine(maxTextId, 0, languageIndex));
        if(kind == 103)
            return measureLabel(id, ": ", textFontIds[languageIndex][id]) + measureLine(vibrateOn ? onTextId : offTextId, 0, languageIndex);
        if(kind == 113)
            return measureLabel(id, ": ", textFontIds[languageIndex][id]) + measureLine(hintsOn ? onTextId : offTextId, 0, languageIndex);
        // Spacer rows have no text and measure 0 wide.
        if(id >= 10000)
            return 0;
        else
            return measureLine(id, 0, item != startLanguageList && item != optionsLanguageList ? languageIndex : slot);
    }

    private static void selectPrevious(short item)
    {
        do
        {
            // Wraps from the first slot to the last (slot 0 of 4 goes to 3) and keeps going while
            // the slot is disabled, so at least one slot must be enabled.
            itemSelected[item] = (short)(itemSelected[item] != 0 ? itemSelected[item] - 1 : itemSlots[item] - 1);
            scrollOffset = 0;
        } while(!itemEnabled[item][itemSelected[item]]);
        scrollReset = false;
        updateSelectedWidth();
    }

    private static void selectNext(short item)
    {
        do
        {
            // Wraps from the last slot to the first and skips disabled slots in the same way.
            itemSelected[item] = (short)(itemSelected[item] != itemSlots[item] - 1 ? itemSelected[item] + 1 : 0);
            scrollOffset = 0;
        } while(!itemEnabled[item][itemSelected[item]]);
        scrollReset = false;
        updateSelectedWidth();
    }

    private void handleAction(int action, int key)
    {
        short current = peekStack();
        short selected = itemSelected[current];
        // Actions 0..99 are item indexes to open; 100..114 are settings and controls; 150 and
        // above concern game slots, game options and text entry.
        if(action >= 0 && action < 100)
        {
            short type;
            // Opening from a score screen (type 60) that holds a score primes the name editor with
            // the stored player name and the cursor at its end.
            if((type = itemType[current]) == 60 && playerPoints[0] >= 0)
            {
                nameCursor = 0;
                playerNames[0] = playerName;
                inputText.setLength(0);
                inputText.append(playerName);
                cursorPos = inputText.length();
                lastKey = -1000;
                prevKey = 0;
            }
            // Navigation is blocked while sending (type 56), from a score screen without a score
            // (-1), and from a link screen whose WAP URL is missing.
            if(type != 56 && (type != 60 || playerPoints[0] != -1) && (itemType[current] != 54 || wapUrls[linkIndex] != null))
            {
                if(itemType[action] >= 50)
                    itemScroll[action] = 0;
                // Item 22 is replaced by item 24 when no game slot is in progress.
                if(action == 22 && !RaceGame.slotInProgress[0] && !RaceGame.slotInProgress[1] && !RaceGame.slotInProgress[2])
                    pushStack((short)24);
                else
                    pushStack((short)action);
            }
        } else
        if(action == 100)
            popStack();
        else
        if(action == 104)
        {
            // Language picked on the start picker; it is saved at once.
            selectLanguage(selected);
            popStack();
            saveRecordState();
        } else
        if(action == 108)
        {
            // Back (305) switches music off and sets volume 0; any other key switches it on,
            // restores full volume if it was 0, and starts playback.
            if(key == 305)
            {
                musicOn = false;
                volumeLevel = 0;
                popStack();
            } else
            {
                musicOn = true;
                if(volumeLevel == 0)
                    volumeLevel = maxVolume;
                popStack();
                playMusic();
            }
        } else
        if(action == 114)
        {
            // This volume control cycles 1..maxVolume and never reaches 0: left from 1 wraps to 5.
            if(key == 302)
            {
                if(--volumeLevel < 1)
                    volumeLevel = maxVolume;
            } else
            if(++volumeLevel > maxVolume)
                volumeLevel = 1;
            playMusic();
        } else
        if(action == 101)
        {
            itemSelected[current] = 0;
            selectPrevious(current);
        } else
        if(action == 107)
        {
            // The first time, the more-games item opens at a random link; from that item, or with
            // no link images, it exits instead.
            if(current != moreGamesIndex && hasLinkImages)
            {
                clearStack();
                pushStack(moreGamesIndex);
                // Math.abs is needed because % on a negative random int is negative; with
                // linkCount 3 the result is 0..2.
                linkIndex = Math.abs(RaceGame.random.nextInt() % linkCount);
                scrollOffset = 0;
            } else
            {
                exitGame();
            }
        } else
        if(action == 112 && wapUrls[linkIndex] != null)
        {
            // wapRequested records that exit came from the link action.
            wapRequested = true;
            exitGame();
        } else
        if(action == 102)
        {
            // This volume control cycles 0..maxVolume; left from 0 wraps to 5, and 0 turns music
            // off.
            if(key == 302)
            {
                if(--volumeLevel < 0)
                    volumeLevel = maxVolume;
            } else
            if(++volumeLevel > maxVolume)
                volumeLevel = 0;
            musicOn = volumeLevel != 0;
            scrollOffset = 0;
            if(musicOn)
                playMusic();
            else
                stopMusic();
        } else
        if(action == 103)
        {
            // Vibration is toggled and then triggered, so turning it on gives immediate feedback;
            // turning it off gives none because vibrate checks the flag.
            vibrateOn = !vibrateOn;
            scrollOffset = 0;
            vibrate();
            saveRecordState();
        } else
        if(action == 113)
        {
            hintsOn = !hintsOn;
            scrollOffset = 0;
            saveRecordState();
        } else
        if(action == 105)
        {
            selectLanguage(selected);
            popStack();
            saveRecordState();
        } else
        if(action == 106)
        {
            // A full reset also clears badges and restores the game options before saving.
            resetSettings(true);
            popStack();
            saveRecordState();
        } else
        if(action == 109)
        {
            // Music stops on entering the game only when RaceGame.state is 0 or 10.
            setState((byte)3);
            if(screenState == 3 && (RaceGame.state == 0 || RaceGame.state == 10))
                stopMusic();
        } else
        if(action == 110)
            showRootMenu();
        else
        if(action == 111)
        {
            // Submitting an empty name does nothing.
            if(inputText.length() > 0)
            {
                popStack();
                short parent = peekStack();
                // Only a name entered for a screen showing a score is stored and sent: the stack
                // becomes item 16 while the request runs on its own thread and calls back into
                // this canvas.
                if(itemType[parent] == 60 && playerPoints[0] >= 0)
                {
                    stopMusic();
                    playerName = inputText.toString();
                    playerNames[0] = playerName;
                    clearStack();
                    pushStack((short)16);
                    String name = playerNames[0];
                    String score = (new StringBuffer("")).append(playerPoints[0]).toString();
                    netTask = new NetTask(this, (new StringBuffer("MAXX/R/")).append(name).append("/Kapsle").append("/").append(score).toString());
                    netThread = new Thread(netTask);
                    netThread.start();
                }
            }
        } else
        if(action >= 150)
        {
            // Actions 1000..1002 start game slots 0..2.
            if(action >= 1000 && action < 1003)
            {
                // Item 21 is the overwrite confirmation; confirming there starts the slot and pops
                // it.
                if(peekStack() == 21)
                {
                    startGameSlot(action - 1000);
                    popStack();
                } else
                if(RaceGame.slotInProgress[action - 1000])
                {
                    // A slot in progress stores this action in item 21's first kind, so confirming
                    // there comes back into this branch with item 21 on top.
                    itemKinds[21][0] = (short)action;
                    pushStack((short)21);
                } else
                {
                    startGameSlot(action - 1000);
                }
            } else
            if(action >= 1100 && action < 1103)
            {
                // Actions 1100..1102 resume slots 0..2, or open item 24 when that slot holds
                // nothing.
                if(RaceGame.slotInProgress[action - 1100])
                {
                    int slot = action - 1100;
                    setState((byte)3);
                    RaceGame.resumeMode(slot);
                } else
                {
                    pushStack((short)24);
                }
            } else
            if(action == 170)
            {
                scrollOffset = 0;
                RaceGame.obstaclesEnabled = !RaceGame.obstaclesEnabled;
                pushStack((short)25);
            } else
            if(action == 172)
            {
                scrollOffset = 0;
                RaceGame.showHud = !RaceGame.showHud;
            } else
            if(action == 171)
            {
                // Right or confirm steps aiLevel 0→1→2→0; left steps it backwards, wrapping 0 to
                // 2.
                if(key == 303 || key == 299 || key == 304)
                {
                    scrollOffset = 0;
                    if(++RaceGame.aiLevel > 2)
                        RaceGame.aiLevel = 0;
                    pushStack((short)25);
                } else
                if(key == 302)
                {
                    scrollOffset = 0;
                    if(--RaceGame.aiLevel < 0)
                        RaceGame.aiLevel = 2;
                    pushStack((short)25);
                }
            } else
            if(action == 160 && inputText.length() == 0)
                popStack();
        }
        // Zeroing keyCode marks the press as consumed.
        keyCode = 0;
    }

    private static void startGameSlot(int slot)
    {
        // The state switches before RaceGame.startMode runs.
        setState((byte)3);
        RaceGame.startMode(slot);
    }

    public static void showMenu(boolean withMusic)
    {
        // Opens the menu rooted at backIndex with the first entry selected; music plays only when
        // requested and RaceGame.state is 0 or 10.
        setState((byte)2);
        clearStack();
        pushStack(backIndex);
        itemSelected[backIndex] = 0;
        itemScroll[backIndex] = 0;
        if(withMusic)
        {
            if(RaceGame.state == 0 || RaceGame.state == 10)
                playMusic();
        } else
        {
            stopMusic();
        }
        updateSelectedWidth();
        holdUp = false;
        holdDown = false;
        holdTicks = 0;
        // Latches are cleared so the key that opened the menu is not handled again.
        keyCode = 0;
        keyPending = false;
        releasePending = false;
    }

    public static void showRootMenu()
    {
        // Opens the root (resume) menu with entry 1 selected, saving the game slot first.
        setState((byte)2);
        clearStack();
        pushStack(resumeIndex);
        itemSelected[resumeIndex] = 1;
        itemScroll[resumeIndex] = 0;
        RaceGame.saveSlot();
        updateSelectedWidth();
        holdUp = false;
        holdDown = false;
        holdTicks = 0;
        keyCode = 0;
        keyPending = false;
        releasePending = false;
    }

    public static void drawBackground(int x, int y, boolean flag, Graphics g)
    {
        // Bank 0 sprites 16..19 are the background tiles; their size comes from sprite 16, and
        // nothing is drawn until it is known.
        short tileWidth = Sprite.widths[0][16];
        short tileHeight = Sprite.heights[0][16];
        if(tileWidth <= 0 || tileHeight <= 0)
            return;
        // One extra tile is covered above and to the left so a scrolled offset leaves no gap:
        // y=-40 with 16-pixel tiles draws rows 1..15.
        int firstCol = (-x - tileWidth) / tileWidth;
        int lastCol = (208 - x) / tileWidth;
        int firstRow = (-y - tileHeight) / tileHeight;
        int lastRow = (208 - y) / tileHeight;
        for(int row = firstRow; row <= lastRow; row++)
        {
            int tileY = y + row * tileHeight;
            // The tile per cell is (col*5 + row*7) & 3, giving a fixed mixed pattern: col 1, row 0
            // gives 17.
            for(int col = firstCol; col <= lastCol; col++)
                Sprite.drawSprite(0, 16 + (col * 5 + row * 7 & 3), x + col * tileWidth, tileY, 0, g);

        }

    }

    private static void drawScreen(Graphics g)
    {
        short current;
        // First the top item's scroll is brought into range before anything is drawn.
        if((current = peekStack()) != -1)
        {
            short type = itemType[current];
            short entity = itemEntity[current];
            short flags = entityFlags[entity];
            short areaHeight = entityHeight[entity];
            short contentHeight = itemHeight[current];
            if(type < 50)
            {
                // A list shorter than its area is not scrolled.
                if(contentHeight < areaHeight)
                {
                    itemScroll[current] = 0;
                } else
                {
                    short selected = itemSelected[current];
                    // Row height comes from the first entry, so lists are taken to have rows of
                    // equal height.
                    int rowHeight = measureEntry(itemIds[current][0]) + entityPadding[entity];
                    int visibleRows = areaHeight / rowHeight;
                    itemScroll[current] = 0;
                    // Scroll keeps the selection mid-area: row height 20 in a 100 area shows 5
                    // rows, so selection 6 gives -120+40 = -80, kept between -100 (content 200)
                    // and 0.
                    itemScroll[current] -= selected * rowHeight;
                    itemScroll[current] += rowHeight * (visibleRows >> 1);
                    if(itemScroll[current] > 0)
                        itemScroll[current] = 0;
                    else
                    if(itemScroll[current] < rowHeight * visibleRows - contentHeight)
                        itemScroll[current] = (short)(rowHeight * visibleRows - contentHeight);
                }
            } else
            if(contentHeight < areaHeight)
            {
                // Short pages are centred vertically when area flag bit 2 is set, otherwise
                // top-aligned.
                if((flags & 2) > 0)
                    itemScroll[current] = (short)(areaHeight - contentHeight >> 1);
                else
                    itemScroll[current] = 0;
            } else
            if(itemScroll[current] > 0)
                itemScroll[current] = 0;
            else
            if(itemScroll[current] < areaHeight - contentHeight)
                itemScroll[current] = (short)(areaHeight - contentHeight);
        }
        short item = peekStack();
        short selected = itemSelected[item];
        short type = itemType[item];
        short group = itemGroup[item];
        // Background 0 means the tiled background, scrolled with the item.
        if(itemBackground[item] == 0)
            drawBackground(0, itemScroll[item], false, g);
        short parts = groupSizes[group];
        // The decoration group's parts are drawn beneath the text.
        for(int p = 0; p < parts; p++)
            Sprite.drawSprite(0, partFrames[group][p], partPosX[group][p], partPosY[group][p], partFlags[group][p], g);

        short entity = itemEntity[item];
        short slots = itemSlots[item];
        short flags = entityFlags[entity];
        short areaX = entityX[entity];
        short areaY = entityY[entity];
        short areaWidth = entityWidth[entity];
        short areaHeight = entityHeight[entity];
        short contentHeight = itemHeight[item];
        // centerX is the anchor for centred text; y starts at the area top plus the item's scroll.
        int centerX = areaX + (areaWidth >> 1);
        int y = itemScroll[item] + areaY;
        if(contentHeight > areaHeight)
        {
            // Tall pages get a scrollbar right of the area; tall lists get the up/down icons
            // instead.
            if(type >= 50)
            {
                int barWidth = 3;
                int frameWidth = barWidth + 2;
                g.setColor(255, 255, 255);
                g.fillRect(areaX + areaWidth + 1, areaY, frameWidth, areaHeight);
                g.setColor(0);
                // Thumb length scales with the visible share: area 100 over content 200 gives 50,
                // and it moves down as scroll goes negative.
                int thumbHeight = areaHeight * areaHeight / contentHeight;
                g.fillRect((areaX + areaWidth + 1) - barWidth + (frameWidth + barWidth) / 2, (areaY + 1) - itemScroll[item] * areaHeight / contentHeight, barWidth, thumbHeight - 1);
            } else
            {
                drawTopIcons(2, 3, g);
            }
        } else
        {
            // Content that fits is centred vertically instead of using scroll.
            y = (areaHeight - contentHeight) / 2 + areaY;
        }
        int textWidth = 0;
        if(itemType[item] == 56)
        {
            // The sending screen animates a block across the bar in ten steps.
            if(++blinkFrame >= 10)
                blinkFrame = 0;
            int frame = blinkFrame;
            if(frame >= 10)
                frame = 0;
            g.setColor(249, 231, 7);
            g.fillRect(11 + frame * 187 / 10, 156, 18, 10);
            g.setColor(255, 26, 11);
            g.drawRect(10, 155, 188, 11);
        }
        // Types 54 and 55 are link screens drawn by the later branch; all others draw row by row.
        if(type != 54 && type != 55)
        {
            for(int row = 0; row < slots; row++)
            {
                short id = itemIds[item][row];
                short kind = itemKinds[item][row];
                boolean marquee = false;
                int rowHeight;
                if(id < 10000)
                    rowHeight = measureEntry(id) + entityPadding[entity];
                else
                    rowHeight = fontHeight[textColors[id - 10000]] + entityPadding[entity];
                // The highlight bar is drawn only when the selected list row is fully inside the
                // area.
                if(type < 50 && y >= areaY && y + rowHeight <= areaY + areaHeight && row == selected)
                {
                    int barY = y - 2;
                    int barHeight = fontHeight[textColors[0]] + 2;
                    g.setColor(5481);
                    g.fillRect(0, barY, 208, barHeight + 1);
                    g.setColor(16777215);
                    g.fillRect(0, barY - 1, 208, 1);
                    g.fillRect(0, barY + barHeight, 208, 1);
                }
                // Only the selected row scrolls sideways; other over-wide rows stay left-aligned.
                if(type < 50 && row == selected && selectedWidth > areaWidth)
                    marquee = true;
                int textX = centerX;
                short align = flags;
                if(type < 50)
                {
                    // Horizontal clipping to the area holds for each list row and is reset after
                    // the row.
                    g.setClip(areaX, 0, areaWidth, 208);
                    if((textWidth = measureText(item, row)) > areaWidth)
                    {
                        align = 0;
                        textX = areaX + (marquee ? scrollOffset : 0);
                    }
                }
                // List rows are drawn only when fully inside the area; page rows only need to
                // overlap it.
                if((type >= 50 || y >= areaY && y + rowHeight <= areaY + areaHeight) && y + rowHeight >= areaY && y <= areaY + areaHeight)
                {
                    boolean drawn;
                    if(type == 60)
                    {
                        // On the score screen, row 1 shows points earned over the total of all
                        // badgePoints (3500).
                        if(row == 1)
                        {
                            int earned = 0;
                            int total = 0;
                            for(int b = 0; b < 16; b++)
                            {
                                earned += badgeUnlocked[b] ? badgePoints[b] : 0;
                                total += badgePoints[b];
                            }

                            drawText(-1, (new StringBuffer()).append(earned).append("/").append(total).toString(), -1, textColors[itemIds[item][row] - 10000], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                            drawn = true;
                        } else
                        {
                            int badge;
                            // Rows 6, 9, 12 and on show each badge's points: row 9 gives badge
                            // (9-6)/3 = 1.
                            if((badge = (row - 6) / 3) >= 0 && badge < 16 && row % 3 == 0)
                            {
                                int earned = badgeUnlocked[badge] ? badgePoints[badge] : 0;
                                int total = badgePoints[badge];
                                drawText(-1, (new StringBuffer()).append(earned).append("/").append(total).toString(), -1, textColors[itemIds[item][row] - 10000], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                                drawn = true;
                            } else
                            {
                                drawn = false;
                            }
                        }
                    } else
                    if(type == 70)
                    {
                        // Row 1 of the text editor shows the input centred, with a cursor line
                        // placed after the text before the cursor.
                        if(row == 1)
                        {
                            int fullWidth = measureLabel(-1, inputText.toString(), textColors[0]);
                            int cursorX = 0;
                            if(cursorPos > inputText.length())
                                cursorX = fullWidth;
                            else
                            if(cursorPos > 0)
                                cursorX = measureLabel(-1, inputText.toString().substring(0, cursorPos), textColors[0]);
                            drawText(-1, inputText.toString(), -1, textColors[itemIds[item][row] - 10000], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                            g.setClip(areaX, areaY, areaWidth, areaHeight);
                            // The line x is where centred text starts plus the width before the
                            // cursor, minus one.
                            int lineX = areaX + (areaWidth - fullWidth) / 2 + cursorX - 1;
                            g.setColor(16711680);
                            g.drawLine(lineX, y - 1, lineX, y + 1 + fontHeight[textColors[itemIds[item][row] - 10000]]);
                            g.setClip(0, 0, 208, 208);
                        }
                        drawn = false;
                    } else
                    if(itemKinds[item][row] == 170)
                    {
                        // Settings rows with kinds 170 to 172 show label, ": " and the current
                        // option value.
                        drawText(itemIds[item][row], ": ", RaceGame.obstaclesEnabled ? onTextId : offTextId, textColors[0], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                        drawn = true;
                    } else
                    if(itemKinds[item][row] == 171)
                    {
                        drawText(itemIds[item][row], ": ", itemIds[item][row] + (RaceGame.aiLevel + 1), textColors[0], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                        drawn = true;
                    } else
                    if(itemKinds[item][row] == 172)
                    {
                        drawText(itemIds[item][row], ": ", RaceGame.showHud ? onTextId : offTextId, textColors[0], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                        drawn = true;
                    } else
                    {
                        drawn = false;
                    }
                    // Rows not drawn above fall through to the generic cases below.
                    if(!drawn)
                        if(type == 1)
                        {
                            // Type-1 rows draw text id in the language numbered by the row,
                            // matching the language lists built in loadMenuData.
                            drawBlockLines(id, textX, y, areaX, areaY, areaWidth, areaHeight, g, align, row);
                        } else
                        if(kind == 102)
                        {
                            // Volume with kind 102 appends the number for levels 1..4, or the off
                            // or max text at 0 and the maximum.
                            drawText(id, (new StringBuffer(": ")).append(volumeLevel != maxVolume && volumeLevel != 0 ? (new StringBuffer("")).append(volumeLevel).toString() : "").toString(), volumeLevel != maxVolume && volumeLevel != 0 ? -1 : volumeLevel == maxVolume ? maxTextId : offTextId, textColors[0], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                        } else
                        if(kind == 114)
                        {
                            drawText(id, (new StringBuffer(": ")).append(volumeLevel != maxVolume ? (new StringBuffer("")).append(volumeLevel).toString() : "").toString(), volumeLevel != maxVolume ? -1 : maxTextId, textColors[0], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                        } else
                        if(kind == 103)
                            drawText(id, ": ", vibrateOn ? onTextId : offTextId, textColors[0], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                        else
                        if(kind == 113)
                            drawText(id, ": ", hintsOn ? onTextId : offTextId, textColors[0], textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                        else
                        if(type == 51 && (row == 0 || row == 1 || row == 4))
                        {
                            // About-screen rows 0, 1 and 4 show the game name, version and vendor
                            // from the app properties.
                            if(row == 0)
                                drawText(-1, gameName, -1, textColors[id - 10000], centerX, y, areaX, areaY, areaWidth, areaHeight, g, flags);
                            else
                            if(row == 1)
                                drawText(id, versionText, -1, textFontIds[languageIndex][id], centerX, y, areaX, areaY, areaWidth, areaHeight, g, flags);
                            else
                            if(row == 4)
                                drawText(-1, vendorName, -1, textColors[id - 10000], centerX, y, areaX, areaY, areaWidth, areaHeight, g, flags);
                        } else
                        if(id < 10000)
                            drawBlock(id, textX, y, areaX, areaY, areaWidth, areaHeight, g, align);
                }
                // Strike-through for entries whose save slot is empty.
                if(type < 50 && y >= areaY && y + rowHeight <= areaY + areaHeight && (kind == 22 && !RaceGame.slotInProgress[0] && !RaceGame.slotInProgress[1] && !RaceGame.slotInProgress[2] || kind >= 1100 && kind < 1103 && !RaceGame.slotInProgress[kind - 1100]))
                {
                    // The selected row uses sprite 20 and other rows the empty-slot sprite from
                    // the parameter header.
                    short lineSprite = row == selected ? (short)20 : emptySlotIcon;
                    short spriteWidth;
                    if((spriteWidth = Sprite.widths[0][lineSprite]) > 0)
                    {
                        int count;
                        int startX;
                        // The line spans the text, or the whole area when the text is wider; the
                        // extra tile covers the remainder, which the clip trims.
                        if(textWidth > areaWidth)
                        {
                            count = areaWidth / spriteWidth + 1;
                            g.setClip(areaX, 0, areaWidth, 208);
                            startX = areaX;
                        } else
                        {
                            count = textWidth / spriteWidth + 1;
                            startX = centerX - textWidth / 2;
                            g.setClip(startX, 0, textWidth, 208);
                        }
                        for(int n = 0; n < count; n++)
                            Sprite.drawSprite(0, lineSprite, startX + n * spriteWidth, y + fontHeight[textColors[0]] / 2, 6, g);

                    }
                }
                if(type < 50)
                    g.setClip(0, 0, 208, 208);
                // Rows are laid out top to bottom by their own heights.
                y += rowHeight;
            }

        } else
        {
            // Link screens centre the link image with a grey frame above the label and URL.
            if(linkImages[linkIndex] != null)
            {
                int imageY = (areaHeight - contentHeight - linkImages[linkIndex].getHeight() - 10) / 2 + entityY[entity];
                g.setClip(areaX, areaY - 2, areaWidth, areaHeight + 4);
                g.setColor(148, 146, 148);
                int imageWidth = linkImages[linkIndex].getWidth();
                g.drawRect((areaX + (areaWidth >> 1)) - (imageWidth >> 1) - 2, imageY - 2, imageWidth + 3, linkImages[linkIndex].getHeight() + 3);
                // Anchor 17 is HCENTER|TOP, so the image hangs centred below imageY.
                g.drawImage(linkImages[linkIndex], areaX + (areaWidth >> 1), imageY, 17);
                y = imageY + (linkImages[linkIndex].getHeight() + 5);
                g.setClip(0, 0, 208, 208);
            }
            if(moreGamesUrls[linkIndex] != null || wapUrls[linkIndex] != null)
            {
                // The label is drawn first, and the URL one label-height below it.
                int labelHeight = measureEntry(itemIds[item][0]) + entityPadding[entity];
                drawBlock(itemIds[item][0], centerX, y, areaX, areaY, areaWidth, areaHeight, g, flags);
                int urlY = y + labelHeight;
                int urlX = centerX;
                short urlAlign = flags;
                // An over-wide URL is left-aligned and scrolled by the same marquee offset as
                // lists.
                if(selectedWidth > areaWidth)
                {
                    g.setClip(areaX, areaY, areaWidth, areaHeight);
                    urlAlign = 0;
                    urlX = areaX + scrollOffset;
                }
                drawText(-1, moreGamesUrls[linkIndex] != null ? moreGamesUrls[linkIndex] : wapUrls[linkIndex], -1, textColors[0], urlX, urlY, areaX, areaY, areaWidth, areaHeight, g, urlAlign);
                if(selectedWidth > areaWidth)
                    g.setClip(0, 0, 208, 208);
            }
            // Several links add the left/right icons to switch between them.
            if(type == 54 && linkCount > 1)
                drawTopIcons(0, 1, g);
        }
        boolean barDrawn;
        short screenType = itemType[item];
        // Bar 2 replaces the item's own bar when its action is unavailable: no score to submit,
        // empty input or missing WAP URL; link screens of type 55 use bar 7 instead.
        if(screenType == 60 && playerPoints[0] == -1)
        {
            drawBottomBar(2, g);
            barDrawn = true;
        } else
        if(screenType == 70 && inputText.length() == 0)
        {
            drawBottomBar(2, g);
            barDrawn = true;
        } else
        if(wapUrls != null && screenType == 54 && wapUrls[linkIndex] == null)
        {
            drawBottomBar(2, g);
            barDrawn = true;
        } else
        if(wapUrls != null && screenType == 55 && wapUrls[linkIndex] == null)
        {
            drawBottomBar(7, g);
            barDrawn = true;
        } else
        {
            // Page types 80 and 90 also show the left/right icons.
            if(screenType == 80 || screenType == 90)
                drawTopIcons(0, 1, g);
            barDrawn = false;
        }
        if(!barDrawn)
            drawBottomBar(itemIcon[item], g);
    }

    public static void drawBottomBar(int bar, Graphics g)
    {
        short leftIcon = leftBarIcons[bar];
        short rightIcon = rightBarIcons[bar];
        if(leftIcon != -1)
        {
            // Sprites 10 and 11 are the soft-key backgrounds at the bottom corners, with the icons
            // drawn one pixel inside.
            Sprite.drawSprite(0, 10, 0, 208, 36, g);
            Sprite.drawSprite(0, leftIcon, 1, 207, 36, g);
        }
        if(rightIcon != -1)
        {
            Sprite.drawSprite(0, 11, 208, 208, 40, g);
            Sprite.drawSprite(0, rightIcon, 207, 207, 40, g);
        }
    }

    private static void drawTopIcons(int first, int second, Graphics g)
    {
        // topIcons come in pairs: 0 and 1 for left/right, 2 and 3 for up/down, drawn either side
        // of the bottom centre.
        if(topIcons[first] != -1)
            Sprite.drawSprite(0, topIcons[first], 100, 204, 40, g);
        if(topIcons[second] != -1)
            Sprite.drawSprite(0, topIcons[second], 108, 204, 36, g);
    }

    public final void paint(Graphics g)
    {
        // Each frame starts from a full-screen clip because drawing code narrows it.
        g.setClip(0, 0, 208, 208);
        if(screenState == 3)
            RaceGame.drawScreen(g);
        else
        if(screenState == 2)
            drawScreen(g);
        else
        if(screenState == 0)
        {
            // The splash screen fills with its colour and draws its images; any failure leaves the
            // frame as drawn so far.
            try
            {
                g.setColor(bgColors[bgIndex]);
                g.fillRect(0, 0, 208, 208);
                for(int i = 0; i < bgSpriteCounts[bgIndex]; i++)
                    if(resImages[bgSpriteIds[bgIndex][i]] != null)
                        g.drawImage(resImages[bgSpriteIds[bgIndex][i]], bgPosX[bgIndex][i], bgPosY[bgIndex][i], bgAnchor[bgIndex][i]);

            }
            catch(Exception exception) { }
        } else
        if(screenState == 1)
        {
            try
            {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                drawBackground(0, 0, false, g);
                drawProgress(loadProgress, 10, 11, 156, 187, 10, g);
            }
            catch(Exception exception1) { }
        }
        // The badge card is drawn over whatever state is showing, using the normal item renderer
        // on the card item.
        if(cardShown)
        {
            drawBackground(0, 0, false, g);
            Sprite.drawFrame(2, 46, 0, 0, 208, 2, g);
            drawScreen(g);
        }
        // The pause dialog dims the screen with every other line, then draws a framed white box
        // holding text 15 once texts exist.
        if(dialogOpen)
        {
            g.setClip(0, 0, 208, 208);
            g.setColor(11184810);
            for(int j = 0; j < 208; j += 2)
                g.fillRect(0, j, 208, 1);

            g.setColor(16777215);
            g.fillRect(10, 52, 188, 104);
            g.setColor(0);
            g.drawRect(9, 51, 189, 105);
            if(textsLoaded)
                drawBlock(15, 0, 0, 10, 52, 188, 104, g, 3);
        }
    }

    public static final void drawProgress(int progress, int x, int y, int barY, int width, int height, Graphics g)
    {
        // Progress is clamped to 10 steps: 5 fills 5*187/10 = 93 pixels of the bar.
        if(progress >= 10)
            progress = 10;
        g.setColor(249, 231, 7);
        g.fillRect(11, 155, progress * 187 / 10, 11);
        g.setColor(255, 26, 11);
        g.drawRect(10, 155, 188, 11);
        Sprite.drawSprite(0, 9, 104, 0, 17, g);
        // The loading label (text 13) appears only once fonts and texts are loaded.
        if(textsLoaded)
            drawBlock(13, 0, 0, 11, 136, 187, 20, g, 3);
    }

    private static boolean loadImagesResource()
    {
        DataInputStream stream = null;
        try
        {
            // Resource "/s" holds the splash images in loadImages' format, followed by the splash
            // screen descriptions.
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("/s"));
            int count = stream.readInt();
            resImages = new Image[count];
            for(int i = 0; i < count; i++)
            {
                int size = stream.readInt();
                if(size > 0)
                {
                    byte data[] = new byte[size];
                    stream.readFully(data);
                    resImages[i] = Image.createImage(data, 0, data.length);
                } else
                {
                    resImages[i] = null;
                }
            }

            // Three header shorts follow the images; only the middle one, the screen count, is
            // kept.
            stream.readShort();
            bgCount = (byte)stream.readShort();
            stream.readShort();
            bgDurations = new short[bgCount];
            bgColors = new int[bgCount];
            bgSpriteCounts = new byte[bgCount];
            bgSpriteIds = new byte[bgCount][];
            bgPosX = new short[bgCount][];
            bgPosY = new short[bgCount][];
            bgAnchor = new short[bgCount][];
            for(int screen = 0; screen < bgCount; screen++)
            {
                bgDurations[screen] = stream.readShort();
                // The colour comes from three shorts, red, green and blue: 255, 128, 0 give
                // 0xFF8000.
                bgColors[screen] = stream.readShort() << 16 | stream.readShort() << 8 | stream.readShort();
                bgSpriteCounts[screen] = (byte)stream.readShort();
                bgSpriteIds[screen] = new byte[bgSpriteCounts[screen]];
                bgPosX[screen] = new short[bgSpriteCounts[screen]];
                bgPosY[screen] = new short[bgSpriteCounts[screen]];
                bgAnchor[screen] = new short[bgSpriteCounts[screen]];
                for(int n = 0; n < bgSpriteCounts[screen]; n++)
                {
                    // Each image placement is six shorts: image index, X base and offset, Y base
                    // and offset, and the drawImage anchor.
                    bgSpriteIds[screen][n] = (byte)stream.readShort();
                    short baseX = stream.readShort();
                    short offsetX = stream.readShort();
                    bgPosX[screen][n] = (short)((baseX * 208 >> 7) + offsetX);
                    short baseY = stream.readShort();
                    short offsetY = stream.readShort();
                    bgPosY[screen][n] = (short)((baseY * 208 >> 7) + offsetY);
                    bgAnchor[screen][n] = stream.readShort();
                }

            }

            stream.close();
            stream = null;
            System.gc();
            return true;
        }
        catch(Exception exception)
        {
            if(stream != null)
                try
                {
                    stream.close();
                }
                catch(Exception exception1) { }
            // Any failure returns false, and the constructor then skips the splash.
            return false;
        }
    }

    static void releaseSplash()
    {
        // Frees the splash images and layout once they are no longer shown; a second call finds
        // resImages null and only runs the collector.
        if(resImages != null)
        {
            for(int i = 0; i < resImages.length; i++)
                resImages[i] = null;

            resImages = null;
            for(int j = 0; j < bgCount; j++)
            {
                bgSpriteIds[j] = null;
                bgPosX[j] = null;
                bgPosY[j] = null;
                bgAnchor[j] = null;
            }

            bgDurations = null;
            bgColors = null;
            bgSpriteCounts = null;
            bgSpriteIds = null;
            bgPosX = null;
            bgPosY = null;
            bgAnchor = null;
        }
        System.gc();
    }

    private static void resetSettings(boolean full)
    {
        for(int i = 0; i < 1; i++)
        {
            playerNames[0] = "---";
            playerPoints[0] = -1;
        }

        // Only a full reset clears badges, restores options and saves; the partial reset clears
        // just the score entry.
        if(full)
        {
            resetBadges();
            vibrateOn = true;
            RaceGame.obstaclesEnabled = true;
            RaceGame.aiLevel = 1;
            RaceGame.showHud = true;
            hintsOn = true;
            saveRecordState();
        }
    }

    public static void saveRecordState()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        RecordStore recordstore = null;
        try
        {
            // Fields are written in the order loadStep(2) reads them; changing either side alone
            // breaks loading.
            stream.writeBoolean(vibrateOn);
            stream.writeByte(volumeLevel);
            stream.writeInt(savedLanguage);
            stream.writeBoolean(hintsOn);
            stream.writeUTF(playerName);
            for(int i = 0; i < 1; i++)
            {
                stream.writeUTF(playerNames[0]);
                stream.writeInt(playerPoints[0]);
            }

            for(int n = 0; n < 16; n++)
            {
                stream.writeInt(badgeValues[n]);
                stream.writeBoolean(badgeUnlocked[n]);
            }

            RaceGame.save(stream);
            // The previous record is deleted before the new one is added, so the store keeps a
            // single record.
            recordstore = RecordStore.openRecordStore("KAPSLE", true);
            if(recordstore.getNumRecords() != 0)
                recordstore.deleteRecord(recordstore.getNextRecordID() - 1);
            byte data[] = bytes.toByteArray();
            recordstore.addRecord(data, 0, data.length);
            recordstore.closeRecordStore();
            stream.close();
            bytes.close();
        }
        catch(Exception exception)
        {
            // On failure the store is closed if it was opened and the old record may already be
            // gone.
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
    }

    public static void playMusic()
    {
        // Nothing plays while music is off.
        if(!musicOn)
            return;
        // During the game (states 0 and 10) the song depends on RaceGame.subMode; subMode 2 keeps
        // the current player, and other values stop music.
        if(screenState == 3 && (RaceGame.state == 0 || RaceGame.state == 10))
        {
            switch(RaceGame.subMode)
            {
            case 2:
                return;

            case 3:
                playSong(1, false);
                return;

            case 4:
            case 5:
                playSong(2, false);
                return;
            }
            stopMusic();
        } else
        if(screenState == 3 || screenState == 2)
        {
            // The menu and other game states loop song 0.
            playSong(0, true);
        }
    }

    private static void playSong(int song, boolean loop)
    {
        // Volume 0 stops playback rather than playing silently.
        if(volumeLevel == 0)
        {
            stopMusic();
            return;
        }
        try
        {
            stopMusic();
            musicPlayer = null;
            // Songs are MIDI resources named "/" plus the song number plus "s", such as "/0s".
            InputStream inputstream = midlet.getClass().getResourceAsStream((new StringBuffer("/")).append(song).append("s").toString());
            musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
            musicPlayer.setLoopCount(loop ? 255 : 1);
            musicPlayer.realize();
            musicPlayer.prefetch();
            VolumeControl volumecontrol;
            if((volumecontrol = (VolumeControl)musicPlayer.getControl("VolumeControl")) != null)
                volumecontrol.setLevel(20 * volumeLevel);
            musicPlayer.start();
        }
        catch(Exception exception) { }
    }

    public static void stopMusic()
    {
        try
        {
            // The loop body sets the player to null, so it runs at most once; errors during stop
            // are ignored.
            while(musicPlayer != null) 
            {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        }
        catch(Exception exception) { }
    }

    public static void vibrate()
    {
        if(vibrateOn)
            try
            {
                // Vibrates at frequency 100 for 300 ms; the device refusing it is ignored.
                DeviceControl.startVibra(100, 300L);
            }
            catch(IllegalStateException illegalstateexception) { }
    }

    private static void exitGame()
    {
        // The game slot and settings are saved before the state goes to -1.
        RaceGame.saveSlot();
        saveRecordState();
        gameRunning = false;
        stopMusic();
        setState((byte)-1);
    }

    protected final void onHide()
    {
        // Only acts when the canvas had been shown and the menu or game is active.
        if(!wasShown || screenState != 3 && screenState != 2)
            return;
        short current = peekStack();
        // Hiding shows the pause dialog, except on the sending screen, which must keep polling the
        // network result.
        if(itemType[current] == 56)
            dialogOpen = false;
        else
            dialogOpen = true;
        stopMusic();
        // When the game is in RaceGame.state 0, 10, 4, 7 or 8 and no card is open, the slot is
        // saved and the menu replaces the game.
        if(!cardShown && screenState == 3 && (RaceGame.state == 0 || RaceGame.state == 10 || RaceGame.state == 4 || RaceGame.state == 7 || RaceGame.state == 8))
        {
            RaceGame.saveSlot();
            showMenu(false);
        }
        wasShown = false;
        holdUp = false;
        holdDown = false;
        holdTicks = 0;
        keyCode = 0;
        moveDelay = 1;
        keyReleased(keyCode);
        if(keyCode != 0)
            processKeyRelease();
        // keyCode is left at -100, a code no mapping uses, and the latches are then cleared so
        // nothing is handled.
        keyPressed(-100);
        keyPending = false;
        releasePending = false;
    }

    protected final void hideNotify()
    {
        onHide();
    }

    protected final void showNotify()
    {
        // Regaining the screen clears held keys and latches so no stale input is handled.
        wasShown = true;
        holdUp = false;
        holdDown = false;
        holdTicks = 0;
        keyCode = 0;
        moveDelay = 1;
        keyPending = false;
        releasePending = false;
        if(screenState != 3 && screenState != 2)
            return;
        // Returning in one of the listed game states shows the menu, as onHide does.
        if(!cardShown && screenState == 3 && (RaceGame.state == 0 || RaceGame.state == 10 || RaceGame.state == 4 || RaceGame.state == 7 || RaceGame.state == 8))
        {
            RaceGame.saveSlot();
            showMenu(false);
        }
    }

    private static void loadTextStep(MIDlet owner, int step)
    {
        try
        {
            // Steps share one stream and must run 0, 1, 2, 3 in order, each reading the next part
            // of resource "r", resolved relative to the class's package; errors are swallowed.
            switch(step)
            {
            case 0:
                textStream = null;
                textStream = new DataInputStream(owner.getClass().getResourceAsStream("r"));
                readFontHeader(textStream);
                break;

            case 1:
                readFontGlyphs(textStream);
                readFontTable(textStream);
                break;

            case 2:
                for(int i = 0; i < languageCount; i++)
                    readLanguage(textStream, i);

                break;

            case 3:
                if(textStream != null)
                    textStream.close();
                textStream = null;
                break;

            default:
                break;
            }
        }
        catch(Exception exception) { }
        System.gc();
    }

    private static void readFontHeader(DataInputStream stream)
    {
        try
        {
            // The first byte is skipped; an offsets table of count+1 ints follows, then the font
            // count that sizes every per-font array.
            stream.readByte();
            byte count = stream.readByte();
            offsets = new int[count + 1];
            offsets[0] = stream.readInt();
            for(short n = 0; n < count; n++)
                offsets[n + 1] = stream.readInt();

            fontCount = stream.readByte();
            fontGlyphs = new short[fontCount][][];
            fontWidths = new byte[fontCount][];
            fontAccents = new short[fontCount][][];
            fontAccentW = new byte[fontCount][];
            fontAccentH = new byte[fontCount][];
            fontHeight = new byte[fontCount];
            fontKern = new byte[fontCount];
            fontGap = new byte[fontCount];
        }
        catch(Exception exception) { }
    }

    private static void readFontGlyphs(DataInputStream stream)
    {
        try
        {
            for(int font = 0; font < fontCount; font++)
            {
                // Fonts whose textColors entry is 1 get kerning 0, the rest -1; each font's line
                // gap is 1.
                fontKern[font] = (byte)(textColors[font] == 1 ? 0 : -1);
                fontGap[font] = 1;
                short glyphCount = stream.readShort();
                fontGlyphs[font] = new short[glyphCount][];
                fontWidths[font] = new byte[glyphCount];
                fontHeight[font] = stream.readByte();
                short paletteSize = stream.readShort();
                // Widths include one spare column: a glyph of width 6 has 5 columns of pixels.
                stream.readFully(fontWidths[font]);
                byte palette[] = new byte[paletteSize];
                stream.readFully(palette);
                // Palette entries are RGB triples; entry 0 is transparent.
                int colors[] = new int[paletteSize / 3];
                for(int c = 0; c < paletteSize / 3; c++)
                {
                    // Entry 0 stays fully transparent, all others get alpha 0xFF: bytes 255, 0, 0
                    // at entry 1 give 0xFFFF0000.
                    colors[c] = c > 0 ? -16777216 : 0;
                    colors[c] |= (palette[c * 3] & 0xff) << 16 & 0xff0000;
                    colors[c] |= (palette[c * 3 + 1] & 0xff) << 8 & 0xff00;
                    colors[c] |= palette[c * 3 + 2] & 0xff;
                }

                for(int glyph = 0; glyph < glyphCount; glyph++)
                {
                    // Each glyph is height times (width-1) palette-index bytes.
                    byte data[] = new byte[fontHeight[font] * (fontWidths[font][glyph] - 1)];
                    stream.readFully(data);
                    fontGlyphs[font][glyph] = Sprite.decodePixels(fontWidths[font][glyph] - 1, fontHeight[font], data, colors);
                }

                short accentCount;
                // Accent images follow only when the count is non-zero, with their own sizes and
                // palette.
                if((accentCount = stream.readShort()) != 0)
                {
                    fontAccents[font] = new short[accentCount][];
                    fontAccentW[font] = new byte[accentCount];
                    fontAccentH[font] = new byte[accentCount];
                    short accentPaletteSize = stream.readShort();
                    for(int n = 0; n < accentCount; n++)
                    {
                        fontAccentW[font][n] = stream.readByte();
                        fontAccentH[font][n] = stream.readByte();
                    }

                    int accentColors[] = new int[accentPaletteSize / 3];
                    byte accentPalette[] = new byte[accentPaletteSize];
                    stream.readFully(accentPalette);
                    for(int c = 0; c < accentPaletteSize / 3; c++)
                    {
                        accentColors[c] = c > 0 ? -16777216 : 0;
                        accentColors[c] |= (accentPalette[c * 3] & 0xff) << 16 & 0xff0000;
                        accentColors[c] |= (accentPalette[c * 3 + 1] & 0xff) << 8 & 0xff00;
                        accentColors[c] |= accentPalette[c * 3 + 2] & 0xff;
                    }

                    for(int n = 0; n < accentCount; n++)
                    {
                        byte data[] = new byte[fontAccentW[font][n] * fontAccentH[font][n]];
                        stream.readFully(data);
                        fontAccents[font][n] = Sprite.decodePixels(fontAccentW[font][n], fontAccentH[font][n], data, accentColors);
                    }

                } else
                {
                    fontAccents[font] = null;
                }
            }

        }
        catch(Exception exception) { }
    }

    // Lookup table for the first 300 character codes: glyph index, -(composite index + 1), or -100 when absent.
    private static void buildCharIndex()
    {
        charIndexMap = new byte[fontCount][300];
        for(short font = 0; font < fontCount; font++)
        {
            for(int code = 0; code < 300; code++)
            {
                // -100 means the code is in neither table; layoutText then falls back to
                // searching.
                charIndexMap[font][code] = -100;
                boolean notFound = true;
                char ch = (char)code;
                int low = 0;
                int high = fontChars[font].length - 1;
                // Both tables are sorted, so binary search works; codes above the last plain
                // character skip the first search.
                if(ch <= fontChars[font][high])
                    while(high - low >= 0)
                    {
                        int mid = high + low >> 1;
                        char found;
                        if((found = fontChars[font][mid]) == ch)
                        {
                            notFound = false;
                            charIndexMap[font][code] = (byte)mid;
                            break;
                        }
                        if(ch < found)
                            high = mid - 1;
                        else
                            low = mid + 1;
                    }

                if(!notFound)
                    continue;
                int altLow = 0;
                int altHigh = fontCharsAlt[font].length - 1;
                while(altHigh - altLow >= 0)
                {
                    int mid = altHigh + altLow >> 1;
                    char found;
                    if((found = fontCharsAlt[font][mid]) == ch)
                    {
                        // Composite entries are stored as -(index+1) so they never clash with
                        // plain glyph indexes 0 and up.
                        charIndexMap[font][code] = (byte)(-mid - 1);
                        break;
                    }
                    if(ch < found)
                        altHigh = mid - 1;
                    else
                        altLow = mid + 1;
                }

            }

        }

    }

    private static void readFontTable(DataInputStream stream)
    {
        try
        {
            fontBaseline = new short[fontCount];
            fontChars = new char[fontCount][];
            fontCharsAlt = new char[fontCount][];
            fontGlyphRefs = new byte[fontCount][][];
            fontDx = new byte[fontCount][];
            fontDy = new byte[fontCount][];
            for(short font = 0; font < fontCount; font++)
            {
                int count = stream.readInt();
                fontChars[font] = new char[count];
                for(short n = 0; n < count; n++)
                    fontChars[font][n] = (char)(stream.readChar() ^ n);

                byte altCount = stream.readByte();
                fontCharsAlt[font] = new char[altCount];
                fontGlyphRefs[font] = new byte[altCount][2];
                fontDx[font] = new byte[altCount];
                fontDy[font] = new byte[altCount];
                for(int n = 0; n < altCount; n++)
                {
                    fontCharsAlt[font][n] = (char)(stream.readChar() ^ n);
                    // Each composite character names a base glyph, an accent image and the
                    // accent's x and y offset.
                    fontGlyphRefs[font][n][0] = stream.readByte();
                    fontGlyphRefs[font][n][1] = stream.readByte();
                    fontDx[font][n] = stream.readByte();
                    fontDy[font][n] = stream.readByte();
                }

            }

            languageCount = stream.readByte();
            // Per-language headers here are read past without keeping anything; only the language
            // count is kept.
            for(int lang = 0; lang < languageCount; lang++)
            {
                new StringBuffer(stream.readUTF());
                byte mode;
                if((mode = stream.readByte()) == 0 || mode == 1)
                {
                    stream.readUTF();
                } else
                {
                    stream.readByte();
                    int entries = stream.readInt();
                    for(int n = 0; n < entries; n++)
                        stream.skipBytes(stream.readInt());

                }
            }

            textFontIds = new byte[languageCount][];
            wordTable = new byte[languageCount][][][];
        }
        catch(Exception exception) { }
        // Runs after the try, so the lookup is built even when the table read failed.
        buildCharIndex();
    }

    private static void readLanguage(DataInputStream stream, int lang)
    {
        if(lang >= languageCount)
            return;
        try
        {
            new StringBuffer(stream.readUTF());
            int count = stream.readInt();
            textFontIds[lang] = new byte[count];
            wordTable[lang] = new byte[count][][];
            for(int text = 0; text < count; text++)
            {
                byte mode;
                // A negative mode skips one int and sets font -mode-2 with no lines stored; modes
                // 0 and 1 store no lines either.
                if((mode = stream.readByte()) < 0)
                {
                    stream.readInt();
                    textFontIds[lang][text] = (byte)(-mode - 2);
                    mode = 1;
                }
                if(mode == 0 || mode == 1)
                    continue;
                // Modes 2 and up store font mode-2 (mode 3 gives font 1), skip a byte, then read
                // lines of glyph-index bytes.
                textFontIds[lang][text] = (byte)(mode - 2);
                stream.readByte();
                int lines = stream.readInt();
                wordTable[lang][text] = new byte[lines][];
                for(int line = 0; line < lines; line++)
                {
                    int length = stream.readInt();
                    wordTable[lang][text][line] = new byte[length];
                    stream.readFully(wordTable[lang][text][line]);
                }

            }

        }
        catch(Exception exception) { }
    }

    private static void setLanguage(int lang)
    {
        // An index beyond the loaded languages leaves the current language unchanged.
        if(lang >= languageCount)
        {
            return;
        } else
        {
            languageIndex = lang;
            return;
        }
    }

    private static void drawTextLine(int textId, int line, int x, int y, Graphics g, int lang)
    {
        byte font = textFontIds[lang][textId];
        byte kern = fontKern[font];
        int length = wordTable[lang][textId][line].length;
        byte height = fontHeight[font];
        for(int n = 0; n < length; n++)
        {
            // Stops once the pen is past the right edge; glyphs wholly left of 0 are skipped but
            // still advance.
            if(x - n > 208)
                return;
            byte glyph;
            byte advance;
            if((glyph = wordTable[lang][textId][line][n]) < 0)
            {
                // Composites draw the base glyph, then the accent at its stored offset, advancing
                // by the base's width.
                int ref = -glyph - 1;
                advance = fontWidths[font][fontGlyphRefs[font][ref][0]];
                if((x - n) + advance >= 0)
                {
                    byte base = fontGlyphRefs[font][ref][0];
                    int baseWidth = fontWidths[font][base] - 1;
                    (Sprite.directGraphics = DirectUtils.getDirectGraphics(g)).drawPixels(fontGlyphs[font][base], true, 0, baseWidth, x - n, y, baseWidth, height, 0, 4444);
                    byte accent = fontGlyphRefs[font][ref][1];
                    byte accentWidth = fontAccentW[font][accent];
                    byte accentHeight = fontAccentH[font][accent];
                    (Sprite.directGraphics = DirectUtils.getDirectGraphics(g)).drawPixels(fontAccents[font][accent], true, 0, accentWidth, (x - n) + fontDx[font][ref], y + fontDy[font][ref], accentWidth, accentHeight, 0, 4444);
                }
            } else
            {
                advance = fontWidths[font][glyph];
                if((x - n) + advance >= 0)
                {
                    int glyphWidth = fontWidths[font][glyph] - 1;
                    (Sprite.directGraphics = DirectUtils.getDirectGraphics(g)).drawPixels(fontGlyphs[font][glyph], true, 0, glyphWidth, x - n, y, glyphWidth, height, 0, 4444);
                }
            }
            // The pen moves by width plus kerning, and each glyph is drawn n pixels left of the
            // pen, so glyph n overlaps by one more pixel than the last; measureLine uses the same
            // arithmetic.
            x += advance + kern;
        }

    }

    public static void drawBlock(int textId, int x, int y, int left, int top, int width, int height, Graphics g, int align)
    {
        drawBlockLines(textId, x, y, left, top, width, height, g, align, languageIndex);
    }

    private static void drawBlockLines(int textId, int x, int y, int left, int top, int width, int height, Graphics g, 
            int align, int lang)
    {
        byte font = textFontIds[lang][textId];
        int lines = wordTable[lang][textId].length;
        byte gap = fontGap[font];
        int lineHeight = fontHeight[font] + gap;
        // Align bits match the MIDP Graphics values: 2 centres vertically, 0x20 sits on the
        // bottom, 1 centres each line and 8 right-aligns it.
        if((align & 2) > 0)
            y = top + (height - lineHeight * lines >> 1);
        else
        if((align & 0x20) > 0)
            y = (top + height) - lineHeight * lines;
        boolean alignRight = (align & 8) > 0;
        boolean alignCenter = (align & 1) > 0;
        for(int line = 0; line < lines; line++)
        {
            // Lines above the box are skipped; the first line that would end past the bottom (one
            // gap allowed) stops drawing.
            if(y >= top)
            {
                if(y + lineHeight > top + height + gap)
                    return;
                int lineX;
                if(alignCenter)
                    lineX = left + (width - measureLine(textId, line, lang) >> 1);
                else
                if(alignRight)
                    lineX = (left + width) - measureLine(textId, line, lang);
                else
                    lineX = x;
                drawTextLine(textId, line, lineX, y, g, lang);
            }
            y += lineHeight;
        }

    }

    // Converts measureBuf into glyph indices in charBuf and returns the resulting width.
    private static int layoutText(int font)
    {
        curFont = (byte)font;
        charCount = 0;
        // Spacing is kerning minus one; the width drops the last glyph's spacing.
        int spacing = fontKern[font] - 1;
        int width = 0;
        int length = measureBuf.length();
        for(int n = 0; n < length; n++)
        {
            boolean notFound = true;
            char ch = measureBuf.charAt(n);
            byte advance = 0;
            boolean mapped = false;
            byte index;
            // Codes below 300 use the prebuilt lookup; the rest are searched in the plain table,
            // then the composite table.
            if(ch < '\u012C' && ch >= '\0' && (index = charIndexMap[font][ch]) != -100)
                if(index >= 0)
                {
                    charBuf[charCount++] = index;
                    advance = fontWidths[font][index];
                    mapped = true;
                } else
                {
                    byte base = fontGlyphRefs[font][-index - 1][0];
                    charBuf[charCount++] = index;
                    advance = fontWidths[font][base];
                    mapped = true;
                }
            if(!mapped)
            {
                int low = 0;
                int high = fontChars[font].length - 1;
                if(ch <= fontChars[font][high])
                    while(high - low >= 0)
                    {
                        int mid = high + low >> 1;
                        char found;
                        if((found = fontChars[font][mid]) == ch)
                        {
                            notFound = false;
                            charBuf[charCount++] = (byte)mid;
                            advance = fontWidths[font][mid];
                            break;
                        }
                        if(ch < found)
                            high = mid - 1;
                        else
                            low = mid + 1;
                    }

                if(notFound)
                {
                    int altLow = 0;
                    int altHigh = fontCharsAlt[font].length - 1;
                    while(altHigh - altLow >= 0)
                    {
                        int mid = altHigh + altLow >> 1;
                        char found;
                        if((found = fontCharsAlt[font][mid]) == ch)
                        {
                            byte base = fontGlyphRefs[font][mid][0];
                            charBuf[charCount++] = (byte)(-mid - 1);
                            advance = fontWidths[font][base];
                            break;
                        }
                        if(ch < found)
                            altHigh = mid - 1;
                        else
                            altLow = mid + 1;
                    }

                }
            }
            width += advance + spacing;
            // Only 32 glyphs fit in charBuf; longer strings are cut off, and the width covers only
            // those kept.
            if(charCount >= 32)
                break;
        }

        return width - spacing;
    }

    public static int drawText(int textId, String s, int suffixId, int font, int x, int y, int left, int top, int width, int height, Graphics g, int align)
    {
        int total = 0;
        int prefixWidth = 0;
        int suffixX = 0;
        // One line: a text id's first line as prefix, a literal string, then a text id's first
        // line as suffix; ids of 0 or less and a null string are left out.
        int lineHeight = fontHeight[font] + fontGap[font];
        if((align & 2) > 0)
            y = top + (height - lineHeight >> 1);
        else
        if((align & 0x20) > 0)
            y = (top + height) - lineHeight;
        // Nothing is drawn or measured unless the line fits vertically in the box, and 0 is then
        // returned.
        if(y >= top && y + lineHeight <= top + height + fontGap[font])
        {
            if(textId > 0)
            {
                prefixWidth = total = measureLine(textId, 0, languageIndex);
                suffixX = total;
            }
            if(s != null)
            {
                measureBuf.setLength(0);
                measureBuf.append(s);
                // layoutText fills charBuf here, which the drawing loop below reads, so it must
                // run before drawing.
                suffixX = total += layoutText(font);
            }
            if(suffixId > 0)
                total += measureLine(suffixId, 0, languageIndex);
            int startX;
            // Alignment uses the total width of all three parts.
            if((align & 8) > 0)
                startX = (left + width) - total;
            else
            if((align & 1) > 0)
                startX = left + (width - total >> 1);
            else
                startX = x;
            if(textId > 0)
                drawTextLine(textId, 0, startX, y, g, languageIndex);
            if(s != null)
            {
                int charX = startX + prefixWidth;
                // Literal strings use the font layoutText was given, offset by its baseline.
                int charY = y + fontBaseline[curFont];
                byte glyphHeight = fontHeight[curFont];
                for(int n = 0; n < charCount; n++)
                {
                    byte glyph;
                    byte advance;
                    if((glyph = charBuf[n]) < 0)
                    {
                        int ref = -glyph - 1;
                        byte base = fontGlyphRefs[curFont][ref][0];
                        int baseWidth = fontWidths[curFont][base] - 1;
                        (Sprite.directGraphics = DirectUtils.getDirectGraphics(g)).drawPixels(fontGlyphs[curFont][base], true, 0, baseWidth, charX - n, charY, baseWidth, glyphHeight, 0, 4444);
                        byte accent = fontGlyphRefs[curFont][ref][1];
                        byte accentWidth = fontAccentW[curFont][accent];
                        byte accentHeight = fontAccentH[curFont][accent];
                        (Sprite.directGraphics = DirectUtils.getDirectGraphics(g)).drawPixels(fontAccents[curFont][accent], true, 0, accentWidth, (charX - n) + fontDx[curFont][ref], charY + fontDy[curFont][ref], accentWidth, accentHeight, 0, 4444);
                        advance = fontWidths[curFont][fontGlyphRefs[curFont][ref][0]];
                    } else
                    {
                        int glyphWidth = fontWidths[curFont][glyph] - 1;
                        (Sprite.directGraphics = DirectUtils.getDirectGraphics(g)).drawPixels(fontGlyphs[curFont][glyph], true, 0, glyphWidth, charX - n, charY, glyphWidth, glyphHeight, 0, 4444);
                        advance = fontWidths[curFont][glyph];
                    }
                    charX += advance + fontKern[curFont];
                }

            }
            // The suffix starts where the prefix and string ended.
            if(suffixId > 0)
                drawTextLine(suffixId, 0, startX + suffixX, y, g, languageIndex);
        }
        // Returns the measured total width.
        return total;
    }

    public static int measureLabel(int textId, String s, int font)
    {
        measureBuf.setLength(0);
        measureBuf.append(s);
        int width = 0;
        // Unlike drawText, a text id of 0 counts here; only negative ids are left out.
        if(textId >= 0)
            width = measureLine(textId, 0, languageIndex);
        return width + layoutText(font);
    }

    public static int measureLine(int textId, int line, int lang)
    {
        byte font = textFontIds[lang][textId];
        byte kern = fontKern[font];
        int length = wordTable[lang][textId][line].length;
        int width = 0;
        for(int n = length - 1; n >= 0; n--)
        {
            byte glyph;
            byte advance;
            if((glyph = wordTable[lang][textId][line][n]) < 0)
            {
                byte base = fontGlyphRefs[font][-glyph - 1][0];
                advance = fontWidths[font][base];
            } else
            {
                advance = fontWidths[font][glyph];
            }
            // Sum of width plus kerning minus one per glyph, then minus kerning plus one: two
            // glyphs of width 6 with kerning 0 give 11.
            width += advance + kern - 1;
        }

        return (width - kern) + 1;
    }

    public static int measureEntry(int textId)
    {
        // Spacer ids take a single line of the font textColors gives them.
        if(textId >= 10000)
            return fontHeight[textColors[textId - 10000]];
        byte font = textFontIds[languageIndex][textId];
        int lines;
        if((lines = wordTable[languageIndex][textId].length) > 0)
            return lines * fontHeight[font] + (lines - 1) * fontGap[font];
        return 0;
    }

    private static int measureBytes(byte glyphs[], int font, int spacing)
    {
        int width = 0;
        for(int n = glyphs.length - 1; n >= 0; n--)
        {
            byte advance;
            if(glyphs[n] < 0)
            {
                int ref = -glyphs[n] - 1;
                byte base = fontGlyphRefs[font][ref][0];
                advance = fontWidths[font][base];
            } else
            {
                advance = fontWidths[font][glyphs[n]];
            }
            // Same formula as measureLine, with spacing passed in.
            width += advance + spacing - 1;
        }

        return (width - spacing) + 1;
    }

    public static void wrapText(int textId, int maxWidth, int lang)
    {
        byte font = textFontIds[lang][textId];
        byte space;
        int n = 0;
        // Finds the font's space glyph; a font without one yields -1 as separator.
        while(true)
        {
            if(n >= fontChars[font].length)
            {
                space = -1;
                break;
            }
            if(fontChars[font][n] == ' ')
            {
                space = (byte)n;
                break;
            }
            n++;
        }
        int lines = wordTable[lang][textId].length;
        byte spacing = fontKern[font];
        byte spaceGlyph[] = new byte[1];
        spaceGlyph[0] = space;
        int spaceWidth = measureBytes(spaceGlyph, font, spacing);
        Vector vector = new Vector();
        for(int line = 0; line < lines; line++)
        {
            // Lines within maxWidth are kept as they are.
            if(measureBytes(wordTable[lang][textId][line], font, spacing) <= maxWidth)
            {
                vector.addElement(wordTable[lang][textId][line]);
                continue;
            }
            byte words[][] = splitBytes(wordTable[lang][textId][line], space);
            int wordCount = words.length;
            // A line with no separator cannot be broken and is kept even if too wide.
            if(wordCount == 1)
            {
                vector.addElement(wordTable[lang][textId][line]);
                continue;
            }
            byte current[] = words[0];
            for(int w = 1; w < wordCount; w++)
            {
                // Words are joined greedily while the joined width plus a space fits: with
                // maxWidth 100 and a space of 5, 40+40+5 fits but adding a third 40 does not.
                if(measureBytes(current, font, spacing) + measureBytes(words[w], font, spacing) + spaceWidth <= maxWidth)
                {
                    byte joined[] = new byte[current.length + words[w].length + 1];
                    System.arraycopy(current, 0, joined, 0, current.length);
                    joined[current.length] = space;
                    System.arraycopy(words[w], 0, joined, current.length + 1, words[w].length);
                    current = new byte[joined.length];
                    System.arraycopy(joined, 0, current, 0, joined.length);
                    continue;
                }
                vector.addElement(current);
                current = words[w];
            }

            if(current.length > 0)
                vector.addElement(current);
        }

        // The text's lines are replaced by the wrapped ones, so later measuring and drawing use
        // them.
        wordTable[lang][textId] = null;
        wordTable[lang][textId] = new byte[vector.size()][];
        for(int k = vector.size() - 1; k >= 0; k--)
            wordTable[lang][textId][k] = (byte[])vector.elementAt(k);

    }

    private static byte[][] splitBytes(byte glyphs[], byte separator)
    {
        Vector vector = new Vector();
        boolean inWord = false;
        int length = glyphs.length;
        // A break position is recorded at the first separator after each word; runs of separators
        // add only one.
        for(int j = 0; j < length; j++)
            if(glyphs[j] != separator)
            {
                inWord = true;
            } else
            {
                if(inWord && glyphs[j] == separator)
                    vector.addElement(new Integer(j));
                inWord = false;
            }

        // A trailing word is closed at the end; trailing separators are dropped.
        if(length > 0 && glyphs[length - 1] != separator)
            vector.addElement(new Integer(length));
        int size = vector.size();
        byte parts[][] = new byte[size][];
        int start = 0;
        for(int l = 0; l < size; l++)
        {
            // Every part after the first keeps the separators before it: "ab cd" splits into "ab"
            // and " cd".
            int end = ((Integer)vector.elementAt(l)).intValue();
            int partLength = end - start;
            parts[l] = new byte[partLength];
            System.arraycopy(glyphs, start, parts[l], 0, partLength);
            start = end;
        }

        return parts;
    }

    public final synchronized void setNetResult(String s)
    {
        // Both methods lock the instance, so the result written by the network thread is seen by
        // updateMenu's poll.
        netResult = s;
        netDone = true;
    }

    private synchronized boolean isNetDone()
    {
        return netDone;
    }

    private static void resetBadges()
    {
        for(int n = 0; n < 16; n++)
        {
            badgeValues[n] = 0;
            badgeUnlocked[n] = false;
        }
    }

    // A value of 0x1000000 marks a badge as earned.
    private static int findUnlockedBadge()
    {
        // Returns the lowest earned badge not yet shown, or -1.
        for(int n = 0; n < 16; n++)
        {
            if(badgeValues[n] >= 0x1000000 && !badgeUnlocked[n])
                return n;
        }
        return -1;
    }

    public static void awardBadge(int badgeIndex, int slotValue)
    {
        // Most badges are earned outright by storing the marker; slotValue matters only to badge
        // 13.
        switch(badgeIndex)
        {
        case 0:
            badgeValues[0] = 0x1000000;
            break;
        case 1:
            badgeValues[1] = 0x1000000;
            break;
        case 2:
            badgeValues[2] = 0x1000000;
            break;
        case 3:
            badgeValues[3] = 0x1000000;
            break;
        case 4:
            badgeValues[4] = 0x1000000;
            break;
        case 5:
            badgeValues[5] = 0x1000000;
            break;
        case 6:
            badgeValues[6] = 0x1000000;
            break;
        case 7:
            badgeValues[7] = 0x1000000;
            break;
        case 8:
            badgeValues[8] = 0x1000000;
            break;
        case 9:
            badgeValues[9] = 0x1000000;
            break;
        case 10:
            badgeValues[10] = 0x1000000;
            break;
        case 11:
            badgeValues[11] = 0x1000000;
            break;
        case 12:
            // Badge 12 counts calls and becomes earned on the 20th.
            badgeValues[12]++;
            if(badgeValues[12] >= 20)
                badgeValues[12] = 0x1000000;
            break;
        case 13:
            if(badgeValues[13] < 0x1000000)
            {
                // Badge 13 collects bits 1<<slotValue (slot 3 sets 8); all 20 bits (0xfffff) make
                // it earned. Once earned it ignores further calls.
                badgeValues[13] |= 1 << slotValue;
                if(badgeValues[13] == 0xfffff)
                    badgeValues[13] = 0x1000000;
            }
            break;
        case 14:
            badgeValues[14] = 0x1000000;
            break;
        case 15:
            int badgeCounter = 0;
            // Badge 15 is earned once all 15 others have been shown.
            for(int n = 0; n < 15; n++)
                if(badgeUnlocked[n])
                    badgeCounter++;
            if(badgeCounter == 15)
                badgeValues[15] = 0x1000000;
            break;
        default:
            break;
        }
    }

    private static void openBadgeCard(int index)
    {
        if(index < 0)
            return;
        cardShown = true;
        cardBadge = index;
        // Marking shown stops findUnlockedBadge returning it again.
        badgeUnlocked[cardBadge] = true;
        // The total of shown badges' points becomes the score; with none it is -1, meaning no
        // score.
        playerPoints[0] = 0;
        for(int i = 0; i < 16; i++)
            playerPoints[0] += badgeUnlocked[i] ? badgePoints[i] : 0;

        if(playerPoints[0] == 0)
            playerPoints[0] = -1;
        // Checks whether this card completes the other 15.
        awardBadge(15, 0);
        // Row 2 of the card item shows text index+79, so badge texts run from 79 to 94.
        itemIds[cardSlot][2] = (short)(index + 79);
        short card = cardSlot;
        // The card's height is recalculated like recalcRowHeights because its text changed.
        itemHeight[card] = 0;
        short entity = itemEntity[card];
        for(int j = 0; j < itemSlots[card]; j++)
            if(itemIds[card][j] >= 10000)
                itemHeight[card] += fontHeight[textColors[itemIds[card][j] - 10000]] + entityPadding[entity];
            else
                itemHeight[card] += measureEntry(itemIds[card][j]) + entityPadding[entity];

        if(itemType[card] >= 50)
            itemHeight[card] -= entityPadding[entity];
        pushStack(cardSlot);
        // Saved at once so a shown badge stays shown after exit.
        saveRecordState();
    }

    public static GameLoop gameThread = null;
    public static BP midlet;
    public static GameCanvas2 instance;
    private static RaceGame game = null;
    private static String versionText;
    private static String gameName;
    private static String vendorName;
    private static boolean musicOn = false;
    private static boolean vibrateOn = true;
    public static boolean hintsOn = true;
    private static int savedLanguage = -1;
    static int loadProgress = 0;
    /**
     * Indexes into the font tables: entries 0 and 2 select font 0, entry 1 font 1; readFontGlyphs
     * reads it per font for kerning.
     */
    public static final int textColors[] = {
        0, 1, 0
    };
    /**
     * Multi-tap characters per key in keyCodes order, each ending in the key's digit; the last two
     * entries are '*' and '#'.
     */
    private static String letterTable[] = {
        ".,-?\u00bf!\u00a1@:;/()1", "ABC\u0104\u0106\u00c0\u00c2\u00c4\u00c1\u00c72", "DEF\u0118\u00c9\u00c8\u00cb\u00ca3", "GHI\u00ce\u00cf\u00cd\u00cc4",
        "JKL\u01415", "MNO\u0143\u00d3\u00d1\u00d4\u00d6\u00d26", "PQRS\u015a7", "TUV\u00da\u00d9\u00db\u00dc8",
        "WXYZ\u017b\u01799", "+0", "*", " #"
    };
    /**
     * ASCII codes of '1'..'9', '0', '*' and '#', matching letterTable by index.
     */
    private static int keyCodes[] = {
        49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 
        42, 35
    };
    private static String keyDigits[] = {
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", 
        "*", "#"
    };
    /**
     * -1000 means no key is held in text mode.
     */
    private static int lastKey = -1000;
    private static int pressCount = 0;
    private static int repeatCount = 0;
    /**
     * Starts high so the idle reset at exactly 12 only fires after a character has been typed.
     */
    private static int idleCount = 1000;
    private static int prevKey = 0;
    private static StringBuffer inputText = new StringBuffer("");
    private static int cursorPos = 0;
    private static int charIndex = 0;
    private static char currentChar;
    public static byte screenState = -1;
    /**
     * Absolute values of device codes -1..-8, compared by mapKey.
     */
    private static int key6 = Math.abs(-6);
    private static int key7 = Math.abs(-7);
    private static int key8 = Math.abs(-8);
    private static int key5 = Math.abs(-5);
    private static int key1 = Math.abs(-1);
    private static int key2 = Math.abs(-2);
    private static int key3 = Math.abs(-3);
    private static int key4 = Math.abs(-4);
    private static int keyCode = 0;
    static boolean keyPending = false;
    static boolean releasePending = false;
    private static long actionCount = 0L;
    private static boolean textMode = false;
    private static short emptySlotIcon;
    private static short topIcons[] = new short[4];
    private static short holdTicks = 0;
    private static boolean holdUp = false;
    private static boolean holdDown = false;
    /**
     * Ticks left before the next held step; 1 after a press, 4 after each step.
     */
    private static int moveDelay = 0;
    private static short onTextId;
    private static short offTextId;
    private static short maxTextId;
    private static short groupCount;
    private static short groupSizes[];
    private static short partFrames[][];
    private static short partPosX[][];
    private static short partPosY[][];
    private static short partFlags[][];
    private static short entityCount;
    public static short entityX[];
    public static short entityY[];
    public static short entityWidth[];
    public static short entityHeight[];
    private static short entityFlags[];
    public static short entityPadding[];
    private static short barCount;
    private static short leftBarIcons[];
    private static short rightBarIcons[];
    private static short itemCount;
    /**
     * Horizontal marquee offset of the selected line, 0 or negative.
     */
    private static short scrollOffset;
    private static short scrollStep;
    private static int selectedWidth = 0;
    private static short optionsLanguageList;
    private static short startLanguageList;
    private static short homeIndex;
    private static short resumeIndex;
    private static short backIndex;
    private static short fallbackIndex;
    private static short moreGamesIndex;
    private static short itemType[];
    private static short itemBackground[];
    private static short itemGroup[];
    private static short itemEntity[];
    private static short itemIcon[];
    private static short itemScroll[];
    private static short itemHeight[];
    private static short itemSelected[];
    private static short itemValue[];
    private static short itemSlots[];
    private static short itemIds[][];
    private static short itemKinds[][];
    private static boolean itemEnabled[][];
    private static Image linkImages[];
    private static boolean hasLinkImages = true;
    public static String wapUrls[];
    private static String moreGamesUrls[];
    public static boolean wapRequested = false;
    public static int linkIndex = 0;
    private static int linkCount = 0;
    /**
     * Number of items on the menu stack; stack holds item indexes, -1 in freed slots.
     */
    private static short stackSize;
    private static short stack[];
    private static boolean scrollReset = false;
    static int bgIndex = 0;
    static long stateTimeMillis = 0L;
    private static Image resImages[];
    public static byte bgCount;
    public static short bgDurations[];
    private static int bgColors[];
    private static byte bgSpriteCounts[];
    private static byte bgSpriteIds[][];
    private static short bgPosX[][];
    private static short bgPosY[][];
    private static short bgAnchor[][];
    private static String playerName = "PLAYER";
    private static String playerNames[] = new String[1];
    private static int playerPoints[] = new int[1];
    private static int nameCursor;
    /**
     * Volume runs 0..5; level times 20 is the VolumeControl level.
     */
    private static byte maxVolume = 5;
    private static byte volumeLevel = 5;
    private static Player musicPlayer = null;
    public static boolean gameRunning = true;
    boolean wasShown;
    private static boolean dialogOpen = false;
    private static StringBuffer measureBuf = new StringBuffer();
    /**
     * Glyph indexes from the last layoutText, at most 32.
     */
    private static byte charBuf[] = new byte[32];
    private static int charCount = 0;
    private static int curFont = 0;
    /**
     * Per language and text, lines of glyph-index bytes; negative bytes are composites.
     */
    private static byte wordTable[][][][];
    private static byte fontKern[];
    private static byte fontGap[];
    private static char fontChars[][];
    private static char fontCharsAlt[][];
    private static byte fontGlyphRefs[][][];
    private static byte fontDx[][];
    private static byte fontDy[][];
    private static short fontGlyphs[][][];
    private static byte fontWidths[][];
    private static short fontAccents[][][];
    private static byte fontAccentW[][];
    private static byte fontAccentH[][];
    static byte fontHeight[];
    private static short fontBaseline[];
    private static byte textFontIds[][];
    private static int offsets[];
    static int languageIndex = 0;
    private static int languageCount = 0;
    private static int fontCount = 0;
    private static DataInputStream textStream = null;
    private static boolean textsLoaded = false;
    private static byte charIndexMap[][];
    private static int blinkFrame = 0;
    private NetTask netTask;
    private Thread netThread;
    private static String netResult;
    private static boolean netDone = false;
    private static boolean cardShown = false;
    private static int cardBadge;
    /**
     * Per badge, progress or the 0x1000000 earned marker; badgeUnlocked records whether its card
     * has been shown.
     */
    private static int badgeValues[] = new int[16];
    private static boolean badgeUnlocked[] = new boolean[16];
    /**
     * Points per badge, totalling 3500.
     */
    private static int badgePoints[] = {
        100, 100, 100, 150, 200, 300, 150, 200, 250, 200, 
        150, 150, 300, 250, 400, 500
    };
    /**
     * Item index of the badge card.
     */
    private static short cardSlot = 23;
}
