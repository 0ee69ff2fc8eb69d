/*
 * Chain node pairing the current URL with the previous level's node.
 */
package calnozo.m.sonostartv.controlinterface;

public class WebLocal {

	/**
	 * 上一层的URL
	 */
	public WebLocal lastUrl;
	/**
	 * 现在的URL
	 */
	public String nowUrl;
	
}
