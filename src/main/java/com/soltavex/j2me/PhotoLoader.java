/*
 * Lists the image files of the folder at agent.photosDir in the image list. Each file's URL, the
 * folder's URL followed by the name, goes into model.photoUrls in the same step, so both keep one
 * order.
 */
package com.soltavex.j2me;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.Log;

/**
 * Lists the images of the photos folder; model.photoUrls holds their URLs in list order.
 */
final class PhotoLoader implements Runnable {

	private TrackerMidlet agent;

	PhotoLoader(TrackerMidlet agent) {
		this.agent = agent;
	}

	public final void run() {
		try {
			FileConnection folder = (FileConnection) Connector.open(agent.photosDir, Connector.READ);
			for (Enumeration files = folder.list(); files.hasMoreElements();) {
				String name = (String) files.nextElement();
				String lower = name.toLowerCase();
				// The match ignores case, so PHOTO.JPG counts; other files are left out.
				if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
					agent.model.photoUrls.addElement(folder.getURL() + name);
					agent.imageList.append(name, null);
				}
			}
			folder.close();
		} catch (Exception e) {
			Log.warn("PhotoLoader", "photos - " + e);
		}
	}
}
