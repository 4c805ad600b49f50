/*
 * Fills a card-list entry with a fixed set of ten localized help-article titles and their links,
 * and opens a link when a card row or the "more" button is clicked. getData builds a new list on
 * every call. afterCreateNewData and entryRowClick therefore rely on it returning the same items
 * in the same order, so that a clicked row index points at the item shown in that row. Both click
 * handlers first check the shared NotificationUtils.isTobeContinued flag; when it is set, they
 * show a notice and do not navigate. registerListener has to attach the row and button listeners
 * before any click can be handled.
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
import kd.bos.newdevportal.home.index.ChanelLevelUtil;
import kd.bos.newdevportal.util.NotificationUtils;

public class CommonProblemCardPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The row changes are made between beginInit and endInit. updateView afterwards pushes the
        // filled entry to the client.
        getModel().beginInit();
        // Existing rows are removed first, so the entry holds exactly the getData items. Without
        // this, the new rows would be added after the old ones and the indexes would no longer
        // match the list.
        getModel().deleteEntryData("entryentity");
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        List<BoardCardData> data = getData();
        // Creates one row per item, so ten rows for the ten items. Row i is then filled from item
        // i of the list.
        getModel().batchCreateNewEntryRow("entryentity", data.size());
        for (int i = 0; i < data.size(); i++) {
            // The link of each entry is already absolute and is stored as is in the image field
            // of the row.
            String url = data.get(i).getLink();
            entryentity.get(i).set("imageap", url);
            entryentity.get(i).set("textfield", data.get(i).getContent());
        }
        getModel().endInit();
        this.getView().updateView("entryentity");
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // While the flag is set, a notice is shown instead of the page, so no link is opened.
        if (NotificationUtils.isTobeContinued) {
            NotificationUtils.showToBeContinuedNotification(getView());
            return;
        }
        // The row index is used on a newly built list. This is valid only while getData keeps the
        // order used when the rows were created.
        int row = evt.getRow();
        List<BoardCardData> data = getData();
        String link = data.get(row).getLink();
        // A row with a blank link opens nothing. A non-blank link goes through
        // ChanelLevelUtil.format before it is opened.
        if (StringUtils.isNotBlank(link)) {
            link = ChanelLevelUtil.format(link);
            getView().openUrl(link);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        CardEntry cardEntry = getView().getControl("entryentity");
        cardEntry.addRowClickListener(this);
        addClickListeners("btnmore");
    }


    @Override
    public void click(EventObject evt) {
        if (NotificationUtils.isTobeContinued) {
            NotificationUtils.showToBeContinuedNotification(getView());
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        if ("btnmore".equals(key)) {
            showMore();
        }
    }

    private void showMore() {
        // Uses the same ChanelLevelUtil.format helper as the row links, here with an extra "&"
        // argument.
        getView().openUrl(ChanelLevelUtil.format(
                "https://knowledge.example/knowledge?productLineId=29&productCategory=C05&productId=3&domain=DEV&module=devportal&labels=HotIssues#tabMain",
                "&"));

    }

    private List<BoardCardData> getData() {
        // The capacity of 10 matches the ten items added. Each title is loaded by its resource
        // key, CommonProblemCardPlugin_0 through _9, so it follows the user's language.
        List<BoardCardData> data = new ArrayList<>(10);
        data.add(new BoardCardData(
                ResManager.loadKDString("开发服务云FAQ总结", "CommonProblemCardPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://knowledge.example/article/228461585390666496"));
        data.add(new BoardCardData(ResManager.loadKDString("元数据问题FAQ汇总", "CommonProblemCardPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://knowledge.example/article/231437297898821120"));

        data.add(new BoardCardData(ResManager.loadKDString("BOTP单据关联配置", "CommonProblemCardPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://knowledge.example/article/241154993057440512"));

        data.add(new BoardCardData(ResManager.loadKDString("二开安装包制作", "CommonProblemCardPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://club.example/article/43334364500131840"));
        data.add(new BoardCardData(ResManager.loadKDString("列表F7数据过滤问题排查方案", "CommonProblemCardPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://knowledge.example/article/218296792725426432"));
        data.add(new BoardCardData(ResManager.loadKDString("报表动态增减列", "CommonProblemCardPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://knowledge.example/article/130023762799890432"));

        data.add(new BoardCardData(
                ResManager.loadKDString("基础资料显示属性动态扩展", "CommonProblemCardPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://knowledge.example/article/165851926159292160"));
        data.add(new BoardCardData(
                ResManager.loadKDString("动态修改基础资料F7模板", "CommonProblemCardPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://knowledge.example/article/159756445859256064"));
        data.add(new BoardCardData(ResManager.loadKDString("网络互斥", "CommonProblemCardPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://knowledge.example/article/165500593120081664"));
        data.add(new BoardCardData(ResManager.loadKDString("列表功能介绍与开发相关汇总", "CommonProblemCardPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN),
                "https://knowledge.example/article/325292858402481664"));
        return data;
    }

}
