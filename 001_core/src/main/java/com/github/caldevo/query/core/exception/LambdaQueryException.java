package com.github.caldevo.query.core.exception;

import cn.hutool.core.util.StrUtil;

/**
 * 查询异常
 */
public class LambdaQueryException extends RuntimeException {

    /**
     * @param message 消息, {} 依次由 args 填充
     * @param args    参数
     */
    public LambdaQueryException(String message, Object... args) {
        super(StrUtil.format(message, args));
    }

    public LambdaQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
