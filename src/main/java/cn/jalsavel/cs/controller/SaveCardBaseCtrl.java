/*
 * Serves as the base for controllers that need the logged-in agent, the local memory service, and
 * the in-memory quick-phrase data. TypeCache holds one combined list of company and per-agent
 * phrase categories, loaded lazily from the memory service or replaced with the server's list.
 * WordStore holds phrase lists per owner under keys that include the login identity, and copies
 * every list going in or out. Owner keys follow the same scheme in both: an empty key means the
 * company's and my own entries, and a key like "12C" or "12P" selects one company or one agent.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.utils.NumberUtils;
import cn.jalsavel.web.form.commoncfg.CcCommonLangForm;
import cn.jalsavel.web.form.commoncfg.CcCommonLangTypeForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 常用语、名片、预约等控制器的基类：本人信息、本地内存资源服务、本地配置（myDao），
 * 以及常用语分类缓存 typeCache 和常用语库 wordStore。
 * 所属的键：null 或 "" 为公司的和我自己的，"&lt;id&gt;C" 为公司，"&lt;id&gt;P" 为该客服个人。
 */
public class SaveCardBaseCtrl implements ResourceInterface {

	/**
	 * Resolved once when the controller is constructed, from the LocalSourceCtrl singleton.
	 */
	public LocalMemoryService localMemoryService = LocalSourceCtrl.getInstance().getLocalMemoryService();

	/** 常用语分类缓存 */
	public TypeCache typeCache = new TypeCache();

	/** 常用语库 */
	public WordStore wordStore = new WordStore();

	/** 当前登录的客服 */
	public PcCustomerInfo getCustomerInfo() {
		return localMemoryService.getCustomerInfo();
	}

	/**
	 * 常用语分类缓存：公司的和各客服个人的分类都在一张表里，开始时取自登录资源（LocalMemoryService）。
	 */
	public class TypeCache {

		private List<CcCommonLangTypeForm> types;

		/** 缓存的分类表本身（调用方直接增删其中的项） */
		public synchronized List getCachedTypes() {
			// The first call loads the categories from the login resources. A null result becomes
			// an empty list, so callers never get null.
			if (types == null) {
				List<CcCommonLangTypeForm> list = localMemoryService.getCommonLangTypes();
				// The copy-on-write list lets callers add or remove entries while another thread
				// iterates it, and the result is not the memory service's own list.
				types = new CopyOnWriteArrayList<CcCommonLangTypeForm>(list == null ? new ArrayList<CcCommonLangTypeForm>() : list);
			}
			return types;
		}

		/** 换成服务器给的全部分类 */
		public synchronized void setTypes(List list) {
			// Replaces the whole cache; a null list becomes empty and later getCachedTypes calls
			// return this new list.
			types = new CopyOnWriteArrayList<CcCommonLangTypeForm>(list == null ? new ArrayList<CcCommonLangTypeForm>() : list);
		}

		/**
		 * 某所属的分类（新表），上级在下级之前：按层级、公司先于个人、序号排列。
		 * @param key null 或 "" 为公司 compId 的和客服 customerId 的，"&lt;id&gt;C" 公司，"&lt;id&gt;P" 个人
		 */
		public List getTypesByKey(Integer compId, Integer customerId, String key) {
			List<CcCommonLangTypeForm> list = new ArrayList<CcCommonLangTypeForm>();
			for (CcCommonLangTypeForm type : (List<CcCommonLangTypeForm>) getCachedTypes()) {
				// belongType 1 marks a company category; any other value, including null, counts
				// as personal.
				boolean company = NumberUtils.isValueEqualTo(type.getBelongType(), 1);
				Integer owner = type.getCompCsId();
				boolean match;
				if (key == null || key.length() == 0) {
					// With no key, a company category must belong to compId and a personal one to
					// customerId. This gives the company's categories plus my own.
					match = company ? NumberUtils.isBoxedValueEqual(owner, compId) : NumberUtils.isBoxedValueEqual(owner, customerId);
				} else {
					// The last character is stripped and the rest parsed as the owner id, so "12C"
					// gives owner 12, company. Any last letter other than C selects personal
					// categories.
					Integer id = Integer.valueOf(key.substring(0, key.length() - 1));
					match = key.endsWith("C") == company && NumberUtils.isBoxedValueEqual(owner, id);
				}
				if (match) list.add(type);
			}
			Collections.sort(list, new Comparator<CcCommonLangTypeForm>() {
				public int compare(CcCommonLangTypeForm a, CcCommonLangTypeForm b) {
					// The sort is by level ascending, then higher belongType first, then indexNo
					// ascending, with null counted as 0. For example, a level-1 category precedes
					// a level-2 one, so parents come before children.
					int c = Integer.compare(NumberUtils.unboxIntOrZero(a.getLevelNo()), NumberUtils.unboxIntOrZero(b.getLevelNo()));
					if (c == 0) c = Integer.compare(NumberUtils.unboxIntOrZero(b.getBelongType()), NumberUtils.unboxIntOrZero(a.getBelongType()));
					if (c == 0) c = Integer.compare(NumberUtils.unboxIntOrZero(a.getIndexNo()), NumberUtils.unboxIntOrZero(b.getIndexNo()));
					return c;
				}
			});
			return list;
		}
	}

