/*
 * Skin resource names as public String fields equal to their names, reached through one eagerly
 * created instance. The dvlisColor_, mainColor_ and shColor_ names are keys of
 * SWTResourceManager's color table. The mainImg_ and shImg_ names are image keys resolved to
 * images/<name>.png.
 */
package cn.jalsavel.resource;

/**
 * 皮肤资源名称：值就是它在 SWTResourceManager 里的图片或颜色名。
 */
public class KSSkinName {

	private static final KSSkinName instance = new KSSkinName();

	public static KSSkinName getInstance() {
		return instance;
	}

	public String dvlisColor_adccb = "dvlisColor_adccb";
	public String dvlisColor_adcsub = "dvlisColor_adcsub";
	public String dvlisColor_adlvbd = "dvlisColor_adlvbd";
	public String dvlisColor_adlvbs = "dvlisColor_adlvbs";
	public String dvlisColor_adrbc = "dvlisColor_adrbc";
	public String dvlisColor_adscb = "dvlisColor_adscb";
	public String dvlisColor_adsnco = "dvlisColor_adsnco";
	public String dvlisColor_adsnmy = "dvlisColor_adsnmy";
	public String mainColor_sashForm = "mainColor_sashForm";
	public String mainImg_mainbg = "mainImg_mainbg";
	public String shColor_aclbge = "shColor_aclbge";
	public String shImg_wordbg = "shImg_wordbg";
	public String shImg_wordrobt = "shImg_wordrobt";

	private KSSkinName() {
	}
}
