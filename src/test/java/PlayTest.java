/*
 * Plays games through the headless phone and checks what the level and canvas hold after each
 * step. Most tests take a game from Phone.play, whose own loop is paused, and move it only by
 * calling onTick, so each check is tied to a count of ticks. Keys go through Phone.down and
 * Phone.up, which return once the canvas has handled them, so the next tick reads the new key
 * state. The helpers walk the sprite lists along their prev links, tick until a wanted enemy is
 * listed, and place the player beneath a target.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A game, from the menu to its end, through the canvas and the level read from levels.dat. */
public class PlayTest {
	/**
	 * Walks from the head along prev links, so a sprite can be looked for in any list, for example
	 * after it leaves the enemy list for the effect list.
	 */
	static boolean listed(Sprite list, Sprite s) {
		for (; list != null; list = list.prev) if (list == s) return true;
		return false;
	}

	/**
	 * A null head counts as 0.
	 */
	static int count(Projectile list) {
		int n = 0;
		for (; list != null; list = list.prev) n++;
		return n;
	}

	/** ticks until an enemy of the given class and type is on screen */
	static Enemy spawned(Level g, Class<?> kind, int type) {
		// The list is checked before each tick, so an enemy that is already listed is returned
		// without ticking; after 4000 ticks with no match the test fails.
		for (int i = 0; i < 4000; i++) {
			for (Sprite s = g.enemyList; s != null; s = s.prev)
				if (s.getClass() == kind && ((Enemy) s).type == type) return (Enemy) s;
			g.onTick();
		}
		throw new AssertionError("no enemy of type " + type);
	}

	/** ticks until the player's shots have gone and it can fire again */
	static void idle(Level g) {
		// Capped at 100 ticks, so it can return with shots still listed or cooldown above 0.
		for (int i = 0; i < 100 && (g.shotList != null || g.player.fireCooldown > 0); i++) g.onTick();
	}

	static void under(Player p, Sprite s) {
		// Centres the player over s: s.x 100, s.width 40 and p.width 20 give p.x 110.
		p.x = s.x + (s.width - p.width) / 2;
	}

	/**
	 * This test leaves the level's own loop running, so it waits in real time for the intro to end
	 * and for the first enemy.
	 */
	@Test
	public void gameStartsFromMenu() throws Exception {
		final StarXCanvas c = Phone.menu();
		Phone.press(Phone.FIRE);
		assertEquals(StarXCanvas.stateGame, c.state);
		assertEquals(100, c.progress);
		final Level g = c.game;
		assertEquals(30, g.introTimer);
		assertNull(g.enemyList);
		Phone.waitFor(new Phone.Check() { boolean ok() { return g.introTimer == 0; } });
		final int camera = g.cameraY;
		Phone.waitFor(new Phone.Check() { boolean ok() { return g.enemyList != null; } });
		assertTrue(g.cameraY < camera);
		assertEquals(0, ((Enemy) g.enemyList).type);
	}

	@Test
	public void playerMovesStopsAndFires() throws Exception {
		// play holds the loop, so from here on only the explicit ticks move anything.
		Level g = Phone.play();
		Player p = g.player;
		Phone.skipIntro(g);
		// standing under an enemy fires by itself
		under(p, spawned(g, Enemy.class, 0));
		// No key is held, so the shot is expected to come from standing beneath the enemy.
		Phone.tick(g, 2);
		assertNotNull(g.shotList);

		int x = p.x;
		Phone.down(Phone.RIGHT);
		// RIGHT stays held over three ticks, so the movement comes from the held key on each tick.
		Phone.tick(g, 3);
		assertTrue(p.x > x);
		Phone.up(Phone.RIGHT);
		x = p.x;
		// After the release two more ticks must leave x where it was.
		Phone.tick(g, 2);
		assertEquals(x, p.x);

		// Holding key4 for 40 ticks drives the player to its bound, where x is expected to stop at
		// Player.MARGIN.
		Phone.down(StarXCanvas.key4);
		Phone.tick(g, 40);
		Phone.up(StarXCanvas.key4);
		assertEquals(Player.MARGIN, p.x);

		// Uses y relative to cameraY, because the camera moves between ticks.
		int y = p.y - g.cameraY;
		Phone.down(Phone.UP);
		Phone.tick(g, 3);
		Phone.up(Phone.UP);
		assertTrue(p.y - g.cameraY < y);

		// at the margin, under no enemy, no shot is fired until the fire key is pressed
		idle(g);
		// idle ran first, so a shot left from the earlier firing cannot make this list non-null.
		assertNull(g.shotList);
		// fire holds FIRE for a single tick, so one shot is expected.
		fire(g);
		assertEquals(1, count(g.shotList));

	}

