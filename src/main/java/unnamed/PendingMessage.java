package unnamed;

import javax.microedition.lcdui.List;

/**
 * One request waiting in an HttpSender's queue: a plain request whose reply may be parsed, or a
 * device photo to fetch into a list.
 */
public final class PendingMessage {

	public String url;
	public String content;
	public boolean isStatusRequest;
	public boolean expectsResponse;
	public boolean retryOnFailure;
	public boolean isImageRequest;
	public List target;
	public Device device;

	public PendingMessage(String url, String content, boolean isStatusRequest, boolean expectsResponse, boolean retryOnFailure) {
		this.url = url;
		this.content = content;
		this.isStatusRequest = isStatusRequest;
		this.expectsResponse = expectsResponse;
		this.retryOnFailure = retryOnFailure;
	}

	public PendingMessage(String url, List target, Device device, String content, boolean isImageRequest) {
		this.url = url;
		this.target = target;
		this.device = device;
		this.content = content;
		this.isImageRequest = isImageRequest;
	}

	public String toString() {
		return url + content;
	}
}
