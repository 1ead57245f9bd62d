/*
 * Controls the player's ship, advanced once per tick by Level. advance handles the respawn
 * countdown, sideways acceleration from direction, fire cooldown and vertical speed from facing
 * against the scroll, then keeps the ship inside the side margins. lives counts hits for the
 * current ship, while world.lives counts reserve ships. A ship out of hits stops the scroll; when
 * its explosion expires a reserve ship is spent and hitTimer runs the respawn. onHit, for a
 * collected Missile, raises the weapon, restores hits or adds a reserve ship.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.resources.Resources;

public class Player extends Sprite
{

	final static int SCALE = 50;

	final static int FRAME_COUNT = 4;
	static Image[] shipFrames = new Image[FRAME_COUNT];

	final static int MAX_SPEED = SCALE * 6;
	final static int HEIGHT = SCALE * 19;
	final static int MARGIN = SCALE * 4;
	/**
	 * Ticks between shots, indexed by weaponLevel 0 to 2.
	 */
	final static int[] FIRE_DELAYS = { 4 + 2, 4 + 2, 10 + 4 };

	final static int DIR_UP = -1;
	final static int DIR_DOWN = 1;
	final static int DIR_NONE = -1;

	final static int ACCEL_STEP = 1;

	final static int ORIGIN = 0;
	final static int INIT_LIVES = 0;

	int frameIndex = ORIGIN;

	int direction;
	int facing;
	int fireCooldown;
	int weaponLevel;
	boolean alive = true;
	int lives;
	int hitTimer = 0;
	boolean firePressed = false;
	boolean fireQueued = false;

	public Player()
	{
		lives = 3;
		keys = 4;
		fireCooldown = 0;
		weaponLevel = 1;
	}

	public Player(int x, int y, int width, int height, int dx, int dy)
	{
		this();
		setBounds(x, y, width, height, dx, dy);
	}

	public void onHit(Missile m)
	{
		if(weaponLevel < 2)
		{
			weaponLevel++;
			world.host.markDirty(1);
		}
		else if(lives < 3)
		{
			lives++;
			world.host.markDirty(4);
		}
		else
		{
			world.lives++;
			world.host.markDirty(2);
		}

		world.score += 100;
	}

	/**
	 * Running out of hits halts scrolling and drops the weapon one level.
	 */
	public void loseLife()
	{
		alive = --lives > 0;
		if(!alive)
		{
			world.scrollOffset = 0;
			world.scrollStep = 0;
			if(weaponLevel > 0)
			{
				weaponLevel--;
			}
		}

		world.host.markDirty(4);
	}

	public void fire()
	{
		world.addShot(Projectile.obtain(player, weaponLevel));
	}

	public boolean advance()
	{
		if(alive || (hitTimer > 0))
		{

			if(hitTimer > 0)
			{
				hitTimer--;
				// On the tick hitTimer reaches zero the ship returns with 3 hits and the scroll
				// restarts.
				alive = hitTimer == 0;
				if(alive)
				{
					world.scrollStep = 1;
					world.scrollOffset = Level.FALL_SPEED;
					lives = 3;
					world.host.markDirty(4);
				}
			}

			// Releasing or reversing the direction resets dx to 50 units the new way, or to 0.
			// Otherwise it grows by 75 while under MAX_SPEED: 50, 125, 200, 275, then 350.
			if(((direction < ORIGIN) && (dx >= ORIGIN))
					|| ((direction > ORIGIN) && (dx <= ORIGIN))
					|| ((direction == ORIGIN) && (dx != ORIGIN)))
			{
				dx = direction * SCALE;
			}
			else if(Math.abs(dx) < MAX_SPEED)
			{
				dx += direction * 75;
			}

			if(fireCooldown > ORIGIN)
			{
				fireCooldown--;
			}

			// fireQueued lets Enemy's aiming make the ship shoot without a key press.
			if((firePressed || fireQueued) && (fireCooldown == ORIGIN))
			{
				fire();
				fireQueued = false;
				fireCooldown = FIRE_DELAYS[weaponLevel];
			}

			x += dx;
			if(facing == DIR_UP)
			{
				if(y <= world.cameraY)
				{
					dy = world.scrollOffset;
				}
				else
				{
					dy = world.scrollOffset - 3 * SCALE;
				}
			}
			else if(facing == DIR_DOWN)
			{
				if(y + height >= world.cameraY + Level.WORLD_LEN)
				{
					dy = world.scrollOffset;
				}
				else
				{
					dy = world.scrollOffset + 3 * SCALE;
				}
			}
			else if(((y + height) < (world.cameraY + Level.WORLD_LEN))
					&& (world.scrollOffset != 0))
			{
				dy = world.scrollOffset + SCALE / 2;
			}
			else
			{
				dy = world.scrollOffset;
			}
			y += dy;

			// Keeps MARGIN free on both sides of the world.
			if(x < MARGIN)
			{
				x = MARGIN;
			}
			else if((x + width) > (Level.worldWidth - MARGIN))
			{
				x = (Level.worldWidth - width - MARGIN);
			}

			return true;
		}

		// With no reserves left, restartTimer starts the 60-tick end of the game.
		if(isExpired())
		{
			world.lives--;
			if(world.lives == 0)
			{
				world.restartTimer = 60;
			}

			world.host.markDirty(2);
			lifeFrames = 7;
			hitTimer = 25;
		}

		return true;
	}

	public void draw(Graphics g)
	{
		// While respawning, the ship shows when hitTimer % 4 is 2 or 3, so it blinks.
		if(alive || hitTimer % 4 > 1)
		{
			frameIndex = (frameIndex + 1) % FRAME_COUNT;
			g.drawImage(shipFrames[frameIndex], (x - MARGIN - world.cameraX)
					/ SCALE, (y - world.cameraY) / SCALE, 0);
		}
		else if(hitTimer == 0)
		{
			drawExplosion(g);
		}
	}

	static
	{
		// The fourth frame repeats the second, so the loop plays 0, 1, 2, 1.
		for(int i = 0; i < 3; i++)
		{
			shipFrames[i] = Resources.getImage(39 + i);
		}

		shipFrames[3] = shipFrames[1];
	}
}
