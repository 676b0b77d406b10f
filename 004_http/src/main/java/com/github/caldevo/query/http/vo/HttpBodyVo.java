package com.github.caldevo.query.http.vo;

import com.github.caldevo.query.core.po.BaseConditionsVo;
import lombok.Data;

/**
 * Http body
 */
@Data
public class HttpBodyVo extends BaseConditionsVo {
}
