package calnozo.m.sonostartv.database;

/**
 * 数据类型的标记接口
 */
public interface Data {
}
