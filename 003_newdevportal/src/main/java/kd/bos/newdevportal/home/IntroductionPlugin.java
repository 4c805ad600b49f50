/*
 * Fills a card entry on the developer portal introduction page with four fixed topic cards and
 * handles clicks on those cards and on the "btnmore" button. afterCreateNewData builds the rows
 * from getData. entryRowClick calls getData again and uses the clicked row index to look up that
 * card's link, so the row order must match the list order. Both click handlers first check
 * NotificationUtils.isTobeContinued and show that notification instead of navigating when it is
 * set.
 */
package kd.bos.newdevportal.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.util.NotificationUtils;
import kd.bos.url.UrlService;

public class IntroductionPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    @Override
    public void afterCreateNewData(EventObject e) {
        // Existing rows are deleted before one new row is created per card, so creating the data
        // again replaces the cards rather than appending duplicates; updateView then pushes the
        // filled entry to the client.
        getModel().beginInit();
        getModel().deleteEntryData("entryentity");
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        List<BoardCardData> data = getData();
        getModel().batchCreateNewEntryRow("entryentity", data.size());
        for (int i = 0; i < data.size(); i++) {
            // 设置标题文字
            entryentity.get(i).set("textfield_title", data.get(i).getTitle());
            // 设置内容文字
            entryentity.get(i).set("textfield_content", data.get(i).getContent());
            // 设置图标
            entryentity.get(i).set("imageap", getImagePrefixUrl(data.get(i).getImage()));
        }
        getModel().endInit();
        getView().updateView("entryentity");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // While the shared flag is set, every card click only shows the notification and never
        // reads a row or link.
        if(NotificationUtils.isTobeContinued) {
            NotificationUtils.showToBeContinuedNotification(getView());
            return;
        }
        // The row index works as an index into getData only because that list is rebuilt in the
        // same order that afterCreateNewData used for the rows.
        int row = evt.getRow();
        List<BoardCardData> data = getData();
        String link = data.get(row).getLink();
        // Cards whose link is blank open nothing.
        if (StringUtils.isNotBlank(link)) {
            getView().openUrl(link);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Both listeners must be registered here, or entryRowClick and click are never called.
        CardEntry cardEntry = this.getView().getControl("entryentity");
        cardEntry.addRowClickListener(this);
        this.addClickListeners("btnmore");
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        if(NotificationUtils.isTobeContinued) {
            NotificationUtils.showToBeContinuedNotification(getView());
            return;
        }
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Any other clicked key is ignored.
        if ("btnmore".equals(key)) {
            showMore();
        }
    }

    /**
     * 查看更多
     */
    private void showMore() {
        this.getView().openUrl("https://vip.devportal.example");
    }

    /**
     * 获取数据
     * @return 返回数据
     */
    private List<BoardCardData> getData() {
        // Titles and descriptions are loaded through ResManager by resource key, with the Chinese
        // literal as the default text. The link is the third argument and the relative image path
        // is the fourth.
        List<BoardCardData> data = new ArrayList<>(10);
        data.add(new BoardCardData(ResManager.loadKDString("单据开发", "IntroductionPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                ResManager.loadKDString("包括应用的创建以及单据、基础数据等标准模型页面的配置", "IntroductionPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), "", "private/bos/devplat/devplugin.png"));
        data.add(new BoardCardData(ResManager.loadKDString("表单开发", "IntroductionPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                ResManager.loadKDString("包括动态表单、卡片、移动页面等复杂页面的开发", "IntroductionPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), "", "private/bos/devplat/bos_form_50_50.png"));
        data.add(new BoardCardData(ResManager.loadKDString("插件开发", "IntroductionPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                ResManager.loadKDString("对平台各类插件开发的相关介绍", "IntroductionPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), "", "private/bos/devplat/bos_plugin_50_50.png"));
        data.add(new BoardCardData(ResManager.loadKDString("部署与发布", "IntroductionPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                ResManager.loadKDString("包括应用、单据、页面、插件的导出以及部署机制介绍", "IntroductionPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), "", "private/bos/devplat/bos_server_50_50.png"));
        return data;
    }

    private String getImagePrefixUrl(String imageUrl) {
        if(kd.bos.util.StringUtils.isBlank(imageUrl)) {
            return "";
        }
        String prefix = UrlService.getDomainContextUrl();
        int count = 0;
        if('/' == prefix.charAt(prefix.length() -1)) {
            count++;
        }
        if('/' == imageUrl.charAt(0)) {
            count++;
        }
        if(count == 0) {
            return prefix + "/" + imageUrl;
        } else if (count == 2){
            return prefix + imageUrl.substring(1);
        }

        return prefix + imageUrl;
    }
}
