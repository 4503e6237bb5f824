package it.galsatia.redbitsdk;

/**
 * The host's application for the tests and the start: RedBitApp, begun behind its signing check,
 * which refuses this unsigned build; then the device of the start and tests is set up.
 */
public class TestApp extends RedBitApp {

	@Override
	public void onCreate() {
		Host.reset();
		// RedBitApp throws on this unsigned build; catching it lets Host.setUp still run.
		try {
			super.onCreate();
		} catch (RuntimeException refused) {
			System.out.println("RedBitApp refused: " + refused.getMessage());
		}
		Host.setUp(this);
	}
}
