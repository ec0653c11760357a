/*
 * Runtime exception whose message is the error code as text, for example code 12 gives "12",
 * keeping the cause.
 */
package cn.jalsavel.frame.exception;

/**
 * 客户端出错；getMessage() 为错误码
 */
public class ClientException extends RuntimeException {

	public ClientException(int code, Throwable cause) {
		super(String.valueOf(code), cause);
	}
}
