/*
 * Runtime exception whose message is the error code as text, such as 9008 becoming "9008", with or
 * without a cause.
 */
package cn.jalsavel.frame.exception;

/**
 * 服务器或连接出错；getMessage() 为错误码（如 "9008"）
 */
public class ServerException extends RuntimeException {

	public ServerException(int code) {
		super(String.valueOf(code));
	}

	public ServerException(int code, Throwable cause) {
		super(String.valueOf(code), cause);
	}
}