	@Test
	public void enemiesFireDieAndRam() throws Exception {
		Level g = Phone.play();
		Player p = g.player;
		Phone.skipIntro(g);
		Enemy e = spawned(g, Enemy.class, 0);
		int shots = count(g.hazardList);
		// With moveTimer at 1, the next tick is expected to make the enemy add exactly one hazard.
		e.moveTimer = 1;
		g.onTick();
		assertEquals(shots + 1, count(g.hazardList));

		under(p, e);
		Phone.down(Phone.FIRE);
		int points = 0;
		// Capped at 60 ticks; points keeps only the score change of the last tick, the one in
		// which e left the list, so 25 is that kill alone.
		for (int i = 0; i < 60 && listed(g.enemyList, e); i++) {
			int score = g.score;
			g.onTick();
			points = g.score - score;
		}
		Phone.up(Phone.FIRE);
		assertFalse(listed(g.enemyList, e));
		// A killed enemy is expected to move to the effect list.
		assertTrue(listed(g.effectList, e));
		assertEquals(25, points);

		// The new head of the enemy list is put onto the player to test ramming: one life lost and
		// the rammer gone.
		Enemy ram = (Enemy) g.enemyList;
		int hits = p.lives;
		ram.x = p.x;
		ram.y = p.y;
		g.onTick();
		assertEquals(hits - 1, p.lives);
		assertFalse(listed(g.enemyList, ram));
	}

	static void catchMissile(Level g) {
		// The missile is built from the first queued spawn, put 300 above the player (smaller y)
		// and ticked until it is collected, at most 10 ticks.
		Missile m = new Missile((Enemy) g.spawnQueue);
		m.x = g.player.x;
		m.y = g.player.y - 300;
		g.addMissile(m);
		for (int i = 0; i < 10 && g.missileList != null; i++) g.onTick();
		assertNull(g.missileList);
	}

	@Test
	public void pickupUpgradesRefillsThenAddsShipAndScoreBarRedraws() throws Exception {
		Level g = Phone.play();
		StarXCanvas c = Phone.canvas;
		Player p = g.player;
		Phone.skipIntro(g);
		// After a forced repaint redrawFlags is 0, so any later value comes from the pickup.
		c.repaintNow();
		assertEquals(0, c.redrawFlags);
		catchMissile(g);
		assertEquals(2, p.weaponLevel);
		assertEquals(100, g.score);
		assertEquals(1, c.redrawFlags);

		// With a life lost, the second pickup is expected to refill lives instead of raising the
		// weapon.
		p.loseLife();
		c.repaintNow();
		assertEquals(2, c.lastLives);
		catchMissile(g);
		assertEquals(3, p.lives);
		assertEquals(200, g.score);
		c.repaintNow();
		assertEquals(3, c.lastLives);
		assertEquals(0, c.redrawFlags);

		// With weapon and lives both full, the third pickup adds a spare ship to g.lives and sets
		// redrawFlags to 2.
		catchMissile(g);
		assertEquals(2, p.weaponLevel);
		assertEquals(3, p.lives);
		assertEquals(6, g.lives);
		assertEquals(300, g.score);
		assertEquals(2, c.redrawFlags);
	}

	/** ticks until the force field's window has just turned open or closed, then sets it 30 px ahead */
	static void window(Level g, Enemy2 f, int open) {
		// Waits at most 30 ticks for the blink to have just turned to open, with blinkTimer fresh
		// at BLINK_FRAMES, then puts the field 1500 ahead and clears the cooldown so a shot can
		// leave at once.
		for (int i = 0; i < 30 && !(f.blinkOn == open && f.blinkTimer == Enemy2.BLINK_FRAMES); i++) g.onTick();
		f.y = g.player.y - 1500;
		g.player.fireCooldown = 0;
	}

	static void fire(Level g) throws Exception {
		// FIRE is held for exactly one tick.
		Phone.down(Phone.FIRE);
		g.onTick();
		Phone.up(Phone.FIRE);
	}

