/*
 * Canvas that passes key, visibility and size events to a GameEngine and drives its frames from a
 * java.util.Timer. Each tick calls onTick and, unless secondActive is set, repaints and waits for
 * the paint to finish. paint hands onPaint either the screen Graphics or an off-screen image when
 * the platform does not double buffer. hideNotify and showNotify only flip the running flag, so
 * the timer keeps firing while hidden and ticks simply return until shown again.
 */
package com.jalvirel.mad;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
	private GameEngine engine;

	private boolean running = false;

	private boolean secondActive;

	private Timer timer;

	private Timer secondTimer;

	private TimerTask task;

	private TimerTask secondTask;

	private int mode;

	private Image backBuffer;

	private Graphics backGraphics;

	/**
	 * The first paint request is dropped without calling onPaint.
	 */
	private boolean skipFirstPaint = true;

	GameScreen(GameEngine engine) {
		// Passing false keeps ordinary key events flowing to keyPressed and keyReleased.
		super(false);
		// Without platform double buffering, frames are drawn into this image and then copied to
		// the screen; otherwise backGraphics stays null and paint never touches it.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(getWidth(), getHeight());
			backGraphics = backBuffer.getGraphics();
		}
		this.engine = engine;
	}

	public final void paint(Graphics graphics) {
		if (skipFirstPaint) {
			skipFirstPaint = false;
			return;
		}
		if (isDoubleBuffered()) {
			engine.onPaint(graphics);
		} else {
			engine.onPaint(backGraphics);
			graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected final void keyPressed(int keycode) {
		engine.onKeyPressed(keycode);
		getGameAction(keycode);
	}

	protected final void keyRepeated(int keycode) {
	}

	protected final void keyReleased(int keycode) {
		engine.onKeyReleased(keycode);
		getGameAction(keycode);
	}

	protected final void pointerPressed(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
	}

	protected final void pointerDragged(int x, int y) {
	}

	protected final void hideNotify() {
		engine.onHide();
		suspend();
	}

	protected final void showNotify() {
		engine.onShow();
		resume();
	}

	protected final void sizeChanged(int width, int height) {
		// The image is rebuilt at the new size before the engine is told, so onSizeChanged and the
		// next onPaint see matching dimensions.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(width, height);
			backGraphics = backBuffer.getGraphics();
		}
		engine.onSizeChanged(width, height);
	}

	public final void setFullScreenMode(boolean flag) {
		super.setFullScreenMode(flag);
	}

	/**
	 * Replaces any running timer. The period is millis milliseconds and the first tick runs at
	 * once. Fixed-rate scheduling runs missed ticks in quick succession after a delay.
	 */
	public final void startTimer(int millis, int mode) {
		if (task != null) {
			stopTimer();
		}
		this.mode = mode;
		running = true;
		secondActive = false;
		task = new TimerTask() {
			public final void run() {
				// Suspension does not cancel the timer; ticks keep arriving and leave here, so
				// resume needs no rescheduling.
				if (!running) {
					return;
				}
				if (GameScreen.this.mode == 4) {
					System.currentTimeMillis();
					scheduledExecutionTime();
				}
				engine.onTick();
				if (!secondActive) {
					repaint();
					// serviceRepaints blocks until paint has run, so the next tick on this single
					// timer thread cannot start mid-frame.
					serviceRepaints();
				}
			}
		};
		timer = new Timer();
		// mode 1 uses fixed-delay scheduling, every other mode fixed-rate
		if (mode == 1) {
			// Fixed-delay measures each period from the previous actual run: with millis 50, a
			// tick that starts at 80 ms puts the next one at 130 ms, not 100 ms.
			timer.schedule(task, 0, millis);
			return;
		}
		timer.scheduleAtFixedRate(task, 0, millis);
	}

	/**
	 * A cancelled Timer cannot be reused, so startTimer always creates a fresh one; task keeps its
	 * cancelled reference, so the next startTimer calls this again first.
	 */
	public final void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		if (secondActive) {
			if (secondTimer != null) {
				secondTimer.cancel();
			}
			if (secondTask != null) {
				secondTask.cancel();
			}
		}
		running = false;
		secondActive = false;
		secondTimer = null;
		secondTask = null;
		timer = null;
	}

	public final void suspend() {
		running = false;
	}

	public final void resume() {
		running = true;
	}

}
