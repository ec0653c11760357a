/*
 * Groups enums about visitors: a three-step priority level whose desc is a Messages key, and the
 * search engines recognized in a visitor's source, each with its engine name and its host.
 */
package cn.jalsavel.constant;

/**
 * 访客相关常量
 */
public class CcConstant {

	/** 访客优先级别；desc 为 Messages 的键 */
	public enum PriceLevel {
		LOW("price_low"),
		MIDDLE("price_middle"),
		HIGH("price_high");

		private final String desc;

		PriceLevel(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return desc;
		}
	}

	/** 搜索引擎：key 为访客来源里的引擎名，url 为其主机名 */
	public enum Searchs {
		/**
		 * A Java name cannot start with a digit, so the constant name and key() differ here; only
		 * key() holds 360.
		 */
		so360("360", "www.so.com"),
		baidu("baidu", "www.baidu.com"),
		google("google", "www.google.com"),
		yahoo("yahoo", "search.yahoo.com"),
		sogou("sogou", "www.sogou.com"),
		soso("soso", "www.soso.com"),
		bing("bing", "cn.bing.com"),
		youdao("youdao", "www.youdao.com"),
		zhongsou("zhongsou", "www.zhongsou.com"),
		goojje("goojje", "www.goojje.com"),
		gougou("gougou", "www.gougou.com"),
		easou("easou", "www.easou.com");

		private final String key;

		private final String url;

		Searchs(String key, String url) {
			this.key = key;
			this.url = url;
		}

		public String key() {
			return key;
		}

		public String url() {
			return url;
		}
	}
}
