import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.resources.Resources;

/**
 * A missile dropped from an enemy that falls straight down until it hits the
 * player or leaves the playfield.
 * 
 */
public class Missile {
	/** shrink divisor applied to on-screen draw position */
	final static int SCALE = 50;
	/** missile frame width world units */
	final static int WIDTH = 500;
	/** missile frame height world units */
	final static int HEIGHT = 250;
	final static int FRAME_COUNT = 4;
	/**
	 * Read at class initialization, so Resources.loadImages must have filled these slots first.
	 * Image 43 repeats to play the frames back and forth.
	 */
	static Image[] frames = {
		Resources.images[42],
		Resources.images[43],
		Resources.images[44],
		Resources.images[43]
	};
	/** level reference */
	static Level world;
	static Player player;
	int x, y;
	/** linked list pointers */
	Missile next, prev;
	int flags;
	int frameIndex;
	
	public static void setup(Level newWorld, Player newPlayer) {
		world = newWorld;
		player = newPlayer;
	}
	/** construct a new missile deployed from the specified enemy */
	public Missile(Enemy sender) {
		x = sender.x + (sender.width-WIDTH)/2;
		y = sender.y + (sender.height-HEIGHT)/2;
		frameIndex = 0;
	}
	public boolean hitsPlayer() {
		return player.alive && y+HEIGHT>player.y&&y<player.y+player.height
			&&x<player.x+player.width&&x+WIDTH>player.x;
	}
	public boolean update() {
		// Falls 100 world units (2 pixels) per update and is tested for a hit after moving.
		y += 100;
		if(hitsPlayer()) {
			player.onHit(this);
			return false;
		}
		return y < world.cameraY + SCALE*128;
	}
	public void draw(Graphics render) {
		// Pre-incremented, so the first draw shows frame 1.
		render.drawImage(frames[frameIndex=(frameIndex+1)%FRAME_COUNT], (x-world.cameraX)/SCALE, (y-world.cameraY)/SCALE, 0);
	}
}
