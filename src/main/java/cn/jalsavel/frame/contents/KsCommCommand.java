package cn.jalsavel.frame.contents;

/**
 * 服务器请求的回调
 */
public interface KsCommCommand {

	/**
	 * @param result 请求的结果；请求失败时为 Throwable
	 */
	void execute(Object result);
}
