/*
 * Adds two MyBatis-Plus write helpers. updateAllColumnById writes every mapped column of an entity
 * by its id, nulls included, by building an explicit SET list through reflection.
 * saveOrUpdateBatch sends a collection through a batch SqlSession, inserting entities without an
 * id and updating the rest by id. It relies on sqlSessionBatch and sqlStatement to reach the
 * statements registered for the entity.
 */
package com.minevo.newretail.commons.util;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.toolkit.Assert;
import com.baomidou.mybatisplus.core.toolkit.ReflectionKit;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.google.common.base.CaseFormat;
import com.minevo.experiment.commons.dao.po.BaseEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.session.SqlSession;

public abstract class MybatisPlusUtil {
    /**
     * 全表更新,根据id更新所有列
     *
     * @param entity 待更新的实体
     * @param mapper 更新的mapper
     */
    public static <T extends BaseEntity> int updateAllColumnById(T entity, BaseMapper<T> mapper) {
        try {
            Class<T> clazz = (Class<T>) entity.getClass();
            // A fresh instance holding only the id serves as the wrapper's condition entity, so
            // the WHERE clause matches that id; this needs an accessible no-argument constructor.
            T updateObj = clazz.newInstance();
            updateObj.setId(entity.getId());
            UpdateWrapper updateWrapper = new UpdateWrapper(updateObj);
            for (Field field : FieldUtils.getAllFields(clazz)) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // The id column is left out of the SET list because it selects the row; the
                    // name check ignores case.
                    if (!"id".equals(field.getName().toLowerCase())) {
                        String columnName = null;
                        TableField tableField = field.getAnnotation(TableField.class);
                        if (tableField != null) {
                            // Fields with exist = false have no column in the table, so setting
                            // them would produce invalid SQL.
                            if (!tableField.exist()) {
                                continue;
                            }
                            columnName = tableField.value();
                        }
                        if (StringUtils.isBlank(columnName)) {
                            // Without an explicit column name, the field name is mapped from camel
                            // to snake case, e.g. createTime to create_time.
                            columnName = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, field.getName()).toLowerCase();
                        }
                        field.setAccessible(true);
                        // Null values are set too, which is what makes this a full-column update.
                        updateWrapper.set(columnName, field.get(entity));
                    }
                }
            }
            return mapper.update(entity, updateWrapper);
        } catch (Exception e) {
            // Reflection and database errors alike are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * @param entityList  实体list
     * @param modelClass  映射实体类型
     * @return 执行结果
     */
    public static <T> boolean saveOrUpdateBatch(Collection<T> entityList, Class<T> modelClass) {
        return saveOrUpdateBatch(entityList, modelClass, 1000);
    }

    /**
     * @param entityList  实体list
     * @param modelClass  映射实体类型
     * @param batchSize   每次更新大小
     * @return 执行结果
     */
    public static <T> boolean saveOrUpdateBatch(Collection<T> entityList, Class<T> modelClass, int batchSize) {
        // Empty lists, unregistered entity classes and entities without a key property fail before
        // any session is opened.
        Assert.notEmpty(entityList, "error: entityList must not be empty");
        TableInfo tableInfo = TableInfoHelper.getTableInfo(modelClass);
        Assert.notNull(tableInfo, "error: can not execute. because can not find cache of TableInfo for entity!");
        String keyProperty = tableInfo.getKeyProperty();
        Assert.notEmpty(keyProperty, "error: can not execute. because can not find column for id from entity!");

        try (SqlSession batchSqlSession = sqlSessionBatch(modelClass)) {
            int i = 0;
            for (T entity : entityList) {
                Object idVal = ReflectionKit.getMethodValue(modelClass, entity, keyProperty);
                // Entities whose id checkValNull treats as empty are inserted; the others go
                // through updateById, whose statement expects the entity under the "et" parameter.
                if (com.baomidou.mybatisplus.core.toolkit.StringUtils.checkValNull(idVal)) {
                    batchSqlSession.insert(sqlStatement(SqlMethod.INSERT_ONE, modelClass), entity);
                } else {
                    MapperMethod.ParamMap<T> param = new MapperMethod.ParamMap<>();
                    param.put("et", entity);
                    batchSqlSession.update(sqlStatement(SqlMethod.UPDATE_BY_ID, modelClass), param);
                }
                // i is the zero-based index of the entity just queued, so with batchSize 1000 the
                // first flush sends 1001 statements (at i = 1000) and each later flush sends 1000.
                if (i >= 1 && i % batchSize == 0) {
                    batchSqlSession.flushStatements();
                }
                i++;
            }
            // Sends whatever is still queued after the last partial batch; the try block then
            // closes the session.
            batchSqlSession.flushStatements();
            return true;
        }
    }

    public static <T> SqlSession sqlSessionBatch(Class<T> modelClass) {
        return SqlHelper.sqlSessionBatch(modelClass);
    }

    public static <T> String sqlStatement(SqlMethod sqlMethod, Class<T> modelClass) {
        // Looks up the mapped statement id that MyBatis-Plus registered for this entity's table
        // and the given method.
        return SqlHelper.table(modelClass).getSqlStatement(sqlMethod.getMethod());
    }
}
