import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.resources.Resources;

/**
 * Wide barrier enemy whose outer edges are lethal; a center window
 * periodically opens, exposing it to shots and making its center strip lethal.
 * 
 */
public class Enemy2 extends Enemy {
	/** width in world units */
	final static int FIELD_WIDTH = 4800;
	/** height in world units */
	final static int FIELD_HEIGHT = 500;
	final static int SPEED = 2;
	/** blink ticks between weak window toggles */
	final static int BLINK_FRAMES = 12;
	Image[] fieldFrames = { Resources.getImage(8), Resources.getImage(9) };
	/** body animation frame index */
	int frameIndex = 0;
	/** 1 while the weak window is exposed */
	int blinkOn = 0;
	/** counts down to the next blink toggle */
	int blinkTimer = BLINK_FRAMES;
	/** bit pattern selecting the open window frame per animation step */
	final static int FRAME_COUNT = 6;

	public Enemy2() {
		super();
		type = 1;
		width = FIELD_WIDTH;
		height = FIELD_HEIGHT;
	}

	/** only the exposed weak window takes damage from shots */
	public boolean acceptsShot(Projectile shot) {
		// Shots pass through while the window is closed.
		if (blinkOn != 1) return false;
		// only shots crossing the center line register
		return shot.y < y + height / 2 && shot.y + shot.height > y + height / 2;
	}

	/** returns the negated amount */
	public int takeDamage(int amount) {
		return -amount;
	}

	public boolean hurtPlayer() {
		// Vertical overlap is tested first. Each lethal edge is 150 world units wide.
		if (Sprite.player.alive && Sprite.player.y < y + height && Sprite.player.y + Sprite.player.height > y) {
			// touching either outer edge is lethal
			if (Sprite.player.x < x + 150 || Sprite.player.x + Sprite.player.width > x + width - 150)
				Sprite.player.loseLife();
			// while the window is open, its center strip is lethal too
			else if (blinkOn == 1 && Sprite.player.y < y + height / 2 && Sprite.player.y + Sprite.player.height > y + height / 2)
				Sprite.player.loseLife();
		}
		// Always false: contact costs the player a life but never removes the barrier.
		return false;
	}

	public boolean advance() {
		// periodically toggle the weak window
		if (--blinkTimer == 0) {
			// The window stays open for 12 ticks, then closed for 12.
			blinkTimer = BLINK_FRAMES;
			blinkOn ^= 1;
		}
		// check contact with the player
		if (hurtPlayer()) return false;
		return y < Sprite.world.cameraY + unitSize * 128;
	}

	/** render the barrier and its window animation */
	public void draw(Graphics g) {
		// Every draw call steps the animation, and frameIndex cycles 0,1,2.
		frameIndex = (frameIndex + 1) % (FRAME_COUNT / 2);
		// >> binds tighter than &, so (6>>i)&blinkOn picks frames 0,1,1 while the window is open
		// and always 0 while it is closed.
		g.drawImage(fieldFrames[FRAME_COUNT >> frameIndex & blinkOn], (x - Sprite.world.cameraX) / SCALE, (y - Sprite.world.cameraY) / unitSize, 0);
	}
}
