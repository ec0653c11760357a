package cn.jalsavel.main;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.cs.controller.VisitorInfoCtrl;
import cn.jalsavel.cs.util.Httptools;
import cn.jalsavel.frame.contents.KsCommCommand;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.exception.ServerException;
import cn.jalsavel.web.form.generalmanage.GmCsErrorIpSourceForm;

import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.eclipse.swt.widgets.Shell;

/**
 * 主控制器：程序各部分的入口。
 */
public class MainCtrl {

	private static final MainCtrl instance = new MainCtrl();

	private final VisitorInfoCtrl visitorInfoCtrl = new VisitorInfoCtrl();

	public static MainCtrl getInstance() {
		return instance;
	}

	public VisitorInfoCtrl getVisitorInfoCtrl() {
		return visitorInfoCtrl;
	}

	/**
	 * 提交 IP 所在地纠错，成功后关闭纠错窗口。
	 */
	public void updateIpForm(final Shell shell, GmCsErrorIpSourceForm ipForm) {
		request("gm_errorip_add", new BeanMap(ipForm), new KsCommCommandImpl(shell) {
			@Override
			public void onSuccess(Object result) {
				if (!shell.isDisposed()) shell.close();
			}
		});
	}

	/**
	 * 在后台线程向核心服务器发请求，回调收到应答的 bean，或出错时的异常。
	 */
	public static void request(final String action, final Map<?, ?> params, final KsCommCommand command) {
		new Thread(new Runnable() {
			public void run() {
				Object result;
				try {
					KsMessage msg = (KsMessage) Httptools.requestCore(action, params);
					result = msg.getCode() == 8 ? msg.getBean() : new ServerException(msg.getCode());
				} catch (Exception e) {
					result = e;
				}
				command.execute(result);
			}
		}, action).start();
	}
}
