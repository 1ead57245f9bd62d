/*
 * Runs one game level as a LoopThread ticking every 80 ms. Each tick scrolls the camera, advances
 * the player, moves queued enemies into play as they come into view, then advances enemies, enemy
 * hazards, player shots and missiles, and settles collisions between them. Each list is doubly
 * linked through prev and next: the head field holds the newest node, prev leads to older ones,
 * and each walk runs from newest to oldest. resetLevel clears every list and has loadLevel read
 * the next record of levels.dat into the spawn queue.
 */
import java.io.DataInputStream;

public class Level extends LoopThread
{

	/**
	 * Path reads the camera through this, so the constructor sets it before building any ship.
	 */
	static Level instance;

	final static int SCALE = 50;
	final static int VIEW_WIDTH = 128;
	final static int VIEW_HEIGHT = 128;
	final static int MAX_BYTE = 127;
	final static int HUD_MARGIN = SCALE - 10;

	final static int FORCE_FIELD_TYPE = 51;
	/**
	 * Negative because the camera's y falls as the view climbs: 33 units, about two thirds of a
	 * pixel, per tick.
	 */
	final static int FALL_SPEED = -33;

	int scrollOffset = 0;
	int introTimer;
	final static int LEVEL_DELAY = 20;
	/**
	 * While 0 or more, onTick runs only the intro or the game-over countdown; -1 means normal
	 * play.
	 */
	int restartTimer;
	int scrollStep = 1;
	Player player = new Player();
	static int levelWidth = 0;
	static int levelHeight = 0;
	static int worldWidth = 0;
	static int worldHeight = 0;
	/**
	 * Reserve ships, separate from the player's own hit count.
	 */
	int lives = 5;
	final static int MAX_LIVES = 4;
	int score = 0;
	Sprite enemyList = null;
	Sprite spawnQueue = null;
	Sprite effectList = null;
	Projectile hazardList = null;
	Projectile shotList = null;
	Missile missileList = null;
	/**
	 * The view height: 128 pixels, or 6400 units.
	 */
	final static int WORLD_LEN = 128 * SCALE;
	final static int WORLD_LEN_2 = WORLD_LEN;
	int cameraX;
	int cameraY;
	DataInputStream levelStream;
	int spawnCount = 0;

	public Level(StarXCanvas host)
	{
		super(host, 80L);
		instance = this;

		levelWidth = VIEW_WIDTH;
		// These hand the level and player to the other classes before any of them is built.
		Projectile.setup(this, player);
		Sprite.setup(this, player);
		Missile.setup(this, player);
		resetLevel();

		host.setProgress(100);
	}

	public void resetLevel()
	{
		enemyList = null;
		hazardList = null;
		shotList = null;
		effectList = null;
		spawnQueue = null;
		missileList = null;

		try
		{
			loadLevel();
		}
		catch(Exception ignore)
		{
		}

		introTimer = 30;
		restartTimer = 0;

		// Centres a 300-unit ship: (6400 - 300) / 2 = 3050, resting on the level's bottom edge.
		player.setBounds((worldWidth - 300) / 2, worldHeight
				- Player.HEIGHT, 300, Player.HEIGHT, 0,
				scrollOffset);

		cameraX = 0;
		// Places the player's bottom on the view's bottom edge.
		cameraY = player.y + player.height - WORLD_LEN;
	}

