/*
 * Abstract game base whose constructor stores the MIDlet and a new GameScreen in static fields,
 * creates the SoundManager and shows the screen, which then feeds key, visibility, size, paint and
 * tick callbacks to the subclass.
 */
package com.jalvirel.mad;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine {

	public static GameScreen view;
	public static MIDlet midlet;

	public abstract void onKeyPressed(int key);

	public abstract void onKeyReleased(int key);

	public abstract void onShow();

	public abstract void onHide();

	public abstract void onSizeChanged(int width, int height);

	public abstract void onPaint(Graphics g);

	public abstract void onTick();

	public GameEngine(MIDlet midlet, int width, int height) {
		GameEngine.midlet = midlet;
		GameEngine.view = new GameScreen(this);
		// The SoundManager constructor records itself as the shared player listener that playMidi
		// attaches, so it has to run before any sound plays.
		new SoundManager();
		Display.getDisplay(GameEngine.midlet).setCurrent(view);
	}

}
