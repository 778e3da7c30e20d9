/*
 * Plays MIDI byte arrays through MMAPI players and releases them. playMidi closes the previous
 * player, then builds and starts a new one from the bytes with the shared instance as listener, so
 * each player also closes itself at end of media. Slot players are freed one at a time or all
 * together, and every failure is printed to standard output instead of thrown.
 */
package com.jalvirel.mad;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
	private static boolean enabled = true;

	/**
	 * Holds the most recently constructed SoundManager; playMidi attaches it as the listener of
	 * every player it creates.
	 */
	private static SoundManager instance;

	private static Player currentPlayer;

	private static int soundCount = 0;

	private static Player[] players = null;

	public SoundManager() {
		instance = this;
	}

	public static final void playMidi(byte[] midi) {
		if (!enabled)
			return;
		// Parar el currentPlayer si estega reproduciendose algùn sonido
		try {
			// A player that already closed itself at end of media is in CLOSED state and is
			// skipped.
			if (currentPlayer != null&& currentPlayer.getState() != Player.CLOSED) {
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
			}
		} catch (Exception E) {
			System.out.println("UMAD -->> MADMedia::SoundPlay (stop step)-- Exception");
				System.out.println("UMAD -->> "+ E.toString());
		}
		// Crear el currentPlayer midi
		try {
			currentPlayer = Manager.createPlayer(new ByteArrayInputStream(midi),"audio/midi");
			currentPlayer.addPlayerListener(instance);
			currentPlayer.start();
		} catch (Exception E) {
			System.out.println("UMAD -->> MADMedia::SoundPlay (play step)-- Exception");
			System.out.println("UMAD -->> "+ E.toString());
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Only endOfMedia triggers cleanup, which runs stop, deallocate and close in the same
			// order as playMidi.
			if (event.equals("endOfMedia") && player.getState() != Player.CLOSED) {
				System.out.println("UMAD -->> MADMedia::playerUpdate -- stop player");
				player.stop();
				player.deallocate();
				player.close();
			}
		} catch (Exception E) {
			System.out.println("UMAD -->> MADMedia::playerUpdate -- Exception");
			System.out.println("UMAD -->> "+ E.toString());
		}
	}

	/**
	 * Returns 1 when the slot held a player that closed cleanly, -1 if closing threw (the slot
	 * then stays non-null), and 0 when there is no array or the slot is empty.
	 */
	public static final int releaseSound(int slot) {
		if (players != null && players[slot] != null) {
			try {
				players[slot].stop();
				players[slot].deallocate();
				players[slot].close();
				players[slot] = null;
				return 1;
			} catch (Exception E) {
				System.out.println("UMAD -->> MADMedia::releaseSound (" + slot
						+ ")-- Exception");
				System.out.println("UMAD -->> "+ E.toString());
				return -1;
			}
		}
		return 0;
	}

	public static final int releaseAll() {
		int releasedSlots = 0;
		// Only slots below soundCount are visited; afterwards the count and the array are reset,
		// so the next use starts empty.
		for (int i = 0; i < soundCount; i++) {
			if (releaseSound(i) == 1)
				releasedSlots++;
		}
		soundCount = 0;
		players = null;
		return releasedSlots;
	}
}