	/**
	 * Record layout: height short, enemy count byte, then per enemy a type, an x percent, a y, and
	 * a point count followed by the points. Any read failure, including end of file, reopens
	 * levels.dat and retries, so the levels wrap around.
	 */
	public void loadLevel() throws Exception
	{
		// The stream stays open between calls, so each call reads the following record.
		if(levelStream == null)
		{
			levelStream = new DataInputStream(this.getClass()
					.getResourceAsStream("/levels.dat"));
		}

		try
		{
			// levelWidth 128 gives 6400 units, which is 128 pixels.
			worldWidth = levelWidth * SCALE;
			levelHeight = levelStream.readShort();
			// ne counts the enemies still to read; with e = 4 the progress after the first type
			// byte is 100 - 75 = 25. With e = 0 the loop never runs, so nothing divides by zero.
			int e = levelStream.readByte(), ne = e;

			worldHeight = levelHeight * SCALE;
			while(ne-- > 0)
			{
				host.setProgress(100 - 100 * ne / e);
				int type = levelStream.readByte();

				Enemy ship;
				// Type 51 builds an Enemy2 in place of a numbered type.
				if(type != FORCE_FIELD_TYPE)
				{
					ship = new Enemy(type);
					switch(type)
					{
						case Enemy.TYPE_8:
						case Enemy.TYPE_9:
						case Enemy.TYPE_10:
							ship.width = Enemy.RANGE_W;
							ship.height = Enemy.RANGE_H;
							break;
						case Enemy.TYPE_11:
							ship.width = 37 * SCALE;
							ship.height = 40 * SCALE;
							ship.health = 40;
							break;
						case Enemy.TYPE_12:
							ship.width = Enemy.WIDTH * 2;
							ship.height = 38 * SCALE;
							ship.health = 40;
							break;
						case Enemy.TYPE_13:
						case Enemy.TYPE_14:
							ship.width = 16 * SCALE;
							ship.height = 38 * SCALE;
							ship.health = 20;
							break;
						case Enemy.TYPE_15:
							ship.width = 38 * SCALE;
							ship.height = 36 * SCALE;
							ship.health = 80;
							break;
						case Enemy.TYPE_16:
							ship.width = 38 * SCALE;
							ship.height = 38 * SCALE;
							ship.health = 120;
							break;
						case Enemy.TYPE_17:
							ship.width = 16 * SCALE;
							ship.height = 11 * SCALE;
							break;
						case Enemy.TYPE_18:
							ship.width = 11 * SCALE;
							ship.height = 9 * SCALE;
							break;
						case Enemy.TYPE_19:
							ship.width = 15 * SCALE;
							ship.height = 16 * SCALE;
							break;
						case Enemy.TYPE_20:
							ship.width = 24 * SCALE;
							ship.height = 10 * SCALE;
							break;
						case Enemy.TYPE_21:
							ship.width = 15 * SCALE;
							ship.height = 9 * SCALE;
							break;
						default:
							ship.width = Enemy.WIDTH;
							ship.height = Enemy.HEIGHT;
							break;
					}
				}
				else
				{
					ship = new Enemy2();
					ship.width = Enemy2.FIELD_WIDTH;
					ship.height = Enemy2.FIELD_HEIGHT;
				}

				// The stored x is a percentage of the free width: 50 with a 600-unit ship gives 50
				// * 5800 / 100 = 2900.
				ship.x = levelStream.readShort() * (worldWidth - ship.width)
						/ 100;
				ship.y = levelStream.readShort() * SCALE;

				// A count of zero or less leaves the ship without a path.
				int n = levelStream.readByte();
				if(n > 0)
				{
					// bosses store their path in absolute units, others relative to the view
					if((type == Enemy.TYPE_12) || (type == Enemy.TYPE_13)
							|| (type == Enemy.TYPE_14))
					{
						int[] x = new int[n];
						int[] y = new int[n];
						byte[] t = new byte[n];
						byte[] p = new byte[n];
						for(int i = 0; i < n; i++)
						{
							x[i] = levelStream.readShort() * SCALE;
							y[i] = levelStream.readShort() * SCALE;
							t[i] = levelStream.readByte();
							p[i] = levelStream.readByte();
						}

						Path path = new Path(ship);
						path.setPath(x, y, t, p);
						ship.path = path;
					}
					else
					{
						int[] x = new int[n];
						int[] y = new int[n];
						byte[] t = new byte[n];
						byte[] p = new byte[n];
						for(int i = 0; i < n; i++)
						{
							x[i] = levelStream.readShort() * (worldWidth - ship.width)
									/ 100;
							// 50 with a 600-unit ship gives 2900 units down from the view's top,
							// since Path measures points from the camera.
							y[i] = levelStream.readShort() * (WORLD_LEN - ship.height)
									/ 100;
							t[i] = levelStream.readByte();
							p[i] = levelStream.readByte();
						}

						Path path = new Path(ship);
						path.setPath(x, y, t, p);
						ship.path = path;
					}
				}

				// Queued ships stay inactive until onTick finds them in view.
				queueEnemy(ship);
			}
		}
		catch(Exception e)
		{
			// Reopens the file from its start and reads again, so after the last level the first
			// one comes back.
			levelStream.close();
			levelStream = null;
			loadLevel();
		}
	}

