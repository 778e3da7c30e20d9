/*
 * Runs a main menu as a numbered state machine, drawn over an animated background. load builds the
 * resources and enters state 0, and update is called once per tick to read keys, move the
 * selection and cycle the carousel. On the confirm key or a dialog answer, update calls
 * advanceState, which uses selectedIndex or dialogBox.state to pick the next state. setState then
 * rebuilds the item list, message and dialog for that state. paint draws what the current state
 * holds and measures the scrolling text that update advances. After 30 seconds with no key, a
 * three-step splash sequence replaces the menu until a key is pressed or the sequence ends.
 */
package Asterix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen {
    /**
     * Both logos are null on screens 120 pixels high or less, and paint then draws no logo and
     * does not push the list down.
     */
    private Image logoLeft;
    private Image logoRight;
    /**
     * Three icons shown by splash steps 0, 1 and 2, in that order.
     */
    private Image[] iconImages;

    private Image selectorImage;
    private String[] menuItems;
    /**
     * itemCount counts the filled slots, itemCapacity counts the slots allocated by initItems, and
     * selectedIndex wraps within the filled ones.
     */
    private byte itemCount;
    private byte itemCapacity;
    private byte selectedIndex;
    private DialogBox dialogBox;
    /**
     * Text drawn below the list; in the scrolling states, reaching its measured end advances the
     * state.
     */
    private String message;
    private AnimatedSprite carousel;
    /**
     * Carousel frame in the range 0 to 4, wrapping at both ends.
     */
    private byte carouselFrame;
    private Image[] arrowImages;
    private boolean scrolling;
    /**
     * Scroll position with 16 fraction bits: each tick adds 32768, half of 1 << 16, so the text
     * moves one unit every two ticks.
     */
    private int scrollOffset;
    /**
     * Zero means the current message has not been measured yet; paint fills it on the next frame.
     */
    private int scrollLimit;
    private long lastTick;
    private boolean introPlaying;
    /**
     * Time of the last key press, or of load, from which the 30-second idle delay is counted.
     */
    private long introStart;
    private Dialog splash;
    private byte splashStep;
    /**
     * Current menu state, 0 to 20, set only through setState.
     */
    private byte state;
    /**
     * Null when key input is disabled, so every use first checks for null.
     */
    private KeyInput input;

    /**
     * Must run before update or paint, because those dereference the dialog, carousel and image
     * arrays created here.
     */
    public final void load() {
        if (Game.screenHeight > 120) {
            this.logoLeft = ResourceReader.loadImage(130);
            this.logoRight = ResourceReader.loadImage(129);
        } else {
            this.logoLeft = null;
            this.logoRight = null;
        }
        this.selectorImage = ResourceReader.loadImage(132);

        // five-frame strip cycled with the side keys
        Image img = ResourceReader.loadImage(133);
        if (img != null) {
            // The strip holds five equal frames side by side, so each frame is a fifth of the
            // image width.
            this.carousel = new AnimatedSprite(img, img.getWidth() / 5, img.getHeight());
            // Bottom reference line for the carousel: a 208-pixel screen gives 104 + 64 = 168, and
            // a 128-pixel screen uses 128 itself.
            int carouselY = Game.screenHeight > 128 ? (Game.screenHeight >> 1) + 64 : Game.screenHeight;
            int carouselBottomOffset = carousel.getHeight();
            // The carousel is centred horizontally and lifted off the reference line by its height
            // plus an eighth of it, so a 40-pixel frame sits with its top at carouselY - 45.
            this.carousel.setPosition(
                (Game.screenWidth - img.getWidth() / 5) / 2,
                carouselY - (carouselBottomOffset + (carouselBottomOffset >> 3)));
        }

        this.arrowImages = new Image[2];
        this.arrowImages[0] = ResourceReader.loadImage(135);
        this.arrowImages[1] = ResourceReader.loadImage(136);

        this.dialogBox = new DialogBox();
        this.message = null;
        this.scrolling = false;

        MenuBackground.load(131);
        MenuBackground.start(1, 1, 30L);

        this.introPlaying = false;
        this.iconImages = new Image[3];
        this.iconImages[0] = ResourceReader.loadImage(139);
        this.iconImages[1] = ResourceReader.loadImage(141);
        this.iconImages[2] = ResourceReader.loadImage(140);
        // Starts the idle timer, so the splash cannot begin until 30 seconds after loading.
        this.introStart = Clock.now();

        this.input = Game.keyInputEnabled ? new KeyInput() : null;

        // Flag 1 ends up set either way.
        if (!Clock.isFlagSet(1)) {
            Clock.setFlag(1);
        }
        // setState calls dialogBox.show, so it must run after the DialogBox is created above.
        setState((byte) 0);
    }

    /**
     * Drops every resource reference, so load must run again before update or paint.
     */
    public final void unload() {
        this.input = null;
        this.arrowImages[1] = null;
        this.arrowImages[0] = null;
        this.arrowImages = null;
        for (int i = 0; i < 3; i++) {
            this.iconImages[i] = null;
        }
        this.iconImages = null;
        this.splash = null;
        this.carousel = null;
        this.selectorImage = null;
        this.logoRight = null;
        this.logoLeft = null;
        this.dialogBox = null;
        this.message = null;
        clearItems();
    }

    /**
     * Allocates capacity slots holding empty strings and resets count and selection. addItem then
     * fills the slots from index 0; capacity is stored as a byte.
     */
    private final void initItems(int capacity) {
        this.itemCount = 0;
        this.selectedIndex = 0;
        this.itemCapacity = (byte) capacity;
        this.menuItems = new String[capacity];
        for (byte i = 0; i < capacity; i++) {
            this.menuItems[i] = new String();
        }
    }

    /**
     * Each state starts from an empty list with the dialog hidden. List states then call initItems
     * and addItem, dialog states set message and show the dialog with its option labels, and
     * states 17 and 19 start scrolling text.
     */
    private final void setState(byte newState) {
        clearItems();
        this.dialogBox.show(false, false);
        this.state = newState;

        switch (newState) {

            case 0: // top-level list of four entries
                initItems(4);
                addItem(ResourceReader.loadString(2));
                addItem(ResourceReader.loadString(4));
                addItem(ResourceReader.loadString(5));
                addItem(ResourceReader.loadString(6));
                return;

            case 1:
                initItems(3);
                addItem(ResourceReader.loadString(7));
                addItem(ResourceReader.loadString(8));
                addItem(ResourceReader.loadString(9));
                return;

            case 2:
                this.message = ResourceReader.loadString(51);
                // The option labels are set after show, and every dialog state here follows that
                // order.
                this.dialogBox.show(true, true);
                this.dialogBox.setOptions(ResourceReader.loadString(1), ResourceReader.loadString(0));
                return;

            case 3:
                initItems(3);
                addItem(ResourceReader.loadString(11));
                addItem(ResourceReader.loadString(12));
                addItem(ResourceReader.loadString(9));
                return;

            case 4:
                this.message = ResourceReader.loadString(25);
                this.dialogBox.show(true, true);
                this.dialogBox.setOptions(ResourceReader.loadString(1), ResourceReader.loadString(0));
                return;

            case 5:
                this.message = ResourceReader.loadString(26);
                this.dialogBox.show(true, true);
                this.dialogBox.setOptions(ResourceReader.loadString(1), ResourceReader.loadString(0));
                return;

            case 6: // message built from the player's name and rank
                // Sets flag 1 again whenever this message is entered.
                Clock.setFlag(1);
                this.message = new StringBuffer().append(ResourceReader.loadString(17))
                        .append(Game.playerName)
                        .append(ResourceReader.loadString(18))
                        .append(Game.playerRank).append(" ")
                        .append(ResourceReader.loadString(14))
                        .toString();
                this.dialogBox.show(true, false);
                this.dialogBox.setOptions(null, ResourceReader.loadString(15));
                return;

            case 7:
                this.message = ResourceReader.loadString(19);
                this.dialogBox.show(true, false);
                this.dialogBox.setOptions(ResourceReader.loadString(1), ResourceReader.loadString(0));
                return;

            case 8:
                this.message = ResourceReader.loadString(49);
                this.dialogBox.show(true, false);
                this.dialogBox.setOptions(null, ResourceReader.loadString(50));
                return;

            case 9:
                initItems(3);
                addItem(ResourceReader.loadString(23));
                addItem(ResourceReader.loadString(58));
                addItem(ResourceReader.loadString(9));
                return;

            case 10: // carousel selection
                // Shows no dialog and no list; update cycles the frames and the confirm key moves
                // on to state 11.
                this.message = ResourceReader.loadString(21);
                this.carouselFrame = 0;
                return;

            case 11:
                this.message = ResourceReader.loadString(53);
                this.dialogBox.show(true, false);
                this.dialogBox.setOptions(ResourceReader.loadString(1), ResourceReader.loadString(0));
                return;

            case 12:
                this.message = ResourceReader.loadString(54);
                this.dialogBox.show(true, false);
                this.dialogBox.setOptions(null, ResourceReader.loadString(15));
                return;

            case 13:
                this.message = ResourceReader.loadString(55);
                this.dialogBox.show(true, false);
                this.dialogBox.setOptions(null, ResourceReader.loadString(15));
                return;

            case 14:
                this.message = ResourceReader.loadString(56);
                this.dialogBox.show(true, false);
                this.dialogBox.setOptions(ResourceReader.loadString(1), ResourceReader.loadString(0));
                return;

            case 15:
                this.message = ResourceReader.loadString(49);
                this.dialogBox.show(true, false);
                this.dialogBox.setOptions(null, ResourceReader.loadString(50));
                return;

            case 16:
                this.message = ResourceReader.loadString(57);
                this.dialogBox.show(true, false);
                this.dialogBox.setOptions(null, ResourceReader.loadString(15));
                return;

            case 17: // scrolling text
                showMessage(37);
                return;

            case 18:
                initItems(2);
                addItem(ResourceReader.loadString(24));
                addItem(ResourceReader.loadString(9));
                return;

            case 19: // scrolling text
                showMessage(52);
                break;

            case 20:
                this.message = ResourceReader.loadString(59);
                this.dialogBox.show(true, true);
                this.dialogBox.setOptions(ResourceReader.loadString(1), ResourceReader.loadString(0));
                return;

            default:
                break;
        }
    }

    /**
     * Message and dialog are cleared before branching. List states branch on selectedIndex and
     * dialog states on dialogBox.state.
     */
    private final void advanceState() {
        // Clearing the message here also stops any scrolling through clearMessage, so states 17
        // and 19 end their text on the way out.
        this.message = null;
        this.dialogBox.show(false, false);
        clearMessage();

        switch (this.state) {

            case 0:
                // A selectedIndex outside the listed cases leaves the state unchanged.
                switch (this.selectedIndex) {
                    case 0: setState((byte) 1);  break;
                    case 1: setState((byte) 9);  break;
                    case 2: setState((byte) 18); break;
                    case 3: setState((byte) 2);  break;
                    default: break;
                }
                return;

            case 1:
                switch (this.selectedIndex) {
                    case 0: setState((byte) 4); break;
                    case 1: setState((byte) 5); break;
                    case 2: setState((byte) 0); break;
                    default: break;
                }
                return;

            case 2:
                // Answer 0 goes back to the top list; any other answer leaves the menu through the
                // exit screen id.
                if (this.dialogBox.state == 0) {
                    setState((byte) 0);
                    return;
                }
                Game.screenId = Game.SCREEN_EXIT;
                return;

            case 3:
                switch (this.selectedIndex) {
                    case 0: setState((byte) 6); break;
                    case 1: setState((byte) 7); break;
                    case 2: setState((byte) 0); break;
                    default: break;
                }
                return;

            case 4:
                if (this.dialogBox.state == 0) {
                    setState((byte) 1);
                    return;
                }
                // Input is locked before the screen change to the intro screen.
                Game.lockInput(true);
                Game.changeScreen(Game.SCREEN_INTRO, false);
                return;

            case 5:
                // Answer 1 goes to play when flag 2 is set and otherwise to the intro, in the same
                // way as state 4; any other answer returns to list 1.
                if (this.dialogBox.state == 1) {
                    if (Clock.isFlagSet(2)) {
                        Game.changeScreen(Game.SCREEN_PLAY, false);
                        return;
                    }
                    Game.lockInput(true);
                    Game.changeScreen(Game.SCREEN_INTRO, false);
                    return;
                }
                setState((byte) 1);
                return;

            case 6:
                setState((byte) 3);
                return;

            case 7:
                if (this.dialogBox.state == 0) {
                    setState((byte) 3);
                    return;
                }
                // A non-zero answer leads to state 8 only if the key input reports activation;
                // otherwise it returns to list 3.
                if (this.input != null && this.input.wasActivated()) {
                    setState((byte) 8);
                    return;
                }
                setState((byte) 3);
                return;

            case 8:
                // Any answer other than -1 returns to list 3.
                if (this.dialogBox.state != -1) {
                    setState((byte) 3);
                    return;
                }
                break;

            case 9:
                switch (this.selectedIndex) {
                    case 0: setState((byte) 17); break;
                    case 1: setState((byte) 20); break;
                    case 2: setState((byte) 0);  break;
                    default: break;
                }
                return;

            case 10:
                setState((byte) 11);
                return;

            case 11:
                // Answer 0 goes back to list 9 and answer 1 goes on to state 12; other answers
                // leave the state unchanged.
                if (this.dialogBox.state == 0) {
                    setState((byte) 9);
                    return;
                }
                if (this.dialogBox.state == 1) {
                    setState((byte) 12);
                    return;
                }
                break;

            case 12:
                setState((byte) 9);
                return;

            case 13:
                setState((byte) 9);
                return;

            case 14:
                // Answer 1 goes on to state 15 and answer 0 back to list 9.
                if (this.dialogBox.state == 1) {
                    setState((byte) 15);
                    return;
                }
                if (this.dialogBox.state == 0) {
                    setState((byte) 9);
                    return;
                }
                break;

            case 15:
                if (this.dialogBox.state != -1) {
                    setState((byte) 9);
                    return;
                }
                break;

            case 16:
                // Set the lowest of bits 0-2 that is not yet set
                for (int bit = 0; bit < 3; bit++) {
                    // Setting bit to 3 ends the loop after the first bit it sets: collectedItems
                    // 011 in binary becomes 111, and when all three bits are already set nothing
                    // changes.
                    if ((Game.collectedItems & (1 << bit)) == 0) {
                        Game.collectedItems |= (1 << bit);
                        bit = 3;
                    }
                }
                Clock.setFlag(1);
                setState((byte) 9);
                return;

            case 17:
                setState((byte) 9);
                return;

            case 18:
                if (this.selectedIndex == 0) {
                    setState((byte) 19);
                    return;
                }
                setState((byte) 0);
                return;

            case 19:
                setState((byte) 18);
                break;

            case 20:
                // Answer 0 turns music off and any other answer turns it on; both return to list
                // 9.
                if (this.dialogBox.state == 0) {
                    Game.musicEnabled = false;
                } else {
                    Game.musicEnabled = true;
                }
                setState((byte) 9);
                return;

            default:
                break;
        }
    }

    private final void showMessage(int index) {
        // Resets the scroll and the measured length, so paint measures the new text before the
        // scroll can end.
        this.message = ResourceReader.loadString(index);
        this.scrolling = true;
        this.scrollOffset = 0;
        this.scrollLimit = 0;
        this.lastTick = Clock.now();
    }

    private final void clearMessage() {
        this.message = null;
        this.scrolling = false;
    }

    private final void clearItems() {
        // When no list is allocated, only the selection is reset.
        if (this.itemCapacity > 0) {
            for (byte i = 0; i < this.itemCapacity; i++) {
                this.menuItems[i] = null;
            }
            this.menuItems = null;
            this.itemCapacity = 0;
            this.itemCount = 0;
        }
        this.selectedIndex = 0;
    }

    private final void addItem(String item) {
        // Items beyond the capacity given to initItems are dropped.
        if (this.itemCount >= this.itemCapacity) {
            return;
        }
        this.menuItems[this.itemCount] = item;
        this.itemCount++;
    }

    /**
     * Runs once per tick. While the splash is off it handles menu input; while it is on it only
     * steps or ends the splash.
     */
    public final void update() {
        if (!this.introPlaying) {
            // Reset idle timer on any pending input
            if (Game.keysPressed != -1) {
                this.introStart = Clock.now();
            }
            // Start intro sequence after 30 seconds idle
            if (Clock.now() > this.introStart + 30000L) {
                // The rest of this tick still runs as a menu tick; the splash takes over from the
                // next call.
                this.splash = new Dialog();
                this.introPlaying = true;
                this.splashStep = 0;
            }
            MenuBackground.update();
            // While any key is held, dialog, carousel and selection handling are skipped for this
            // tick; only the background advances.
            if (Game.keysHeld != -1) {
                return;
            }
            if (this.dialogBox != null) {
                // Updated before the answer check below, so an answer given on this tick is acted
                // on in the same tick.
                this.dialogBox.update();
            }
            // The carousel responds only while no dialog is visible: key 2 steps forward and key 1
            // steps back, so frame 4 plus key 2 wraps to 0.
            if (this.state == 10 && !this.dialogBox.isVisible()) {
                // Carousel: cycle through the five frames
                if (Game.keysPressed == 2) {
                    this.carouselFrame++;
                    if (this.carouselFrame > 4) {
                        this.carouselFrame = 0;
                    }
                } else if (Game.keysPressed == 1) {
                    this.carouselFrame--;
                    if (this.carouselFrame < 0) {
                        this.carouselFrame = 4;
                    }
                }
                this.carousel.setFrame(this.carouselFrame);
            } else if (this.state == 8) {
                // In state 8 the fire key leads back to state 6, and in state 15 the cancel key
                // leads to state 16, both without going through advanceState.
                if (this.input != null && this.input.wasPressed(KeyInput.KEY_FIRE)) {
                    setState((byte) 6);
                }
            } else if (this.state == 15 && this.input != null && this.input.wasPressed(KeyInput.KEY_CANCEL)) {
                setState((byte) 16);
            }

            // Move the selection up or down the list
            if (Game.keysPressed == 4) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = (byte) (this.itemCount - 1);
                }
            } else if (Game.keysPressed == 8) {
                this.selectedIndex++;
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = 0;
                }
            }
            // Confirm key or a dialog answer advances the state
            if (Game.keysPressed == 16
                    || (this.dialogBox.isVisible() && this.dialogBox.state != -1)) {
                advanceState();
            }
            // Text scrolling tick
            if (this.scrolling && Clock.now() >= this.lastTick + 10L) {
                this.lastTick = Clock.now();
                this.scrollOffset += 32768;
                if (this.scrollLimit != 0
                        && this.scrollOffset >> 16 >= this.scrollLimit) {
                    advanceState();
                    return;
                }
            }
        } else {
            // Intro splash sequence active
            boolean done = false;
            // Any key ends the splash. Otherwise, each time the current step is done, the next
            // text and icon are shown with 3000 passed as the display time, and step 3 ends the
            // sequence.
            if (Game.keysPressed != -1) {
                done = true;
            } else if (this.splash.isDone()) {
                switch (this.splashStep) {
                    case 0:
                        this.splash.show(ResourceReader.loadString(38), this.iconImages[0], 3000);
                        break;
                    case 1:
                        this.splash.show(ResourceReader.loadString(39), this.iconImages[1], 3000);
                        break;
                    case 2:
                        this.splash.show(ResourceReader.loadString(40), this.iconImages[2], 3000);
                        break;
                    default:
                        done = true;
                        break;
                }
                this.splashStep++;
            }
            if (done) {
                this.splash = null;
                this.introPlaying = false;
                // Restarting the idle timer keeps the splash from starting again on the next tick;
                // the menu resumes in the state it had before.
                this.introStart = Clock.now();
            }
        }
    }

    public final void paint(Graphics g) {
        if (!this.introPlaying) {
            // The background is drawn first, and all later menu drawing goes over it.
            MenuBackground.paint(g);
            // Draw carousel with arrows on both sides
            if (this.state == 10) {
                this.carousel.paint(g);
                int frameWidth = this.carousel.getWidth();
                // Each arrow is centred one frame width left or right of the screen centre, at the
                // carousel's mid-height.
                g.drawImage(this.arrowImages[0],
                    Game.screenWidth / 2 - frameWidth,
                    this.carousel.getY() + this.carousel.getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(this.arrowImages[1],
                    Game.screenWidth / 2 + frameWidth,
                    this.carousel.getY() + this.carousel.getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
            }
            // Draw logo
            int menuTopY = Game.screenHeight > 120 ? Game.screenHeight / 2 - 64 : 0;
            if (this.logoLeft != null && this.logoRight != null) {
                // Each logo's bottom edge sits at the given y.
                g.drawImage(this.logoLeft,
                    Game.screenWidth / 2,
                    menuTopY + 24 + this.logoLeft.getHeight() / 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
                g.drawImage(this.logoRight,
                    Game.screenWidth / 2,
                    menuTopY + 24 + this.logoRight.getHeight() / 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
                // Makes room for the logos, so the list starts 48 lower when they are drawn.
                menuTopY += 48;
            }
            // Draw menu items
            int lineHeight = Game.font.getHeight();
            int itemY = menuTopY + 13;
            for (int i = 0; i < this.itemCount; i++) {
                if (i == this.selectedIndex) {
                    // The selector image is drawn behind the highlighted row, and that row's text
                    // is drawn in black; other rows are drawn in white.
                    g.drawImage(this.selectorImage,
                            Game.screenWidth / 2,
                            itemY + this.selectorImage.getHeight() / 2,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    g.setColor(0);
                } else {
                    g.setColor(0xFFFFFF);
                }
                int textMidY = itemY + (lineHeight / 2) + Game.fontOffset;
                g.drawString(this.menuItems[i], Game.screenWidth / 2, textMidY,
                        Graphics.HCENTER | Graphics.BOTTOM);
                // Rows are at least 13 pixels apart: an 11-pixel font steps 13 and a 16-pixel font
                // steps 16.
                itemY += (lineHeight > 13) ? lineHeight : 13;
            }
            // Draw scrolling message
            if (this.message != null) {
                itemY += 4;
                if (this.scrollLimit == 0) {
                    // Measured here because measuring needs the Graphics; the result stays until
                    // showMessage resets it to 0.
                    this.scrollLimit = Clock.measureText(this.message, g);
                }
                g.setColor(0xFFFFFF);
                // Clips from just below the previous row to the screen bottom, so text that
                // scrolls upward vanishes at that line.
                g.setClip(0, itemY - lineHeight + 1,
                        Game.screenWidth, Game.screenHeight - (itemY - lineHeight + 1));
                if (this.scrolling) {
                    // Only the whole units of the scroll offset move the text.
                    itemY -= this.scrollOffset >> 16;
                }
                Clock.drawText(this.message, Game.screenWidth / 2, itemY, g);
            }
            if (this.dialogBox != null) {
                // Drawn last so the dialog appears over the list and the message.
                this.dialogBox.paint(g);
            }
        } else if (this.splash != null) {
            // While the splash runs, only the splash is drawn, without the background or the menu.
            this.splash.paint(g);
        }
    }
}
