/*
 * Launches StarX afresh and checks the logo, still shown once the countdown drops below 25, then
 * the menu at entry 0 with its loop running.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsLogoCreditsThenMenu() throws Exception {
		final StarXCanvas c = Phone.launch();
		assertNotNull(c.logoImage);
		assertEquals(StarXCanvas.stateLogo, c.state);
		Phone.waitFor(new Phone.Check() { boolean ok() { return c.countdown < 25; } });
		assertEquals(StarXCanvas.stateLogo, c.state);
		Phone.waitFor(new Phone.Check() { boolean ok() { return c.state == StarXCanvas.stateMenu; } });
		assertEquals(0, c.menuIndex);
		assertTrue(c.menuLoop.isRunning());
	}
}
