package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.LonLat;

public class StartTest {

	@Test
	public void firstRunShowsTheAccountFormWithItsFiveFields() throws Exception {
		// no GPS position yet
		System.setProperty("gps.position", "");
		Phone phone = Phone.start();
		Form form = (Form) phone.waitFor("My Account");
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField)
				labels.append(form.get(i).getLabel()).append(';');
		}
		assertEquals("Account ID;User Name;Country Code;Phone Number;Phone Name;", labels.toString());
		// the settings are stored from the first start on
		RecordStore settings = RecordStore.openRecordStore("USER_PREFERENCES", false);
		assertEquals(1, settings.getNumRecords());
		settings.closeRecordStore();
		// fast key 2 on the map before any GPS position leaves the map where it is
		phone.serially(() -> phone.display.setCurrent(phone.app.mapCanvas));
		LonLat centre = phone.app.mapCanvas.map.getCenterCoords();
		phone.app.handleMenuAction(Canvas.KEY_NUM2);
		assertEquals(centre.lat, phone.app.mapCanvas.map.getCenterCoords().lat);
		assertEquals(centre.lon, phone.app.mapCanvas.map.getCenterCoords().lon);
	}
}
