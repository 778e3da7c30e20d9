/*
 * Two-choice bar at the bottom of the screen. update moves the selection with Game.keys and
 * records a confirmation in state, and paint draws a 66-px box behind the selected side with both
 * labels. state stays -1 until a choice is confirmed, then holds 0 for left or 1 for right.
 * show(true, ...) resets it to -1, so callers poll state after each update.
 */
package Asterix;

import javax.microedition.lcdui.Graphics;

public final class DialogBox {

    public int state;
    private String leftText;
    private String rightText;
    private boolean leftSelected = true;
    private boolean visible = false;

    DialogBox() {
        state = -1;
        leftText = null;
        rightText = null;
    }

    public final void update() {
        if (!visible) {
            return;
        }

        // Only the exact values 2 (right), 1 (left) and 16 (confirm) act, and any other value
        // changes nothing. A side whose label is null cannot be selected.
        switch (Game.keys) {
            case 2:
                if (rightText != null) {
                    leftSelected = false;
                }
                break;

            case 1:
                if (leftText != null) {
                    leftSelected = true;
                }
                break;

            case 16:
                if (leftSelected) {
                    state = 0;
                    break;
                }
                state = 1;
                break;
        }
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int cursorX;
        int leftTextColor;
        int rightTextColor;
        if (leftSelected) {
            cursorX = 0;
            // The selected label is black, the other white.
            leftTextColor = 0;
            rightTextColor = 0xFFFFFF;
        } else {
            cursorX = Game.screenWidth - 66;
            leftTextColor = 0xFFFFFF;
            rightTextColor = 0;
        }
        int boxHeight = Game.font.getHeight() + 2;

        g.setColor(0);
        g.fillRect(cursorX, Game.screenHeight - boxHeight, 66, boxHeight);

        // The 64-px inner fill, inset by 1 px, leaves a 1-px black border.
        g.setColor(255, 200, 170);
        g.fillRect(cursorX + 1, (Game.screenHeight - boxHeight) + 1, 64, boxHeight - 2);

        int textY = 2 - Game.fontOffset;

        // The unselected label is white and is drawn only on screens at least 120 px wide.
        if (leftTextColor != 0xFFFFFF || Game.screenWidth >= 120) {
            g.setColor(leftTextColor);
            if (leftText != null) {
                // Labels are centred 33 px in from each edge, the middle of a 66-px box.
                g.drawString(leftText, 33, Game.screenHeight - textY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (rightTextColor != 0xFFFFFF || Game.screenWidth >= 120) {
            g.setColor(rightTextColor);
            if (rightText != null) {
                g.drawString(rightText, Game.screenWidth - 33, Game.screenHeight - textY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    public final void show(boolean visible, boolean leftSelected) {
        this.visible = visible;
        this.leftSelected = leftSelected;
        if (visible) {
            state = -1;
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setOptions(String leftText, String rightText) {
        this.leftText = leftText;
        this.rightText = rightText;
    }
}