	@Test
	public void forceFieldEdgesWindowAndShots() throws Exception {
		Level g = Phone.play();
		Player p = g.player;
		// 99 spare ships keep the game going through the deliberate hits.
		g.lives = 99;
		Phone.skipIntro(g);
		Enemy2 f = (Enemy2) spawned(g, Enemy2.class, 1);
		// Waits up to 100 ticks for the player to be alive again.
		for (int i = 0; i < 100 && !p.alive; i++) g.onTick();

		// 20 in from the field's x at the player's own y: touching it costs a life, yet the field
		// stays.
		p.x = f.x + 20;
		f.y = p.y;
		int hits = p.lives;
		g.onTick();
		assertEquals(hits - 1, p.lives);
		assertTrue(listed(g.enemyList, f));

		// Moved far sideways so the player cannot touch the field while shots are tried.
		p.x = f.x + 2000;
		window(g, f, 0);
		fire(g);
		Phone.tick(g, 10);
		assertTrue(listed(g.enemyList, f));
		// With the window closed the field survives and the shot is past its y.
		assertTrue(g.shotList.y < f.y);

		window(g, f, 1);
		fire(g);
		Phone.tick(g, 10);
		assertFalse(listed(g.enemyList, f));
	}

	@Test
	public void largeShipBurstsIntoDebrisThenNextLevelLoads() throws Exception {
		Level g = Phone.play();
		Player p = g.player;
		g.lives = 99;
		Phone.skipIntro(g);
		Enemy boss = spawned(g, Enemy.class, Enemy.TYPE_11);
		// Ticks until the boss is the only enemy: the head of the list, with nothing behind it.
		for (int i = 0; i < 1000 && !(g.enemyList == boss && boss.prev == null); i++) g.onTick();
		assertTrue(g.enemyList == boss && boss.prev == null);

		// shots that bring it to 0, and those that hit its debris, score its kill once
		g.missileList = null;
		// Missiles are cleared first so that a pickup cannot add to the score counted here.
		int score = g.score;
		Phone.down(Phone.FIRE);
		// Keeps firing until health is -10 or lower, centring again each tick because the boss
		// moves; the extra shots hit debris.
		for (int i = 0; i < 2000 && boss.health > -10; i++) {
			under(p, boss);
			g.onTick();
		}
		Phone.up(Phone.FIRE);
		assertTrue(boss.health < 0);
		assertEquals(13, g.score - score);
		// one piece of debris a tick, each living four ticks
		Phone.tick(g, 6);
		assertEquals(4, Enemy.debrisCount);
		int frames = 0;
		// Sets one bit per first entry of each debris piece; 15 means the four pieces hold 0, 1, 2
		// and 3, once each.
		for (int i = 0; i < 4; i++) frames |= 1 << Enemy.debris[i][0];
		assertEquals(15, frames);

		// introTimer going back to 30 marks the next level starting.
		for (int i = 0; i < 100 && g.introTimer == 0; i++) g.onTick();
		assertEquals(30, g.introTimer);
		assertNull(g.enemyList);
		assertEquals(Enemy.TYPE_8, ((Enemy) g.spawnQueue).type);

		// the ship whose burst ends hands it on to the one behind, which bursts in the same tick
		Phone.skipIntro(g);
		// first.prev is the ship right behind it in the enemy list.
		Enemy first = spawned(g, Enemy.class, Enemy.TYPE_15), second = (Enemy) first.prev;
		assertEquals(Enemy.TYPE_16, second.type);
		// Sets MIN_HEALTH on the first ship so its burst ends in the coming tick.
		first.health = Enemy.MIN_HEALTH;
		g.onTick();
		assertTrue(listed(g.effectList, first));
		assertEquals(-2, second.health);
	}

	@Test
	public void lastShipLostEndsGame() throws Exception {
		Level g = Phone.play();
		final StarXCanvas c = Phone.canvas;
		Phone.skipIntro(g);
		Enemy e = spawned(g, Enemy.class, 0);
		// One ship and one life left, so this collision is the last.
		g.lives = 1;
		g.player.lives = 1;
		g.score = 40;
		e.x = g.player.x;
		e.y = g.player.y;
		g.onTick();
		assertFalse(g.player.alive);
		// After seven ticks lives are expected at 0 and a 60-tick restart countdown started.
		Phone.tick(g, 7);
		assertEquals(0, g.lives);
		assertEquals(60, g.restartTimer);
		Phone.tick(g, 60);
		// Once the countdown ends, the canvas drops the game and keeps the score in pendingScore.
		Phone.waitFor(new Phone.Check() { boolean ok() { return c.state == StarXCanvas.stateIntro; } });
		assertNull(c.game);
		assertEquals(40, c.pendingScore);
		// With interval 0 the menu loop goes on at once, to name entry or to scores.
		c.menuLoop.interval = 0;
		Phone.waitFor(new Phone.Check() { boolean ok() { return c.state == StarXCanvas.stateNameEntry || c.state == StarXCanvas.stateScores; } });
	}
}
