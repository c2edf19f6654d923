package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 5: Exit saves the settings; the next start of an activated phone shows the privacy policy.
 */
public class RestartTest {

	@Test
	public void exitSavesAndTheNextStartShowsThePolicy() throws Exception {
		Phone phone = Phone.start();
		AccountTest.phone = phone;
		AccountTest.fill("123456789012", "demo@tracker.example", "1", "15551230001", "Mine");
		AccountTest.awaitActivationMessage("Welcome");
		phone.command("Continue");
		phone.waitFor("Confirm");
		phone.command("Agree");
		Phone.await("the map", () -> phone.current() instanceof unnamed.MapCanvas);
		phone.command("Exit");
		Phone next = phone.restart();
		next.waitFor("Confirm");
		assertEquals("123456789012", next.app.model.account);
	}
}
