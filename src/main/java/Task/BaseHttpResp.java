package Task;

/**
 * Answer of one request to the server, always delivered on the main thread.
 */
public interface BaseHttpResp {
	public void onHttpRespSuccess(String response);

	public void onHttpRespFailure(String response);
}
