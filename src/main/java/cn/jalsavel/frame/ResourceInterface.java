package cn.jalsavel.frame;

import cn.jalsavel.dao.ConfigDao;
import cn.jalsavel.resource.KSRName;
import cn.jalsavel.resource.KSSkinName;
import cn.jalsavel.resource.SWTResourceManager;

/**
 * 公共资源：图片/颜色/字体、资源名称、本地配置、界面工具。
 * The order of the fields matters: DefaultConfig (built by ConfigDao) reads swtResources and R.
 */
public interface ResourceInterface {
	SWTResourceManager swtResources = SWTResourceManager.getInstance();
	KSRName R = KSRName.getInstance();
	KSSkinName SKINR = KSSkinName.getInstance();
	ConfigDao myDao = ConfigDao.getInstance();
	SystemFrame frameUtil = SystemFrame.getInstance();
}
