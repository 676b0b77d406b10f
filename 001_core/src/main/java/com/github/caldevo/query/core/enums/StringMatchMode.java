package com.github.caldevo.query.core.enums;

/**
 * String match modes; REGEX treats the given value as a regular expression.
 */
public enum StringMatchMode{
    /**
     * 完全匹配(默认)
     */
    EXACT,
    /**
     * 左匹配(开始匹配) xxx%
     */
    START,
    /**
     * 右匹配 (结束匹配) %xxx
     */
    END,
    /**
     * 两边进行模糊匹配 %xxx%
     */
    ANYWHERE,
    /**
     * 自定义正则表达式 REGEX
     */
    REGEX
}
