import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.resources.Resources;

/**
 * projectiles traverse the level before expiring or hitting a target
 * 
 */
public class Projectile {
	/** the logical size of each grid cell, in world units */
	final static int unitSize = 50;
	final static int flashFrames = 4;
	final static int moveStep = 2;
	/** shot images, vertical and horizontal */
	static Image[] trailImages = {
		Resources.getImage(49),
		Resources.getImage(50)
	};
	
	/** image for TYPE_SHOOT */
	static Image boomImage = Resources.getImage(53);
	/** image for TYPE_BURST */
	static Image smokeImage = Resources.getImage(51);
	/** image for TYPE_SPIN */
	static Image spinImage = Resources.getImage(52);
	/** animation frames for TYPE_BEAM */
	static Image[] beamFrames = {
		Resources.getImage(45),
		Resources.getImage(46),
		Resources.getImage(47),
		Resources.getImage(48)
	};

	// player key masks reused for projectile direction decoding
	final static int KEY_UP    = 1;
	final static int KEY_DOWN  = 0x01;
	final static int KEY_LEFT  = 0x02;
	final static int KEY_RIGHT = 0x04;
	final static int KEY_FIRE  = 0x08;
	final static int KEY_JUMP  = 0x10;
	// projectile lifecycle
	private final static int STATE_INIT=0, STATE_MOVE=1, STATE_HOME=2, STATE_DONE=3;

	// weapon categories
	final static int TYPE_FLY=0, TYPE_SHOOT=1, TYPE_BEAM=2, TYPE_SPIN=3, TYPE_BURST=4;
	// standard hitbox sizes of each shot in world units
	final static int SIZE_SMALL=unitSize, SIZE_LARGE=unitSize*11, SIZE_MID=unitSize*5, SIZE_BIG=unitSize*10,
		SIZE_TINY=unitSize*3, SIZE_WIDE=unitSize*8, HALF_TINY=150, SIZE_ICON=HALF_TINY, SIZE_LONG=unitSize*11,
		RANGE=66*unitSize;
	// pool for reuse of recently recycled projectiles
	static Projectile pool=null;
	// shared references used for targeting and collision
	static Level world;
	static Player player;

	// hitbox of the projectile in world units
	int x, y, width, height;
	// velocity vectors
	int dx, dy;
	int type;
	Projectile next=null, prev=null;
	// damage dealt to the target it hits
	int damage;
	Image image=null;
	Sprite owner;
	// animation frame index and step for TYPE_BEAM
	int frameIndex=-1, frameStep;

