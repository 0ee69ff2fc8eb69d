/*
 * Contract for a web view fragment: a boolean lastPage query and script loading.
 */
package calnozo.m.sonostartv.controlinterface;

public interface FragmentWebViewControl {
	public boolean lastPage();

	/**
	 * 加载Ｊava　Ｓcript
	 */
	public void loadJavaScript();


}
