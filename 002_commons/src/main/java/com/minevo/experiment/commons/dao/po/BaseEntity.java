/*
 * Base persistent entity that gives subclasses a MyBatis-Plus Long primary key.
 */
package com.minevo.experiment.commons.dao.po;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * 实体基类
 */
@Data
public class BaseEntity {

    @TableId
    private Long id;
}
