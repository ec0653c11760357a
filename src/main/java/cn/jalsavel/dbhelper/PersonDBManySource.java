package cn.jalsavel.dbhelper;

/**
 * 分库信息，LocalDBTdRecordDao.importRecords 的参数。
 */
public class PersonDBManySource {
}
