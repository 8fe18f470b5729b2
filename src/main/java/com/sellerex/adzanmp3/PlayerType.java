/*
 * Names the kinds of player; STREAM is the only one, and getPlayerType always returns it.
 */
package com.sellerex.adzanmp3;

public enum PlayerType {
	STREAM
}
