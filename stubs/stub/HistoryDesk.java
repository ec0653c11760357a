/*
 * 替身：公司 web 后台（核心服务）的访客接待记录和访客留言部分。
 * 接待记录：数据里的以往对话（"historyDialogs"：{visitor: OcHdVisitorInfoForm 的属性, records: [OcHdDialogRecordForm 的属性]}）
 * 加上 VisitorDesk.finished() 里本次运行中结束的对话；留言：数据里的 "leaveWords"（OcLeavewordForm 的属性）
 * 加上测试者写的留言。日期写成 yyyy-MM-dd HH:mm:ss。替身只服务数据里的一家公司。
 * HTTP：oc_hd_query {startTime, endTime, keyword, curPage, pageSize} -> QueryResult<OcHdVisitorInfoForm>（新的在前）；
 * oc_hd_records {recId} -> List<OcHdDialogRecordForm>；
 * oc_lw_query {startTime, endTime, keyword, curPage, pageSize} -> QueryResult<OcLeavewordForm>（新的在前）。
 * 测试者：/test/visitor/leaveword?siteId=&name=&phone=&content=（网站访客留言，回复留言编号）；
 * 留言后给公司在线客服发 3/54（内容为该 OcLeavewordForm，siteId 为网站）。
 */
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.onlinecs.OcHdDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;
import cn.jalsavel.web.form.onlinecs.OcLeavewordForm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ezmorph.object.DateMorpher;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

public class HistoryDesk {

	static final String TIME = "yyyy-MM-dd HH:mm:ss";

	private final StubServer s;
	/** 数据里的以往对话：{OcHdVisitorInfoForm, List<OcHdDialogRecordForm>} */
	private final List<Object[]> seeded = new ArrayList<Object[]>();
	private final List<OcLeavewordForm> leaveWords = new CopyOnWriteArrayList<OcLeavewordForm>();

	private HistoryDesk(StubServer s) {
		this.s = s;
		JSONUtils.getMorpherRegistry().registerMorpher(new DateMorpher(new String[]{TIME}));
		JSONObject data = s.data();
		if (data.has("historyDialogs")) {
			for (Object o : data.getJSONArray("historyDialogs")) {
				JSONObject d = (JSONObject) o;
				OcHdVisitorInfoForm visitor = (OcHdVisitorInfoForm) JSONObject.toBean(d.getJSONObject("visitor"), OcHdVisitorInfoForm.class);
				List<OcHdDialogRecordForm> records = new ArrayList<OcHdDialogRecordForm>();
				for (Object r : d.getJSONArray("records")) {
					OcHdDialogRecordForm record = (OcHdDialogRecordForm) JSONObject.toBean((JSONObject) r, OcHdDialogRecordForm.class);
					record.setRecId(visitor.getRecId());
					records.add(record);
				}
				seeded.add(new Object[]{visitor, records});
			}
		}
		leaveWords.addAll(StubServer.beans(data, "leaveWords", OcLeavewordForm.class));
	}

	public static void install(StubServer s) {
		final HistoryDesk d = new HistoryDesk(s);
		s.action("oc_hd_query", d::queryHistory);
		s.action("oc_hd_records", d::records);
		s.action("oc_lw_query", d::queryLeaveWords);
		s.tester("visitor/leaveword", d::leaveWord);
	}

	/** 以往对话加本次运行中结束的对话 */
	private List<Object[]> dialogs() {
		List<Object[]> all = new ArrayList<Object[]>(seeded);
		all.addAll(VisitorDesk.finished());
		return all;
	}

	private KsMessage queryHistory(Map<String, String> p) throws Exception {
		Date start = date(p.get("startTime"));
		Date end = date(p.get("endTime"));
		String keyword = p.getOrDefault("keyword", "");
		List<OcHdVisitorInfoForm> found = new ArrayList<OcHdVisitorInfoForm>();
		for (Object[] d : dialogs()) {
			OcHdVisitorInfoForm f = (OcHdVisitorInfoForm) d[0];
			if (within(f.getCurEnterTime(), start, end)
					&& (keyword.isEmpty() || keyword.equals(f.getVisitorId()) || contains(f.getVisitorName(), keyword))) {
				found.add(f);
			}
		}
		found.sort(Comparator.comparing(OcHdVisitorInfoForm::getCurEnterTime, Comparator.nullsLast(Comparator.reverseOrder())));
		return new KsMessage(8, StubServer.page(found, p, 20));
	}

	@SuppressWarnings("unchecked")
	private KsMessage records(Map<String, String> p) {
		Long recId = Long.valueOf(p.get("recId"));
		for (Object[] d : dialogs()) {
			if (recId.equals(((OcHdVisitorInfoForm) d[0]).getRecId())) {
				return new KsMessage(8, new ArrayList<OcHdDialogRecordForm>((List<OcHdDialogRecordForm>) d[1]));
			}
		}
		return new KsMessage(8, new ArrayList<OcHdDialogRecordForm>());
	}

	private KsMessage queryLeaveWords(Map<String, String> p) throws Exception {
		Date start = date(p.get("startTime"));
		Date end = date(p.get("endTime"));
		String keyword = p.getOrDefault("keyword", "");
		List<OcLeavewordForm> found = new ArrayList<OcLeavewordForm>();
		for (OcLeavewordForm f : leaveWords) {
			if (within(f.getLeaveTime(), start, end) && (keyword.isEmpty() || contains(f.getUsername(), keyword)
					|| contains(f.getPhone(), keyword) || contains(f.getEmail(), keyword)
					|| contains(f.getLeaveTopic(), keyword) || contains(f.getLeaveContent(), keyword))) {
				found.add(f);
			}
		}
		found.sort(Comparator.comparing(OcLeavewordForm::getLeaveTime, Comparator.nullsLast(Comparator.reverseOrder())));
		return new KsMessage(8, StubServer.page(found, p, 20));
	}

	/** 网站访客留言：siteId 须为公司的网站 */
	private String leaveWord(Map<String, String> p) {
		Integer siteId = Integer.valueOf(p.get("siteId"));
		boolean known = false;
		for (Object o : s.data().getJSONArray("sites")) {
			known |= siteId.equals(((JSONObject) o).getInt("siteId"));
		}
		if (!known) throw new IllegalArgumentException("no site " + siteId);
		OcLeavewordForm f = new OcLeavewordForm();
		f.setLeaveId(s.nextId());
		f.setLeaveTime(new Date());
		f.setUsername(p.get("name"));
		f.setPhone(p.get("phone"));
		f.setLeaveContent(p.get("content"));
		leaveWords.add(f);
		MessageBean b = new MessageBean();
		b.setActionType(3);
		b.setMsgType(54);
		b.setSiteId(siteId);
		b.setSendTime(f.getLeaveTime());
		b.setMsgContent(f);
		s.sendToCompany(s.data().getJSONObject("company").getInt("compId"), b, null);
		return String.valueOf(f.getLeaveId());
	}

	/** 在 [start, end) 内；界为 null 即不限 */
	private static boolean within(Date time, Date start, Date end) {
		if (start == null && end == null) return true;
		return time != null && (start == null || !time.before(start)) && (end == null || time.before(end));
	}

	private static boolean contains(String text, String keyword) {
		return text != null && text.contains(keyword);
	}

	private static Date date(String text) throws Exception {
		return text == null || text.isEmpty() ? null : new SimpleDateFormat(TIME).parse(text);
	}
}