	/**
	 * Clears the shared world references, then reports the final score to the host.
	 */
	public void onStop()
	{
		Sprite.world = null;
		Projectile.world = null;
		Missile.world = null;

		host.endGame(false, "P1", score);
	}

	public void onTick()
	{
		host.starfieldY = (host.starfieldY + scrollStep) % VIEW_HEIGHT;

		// After resetLevel sets restartTimer to 0, the intro runs 30 ticks, starts the scroll, and
		// one more tick brings restartTimer to -1 for play. Once the player sets it to 60 at game
		// over, it counts down to 0 and stops the loop.
		if(restartTimer > -1)
		{
			if(introTimer > 0)
			{
				introTimer--;

				if(introTimer == 0)
				{
					scrollOffset = FALL_SPEED;
				}
			}
			else
			{
				if(--restartTimer == 0)
				{
					setRunning(false);
				}
			}

			return;
		}

		if(player.alive)
		{
			cameraY += scrollOffset;
		}

		player.advance();

		// removeEffect leaves s.prev in place, so reading spr.prev after removal still walks on.
		Sprite spr = effectList;
		while(spr != null)
		{
			if(spr.isExpired())
			{
				removeEffect(spr);
			}

			spr = spr.prev;
		}

		// The queue's head is the last enemy read, and only the head is released, so the level
		// file must list last the ship that comes into view first.
		spr = spawnQueue;
		while((spr != null) && ((spr.y + spr.height) > cameraY))
		{
			spawnNext();
			spr = spawnQueue;
		}

		spr = enemyList;
		while(spr != null)
		{
			// A large ship whose burst ends moves itself to the effect list, so its older
			// neighbour is kept first.
			Sprite older = spr.prev;
			if(spr.advance())
			{
				spr = older;
			}
			else
			{
				// moveToEffects returns the older neighbour, so the walk carries on past the
				// removed node.
				spr = moveToEffects(spr);
			}
		}

		Projectile pro = hazardList;
		while(pro != null)
		{
			if(!pro.advance())
			{
				pro = removeHazard(pro);
			}
			else
			{
				if(player.alive && pro.collidesWith(player))
				{
					player.loseLife();
					pro = removeHazard(pro);
				}
				else
				{
					pro = pro.prev;
				}
			}
		}

		pro = shotList;
		while(pro != null)
		{
			boolean removed = false;
			Projectile next = null;

			if(!pro.advance())
			{
				next = removeShot(pro);
				removed = true;
			}
			else
			{
				Enemy ship = (Enemy) enemyList;
				while((ship != null) && !removed)
				{
					if(pro.collidesWith(ship) && ship.acceptsShot(pro))
					{
						ship.takeDamage(pro.damage);

						// a shot that does not destroy its target is used up
						if((ship.health >= 0) && (pro.type != Projectile.TYPE_BEAM))
						{
							pro.damage = -ship.health;

							removed = true;
							next = removeShot(pro);
						}

						// Small ships leave as soon as health reaches zero; large ones stay for
						// their debris burst.
						if((ship.health <= 0)
								&& ((ship.type < Enemy.TYPE_11) || (ship.type > Enemy.TYPE_16)))
						{
							ship = (Enemy) moveToEffects(ship);
						}
						else
						{
							ship = (Enemy) ship.prev;
						}

					}
					else
					{
						ship = (Enemy) ship.prev;
					}
				}
			}

			if(removed)
			{
				pro = next;
			}
			else
			{
				pro = pro.prev;
			}
		}

		Missile m = missileList;
		while(m != null)
		{
			if(m.update())
			{
				m = m.prev;
			}
			else
			{
				Missile m2 = m.prev;
				removeMissile(m);
				m = m2;
			}
		}
	}

