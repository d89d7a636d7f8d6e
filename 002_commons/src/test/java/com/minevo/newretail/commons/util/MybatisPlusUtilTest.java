/*
 * Runs MybatisPlusUtil against a table created fresh for each test. updateAllColumnById writes
 * null fields as NULL and leaves other rows alone. saveOrUpdateBatch updates entities that already
 * have an id, inserts those without one and writes the new ids back into the objects.
 */
package com.minevo.newretail.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minevo.experiment.commons.dao.po.BaseEntity;

import java.util.Arrays;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.ibatis.annotations.Mapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class MybatisPlusUtilTest {

    /**
     * Maps to it_test_item. The note field is left out of all SQL because it is marked as not
     * existing in the table.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @TableName("it_test_item")
    public static class Item extends BaseEntity {
        private String name;
        private Integer price;
        private String remark;
        @TableField(exist = false)
        private String note;
    }

    @Mapper
    public interface ItemMapper extends BaseMapper<Item> {
    }

    @Autowired
    private ItemMapper mapper;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void createTable() {
        // The table is created before each test and dropped after it, so each test starts empty.
        jdbc.execute("CREATE TABLE it_test_item (id BIGINT PRIMARY KEY, name VARCHAR(64), price INT, remark VARCHAR(64))");
    }

    @AfterEach
    void dropTable() {
        jdbc.execute("DROP TABLE IF EXISTS it_test_item");
    }

    private static Item item(Long id, String name, Integer price, String remark) {
        Item item = new Item();
        item.setId(id);
        item.setName(name);
        item.setPrice(price);
        item.setRemark(remark);
        return item;
    }

    private Map<String, Object> row(Long id) {
        return jdbc.queryForMap("SELECT name, price, remark FROM it_test_item WHERE id = ?", id);
    }

    @Test
    void updateAllColumnByIdClearsNullFields() {
        jdbc.update("INSERT INTO it_test_item VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, "a", 10, "r", 2, "b", 20, "s");
        // The update returns 1 row, and the null price and remark are written as NULL. Row 2 is
        // unchanged.
        assertEquals(1, MybatisPlusUtil.updateAllColumnById(item(1L, "a2", null, null), mapper));
        assertEquals("{name=a2, price=null, remark=null}", row(1L).toString());
        assertEquals("{name=b, price=20, remark=s}", row(2L).toString());
    }

    @Test
    void saveOrUpdateBatchInsertsNewAndUpdatesExisting() {
        jdbc.update("INSERT INTO it_test_item VALUES (?, ?, ?, ?)", 1, "a", 10, "r");
        Item created = item(null, "new", 5, null);
        // Three entities with batch size 2. Row 1's remark stays r even though the entity holds
        // null, so this update path skips null fields. Both new entities are inserted, which makes
        // 3 rows in all.
        MybatisPlusUtil.saveOrUpdateBatch(Arrays.asList(item(1L, "a2", 11, null), created, item(null, "new2", 6, null)), Item.class, 2);
        assertEquals("{name=a2, price=11, remark=r}", row(1L).toString());
        assertNotNull(created.getId());
        assertEquals("{name=new, price=5, remark=null}", row(created.getId()).toString());
        assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM it_test_item", Integer.class));
    }
}