	/** creates a new projectile from pool or new */
	public static Projectile obtain(Sprite sender, int newType) {
		// The pool is a stack linked through prev. start overwrites only the fields the new
		// type uses, so the rest keep values from the previous use.
		if(pool==null) return new Projectile(sender, newType);
		else {
			Projectile result=pool;
			pool=pool.prev;
			result.start(sender, newType);
			return result;
		}
	}
	public static void setup(Level newWorld, Player newPlayer) {
		world = newWorld;
		player = newPlayer;
		// Drops every pooled projectile so none is reused in the new level.
		pool = null;
	}
	/** constructor for new projectile */
	private Projectile(Sprite sender, int newType) {
		start(sender, newType);
	}
	public void recycle() {
		// Recycling the same projectile twice without obtaining it in between links it to itself.
		prev=pool;
		pool=this;
	}
	/** initializes the projectile from its sender for the given type */
	public void start(Sprite sender, int newType) {
		type=newType;
		switch(type) {
			case TYPE_FLY:
				int moveKeys=sender.keys;
				// Bit 3 minus bit 1 gives -1, 0 or 1, scaled to 150 world units per tick. dy uses
				// bit 0 minus bit 2, and a positive dy moves down.
				dx=((moveKeys>>3)&1)-((moveKeys>>1)&1);
				dx*=SIZE_TINY;
				dy=((moveKeys>>0)&1)-((moveKeys>>2)&1);
				dy*=SIZE_TINY;
				// Any horizontal component picks the horizontal trail, even when dy is also
				// nonzero. With no direction bits set, both speeds are 0.
				if(dx!=0) {
					image=trailImages[1];
					width=SIZE_LONG;
					height=SIZE_SMALL;
					x=sender.x;
					y=sender.y+sender.height/2;
				} else {
					image=trailImages[0];
					width=SIZE_SMALL;
					height=SIZE_LONG;
					x=sender.x+(sender.width-SIZE_SMALL)/2;
					y=sender.y;
				}
				damage=2;
			break;
			case TYPE_SHOOT:
				x=sender.x+(sender.width-SIZE_MID)/2;
				y=sender.y;
				width=SIZE_MID;
				height=SIZE_BIG;
				dx=0;
				// Moves up 200 per tick. advance keeps it until its bottom edge passes above the
				// camera.
				dy=-200;
				damage=4;
				image=boomImage;
			break;
			case TYPE_BEAM:
				x=sender.x-unitSize*4;
				// The box spans 3300 world units (66 cells) above the sender's top and starts 200
				// left of it. advance re-anchors it to owner every tick.
				y=sender.y-RANGE;
				width=SIZE_LONG;
				height=RANGE;
				owner=sender;
				// Starts at -1 so the first advance shows frame 0.
				frameIndex=-1;
				frameStep=1;
				damage=1;
			break;
			case TYPE_SPIN:
				x=sender.x+(sender.width-SIZE_ICON)/2;
				y=sender.y+(sender.height-SIZE_ICON)/2;
				width=SIZE_ICON;
				height=SIZE_ICON;
				// Reaches the player's position at launch in about 24 ticks. For example, 1200
				// units away gives 50 per tick, truncated toward zero.
				dx=(player.x-x)/(moveStep*12);
				dy=(player.y-y)/(moveStep*12);
				damage=2;
				image=spinImage;
			break;
			case TYPE_BURST:
				x=sender.x+(sender.width-SIZE_ICON)/2;
				y=sender.y;
				width=SIZE_ICON;
				height=SIZE_ICON;
				int wobbleKeys=sender.keys;
				dx=((wobbleKeys>>3)&1)-((wobbleKeys>>1)&1);
				dx*=100;
				// Falls 150 per tick, while dx is -100, 0 or 100 from the sender's keys.
				dy=moveStep*3*25;
				damage=2;
				image=smokeImage;
			break;
			default:
		}
	}
	/**
	 * Strict comparisons mean boxes that only touch at an edge do not collide.
	 */
	public boolean collidesWith(Sprite target) {
		// check on every axis for overlap with the specified sprite
		return x+width>target.x&&x<target.x+target.width&&y+height>target.y&&y<target.y+target.height;
	}
	/** update the projectile, returns true if it is to be advanced onto the
		next tick, or false to expire it */
	public boolean advance() {
		switch(type) {
			case TYPE_FLY:
				x+=dx;
				y+=dy;
				// 128 cells (6400 world units) is the view extent. Each shot is tested only along
				// its axis of motion.
				return dy!=0?
					y+SIZE_LARGE>world.cameraY&&y<world.cameraY+unitSize*128:
					x+SIZE_LONG>world.cameraX&&x<world.cameraX+unitSize*128;
			case TYPE_SHOOT:
				y+=dy;
				return y+SIZE_BIG>world.cameraY;
			case TYPE_BEAM:
				x=owner.x-4*unitSize;
				y=owner.y-RANGE;
				// Frames play 0,1,2,3,2,1,0. The step to -1 expires it, seven ticks in all.
				if((frameIndex+=frameStep)==3) frameStep=-1;
				else if(frameIndex<0) return false;
				image=beamFrames[frameIndex];
				return true;
			case TYPE_SPIN:
				x+=dx;
				y+=dy;
				return y+SIZE_ICON>world.cameraY&&y<world.cameraY+unitSize*128
					&&x<world.cameraX+unitSize*128&&x+SIZE_ICON>world.cameraX;
			case TYPE_BURST:
				x+=dx;
				y+=dy;
				// dy is always positive here, so only the bottom edge is tested.
				return y<world.cameraY+unitSize*128;
		}
		// Unknown types expire at once.
		return false;
	}
	/** render the projectile on a graphics context */
	public void draw(Graphics destination) {
		// TYPE_BEAM sets image only in advance, so it must advance once before it is drawn.
		destination.drawImage(image, (x-world.cameraX)/unitSize, (y-world.cameraY)/unitSize, 0);
	}
}
