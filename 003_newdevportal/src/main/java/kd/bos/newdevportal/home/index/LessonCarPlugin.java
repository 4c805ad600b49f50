/*
 * Sets two fixed images when the card's data is created and opens external learning pages on
 * clicks. Each of the two courses opens from either its label or its panel, and "btnmore" opens a
 * course list. Every address passes through ChanelLevelUtil.format before openUrl.
 */
package kd.bos.newdevportal.home.index;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.svc.picture.IImage;

/**
 * 首页课程卡片插件，点击后打开对应的学习链接
 *
 */
public class LessonCarPlugin extends AbstractFormPlugin  {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both controls of each course are registered, so label and panel lead to the same
		// address.
		addClickListeners("labelap1","labelap12","flexpanelap4","flexpanelap42","btnmore");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IImage imageap = (IImage)this.getControl("imageap");
		imageap.setUrl("images/pc/other/pt_gfjq_192_128.png");

		IImage imageap1 = (IImage)this.getControl("imageap1");
		imageap1.setUrl("images/pc/other/pt_gzpz_192_128.png");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case "labelap1":
			case "flexpanelap4":
				this.getView().openUrl(ChanelLevelUtil.format("https://vip.vendor.example/school/learnPath/183178191578673922"));
				break;
			case "labelap12":
			case "flexpanelap42":
				this.getView().openUrl(ChanelLevelUtil.format("https://vip.vendor.example/school/learnPath/239410657773565696"));
				break;
			case "btnmore":
				// Unlike the two calls above, this one passes "&" as a second argument to format;
				// this address already carries a query string.
				this.getView().openUrl(ChanelLevelUtil.format("https://club.vendor.example/school/newList?productLineId=29&opc=39&fl=2022092201&so=desc&cty=course&pro=39","&"));
				break;
			default:
				break;
		}
	}
}
