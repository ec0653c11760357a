package cn.jalsavel.dao;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

import cn.jalsavel.cs.util.FileUtil;

public class ConfigDaoTest {

	@Test
	public void answersDefaultsAndKeepsAChangePerUser() throws Exception {
		File saved70 = new File(FileUtil.getFilePath() + "7/70/config.properties");
		saved70.delete();
		ConfigDao dao = ConfigDao.getInstance();
		dao.setUser(7, 70);
		assertTrue(dao.getBooleanConfigValue("a_si_e"));
		assertEquals("14", dao.getStringConfigValue("a_dr_fs"));
		assertEquals(30, dao.getIntConfigValue("a_sw_v"));
		// keys without a default answer false / "" / 0
		assertFalse(dao.getBooleanConfigValue("a_mose_t"));
		assertEquals("", dao.getStringConfigValue("a_market_e"));
		assertEquals(0, dao.getIntConfigValue("sr_s"));

		dao.updateConfigValue("a_dr_fs", "16");
		assertEquals("16", dao.getStringConfigValue("a_dr_fs"));
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(saved70)) {
			saved.load(in);
		}
		assertEquals("16", saved.getProperty("a_dr_fs"));

		// another agent starts from the defaults again
		dao.setUser(7, 71);
		assertEquals("14", dao.getStringConfigValue("a_dr_fs"));
		dao.setUser(7, 70);
		assertEquals("16", dao.getStringConfigValue("a_dr_fs"));
	}
}
