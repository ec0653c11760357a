package cn.jalsavel.dao.local.impl;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.List;

import org.junit.Test;

import cn.jalsavel.web.form.onlinecs.OcColleagueDialogRecordForm;

public class LocalDBColleagueDaoImplTest {

	private static OcColleagueDialogRecordForm record(int from, int to, String text, String time) {
		OcColleagueDialogRecordForm f = new OcColleagueDialogRecordForm();
		f.setSenderId(from);
		f.setSenderName("cs" + from);
		f.setReceiverId(to);
		f.setRecContent(text);
		f.setSendTime(Timestamp.valueOf(time));
		return f;
	}

	@Test
	public void storesCountsPagesAndFiltersColleagueRecords() throws Exception {
		LocalDBColleagueDaoImpl dao = new LocalDBColleagueDaoImpl();
		dao.deleteColleagueRecords(501);
		dao.addColleagueRecord(record(501, 502, "hello", "2024-01-01 09:00:00"));
		dao.addColleagueRecord(record(502, 501, "hi there", "2024-01-02 10:00:00"));
		dao.addColleagueRecord(record(501, 502, "order 1", "2024-01-03 11:00:00"));
		dao.addColleagueRecord(record(501, 502, "order 2", "2024-01-03 11:00:00"));
		dao.addColleagueRecord(record(501, 503, "other pair", "2024-01-03 12:00:00"));

		assertEquals(Integer.valueOf(4), dao.countColleagueRecords(501, 502, null, null, null));
		assertEquals(Integer.valueOf(2), dao.countColleagueRecords(501, 502, "order", null, null));
		assertEquals(Integer.valueOf(3), dao.countColleagueRecords(501, 502, null, "2024-01-02", "2024-01-03"));

		List<OcColleagueDialogRecordForm> page = dao.pageColleagueRecords(501, 502, 3, 1, null, null, null);
		assertEquals(3, page.size());
		List<OcColleagueDialogRecordForm> page2 = dao.pageColleagueRecords(501, 502, 3, 2, null, null, null);
		assertEquals(1, page2.size());

		// the main panel shows the newest records oldest first; ties in one second keep their order
		List<OcColleagueDialogRecordForm> main = dao.listMainColleagueRecords(501, 502, 2);
		assertEquals("order 1", main.get(0).getRecContent());
		assertEquals("order 2", main.get(1).getRecContent());
		assertEquals(Timestamp.valueOf("2024-01-03 11:00:00"), main.get(1).getSendTime());
	}
}
