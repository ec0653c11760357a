package cn.jalsavel.cs.util;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;

public class HtmlUtilTest {

	@Test
	public void rendersAChatMessage() {
		MessageBean bean = new MessageBean();
		bean.setSenderName("客服小王");
		bean.setSendTime(new Date(0));
		bean.setMsgContent("您好，请问有什么可以帮您？");
		bean.setLanguageType("42");
		String html = HtmlUtil.parseHtmlMessage2Div(bean, 2);
		assertTrue(html, html.contains("客服小王"));
		assertTrue(html, html.contains("您好，请问有什么可以帮您？"));
		assertTrue(html, html.contains("id=\"msg_42\""));
	}

	@Test
	public void rendersAVisitorInfoTableWithEscapedValues() {
		OcHdVisitorInfoForm form = new OcHdVisitorInfoForm();
		form.setRecId(9L);
		form.setVisitorName("<b>Li</b>");
		form.setVisitorId("v-1001");
		String html = HtmlUtil.parseVisitorInfoToHtml(form);
		assertTrue(html, html.contains("&lt;b&gt;Li&lt;/b&gt;"));
		assertTrue(html, html.contains("v-1001"));
		assertTrue(html, html.contains("changeViName("));
	}
}