	/**
	 * enemyList must not be null here.
	 */
	public void linkEnemy(Enemy e)
	{
		e.prev = enemyList;
		e.next = null;
		enemyList.next = e;
		enemyList = e;
	}

	public void queueEnemy(Enemy e)
	{
		spawnCount++;
		e.prev = spawnQueue;
		e.next = null;
		if(spawnQueue != null)
		{
			spawnQueue.next = e;
		}

		spawnQueue = e;
	}

	/**
	 * Unlinks e from the enemy list, appends it to the effect list and returns its older neighbour
	 * for the caller's walk.
	 */
	public Sprite moveToEffects(Sprite e)
	{
		Sprite prev = e.prev;
		if(e == enemyList)
		{
			enemyList = prev;
		}
		else
		{
			e.next.prev = prev;
		}

		if(prev != null)
		{
			prev.next = e.next;
		}

		addEffect(e);
		return prev;
	}

	/**
	 * spawnQueue must not be null; the head moves to the enemy list as its newest node.
	 */
	public void spawnNext()
	{
		Sprite spawn = spawnQueue;
		spawnQueue = spawnQueue.prev;

		if(spawnQueue != null)
		{
			spawnQueue.next = null;
		}

		spawn.prev = enemyList;
		if(enemyList != null)
		{
			enemyList.next = spawn;
		}

		enemyList = spawn;
	}

	public void addEffect(Sprite s)
	{
		if(effectList != null)
		{
			effectList.next = s;
		}

		s.prev = effectList;
		effectList = s;
	}

	public void removeEffect(Sprite s)
	{
		if(s == effectList)
		{
			effectList = s.prev;
		}
		else
		{
			if(s.next != null)
			{
				s.next.prev = s.prev;
			}
		}

		if(s.prev != null)
		{
			s.prev.next = s.next;
		}
	}

	/**
	 * Player shots live apart from enemy hazards. prev points to the older node and next to
	 * the newer one.
	 */
	public void addShot(Projectile s)
	{
		s.prev = shotList;
		s.next = null;
		if(shotList != null)
		{
			shotList.next = s;
		}

		shotList = s;
	}

	public void addHazard(Projectile s)
	{
		s.prev = hazardList;
		s.next = null;
		if(hazardList != null)
		{
			hazardList.next = s;
		}

		hazardList = s;
	}

	/**
	 * Returns the older neighbour, so callers go on from it and not from the recycled s.
	 */
	public Projectile removeHazard(Projectile s)
	{
		Projectile next = s.prev;
		if(s == hazardList)
		{
			hazardList = s.prev;
		}
		else
		{
			s.next.prev = s.prev;
		}

		if(s.prev != null)
		{
			s.prev.next = s.next;
		}

		s.recycle();
		return next;
	}

	public Projectile removeShot(Projectile s)
	{
		Projectile next = s.prev;
		if(s == shotList)
		{
			shotList = s.prev;
		}
		else
		{
			s.next.prev = s.prev;
		}

		if(s.prev != null)
		{
			s.prev.next = s.next;
		}

		s.recycle();
		return next;
	}

	public void addMissile(Missile m)
	{
		m.prev = missileList;
		m.next = null;
		if(missileList != null)
		{
			missileList.next = m;
		}
		missileList = m;
	}

	/**
	 * Nothing is recycled here, so onTick saves m.prev before the call.
	 */
	public void removeMissile(Missile m)
	{
		if(m == missileList)
		{
			missileList = m.prev;
		}
		else
		{
			m.next.prev = m.prev;
		}

		if(m.prev != null)
		{
			m.prev.next = m.next;
		}
	}
}
