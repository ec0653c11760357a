package cn.jalsavel.frame.exception;

/**
 * 表单验证未通过（提示已显示）
 */
public class KsValidateException extends RuntimeException {
}
