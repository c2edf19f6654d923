package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunShowsTheAccountFormWithItsFiveFields() throws Exception {
		Phone phone = Phone.start();
		Form form = (Form) phone.waitFor("My Account");
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField)
				labels.append(form.get(i).getLabel()).append(';');
		}
		assertEquals("Account ID;User Name;Country Code;Phone Number;Phone Name;", labels.toString());
	}
}
