import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.resources.Resources;

/**
 * the superclass of the multiple sprite types that can occupy a cell
 * 
 */
public abstract class Sprite {
	/** the logical size of each grid cell, in world units */
	final static int unitSize = 50;
	/** render ticks per explosion frame */
	final static int animStep = 2;
	/** number of frames in the explosion sequence */
	final static int animFrames = 4;
	/** the explosion animation frame table */
	static Image[] frames = {
		Resources.getImage(10),
		Resources.getImage(11),
		Resources.getImage(12),
		Resources.getImage(13)
	};
	/** shared reference to the current level */
	static Level world;
	/** shared reference to the player */
	static Player player;
	/** current x position in world units; 0 at the leftmost col of the level */
	int x;
	/** current y position in world units; 0 at the topmost row of the level */
	int y;
	/** sprite hitbox width in world units */
	int width;
	/** sprite hitbox height in world units */
	int height;
	/** horizontal speed in world units per tick */
	int dx;
	/** vertical speed in world units per tick */
	int dy;
	/** direction key bits */
	int keys;
	/** frames left of the explosion animation */
	int lifeFrames = animStep*animFrames-1;

	Sprite next=null, prev=null;

	/**
	 * Must run before any sprite is drawn, since drawExplosion reads the camera position from
	 * world.
	 */
	public static void setup(Level newWorld, Player newPlayer) {
		player = newPlayer;
		world = newWorld;
	}

	public abstract void fire();

	public void setBounds(int newX, int newY, int newWidth, int newHeight, int newDx, int newDy) {
		x = newX;
		y = newY;
		width = newWidth;
		height = newHeight;
		dx = newDx;
		dy = newDy;
	}

	public abstract boolean advance();

	/**
	 * Pre-decrements, so from the initial 7 (2*4-1) this returns true on the seventh call, when
	 * lifeFrames reaches 0.
	 */
	public boolean isExpired() {
		return --lifeFrames == 0;
	}

	/**
	 * Frames play last to first: lifeFrames 7 and 6 show frame 3, down to 1 showing frame 0.
	 * Dividing by unitSize turns world units into pixels.
	 */
	public void drawExplosion(Graphics render) {
		render.drawImage(frames[lifeFrames/animStep], (x-world.cameraX)/unitSize, (y-world.cameraY)/unitSize, 0);
	}
	public abstract void draw(Graphics g);
}
