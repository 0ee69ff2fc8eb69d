/*
 * Callbacks through which UpdataMessageBroadCast hands update and popup broadcasts to a screen.
 */
package updata.m;

public interface UpdataInterface {
	public void updata(String result);

	public void pop(String result, String title);
}