	/**
	 * 常用语库：登录客服（compId, customerId）看到的公司常用语和各客服的个人常用语，在内存里。
	 * 取出和存入的都是副本，调用方改动取出的表不影响库，直到再存入。
	 */
	public class WordStore {

		/**
		 * The key is compId/customerId/owner plus suffix. For company 5 and agent 9, the company
		 * list is "5/9/5C" and my own list is "5/9/9P", so data from different logins never mixes.
		 */
		private final Map<String, List<CcCommonLangForm>> words = new ConcurrentHashMap<String, List<CcCommonLangForm>>();

		/** 公司的和我自己的 */
		public List getAllWords(Integer compId, Integer customerId) {
			// copy returns a fresh list, so appending my personal phrases after the company ones
			// does not touch the store.
			List<CcCommonLangForm> list = getCompanyWords(compId, customerId);
			list.addAll(getPersonalWords(compId, customerId, customerId));
			return list;
		}

		public List getCompanyWords(Integer compId, Integer customerId) {
			// A missing key copies null, which yields an empty list.
			return copy(words.get(compId + "/" + customerId + "/" + compId + "C"));
		}

		/** personId 客服的个人常用语 */
		public List getPersonalWords(Integer compId, Integer customerId, Integer personId) {
			return copy(words.get(compId + "/" + customerId + "/" + personId + "P"));
		}

		public void setCompanyWords(Integer compId, Integer customerId, List list) {
			words.put(compId + "/" + customerId + "/" + compId + "C", copy(list));
		}

		public void setPersonalWords(Integer compId, Integer customerId, Integer personId, List list) {
			words.put(compId + "/" + customerId + "/" + personId + "P", copy(list));
		}

		/** 公司的和我自己的一起存入：按 belongType 分开 */
		public void setAllWords(Integer compId, Integer customerId, List list) {
			List<CcCommonLangForm> company = new ArrayList<CcCommonLangForm>();
			List<CcCommonLangForm> mine = new ArrayList<CcCommonLangForm>();
			if (list != null) {
				// Entries with belongType 1 go to the company list. All others, including a null
				// belongType, go to my personal list under my own customerId.
				for (CcCommonLangForm form : (List<CcCommonLangForm>) list) {
					(NumberUtils.isValueEqualTo(form.getBelongType(), 1) ? company : mine).add(form);
				}
			}
			setCompanyWords(compId, customerId, company);
			setPersonalWords(compId, customerId, customerId, mine);
		}

		/**
		 * Null entries are dropped and each form is rebuilt field by field. Only the fields set
		 * below carry over to the copy.
		 */
		private List<CcCommonLangForm> copy(List<CcCommonLangForm> list) {
			List<CcCommonLangForm> result = new ArrayList<CcCommonLangForm>();
			if (list == null) return result;
			for (CcCommonLangForm f : list) {
				if (f == null) continue;
				CcCommonLangForm c = new CcCommonLangForm();
				c.setId(f.getId());
				c.setTypeId(f.getTypeId());
				c.setBelongType(f.getBelongType());
				c.setCompCsId(f.getCompCsId());
				c.setLanguageType(f.getLanguageType());
				c.setPreId(f.getPreId());
				c.setTitle(f.getTitle());
				c.setContent(f.getContent());
				c.setHotkey(f.getHotkey());
				c.setAssistHotKey(f.getAssistHotKey());
				c.setClickNum(f.getClickNum());
				result.add(c);
			}
			return result;
		}
	}
}
