import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsLogoCreditsThenMenu() throws Exception {
		StarXCanvas c = Phone.start();
		assertNotNull(c.logoImage);
		StarXCanvas menu = Phone.menu();
		assertSame(c, menu);
		assertEquals(0, c.menuIndex);
	}
}
