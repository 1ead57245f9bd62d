/*
 * Models one enemy ship on the scrolling field, driven once per tick by Level through advance. The
 * type number, 0 to 21, picks the ship's image, starting health, timer ranges, shot pattern and
 * score. advance follows an optional Path, checks contact with the player, counts down moveTimer
 * and fireTimer, and hands shots to the world as hazards. takeDamage lowers health and calls die
 * once, which scores the kill. Large types 11 to 16 stay listed after death to play a debris burst
 * kept in static arrays shared by every instance. Positions are in units of SCALE per screen
 * pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.resources.Resources;
import engine.core.util.random.GameRandom;

public class Enemy extends Sprite
{

	/**
	 * Fifty units make one pixel, so draw divides positions by SCALE.
	 */
	final static int SCALE = 50;

	final static int TIMER_MIN = 8;
	final static int GRID_X = 3;
	final static int GRID_Y = 4;
	final static int SHOT_SPEED = 2;
	final static int FIRE_RATE = 5;

	/**
	 * 12 pixels, or 600 units; Level gives this size to types without their own.
	 */
	final static int WIDTH = 12 * SCALE;
	final static int HEIGHT = 12 * SCALE;
	final static int RANGE_W = 13 * SCALE;
	final static int RANGE_H = 13 * SCALE;

	static Image[] typeImages = new Image[22];

	final static int TYPE_0 = 0;
	final static int TYPE_1 = 1;
	final static int TYPE_2 = 2;
	final static int TYPE_3 = 3;
	final static int TYPE_4 = 4;
	final static int TYPE_5 = 5;
	final static int TYPE_6 = 6;
	final static int TYPE_7 = 7;
	final static int TYPE_8 = 8;
	final static int TYPE_9 = 9;
	final static int TYPE_10 = 10;
	final static int TYPE_11 = 11;
	final static int TYPE_12 = 12;
	final static int TYPE_13 = 13;
	final static int TYPE_14 = 14;
	final static int TYPE_15 = 15;
	final static int TYPE_16 = 16;
	final static int TYPE_17 = 17;
	final static int TYPE_18 = 18;
	final static int TYPE_19 = 19;
	final static int TYPE_20 = 20;
	final static int TYPE_21 = 21;

	/**
	 * A large ship's burst starts from its health of zero or below, so from exactly 0 it lasts 76
	 * ticks.
	 */
	final static int MIN_HEALTH = -75;

	Path path = null;
	int type = TYPE_0;
	int health;
	Image image;
	/**
	 * -1 turns off the aimed countdown in advance, so such a ship fires only when moveTimer runs
	 * out.
	 */
	int fireTimer = -1;
	int moveTimer = -1;
	final static int MAX_ENEMIES = 10;
	/**
	 * Three fifths of MAX_ENEMIES gives 3 * 10 / 5 = 6 rows.
	 */
	final static int MAX_DEBRIS = 3 * MAX_ENEMIES / 5;
	/**
	 * Each row holds a frame index, then screen x and y in pixels.
	 */
	static int[][] debris = new int[MAX_DEBRIS][3];
	static int debrisCount = 0;

	public Enemy()
	{
		// keys starts at 1 because fire shifts or squares it for the rotating patterns.
		keys = 1;
	}

	/**
	 * Rerolls both countdowns from the type's ranges each time a ship fires. Types 13 and 14 have
	 * no case, so a new one keeps -1 in both timers and never fires.
	 */
	public void chooseTimers()
	{
		switch(type)
		{
			case TYPE_0:
			case TYPE_2:
			case TYPE_3:
			case TYPE_4:
			case TYPE_5:
				fireTimer = 8 + GameRandom.nextInt(12);
				moveTimer = 10 + GameRandom.nextInt(60);
				break;
			case TYPE_1:
				fireTimer = 24 + GameRandom.nextInt(24);
				moveTimer = 15 + GameRandom.nextInt(80);
				break;
			case TYPE_6:
				fireTimer = 4 + GameRandom.nextInt(8);
				moveTimer = 10 + GameRandom.nextInt(60);
				break;
			case TYPE_7:
				fireTimer = 4 + GameRandom.nextInt(8);
				moveTimer = 18 + GameRandom.nextInt(12);
				break;
			case TYPE_8:
				fireTimer = -1;
				moveTimer = 24;
				break;
			case TYPE_9:
				fireTimer = -1;
				moveTimer = 6;
				break;
			case TYPE_10:
				fireTimer = -1;
				moveTimer = 24;
				break;
			case TYPE_11:
			case TYPE_12:
			case TYPE_15:
				fireTimer = 12 + GameRandom.nextInt(12);
				moveTimer = GameRandom.nextInt(60);
				break;
			case TYPE_16:
				fireTimer = 2;
				moveTimer = GameRandom.nextInt(6);
				break;
			case TYPE_17:
				fireTimer = 4 + GameRandom.nextInt(8);
				moveTimer = 10 + GameRandom.nextInt(30);
				break;
			case TYPE_18:
				fireTimer = 4 + GameRandom.nextInt(8);
				moveTimer = 10 + GameRandom.nextInt(60);
				break;
			case TYPE_19:
				fireTimer = -1;
				moveTimer = 12 + GameRandom.nextInt(12);
				break;
			case TYPE_20:
				fireTimer = 4 + GameRandom.nextInt(4);
				moveTimer = 10 + GameRandom.nextInt(30);
				break;
			case TYPE_21:
				fireTimer = 4 + GameRandom.nextInt(8);
				moveTimer = 10 + GameRandom.nextInt(45);
				break;
		}
	}

	public Enemy(int type)
	{
		keys = 1;
		this.type = type;
		// type indexes typeImages directly, so it must lie in 0..21.
		image = typeImages[type];

		// Level later replaces this health for types 11 to 16.
		if(type == Enemy.TYPE_7)
		{
			health = 4;
		}
		else
		{
			health = 2;
		}

		chooseTimers();
	}

	public Enemy(int type, int x, int y, int width, int height, int dx, int dy)
	{
		this(type);
		setBounds(x, y, width, height, dx, dy);
	}

	/**
	 * Level asks this before applying a shot's damage, and here any shot counts.
	 */
	public boolean acceptsShot(Projectile s)
	{
		return true;
	}

	/**
	 * Returns the health left, which may be negative: with 2 health, 5 damage leaves -3 and calls
	 * die once.
	 */
	public int takeDamage(int dam)
	{
		// A ship already destroyed takes no more damage, so its kill scores once.
		if((health > 0) && ((health -= dam) <= 0))
		{
			die();
		}
		return health;
	}

	public void fire()
	{
		switch(type)
		{
			case TYPE_0:
			case TYPE_1:
			case TYPE_2:
			case TYPE_4:
			case TYPE_5:
			case TYPE_17:
			case TYPE_18:
			case TYPE_20:
			case TYPE_21:
				world.addHazard(Projectile.obtain(this, Projectile.TYPE_FLY));
				break;
			case TYPE_3:
			case TYPE_6:
				world.addHazard(Projectile.obtain(this, Projectile.TYPE_BURST));
				break;
			case TYPE_10:
			case TYPE_7:
			case TYPE_19:
				world.addHazard(Projectile.obtain(this, Projectile.TYPE_SPIN));
				break;
			case TYPE_8:
				// Sets keys to 1, 2, 4 and 8 in turn and obtains one TYPE_FLY shot for each, four
				// shots in all.
				for(int i = 1; i < 16; i = i << 1)
				{
					keys = i;
					world.addHazard(Projectile.obtain(this, Projectile.TYPE_FLY));
				}
				break;
			case TYPE_9:
				// Successive fires rotate keys through 2, 4, 8 and 1, one shot each.
				keys = keys << 1;
				if(keys == 16)
				{
					keys = 1;
				}
				world.addHazard(Projectile.obtain(this, Projectile.TYPE_FLY));
				break;
			case TYPE_11:
			case TYPE_12:
			case TYPE_16:
			case TYPE_15:
				// keys becomes 2*keys*keys: 1 gives 2, then 8, then 128, which resets to 1 and
				// adds a TYPE_SPIN shot.
				keys *= keys * 2;
				if(keys > 16)
				{
					keys = 1;
					world.addHazard(Projectile.obtain(this, Projectile.TYPE_SPIN));
				}
				world.addHazard(Projectile.obtain(this, Projectile.TYPE_BURST));
				break;
		}
	}

	/**
	 * Adds the kill's points to world.score. Types without their own score may also drop a
	 * Missile.
	 */
	public void die()
	{
		// Dropping the path stops any further scripted movement.
		path = null;
		int points;
		switch(type)
		{
			case TYPE_14:
			case TYPE_13:
				points = 6;
				break;
			case TYPE_12:
				points = 20;
				break;
			case TYPE_11:
				points = 13;
				break;
			case TYPE_15:
				points = 66;
				break;
			case TYPE_16:
				points = 100;
				break;
			// Only types without their own points can roll a Missile for the player.
			default:
				points = 25;
				if(GameRandom.nextChance(4) == 0)
				{
					world.addMissile(new Missile(this));
				}
				break;
		}

		world.score += points;
		world.host.markDirty(1);
	}

	/**
	 * Strict comparisons, so boxes that just touch along an edge don't count as a hit.
	 */
	public boolean hurtPlayer()
	{
		if(player.alive && (player.y < y + height) && (player.y + player.height > y)
				&& (player.x < x + width) && (player.x + player.width > x))
		{
			player.loseLife();
			return true;
		}

		return false;
	}

	/**
	 * Returns false when the ship must leave the enemy list: a small ship that rammed the player,
	 * or any ship whose top has passed the bottom of the view.
	 */
	public boolean advance()
	{
		if(path != null)
		{
			// step sets dx and dy, and on the last point clears path and returns false, so that
			// tick adds no move.
			if(path.step())
			{
				x += dx;
				// Adding scrollOffset keeps a path ship fixed against the scrolling view.
				y += dy + world.scrollOffset;
			}
		}

		// Types 11 to 16 are large ships. Health of 0 or less marks one destroyed, and it stays
		// listed to play its debris.
		if((type >= TYPE_11) && (type <= TYPE_16))
		{
			if(health <= 0)
			{
				// a destroyed boss keeps bursting into debris until its countdown runs out
				health--;
				// The burst ends once health falls below MIN_HEALTH (-75).
				if(health < MIN_HEALTH)
				{
					// With other enemies still listed, a finished type 11, 12, 15 or 16 sets the
					// newest one's health to -1. With none left, the next level loads.
					world.moveToEffects(this);
					if(world.enemyList != null)
					{
						if((type != TYPE_13) && (type != TYPE_14))
						{
							((Enemy) world.enemyList).health = -1;
						}

					}
					else
					{
						world.resetLevel();
					}
				}
				else
				{
					// removeDebris moves the last row into slot i, so i-- makes the loop look at
					// that slot again.
					for(int i = 0; i < debrisCount; i++)
					{
						debris[i][0]--;
						if(debris[i][0] < 0)
						{
							removeDebris(i--);
						}
					}

					if(debrisCount < MAX_DEBRIS)
					{
						addDebris(this);
					}
				}

				// true keeps the wreck listed and skips all firing below.
				return true;

			}
			else if(hurtPlayer())
			{
				// A large ship that rams the player loses 10 health instead of leaving the list.
				takeDamage(10);
			}

		}
		else
		{
			if(hurtPlayer())
			{
				return false;
			}

		}

		if(player.alive)
		{
			moveTimer--;
			// Running out of moveTimer rerolls and fires wherever the player is.
			if(moveTimer == 0)
			{
				chooseTimers();
				fire();
			}
			else if(fireTimer > -1)
			{
				// Aimed fire counts down only while the player's ship lies wholly within this
				// ship's width. Setting fireQueued also makes the player shoot back on its next
				// tick if its cooldown allows.
				if((player.x >= x) && (player.x + player.width <= x + width))
				{
					player.fireQueued = true;

					fireTimer--;
					if(fireTimer == 0)
					{
						chooseTimers();
						fire();
					}
				}
			}
		}

		// WORLD_LEN is the view height, so the ship stays while its top is above the view's bottom
		// edge.
		return y < world.cameraY + Level.WORLD_LEN;
	}

	/**
	 * Swaps the dead row to the end rather than copying it, so all six row arrays stay allocated
	 * for reuse; order isn't kept.
	 */
	static void removeDebris(int i)
	{
		int[] piece = debris[i];
		debris[i] = debris[debrisCount - 1];
		debris[debrisCount - 1] = piece;
		debrisCount--;
	}

	/**
	 * Callers check debrisCount < MAX_DEBRIS first. Stores frame 3 at a random point inside s,
	 * already in screen pixels.
	 */
	static void addDebris(Sprite s)
	{
		int[] piece = debris[debrisCount++];
		piece[0] = 3;
		// Coordinates are fixed when stored, so debris stays put on screen as the camera scrolls.
		piece[1] = (s.x + GameRandom.nextInt(s.width) - world.cameraX) / SCALE;
		piece[2] = (s.y + GameRandom.nextInt(s.height) - world.cameraY) / SCALE;
	}

	public void draw(Graphics g)
	{
		// Debris is static, so any wreck drawing here draws the same shared pieces; health of
		// exactly 0 still draws the ship.
		if(health < 0)
		{
			for(int i = 0; i < debrisCount; i++)
			{
				int[] piece = debris[i];
				g.drawImage(frames[piece[0]], piece[1], piece[2], 0);
			}
		}
		else
		{
			// For example, x 3200 with cameraX 0 draws at pixel 64.
			g.drawImage(image, (x - world.cameraX) / SCALE,
					(y - world.cameraY) / SCALE, 0);
		}
	}

	static
	{
		int i;
		// Type i first gets image 14 + i, for example type 5 gets 19; the lines after override six
		// types, and some share one image.
		for(i = 0; i < typeImages.length; i++)
		{
			typeImages[i] = Resources.getImage(14 + i);
		}

		typeImages[0] = Resources.getImage(32);
		typeImages[1] = Resources.getImage(33);
		typeImages[7] = Resources.getImage(17);
		typeImages[17] = Resources.getImage(20);
		typeImages[20] = Resources.getImage(20);
		typeImages[21] = Resources.getImage(32);
	}
}
